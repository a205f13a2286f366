/*
 * Forwards the tap-area indicator's auto-hide callback to the viewer activity's onTapAreaAutoHide,
 * using the activity given at construction.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import com.talbeza.android.sh_naruto.widget.TapAreaIndicator;

/**
 * MGViewerActivity用のタップエリア自動非表示リスナー
 */
class MGViewerActivityAutoHideListener implements TapAreaIndicator.OnAutoHideListener {

	final MGViewerActivity activity;

	MGViewerActivityAutoHideListener(MGViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAutoHide() {
		activity.onTapAreaAutoHide();
	}
}
