/*
 * Drives the flow that opens a coin-priced or rental episode: item lookup, rental-right checks,
 * the coin confirmation dialog, posting PPV or rental rights, and finally starting the viewer.
 * startBillingFlow is the entry point. handleEpisodeRead sends locked paid items to
 * startPpvRentalCheck and the rest to decideRentalFlow. decideRentalFlow either reopens an
 * interrupted PPV, uses a stored rental right or shows the coin dialog. The package's listener
 * classes carry each server reply back here through package-private fields and methods, sharing
 * currentItem, isProcessing, coinDialog, lastCoinInfo and the starter's reloadPending flag.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRentalRight;
import com.talbeza.android.sh_naruto.common.PpvRights;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.viewer.common.MGFiveAds;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.sh_naruto.viewer.magazine.MGWebViewer;
import com.talbeza.android.util.DateUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Shared flow for reading episodes that are bought with coins or rented.
 */
public class SeriesCommon {

    /**
     * Used for dialogs, strings, UI-thread posting and finishing checks. Most replies return early
     * once it is finishing.
     */
    Activity activity;
    /**
     * Non-null while an item fetch is running. startBillingFlow refuses to start another until
     * onItemLoaded clears it.
     */
    private GetItemFromServerTask downloadTask;
    /**
     * Non-null while the coin confirmation dialog is open, and cleared by either dialog button.
     * While set, it blocks a new flow and a second dialog.
     */
    private CoinConsumptionDialog coinDialog = null;
    /**
     * Item the flow is working on. It is set by startPpvRentalCheck, showBillingConfirm,
     * openContentAfterRental and onContentPurchased, and read by the listener classes.
     */
    MGOnlineContentsListItem currentItem = null;
    String userCode = null;
    /**
     * Set when a rights or coin request starts, and cleared when a reply ends the attempt with an
     * error, a cancel or a dialog.
     */
    boolean isProcessing = false;
    ExtendUriAction.ShowViewerInterface viewerInterface = null;
    /**
     * Created with the constructing thread's Looper, so posted runnables run on that thread.
     */
    Handler handler = new Handler();
    /**
     * When true, handleEpisodeRead sends the read_episode_by_coin analytics event.
     */
    public boolean readByCoin = false;
    /**
     * Balance last shown in the coin dialog. PostPpvRightsResultListener passes it to the ad
     * decision after posting and then clears it.
     */
    CoinInfo lastCoinInfo = null;
    MGDatabaseManager database;
    MGPurchaseContentsManager purchaseManager;
    private SyncManager syncManager;
    private MGDownloadServiceManager downloadServiceManager;
    private MGDownloadManager downloadManager;
    private MGFileManager fileManager;
    CoinManager coinManager;
    /**
     * Starts the viewer and owns the progress dialog together with its reloadPending flag.
     */
    final EpisodeViewerStarter episodeViewerStarter;


    public interface SeriesCommonInterface{
        void onDone();
    }

    public SeriesCommon(
            final Activity activity,
            MGDatabaseManager database,
            MGPurchaseContentsManager purchaseManager,
            SyncManager syncManager,
            MGDownloadServiceManager downloadServiceManager,
            MGDownloadManager downloadManager,
            MGFileManager fileManager,
            CoinManager coinManager,
            String userCode) {
        this.activity = activity;
        this.database = database;
        this.purchaseManager = purchaseManager;
        this.syncManager = syncManager;
        this.downloadServiceManager = downloadServiceManager;
        this.downloadManager = downloadManager;
        this.fileManager = fileManager;
        this.coinManager = coinManager;
        this.userCode = userCode;
        this.episodeViewerStarter = new EpisodeViewerStarter(activity);
    }


    public final void setViewerInterface(ExtendUriAction.ShowViewerInterface viewerInterface) {
        this.viewerInterface = viewerInterface;
        // The starter receives the same interface, so both report to one callback.
        this.episodeViewerStarter.showViewerCallback = this.viewerInterface;
    }

