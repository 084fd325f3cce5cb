/*
 * Shows one page per MixPage, each holding its own two-column grid of that page's sounds. Each
 * GroupViewHolder owns a SoundListAdapter and an ItemTouchHelper with a SwipeDragCallback, so
 * long-press drags reorder sounds inside one page only. Selection, action taps, reorders and drag
 * starts from any grid go to the single GroupListener. Binding reuses the holder's inner adapter
 * and replaces its items with the bound page's sounds.
 */
package melvilor.relaxandsleep.whitenoise.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.adapter.BaseRecyclerAdapter;
import melvilor.relaxandsleep.whitenoise.util.DisplayUtils;

public class SoundGroupAdapter extends BaseRecyclerAdapter<SoundGroupAdapter.GroupViewHolder> {

    /**
     * Held weakly so the adapter does not keep the context alive. onCreateViewHolder reads it each
     * time a holder is built.
     */
    private WeakReference<Context> contextRef;
    private List<MixPage> groups;
    private GroupListener listener;

    public interface GroupListener {
        void onSoundSelected(MixSound sound);

        void onOrderChanged();

        void onSoundAction(MixSound sound);

        void onDragStarted();
    }

    public SoundGroupAdapter(Context context, List<MixPage> groups,
                             GroupListener actionListener) {
        contextRef = new WeakReference<>(context);
        this.groups = groups;
        listener = actionListener;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        Context context = contextRef.get();
        View itemView = LayoutInflater.from(context)
                .inflate(2131492970, parent, false);
        return new GroupViewHolder(context, itemView);
    }


    public void setGroups(List<MixPage> groups) {
        this.groups = groups;
        notifyDataChanged();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder viewHolder, int position) {
        viewHolder.adapter.setItems(groups.get(position).sounds);
        // Tags the inner grid with its page index, so code holding only the RecyclerView can tell
        // which page it shows.
        viewHolder.recyclerView.setTag(position);
    }

    class GroupViewHolder extends BaseViewHolder {

        RecyclerView recyclerView;
        SoundListAdapter adapter;

        GroupViewHolder(Context context, View itemView) {
            super(itemView);

            recyclerView = itemView.findViewById(R.id.item_sound_group_recycler_view);
            // Two columns, which fits SoundListAdapter's cards, each sized to half of 85% of the
            // screen width.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));
            recyclerView.addItemDecoration(new SpacingDecoration(context));

            adapter = new SoundListAdapter(context, new SoundListAdapter.SoundActionListener() {
                @Override
                public void onSoundSelected(MixSound sound) {
                    listener.onSoundSelected(sound);
                }

                @Override
                public void onSoundAction(MixSound sound) {
                    listener.onSoundAction(sound);
                }
            });
            recyclerView.setAdapter(adapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                    new SwipeDragCallback(new MixPageListener() {
                        @Override
                        public void onMove(int fromPosition, int toPosition) {
                            adapter.moveItem(fromPosition, toPosition);
                            if (listener != null) {
                                listener.onOrderChanged();
                            }
                        }

                        @Override
                        public void onDragStarted() {

                            listener.onDragStarted();
                        }

                        // Needs no work here, because SwipeDragCallback restores the card's look
                        // itself in clearView.
                        @Override
                        public void onDragEnded() {

                        }

                    }));
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(Context context) {
            // Converts 16 dp to pixels once per decoration. Every grid item gets only this top
            // gap, with no side or bottom offset.
            spacing = DisplayUtils.dpToPx(context, 16);

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = spacing;
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
