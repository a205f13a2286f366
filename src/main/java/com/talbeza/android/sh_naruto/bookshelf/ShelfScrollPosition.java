package com.talbeza.android.sh_naruto.bookshelf;

/**
 * A shelf's saved scroll place: offsetX is the first visible row, offsetY that row's top, and
 * gridMode tells whether it was taken in the grid view.
 */
public class ShelfScrollPosition {
    final int offsetX;
    final int offsetY;
    private final boolean gridMode;

    public ShelfScrollPosition(int firstVisiblePos, int top, boolean gridMode) {
        this.offsetX = firstVisiblePos;
        this.offsetY = top;
        this.gridMode = gridMode;
    }

    /** True when the position was saved in the other view mode. */
    public boolean isDifferentMode(boolean gridMode) {
        return this.gridMode != gridMode;
    }
}