    final void notifyViewerClosed() {
        // With no interface set, the close notification does nothing.
        if (this.viewerInterface != null) {
            this.viewerInterface.onViewerClosed();
        }
    }

    /**
     * Looks up the item of the episode (from the server if it is not cached) and continues with it.
     * @param externalArg content id used when no episode is given
     * @param epi episode, may be null
     * @param contentId content id to retry with when the item needs no rental, may be null
     */
    public final void startBillingFlow(final String externalArg, final WorksInfo.EpisodeData epi, final String contentId) {
        // Only one flow runs at a time. A running fetch or an open coin dialog makes a new request
        // close the viewer at once.
        if (this.downloadTask != null || this.coinDialog != null) {
            Log.e("PUBLIS", "SeriesCommon::prepareToBillingConfirmMessage() mDoTask is exist.");
            this.notifyViewerClosed();
            return;
        }

        // The episode's content id takes precedence over externalArg.
        String lookupId = (epi != null) ? epi.contentId : externalArg;
        final MGOnlineContentsListItem downloadedItem = MGContentsManager.getOnlineItem(lookupId);
        if (downloadedItem != null) {
            this.handleEpisodeRead(downloadedItem, epi, contentId);
        } else {
            this.downloadTask = new GetItemFromServerTask(this.activity, lookupId, this.purchaseManager, new GetItemFromServerListener() {
                @Override
                public void onItemLoaded(final MGOnlineContentsListItem onlineContentsListItem) {
                    // Cleared before continuing, so the guard above does not refuse the next call.
                    downloadTask = null;
                    handleEpisodeRead(onlineContentsListItem, epi, contentId);
                }
            });
            this.downloadTask.execute();
        }
    }

    private void handleEpisodeRead(final MGOnlineContentsListItem item, WorksInfo.EpisodeData epi, String contentId) {
        // The flow stops silently if the activity is finishing.
        if (this.activity.isFinishing()) {
            return;
        }

        // When a retry id is given and the item needs no rental, the flow restarts for that id
        // with no retry id, so it recurses at most once. isRentalRequired returns false for a null
        // item, so a null item with a retry id also restarts here.
        if (contentId != null && !isRentalRequired(item)) {
            startBillingFlow(contentId, epi, (String) null);
            return;
        }
        if (item == null) {
            Log.e("PUBLIS", "SeriesCommon::prepareToBillingConfirmMessage() item is null.");
            showContentInfoError();
            return;
        }

        if (this.readByCoin) {
            sendAnalyticsEvent("read_episode_by_coin", "read_continued_episode", item.getName(), item.getContentsId());
        }

        // Paid items that are locked go to the rental-right check on the server. Free or unlocked
        // items skip it.
        if (!item.isFree() && item.locked) {
            this.startPpvRentalCheck(item, epi);
        } else {
            MGFiveAds.updateShowFlag(this.database, item);
            // Passing null coin info makes the confirmation dialog fetch the balance itself.
            this.decideRentalFlow(item, epi, (CoinInfo) null);
        }
    }

