/*
 * Delivers a contents-list result on the thread it is posted to. If the executor was cancelled and
 * cancellation is not ignored, it reports -7 and RESULT_OK_NOUPDATE. Otherwise it notifies
 * purchaseContentsManager and then any listener. Running state is cleared last on both paths.
 */
package com.talbeza.android.sh_naruto.common;

class MGPurchaseContentsManager$UpdateContentsListExecutor$4$6 implements Runnable {
    final MGPurchaseContentsManager$UpdateContentsListExecutor$4 this$2;
    final boolean val$ignoreCancellation;
    final boolean val$hasUpdate;
    final boolean val$forceUpdateCache;
    final boolean val$forceCache;
    final int val$resultCode;
    final MGConnectionManager.MGResponse val$result;

    MGPurchaseContentsManager$UpdateContentsListExecutor$4$6(final MGPurchaseContentsManager$UpdateContentsListExecutor$4 this$2, final boolean val$ignoreCancellation, final boolean val$hasUpdate, final boolean val$forceUpdateCache, final boolean val$forceCache, final MGConnectionManager.MGResponse val$result) {
        this.this$2 = this$2;
        this.val$ignoreCancellation = val$ignoreCancellation;
        this.val$hasUpdate = val$hasUpdate;
        this.val$forceUpdateCache = val$forceUpdateCache;
        this.val$forceCache = val$forceCache;
        // The constructor takes no result code, so this field is fixed at 0 and passed as such to
        // notifyContentsListReceived.
        this.val$resultCode = 0;
        this.val$result = val$result;
    }

    @Override // java.lang.Runnable
    public void run() {
        // val$ignoreCancellation lets a result be delivered even after the executor is cancelled.
        if (this.this$2.this$1.isCancelled() && !this.val$ignoreCancellation) {
            this.this$2.this$1.clearRunningState();
            this.this$2.this$1.notifyResult(-7, this.this$2.this$1.listener, null);
            this.this$2.this$1.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
        }
        else {
            this.this$2.this$1.purchaseContentsManager.notifyContentsListReceived(false, this.val$hasUpdate, this.val$forceUpdateCache, this.val$forceCache, this.val$resultCode);
            // The manager is notified even when no listener is set.
            if (this.this$2.this$1.listener != null) {
                this.this$2.this$1.listener.onResult(this.val$result, this.val$forceUpdateCache);
            }
            // Cleared after the listener returns, so running state stays set for the whole
            // callback.
            this.this$2.this$1.clearRunningState();
        }
    }
}
