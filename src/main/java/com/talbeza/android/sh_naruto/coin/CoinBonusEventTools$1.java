package com.talbeza.android.sh_naruto.coin;

import android.app.Activity;

import com.talbeza.android.sh_naruto.common.CoinHistory;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;

import java.util.List;

/**
 * Listener for the login event request. It updates the next check time, closes the progress
 * dialog, then shows the outcome. The wrapped listener is reached only through
 * notificationRunnable.
 */
class CoinBonusEventTools$1 implements CoinManager.NotificationForBonusCoinListener {
	CoinManager.NotificationForBonusCoinListener runnable;
	Activity activity;
	MGDatabaseManager databaseManager;
	long now;
	CoinBonusEventTools tools;

	@Override
	public final void onBonusCoinResult(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo, final List<CoinHistory> coinHistories) {
		// 次回チェック時刻の更新
		if (databaseManager != null) {
			// Runs before any dialog, so the next check time is updated even when no dialog can be
			// shown.
			tools.updateNextCheckTime(databaseManager, response, now);
		}
		tools.dismissProgress();
		final Runnable notificationRunnable = new Runnable() {
			@Override
			public void run() {
				if (runnable != null) {
					runnable.onBonusCoinResult(response, coinInfo, coinHistories);
				}
			}
		};
		switch (response.result) {
			case RESULT_OK: // 正常
				// Dialog表示
				tools.showLoginEventGetBonusDialog(activity, response, coinInfo, coinHistories, notificationRunnable);
				break;
			case RESULT_FAILED_OFFLINE: // 通信できない
				tools.showNetworkErrorDialog(activity, null, notificationRunnable, response);
				break;
			default: // 想定外
				// 受取済み
				if(response.errorCode == -29) {
					notificationRunnable.run();
				} else {
					tools.showHttpErrorDialog(activity, databaseManager, null, notificationRunnable, response);
				}
				break;
		}
	}
}
