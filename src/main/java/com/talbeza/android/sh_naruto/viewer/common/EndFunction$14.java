package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRights;

class EndFunction$14 implements PpvManager.PostPpvRightsListener {
    final EndFunction this$0;
    final boolean val$retryable;

    EndFunction$14(EndFunction this$02, boolean z) {
        this.this$0 = this$02;
        this.val$retryable = z;
    }

    @Override
    public final void onPpvRightsPosted(MGConnectionManager.MGResponse mgResponse, final PpvRights ppvRights) {
        // A null response is dropped with no dialog and no progress change.
        if (mgResponse != null) {
            // Snapshot of the cached available coins, taken before any refresh; the success path
            // compares the refreshed balance against it.
            final int coinsBefore = CoinManager.CoinInfoCache.get(this.this$0.coinManager.cacheKey).getAvailableCoins();
            int errorCode = MGConnectionManager.codeToErrorString(mgResponse.errorCode);
            switch (errorCode) {
                case -38:
                    // Null rights end handling with nothing shown. Rights for another content ask
                    // for rental confirmation; rights for the current content are handled in
                    // place.
                    if (ppvRights != null) {
                        // With no stored current content id this yields null, so the ids never
                        // match and the rental confirmation runs.
                        String currentContentId = (String) Config.getInstance().getObject("CurrentContentId", (Object) null);
                        if (!ppvRights.contentId.equals(currentContentId)) {
                            EndFunction.showRentalConfirm(this.this$0, ppvRights.contentId, ppvRights.contentName);
                            return;
                        }
                        EndFunction.handleCurrentRights(this.this$0, ppvRights, this.val$retryable);
                        return;
                    }
                    return;
                case -27:
                    EndFunction.runIfActive(this.this$0, new Runnable() {
                        @Override
                        public void run() {
                            final String contentId = EndFunction$14.this.this$0.contentsItem.contentId;
                            MGTaskManager.GetContentsListConnectionListener listener = new MGTaskManager.GetContentsListConnectionListener() {
                                @Override
                                public final void onContentsListAcquired(int i, String str) {
                                    MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentId);
                                    if (errorCode == 0 && onlineItem != null) {
                                        EndFunction$14.this.this$0.contentsItem = onlineItem;
                                    }
                                    EndFunction.showErrorDialog(EndFunction$14.this.this$0, errorCode, EndFunction$14.this.val$retryable);
                                }
                            };
                            // An uncached item needs a full list request, while a cached one is
                            // updated. Either way the listener shows the error dialog once the
                            // list returns.
                            if (MGContentsManager.getCachedItemLocked(contentId) == null) {
                                EndFunction$14.this.this$0.contentsManager.requestContentsList(contentId, listener, true);
                            } else {
                                EndFunction$14.this.this$0.contentsManager.updateContentsList(contentId, listener);
                            }
                        }
                    });
                    return;
                case -26:
                // Codes 0 and -26 share the success path: refresh coin info, save the item, then
                // open the viewer.
                case 0:
                    EndFunction.runIfActive(this.this$0, new Runnable() {
                        @Override
                        public void run() {
                            EndFunction$14.this.this$0.coinManager.requestCoinInfo(new CoinManager.GetCoinInfoListener() {
                                @Override
                                public final void onCoinInfoReceived(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
                                    // coinInfoBefore is used at most once. It feeds shouldShowAd
                                    // only when set and is cleared right after.
                                    if (EndFunction$14.this.this$0.coinInfoBefore != null) {
                                        MGFiveAds.shouldShowAd(EndFunction$14.this.this$0.databaseManager, EndFunction$14.this.this$0.contentsItem, EndFunction$14.this.this$0.coinInfoBefore, coinInfo);
                                    }
                                    EndFunction$14.this.this$0.coinInfoBefore = null;
                                    // Ads are hidden only when the balance dropped below the
                                    // snapshot, e.g. 100 before and 70 now. An equal or higher
                                    // balance, or null coin info, keeps them shown.
                                    if (coinInfo == null || coinsBefore <= coinInfo.getAvailableCoins()) {
                                        ViewerUtil.setAdvertisementHidden(EndFunction$14.this.this$0.databaseManager, false);
                                    } else {
                                        ViewerUtil.setAdvertisementHidden(EndFunction$14.this.this$0.databaseManager, true);
                                    }
                                    // getFreeFlagText() must hold integer text or valueOf throws.
                                    // A positive value saves the rights as a canceled PPV.
                                    if (Integer.valueOf(EndFunction$14.this.this$0.contentsItem.getFreeFlagText()).intValue() > 0) {
                                        ViewerUtil.saveCanceledPpv(EndFunction$14.this.this$0.databaseManager, ppvRights.contentId, ppvRights.id);
                                    }
                                    EndFunction$14.this.this$0.databaseManager.saveOnlineContentsItem(EndFunction$14.this.this$0.contentsItem);
                                    EndFunction.proceedToViewer(EndFunction$14.this.this$0, EndFunction$14.this.this$0.contentsItem, EndFunction$14.this.this$0.shouldShowDialog);
                                }
                            });
                        }
                    });
                    return;
                // Any other code goes straight to the error dialog with the caller's retry flag.
                default:
                    EndFunction.showErrorDialog(this.this$0, errorCode, this.val$retryable);
                    return;
            }
        }
    }
}
