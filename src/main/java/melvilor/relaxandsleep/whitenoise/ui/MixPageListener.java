/*
 * Callbacks for drag reordering in a list: drag start, each move between two positions, and drag
 * end.
 */
package melvilor.relaxandsleep.whitenoise.ui;

public interface MixPageListener {

    void onMove(int fromPosition, int toPosition);

    void onDragEnded();

    void onDragStarted();
}
