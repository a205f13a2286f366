/*
 * Starts viewing one episode from a host Activity. start() stores the managers and writes the
 * start position into the item's extras. It then picks a path by the item's status: stream at
 * once, acquire a license or open the viewer for an unpurchased item, or start a download. When
 * the download or license request is accepted, the result listeners show either the ad progress
 * (if the ad flag was consumed) or a cancellable progress dialog, and register an Observer on the
 * download service. That observer waits for a finish notification for this content, removes
 * itself, and on the UI thread either defers to the ad dialog, whose OK opens the viewer from
 * saved fields, or opens the viewer directly. isInvalid() guards each posted step, and most exit
 * paths end in resetSeriesScreenState().
 */
package com.talbeza.android.sh_naruto.episode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.DownloadPlan;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.series.SeriesScreenActivity;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.viewer.common.MGFiveAds;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class EpisodeViewerStarter {
    /**
     * Host activity used for dialogs, UI-thread posting and launching the viewer; null or
     * finishing makes isInvalid() true.
     */
    final Activity activity;
    /**
     * A non-null value means a dialog object is held, whether or not it is showing; it is set back
     * to null only when it is actually dismissed.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Content id of the item passed to the last start(), used by every cancelDownload call.
     */
    String contentsId = null;
    /**
     * Once set, isInvalid() turns true, and every posted step and listener callback returns early;
     * start() sets it back to false.
     */
    public boolean stopped = false;
    /**
     * When set as a download begins, the download is handed straight back through
     * cancelDownload(contentsId, true) instead of being observed, and the flag is cleared.
     */
    public boolean needsDelete = false;
    private MGDownloadManager downloadManager;
    private MGDownloadServiceManager downloadServiceManager;
    /**
     * Observer registered for the current download; the ad dialog's cancel button removes it.
     */
    Observer downloadObserver;
    /**
     * This field and the manager fields below are written again before the ad path returns, so
     * onOkClick can launch the viewer later.
     */
    MGOnlineContentsListItem contentsListItem;
    MGDatabaseManager databaseManager;
    MGPurchaseContentsManager purchaseContentsManager;
    SyncManager syncManager;
    MGFiveAds fiveAds;
    MGFileManager fileManager;
    /**
     * Read from MGFiveAds.consumeShowFlag() on each start(); cleared when the plain progress
     * dialog path is taken, so the observer then opens the viewer directly.
     */
    boolean adAvailable = false;
    /**
     * Selects what onOkClick launches: true after a progressive (partial) finish means streaming,
     * false means the full viewer.
     */
    boolean fromSync = false;
    /**
     * Set when the ad fails; from then on the observer skips the ad hand-off and opens the viewer
     * itself.
     */
    boolean adClosed = false;

    /**
     * Buttons of the ad dialog: cancel aborts the download and drops the observer, and OK opens
     * the viewer from the fields saved by the observer.
     */
    private MGFiveAds.DialogOnClickListener adDialogListener = new MGFiveAds.DialogOnClickListener() {

        @Override
        public void onCancelClick() {
            // Both managers are assigned only in start(), so a cancel before any start skips the
            // download cancel but still hides the dialog.
            if (downloadManager != null && downloadServiceManager != null) {
                downloadManager.cancelDownload(contentsId, true);
                downloadServiceManager.deleteObserver(downloadObserver);
            }
            hideProgressDialog();
            resetSeriesScreenState();
        }

        @Override
        public void onOkClick() {
            if (fromSync) {
                StoreUtils.startViewerStreaming(activity, contentsListItem, databaseManager, false, fileManager, purchaseContentsManager, syncManager);
            } else {
                StoreUtils.startViewer(activity, contentsListItem, databaseManager, purchaseContentsManager, syncManager, false);
            }
            resetSeriesScreenState();
        }

    };

    /**
     * The ad callbacks are wired once here; onAdShown saves the show date through databaseManager,
     * which stays null until start() assigns it.
     */
    public EpisodeViewerStarter(Activity activity) {
        this.activity = activity;
        fiveAds = new MGFiveAds(this.activity);
        fiveAds.dialogClickListener = adDialogListener;
        fiveAds.callbackListener = new MGFiveAds.OnCallBackFiveAdsListener() {
            @Override
            public void onAdFailed() {
                adClosed = true;
            }

            @Override
            public void onAdShown() {
                MGFiveAds.saveShowDate(databaseManager);
            }
        };
    }

    /**
     * Reuses the held dialog or creates one, blocks touch and back-key cancellation, and routes
     * both the back key and the negative button to listener; callers must call show() themselves.
     */
    public final void showProgressDialog(String message, final DialogInterface.OnClickListener listener) {
        if (!isProgressDialogShowing()) {
            progressDialog = new ProgressDialog(activity);
        }

        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // 戻るボタンが押された時もキャンセルボタンと同じ処理を行う
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, because a back press delivers both a down and an up
                // event and the listener must run once per press.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // キャンセルボタンの処理を実行する
                    listener.onClick(dialog, 0);
                }
                // このメソッドで true を返すと他のキーイベントのデフォルトの処理が無効化されるので、
                // ここでは問答無用で true を返す
                return true;
            }
        });
        // キャンセル処理を DialogInterface.BUTTON_NEGATIVE にも登録する
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.MGV_DLG_LABEL_CANCEL),
                listener);
    }

    /**
     * Dismisses only while the starter is still valid; otherwise the reference is kept.
     * dismissProgressDialog() ignores that check.
     */
    final void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isInvalid()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Checks only the reference, so a created but unshown dialog counts; showProgressDialog relies
     * on this to reuse it.
     */
    public final boolean isProgressDialogShowing() {
        return (progressDialog != null);
    }

    /**
     * Dismisses regardless of stopped or finishing state, and keeps the reference if the dialog is
     * not showing.
     */
    public final void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Affects only a SeriesScreenActivity host: 50 ms later on the main looper it clears
     * isPurchasing, unless the starter has become invalid by then.
     */
    final void resetSeriesScreenState() {
        if (activity == null || !(activity instanceof SeriesScreenActivity)) {
            return;
        }
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isInvalid()) {
                    return;
                }
                SeriesScreenActivity ss = (SeriesScreenActivity) activity;
                ss.isPurchasing = false;
            }
        }, 50L);
    }

    public final boolean isInvalid() {
        return stopped || activity == null || activity.isFinishing();
    }

    /**
     * item must be non-null because its content id is read at once. Each call overwrites the
     * shared manager fields and resets stopped.
     */
    public final void start(final MGDatabaseManager databaseManager, final MGPurchaseContentsManager purchaseContentsManager,
        final SyncManager syncManager, final MGFileManager fileManager, final MGDownloadServiceManager downloadServiceManager, final MGDownloadManager downloadManager,
        final MGOnlineContentsListItem item, final int startPosition, final String workId) {
        this.downloadServiceManager = downloadServiceManager;
        this.databaseManager = databaseManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.syncManager = syncManager;
        this.downloadManager = downloadManager;
        this.fileManager = fileManager;
        this.adAvailable = MGFiveAds.consumeShowFlag();

        contentsId = item.contentId;
        stopped = false;

        // -1 means no start position: START_POS becomes -1 and START_INDEX null; for example 12
        // gives START_POS 12 and START_INDEX "12".
        if (startPosition == -1) {
            item.getExtras().putInt("START_POS", -1);
            item.getExtras().putString("START_INDEX", null);
        } else {
            item.getExtras().putInt("START_POS", startPosition);
            item.getExtras().putString("START_INDEX", String.valueOf(startPosition));
        }

        // A null workId leaves the stored preference as it was.
        if (workId != null) {
            databaseManager.putStringPreference(
                    "APPDATA_KEY_WORK_ID_OF_VIEWING_CONTENT", workId);
        }

        // Computed once and reused in both DownloadPlan constructions below.
        final boolean pagedContents = MGContentsManager.isPagedContents(item.getContentsId());

        // Registered on the download service only after a listener accepts the result; it receives
        // every notification, including those for other contents.
        final Observer observer = new Observer() {

            @Override
            public void update(Observable observable, Object argument) {
                ObserverNotificationInfo info = (ObserverNotificationInfo) argument;
                final ObserverNotificationInfo.DownloadingInfo downloadingInfo = info.downloadingInfo;

                // Notifications for other contents only reset the series screen state.
                if (item != null && (item.getContentsId() != null) && (item.getContentsId().equals(downloadingInfo.contentsId))) {
                    // A selected item, or one matching the status mask, stops here without opening
                    // the viewer, and the observer stays registered.
                    if (item == null || item.isSelected() || item.matchesStatusMask(24)) {
                        resetSeriesScreenState();

                        return;
                    }

                    MGContentsManager.isPagedContents(item.getContentsId());

                    // A progressive file finish with pageCount 0 acts only while the item is still
                    // in the progressive-downloading status.
                    if (downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE
                            && (downloadingInfo.pageCount == 0)) {

                        if (item.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                            // Removed before the UI hop, so a later notification cannot launch the
                            // viewer a second time.
                            downloadServiceManager.deleteObserver(this);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isInvalid()) return;

                                    hideProgressDialog();

                                    // With the flag consumed and no ad failure, the viewer start
                                    // moves to the ad dialog's OK: the ad is told the download is
                                    // done, and the inputs are saved with fromSync true so
                                    // onOkClick streams.
                                    if (fiveAds != null && adAvailable && !adClosed) {
                                        fiveAds.setDownloadState(true);
                                        fromSync = true;
                                        contentsListItem = item;
                                        EpisodeViewerStarter.this.databaseManager = databaseManager;
                                        EpisodeViewerStarter.this.fileManager = fileManager;
                                        EpisodeViewerStarter.this.purchaseContentsManager = purchaseContentsManager;
                                        EpisodeViewerStarter.this.syncManager = syncManager;
                                        return;
                                    }

                                    // Without an ad, the ad progress is hidden and streaming
                                    // starts at once.
                                    fiveAds.hideProgress();
                                    StoreUtils.startViewerStreaming(activity, item, databaseManager, false, fileManager, purchaseContentsManager, syncManager);
                                    resetSeriesScreenState();
                                }
                            });
                        }
                    } else if (downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                        // A full download finished: same hand-off, but with fromSync false so
                        // onOkClick opens the full viewer.
                        downloadServiceManager.deleteObserver(this);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isInvalid()) return;

                                hideProgressDialog();

                                if (fiveAds != null && adAvailable && !adClosed) {
                                    fiveAds.setDownloadState(true);
                                    fromSync = false;
                                    contentsListItem = item;
                                    EpisodeViewerStarter.this.databaseManager = databaseManager;
                                    EpisodeViewerStarter.this.fileManager = fileManager;
                                    EpisodeViewerStarter.this.purchaseContentsManager = purchaseContentsManager;
                                    EpisodeViewerStarter.this.syncManager = syncManager;
                                    return;
                                }

                                fiveAds.hideProgress();

                                // With a nonzero pageCount, the progress is hidden but no viewer
                                // opens and the series state is not reset here.
                                if (downloadingInfo.pageCount == 0) {
                                    StoreUtils.startViewer(activity, item, databaseManager, purchaseContentsManager, syncManager, false);
                                    resetSeriesScreenState();
                                }
                            }
                        });
                    }
                } else {
                    // Reached for notifications whose content id differs from this item's.
                    resetSeriesScreenState();
                }
            }
        };

        // Receives the license or download connection result; it returns false on every path.
        final MGTaskManager.ConnectionNotifyListener listener = new MGTaskManager.ConnectionNotifyListener() {

            @Override
            public boolean onNotify(int result, int status, String message, MGLightContentsListItem arg2, List<SubContent> arg3) {
                if (isInvalid()) {
                    return false;
                }

                // A nonzero result or a null message aborts without any dialog.
                if (result != 0 || (message == null)) {
                    resetSeriesScreenState();
                    return false;
                }

                // This status also aborts silently, without the error dialog.
                if (status == -7) {
                    resetSeriesScreenState();
                    return false;
                }

                // 以下の結果コード以外はダウンロードエラーとして扱う
                if ((status != 0) &&
                        (3 != status) &&
                        (5 != status) &&
                        (-11 != status) &&
                        (-100 != status) &&
                        (-101 != status)) {
                    // Statuses outside the accepted list show an error alert with the connection
                    // code, except when the host is MainActivity; the alert's OK does nothing
                    // further.
                    if (!(activity instanceof MainActivity)) {
                        if (!isInvalid()) {
                            MGDialogManager.showSingleBtnAlertSimple(activity, MGDialogManager.formatWithConnectionCode(activity.getString(R.string.CONTENTS_DOWNLOAD_ERROR), status),
                                    activity.getString(R.string.dialog_ok), new MGDialogManager.SingleBtnAlertDlgListener() {
                                        @Override
                                        final public void onConfirm() {
                                            // ボタンが押されたときの処理
                                        }
                                    });
                        }
                    }
                    resetSeriesScreenState();
                    return false;
                }

                // From here on the request is accepted: the observer is remembered so the ad
                // cancel button can remove it.
                downloadObserver = observer;
                // The ad progress replaces the plain dialog only when the ad flag is set and no
                // delete is pending; if the ad progress is already showing, nothing changes.
                if (adAvailable && !needsDelete) {
                    if (!fiveAds.isProgressShowing()) {
                        hideProgressDialog();
                        fiveAds.showProgress();
                    }
                } else {
                    // Cleared so that a later finish notification skips the ad hand-off.
                    adAvailable = false;
                    // Cancel, from the button or the back key, aborts the download and drops the
                    // observer. When the application is a PBApplication, it also removes the
                    // preferences whose keys contain "start_read_daily_read".
                    final  DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            downloadManager.cancelDownload(contentsId, true);
                            downloadServiceManager.deleteObserver(observer);
                            hideProgressDialog();
                            resetSeriesScreenState();

                            if (!(activity.getApplicationContext() instanceof PBApplication)) {
                                return;
                            }
                            MGDatabaseManager dataBaseManager = ((PBApplication) activity.getApplicationContext()).getDatabaseManager();
                            dataBaseManager.removePreferencesContaining("start_read_daily_read");
                        }
                    };
                    // The dialog is built and shown on the UI thread, and skipped if the starter
                    // was invalidated in the meantime.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 一応対象のウィンドウの生存チェック
                            if (isInvalid()) {
                                return;
                            }
                            showProgressDialog(activity.getString(R.string.end_function_prepare_downloading), cancelListener);
                            progressDialog.show();
                        }
                    });
                }

                // A pending delete cancels the download at once and skips observer registration;
                // clearing the flag lets the next start() observe normally.
                if (needsDelete) {
                    needsDelete = false;
                    downloadManager.cancelDownload(contentsId, true);
                    hideProgressDialog();
                    resetSeriesScreenState();
                } else {
                    downloadServiceManager.addObserver(observer);
                }
                return false;
            }
        };

        // Result of StoreUtils.startDownload: 2 resets the series state, any other nonzero result
        // returns without a reset, and 0 takes the same accepted path as listener.
        StoreUtils.StartDownloadResultListener listener1 = new StoreUtils.StartDownloadResultListener() {

            @Override
            public void onResult(int result, final MGOnlineContentsListItem arg2) {
                // 一応対象のウィンドウの生存チェック
                if (isInvalid()) {
                    return;
                }

                if (result == 2) {
                    resetSeriesScreenState();
                    return;
                }

                if (result != 0) {
                    return;
                }
                downloadObserver = observer;
                if (adAvailable && !needsDelete) {
                    if (!fiveAds.isProgressShowing()) {
                        hideProgressDialog();
                        fiveAds.showProgress();
                    }
                } else {
                    adAvailable = false;
                    final  DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            downloadManager.cancelDownload(contentsId, true);
                            downloadServiceManager.deleteObserver(observer);
                            hideProgressDialog();
                            resetSeriesScreenState();

                            if (!(activity.getApplicationContext() instanceof PBApplication)) {
                                return;
                            }
                            MGDatabaseManager dataBaseManager = ((PBApplication) activity.getApplicationContext()).getDatabaseManager();
                            dataBaseManager.removePreferencesContaining("start_read_daily_read");
                        }
                    };
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 一応対象のウィンドウの生存チェック
                            if (isInvalid()) {
                                return;
                            }
                            showProgressDialog(activity.getString(R.string.end_function_prepare_downloading), cancelListener);
                            progressDialog.show();
                        }
                    });
                }

                if (needsDelete) {
                    needsDelete = false;
                    downloadManager.cancelDownload(contentsId, true);
                    hideProgressDialog();
                    resetSeriesScreenState();
                } else {
                    downloadServiceManager.addObserver(observer);
                }
            }
        };

        // 各状態別の処理
        if (item.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
        // 作品の部分ダウンロードのみ
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInvalid()) {
                        return;
                    }
                    // Partially downloaded content is streamed directly, with no progress UI and
                    // no observer.
                    StoreUtils.startViewerStreaming(activity, item, databaseManager, false, fileManager, purchaseContentsManager, syncManager);
                    resetSeriesScreenState();

                }
            });
        } else if (item.isNotPurchasedNotDownloaded()) {
        // 購入可能
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 一応対象のウィンドウの生存チェック
                    if (isInvalid()) {
                        return;
                    }

                    // 現在ライセンスを保持していない場合
                    if(purchaseContentsManager.loadLicense(item.contentId, MGContentsManager.LoadLicenseSortMode.SORT_MINIMAL) == null) {
                        // ライセンス取得処理を開始
                        purchaseContentsManager.acquireLicense(item, listener, new DownloadPlan(pagedContents, item.isFreeBundled(), pagedContents, false), false, null, true);
                    }

                    else {
                        // すでにローカルにライセンスを保持している場合
                        StoreUtils.startViewer(activity, item, databaseManager, purchaseContentsManager, syncManager, false);
                    }
                    // This runs right after acquireLicense is called, not after its result, so
                    // isPurchasing clears about 50 ms later either way.
                    resetSeriesScreenState();

                }
            });
        } else {
            // All other statuses download through startDownload, which reports back through both
            // listener and listener1.
            StoreUtils.startDownload(activity, item, purchaseContentsManager, databaseManager, syncManager, listener, new DownloadPlan(pagedContents, item.isFreeBundled(), pagedContents, false), false, true, fileManager, listener1, true, true, MGPurchaseContentsManager.PurchaseProcess.NORMAL);
        }
    }
}
