package com.talbeza.android.sh_naruto.store;

import android.view.View;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$ContentsDetail$5 implements View.OnClickListener {
	final ContentsDetailView.ContentsDetail detail;
	final MGOnlineContentsListItem item;

	ContentsDetailView$ContentsDetail$5(ContentsDetailView.ContentsDetail detail, MGOnlineContentsListItem item) {
		this.detail = detail;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		// access$10400 always runs first; then detailListener, if set, gets the item with
		// SCREEN_TYPE_DETAIL.
		ContentsDetailView.access$10400();
		if (detail.detailListener != null)
			detail.detailListener.onButtonClick(item, com.talbeza.android.sh_naruto.store.StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
	}
}
