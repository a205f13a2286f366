/*
 * Retries a reading-completion notification after the account login has been refreshed. A
 * successful refresh starts a new task on the thread pool with the old task's context, content id
 * and listener, and keeps it in no field. A failed refresh sends the listener the old task's
 * result with -1, its bonus coins and its reading count. This report is skipped when no listener
 * is set.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

/**
 * {@link CoinManager.NotifyTheCompletionOfReadingContentTask} 用のアカウントマネージャー認証リスナーです。
 * ログイン情報の更新に成功した場合、
 * {@link CoinManager.NotifyTheCompletionOfReadingContentTask} を再度実行します。
 */
class ReadingCompletionAuthListener implements MGAccountManager.AccountManagerAuthListener {

    final CoinManager.NotifyTheCompletionOfReadingContentTask task;
    ReadingCompletionAuthListener(CoinManager.NotifyTheCompletionOfReadingContentTask task) {
        this.task = task;
    }
    @Override
    public final void onAuthResult(boolean success, int cancelCause, String description) {
        if (success) {
            // 成功したので、再度実行する
            task.coinManager.new NotifyTheCompletionOfReadingContentTask(task.context, task.contentId, task.listener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (task.listener != null) {
                CoinManager.CoinManagerResponse coinManagerResponse = new CoinManager.CoinManagerResponse(task.result, -1);
                task.listener.onBonusCoinResult(coinManagerResponse, task.bonusCoins, task.readingCount);
            }
        }
    }

    @Override
    public final boolean onAuthError(int errorCode, String errorMessage) {
        return false;
    }
}
