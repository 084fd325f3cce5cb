/*
 * Binds a list of SoundItem objects to rows: each row is inflated from item_dynamic_sound, its
 * icon and title views are looked up once in SoundViewHolder, and onBindViewHolder fills them from
 * the item at that position.
 */
package melvilor.relaxandsleep.whitenoise.dynamic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;

/**
 * Row of the sounds a download brings: each sound's icon and title.
 */
public class SoundAdapter extends RecyclerView.Adapter<SoundAdapter.SoundViewHolder> {

    private LayoutInflater inflater;
    /**
     * Held by reference, so after changing this list the caller must notify the adapter for the
     * rows to update.
     */
    private List<SoundItem> sounds;

    public SoundAdapter(Context context, List<SoundItem> sounds) {
        this.inflater = LayoutInflater.from(context);
        this.sounds = sounds;
    }

    @NonNull
    @Override
    public SoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SoundViewHolder(inflater.inflate(R.layout.item_dynamic_sound, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SoundViewHolder holder, int position) {
        SoundItem soundItem = sounds.get(position);
        // getIconRes is passed as a resource id, so the image is set straight from resources.
        holder.icon.setImageResource(soundItem.getIconRes());
        holder.title.setText(soundItem.getTitle());
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    static class SoundViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        SoundViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per inflated row, so rebinding a recycled row does no view search.
            icon = itemView.findViewById(R.id.iv_dynamic_sound_icon);
            title = itemView.findViewById(R.id.tv_dynamic_sound_title);
        }
    }
}
