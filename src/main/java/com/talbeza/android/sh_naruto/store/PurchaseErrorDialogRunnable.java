/*
 * Shows the dialog for a purchase or rental error code on the UI thread, after hiding the progress
 * dialog. Codes -28 and -17 get their own dialogs. Every other code shows a single-button alert
 * whose confirm and cancel both close the viewer.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

class PurchaseErrorDialogRunnable implements Runnable {
    final SeriesCommon seriesCommon;
    final int code;

    PurchaseErrorDialogRunnable(SeriesCommon seriesCommon, int code) {
        this.seriesCommon = seriesCommon;
        this.code = code;
    }

    @Override
    public void run() {
        if (!this.seriesCommon.activity.isFinishing()) {
            this.seriesCommon.episodeViewerStarter.hideProgressDialog();
            String errorMessage;
            switch (this.code) {
                case -28:
                    // Code -28 leads to the coin-lack dialog, whose buttons then decide between
                    // resuming and closing the viewer.
                    this.seriesCommon.showCoinLackDialog();
                    return;
                case -27:
                    errorMessage = this.seriesCommon.activity.getString(R.string.contents_purchase_error_coin_price_changed);
                    break;
                case -17:
                    // The version-up dialog closes the viewer once confirmed.
                    MGDialogManager.showVersionUpDialog(this.seriesCommon.activity.getApplicationContext(), new MGDialogManager.SingleBtnAlertDlgListener() {
                        @Override
                        public final void onConfirm() {
                            seriesCommon.notifyViewerClosed();
                        }
                    });
                    return;
                default:
                    // Uses currentItem's name, so currentItem must be set for any code reaching
                    // this branch, such as -1.
                    errorMessage = String.format(this.seriesCommon.activity.getString(R.string.content_fail_purchase), this.seriesCommon.currentItem.getName());
            }

            MGDialogManager.showSingleBtnAlertSimple(this.seriesCommon.activity, errorMessage, this.seriesCommon.activity.getString(R.string.MGV_DLG_LABEL_OK), (MGDialogManager.SingleBtnAlertDlgListener) new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                @Override
                public final void onCancel() {
                    // Cancelling is routed to confirm, so leaving the alert either way closes the
                    // viewer.
                    this.onConfirm();
                }

                @Override
                public final void onConfirm() {
                    seriesCommon.notifyViewerClosed();
                }
            });
        }
    }
}
