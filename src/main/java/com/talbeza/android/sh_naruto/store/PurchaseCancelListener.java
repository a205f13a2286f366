/*
 * Cancel listener for the progress dialog created by startRentalCoinFlow. It only marks the flow
 * as cancelled, and the next returning callback clears reloadPending and closes the viewer.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.DialogInterface;

class PurchaseCancelListener implements DialogInterface.OnCancelListener {
    final SeriesCommon seriesCommon;

    PurchaseCancelListener(SeriesCommon seriesCommon) {
        this.seriesCommon = seriesCommon;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.seriesCommon.episodeViewerStarter.reloadPending = true;
    }
}
