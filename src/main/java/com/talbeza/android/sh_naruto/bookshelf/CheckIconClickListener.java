/*
 * Standalone form of the adapter's check-icon handler. Both fields must be set before a click, and
 * a tap toggles the book's selection only in selection mode, when canShowOnShelf allows it.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.view.View;

class CheckIconClickListener implements View.OnClickListener {
    String bookId;
    BookListAdapter adapter;
    @Override
    public void onClick(final View view) {
        if (adapter.clearObservers() && ShelfUtils.canShowOnShelf(bookId, adapter.selectionMode)) {
            adapter.shelf.removeBook(bookId);
            adapter.notifyDataSetChanged();
        }
    }

}
