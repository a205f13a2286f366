/*
 * A list view that attaches itself as the status listener of any BookListAdapter set on it and
 * answers visibility queries from its own scroll state.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

class BookListView extends BookBaseView implements BookListStatusListener {

    public BookListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BookListAdapter) {
            BookListAdapter listAdapter = (BookListAdapter) adapter;
            listAdapter.statusListener = this;
        }
    }

    @Override
    public final boolean isPositionVisible(int position) {
        // Adapter positions are shifted past any header rows. Example: with one header, position 4
        // becomes 5; with first visible 3 and last 8, it counts as visible because 3 ≤ 5 ≤ 8.
        int idx = position + getHeaderViewsCount();
        return getFirstVisiblePosition() <= idx && idx <= getFirstVisiblePosition()
                + getVisibleCount();
    }

    @Override
    public final int getVisibleCount() {
        // The difference between the last and first visible positions, e.g. rows 10 to 15 give 5.
        return getLastVisiblePosition() - getFirstVisiblePosition();
    }
}
