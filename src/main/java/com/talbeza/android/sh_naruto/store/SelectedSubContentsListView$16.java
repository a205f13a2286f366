package com.talbeza.android.sh_naruto.store;

/**
 * Ends the busy state after a result with no message. It hides the progress bar (4 is
 * View.INVISIBLE), enables purchase only with a selection, marks loading done and reserves room
 * for the button.
 */
class SelectedSubContentsListView$16 implements Runnable {

    final SelectedSubContentsListView view;

    SelectedSubContentsListView$16(SelectedSubContentsListView subContentsListView) {
        this.view = subContentsListView;
    }

    @Override
    public void run() {
        this.view.progressBar.setVisibility(4);
        if (SelectedSubContentsListView.adapter2.isSelectionEmpty()) {
            this.view.bulkBuyingButton.setEnabled(false);
        } else {
            this.view.bulkBuyingButton.setEnabled(true);
        }
        SelectedSubContentsListView.adapter2.loadCompleted = true;
        this.view.listView.setPadding(this.view.listView.getPaddingLeft(), this.view.listView.getPaddingTop(), this.view.listView.getPaddingRight(), this.view.bulkBuyingButton.getMeasuredHeight());
    }
}
