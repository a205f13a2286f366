/*
 * Runs two sync stages in sequence. startSecondSync runs only when startFirstSync reports
 * RESULT_OK or RESULT_OK_NOUPDATE, and any other result ends in finishSync(false). Cancellation is
 * checked before the first stage and between the stages. finishSync posts the final state change
 * and notifications to the executor's handler and checks cancellation once more there.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.debug_window.DebugWindow;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;

class MGPurchaseContentsManager$UpdateContentsListExecutor$3 implements Runnable {
    final MGPurchaseContentsManager.UpdateContentsListExecutor this$1;

    MGPurchaseContentsManager$UpdateContentsListExecutor$3(final MGPurchaseContentsManager.UpdateContentsListExecutor this$1) {
        this.this$1 = this$1;
    }

    @Override // java.lang.Runnable
    public void run() {
        // If already cancelled, no stage is started.
        if (this.this$1.isCancelled()) {
            finishSync(false);
        }
        else {
            MGPurchaseContentsManager.UpdateContentsListExecutor.startFirstSync(this.this$1, new SyncTargetContents.SyncListener() {
                @Override // com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents.SyncListener
                public final void onSyncComplete(final SyncTargetContents.SyncListener.Result result, final MGConnectionManager.MGResponse mgResponse) {
                    // Checked again so that a cancellation during the first stage stops the second
                    // stage from starting.
                    if (this$1.isCancelled()) {
                        finishSync(false);
                    }
                    else {
                        switch (result) {
                            case RESULT_OK_NOUPDATE:
                            case RESULT_OK:
                                MGPurchaseContentsManager.UpdateContentsListExecutor.startSecondSync(this$1, new SyncTargetContents.SyncListener() {
                                    @Override // com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents.SyncListener
                                    public final void onSyncComplete(final SyncTargetContents.SyncListener.Result result, final MGConnectionManager.MGResponse mgResponse) {
                                        // No cancellation check here; the runnable posted by
                                        // finishSync checks it.
                                        switch (result) {
                                            case RESULT_OK_NOUPDATE:
                                            case RESULT_OK:
                                                finishSync(true);
                                                break;
                                            default:
                                                finishSync(false);
                                                break;
                                        }
                                    }
                                });
                                break;
                            default:
                                finishSync(false);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * b is true only when both stages reported RESULT_OK or RESULT_OK_NOUPDATE.
     */
    private void finishSync(final boolean b) {
        this.this$1.handler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Completes the sync state and clears the syncing flag before any notification,
                // whatever the outcome.
                MGPurchaseContentsManager.UpdateContentsListExecutor.completeSyncState(this$1);
                DebugWindow.setMainShelfSyncing(false);
                // Cancellation outranks b: a run cancelled during the second stage reports
                // RESULT_OK_NOUPDATE even if both stages succeeded.
                if (this$1.isCancelled()) {
                    this$1.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
                    this$1.purchaseContentsManager.notifyBookShelfUpdate(MGContentsManager.UpdateBookShelfNotificationType.UPDATE_END, MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE);
                }
                else if (!b) {
                    this$1.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK, null);
                    this$1.purchaseContentsManager.notifyBookShelfUpdate(MGContentsManager.UpdateBookShelfNotificationType.UPDATE_END, MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK);
                }
                else {
                    this$1.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK, null);
                    this$1.purchaseContentsManager.notifyBookShelfUpdate(MGContentsManager.UpdateBookShelfNotificationType.UPDATE_END, MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK);
                    // finishUpdate runs only after a fully successful run that was not cancelled.
                    this$1.finishUpdate();
                }
            }
        });
    }
}
