package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.coin.CoinLackDialog;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRentalRight;
import com.talbeza.android.sh_naruto.common.PpvRights;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_naruto.util.ShareUtils;
import com.talbeza.android.sh_naruto.viewer.ViewerStarter;

import java.util.List;

/**
 * End-of-book flow of the readers: offers the next content, gets its PPV rights or rental with
 * coins (coin lack leads to the coin store), and opens it in the viewer.
 */
public class EndFunction {
    final Activity activity;
    final CoinManager coinManager;
    final MGPurchaseContentsManager contentsManager;
    final MGDatabaseManager databaseManager;
    final PpvManager ppvManager;
    final String contentId;
    final ProgressDialog progressDialog;
    final ProgressHandler progressHandler;
    MGOnlineContentsListItem contentsItem;
    boolean shouldShowDialog = false;
    CoinInfo coinInfoBefore = null;
    /** The content offered at the end of the book. */
    public NextContent nextContent = null;

    /** Its id may be replaced once the reader has prepared the next content. */
    public static class NextContent {
        public String contentId;

        public NextContent(String contentId) {
            this.contentId = contentId;
        }
    }

    public EndFunction(Activity activity, String contentId, String nextContentId) {
        this.activity = activity;
        this.contentId = contentId;
        this.nextContent = new NextContent(nextContentId);
        PBApplication app = (PBApplication) activity.getApplication();
        this.coinManager = app.getCoinManager();
        this.contentsManager = app.getContentsManager();
        this.databaseManager = app.getDatabaseManager();
        this.ppvManager = app.getPpvManager();
        this.progressDialog = MGDialogManager.createProgressDialog(activity);
        this.progressHandler = new ProgressHandler(this);
    }

    /** Handler of the flow's UI steps; finishProgress ends the progress state. */
    static class ProgressHandler extends Handler {
        private final EndFunction ef;

        ProgressHandler(EndFunction ef) {
            super(Looper.getMainLooper());
            this.ef = ef;
        }

        final void finishProgress() {
            EndFunction.hideProgressDialog(ef);
        }
    }

    /** What the end layer names as the next content: "next" or a content id. */
    public static class EndFunctionDlgInfo {
        public String target = null;
        public String message = null;
        public String imageUrl = null;
    }

    /** The questionnaire link of the end or top layer. */
    public static class EnqueteDlgInfo {
        public String url = null;
        public String message = null;
    }

    final boolean isActive() {
        return !activity.isFinishing();
    }

    final boolean isAlreadyOwned(String cid) {
        MGOnlineContentsListItem item = MGPurchaseContentsManager.getOnlineItem(cid);
        return item != null && item.isPurchased();
    }

    /**
     * Offers the next content: confirming opens it when free or owned, and otherwise starts the
     * purchase.
     */
    public final void showNextContentDialog(final boolean retryable) {
        MGOnlineContentsListItem item = nextContent != null ? MGContentsManager.getOnlineItem(nextContent.contentId) : null;
        if (item == null) {
            MGDialogManager.showSingleBtnAlertSimple(activity, activity.getString(R.string.end_function_error_fail_content_load), activity.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListener() {
                /**
                 * Confirming this alert triggers no further action.
                 */
                @Override
                public final void onConfirm() {
                }
            });
            return;
        }
        contentsItem = item;
        shouldShowDialog = true;
        MGDialogManager.showTwinBtnAlert(activity, String.format(activity.getString(R.string.end_function_next_content), contentsItem.getName()), activity.getString(R.string.MGV_DLG_LABEL_OK), activity.getString(R.string.MGV_DLG_LABEL_CANCEL), new MGDialogManager.TwinBtnAlertDlgListener() {
            /**
             * Declining ends progress. Confirming skips the purchase when the item is free-bundled or
             * already owned and opens the viewer directly.
             */
            @Override
            public final void onResult(boolean confirmed) {
                if (!confirmed) {
                    EndFunction.this.progressHandler.finishProgress();
                } else if (EndFunction.this.contentsItem.isFreeBundled() || EndFunction.this.isAlreadyOwned(EndFunction.this.contentsItem.getContentsId())) {
                    EndFunction.proceedToViewer(EndFunction.this, EndFunction.this.contentsItem, EndFunction.this.shouldShowDialog);
                } else {
                    EndFunction.startPurchase(EndFunction.this, retryable);
                }
            }
        });
    }

