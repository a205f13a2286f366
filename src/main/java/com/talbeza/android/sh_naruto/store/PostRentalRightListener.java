/*
 * Handles the reply to posting a rental right from SeriesCommon.postRentalRight and continues on
 * the UI thread. The coin balance is refreshed first. The remaining checks run in this order: a
 * cancelled progress dialog, code -28, code -26 with rentalConfirmed set, any other code besides 0
 * and -26, and a missing right. Codes 0 and -26 with a right open the viewer with code -2.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRentalRight;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

class PostRentalRightListener implements PpvManager.PostPpvRentalRightListener {
    final SeriesCommon seriesCommon;
    final MGOnlineContentsListItem item;
    final WorksInfo.EpisodeData episode;
    final CoinInfo coinInfo;
    /**
     * Set false by the constructor. The branches that save the right locally and reset the ad
     * cache run only when it is true.
     */
    final boolean rentalConfirmed;

    PostRentalRightListener(SeriesCommon seriesCommon,  MGOnlineContentsListItem item, WorksInfo.EpisodeData episode, CoinInfo coinInfo) {
        this.seriesCommon = seriesCommon;
        this.item = item;
        this.episode = episode;
        this.coinInfo = coinInfo;
        this.rentalConfirmed = false;
    }

    @Override
    public final void onRentalRightPosted(final int code, final PpvRentalRight rentalRight) {
        this.seriesCommon.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refreshed before the finishing check, so the balance updates even while the
                // activity closes.
                seriesCommon.refreshCoinInfo();
                if (!seriesCommon.activity.isFinishing()) {
                    if (seriesCommon.episodeViewerStarter.reloadPending) {
                        seriesCommon.episodeViewerStarter.reloadPending = false;
                        seriesCommon.episodeViewerStarter.hideProgressDialog();
                        seriesCommon.isProcessing = false;
                        seriesCommon.notifyViewerClosed();
                    } else {
                        // Progress and isProcessing are reset before decideRentalFlow runs,
                        // because it may show a new dialog.
                        if (code == -28) {
                            seriesCommon.episodeViewerStarter.hideProgressDialog();
                            seriesCommon.isProcessing = false;
                            // The balance from before the post is stale, so the coin dialog
                            // fetches a fresh one before enabling the read button.
                            seriesCommon.decideRentalFlow(item, episode, (CoinInfo) null);
                        } else if (rentalConfirmed && code == -26) {
                            ViewerUtil.resetAdCache();
                            // The right's id and rental period are stored under the item's
                            // contents id and detail text.
                            seriesCommon.database.saveRentalRight(
                                    item.getContentsId(),
                                    item.getDetailText(),
                                    rentalRight.rightId,
                                    rentalRight.getRentalStartDate(),
                                    rentalRight.getRentalStopDate());
                            seriesCommon.openViewer(item, -2);
                            // Posting through the handler shows the alert only after this
                            // runnable, which has already started the viewer, returns.
                            seriesCommon.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MGDialogManager.showSingleBtnAlertSimple(
                                            seriesCommon.activity,
                                            seriesCommon.activity.getString(R.string.content_rental_already),
                                            seriesCommon.activity.getString(R.string.MGV_DLG_LABEL_OK),
                                            new MGDialogManager.SingleBtnAlertDlgListener() {
                                                @Override
                                                public final void onConfirm() {
                                                }
                                            });
                                }
                            });
                        } else if (code != 0 && code != -26) {
                            seriesCommon.showErrorDialog(code);
                            seriesCommon.isProcessing = false;
                        } else if (rentalRight == null) {
                            seriesCommon.showErrorDialog(-1);
                            seriesCommon.isProcessing = false;
                        } else {
                            if (rentalConfirmed) {
                                ViewerUtil.resetAdCache();
                                seriesCommon.database.saveRentalRight(
                                        item.getContentsId(),
                                        item.getDetailText(),
                                        rentalRight.rightId,
                                        rentalRight.getRentalStartDate(),
                                        rentalRight.getRentalStopDate());
                            }

                            seriesCommon.openViewer(item, -2);
                        }
                    }
                }
            }
        });
    }
}
