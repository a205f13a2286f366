/*
 * Maps each URI action handed in through UriAction.UriActionExtendInterface to a screen. Store,
 * series, search, purchase and survey actions go to extendActionInterface when it is set. Most
 * other actions start activities through the shared startActivity helper. Viewer requests go
 * through OpenViewerTask, which downloads the content if needed and then calls listener and
 * showViewerHandler. Methods return false when their delegate is null, a parameter is missing or
 * unparsable, or no activity can be started. setManagers must be called before a viewer request
 * that downloads, because OpenViewerTask uses the download, service and purchase managers.
 */
package com.talbeza.android.sh_naruto;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.sh_naruto.bookshelf.ShelfActivity;
import com.talbeza.android.sh_naruto.coin.CoinAdstirVideo;
import com.talbeza.android.sh_naruto.coin.CoinBonusEventTools;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.game.GameStarter;
import com.talbeza.android.sh_naruto.news.NewsListActivity;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;
import com.talbeza.android.sh_naruto.preference.InquiryForm;
import com.talbeza.android.sh_naruto.preference.OpinionBox;
import com.talbeza.android.sh_naruto.store.SpecialCollectionActivity;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.wallpaper.WallpaperActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * Carries out the actions that UriAction finds in a URI: store screens go to the
 * ExtendActionInterface of the screen that registered this object, the viewer to OpenViewerTask
 * and the listener, the rest to their activities. Register it with UriAction.addExtendInterface.
 */
public class ExtendUriAction implements UriAction.UriActionExtendInterface {

    /** The store-screen actions, carried out by the screen that shows the store. */
    public interface ExtendActionInterface {
        /**
         * Shows the detail screen for one id. openDetailScreenBySubscriptionId also uses it for
         * subscription ids.
         */
        void showContentsDetail(String contentsId);

        void showLatestSubContentsDetail(String contentsId);

        void showSearchResult(String search, String wording);

        void showTagList(String tagGroup, String tag, String wording);

        void showNotifiedSequelContents(String contentsId, String wording);

        /**
         * The boolean methods report whether the screen handled the request. openNews and
         * openBookShelf fall back to their own activities when it returns false.
         */
        boolean showStoreTop();

        boolean showNewsList();

        boolean showShelf();

        boolean showSeriesList(String uri);

        boolean showAuthorsList(String uri);

        boolean showSeriesScreen(String workIdToken);

        boolean showCoinPurchase(String uri);

        boolean showAdLanding(String uri);

        boolean handlePurchaseQuery(String uri);

        boolean showEnquete(String uri);

        boolean launchExternalApp(String uri);

        void showSearchSeriesList(String uriTag);

        boolean showSearchTop();
    }

    /**
     * Receives viewer start requests with the page to open, and the request to check the last
     * viewed content.
     */
    public interface ExtendUriActionListener {
        void onStartViewerRequested(String contentId, int openedPage, String workId);

        void checkLatestViewedContentDialog(boolean ppvIntroductionFlag, String contentId);
    }

    /**
     * In this class, only ShowViewerHandler.notifyShown calls into this interface.
     */
    public interface ShowViewerInterface {
        void onViewerShown();

        void onViewerNotShown();

        void showViewer();

        void onViewerClosed();

        void onViewerResumed();
    }

    /** Passes viewer start results to the ShowViewerInterface that is set. */
    public static class ShowViewerHandler {
        /**
         * May stay null, and then notifyShown does nothing.
         */
        private ShowViewerInterface showViewerInterface;

        public void setShowViewerInterface(ShowViewerInterface showViewerInterface) {
            this.showViewerInterface = showViewerInterface;
        }

        /**
         * Calls onViewerShown or onViewerNotShown according to the flag. Within this class it is
         * only reached with true, from OpenViewerTask.startViewer.
         */
        void notifyShown(boolean shown) {
            if (showViewerInterface == null) {
                return;
            }
            if (shown) {
                showViewerInterface.onViewerShown();
            } else {
                showViewerInterface.onViewerNotShown();
            }
        }
    }

    /**
     * An Activity context lets startActivity skip NEW_TASK. The bonus coin and video actions
     * require one and return false otherwise.
     */
    private final Context context;
    /**
     * Set by the screen that registers this object. While it is null, every delegating method
     * returns false and the fallback methods start activities.
     */
    public ExtendActionInterface extendActionInterface;
    public ExtendUriActionListener listener;
    public ShowViewerInterface showViewerInterface;
    /**
     * Final, so the handler stays the same object for the life of this instance, while the
     * interface inside it can be swapped through setShowViewerInterface.
     */
    public final ShowViewerHandler showViewerHandler = new ShowViewerHandler();

