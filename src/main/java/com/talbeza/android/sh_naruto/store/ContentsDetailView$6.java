package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$6
    implements   ContentsDetailView.OnAuthorsListButtonClickListener {

    ContentsDetailView$6(ContentsDetailView view) {
        this.view = view;
    }

    /**
     * Same as the series handler, but with the author list type that also disables the next-list
     * button.
     */
    @Override
    public final void onButtonClick(MGOnlineContentsListItem item) {
        ContentsDetailView.access$9800(view, item, com.talbeza.android.sh_naruto.store.SeriesAuthorListView.ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON);
    }

    final ContentsDetailView view;
}