    /** Offers the next content for free in exchange for a share to Twitter, Facebook or LINE. */
    public final void showReadMoreByShareDialog(final String message, final Bitmap bitmap, final String titleUrl) {
        new AlertDialog.Builder(activity).setItems(new CharSequence[]{"Twitter", "Facebook", "LINE"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String event = null;
                // Index 0 shares to Twitter, 1 to Facebook and 2 to LINE. Facebook receives the title URL
                // and the others receive the message. Each share passes its own code: 7, 8 or 9.
                switch (which) {
                    case 0:
                        ShareUtils.shareToTwitterWithCode(EndFunction.this.activity, message, bitmap, 7);
                        event = "Twitter";
                        break;
                    case 1:
                        ShareUtils.shareToFacebookWithCode(EndFunction.this.activity, titleUrl, 8);
                        event = "Facebook";
                        break;
                    case 2:
                        ShareUtils.shareToLineWithCode(EndFunction.this.activity, message, 9);
                        event = "LINE";
                        break;
                    // Any other index records a cancel. The analytics event is sent only when the
                    // purchased item is found; otherwise handling returns.
                    default:
                        MGOnlineContentsListItem item = MGPurchaseContentsManager.getOnlineItem(EndFunction.this.contentId);
                        if (item != null) {
                            AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("viewer", "read_more_by_share", "cancel", item.getContentsId(), item.getName(), (String) null, (Long) null);
                            break;
                        } else {
                            return;
                        }
                }
                // event stays null on the cancel path, so the share_read event only follows an actual
                // share.
                if (event != null) {
                    MGAFInAppEventManager.getInstance((Context) EndFunction.this.activity).trackEventWithParam("share_read", "share_media", event);
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EndFunction.this.progressHandler.finishProgress();
            }
        }).show();
    }

