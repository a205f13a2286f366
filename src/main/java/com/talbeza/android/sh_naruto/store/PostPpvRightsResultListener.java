/*
 * Handles the server answer to posting PPV rights from SeriesCommon.requestPpvRental and picks the
 * next step by numeric error code. Code -38 reopens the content through openViewerInBackground.
 * Code -27 refreshes the contents list for the current item before showing the error. Codes 0 and
 * -26 refresh the coin balance, save ad and item state and open the viewer. Every other code shows
 * the error dialog and clears isProcessing. coinsBefore is compared with the balance after the
 * post.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRights;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.viewer.common.MGFiveAds;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

class PostPpvRightsResultListener implements PpvManager.PostPpvRightsListener {
    final SeriesCommon seriesCommon;
    /**
     * Balance read from CoinManager.balance just before posting. It decides whether coins were
     * spent.
     */
    final int coinsBefore;

    PostPpvRightsResultListener(SeriesCommon seriesCommon, int coinsBefore) {
        this.seriesCommon = seriesCommon;
        this.coinsBefore = coinsBefore;
    }

    @Override
    public final void onPpvRightsPosted(MGConnectionManager.MGResponse response, final PpvRights rights) {
        // A null response closes the viewer without an error dialog.
        if (response == null) {
            this.seriesCommon.isProcessing = false;
            this.seriesCommon.notifyViewerClosed();
        } else {
            // The server's error string becomes the numeric code the switch reads. Code 0 takes
            // the same path as -26.
            final int errorCode = MGConnectionManager.errorStringToCode(response.errorCode);
            if (errorCode != -38) {
                switch (errorCode) {
                    case -27: {
                        this.seriesCommon.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The short id is captured on the UI thread so the refreshed item
                                // can be found again under it.
                                final String contentId = seriesCommon.currentItem.getShortId();
                                MGTaskManager.GetContentsListConnectionListener listener = new MGTaskManager.GetContentsListConnectionListener() {
                                    @Override
                                    public final void onContentsListAcquired(int result, String message) {
                                        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                                        // The refreshed item replaces currentItem only when the
                                        // list request succeeded and the item is cached. The error
                                        // dialog is shown either way.
                                        if (result == 0 && item != null) {
                                            seriesCommon.currentItem = item;
                                        }

                                        seriesCommon.showErrorDialog(errorCode);
                                        seriesCommon.isProcessing = false;
                                    }
                                };
                                // The flag passed to requestContentsList is true when the item is
                                // not yet in the online cache and false when it is.
                                if (MGContentsManager.findOnlineItem(contentId, true) == null) {
                                    seriesCommon.purchaseManager.requestContentsList(contentId, listener, true);
                                } else {
                                    seriesCommon.purchaseManager.requestContentsList(contentId, listener, false);
                                }

                            }
                        });
                        return;
                    }
                    case -26:
                    case 0: {
                        this.seriesCommon.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!seriesCommon.activity.isFinishing()) {
                                    // The balance is fetched again after the post, so the spending
                                    // check and the ad decision use the new value.
                                    seriesCommon.coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                                        @Override
                                        public final void onGetCoinInfo(CoinManager.CoinManagerResponse coinResponse, CoinInfo coinInfo) {
                                            if (!seriesCommon.activity.isFinishing()) {
                                                if (seriesCommon.activity instanceof MainActivity) {
                                                    ((MainActivity)seriesCommon.activity).loadCoinInfo(false);
                                                }

                                                // lastCoinInfo holds the balance shown by the
                                                // confirmation dialog. It feeds the ad decision once
                                                // and is then cleared, so a later purchase does not
                                                // reuse it.
                                                if (seriesCommon.lastCoinInfo != null) {
                                                    MGFiveAds.shouldShowAd(seriesCommon.database, seriesCommon.currentItem, seriesCommon.lastCoinInfo, coinInfo);
                                                }

                                                seriesCommon.lastCoinInfo = null;
                                                // Example: coinsBefore 100 with 70 available
                                                // afterwards hides ads. Coins of 100 and 100, or a
                                                // null coinInfo, keep ads shown.
                                                if (coinInfo != null && coinsBefore > coinInfo.getAvailableCoins()) {
                                                    ViewerUtil.setAdvertisementHidden(seriesCommon.database, true);
                                                } else {
                                                    ViewerUtil.setAdvertisementHidden(seriesCommon.database, false);
                                                }

                                                // The free flag text holds the episode's coin price
                                                // as set by updateEpisodeItems and must parse as an
                                                // integer. For a price of 30 the value is 30, so the
                                                // rights are recorded through saveCanceledPpv, which
                                                // decideRentalFlow and syncPurchasedRights read
                                                // later.
                                                int isFree = Integer.valueOf(seriesCommon.currentItem.getFreeFlagText());
                                                if (isFree > 0) {
                                                    ViewerUtil.saveCanceledPpv(seriesCommon.database, rights.contentId, rights.id);
                                                }

                                                // The current item is saved before either opening
                                                // the viewer or cancelling the flow.
                                                seriesCommon.database.saveOnlineContentsItem(seriesCommon.currentItem);
                                                // A progress dialog cancelled during the request
                                                // turns this success into a plain close.
                                                if (seriesCommon.episodeViewerStarter.reloadPending) {
                                                    seriesCommon.episodeViewerStarter.reloadPending = false;
                                                    seriesCommon.isProcessing = false;
                                                    seriesCommon.episodeViewerStarter.hideProgressDialog();
                                                    seriesCommon.notifyViewerClosed();
                                                } else {
                                                    seriesCommon.openViewer(seriesCommon.currentItem, -2);
                                                }

                                            }
                                        }
                                    });
                                }
                            }


                        });
                        return;
                    }
                    default:
                        break;
                }
            } else {
                // Runs on the UI thread. The rights' content name is passed as titleOverride and
                // the rights id as the hint, so a non-null name later takes the rights-deleting
                // branch of checkRentalRights.
                this.seriesCommon.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (seriesCommon.activity.isFinishing()) {
                            return;
                        }

                        if (seriesCommon.episodeViewerStarter.reloadPending) {
                            seriesCommon.episodeViewerStarter.reloadPending = false;
                            seriesCommon.isProcessing = false;
                            seriesCommon.episodeViewerStarter.hideProgressDialog();
                            seriesCommon.notifyViewerClosed();
                        } else {
                            seriesCommon.openViewerInBackground(rights.contentId, seriesCommon.currentItem.getContentsId(), rights.contentName, rights.id);
                        }
                    }
                });
                return;
            }

            // Reached for every code that falls to the default branch.
            this.seriesCommon.showErrorDialog(errorCode);
            this.seriesCommon.isProcessing = false;
        }
    }
}
