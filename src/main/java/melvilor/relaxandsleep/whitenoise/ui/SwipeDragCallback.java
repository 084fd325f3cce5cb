/*
 * Drives long-press drag reordering for a grid and styles the dragged card. Drags in any of four
 * directions call MixPageListener.onMove with adapter positions, and the listener is told when a
 * drag starts and ends. The swipe flags are 0, so no item can be swiped away. The card is lifted
 * visually while dragged and restored in clearView.
 */
package melvilor.relaxandsleep.whitenoise.ui;

import android.graphics.Canvas;
import android.os.Build;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {

    /**
     * Starting opacity from which the swipe drawing fades.
     */
    private float baseAlpha = 1f;
    private MixPageListener moveListener;

    public SwipeDragCallback(MixPageListener listener) {
        this.moveListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // All four directions are allowed because the items sit in a grid, where neighbours are
        // also to the left and right.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Refuses moves between different view types, such as a sound card and a type 2 ad card,
        // so they never trade places.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        moveListener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {

            if (moveListener != null) {
                moveListener.onDragStarted();
            }

            // Lifts the card to 90% opacity and 5% larger size. On API 21+ it also gets a high
            // elevation so it draws above its neighbours.
            viewHolder.itemView.setAlpha(0.9f);
            viewHolder.itemView.setScaleX(1.05f);
            viewHolder.itemView.setScaleY(1.05f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.itemView.setElevation(1000f);
            }
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (moveListener != null) {
            moveListener.onDragEnded();
        }
        viewHolder.itemView.setAlpha(1f);
        viewHolder.itemView.setScaleX(1f);
        viewHolder.itemView.setScaleY(1f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.itemView.setElevation(0f);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                  float dX, float dY, int actionState, boolean isCurrentlyActive) {


        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades the card with distance: a dX of 300 on a 600 px wide item gives alpha 0.5.
            float alpha = baseAlpha - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setScaleX(1.5f);
            viewHolder.itemView.setScaleY(1.5f);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
