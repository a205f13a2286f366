/*
 * Handles the coin balance fetched by startRentalCoinFlow after a locked item is confirmed in the
 * coin dialog. After the finishing, cancellation and error checks, it looks up the work medal by
 * currentItem's detail text. Without a medal, or with a level-0 medal, the PPV rights are posted
 * through requestPpvRental. A higher level shows the can_rental_without_coin message and closes
 * the viewer on OK.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;

class RentalCoinInfoListener implements CoinManager.GetCoinInfoListener {
    final SeriesCommon seriesCommon;
    final WorksInfo.EpisodeData episode;

    RentalCoinInfoListener(SeriesCommon seriesCommon,  WorksInfo.EpisodeData episode) {
        this.seriesCommon = seriesCommon;
        this.episode = episode;
    }

    @Override
    public final void onGetCoinInfo(CoinManager.CoinManagerResponse info, CoinInfo postCoin) {
        if (this.seriesCommon.activity.isFinishing()) {
            return;
        }

        // A cancelled progress dialog turns the reply into a close, with the flag cleared for the
        // next flow.
        if (this.seriesCommon.episodeViewerStarter.reloadPending) {
            this.seriesCommon.episodeViewerStarter.reloadPending = false;
            this.seriesCommon.episodeViewerStarter.hideProgressDialog();
            this.seriesCommon.isProcessing = false;
            this.seriesCommon.notifyViewerClosed();
            return;
        }

        int error = info.errorCode;
        if (error != 0) {
            this.seriesCommon.showErrorDialog(error);
            this.seriesCommon.isProcessing = false;
            return;
        }

        if (info.result == CoinManager.CoinManagerResult.RESULT_OK && postCoin != null) {
            // currentItem was set by showBillingConfirm, and startRentalCoinFlow has already
            // checked that it is non-null.
            CoinInfo.WorkMedalInfo workMedal = postCoin.findWorkMedal(this.seriesCommon.currentItem.getDetailText());
            if (workMedal == null) {
                // The progress dialog stays up, and requestPpvRental reuses it while it is still
                // showing.
                this.seriesCommon.requestPpvRental();
                return;
            }

            if (workMedal.level == 0) {
                this.seriesCommon.requestPpvRental();
                return;
            }

            // Flags and progress are reset before the alert because no request follows it.
            this.seriesCommon.isProcessing = false;
            this.seriesCommon.episodeViewerStarter.hideProgressDialog();
            String message = this.seriesCommon.activity.getString(R.string.can_rental_without_coin);
            String text = this.seriesCommon.activity.getString(R.string.MGV_DLG_LABEL_OK);
            MGDialogManager.showSingleBtnAlertSimple(this.seriesCommon.activity, message, text,
                    new MGDialogManager.SingleBtnAlertDlgListener() {
                @Override
                public final void onConfirm() {
                    seriesCommon.notifyViewerClosed();
                }
            });
        } else {
            // A failed reply or a missing coin info without an error code shows the generic
            // message for -1.
            this.seriesCommon.showErrorDialog(-1);
            this.seriesCommon.isProcessing = false;
        }
    }
}
