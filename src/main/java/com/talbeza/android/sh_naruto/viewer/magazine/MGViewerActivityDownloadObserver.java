/*
 * Reacts to download notifications for the viewer activity. A finished file is passed on to the
 * activity's streaming observer. A finished download for the current content either clears the
 * activity's downloading flag or shows an error dialog. Notifications of other observer types, and
 * any arriving while the activity is finishing, are ignored.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * MGViewerActivityのダウンロード状況を監視するObserver
 */
class MGViewerActivityDownloadObserver implements Observer {

	final MGViewerActivity activity;

	MGViewerActivityDownloadObserver(MGViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void update(Observable observable, Object data) {

		if (this.activity.isFinishing()) {
			return;
		}

		ObserverNotificationInfo info = (ObserverNotificationInfo) data;
		if (info.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
			return;
		}

		// ダウンロード終了
		if (info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
			MGViewerActivity.StreamingObserver streamingObserver = this.activity.streamingObserver;
			MGViewerActivity.StreamingDataInfo streamingDataInfo = this.activity.streamingDataInfo;
			streamingObserver.onDownloadFinished();
			// ファイルダウンロード開始
		} else if (info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE) {
			// 何もしない
			// ファイルダウンロード完了
		} else if (info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
			// Only notifications for the shown content count; page count 0 clears downloading,
			// while any other value except -11 and -7 shows the error dialog.
			if (this.activity.contentId
					.equals(info.downloadingInfo.contentsId)
					// -11, -7の時はエラーダイアログを出さない
					&& info.downloadingInfo.pageCount != -11
					&& info.downloadingInfo.pageCount != -7) {
				if (info.downloadingInfo.pageCount != 0) {
					// Posted through runOnUiThread so the dialog is built on the main thread
					// whatever thread delivers the notification.
					this.activity.runOnUiThread(new MGViewerActivityDownloadErrorRunnable(this, info));
				} else {
					this.activity.downloading = false;
				}
			}
		}
	}
}