    /** Refreshes the coin balance, e.g. when the reader comes back from the coin store. */
    public final void refreshCoinInfo() {
        coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
            /**
             * Only forwards a refresh to the coin observer; the response and coin info passed in are
             * ignored.
             */
            @Override
            public final void onGetCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
                EndFunction.this.coinManager.observer.notifyChanged();
            }
        });
    }

    static void runIfActive(EndFunction ef, Runnable runnable) {
        if (ef.isActive()) {
            ef.progressHandler.post(runnable);
        }
    }

    static void showProgressDialog(final EndFunction ef) {
        ef.progressHandler.post(new Runnable() {
            @Override
            public void run() {
                // Does nothing unless isActive() holds at the moment this runs.
                if (ef.isActive()) {
                    ef.progressDialog.show();
                }
            }
        });
    }

    static void hideProgressDialog(EndFunction ef) {
        if (ef.progressDialog.isShowing()) {
            ef.progressDialog.dismiss();
        }
    }

    static void sendPurchaseEvent(String action, boolean retryable, MGOnlineContentsListItem item) {
        AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("viewer", retryable ? "end_function_retry" : "end_function", action, item.getContentsId(), item.getName(), (String) null, (Long) null);
    }

    static void trackPurchaseResult(String action, String cid, String name, boolean byCoin) {
        AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("viewer", byCoin ? "purchase_by_coin" : "purchase", action, cid, name, (String) null, (Long) null);
    }

    /**
     * Opens item in its viewer, downloading it first when it is not on the device. With showDialog
     * the download runs under the Five video ad dialog (at most once a day), whose read button
     * opens the viewer.
     */
    static void proceedToViewer(final EndFunction ef, final MGOnlineContentsListItem item, final boolean showDialog) {
        ef.progressHandler.finishProgress();
        if (!ef.isActive() || item == null) {
            return;
        }
        ef.contentsItem = item;
        final PBApplication app = (PBApplication) ef.activity.getApplication();
        if (ViewerStarter.canOpenLocally(item, app.getDownloadManager())) {
            ViewerStarter.start(ef.activity, item, ef.databaseManager, ef.contentsManager, app.getSyncManager());
            ef.activity.finish();
            return;
        }
        final Runnable openViewer = new Runnable() {
            @Override
            public void run() {
                StoreUtils.startViewerStreaming(ef.activity, item, ef.databaseManager, false, app.getFileManager(), ef.contentsManager, app.getSyncManager());
                ef.activity.finish();
            }
        };
        final MGFiveAds fiveAds = (showDialog && MGFiveAds.consumeShowFlag()) ? new MGFiveAds(ef.activity) : null;
        if (fiveAds != null) {
            fiveAds.dialogClickListener = new MGFiveAds.DialogOnClickListener() {
                @Override
                public void onOkClick() {
                    openViewer.run();
                }

                @Override
                public void onCancelClick() {
                }
            };
            fiveAds.callbackListener = new MGFiveAds.OnCallBackFiveAdsListener() {
                @Override
                public void onAdFailed() {
                }

                @Override
                public void onAdShown() {
                    MGFiveAds.saveShowDate(ef.databaseManager);
                }
            };
            fiveAds.showProgress();
        }
        // The reader's buy path: ContentBuyDlg buys and downloads the item, watches the download
        // and reports success once it can be read.
        new ContentBuyDlg(ef.activity, item.getContentsId(), false, ef.contentsManager, app.getDownloadManager(), app.getDownloadServiceManager(), app.getFileManager(), ef.databaseManager, app.getSyncManager(), ef.coinManager, app.getNetworkConnection(), new ContentBuyDlg.RequestInterface() {
            @Override
            public void onReady(String contentId) {
            }

            @Override
            public void onSuccess(String contentId, android.os.Bundle bundle) {
                if (fiveAds != null) {
                    fiveAds.setDownloadState(true);
                } else {
                    openViewer.run();
                }
            }

            // Failures keep the flow (and the ad dialog, which can be cancelled) open; only a
            // dismissal ends it.
            @Override
            public void onFailed() {
            }

            @Override
            public void onPriceChanged() {
            }

            @Override
            public void onDismissed() {
                if (fiveAds != null) {
                    fiveAds.hideProgress();
                }
            }
        }, true, MGPurchaseContentsManager.PurchaseProcess.NORMAL).show();
    }

    /**
     * Spends coins on the next content. A coin content goes through the prepare task (coin check,
     * rental or consumption dialog); other content gets its PPV rights posted.
     */
    static void startPurchase(final EndFunction ef, final boolean retryable) {
        showProgressDialog(ef);
        if (ef.contentsItem.isCoinPurchase()) {
            new EndFunctionPrepareTask(ef, retryable).execute(ef.contentsItem.getContentsId());
            return;
        }
        ef.ppvManager.postPpvRights(ef.contentsItem.getContentsId(), ef.contentsItem.getFreeFlagText(), new PpvManager.PostPpvRightsListener() {
            @Override
            public final void onPpvRightsPosted(MGConnectionManager.MGResponse mgResponse, final PpvRights ppvRights) {
                // A null response is dropped with no dialog and no progress change.
                if (mgResponse != null) {
                    // Snapshot of the cached available coins, taken before any refresh; the success path
                    // compares the refreshed balance against it.
                    final int coinsBefore = CoinManager.CoinInfoCache.getCoinInfo(ef.coinManager.coinInfoCache).getAvailableCoins();
                    final int errorCode = MGConnectionManager.errorStringToCode(mgResponse.errorCode);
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
                                    EndFunction.showRentalConfirm(ef, ppvRights.contentId, ppvRights.contentName);
                                    return;
                                }
                                EndFunction.handleCurrentRights(ef, ppvRights, retryable);
                                return;
                            }
                            return;
                        case -27:
                            EndFunction.runIfActive(ef, new Runnable() {
                                @Override
                                public void run() {
                                    final String contentId = ef.contentsItem.contentId;
                                    MGTaskManager.GetContentsListConnectionListener listener = new MGTaskManager.GetContentsListConnectionListener() {
                                        @Override
                                        public final void onContentsListAcquired(int listErrorCode, String responseDateTime) {
                                            MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentId);
                                            if (errorCode == 0 && onlineItem != null) {
                                                ef.contentsItem = onlineItem;
                                            }
                                            EndFunction.showErrorDialog(ef, errorCode, retryable);
                                        }
                                    };
                                    // An uncached item needs a full list request, while a cached one is
                                    // updated. Either way the listener shows the error dialog once the
                                    // list returns.
                                    if (MGContentsManager.getCachedItemLocked(contentId) == null) {
                                        ef.contentsManager.requestContentsList(contentId, listener, true);
                                    } else {
                                        ef.contentsManager.requestContentsList(contentId, listener, false);
                                    }
                                }
                            });
                            return;
                        case -26:
                        // Codes 0 and -26 share the success path: refresh coin info, save the item, then
                        // open the viewer.
                        case 0:
                            EndFunction.runIfActive(ef, new Runnable() {
                                @Override
                                public void run() {
                                    ef.coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                                        @Override
                                        public final void onGetCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
                                            // coinInfoBefore is used at most once. It feeds shouldShowAd
                                            // only when set and is cleared right after.
                                            if (ef.coinInfoBefore != null) {
                                                MGFiveAds.shouldShowAd(ef.databaseManager, ef.contentsItem, ef.coinInfoBefore, coinInfo);
                                            }
                                            ef.coinInfoBefore = null;
                                            // Ads are hidden only when the balance dropped below the
                                            // snapshot, e.g. 100 before and 70 now. An equal or higher
                                            // balance, or null coin info, keeps them shown.
                                            if (coinInfo == null || coinsBefore <= coinInfo.getAvailableCoins()) {
                                                ViewerUtil.setAdvertisementHidden(ef.databaseManager, false);
                                            } else {
                                                ViewerUtil.setAdvertisementHidden(ef.databaseManager, true);
                                            }
                                            // getFreeFlagText() must hold integer text or valueOf throws.
                                            // A positive value saves the rights as a canceled PPV.
                                            if (Integer.valueOf(ef.contentsItem.getFreeFlagText()).intValue() > 0) {
                                                ViewerUtil.saveCanceledPpv(ef.databaseManager, ppvRights.contentId, ppvRights.id);
                                            }
                                            ef.databaseManager.saveOnlineContentsItem(ef.contentsItem);
                                            EndFunction.proceedToViewer(ef, ef.contentsItem, ef.shouldShowDialog);
                                        }
                                    });
                                }
                            });
                            return;
                        // Any other code goes straight to the error dialog with the caller's retry flag.
                        default:
                            EndFunction.showErrorDialog(ef, errorCode, retryable);
                            return;
                    }
                }
            }
        });
    }

    /**
     * The rights already held belong to this content: they are deleted and the purchase starts
     * again.
     */
    static void handleCurrentRights(final EndFunction ef, PpvRights rights, final boolean retryable) {
        ef.contentsManager.deletePpvRights(rights.id, new PpvManager.DeletePpvRightsListener() {
            @Override
            public final void onPpvRightsDeleted(MGConnectionManager.MGResponse mgResponse) {
                // A null response is ignored. Code 0 means the rights were deleted, so purchase starts;
                // any other code shows the error dialog with the same retry flag.
                if (mgResponse != null) {
                    int errorCode = MGConnectionManager.errorStringToCode(mgResponse.errorCode);
                    if (errorCode != 0) {
                        EndFunction.showErrorDialog(ef, errorCode, retryable);
                    } else {
                        EndFunction.startPurchase(ef, retryable);
                    }
                }
            }
        });
    }

    /** Coins are short: the coin lack dialog leads to the coin store or the free coin offer. */
    static void retryPurchase(final EndFunction ef, final boolean retryable, final MGOnlineContentsListItem contentsItem) {
        MGDialogManager.showCoinLackDialog(ef.activity, new CoinLackDialog.CoinLackDialogClickListener() {
            /**
             * Opens the coin purchase screen first, then records the event.
             */
            @Override
            public final void onPurchaseClicked() {
                Intent intent = new Intent();
                intent.setClass(ef.activity, CoinPurchaseActivity.class);
                ef.activity.startActivity(intent);
                EndFunction.sendPurchaseEvent("proceed_to_purchase_coin", retryable, contentsItem);
                String key = ef.databaseManager.getDailyEpisodeWorkIdToken();
                String currentSeriesName = ef.databaseManager.getStringPreference("opening_series");
                // The next_read_3 event fires only when both stored values are present and the read-series
                // string contains the opening series name; a null on either side skips it.
                if (!(key == null || currentSeriesName == null || !key.contains(currentSeriesName))) {
                    MGAFInAppEventManager.getInstance((Context) ef.activity).trackContentEvent("next_read_3", (String) null);
                }
            }

            /**
             * Progress ends before the free coin offer opens so the offer is not shown over a running
             * progress state.
             */
            @Override
            public final void onFreeCoinClicked() {
                ef.progressHandler.finishProgress();
                ef.coinManager.openFreeCoinPage((Activity) ef.activity);
                EndFunction.sendPurchaseEvent("free_bonus_coin_tap", retryable, contentsItem);
            }

            /**
             * Cancel only records the event.
             */
            @Override
            public final void onCancelClicked() {
                EndFunction.sendPurchaseEvent("cancel", retryable, contentsItem);
            }
        });
    }

    static void showErrorDialog(final EndFunction ef, final int errorCode, final boolean retryable) {
        ef.progressHandler.post(new Runnable() {
            @Override
            public void run() {
                String message;
                // The progress dialog is dismissed before any retry or alert so it never stays on screen.
                if (ef.progressDialog.isShowing()) {
                    ef.progressDialog.dismiss();
                }
                switch (errorCode) {
                    // -28 retries the purchase and returns before any alert is built.
                    case -28:
                        EndFunction.retryPurchase(ef, retryable, ef.contentsItem);
                        ef.progressHandler.finishProgress();
                        return;
                    // Every non-retry branch finishes progress before the alert is shown. -27 gets the
                    // price-changed text; other codes name the item.
                    case -27:
                        message = ef.activity.getString(R.string.contents_purchase_error_coin_price_changed);
                        ef.progressHandler.finishProgress();
                        break;
                    default:
                        message = String.format(ef.activity.getString(R.string.content_fail_purchase), new Object[]{ef.contentsItem.getName()});
                        ef.progressHandler.finishProgress();
                        break;
                }
                // Both alert buttons only close the dialog.
                MGDialogManager.showSingleBtnAlertSimple((Context) ef.activity, message, ef.activity.getString(R.string.MGV_DLG_LABEL_OK), (MGDialogManager.SingleBtnAlertDlgListener) new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public final void onCancel() {
                    }

                    @Override
                    public final void onConfirm() {
                    }
                });
            }
        });
    }

    /** The held rights belong to another, unread PPV content: ask before giving them up. */
    static void showRentalConfirm(final EndFunction ef, final String contentId, final String contentName) {
        ef.progressHandler.post(new Runnable() {
            @Override
            public void run() {
                // Offline, the rental rights are only refreshed and no warning dialog is shown.
                if (MGConnectionManager.isOffline()) {
                    EndFunction.fetchRentalRights(ef);
                    return;
                }
                // The dialog is cancelable. Cancel is treated exactly like choosing no.
                MGDialogManager.showCancelableTwinBtnAlert(ef.activity, String.format(ef.activity.getApplicationContext().getString(R.string.unread_ppv_content_warning), new Object[]{contentName}), ef.activity.getApplicationContext().getString(R.string.unread_ppv_content_warning_dialog_yes), ef.activity.getApplicationContext().getString(R.string.unread_ppv_content_warning_dialog_no), false, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                    @Override
                    public final void onCancel() {
                        onResult(false);
                    }

                    @Override
                    public final void onResult(boolean confirmed) {
                        if (confirmed) {
                            // load the content data off the UI thread
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Null means the content data could not be loaded: progress ends, the
                                    // error is logged, and the viewer is not opened.
                                    final MGOnlineContentsListItem item = ef.contentsManager.getOnlineItem(contentId);
                                    if (item == null) {
                                        ef.progressHandler.finishProgress();
                                        Log.e("PUBLIS", "showUnreadPpvContentDialogIfNecessary() can't get content data.");
                                    } else if (ef.contentsManager.loadLicenseForId(contentId, MGContentsManager.LoadLicenseSortMode.NONE) == null) {
                                        ef.ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                                            @Override
                                            public final void onPpvRightsReceived(MGConnectionManager.MGResponse mgResponse, PpvRights[] ppvRights) {
                                                if (ppvRights != null) {
                                                    ef.contentsItem = item;
                                                    EndFunction.proceedToViewer(ef, item, ef.shouldShowDialog);
                                                }
                                            }
                                        });
                                    } else {
                                        // A local license is enough to open the viewer straight away.
                                        ef.contentsItem = item;
                                        EndFunction.proceedToViewer(ef, item, ef.shouldShowDialog);
                                    }
                                }
                            });
                            // Priority 1 is Thread.MIN_PRIORITY, so this load yields to the UI thread.
                            thread.setPriority(1);
                            thread.start();
                            return;
                        }
                        // Declining shows the advertisement. Any current rights are then handled with
                        // retry turned off.
                        ViewerUtil.showAdvertisement(ef.databaseManager);
                        if (ef.ppvManager.getCurrentRights() != null) {
                            EndFunction.handleCurrentRights(ef, ef.ppvManager.getCurrentRights(), false);
                        }
                    }
                });
            }
        });
    }

    /** Refreshes the PPV and rental state from the server. */
    static void fetchRentalRights(EndFunction ef) {
        ef.progressHandler.finishProgress();
        ef.contentsManager.getPpvRentalRight(ef.contentId, new PpvRentalRightRefreshListener());
    }

    /**
     * Loads the target item in the background, then checks the coins: a short balance leads to the
     * coin lack dialog, a rental item gets its rental right, anything else asks before spending.
     */
    static class EndFunctionPrepareTask extends AsyncTask<String, Void, MGOnlineContentsListItem> {
        final EndFunction ef;
        final boolean retryable;
        MGOnlineContentsListItem targetItem = null;

        EndFunctionPrepareTask(EndFunction ef, boolean retryable) {
            this.ef = ef;
            this.retryable = retryable;
        }

        @Override
        protected MGOnlineContentsListItem doInBackground(String... ids) {
            return ef.contentsManager.getOnlineItem(ids[0]);
        }

        @Override
        protected void onPostExecute(MGOnlineContentsListItem item) {
            final EndFunctionPrepareTask task = this;
            if (item == null) {
                EndFunction.hideProgressDialog(ef);
                MGDialogManager.showSingleBtnAlertSimple(ef.activity, String.format(ef.activity.getString(R.string.content_fail_purchase), ef.contentsItem.getName()), ef.activity.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListener() {
                    /**
                     * Confirming the alert ends progress through the owning EndFunction's handler.
                     */
                    @Override
                    public final void onConfirm() {
                        task.ef.progressHandler.finishProgress();
                    }
                });
                return;
            }
            targetItem = item;
            ef.coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                @Override
                public final void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                    if (!ef.isActive()) {
                        return;
                    }
                    if (response == null || response.result != CoinManager.CoinManagerResult.RESULT_OK || coinInfo == null) {
                        EndFunction.showErrorDialog(ef, -1, retryable);
                        return;
                    }
                    ef.coinInfoBefore = coinInfo;
                    retryTaskPurchase(task, coinInfo, retryable);
                }
            });
        }

        static void retryTaskPurchase(final EndFunctionPrepareTask task, final CoinInfo coinInfo, final boolean retryable) {
            final EndFunction ef = task.ef;
            EndFunction.hideProgressDialog(ef);
            int price = Integer.parseInt(task.targetItem.getPrice());
            if (coinInfo.getTotalCoins() < price) {
                EndFunction.retryPurchase(ef, retryable, task.targetItem);
                return;
            }
            if (ef.contentsManager.getCachedPpvRentalRight(task.targetItem.getDetailText(), task.targetItem.getContentsId()) != null) {
                ef.contentsManager.getPpvRentalRight(task.targetItem.getContentsId(), new PpvManager.GetPpvRentalRightListener() {
                    /**
                     * Does no work here. The result code and list go unchanged to a runnable posted to
                     * progressHandler, which handles them.
                     */
                    @Override
                    public final void onRentalRightsReceived(final int result, final List<PpvRentalRight> list) {
                        ef.progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A right that is still held opens the content after a question; none posts a new one.
                                if (result == 0 && list != null && !list.isEmpty()) {
                                    MGDialogManager.showTwinBtnAlert(ef.activity, ef.activity.getString(R.string.content_rental_already), ef.activity.getString(R.string.MGV_DLG_LABEL_OK), ef.activity.getString(R.string.MGV_DLG_LABEL_CANCEL), new MGDialogManager.TwinBtnAlertDlgListener() {
                                        /**
                                         * Confirming opens the current contentsItem; declining ends progress.
                                         */
                                        @Override
                                        public final void onResult(boolean confirmed) {
                                            if (confirmed) {
                                                EndFunction.proceedToViewer(ef, ef.contentsItem, ef.shouldShowDialog);
                                            } else {
                                                ef.progressHandler.finishProgress();
                                            }
                                        }
                                    });
                                } else {
                                    postRentalRight(task, coinInfo, retryable);
                                }
                            }
                        });
                    }
                });
                return;
            }
            CoinConsumptionDialog.Builder builder = new CoinConsumptionDialog.Builder(ef.activity);
            builder.dialogTitle = task.targetItem.getName();
            builder.priceCoinText = task.targetItem.getPrice();
            builder.ownCoinValue = String.valueOf(coinInfo.getTotalCoins());
            builder.positiveButtonText = ef.activity.getString(R.string.MGV_DLG_LABEL_OK);
            builder.negativeButtonText = ef.activity.getString(R.string.MGV_DLG_LABEL_CANCEL);
            builder.clickListener = new CoinConsumptionDialog.DialogOnClickListener() {
                /**
                 * getPrice() must be integer text, or parseInt throws before the viewer opens. The spend event
                 * records that price.
                 */
                @Override
                public final void onPositiveClick() {
                    EndFunction.trackPurchaseResult("read_by_coin", task.targetItem.getContentsId(), task.targetItem.getName(), true);
                    MGAFInAppEventManager.getInstance((Context) ef.activity).trackEventWithIntParam("flower_spend", "flower_consumption", Integer.parseInt(task.targetItem.getPrice()));
                    EndFunction.proceedToViewer(ef, task.targetItem, ef.shouldShowDialog);
                }

                /**
                 * Cancel records the result and ends progress; the viewer is not opened.
                 */
                @Override
                public final void onNegativeClick() {
                    EndFunction.trackPurchaseResult("cancel", task.targetItem.getContentsId(), task.targetItem.getName(), true);
                    ef.progressHandler.finishProgress();
                }
            };
            MGDialogManager.showCoinConsumptionDialog(builder);
        }

        static void postRentalRight(final EndFunctionPrepareTask task, final CoinInfo coinInfo, final boolean retryable) {
            final EndFunction ef = task.ef;
            EndFunction.showProgressDialog(ef);
            // always false for this listener
            final boolean persistRental = false;
            PBApplication app = (PBApplication) ef.activity.getApplication();
            ef.ppvManager.postPpvRentalRight2(task.targetItem.getDetailText(), app.getDeviceId_2(), task.targetItem.getShortId(), new PpvManager.PostPpvRentalRightListener() {
                @Override
                public final void onRentalRightPosted(final int result, final PpvRentalRight rentalRight) {
                    // All handling runs inside a runnable posted to progressHandler.
                    ef.progressHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is hidden before the activity check, so it is gone even when
                            // the result is otherwise ignored.
                            EndFunction.hideProgressDialog(ef);
                            if (ef.isActive()) {
                                // -28 retries the task purchase with the original coin info and retry flag.
                                if (result == -28) {
                                    EndFunction.EndFunctionPrepareTask.retryTaskPurchase(task, coinInfo, retryable);
                                } else if (persistRental && result == -26) {
                                    ViewerUtil.resetAdCache();
                                    ef.databaseManager.saveRentalRight(ef.contentsItem.getContentsId(), ef.contentsItem.getDetailText(), rentalRight.rightId, rentalRight.getRentalStartDate(), rentalRight.getRentalStopDate());
                                    EndFunction.proceedToViewer(ef, ef.contentsItem, ef.shouldShowDialog);
                                    ef.progressHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MGDialogManager.showSingleBtnAlertSimple(ef.activity, ef.activity.getString(R.string.content_rental_already), ef.activity.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListener() {
                                                @Override
                                                public final void onConfirm() {
                                                }
                                            });
                                        }
                                    });
                                } else if (result == 0 || result == -26) {
                                    if (rentalRight == null) {
                                        EndFunction.showErrorDialog(ef, -1, retryable);
                                        return;
                                    }
                                    if (persistRental) {
                                        ViewerUtil.resetAdCache();
                                        ef.databaseManager.saveRentalRight(ef.contentsItem.getContentsId(), ef.contentsItem.getDetailText(), rentalRight.rightId, rentalRight.getRentalStartDate(), rentalRight.getRentalStopDate());
                                    }
                                    EndFunction.proceedToViewer(ef, ef.contentsItem, ef.shouldShowDialog);
                                } else {
                                    EndFunction.showErrorDialog(ef, result, retryable);
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