    private MGPurchaseContentsManager purchaseContentsManager;
    private MGDatabaseManager databaseManager;
    private MGDownloadManager downloadManager;
    private MGDownloadServiceManager downloadServiceManager;
    private MGFileManager fileManager;
    private MGAccountManager accountManager;
    private SyncManager syncManager;
    private CoinManager coinManager;

    /**
     * Bound to the main looper, so DownloadProgressDialogHandler can reach the dialog from
     * whatever thread calls it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public ExtendUriAction(Context context) {
        this.context = context;
    }

    /**
     * Stores the managers that OpenViewerTask and the bonus coin request use. Until this is called
     * they are all null.
     */
    public void setManagers(MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                            MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager,
                            MGFileManager fileManager, MGAccountManager accountManager, SyncManager syncManager,
                            CoinManager coinManager) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.fileManager = fileManager;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
    }

    private boolean startActivity(Intent intent) {
        if (!(context instanceof Activity)) {
            // Android needs NEW_TASK to start an activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // A missing target activity is logged and reported as unhandled instead of being
            // thrown to the caller.
            return false;
        }
        return true;
    }

    @Override
    public boolean openStoreContent(String uriString, String contentId) {
        if (extendActionInterface == null) {
            return false;
        }
        // uriString is not read. The content id is passed on exactly as given.
        extendActionInterface.showContentsDetail(contentId);
        return true;
    }

    @Override
    public boolean openSerialScreen(String uriString) {
        // Series list handling is left wholly to the delegate, which returns whether it showed the
        // list.
        return extendActionInterface != null && extendActionInterface.showSeriesList(uriString);
    }

    @Override
    public boolean openAuthorScreen(String uriString) {
        return extendActionInterface != null && extendActionInterface.showAuthorsList(uriString);
    }

    @Override
    public boolean openWorksScreen(String uriString) {
        // For example, ...?id=42 gives the token 42. A URI without id returns false without
        // calling the delegate.
        String workIdToken = Uri.parse(uriString).getQueryParameter("id");
        return extendActionInterface != null && workIdToken != null
                && extendActionInterface.showSeriesScreen(workIdToken);
    }

    @Override
    public boolean openWorksSearchScreen(String uriString) {
        if (extendActionInterface == null) {
            return false;
        }
        extendActionInterface.showSearchSeriesList(uriString);
        return true;
    }

    @Override
    public boolean openStoreTag(String uriString, String itemId, String tagId, String wording) {
        if (extendActionInterface == null) {
            return false;
        }
        // itemId is passed as the tag group and tagId as the tag.
        extendActionInterface.showTagList(itemId, tagId, wording);
        return true;
    }

    @Override
    public boolean openStoreSequelContent(String uriString, String sequelId, String wording) {
        if (extendActionInterface == null) {
            return false;
        }
        extendActionInterface.showNotifiedSequelContents(sequelId, wording);
        return true;
    }

    /**
     * Same delegation as openWorksSearchScreen, with the whole URI passed on.
     */
    @Override
    public boolean openStoreSearchSeriesScreen(String uriString) {
        if (extendActionInterface == null) {
            return false;
        }
        extendActionInterface.showSearchSeriesList(uriString);
        return true;
    }

    @Override
    public boolean openStoreSearch(String uriString, String search, String wording) {
        if (extendActionInterface == null) {
            return false;
        }
        // Without a search term, the store top is shown and its result is returned. With a term,
        // showSearchResult always counts as handled.
        if (search == null) {
            return extendActionInterface.showStoreTop();
        }
        extendActionInterface.showSearchResult(search, wording);
        return true;
    }

    @Override
    public boolean openCollectionSpecial(String id) {
        if (id == null) {
            return false;
        }
        Intent intent = new Intent(context, SpecialCollectionActivity.class);
        intent.putExtra("FEATURE_ID", id);
        return startActivity(intent);
    }

    @Override
    public boolean openViewer(String uriString, String fname, String page) {
        // listener is checked here because OpenViewerTask.startViewer calls it without a null
        // check.
        if (fname == null || listener == null) {
            return false;
        }
        // The page defaults to 0. A null page, or one such as abc that fails to parse, gives 0,
        // while 12 gives 12.
        int openedPage = 0;
        if (page != null) {
            try {
                openedPage = Integer.parseInt(page);
            } catch (NumberFormatException e) {
                openedPage = 0;
            }
        }
        // Returns true as soon as the task starts, before any download ends or the viewer is
        // shown.
        new OpenViewerTask(this, fname, openedPage).start();
        return true;
    }

    @Override
    public boolean openNetAd(String uriString, String spot) {
        return false;
    }

    @Override
    public boolean openContentsList(String uriString) {
        return startActivity(new Intent(context, ShelfActivity.class));
    }

    @Override
    public boolean openWallpaper(String uriString) {
        return startActivity(new Intent(context, WallpaperActivity.class));
    }

    @Override
    public boolean openPvList(String uriString) {
        return startActivity(new Intent(context, NewsListActivity.class));
    }

    @Override
    public boolean openWebView(String uriString) {
        BrowserStarter.startDefaultBrowser(context, uriString, null);
        return true;
    }

    @Override
    public boolean openBrowser(String uriString) {
        return false;
    }

    @Override
    public boolean openVideo(String uriString) {
        // The stream address comes from the url query parameter. Without it, nothing starts and
        // false is returned.
        String url = Uri.parse(uriString).getQueryParameter("url");
        if (url == null) {
            return false;
        }
        Intent intent = new Intent(context, StreamingViewActivity.class);
        intent.putExtra("url", url);
        return startActivity(intent);
    }

    @Override
    public boolean openMarket(String uriString) {
        // The whole URI is opened with ACTION_VIEW, so whichever app claims it handles it. If no
        // app does, startActivity returns false.
        return startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
    }

    @Override
    public boolean notifyCustomEventCompleteForBonusCoin(String uriString, String eventIdToken, String resultCode) {
        // Needs an Activity context, a coinManager from setManagers and an event token. resultCode
        // is not read.
        if (!(context instanceof Activity) || coinManager == null || eventIdToken == null) {
            return false;
        }
        // The instanceof check above is what allows the cast to Activity.
        CoinBonusEventTools.getInstance().requestBonusCoin((Activity) context, coinManager, eventIdToken);
        return true;
    }

    @Override
    public boolean openReward(String uriString) {
        return false;
    }

    @Override
    public boolean openItunes(String uriString) {
        return false;
    }

    @Override
    public boolean openYoutube(String uriString) {
        return false;
    }

    @Override
    public boolean openNews(String uriString) {
        // The registered screen gets the first chance. If it is absent or returns false,
        // NewsListActivity starts instead.
        if (extendActionInterface != null && extendActionInterface.showNewsList()) {
            return true;
        }
        return startActivity(new Intent(context, NewsListActivity.class));
    }

    @Override
    public boolean openBookShelf(String uriString) {
        // Same fallback as openNews, using the shelf screen and ShelfActivity.
        if (extendActionInterface != null && extendActionInterface.showShelf()) {
            return true;
        }
        return startActivity(new Intent(context, ShelfActivity.class));
    }

    @Override
    public boolean openLastBook(String uriString) {
        if (listener == null) {
            return false;
        }
        // Passes false for ppvIntroductionFlag and no content id.
        listener.checkLatestViewedContentDialog(false, null);
        return true;
    }

    @Override
    public boolean openAccountAuthScreen(String uriString) {
        Intent intent = new Intent(context, AccountAuthActivity.class);
        intent.putExtra("intentextra_start_scene", Uri.parse(uriString).getScheme());
        return startActivity(intent);
    }

    @Override
    public boolean openWallScreen(String uriString) {
        // Purchase-wall handling is delegated wholly. The result is false when no screen is
        // registered or the screen declines.
        return extendActionInterface != null && extendActionInterface.showCoinPurchase(uriString);
    }

    @Override
    public boolean openRewardDetailScreen(String uriString) {
        // The reward detail is shown through the delegate's ad landing screen.
        return extendActionInterface != null && extendActionInterface.showAdLanding(uriString);
    }

    @Override
    public boolean openAnyWallScreen(String uriString) {
        return extendActionInterface != null && extendActionInterface.handlePurchaseQuery(uriString);
    }

    @Override
    public boolean openRegisterScreen(String uriString) {
        // Opens the same AccountAuthActivity as openAccountAuthScreen, but without the start-scene
        // extra.
        return startActivity(new Intent(context, AccountAuthActivity.class));
    }

    @Override
    public boolean openCoinPurchaseScreen(String uriString) {
        return startActivity(new Intent(context, CoinPurchaseActivity.class));
    }

    @Override
    public boolean openOpinionBox(String uriString) {
        return startActivity(new Intent(context, OpinionBox.class));
    }

    @Override
    public boolean openInquiryForm(String uriString) {
        return startActivity(new Intent(context, InquiryForm.class));
    }

    @Override
    public boolean openEnqueteScreen(String uriString) {
        return extendActionInterface != null && extendActionInterface.showEnquete(uriString);
    }

    @Override
    public boolean openDetailScreenBySubscriptionId(String uriString) {
        // The detail screen is looked up by the subscription_id query value, reusing
        // showContentsDetail.
        String subscriptionId = Uri.parse(uriString).getQueryParameter("subscription_id");
        if (extendActionInterface == null || subscriptionId == null) {
            return false;
        }
        extendActionInterface.showContentsDetail(subscriptionId);
        return true;
    }

    @Override
    public boolean openExternalApp(String uriString) {
        // External app launches are left to the delegate, which gets the whole URI.
        return extendActionInterface != null && extendActionInterface.launchExternalApp(uriString);
    }

    @Override
    public boolean openSearchTop(String uriString) {
        // The URI is not passed on. Only the delegate's search top is shown.
        return extendActionInterface != null && extendActionInterface.showSearchTop();
    }

    @Override
    public boolean openRewardVideo(String uriString, String adId, String adNo, String mediaId) {
        // Needs an Activity context, a media id and an ad number. Any of these missing returns
        // false before a dialog is made.
        if (!(context instanceof Activity) || mediaId == null || adNo == null) {
            return false;
        }
        int adNumber;
        try {
            // For example, 2 gives 2, while x returns false.
            adNumber = Integer.parseInt(adNo);
        } catch (NumberFormatException e) {
            return false;
        }
        final Dialog dialog = MGDialogManager.createCancelableProgressDialog(context,
                context.getString(R.string.end_function_prepare_downloading), true, null);
        // The video is built from the media id and the parsed ad number. openAdStirAdExchangeVideo
        // uses the context-only constructor instead.
        CoinAdstirVideo video = new CoinAdstirVideo(context, mediaId, adNumber);
        // Hides the dialog while the reward video plays and restores it on close.
        video.callback = new CoinAdstirVideo.CallBackVideoRewardListener() {
            @Override
            public final void onRetry() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public final void onClosed() {
                // The isShowing check avoids a second show if the dialog is already visible.
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            public final void onRewarded() {
            }
        };
        return true;
    }

    @Override
    public boolean openAdStirAdExchangeVideo(String adUnitId) {
        // Needs an Activity context and a non-null ad unit id.
        if (!(context instanceof Activity) || adUnitId == null) {
            return false;
        }
        final Dialog dialog = MGDialogManager.createCancelableProgressDialog(context,
                context.getString(R.string.end_function_prepare_downloading), true, null);
        CoinAdstirVideo video = new CoinAdstirVideo(context);
        // Hides the dialog while the reward video plays and restores it on close.
        video.callback = new CoinAdstirVideo.CallBackVideoRewardListener() {
            @Override
            public final void onRetry() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public final void onClosed() {
                // Shows only a dialog that is not already visible.
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            public final void onRewarded() {
            }
        };
        return true;
    }

    @Override
    public boolean openMailer(String uriString) {
        return false;
    }

    @Override
    public boolean openDial(String uriString) {
        return false;
    }

    @Override
    public boolean openGame(String uriString, String name) {
        if (name == null) {
            return false;
        }
        try {
            // The game name must be a number. For example, 3 is passed to GameStarter.startGame as
            // 3, and a non-numeric name returns false.
            GameStarter.startGame(context, Integer.parseInt(name));
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Opens the viewer for a content: at once when it is downloaded, else after its download,
     * with a progress dialog that cancels the download when cancelled.
     */
    public static class OpenViewerTask {
        final Context context;
        final ExtendUriAction extendUriAction;
        /**
         * The contents id serves both as the download id and as the filter for observer
         * notifications.
         */
        final String downloadId;
        final int openedPage;
        final DownloadProgressDialogHandler handler;
        final Observer observer;

        /**
         * The context is taken from the owning ExtendUriAction. The dialog handler and the
         * observer are built once per task and reused for every show.
         */
        OpenViewerTask(ExtendUriAction extendUriAction, String contentsId, int openedPage) {
            this.context = extendUriAction.context;
            this.extendUriAction = extendUriAction;
            this.downloadId = contentsId;
            this.openedPage = openedPage;
            this.handler = new DownloadProgressDialogHandler(this);
            this.observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // Notifications from both observed managers arrive here. Anything that is not
                    // a download notice for this contents id is ignored.
                    if (!(data instanceof ObserverNotificationInfo)) {
                        return;
                    }
                    ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                    // equals is called on downloadId, which openViewer has checked is not null, so
                    // a notice with a null contents id simply does not match.
                    if (info.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER
                            || info.downloadingInfo == null || !downloadId.equals(info.downloadingInfo.contentsId)) {
                        return;
                    }
                    ObserverNotificationInfo.DownloadingInfo download = info.downloadingInfo;
                    if (download.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                        // On completion, the dialog dismissal is posted to the UI thread, and the
                        // viewer is requested at once on the notifying thread.
                        handler.dismiss();
                        startViewer();
                    } else if (download.pageCount > 0) {
                        // Integer percent of pages done, so page 3 of 12 gives 25. A page count of
                        // 0 is skipped, which avoids dividing by zero.
                        handler.setProgress(download.pageIndex * 100 / download.pageCount);
                    }
                }
            };
        }

        void start() {
            // An item that is already purchased and downloaded opens with no dialog or download.
            // Any other status, or no item at all, downloads first.
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(downloadId);
            if (item != null && item.getStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                startViewer();
                return;
            }
            handler.show();
            // The observer attached by show then waits for the downloaded notice before it opens
            // the viewer.
            extendUriAction.downloadManager.requestDownload(downloadId, true, null, null, false);
        }

        void startViewer() {
            // Asks the listener to open the content at openedPage with no work id, then reports
            // the viewer as shown.
            extendUriAction.listener.onStartViewerRequested(downloadId, openedPage, null);
            extendUriAction.showViewerHandler.notifyShown(true);
        }

        /** Shows, moves and closes the progress dialog on the UI thread. */
        public static class DownloadProgressDialogHandler {
            /**
             * Read and written only inside runnables posted to uiHandler, so only the main thread
             * touches it.
             */
            ProgressDialog progressDialog;
            final OpenViewerTask openViewerTask;

            DownloadProgressDialogHandler(OpenViewerTask openViewerTask) {
                this.openViewerTask = openViewerTask;
            }

            /**
             * Opens the download progress dialog, creating it once and reusing it until it is dismissed.
             */
            void show() {
                openViewerTask.extendUriAction.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog == null) {
                            // Cancelling the dialog cancels the download identified by downloadId.
                            progressDialog = MGDialogManager.createCancelableProgressDialog(openViewerTask.context, openViewerTask.context.getString(R.string.end_function_prepare_downloading), true, new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    // Android also dismisses a cancelled dialog, so the dismiss
                                    // listener below then detaches the observers.
                                    openViewerTask.extendUriAction.downloadManager.cancelDownload(openViewerTask.downloadId, true);
                                }
                            });
                            // Dismissal detaches the observer from both sources and clears the field, so the next
                            // run builds a new dialog.
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    openViewerTask.extendUriAction.downloadServiceManager.deleteObserver(openViewerTask.observer);
                                    openViewerTask.extendUriAction.purchaseContentsManager.deleteObserver(openViewerTask.observer);
                                    progressDialog = null;
                                }
                            });
                            // Style 1 is the horizontal bar. With a max of 100, progress values are percentages.
                            progressDialog.setProgressStyle(1);
                            progressDialog.setMax(100);
                        }
                        // Reset on every show because a reused dialog keeps its old value, and the progress
                        // runnable only moves the bar forward.
                        progressDialog.setProgress(0);
                        progressDialog.show();
                        // Observers are added on each show and removed on each dismiss, so the two stay paired.
                        openViewerTask.extendUriAction.downloadServiceManager.addObserver(openViewerTask.observer);
                        openViewerTask.extendUriAction.purchaseContentsManager.addObserver(openViewerTask.observer);
                    }
                });
            }

            /**
             * Closes the progress dialog. Its dismiss listener then removes the observers and clears the
             * field.
             */
            void dismiss() {
                openViewerTask.extendUriAction.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null when the dialog was never shown or is already dismissed.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            void setProgress(final int progress) {
                openViewerTask.extendUriAction.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Updates only a visible dialog and only upward. Equal or smaller values are dropped, so
                        // late updates cannot move the bar back.
                        if (progressDialog != null && progressDialog.isShowing() && progressDialog.getProgress() < progress) {
                            progressDialog.setProgress(progress);
                        }
                    }
                });
            }
        }
    }
}
