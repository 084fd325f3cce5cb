/*
 * Shows a horizontal strip with up to two sounds from a mix, each drawn as an icon with its volume
 * percentage, followed by a trailing "edit" cell. setMixSound rebuilds the list from the mix,
 * keeps the mix's full sound count, and appends a null entry that onBindViewHolder draws as the
 * edit cell with a plus icon. A count badge appears on that cell only when the mix holds more
 * sounds than are shown. Every cell's click goes to the one EditClickListener given to the
 * constructor. All cell sizes are recomputed on each bind from a single adaptive pixel value.
 */
package melvilor.relaxandsleep.whitenoise.mix.play;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.util.DisplayUtils;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class MixPlayAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private Context context;
    private List<SoundItem> items = new ArrayList<>();
    /**
     * Full size of the mix's sound list, set only when both the mix and its list are non-null. It
     * drives the badge on the edit cell.
     */
    private int totalCount;
    private EditClickListener editListener;

    public MixPlayAdapter(Context context, EditClickListener editListener) {
        this.context=context;
        inflater = LayoutInflater.from(context);
        this.editListener = editListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MixItemViewHolder(inflater.inflate(R.layout.rv_mixsound_play_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MixItemViewHolder itemViewHolder = (MixItemViewHolder) holder;
        ViewGroup.LayoutParams overlayLayoutParams = itemViewHolder.overlayView
                .getLayoutParams();

        // 唱片的大小
        int adaptivePx = DisplayUtils.getAdaptivePx(context, 12.2f, 6.9f);

        // Every other size in the cell is scaled from this one value. For example, with adaptivePx
        // = 120 the badge is 57 px (0.48 × 120 = 57.6, truncated), the badge text is 40 px and the
        // cell is 177 px wide.
        overlayLayoutParams.width = adaptivePx;
        overlayLayoutParams.height = adaptivePx;

        ViewGroup.LayoutParams iconLayoutParams = itemViewHolder.iconImage
                .getLayoutParams();

        // 唱片上icon的大小
        iconLayoutParams.width = iconLayoutParams.height = DisplayUtils.getAdaptivePx(context, 10.5f, 6.0f);

        /**
         * 唱片数量标识的大小
         */
        RelativeLayout.LayoutParams countTextLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.countText
                .getLayoutParams();

        // A left margin equal to the disc size places the badge just to the right of the disc.
        countTextLayoutParams.leftMargin = adaptivePx;
        countTextLayoutParams.width = countTextLayoutParams.height = (int) (0.48 * adaptivePx);

        // Integer division, so for example 100 / 3 gives a 33 px text size.
        itemViewHolder.countText
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, adaptivePx / 3);

        RecyclerView.LayoutParams itemLayoutParams = (RecyclerView.LayoutParams) itemViewHolder.rootView.getLayoutParams();
        // 1.48 × adaptivePx is the disc width plus the badge's 0.48 × adaptivePx. The badge's
        // right edge therefore lines up with the cell's edge.
        itemLayoutParams.width = (int) (1.48 * adaptivePx);

        SoundItem item = items.get(position);
        // A null entry is the edit cell that setMixSound appends. Non-null entries are real sounds
        // and never show the badge.
        if (item != null) {
            itemViewHolder.iconImage.setImageResource(item.getIconRes());
            itemViewHolder.percentText.setText(item.getVolume() + "%");
            itemViewHolder.countText.setVisibility(View.INVISIBLE);
        } else {
            itemViewHolder.iconImage.setImageResource(R.drawable.plus_circle);
            itemViewHolder.percentText.setText(context.getResources().getString(R.string.play_edit));
            // The badge only appears when some sounds are hidden. A mix of 5 sounds shows two
            // icons, then an edit cell with "5". A mix of 2 or fewer shows no badge.
            if (totalCount <= 2) {
                itemViewHolder.countText.setVisibility(View.INVISIBLE);
            } else {
                itemViewHolder.countText.setVisibility(View.VISIBLE);
                itemViewHolder.countText.setText(String.valueOf(totalCount));
            }

        }
        // Sound cells and the edit cell alike open the editor. The listener ignores the position.
        itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editListener.onEditClick();
            }
        });

    }

    @Override
    public int getItemViewType(int position) {

        // Every cell uses the same view type, so a single layout serves both sounds and the edit
        // cell.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Counts the trailing null edit cell, so after any setMixSound call there is at least one
        // item.
        return items.size();
    }

    public void setMixSound(MixSound mixSound) {
        items.clear();

        if (mixSound != null && mixSound.getSoundList() != null) {
            totalCount = mixSound.getSoundList().size();
            // Only the first two sounds are copied. subList(0, 2) needs a size of at least 2,
            // which this check guarantees.
            if (mixSound.getSoundList().size() >= 2) {
                items.addAll(mixSound.getSoundList().subList(0, 2));
            } else {
                items.addAll(mixSound.getSoundList());
            }

        } else {
            if (mixSound == null) {
                Logger.log("mixSoundModel == null");
            } else {
                Logger.log("mixSoundModel.getSoundList() != null");
            }

        }
        // Appended in every branch, so a null mix or a null sound list still yields a lone edit
        // cell.
        items.add(null);
        notifyDataSetChanged();
    }

    /**
     * Looks up the cell's four subviews once per inflated view so each bind can reuse them.
     */
    class MixItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        View overlayView;
        ImageView iconImage;
        TextView percentText;
        TextView countText;


        public MixItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            overlayView = itemView.findViewById(R.id.item_mix_overlay);
            iconImage = itemView.findViewById(R.id.item_mix_image);
            percentText = itemView.findViewById(R.id.item_mix_text);
            countText = itemView.findViewById(R.id.item_mix_count);

        }


    }

    /**
     * Package-private callback. The activity implements it to open the mix editor.
     */
    interface EditClickListener {
        void onEditClick();
    }
}
