package com.talbeza.android.sh_naruto.store;

import android.view.View;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$ContentsDetail$8 implements View.OnClickListener {
    final ContentsDetailView.ContentsDetail detail;
    final MGOnlineContentsListItem item;

    ContentsDetailView$ContentsDetail$8(ContentsDetailView.ContentsDetail detail, MGOnlineContentsListItem item) {
        this.detail = detail;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // access$10000 runs with the item first; actionListener is optional and is called only
        // when set.
        ContentsDetailView.access$10000(item);
        if (detail.actionListener != null)
            detail.actionListener.onButtonClick(item);
    }
}
