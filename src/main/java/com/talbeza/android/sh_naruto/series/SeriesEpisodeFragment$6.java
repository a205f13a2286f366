package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

/**
 * Confirming the connection error alert leads to no further action.
 */
class SeriesEpisodeFragment$6 implements MGDialogManager.SingleBtnAlertDlgListener {
	final SeriesEpisodeFragment fragment;

	SeriesEpisodeFragment$6(SeriesEpisodeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onConfirm() {
	}
}
