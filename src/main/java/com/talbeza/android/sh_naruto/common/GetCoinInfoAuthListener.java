/*
 * Retries the coin-info fetch after the account login has been refreshed. On success, under the
 * manager's lock, it stores a new task built from the old task's context and listener as the
 * manager's current coin-info task and starts it on the thread pool. On failure the old task goes
 * to its class's failure notifier.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

/**
 * {@link CoinManager.GetCoinInfoFromServerTask} 用のアカウントマネージャー認証リスナーです。
 * ログイン情報の更新に成功した場合、GetCoinInfoFromServerTaskを再度実行します。
 */
class GetCoinInfoAuthListener implements MGAccountManager.AccountManagerAuthListener {
    final CoinManager.GetCoinInfoFromServerTask task;
    GetCoinInfoAuthListener(CoinManager.GetCoinInfoFromServerTask task) {
        this.task = task;
    }

    @Override
    public final void onAuthResult(boolean success, int cancelCause, String description) {
        if (success) {
            synchronized (task.coinManager) {
                task.coinManager.coinInfoTask = task.coinManager.new GetCoinInfoFromServerTask(task.context, task.listener);
                task.coinManager.coinInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            CoinManager.GetCoinInfoFromServerTask.notifyFailure(task);
        }
    }

    @Override
    public final boolean onAuthError(int errorCode, String errorMessage) {
        return false;
    }
}
