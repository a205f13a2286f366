/*
 * Retries a custom-event completion notification after the account login has been refreshed. A
 * successful refresh starts a new task on the thread pool with the old task's context, start and
 * end dates and listener. A failed refresh, when a listener exists, reports the old task's result
 * with -1, along with the bonus coins and event name that task holds. The callback's cancelCause
 * and description are not passed on.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

/**
 * {@link CoinManager.NotifyTheCompletionOfCustomEventTask} 用のアカウントマネージャー認証リスナーです。
 * ログイン情報の更新に成功した場合、
 * {@link CoinManager.NotifyTheCompletionOfCustomEventTask} を再度実行します。
 */
class CustomEventCompletionAuthListener implements MGAccountManager.AccountManagerAuthListener {

    final CoinManager.NotifyTheCompletionOfCustomEventTask task;
    CustomEventCompletionAuthListener(CoinManager.NotifyTheCompletionOfCustomEventTask task) {
        this.task = task;
    }
    @Override
    public final void onAuthResult(boolean success, int cancelCause, String description) {
        if (success) {
            // 成功したので、再度実行する
            task.coinManager.new NotifyTheCompletionOfCustomEventTask(task.context, task.startDate, task.endDate, task.listener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (task.listener != null) {
                CoinManager.CoinManagerResponse coinManagerResponse = new CoinManager.CoinManagerResponse(task.result, -1);
                task.listener.onBonusCoinResult(coinManagerResponse, task.bonusCoins, task.eventName);
            }
        }
    }

    @Override
    public final boolean onAuthError(int errorCode, String errorMessage) {
        return false;
    }
}
