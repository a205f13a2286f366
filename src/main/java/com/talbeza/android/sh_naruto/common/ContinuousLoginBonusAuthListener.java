/*
 * Retries a continuous-login bonus notification after the account login has been refreshed. On
 * success a new task with the old task's context and listener starts on the thread pool and is
 * held in no field. On failure, if a listener is set, it receives the old task's result with -1,
 * plus the coin amount and login-day count that task recorded.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

/**
 * {@link CoinManager.NotificationForBonusCoinByContinuousLoginTask} 用のアカウントマネージャー認証リスナーです。
 * ログイン情報の更新に成功した場合、
 * {@link CoinManager.NotificationForBonusCoinByContinuousLoginTask} を再度実行します。
 */
class ContinuousLoginBonusAuthListener implements MGAccountManager.AccountManagerAuthListener {

    final CoinManager.NotificationForBonusCoinByContinuousLoginTask task;
    ContinuousLoginBonusAuthListener(CoinManager.NotificationForBonusCoinByContinuousLoginTask task) {
        this.task = task;
    }
    @Override
    public final void onAuthResult(boolean success, int cancelCause, String description) {
        if (success) {
            task.coinManager.new NotificationForBonusCoinByContinuousLoginTask(task.context, task.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (task.listener != null) {
                CoinManager.CoinManagerResponse coinManagerResponse = new CoinManager.CoinManagerResponse(task.result, -1);
                task.listener.onBonusCoinResult(coinManagerResponse, task.coinAmount, task.loginDays);
            }
        }
    }

    @Override
    public final boolean onAuthError(int errorCode, String errorMessage) {
        return false;
    }
}
