/*
 * Closes the video screen when the exit button is clicked, returning result -1 through
 * finishWithResult on the controlled activity.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.View;

/**
 * 終了ボタンのクリックリスナー
 */
class MGVideoControlViewExitClickListener implements View.OnClickListener {

	MGVideoControlView controlView;

	@Override
	public void onClick(View v) {
		// 呼び出し元に結果を返しながら、Activityを破棄する
		this.controlView.activity
				.finishWithResult(-1);
	}
}
