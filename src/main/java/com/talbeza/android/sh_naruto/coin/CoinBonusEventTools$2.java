package com.talbeza.android.sh_naruto.coin;

import android.app.Activity;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.CoinHistory;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;

import java.util.List;

/**
 * Listener for a custom or install event request. databaseManager is always null here, so every
 * databaseManager != null branch in the tools methods is skipped on this path.
 */
public class CoinBonusEventTools$2 implements CoinManager.NotificationForBonusCoinListener {
	final String label;
	final CoinBonusEventTools tools;
	final MGDatabaseManager databaseManager;
	final CoinManager.NotificationForBonusCoinListener listener;
	final Activity activity;
	final String eventId;

	public CoinBonusEventTools$2(
			CoinBonusEventTools   _tools,
			CoinManager.NotificationForBonusCoinListener _runnable,
			Activity              _activity,
			String                _eventId,
			String                _label) {
		tools          = _tools;
		listener       = _runnable;
		activity       = _activity;
		databaseManager = null;
		eventId        = _eventId;
		label          = _label;
	}

	@Override
	public final void onBonusCoinResult(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo, final List<CoinHistory> coinHistories) {
		// Loadingダイアログ
		tools.dismissProgress();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onBonusCoinResult(response, coinInfo, coinHistories);
				}
			}
		};
		switch (response.result) {
			case RESULT_OK: // 正常
				// Dialog表示
				tools.showBonusCoinResultDialog(activity, response, coinInfo, coinHistories, databaseManager, eventId, label, runnable);
				// ボーナスコイン数/購入済みコイン数を設定
				String bonusFlowerCount = String.valueOf(coinInfo.getOtherCoins());
				String purchaseFlowerCount = String.valueOf(coinInfo.getAvailableCoins());
				AnalyticsConfig.getAnalyticsAction().
						setCustomDimension(
								AnalyticsConfig.CustomDimensionIndex
										.BONUS_FLOWER.index, bonusFlowerCount);
				AnalyticsConfig.getAnalyticsAction().
						setCustomDimension(
								AnalyticsConfig.CustomDimensionIndex
										.PURCHASE_FLOWER.index, purchaseFlowerCount);
				break;
			case RESULT_FAILED_OFFLINE: // 通信できない
				// eventId is passed so that the install id gets a dialog without a Cancel button.
				tools.showNetworkErrorDialog(activity, eventId, runnable, response);
				break;
			default: // 想定外
				tools.showHttpErrorDialog(activity, databaseManager, eventId, runnable, response);
				break;
		}
	}
}
