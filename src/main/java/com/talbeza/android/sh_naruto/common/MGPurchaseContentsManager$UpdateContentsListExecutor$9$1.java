/*
 * Runs the owning task's callback, if there is one; onPostExecute starts it on a low-priority
 * thread when the update is skipped.
 */
package com.talbeza.android.sh_naruto.common;

class MGPurchaseContentsManager$UpdateContentsListExecutor$9$1 implements Runnable
{
    final MGPurchaseContentsManager$UpdateContentsListExecutor$9 task;

    MGPurchaseContentsManager$UpdateContentsListExecutor$9$1(final MGPurchaseContentsManager$UpdateContentsListExecutor$9 mgPurchaseContentsManager$UpdateContentsListExecutor$9) {
        this.task = mgPurchaseContentsManager$UpdateContentsListExecutor$9;
    }

    public void run() {
        if (this.task.callback != null) {
            this.task.callback.run();
        }
    }
}
