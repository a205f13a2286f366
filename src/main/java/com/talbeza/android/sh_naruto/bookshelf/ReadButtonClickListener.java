/*
 * Standalone form of the adapter's read-button handler: taps are ignored in selection mode, and
 * otherwise bookId goes to the adapter's buttonClickListener when one is set.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.view.View;

class ReadButtonClickListener implements View.OnClickListener {
    String bookId;
    BookListAdapter adapter;
    @Override
    public void onClick(final View view) {
        if(adapter.clearObservers()){
            return;
        }
        if (adapter.buttonClickListener != null) {
            adapter.buttonClickListener.onButtonClick(bookId);
        }
    }
}
