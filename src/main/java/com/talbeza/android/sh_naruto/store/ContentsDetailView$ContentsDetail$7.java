package com.talbeza.android.sh_naruto.store;

import android.view.View;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$ContentsDetail$7 implements View.OnClickListener
{
	final ContentsDetailView.ContentsDetail detail;
	final MGOnlineContentsListItem item;

	ContentsDetailView$ContentsDetail$7(ContentsDetailView.ContentsDetail detail, MGOnlineContentsListItem item)
	{
		this.detail = detail;
		this.item = item;
	}

	@Override
	public void onClick(View view)
	{
		// access$9900 runs with the item even when subListener is null; the listener is called
		// afterwards.
		ContentsDetailView.access$9900(item);
		if (detail.subListener != null)
			detail.subListener.onButtonClick(item);
	}
}
