package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

/**
 * Runs when the item lookup started by startViewer ends. It clears pendingTask so another lookup
 * can start.
 */
class SeriesEpisodeFragment$3 implements GetItemFromServerListener {
	final SeriesEpisodeFragment fragment;
	final MGOnlineContentsListItem requestedItem;
	final int pageNo;

	SeriesEpisodeFragment$3(SeriesEpisodeFragment fragment, MGOnlineContentsListItem requestedItem) {
		this.fragment = fragment;
		this.requestedItem = requestedItem;
		// Same page number as the direct path in startViewer.
		this.pageNo = -2;
	}

	@Override
	public final void onItemLoaded(MGOnlineContentsListItem item) {
		fragment.pendingTask = null;
		// 取得できなかった場合は元のアイテムで起動する
		if (item == null) {
			fragment.startViewerIfNecessary2(requestedItem, pageNo);
		}
		fragment.startViewerIfNecessary2(item, pageNo);
	}
}
