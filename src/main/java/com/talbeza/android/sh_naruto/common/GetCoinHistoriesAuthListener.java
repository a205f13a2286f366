/*
 * Retries a coin-history fetch after the account login has been refreshed. On success a new task
 * reusing the old task's context, date range, event filter and listener starts on the thread pool.
 * On failure a listener, if present, receives the old task's result with -1 and the histories that
 * task holds.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

/**
 * {@link CoinManager.GetCoinHistoriesTask} 用のアカウントマネージャー認証リスナーです。
 * ログイン情報の更新に成功した場合、GetCoinHistoriesTaskを再度実行します。
 */
class GetCoinHistoriesAuthListener implements MGAccountManager.AccountManagerAuthListener {
    final CoinManager.GetCoinHistoriesTask task;

    GetCoinHistoriesAuthListener(CoinManager.GetCoinHistoriesTask task) {
        this.task = task;
    }

    @Override
    public final void onAuthResult(boolean success, int cancelCause, String description) {
        if (success) {
            task.coinManager.new GetCoinHistoriesTask(task.context, task.startDate, task.endDate, task.eventFilter, task.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (task.listener != null) {
                CoinManager.CoinManagerResponse response = new CoinManager.CoinManagerResponse(task.result, -1);
                task.listener.onCoinHistories(response, task.histories);
            }
        }
    }

    @Override
    public final boolean onAuthError(int errorCode, String errorMessage) {
        return false;
    }
}
