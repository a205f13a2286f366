package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRentalRight;

class EndFunction$EndFunctionPrepareTask$11 implements PpvManager.PostPpvRentalRightListener {
    final CoinInfo val$coinInfo;
    final boolean val$persistRental;
    final boolean val$retryable;
    final EndFunction.EndFunctionPrepareTask this$1;

    EndFunction$EndFunctionPrepareTask$11(EndFunction.EndFunctionPrepareTask this$12, CoinInfo coinInfo, boolean z) {
        this.this$1 = this$12;
        this.val$coinInfo = coinInfo;
        this.val$retryable = z;
        // always false for this listener
        this.val$persistRental = false;
    }

    @Override
    public final void onRentalRightPosted(final int result, final PpvRentalRight rentalRight) {
        // All handling runs inside a runnable posted to progressHandler.
        this.this$1.this$0.progressHandler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is hidden before the activity check, so it is gone even when
                // the result is otherwise ignored.
                EndFunction.hideProgressDialog(EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0);
                if (EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.isActive()) {
                    // -28 retries the task purchase with the original coin info and retry flag.
                    if (result == -28) {
                        EndFunction.EndFunctionPrepareTask.retryTaskPurchase(EndFunction$EndFunctionPrepareTask$11.this.this$1, EndFunction$EndFunctionPrepareTask$11.this.val$coinInfo, EndFunction$EndFunctionPrepareTask$11.this.val$retryable);
                    } else if (EndFunction$EndFunctionPrepareTask$11.this.val$persistRental && result == -26) {
                        MGDatabaseManager databaseManager = EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.databaseManager;
                        String contentId = EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.contentsItem.getContentId();
                        ViewerUtil.resetAdCache();
                        EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.databaseManager.saveRentalRight(EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.contentsItem.getContentId(), EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.contentsItem.getDetailText(), rentalRight.rightId, rentalRight.getRentalStartDate(), rentalRight.getRentalStopDate());
                        EndFunction.proceedToViewer(EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0, EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.contentsItem, EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.shouldShowDialog);
                        EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MGDialogManager.showSingleBtnAlertSimple(EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.activity, EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.activity.getString(R.string.content_rental_already), EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.activity.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public final void onConfirm() {
                                    }
                                });
                            }
                        });
                    } else if (result == 0 || result == -26) {
                        if (rentalRight == null) {
                            EndFunction.showErrorDialog(EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0, -1, EndFunction$EndFunctionPrepareTask$11.this.val$retryable);
                            return;
                        }
                        if (EndFunction$EndFunctionPrepareTask$11.this.val$persistRental) {
                            MGDatabaseManager databaseManager2 = EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.databaseManager;
                            String contentId2 = EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.contentsItem.getContentId();
                            ViewerUtil.resetAdCache();
                            EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.databaseManager.saveRentalRight(EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.contentsItem.getContentId(), EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.contentsItem.getDetailText(), rentalRight.rightId, rentalRight.getRentalStartDate(), rentalRight.getRentalStopDate());
                        }
                        EndFunction.proceedToViewer(EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0, EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.contentsItem, EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0.shouldShowDialog);
                    } else {
                        EndFunction.showErrorDialog(EndFunction$EndFunctionPrepareTask$11.this.this$1.this$0, result, EndFunction$EndFunctionPrepareTask$11.this.val$retryable);
                    }
                }
            }
        });
    }
}
