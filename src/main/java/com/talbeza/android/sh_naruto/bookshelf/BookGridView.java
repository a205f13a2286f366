/*
 * A bookshelf list view that answers visibility queries for its BookGridAdapter and frees book
 * images when its views are released. setAdapter registers this view as the adapter's
 * statusListener, but only when the adapter is a BookGridAdapter. releaseViews walks each child
 * BookGridLineView and resets all of its cells.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * 棚グリッド表示用ビュー。
 */
public class BookGridView extends BookBaseView implements BookGridStatusListener {
    private BookGridAdapter adapter;
    
    public BookGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BookGridAdapter) {
            this.adapter = (BookGridAdapter)adapter;
            this.adapter.statusListener = this;
        }
    }

    @Override
    public final boolean isPositionVisible(final int position) {
        // Adapter positions do not count header rows, so the header count is added first; for
        // example, with 1 header, adapter position 3 is list position 4 and is visible when first
        // <= 4 <= last.
        final int pos = position + getHeaderViewsCount();
        final int firstVisiblePos = getFirstVisiblePosition();
        final int lastVisiblePos = getLastVisiblePosition();
        return firstVisiblePos <= pos && pos <= lastVisiblePos;
    }

    @Override
    public final int getVisibleCount() {
        // This is a difference rather than a count; with first 2 and last 6 it returns 4 while 5
        // rows are on screen.
        return getLastVisiblePosition() - getFirstVisiblePosition();
    }
    
    @Override
    public final void releaseViews() {
        super.releaseViews();
        
        // 参照の破棄
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            // Children that are not book rows, such as headers, are skipped.
            if(!(v instanceof BookGridLineView)) continue;
            BookGridLineView bookGridLineView = (BookGridLineView)v;
            
            int bookItemCount = bookGridLineView.itemContainer.getChildCount();
            for (int j = 0; j < bookItemCount; ++j) {
                View itemView = bookGridLineView.itemContainer.getChildAt(j);
                BookGridLineView.BookItemView bookItemView = (BookGridLineView.BookItemView) itemView.getTag();
                // Recycles the bitmap, drops the click listener and hides the cell, so a released
                // row holds no image or callback.
                bookItemView.clearImage();
                bookItemView.setOnItemClickListener(null);
                itemView.setVisibility(INVISIBLE);
            }
        }
    }

}
