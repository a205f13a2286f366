/*
 * Handles the coin balance fetched before renting an episode and decides between posting a rental
 * right and falling back to the coin confirmation. The reply passes the finishing check, then the
 * cancellation check, then the error code, and finally a work medal lookup keyed by the item's
 * detail text. A medal with a nonzero level leads to SeriesCommon.postRentalRight with the medal's
 * name. Otherwise decideRentalFlow runs with the fetched balance.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.WorksInfo;

class CoinInfoForRentalListener implements CoinManager.GetCoinInfoListener {
     final SeriesCommon seriesCommon;
    final MGOnlineContentsListItem item;
    final WorksInfo.EpisodeData episode;

    CoinInfoForRentalListener(SeriesCommon seriesCommon, MGOnlineContentsListItem item, WorksInfo.EpisodeData episode) {
        this.seriesCommon = seriesCommon;
        this.item = item;
        this.episode = episode;
    }

    @Override
    public final void onGetCoinInfo(CoinManager.CoinManagerResponse info, CoinInfo postCoin) {
        // A finishing activity drops the reply without touching any shared flag.
        if (this.seriesCommon.activity.isFinishing()) {
            return;
        }

        // reloadPending is set when the user cancels the progress dialog. The reply is then
        // discarded, the flag is cleared and the viewer is told it closed.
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
            CoinInfo.WorkMedalInfo workMedal = postCoin.findWorkMedal(this.item.getDetailText());
            if (workMedal == null) {
                this.seriesCommon.episodeViewerStarter.hideProgressDialog();
                this.seriesCommon.isProcessing = false;
                // Passing postCoin lets the confirmation dialog show this balance instead of
                // fetching it again.
                this.seriesCommon.decideRentalFlow(this.item, this.episode, postCoin);
                return;
            }

            if (workMedal.level == 0) {
                this.seriesCommon.episodeViewerStarter.hideProgressDialog();
                this.seriesCommon.isProcessing = false;
                this.seriesCommon.decideRentalFlow(this.item, this.episode, postCoin);
                return;
            }

            // The medal's name goes in as the coin type of the rental post. The progress dialog
            // stays up until PostRentalRightListener answers.
            this.seriesCommon.postRentalRight(workMedal.name, this.item, this.episode, postCoin);
        } else {
            // -1 matches none of the codes PurchaseErrorDialogRunnable handles specially, so the
            // generic purchase-failure message is shown.
            this.seriesCommon.showErrorDialog(-1);
            this.seriesCommon.isProcessing = false;
        }
    }
}
