package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$5
    implements   ContentsDetailView.OnSeriesListButtonClickListener {

    ContentsDetailView$5(ContentsDetailView view) {
        this.view = view;
    }

    /**
     * Passes the item to access$9800 with the series list type that disables the next-list button.
     */
    @Override
    public final void onButtonClick(MGOnlineContentsListItem item) {
        ContentsDetailView.access$9800(view, item, com.talbeza.android.sh_naruto.store.SeriesAuthorListView.ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON);
    }

    final ContentsDetailView view;
}
