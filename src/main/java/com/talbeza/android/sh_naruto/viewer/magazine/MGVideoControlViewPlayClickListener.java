/*
 * Toggles playback of the controlled VideoView when its button is clicked.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.View;

/**
 * 再生/一時停止ボタンのクリックリスナー
 */
class MGVideoControlViewPlayClickListener implements View.OnClickListener {

	MGVideoControlView controlView;

	@Override
	public void onClick(View v) {

		// The icon is switched here at once rather than waiting up to a second for the next
		// updateControls refresh.
		if (this.controlView.videoView.isPlaying()) {
			// 再生中ならポーズする
			this.controlView.videoView.pause();
			// ポーズボタンは再生ボタンに変える
			this.controlView.playButton
					.setImageResource(android.R.drawable.ic_media_play);

		} else {
			// 停止中なら再生する
			this.controlView.videoView.start();
			// 再生ボタンはポーズボタンに変える
			this.controlView.playButton
					.setImageResource(android.R.drawable.ic_media_pause);
		}
	}
}
