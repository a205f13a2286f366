package com.talbeza.android.sh_naruto.coin;

import com.talbeza.android.sh_naruto.common.CoinManager;

/**
 * Reports that a bonus request is already running. The listener gets
 * RESULT_FAILED_ALREADY_RUNNING_PROCESS with code -7 and null coin info and histories. The
 * listener must be non-null.
 */
public class CoinBonusEventTools$3 implements Runnable {
	final CoinBonusEventTools tools;
	final CoinManager.NotificationForBonusCoinListener listener;

	public CoinBonusEventTools$3(CoinBonusEventTools _tools, CoinManager.NotificationForBonusCoinListener _runnable) {
		tools = _tools;
		listener = _runnable;
	}

	@Override
	public void run() {
		listener.onBonusCoinResult(
				new CoinManager.CoinManagerResponse(
						CoinManager.CoinManagerResult.RESULT_FAILED_ALREADY_RUNNING_PROCESS,
						-7),
				null, null);
	}
}
