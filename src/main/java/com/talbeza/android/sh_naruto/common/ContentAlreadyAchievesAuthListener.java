/*
 * Retries a content-achievement notification once the account login has been refreshed. On success
 * it builds a new task from the old task's context, content id and listener and starts it on the
 * thread pool. The new task is not stored in any field. On failure, if a listener is set, it
 * receives the old task's stored result with -1 as the response's second value, plus the achieved
 * value and achieved histories.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

/**
 * {@link CoinManager.NotifyContentAlreadyAchievesTask} 用のアカウントマネージャー認証リスナーです。
 * ログイン情報の更新に成功した場合、
 * {@link CoinManager.NotifyContentAlreadyAchievesTask} を再度実行します。
 */
class ContentAlreadyAchievesAuthListener implements MGAccountManager.AccountManagerAuthListener {

    final CoinManager.NotifyContentAlreadyAchievesTask task;
    ContentAlreadyAchievesAuthListener(CoinManager.NotifyContentAlreadyAchievesTask task) {
        this.task = task;
    }
    @Override
    public final void onAuthResult(boolean success, int cancelCause, String description) {
        if (success) {
            task.coinManager.new NotifyContentAlreadyAchievesTask(task.context, task.contentId, task.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (task.listener != null) {
                CoinManager.CoinManagerResponse coinManagerResponse = new CoinManager.CoinManagerResponse(task.result, -1);
                task.listener.onBonusCoinResult(coinManagerResponse, task.achieved, task.achievedHistories);
            }
        }
    }

    @Override
    public final boolean onAuthError(int errorCode, String errorMessage) {
        return false;
    }
}
