/*
 * Callback contract for drawing a shelf item's cover bitmap and title into a view, in grid or list
 * layout, for a given shelf index.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.graphics.Bitmap;
import android.view.View;

public interface BookshelfCoverViewRenderer {
    public static enum ViewType {
        GRID,
        LIST,
    }
    public void renderCover(View coverView, Bitmap cover, String title, ViewType viewType, int shelfIndex);
}
