/*
 * Cancel listener for the progress dialog created by requestPpvRental. It only sets reloadPending,
 * and the callback returning from the post clears it and closes the viewer instead of continuing.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.DialogInterface;

class RentalCancelListener implements DialogInterface.OnCancelListener {
    final SeriesCommon seriesCommon;

    RentalCancelListener(SeriesCommon seriesCommon) {
        this.seriesCommon = seriesCommon;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.seriesCommon.episodeViewerStarter.reloadPending = true;
    }
}
