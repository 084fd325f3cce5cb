/*
 * Builds the grid tiles for a list of sounds, each with an icon, title, volume slider and a lock
 * or arrow indicator. A tile stays collapsed, slider hidden, until the icon or indicator is
 * tapped; the tap asks the SoundActionListener canPlay, and a result of 1 shows the slider at the
 * sound's volume. Tapping an expanded tile hides the slider and reports onSoundDeselected, and
 * slider moves report onVolumeChanged. bindSelectedState and bindUnselectedState give an existing
 * tile view the same expanded or collapsed look.
 */
package melvilor.relaxandsleep.whitenoise.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.util.DisplayUtils;

public class SoundGridAdapter extends BaseAdapter {

    private SoundActionListener listener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept as passed; positions in getView and the click handler index straight into it.
     */
    private List<SoundItem> sounds;


    public SoundGridAdapter(Context context, List<SoundItem> list, SoundActionListener listener) {
        this.context = context;
        this.sounds = list;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Expanded look for a tile: slider shown at the sound's volume, selected background and full
     * icon opacity.
     */
    public void bindSelectedState(View view, SoundItem sound) {
        View btnBg = view.findViewById(R.id.img_bg);
        AppCompatSeekBar volume = view.findViewById(R.id.volume);
        volume.setVisibility(View.VISIBLE);
        volume.setProgress(sound.getVolume());
        btnBg.setBackground(context.getResources().getDrawable(R.drawable.bg_sound_list_item_selected));
        AppCompatImageView iconView = view.findViewById(R.id.img_icon);
        iconView.setAlpha(1f);
    }

    @Override
    public int getCount() {
        return sounds.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on each call and convertView is not used, so a tile's expanded
        // state lives only in the view returned here.
        View itemView = inflater.inflate(R.layout.item_sound_list, null);
        View btnBg = itemView.findViewById(R.id.img_bg);
        AppCompatImageView imgIcon = itemView.findViewById(R.id.img_icon);
        TextView txtTitle = itemView.findViewById(R.id.txt_title);

        ViewGroup.LayoutParams layoutParams = btnBg.getLayoutParams();
        int iconPx = DisplayUtils.getAdaptivePx(context, 16.7f, 9.4f);
        layoutParams.width = iconPx;
        layoutParams.height = iconPx;
        AppCompatSeekBar volume = itemView.findViewById(R.id.volume);
        // The slider is 16 dp wider than the icon and has 8 dp of padding on each side, so the
        // space inside its padding matches the icon width; a 120 px icon on a 2x screen gives a
        // 152 px slider.
        volume.getLayoutParams().width = iconPx + DisplayUtils.dpToPx(context, 16f);
        volume.setPadding(DisplayUtils.dpToPx(context, 8f), 0, DisplayUtils.dpToPx(context, 8f), DisplayUtils.dpToPxVertical(context,0.8f));
        SoundItem sound = sounds.get(position);
        volume.setVisibility(View.INVISIBLE);
        imgIcon.setImageResource(sound.getIconRes());
        txtTitle.setText(sound.getTitle());
        if (sound.isActive()) {
            btnBg.setBackgroundResource(R.drawable.bg_sound_list_item_selected2);
        } else {
            btnBg.setBackgroundResource(R.drawable.bg_sound_list_item);
        }

        AppCompatImageView imgLock = itemView.findViewById(R.id.img_lock);
        // The lock check comes before the type check, so a locked type 101 item still shows the
        // lock.
        if (sound.isLocked(context)) {
            imgLock.setVisibility(View.VISIBLE);
            imgLock.setImageResource(R.drawable.ic_sound_list_item_locked);
        } else {
            // items of type 101 show no indicator
            if (sound.getType() != 101) {
                imgLock.setVisibility(View.VISIBLE);
                imgLock.setImageResource(R.drawable.ic_arrows_right);
            } else {
                imgLock.setVisibility(View.GONE);
            }
        }


        volume.setVisibility(View.INVISIBLE);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int volumeProgress, boolean fromUser) {
                // fromUser is not checked, so setProgress when a tile expands also reaches
                // onVolumeChanged if the value changes.
                listener.onVolumeChanged(sound, volumeProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // One handler toggles the tile: a visible slider means collapse and notify deselection, a
        // hidden one means ask canPlay and expand only on 1.
        View.OnClickListener clickListener =v -> {
                // The slider's visibility is the only expanded flag, so a tile's state comes from
                // its views, not from the SoundItem.
                if (volume.getVisibility() == View.VISIBLE) {
                    SoundItem soundItem = sounds.get(position);
                    listener.onSoundDeselected(soundItem);
                    // isActive is read after onSoundDeselected, so any change the listener makes
                    // to the item shows in the background chosen here.
                    if (soundItem.isActive()) {
                        btnBg.setBackground(context.getResources().getDrawable(R.drawable.bg_sound_list_item_selected2));
                    } else {
                        btnBg.setBackground(context.getResources().getDrawable(R.drawable.bg_sound_list_item));
                    }
                    volume.setVisibility(View.INVISIBLE);
                    imgIcon.setAlpha(0.5f);
                } else {
                    SoundItem soundItem =  sounds.get(position);
                    // Any canPlay result other than 1 leaves the tile collapsed and unchanged.
                    if (listener.canPlay(soundItem) == 1) {
                        volume.setVisibility(View.VISIBLE);
                        volume.setProgress(soundItem.getVolume());
                        if (soundItem.isActive()) {
                            btnBg.setBackground(context.getResources().getDrawable(R.drawable.bg_sound_list_item_selected_active));
                        } else {
                            btnBg.setBackground(context.getResources().getDrawable(R.drawable.bg_sound_list_item_selected));
                        }
                        imgIcon.setAlpha(1f);
                    }
                }

        };
        // The indicator and the icon share one handler, so tapping either toggles the tile.
        imgLock.setOnClickListener(clickListener);
        imgIcon.setOnClickListener(clickListener);
        return itemView;

    }


    /**
     * Collapsed look, matching getView: hidden slider, active or plain background, the same lock
     * or arrow rule, and half icon opacity.
     */
    public void bindUnselectedState(View view, SoundItem sound) {
        View btnBg = view.findViewById(R.id.img_bg);
        AppCompatImageView imgLock = view.findViewById(R.id.img_lock);
        AppCompatSeekBar volume = view.findViewById(R.id.volume);
        volume.setVisibility(View.INVISIBLE);
        if (sound.isActive()) {
            btnBg.setBackgroundResource(R.drawable.bg_sound_list_item_selected2);
        } else {
            btnBg.setBackgroundResource(R.drawable.bg_sound_list_item);
        }
        if (sound.isLocked(context)) {
            imgLock.setVisibility(View.VISIBLE);
            imgLock.setImageResource(R.drawable.ic_sound_list_item_locked);
        } else {
            if (sound.getType() != 101) {
                imgLock.setVisibility(View.VISIBLE);
                imgLock.setImageResource(R.drawable.ic_arrows_right);
            } else {
                imgLock.setVisibility(View.GONE);
            }
        }
        AppCompatImageView iconView = view.findViewById(R.id.img_icon);
        iconView.setAlpha(0.5f);
    }
}
