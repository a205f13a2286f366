package com.talbeza.android.sh_naruto.store;

import android.view.View;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$ContentsDetail$11 implements View.OnClickListener {
	final ContentsDetailView.ContentsDetail detail;
	final MGOnlineContentsListItem item;

	ContentsDetailView$ContentsDetail$11(ContentsDetailView.ContentsDetail detail, MGOnlineContentsListItem item) {
		this.detail = detail;
		this.item = item;
	}

	/**
	 * access$10100 runs with the item first, and it still runs when itemListener is null.
	 */
	@Override
	public void onClick(View view) {
		ContentsDetailView.access$10100(item);
		if (detail.itemListener != null)
			detail.itemListener.onButtonClick(item);
	}
}
