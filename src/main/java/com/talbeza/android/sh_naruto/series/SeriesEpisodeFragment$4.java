package com.talbeza.android.sh_naruto.series;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

/**
 * Opens the looked-up item through startViewer. A null result is only logged.
 */
class SeriesEpisodeFragment$4 implements GetItemFromServerListener {
	final SeriesEpisodeFragment fragment;

	SeriesEpisodeFragment$4(SeriesEpisodeFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public final void onItemLoaded(MGOnlineContentsListItem item) {
		if (item == null) {
			Log.e("PUBLIS", "SeriesEpisodeFragment::startViewerFromContinuation() item is null.");
			return;
		}
		fragment.startViewer(item);
	}
}
