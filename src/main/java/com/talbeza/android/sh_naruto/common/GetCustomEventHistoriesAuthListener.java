/*
 * Retries a custom-event history fetch after the account login has been refreshed. On success a
 * new task with the same context, date range, event type and listener starts on the thread pool.
 * On failure a listener, if set, receives the old task's result and histories. Here the response
 * carries the callback's own cancelCause as its second value rather than a fixed -1.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

/**
 * {@link CoinManager.GetCustomEventHistoriesTask} 用のアカウントマネージャー認証リスナーです。
 * ログイン情報の更新に成功した場合、GetCustomEventHistoriesTaskを再度実行します。
 */
class GetCustomEventHistoriesAuthListener implements MGAccountManager.AccountManagerAuthListener {
    final CoinManager.GetCustomEventHistoriesTask task;

    GetCustomEventHistoriesAuthListener(CoinManager.GetCustomEventHistoriesTask task) {
        this.task = task;
    }

    @Override
    public final void onAuthResult(boolean success, int cancelCause, String description) {
        if (success) {
            CoinManager.GetCustomEventHistoriesTask newTask = task.coinManager.new GetCustomEventHistoriesTask(task.context, task.startDate, task.endDate,
                    task.eventType, task.listener);
            newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (task.listener != null) {
            task.listener.onCustomEventHistories(new CoinManager.CoinManagerResponse(task.result, cancelCause), task.histories);
        }
    }

    @Override
    public final boolean onAuthError(int errorCode, String errorMessage) {
        return false;
    }

}
