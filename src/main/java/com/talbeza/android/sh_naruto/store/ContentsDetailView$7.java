package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$7
    implements   ContentsDetailView.OnSubContentsListButtonClickListener {

    ContentsDetailView$7(ContentsDetailView view) {
        this.view = view;
    }

    /**
     * Passes the item to access$9800 with the SUBCONTENTS_LIST type; no next-list restriction is
     * given here.
     */
    @Override
    public final void onButtonClick(MGOnlineContentsListItem item) {
        ContentsDetailView.access$9800(view, item, com.talbeza.android.sh_naruto.store.SeriesAuthorListView.ListType.SUBCONTENTS_LIST);
    }

    final ContentsDetailView view;
}
