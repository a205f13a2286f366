/*
 * Retries the CA reward info fetch once the account login has been refreshed. On success it builds
 * a new task from the old task's context and listener, stores it as the manager's current
 * reward-info task and starts it on the thread pool, all while holding the manager's lock. On
 * failure it passes the old task to that class's failure notifier.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

/**
 * {@link CoinManager.GetCaRewardInfoFromServerTask} 用のアカウントマネージャー認証リスナーです。
 * ログイン情報の更新に成功した場合、GetCaRewardInfoFromServerTaskを再度実行します。
 */
class CaRewardInfoAuthListener implements MGAccountManager.AccountManagerAuthListener {
    final CoinManager.GetCaRewardInfoFromServerTask task;
    CaRewardInfoAuthListener(CoinManager.GetCaRewardInfoFromServerTask task) {
        this.task = task;
    }

    @Override
    public final void onAuthResult(boolean success, int cancelCause, String description) {
        if (success) {
            synchronized (task.coinManager) {
                task.coinManager.caRewardInfoTask = task.coinManager.new GetCaRewardInfoFromServerTask(task.context, task.listener);
                task.coinManager.caRewardInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            CoinManager.GetCaRewardInfoFromServerTask.notifyFailure(task);
        }
    }

    @Override
    public final boolean onAuthError(int errorCode, String errorMessage) {
        return false;
    }
}
