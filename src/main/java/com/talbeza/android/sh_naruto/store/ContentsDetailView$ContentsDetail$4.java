package com.talbeza.android.sh_naruto.store;

import android.view.View;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$ContentsDetail$4 implements View.OnClickListener {
	final ContentsDetailView.ContentsDetail detail;
	final MGOnlineContentsListItem item;

	ContentsDetailView$ContentsDetail$4(ContentsDetailView.ContentsDetail detail, MGOnlineContentsListItem item) {
		this.detail = detail;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		// access$10300 always runs first; then screenListener, if set, gets the item with
		// SCREEN_TYPE_DETAIL.
		ContentsDetailView.access$10300();
		if (detail.screenListener != null)
			detail.screenListener.onButtonClick(item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
	}
}
