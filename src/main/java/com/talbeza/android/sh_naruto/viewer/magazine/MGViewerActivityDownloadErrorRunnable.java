/*
 * Shows the download error dialog for the viewer activity, passing the notification's page count
 * along. The observer posts it through runOnUiThread, so the dialog is created on the main thread.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;

/**
 * ダウンロード失敗時にエラーダイアログを表示する
 */
class MGViewerActivityDownloadErrorRunnable implements Runnable {

	final ObserverNotificationInfo info;
	final MGViewerActivityDownloadObserver observer;

	MGViewerActivityDownloadErrorRunnable (
			MGViewerActivityDownloadObserver observer,
			ObserverNotificationInfo info) {

		this.observer = observer;
		this.info = info;
	}

	@Override
	public void run() {
		MGDialogManager.showDownloadErrorDialog(this.observer.activity,
				this.info.downloadingInfo.pageCount, null);
	}
}