    /**
     * Decide whether additional rental is necessary (and request it), or show the episode.
     */
    void decideRentalFlow(final MGOnlineContentsListItem item, final WorksInfo.EpisodeData epi, final CoinInfo coinInfo) {
        // A PPV recorded through saveCanceledPpv takes priority over the item that was asked for.
        String interruptedContentId = ViewerUtil.getCanceledPpvContentId(this.database);
        String interruptedRightsIdStr = ViewerUtil.getCanceledPpvRightsId(this.database);
        int interruptedRightsId = -1;
        // The rights id is stored as text. For "12" it becomes 12, while null or unparsable text
        // leaves -1, which skips the reopen.
        if (interruptedRightsIdStr != null) {
            try {
                interruptedRightsId = Integer.valueOf(interruptedRightsIdStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (interruptedContentId != null && interruptedRightsId != -1) {
            // parentId is the requested item's contents id, so ContentLookupRunnable shows the
            // warning unless the interrupted content is that same item.
            this.openViewerInBackground(interruptedContentId, item.getContentsId(), (String) null, interruptedRightsId);
        } else {
            // A non-null free flag text on a non-free item not bought means the item needs rental.
            if (item.getFreeFlagText() != null && !item.isFree() && !item.isPurchased()) { // Requires rental
                int rightsId = this.database.getPpvRentalRightsId(item.getContentsId());
                // A stored rights id of -1 sends the user to the coin dialog.
                if (rightsId == -1) {
                    showBillingConfirm(epi, item, coinInfo);
                } else if (MGConnectionManager.isOffline()) {
                    // Check the stored rental right
                    if (!item.isPurchasedAndDownloaded()) {
                        // This branch runs when isOffline() returns true. The stored right
                        // is used only for an item that is already purchased and downloaded.
                        this.showConnectionError();
                    } else {
                        PpvRentalRight rentalRight = this.database.getPpvRentalRight(item.getContentsId());
                        Date stopDate = rentalRight.getRentalStopDate();
                        if (stopDate != null) {
                            Date now = DateUtils.getTokyoTime();
                            // Date.compareTo returns 1 only when now is after the stop date, which
                            // ends the rental. An equal time still counts as valid.
                            if (now.compareTo(stopDate) == 1) {
                                showRentalFinished(item, epi, coinInfo);
                                return;
                            }
                        }

                        // The access date is the rental start date, or the current time when none
                        // is stored.
                        Date startDate = rentalRight.getRentalStartDate();
                        Date sccessDate;
                        if (startDate != null) {
                            sccessDate = startDate;
                        } else {
                            sccessDate = new Date();
                        }

                        this.purchaseManager.setRentalAccessDate(item, sccessDate);
                        this.openContentAfterRental(item);
                    }
                } else {
                    // Request the rental right
                    isProcessing = true;
                    // An existing progress dialog is reused. Only a newly created one gets this
                    // cancel listener, which sets reloadPending.
                    if (!this.episodeViewerStarter.isProgressDialogShowing()) {
                        this.episodeViewerStarter.createProgressDialog(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                episodeViewerStarter.reloadPending = true;
                            }
                        });
                    }
                    this.episodeViewerStarter.showProgressDialog();
                    // The right is looked up by its stored id, and any error code is treated as an
                    // expired rental.
                    this.purchaseManager.getPpvRentalRightsById(rightsId, new PpvManager.GetPpvRentalRightListener() {
                        @Override
                        public void onRentalRightsReceived(final int errorCode, final List<PpvRentalRight> result) {
                            // The reply moves to the handler's thread before dialogs or the viewer
                            // are touched.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (errorCode != 0) {
                                        showRentalFinished(item, epi, coinInfo);
                                    } else {
                                        // Only the first right in the list is read.
                                        purchaseManager.setRentalAccessDate(item, (result.get(0)).getRentalStartDate());
                                        openContentAfterRental(item);
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // Items that need no rental open only when isOffline() returns false.
                // Otherwise the connection error is shown.
                if (MGConnectionManager.isOffline()) {
                    this.showConnectionError();
                } else {
                    // Items that need no rental show ads before opening.
                    ViewerUtil.showAdvertisement(this.database);
                    this.openContentAfterRental(item);
                }
            }
        }
    }

    private void showRentalFinished(final MGOnlineContentsListItem item, final WorksInfo.EpisodeData epi, final CoinInfo coinInfo) {
        // The expired rental's downloaded files are deleted before the message appears. Confirming
        // the message leads to the coin dialog so the user can rent again.
        ViewerUtil.deleteDownloadedContents(this.purchaseManager, item.getContentsId());
        this.episodeViewerStarter.hideProgressDialog();
        isProcessing = false;
        String messageEndingOfRightsPeriod = String.format(this.activity.getString(R.string.content_rental_finished), item.getName());
        MGDialogManager.showSingleBtnAlertSimple(this.activity, messageEndingOfRightsPeriod,
                this.activity.getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListener() {
            @Override
            public final void onConfirm() {
                showBillingConfirm(epi, item, coinInfo);
            }
        });
    }

    private void startPpvRentalCheck(final MGOnlineContentsListItem item, final WorksInfo.EpisodeData epi) {
        isProcessing = true;
        if (!this.episodeViewerStarter.isProgressDialogShowing()) {
            this.episodeViewerStarter.createProgressDialog(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    episodeViewerStarter.reloadPending = true;
                }
            });
        }
        // currentItem is set before the request so the listeners and the error dialog can use it.
        this.currentItem = item;
        this.episodeViewerStarter.showProgressDialog();
        // Rights are requested for the whole work, keyed by the item's detail text.
        this.purchaseManager.getPpvRentalRightsByWork(item.getDetailText(), new PpvManager.GetPpvRentalRightListener() {
            @Override
            public void onRentalRightsReceived(final int errorCode, final List<PpvRentalRight> result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }

                        // A cancelled progress dialog turns the reply into a close, with the flag
                        // cleared.
                        if (episodeViewerStarter.reloadPending) {
                            episodeViewerStarter.reloadPending = false;
                            episodeViewerStarter.hideProgressDialog();
                            isProcessing = false;
                            notifyViewerClosed();
                        } else {
                            if (errorCode != 0) {
                                showErrorDialog(errorCode);
                                isProcessing = false;
                            } else if (result == null) {
                                showErrorDialog(-1);
                                isProcessing = false;
                            } else {

                                for (PpvRentalRight right : result) {
                                    String rightsId = right.contentId;
                                    // A right whose content id matches the item's short id is
                                    // treated as an existing rental, so the viewer opens directly
                                    // with code -2.
                                    if (rightsId != null && rightsId.equals(item.getShortId())) {
                                        openViewer(item, -2);
                                        return;
                                    }
                                }

                                // With no matching right, the coin balance is fetched next to
                                // decide between renting by medal and the coin dialog.
                                requestCoinInfoForRental(item, epi);
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * A null item or a non-PPV item needs no rental. A PPV item needs it unless hiddenContent is
     * set.
     */
    private static boolean isRentalRequired(MGOnlineContentsListItem data) {
        if (data == null) {
            return false;
        } else if (!StoreUtils.isPpvContent(data)) {
            return false;
        } else {
            return !data.hiddenContent;
        }
    }

    private void showConnectionError() {
        // The message gets the L09 suffix through formatWithSuffix, and OK closes the viewer.
        String alertMessage = MGDialogManager.formatWithSuffix(this.activity.getString(R.string.connect_error_msg), "L09");
        MGDialogManager.showSingleBtnAlertSimple(this.activity, alertMessage,
                this.activity.getResources().getString(R.string.dialog_ok),
                new MGDialogManager.SingleBtnAlertDlgListener() {
            @Override
            public final void onConfirm() {
                notifyViewerClosed();
            }
        });
    }

    /**
     * When isOffline() returns true, the generic connection error replaces the
     * missing-info message.
     */
    final void showContentInfoError() {

        if (MGConnectionManager.isOffline()) {
            this.showConnectionError();
        } else {
            String alertMessage = MGDialogManager.formatWithSuffix(this.activity.getString(R.string.error_msg_no_content_info), "L12");
            MGDialogManager.showSingleBtnAlertSimple(this.activity, alertMessage,
                    this.activity.getResources().getString(R.string.dialog_ok),
                    new MGDialogManager.SingleBtnAlertDlgListener() {
                @Override
                public final void onConfirm() {
                    notifyViewerClosed();
                }
            });
        }
    }

    private void showBillingConfirm(final WorksInfo.EpisodeData episode, final MGOnlineContentsListItem item, final CoinInfo coinInfo) {
        // An open dialog makes the second request close the viewer instead of stacking dialogs.
        if (this.coinDialog != null) {
            Log.e("PUBLIS", "SeriesCommon::requestShowBillingConfirmMessage() is show.");
            this.notifyViewerClosed();
        } else {
            CoinConsumptionDialog.DialogOnClickListener clickListener = new CoinConsumptionDialog.DialogOnClickListener() {
                @Override
                public final void onPositiveClick() {
                    // The null check ignores a second tap after the dialog has been handled.
                    if (coinDialog != null) {
                        coinDialog = null;
                        // A null free flag or a free item opens directly. Otherwise the locked
                        // state chooses between the medal check in startRentalCoinFlow and posting
                        // PPV rights through requestPpvRental.
                        if (item.getFreeFlagText() == null || item.isFree()) {
                            database.saveOnlineContentsItem(item);
                            ViewerUtil.showAdvertisement(database);
                            openViewer(item, -2);
                        } else {
                            if (item.locked) {
                                startRentalCoinFlow(episode);
                            } else {
                                requestPpvRental();
                            }
                        }
                    }
                }

                @Override
                public final void onNegativeClick() {
                    coinDialog = null;
                    notifyViewerClosed();
                }
            };
            this.currentItem = item;
            String etit;
            String bknmhdtime;
            if (episode == null) {
                etit = item.getName();

                // The name holds the episode number in brackets before the subtitle
                int ele = etit.indexOf("[");
                int erl = etit.indexOf("]");
                if (ele >= 0 && erl >= 0) {
                    // Example: for the name "[3]Storm" the brackets sit at 0 and 2, giving episode
                    // number "3" and subtitle "Storm". Without both brackets, the whole name is
                    // the subtitle and the number is null.
                    bknmhdtime = etit.substring(ele + 1, erl);
                    etit = etit.substring(erl + 1);
                } else {
                    bknmhdtime = null;
                }

            } else {
                // With an episode, its serial volume and name are used instead of parsing the item
                // name.
                bknmhdtime = String.valueOf(episode.serialVolume);
                etit = episode.name;
            }

            Resources res = this.activity.getApplicationContext().getResources();
            CoinConsumptionDialog.Builder builder = new CoinConsumptionDialog.Builder(this.activity);
            builder.episodeNumber = bknmhdtime;
            builder.subtitle = etit;
            // The title format is filled with the item's free flag code.
            builder.dialogTitle = String.format(res.getString(R.string.coin_dialog_series_purchase_title), item.getFreeFlagCode());
            builder.ownCoinText = res.getString(R.string.coin_dialog_own_text);
            builder.negativeButtonText = res.getString(R.string.coin_dialog_cancel_button);
            builder.positiveButtonText = res.getString(R.string.coin_dialog_read_button);
            builder.clickListener = clickListener;
            builder.animationResId = R.style.EpisodeDetailViewAnimation;
            final CoinConsumptionDialog dialog = MGDialogManager.showCoinConsumptionDialog(builder);
            this.coinDialog = dialog;
            this.coinDialog.contentsItem = item;
            // Without a balance, the read button stays disabled until getCoinInfo answers with a
            // valid reply. A failed reply leaves it disabled.
            if (coinInfo == null) {
                this.coinDialog.setPositiveEnabled(false);
                this.coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                    @Override
                    public void onGetCoinInfo(CoinManager.CoinManagerResponse info, CoinInfo postCoin) {
                        if (postCoin == null) {
                            Log.e("PUBLIS", "SeriesCommon::requestShowBillingConfirmMessage onGetCoinInfo null");
                            return;
                        }

                        if (!activity.isFinishing()) {
                            // A reply that arrives after this dialog was closed or replaced is
                            // ignored.
                            if (coinDialog != dialog) {
                                return;
                            }

                            if (info.result == CoinManager.CoinManagerResult.RESULT_OK && info.errorCode == 0 && postCoin != null) {
                                // The displayed balance includes extra coins through
                                // getTotalCoinsWithExtra.
                                coinDialog.setOwnCoinValue(StringUtils.formatInteger(postCoin.getTotalCoinsWithExtra()));
                                coinDialog.setPositiveEnabled(true);
                                lastCoinInfo = postCoin;
                            }

                        }
                    }
                });
            } else {
                this.coinDialog.setOwnCoinValue(StringUtils.formatInteger(coinInfo.getTotalCoinsWithExtra()));
                this.coinDialog.setPositiveEnabled(true);
                this.lastCoinInfo = coinInfo;
            }

        }
    }

    /**
     * Checks a recorded canceled PPV against the server's rights. Unless the first returned right
     * is for that content, it clears the record and the last viewed id and deletes the content's
     * downloads, and an error reply gets the same cleanup. The calling thread blocks on the latch
     * until the reply arrives, and each branch counts it down once.
     */
    public final void syncPurchasedRights() {
        final String currentPpvContentId = ViewerUtil.getCanceledPpvContentId(this.database);
        if (currentPpvContentId != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            this.purchaseManager.requestPpvRights(new PpvManager.GetPpvRightsListener() {
                @Override
                public void onPpvRightsReceived(MGConnectionManager.MGResponse mgResponse, PpvRights[] result) {
                    int error = MGConnectionManager.errorStringToCode(mgResponse.errorCode);
                    if (error != 0) {
                        ViewerUtil.clearLastViewedContentId(database);
                        ViewerUtil.clearCanceledPpv(database);
                        purchaseManager.deleteDownloadContents(currentPpvContentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                            @Override
                            public final void onDeleted() {
                            }
                        });
                        latch.countDown();
                    } else if (result != null && result.length > 0 && currentPpvContentId.equals((result[0]).contentId)) {
                        latch.countDown();
                    } else {
                        ViewerUtil.clearLastViewedContentId(database);
                        ViewerUtil.clearCanceledPpv(database);
                        purchaseManager.deleteDownloadContents(currentPpvContentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                            @Override
                            public final void onDeleted() {
                            }
                        });
                        latch.countDown();
                    }

                }
            });

            try {
                // An interruption ends the wait early and is only printed.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Looks up the content item on a new thread at minimum priority. ContentLookupRunnable
     * continues from there. When isOffline() returns true, only the connection error is
     * shown.
     */
    void openViewerInBackground(final String contentId, final String parentId, final String titleOverride, final int rightsIdHint) {
        if (MGConnectionManager.isOffline()) {
            this.showConnectionError();
        } else {
            // rightsIdHint travels as the request code and later reaches deletePpvRights in
            // checkRentalRights.
            ContentLookupRunnable task = new ContentLookupRunnable(this, contentId, parentId, titleOverride, rightsIdHint);
            Thread lookupThread = new Thread(task);
            lookupThread.setPriority(1);
            lookupThread.start();
        }
    }

    private void openContentAfterRental(MGOnlineContentsListItem item) {
        this.currentItem = item;
        // An item with a URL link tag opens in the web viewer instead of the episode viewer, so
        // the caller is told the viewer closed.
        if (this.tryOpenUrlLink(this.currentItem)) {
            this.notifyViewerClosed();
        } else {
            // The item is saved before the viewer starts.
            this.database.saveOnlineContentsItem(this.currentItem);
            this.openViewer(this.currentItem, -2);
        }

    }

    /**
     * Every viewer start in this package goes through here, with the shared managers and user
     * code.
     */
    final void openViewer(MGOnlineContentsListItem item, int requestCode) {
        this.episodeViewerStarter.start(this.database, this.purchaseManager, this.syncManager,
                this.fileManager, this.downloadServiceManager, this.downloadManager,
                item, requestCode, this.userCode);
    }

    private boolean tryOpenUrlLink(final MGOnlineContentsListItem item) {
        if (item == null) {
            return false;
        } else {
            String url = item.getTagValue(SLIM_CONFIG.TagGroupType.URL_LINK);
            if (url != null) {
                MGWebViewer.start(this.activity, item, this.database, url);
                return true;
            } else {
                return false;
            }
        }
    }

    private static void sendAnalyticsEvent(String event, String action, String label, String contentId) {
        // The content id is sent before the label, followed by a null value and a null number.
        AnalyticsConfig.getAnalyticsAction().sendEvent(event, action, contentId, label, (String) null, (Long) null);
    }

    // Loads the image and sets the view's height to keep the image's aspect ratio
    public final void loadImageIntoView(final Context activityContext,  final ImageView imageView, String url) {
        Glide.with(activityContext)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener() {
                    @Override
                    public final boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        // Returning true stops Glide from handling the failure itself, so the view
                        // is left unchanged.
                        return true;
                    }

                    @Override
                    public final boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        GlideDrawable drawable = (GlideDrawable)resource;
                        if (drawable instanceof GlideBitmapDrawable) {
                            Bitmap bitmap = ((GlideBitmapDrawable)drawable).getBitmap();
                            // Example: a view 1080 px wide and a 600x300 bitmap give 1080 * 300 /
                            // 600 = 540 px.
                            int newHeight = (int)((float)imageView.getWidth() * (float)bitmap.getHeight() / (float)bitmap.getWidth());

                            ViewGroup.LayoutParams param = imageView.getLayoutParams();
                            param.height = newHeight;
                            imageView.setLayoutParams(param);
                            imageView.setImageDrawable(drawable);
                        }

                        // Returning true tells Glide the drawable was set here, so only bitmap
                        // drawables are shown.
                        return true;
                    }
                })
                .dontAnimate()
                .into(imageView);
    }


    /**
     * Copies each episode's free flag onto its cached contents item.
     * @param items the episodes to copy from.
     */
    static void updateEpisodeItems(List<WorksInfo.EpisodeData> items) {
        // Null or empty lists change nothing, and episodes whose item is not cached are skipped.
        if (items != null && !items.isEmpty()) {
            for (WorksInfo.EpisodeData epi : items) {
                MGOnlineContentsListItem content = MGPurchaseContentsManager.getOnlineItem(epi.contentId);
                if (content != null) {
                    // The coin price becomes the free flag text, e.g. 30 becomes "30", which
                    // PostPpvRightsResultListener later parses back.
                    String freeFlag = String.valueOf(epi.priceInCoin);
                    content.setFreeFlag(freeFlag);
                }
            }

        }
    }

    void showErrorDialog(int errorCode) {
        // Posted to the UI thread, so listeners running on other threads can call it.
        this.activity.runOnUiThread(new PurchaseErrorDialogRunnable(this, errorCode));
    }


    void requestCoinInfoForRental(MGOnlineContentsListItem item, WorksInfo.EpisodeData episode) {
        // CoinInfoForRentalListener continues with the balance for this item and episode.
        this.coinManager.getCoinInfo(new CoinInfoForRentalListener(this, item,  episode));
    }


    void postRentalRight(String coinType, MGOnlineContentsListItem item, WorksInfo.EpisodeData episode, CoinInfo coinInfo) {
        PostRentalRightListener listener = new PostRentalRightListener(this,  item, episode, coinInfo);
        String paidId = item.getDetailText();
        String contentId = item.getShortId();
        // The rental is posted for the work's detail text and the item's short id, with the medal
        // name as coin type.
        this.purchaseManager.ppvManager.postPpvRentalRight2(coinType, paidId, contentId, listener);
    }

    void refreshCoinInfo() {
        // The reply only triggers the coin observer.
        this.coinManager.getCoinInfo(new CoinRefreshListener(this));
    }


    void startRentalCoinFlow(WorksInfo.EpisodeData episode) {
        // Without a current item nothing can be rented, so the viewer closes.
        if (this.currentItem == null) {
            this.notifyViewerClosed();
        } else {
            if (!this.episodeViewerStarter.isProgressDialogShowing()) {
                this.episodeViewerStarter.createProgressDialog(new PurchaseCancelListener(this));
            }

            this.episodeViewerStarter.showProgressDialog();
            this.isProcessing = true;
            // RentalCoinInfoListener decides between posting PPV rights and showing the message
            // for a coin-free rental.
            this.coinManager.getCoinInfo(new RentalCoinInfoListener(this, episode));
        }
    }

    void notifyViewerResumed() {
        if (this.viewerInterface != null) {
            this.viewerInterface.onViewerResumed();
        }

    }


    void requestPpvRental() {
        if (this.currentItem == null) {
            this.notifyViewerClosed();
        } else {
            this.isProcessing = true;
            // The balance before posting is kept so PostPpvRightsResultListener can tell whether
            // coins were spent.
            int prevBalance = this.coinManager.balance;
            if (!this.episodeViewerStarter.isProgressDialogShowing()) {
                this.episodeViewerStarter.createProgressDialog(new RentalCancelListener(this));
            }

            this.episodeViewerStarter.showProgressDialog();
            String paidId = this.currentItem.getShortId();
            String coinType = this.currentItem.getFreeFlagText();
            PostPpvRightsResultListener listener = new PostPpvRightsResultListener(this, prevBalance);
            // The PPV right is posted for the short id, with the free flag text, the coin price,
            // as coin type.
            this.purchaseManager.ppvManager.postPpvRights(paidId, coinType, listener);
        }
    }

    void showCoinLackDialog() {
        // The dialog's buttons are handled by CoinLackDialogListener.
        MGDialogManager.showCoinLackDialog(this.activity, new CoinLackDialogListener(this));
    }

    void onContentPurchased(MGOnlineContentsListItem item, int code) {
        MGPurchaseContentsManager mgr =  this.purchaseManager;
        String paidId = item.getDetailText();
        String contentId = item.getShortId();
        // Any rental right for this item is removed before opening, and a cancelled rental record
        // for the same short id is cleared.
        mgr.ppvManager.removePpvRentalRight(paidId, contentId);
        String rentalPpvId = ViewerUtil.getCancelledRentalPpvContentId(this.database);
        if (rentalPpvId != null && rentalPpvId.equals(item.getShortId())) {
            ViewerUtil.clearCancelledRentalPpvContentId(this.database);
        }

        this.currentItem = item;
        // With no local license, the rights are fetched first and RentalRightsFetchListener opens
        // the viewer. Otherwise it opens at once with the given code.
        if (this.purchaseManager.loadLicenseForId(this.currentItem.getShortId(), MGContentsManager.LoadLicenseSortMode.NONE) == null) {
            this.purchaseManager.requestPpvRights(new RentalRightsFetchListener(this, code));
        } else {
            this.openViewer(this.currentItem, code);
        }
    }

    /**
     * A title override takes the current-rights branch: those rights' downloads and the rights
     * themselves are deleted, and PPV rights are then posted again. Without an override, the
     * recorded canceled PPV is cleared, and the content's downloads and the rights numbered by
     * requestCode are deleted. The flow then restarts at startBillingFlow for the parent.
     */
    void checkRentalRights(String contentId, String parentId, String titleOverride, int requestCode) {
        if (titleOverride != null) {
            PpvRights rightsItem = this.purchaseManager.ppvManager.getCurrentRights();
            if (rightsItem != null) {
               // Both deletions start together, and the rights deletion's listener drives the next
               // step.
               this.purchaseManager.deleteDownloadContents(rightsItem.contentId, new DeleteDownloadAfterRightsListener(this, rightsItem));
               this.purchaseManager.deletePpvRights(rightsItem.id, new PpvRightsDeleteResultListener(this));
            } else {
                // No current rights leaves nothing to delete, so the viewer closes.
                this.notifyViewerClosed();
            }
        } else {
            ViewerUtil.clearCanceledPpv(this.database);
            this.purchaseManager.deleteDownloadContents(contentId, new DeleteDownloadCallback(this, contentId));
            this.purchaseManager.deletePpvRights(requestCode, new RentalRightsDeleteCallback(this, parentId));
        }

    }
}
