package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;

import java.util.List;

/**
 * Opens the first returned volume: the viewer if it is free or subscribed, the store page
 * otherwise.
 */
class SeriesVolumeFragment$3 implements WorksInfoConnect.GetWorksVolumeListListener {
	final SeriesVolumeFragment fragment;

	SeriesVolumeFragment$3(SeriesVolumeFragment seriesVolumeFragment) {
		fragment = seriesVolumeFragment;
	}

	@Override
	public final void onVolumeListLoaded(List<WorksInfo.VolumeData> volumeDataList) {
		if (volumeDataList != null && volumeDataList.size() > 0) {
			WorksInfo.VolumeData firstVolumeData = volumeDataList.get(0);
			MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(firstVolumeData.contentId);
			// && binds tighter, so this reads price <= 0 || (item != null && item.isSubscribed()).
			boolean startReading = firstVolumeData.price <= 0 || null != item && item.isSubscribed();
			if (startReading) {
				((SeriesScreenActivity) fragment.getActivity()).prepareViewer(firstVolumeData.contentId, 1);
			} else {
				((SeriesScreenActivity) fragment.getActivity()).openStoreWork(firstVolumeData.contentId);
			}
			// ダイアログを消す
			if (fragment.dialog != null) {
				// Nulled after dismiss so a later callback does not dismiss it again.
				fragment.dialog.dismiss();
				fragment.dialog = null;
			}
			return;
		}
		// A null or empty list is handled like a failed request: the dialog closes and an error
		// alert shows.
		if (fragment.dialog != null) {
			fragment.dialog.dismiss();
			fragment.dialog = null;
		}
		// 分冊情報が取得できなかった場合はエラーダイアログを表示する
		MGDialogManager.showSingleBtnAlertSimple(
			fragment.getActivity(),
			fragment.getResources().getString(R.string.connect_error_msg),
			fragment.getResources().getString(R.string.dialog_ok),
			new MGDialogManager.SingleBtnAlertDlgListener() {
				@Override
				public final void onConfirm() {}
			}
		);
	}

	@Override
	public final void onVolumeListFailed() {
		if (fragment.dialog != null) {
			fragment.dialog.dismiss();
			fragment.dialog = null;
		}
		// 分冊情報が取得できなかった場合はエラーダイアログを表示する
		MGDialogManager.showSingleBtnAlertSimple(
			fragment.getActivity(),
			fragment.getResources().getString(R.string.connect_error_msg),
			fragment.getResources().getString(R.string.dialog_ok),
			new MGDialogManager.SingleBtnAlertDlgListener() {
				@Override
				public final void onConfirm() {}
			}
		);
	}
}
