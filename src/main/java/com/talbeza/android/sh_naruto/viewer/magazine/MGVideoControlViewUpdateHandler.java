/*
 * Runs the periodic control refresh: message 1 calls updateControls, which queues the next one,
 * and the cycle lapses once the controls are hidden and keepVisible is false.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.os.Handler;
import android.os.Message;

/**
 * コントロール部を定期的に更新するハンドラ
 */
class MGVideoControlViewUpdateHandler extends Handler {

	MGVideoControlView controlView;

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		// コントロール部の更新処理(一定間隔毎に再表示)
		case 1:
			// コントロール部が表示されているなら画面を更新する
			if (this.controlView.controlsView.isShown()
					|| this.controlView.keepVisible) {
				this.controlView.updateControls();
			}
			break;
		}
	}
}
