/*
 * Handles the outcome of a URI action started from the viewer activity. When the action was done,
 * the URL goes in a bundle to ContentToDummyActivity and the viewer finishes. When it may be
 * retried, the viewer stays open after optionally cancelling its cancellable and checking the URL
 * again with canHandleUri. Otherwise the URL is checked once more and the viewer finishes.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.viewer.common.ContentToDummyActivity;

/**
 * MGViewerActivity用のURIアクション結果リスナー
 */
class MGViewerActivityUriActionListener implements
		ExtensionSchemeUtils.DoUriActionListener {

	final MGViewerActivity activity;
	final String url;

	MGViewerActivityUriActionListener(MGViewerActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public final void onUriActionResult(boolean actionDone,
			boolean retryable, boolean bookshelfCloseNeeded) {

		if (actionDone) {

			Bundle bundle = new Bundle();
			bundle.putString("url", url);

			Intent intent = new Intent(activity, ContentToDummyActivity.class);
			intent.putExtras(bundle);

			activity.startActivity(intent);
			activity.finish();
		} else if (retryable) {

			if (bookshelfCloseNeeded) {
				if (activity.cancellable != null) {
					activity.cancellable.cancel();
				}
			}

			ExtensionSchemeUtils.canHandleUri(activity, url);

		} else {
			ExtensionSchemeUtils.canHandleUri(activity, url);
			activity.finish();
		}
	}
}
