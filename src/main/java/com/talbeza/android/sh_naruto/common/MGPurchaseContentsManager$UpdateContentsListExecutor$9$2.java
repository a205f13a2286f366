/*
 * Completion step the task posts to taskHandler when the update was skipped. A cancelled task
 * reports cancellation instead. Otherwise it tells the manager the list changed and finished with
 * status 0, and sends any connection listener a success result with error code "000". Both paths
 * clear the debug fetching flag.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.debug_window.DebugWindow;

class MGPurchaseContentsManager$UpdateContentsListExecutor$9$2 implements Runnable
{
    final MGPurchaseContentsManager$UpdateContentsListExecutor$9 task;

    MGPurchaseContentsManager$UpdateContentsListExecutor$9$2(final MGPurchaseContentsManager$UpdateContentsListExecutor$9 mgPurchaseContentsManager$UpdateContentsListExecutor$9) {
        this.task = mgPurchaseContentsManager$UpdateContentsListExecutor$9;
    }

    public void run() {
        if (this.task.isCancelled()) {
            this.task.executor.notifyConnectionResult(-7, this.task.executor.connectionListener, null);
            this.task.executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
            DebugWindow.setUserDependedFetching(false);
            return;
        }
        this.task.executor.manager.notifyUpdateState(false, false, true, true, 0);
        if (this.task.executor.connectionListener != null) {
            final MGConnectionManager.MGResponse mgConnectionTaskResponse = new MGConnectionManager.MGResponse();
            mgConnectionTaskResponse.errorCode = "000";
            this.task.executor.connectionListener.onConnectionResult(mgConnectionTaskResponse, true);
        }
        DebugWindow.setUserDependedFetching(false);
    }
}
