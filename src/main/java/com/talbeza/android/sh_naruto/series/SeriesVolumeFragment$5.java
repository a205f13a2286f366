package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class SeriesVolumeFragment$5 implements GetItemFromServerListener {
	final SeriesVolumeFragment fragment;
	final MGOnlineContentsListItem requestedItem;
	final int page;

	SeriesVolumeFragment$5(SeriesVolumeFragment seriesVolumeFragment, MGOnlineContentsListItem item) {
		fragment = seriesVolumeFragment;
		requestedItem = item;
		page = 1;
	}

	@Override
	public final void onItemLoaded(MGOnlineContentsListItem item) {
		// Cleared first so the fragment sees no pending task.
		fragment.getItemTask = null;
		// The fallback passes the originally requested item with start 0 and skips startViewer's
		// subscription check.
		if (item == null) {
			// アイテム情報の取得に失敗した場合は要求時のアイテムを渡す
			((SeriesScreenActivity) fragment.getActivity()).startEpisodeViewer(requestedItem, 0);
		} else {
			fragment.startViewer(item.getContentId(), page);
		}
	}
}
