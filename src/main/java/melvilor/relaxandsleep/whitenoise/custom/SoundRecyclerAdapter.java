/*
 * RecyclerView adapter that shows each sound's icon, title and volume, and sends row taps and
 * slider changes to an OnItemActionListener. setSounds replaces the whole list and redraws every
 * row. Listeners are attached once per holder and look up the row's current position when they
 * fire, so a recycled holder reports the item it now shows.
 */
package melvilor.relaxandsleep.whitenoise.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;

public class SoundRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Starts empty, so the list shows no rows until setSounds is called.
     */
    private List<SoundItem> sounds = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemActionListener listener;


    public SoundRecyclerAdapter(Context context, OnItemActionListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return sounds.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SoundItem soundItem = sounds.get(position);
        // The cast holds because onCreateViewHolder creates only SoundViewHolder.
        SoundViewHolder soundViewHolder = (SoundViewHolder) holder;
        soundViewHolder.icon.setImageResource(soundItem.getIconRes());
        soundViewHolder.title.setText(soundItem.getTitle());
        // setProgress here also fires the holder's seek listener when the value changes, so
        // binding a row can report a volume to onVolumeChanged.
        soundViewHolder.volumeBar.setProgress(soundItem.getVolume());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SoundViewHolder(inflater.inflate(R.layout.item_sound, parent, false));
    }


    /**
     * Keeps the caller's list itself, so later edits to it by the caller change what positions
     * point to; notifyDataSetChanged then rebinds all rows.
     */
    public void setSounds(List<SoundItem> sounds) {
        this.sounds = sounds;
        notifyDataSetChanged();
    }


    public interface OnItemActionListener {
        void onItemClick(SoundItem item);

        void onVolumeChanged(SoundItem item, int volume);
    }


    class SoundViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        SeekBar volumeBar;
        View container;


        public SoundViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            volumeBar = itemView.findViewById(R.id.volume_bar);
            container = itemView.findViewById(R.id.container);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is -1 (NO_POSITION) while the row has no bound position,
                    // such as during removal, so the tap is dropped.
                    int pos = getAdapterPosition();
                    if (pos < 0) {
                        return;
                    }

                    if (listener != null) {
                        // Guards against a position past the end after setSounds swaps in a
                        // shorter list.
                        if (pos >= sounds.size()) {
                            return;
                        }
                        listener.onItemClick(sounds.get(pos));
                    }
                }
            });
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress >= 0 && progress <= 100) {
                        int pos = getAdapterPosition();
                        if (pos < 0) {
                            return;
                        }

                        if (listener != null) {
                            if (pos >= sounds.size()) {
                                return;
                            }
                            listener.onVolumeChanged(sounds.get(pos), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }
}
