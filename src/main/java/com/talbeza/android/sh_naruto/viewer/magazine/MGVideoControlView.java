/*
 * Keeps a play/pause button, a seek bar and an elapsed-time label in step with a VideoView and
 * seeks when the user releases the bar. Bar progress is the playback position in milliseconds. The
 * fields are shared with the click listeners and update handler of this package, which call back
 * into it.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * 動画再生用のコントロール部
 */
public class MGVideoControlView implements SeekBar.OnSeekBarChangeListener {

	MGVideoActivity activity;
	VideoView videoView;
	View controlsView;
	private Handler updateHandler;
	boolean keepVisible = false;
	protected SeekBar seekBar;
	private TextView timeView;
	ImageButton playButton;


	/**
	 * コントロール部の表示を更新する
	 */
	public final void updateControls() {

		// Each call queues the next refresh, message 1, one second later;
		// MGVideoControlViewUpdateHandler calls back only while the controls are shown or
		// keepVisible is set, so otherwise the cycle lapses.
		if (this.videoView.isPlaying()) {
			// 再生中はポーズボタンを表示
			this.playButton
					.setImageResource(android.R.drawable.ic_media_pause);
			// シークバー更新
			this.seekBar.setProgress(this.videoView.getCurrentPosition());
			// バッファ済み位置を更新
			this.seekBar
					.setSecondaryProgress((int) (this.videoView.getDuration()
							* this.videoView.getBufferPercentage() / 100));
			// 再生時間テキストを更新
			this.timeView.setText(formatTime(this.videoView
					.getCurrentPosition()));
		} else {
			// 停止中は再生ボタンを表示
			this.playButton.setImageResource(android.R.drawable.ic_media_play);
			// When not playing, including when paused, the bar shows the current position.
			this.seekBar.setProgress(this.videoView.getCurrentPosition());
		}
		// 次の更新予約
		this.updateHandler.sendEmptyMessageDelayed(1, 1000);
	}

	private static String formatTime(int millis) {
		StringBuilder b = new StringBuilder();
		// Example: 3725000 ms gives 1 h, 2 min, 5 s and "1:02:05"; 65000 ms gives "1:05" with no
		// hour part.
		int hour = millis / (60 * 60 * 1000);
		millis -= (hour * 60 * 60 * 1000);
		int min = millis / (60 * 1000);;
		millis -= (min * 60 * 1000);;
		int sec = millis / 1000;

		if (hour > 0) {
			b.append(hour);
			b.append(":");
			if (min < 10) {
				b.append("0");
			}
		}
		b.append(min);
		b.append(":");
		if (sec < 10) {
			b.append("0");
		}
		b.append(sec);

		return b.toString();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress,
			boolean fromUser) {
		// Scrollが変わったらテキスト更新
		this.timeView.setText(formatTime(progress));
	}

	/**
	 * Removing the queued refresh keeps updateControls from overwriting the dragged position and
	 * its time text.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		// シークバー操作中はテキスト更新を停止する
		this.updateHandler.removeMessages(1);
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// シーク
		this.videoView.seekTo(bar.getProgress());
		// Restarts the refresh cycle after the seek.
		this.updateHandler.sendEmptyMessageDelayed(1, 1000);
	}
}
