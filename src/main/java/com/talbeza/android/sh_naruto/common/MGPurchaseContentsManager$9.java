/*
 * Runs a contents-list operation whose runner returns 0, then walks a local list on a low-priority
 * thread. It passes each item to access$13700 and pauses 100 ms between items, stopping early if
 * cancelled. Whether the task finishes or is cancelled, it resets the manager's sub-contents state
 * and announces TASK_END.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

class MGPurchaseContentsManager$9 extends AsyncTask {
    final  MGPurchaseContentsManager manager;

    MGPurchaseContentsManager$9(MGPurchaseContentsManager manager) {
        super();
        this.manager = manager;
    }

    private Void processContentsList() {
        Thread.currentThread().setPriority(1);
        ArrayList contentsList = new ArrayList();
        MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public final int run(List<MGOnlineContentsListItem> list) {
                return 0;
            }
        });

        for(Object contentItem : contentsList) {
            // Cancellation is checked before each item, so at most the item in progress completes
            // after cancel.
            if(this.isCancelled()) {
                return null;
            }

            MGPurchaseContentsManager.access$13700(this.manager, ((MGOnlineContentsListItem)contentItem));
            try {
                Thread.sleep(100);
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.processContentsList();
    }

    @Override
    protected void onCancelled() {
        this.onTaskFinished();
    }

    @Override
    protected void onPostExecute(Object result) {
        this.onTaskFinished();
    }

    /**
     * Shared by both the cancel and the normal-finish paths, so TASK_END is sent exactly once
     * either way.
     */
    private void onTaskFinished() {
        MGPurchaseContentsManager.resetSubContentsState(this.manager);
        MGPurchaseContentsManager.notifyCoverTaskState(this.manager, ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_END);
    }
}
