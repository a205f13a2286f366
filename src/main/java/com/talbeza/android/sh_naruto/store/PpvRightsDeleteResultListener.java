/*
 * Continues the rights-deleting branch of checkRentalRights. After the server deletes the current
 * PPV rights, it posts PPV rights again through requestPpvRental, unless the progress dialog was
 * cancelled. A null response is replaced by an empty MGResponse before its error code is read.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.PpvManager;

class PpvRightsDeleteResultListener implements PpvManager.DeletePpvRightsListener {
    final SeriesCommon seriesCommon;

    PpvRightsDeleteResultListener(SeriesCommon seriesCommon) {
        this.seriesCommon = seriesCommon;
    }

    @Override
    public final void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
        MGConnectionManager.MGResponse safeResponse = response != null ? response : new MGConnectionManager.MGResponse();
        int error = MGConnectionManager.errorStringToCode(safeResponse.errorCode);
        if (error != 0) {
            // Shown through PurchaseErrorDialogRunnable, which moves itself to the UI thread and
            // hides the progress dialog.
            this.seriesCommon.showErrorDialog(error);
        } else {
            this.seriesCommon.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (seriesCommon.activity.isFinishing()) {
                        return;
                    }

                    if (seriesCommon.episodeViewerStarter.reloadPending) {
                        seriesCommon.episodeViewerStarter.reloadPending = false;
                        seriesCommon.episodeViewerStarter.hideProgressDialog();
                        seriesCommon.notifyViewerClosed();
                    } else {
                        seriesCommon.requestPpvRental();
                    }
                }
            });
        }
    }
}
