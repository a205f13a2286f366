/*
 * Prepares one content item for viewing and then starts the viewer. start() asks
 * StoreUtils.startDownload to prepare the item, and then waits for download notices through an
 * Observer registered on the download service. The viewer starts in streaming mode once the
 * progressive part has arrived, or in full mode once everything is downloaded. While it waits, a
 * cancelable ProgressDialog or an MGFiveAds ad progress is shown; MGFiveAds.consumeShowFlag()
 * picks one on each call. If an ad is showing and has not failed, the viewer start waits for the
 * ad's OK button, and adDismissed records which viewer mode to use. The item and manager fields
 * that the ad buttons use are copied in by the listeners built inside start(), not by the
 * constructor.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.talbeza.android.sh_naruto.ExtendUriAction;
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
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.viewer.common.MGFiveAds;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * One instance serves one Activity and start() may run more than once: stopped and adCompleted are
 * reset on each call, while reloadPending and the manager fields keep their values from earlier
 * calls.
 */
public class EpisodeViewerStarter {
    /** アクティビティ */
    final Activity activity;


    /** プログレスダイアログ */
    private ProgressDialog progressDialog = null;

    /** 有効なIDが入る。 */
    String contentId = null;

    /** 停止済みかどうか */
    boolean stopped = false;

    /** 5広告用の変数 */
    MGFiveAds fiveAds;

    /** ダウンロード即時停止用 */
    MGDownloadManager downloadManager;

    /** ダウンロード状況を観察するオブザーバー */
    Observer observer;

    /** 再度リロードする必要があるか */
    boolean reloadPending = false;

    /** データベースへのアクセスに使える */
    private MGDatabaseManager databaseManager;

    /** ファイル管理 */
    MGFileManager fileManager;

    /** コールバックI/F */
    ExtendUriAction.ShowViewerInterface showViewerCallback = null;

    /** 広告の表示状態 trueの時表示 falseの時非表示*/
    boolean adsEnabled = false;

    /** 広告表示中にプログレッシブダウンロードが完了したか */
    boolean adDismissed = false;

    /** 広告の通信状態 */
    boolean adCompleted = false;

    /**
     * Buttons of the ad dialog. OK starts the viewer that a finished download left waiting. Cancel
     * abandons the download and then calls the viewer callback.
     */
    private MGFiveAds.DialogOnClickListener adDialogListener = new MGFiveAds.DialogOnClickListener() {
        @Override
        public final void onOkClick() {

            // adDismissed is true when the progressive part finished first and false when the
            // whole download finished. For example, a FINISH_FILE notice sets it true, so OK here
            // starts the streaming viewer.
            if (adDismissed) {
                StoreUtils.startViewerStreaming(activity,
                        contentsListItem,
                        databaseManager,
                        false, fileManager,
                        purchaseContentsManager,
                        syncManager);
            } else {
                StoreUtils.startViewer(activity, contentsListItem, databaseManager, purchaseContentsManager, syncManager, false);
            }
            scheduleSeriesRefresh();
            // With ads on, the ad's own progress is hidden and its download state is marked.
            // Otherwise only the plain ProgressDialog is closed.
            if (adsEnabled && fiveAds != null) {
                fiveAds.setDownloadState(true);
                fiveAds.hideProgress();
            } else {
                dismissProgressDialog();
            }
        }

        @Override
        public final void onCancelClick() {
            // Both fields stay null until a listener in start() has reached the ready state.
            // Before that, Cancel skips the download cancellation and only closes the dialog,
            // refreshes and calls the viewer callback.
            if (downloadManager != null && downloadServiceManager != null) {
                downloadManager.cancelDownload(contentId, true);
                downloadServiceManager.deleteObserver(observer);
            }
            dismissProgressDialog();
            scheduleSeriesRefresh();
            openViewer();
        }


    };

    /** 対象コンテンツ */
    MGOnlineContentsListItem contentsListItem;

    /** ダウンロードサービス管理 */
    MGDownloadServiceManager downloadServiceManager;

    /** 購入コンテンツ管理 */
    MGPurchaseContentsManager purchaseContentsManager;

    /** 同期管理 */
    SyncManager syncManager;

    /**
     * コンストラクタ
     *
     * @param activity このクラスと紐づいているアクティビティ
     */
    public EpisodeViewerStarter(Activity activity) {
        this.activity = activity;
        fiveAds = new MGFiveAds(this.activity);
        // The OK/Cancel handling above is attached once here, so every later start() reuses the
        // same ad object and buttons.
        fiveAds.dialogClickListener = adDialogListener;
        fiveAds.callbackListener = new MGFiveAds.OnCallBackFiveAdsListener() {
            @Override
            public final void onAdShown() {
                // Records the ad show date through databaseManager, which holds whatever was last
                // passed to start().
                MGFiveAds.saveShowDate(databaseManager);

            }
            @Override
            public final void onAdFailed() {
                // adCompleted is set only here and cleared by start(). A failed ad makes the completion
                // paths open the content directly instead of waiting for the OK button.
                adCompleted = true;

            }
        };
    }

    /**
     * コンテンツを開くための処理を行う。<br>
     * 主に以下を行う。<br>
     * (1) 対象コンテンツがまだダウンロードされていない場合、ダウンロードを行う。<br>
     *     現在ダウンロード中の場合は、ダウンロードが完了するまで待つ。<br>
     * (2) データの準備が完了したら、コンテンツを開く。
     */
    public final void start(final MGDatabaseManager databaseManager,
                            final MGPurchaseContentsManager purchaseContentsManager,
                            final SyncManager syncManager,
                            final MGFileManager fileManager,
                            final MGDownloadServiceManager downloadServiceManager,
                            final MGDownloadManager downloadManager,
                            final MGOnlineContentsListItem contentsListItem,
                            final int startPos,
                            final String workId) {

        // The field copy is what the cancel handlers read, so a later start() for another item
        // changes which download they cancel.
        contentId = contentsListItem.contentId;

        // ローカル変数、インスタンス変数の初期化
        stopped = false;
        adCompleted = false;
        this.databaseManager = databaseManager;
        // Decided on each call: true shows the ad progress in place of the ProgressDialog for this
        // whole start.
        adsEnabled = MGFiveAds.consumeShowFlag();
        // -1 stores START_POS -1 with a null START_INDEX. Any other value stores both forms, e.g.
        // 12 gives START_POS 12 and START_INDEX "12".
        if (startPos == -1) {
            contentsListItem.getExtras().putInt("START_POS", -1);
            contentsListItem.getExtras().putString("START_INDEX", null);
        } else {
            contentsListItem.getExtras().putInt("START_POS", startPos);
            contentsListItem.getExtras().putString("START_INDEX", String.valueOf(startPos));
        }

        // workId用
        if (workId != null) {
            // A null workId writes nothing, so the preference keeps whatever value it already had.
            databaseManager.putStringPreference("APPDATA_KEY_WORK_ID_OF_VIEWING_CONTENT", workId);
        }


        final boolean pagedContents = MGContentsManager.isPagedContents(contentsListItem.getContentsId());

        // Receives download service notices. update first copies the start() arguments into the
        // fields used by the ad buttons, then checks whether the notice concerns this item.
        final Observer statusObserver = new Observer() {
            @Override
            public void update(final Observable observable, final Object data) {
                // The cast assumes every notice carries an ObserverNotificationInfo as its data.
                final ObserverNotificationInfo observerInfo = (ObserverNotificationInfo) data;
                final ObserverNotificationInfo.DownloadingInfo info = observerInfo.downloadingInfo;
                EpisodeViewerStarter.this.downloadServiceManager = downloadServiceManager;
                EpisodeViewerStarter.this.purchaseContentsManager = purchaseContentsManager;
                EpisodeViewerStarter.this.syncManager = syncManager;
                EpisodeViewerStarter.this.contentsListItem = contentsListItem;
                EpisodeViewerStarter.this.fileManager = fileManager;

                // マルチスレッドの場合を考え、こうしておく。もう別のコンテンツのダウンロードを始めているので、このコンテンツについては通知はいらない。
                if (contentsListItem == null || null == contentsListItem.getContentsId() || !contentsListItem.getContentsId().equals(info.contentsId)) {
                    scheduleSeriesRefresh();
                    return;
                }

                // 対象コンテンツを開くための処理なので、以下のステータスの場合は何もできない。
                if (contentsListItem == null || contentsListItem.isSelected() || contentsListItem.matchesStatusMask(24)) {
                    scheduleSeriesRefresh();
                    return;
                }


                // ダウンロード処理完了
                // notifyTypeがDOWNLOADINGINFO_DOWNLOAD_FINISH_FILEの場合とDOWNLOADINGINFO_DOWNLOADEDの場合が存在する。それぞれ異なった挙動でコンテンツを開く処理を行う。
                // 前者はプログレッシブダウンロードが終わったタイミング、後者は全てのデータのダウンロードが完了したタイミングである。
                if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE && info.pageCount == 0) {

                    // Only while the item still reports progressive downloading. Otherwise the
                    // notice is ignored and the observer stays registered, so it can still get the
                    // DOWNLOADED notice.
                    if (contentsListItem.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {

                        // The observer is removed on this thread before the UI work is posted.
                        downloadServiceManager.deleteObserver(this);
                        // UIスレッドで実行(UIの更新があるため)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable runs later on the UI thread, so the activity check
                                // is repeated here rather than trusted from update.
                                if (isActivityGone()) {
                                    return;
                                }
                                // If an ad is showing and has not failed, the streaming start
                                // waits for OK, with adDismissed true picking the streaming
                                // viewer. The viewer callback still runs now.
                                if (fiveAds != null && adsEnabled && !adCompleted) {
                                    adDismissed = true;
                                    fiveAds.setDownloadState(true);
                                    dismissProgressDialog();
                                    openViewer();
                                } else {
                                    // If there is no ad or the ad failed, the streaming viewer
                                    // starts at once.
                                    fiveAds.hideProgress();
                                    dismissProgressDialog();
                                    StoreUtils.startViewerStreaming(activity, contentsListItem, databaseManager, false, fileManager, purchaseContentsManager, syncManager);
                                    scheduleSeriesRefresh();
                                    openViewer();
                                }
                            }
                        });

                    }
                } else if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {

                    // Full download finished: the observer is removed before the result is
                    // handled.
                    downloadServiceManager.deleteObserver(this);
                    // UIスレッドで実行(UIの更新があるため)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) {
                                return;
                            }
                            dismissProgressDialog();
                            scheduleSeriesRefresh();

                            // In this notice pageCount carries a result code: 0 opens the content,
                            // any other value is checked with isErrorCodeReportable.
                            if (info.pageCount == 0) {
                                // Same deferral as the streaming branch, but adDismissed false
                                // makes OK start the full viewer. The early return leaves the ad
                                // progress for OK to hide.
                                if (fiveAds != null && adsEnabled && !adCompleted) {
                                    adDismissed = false;
                                    fiveAds.setDownloadState(true);
                                    dismissProgressDialog();
                                    openViewer();
                                    return;
                                } else {
                                    StoreUtils.startViewer(activity, contentsListItem, databaseManager, purchaseContentsManager, syncManager, false);
                                    openViewer();
                                }
                            } else {
                                // A non-reportable code such as 5 only calls the viewer callback.
                                // A reportable one such as 1 first shows the error-code dialog,
                                // except under MainActivity.
                                if (!isErrorCodeReportable(info.pageCount)) {
                                    openViewer();
                                } else {
                                    if (!(activity instanceof MainActivity)) {
                                        MGDialogManager.showErrorCodeDialog(activity, info.pageCount, new MGDialogManager.SingleBtnAlertDlgListener() {
                                            @Override
                                            public void onConfirm() {
                                                openViewer();
                                            }
                                        });
                                    } else {
                                        openViewer();
                                    }
                                }
                            }
                            fiveAds.hideProgress();
                        }
                    });
                }
            }
        };

        // 接続結果の通知
        final MGTaskManager.ConnectionNotifyListener connectionListener = new MGTaskManager.ConnectionNotifyListener() {

            // Every path returns false.
            public boolean onNotify(
                    final int notifierId, final int responseCode, final String contentId,
                    final MGLightContentsListItem contentsItem, final List<SubContent> subContents) {

                if (isActivityGone()) {
                    return false;
                }

                // エラー
                if (notifierId != 0 || contentId == null) {
                    scheduleSeriesRefresh();
                    return false;
                }

                // -7 ends quietly before the error check; it is also among the codes that
                // isErrorCodeReportable excludes.
                if (responseCode == -7) {
                    scheduleSeriesRefresh();
                    return false;
                }

                // A reportable response ends preparation: the dialog closes, and outside
                // MainActivity an alert whose OK calls the viewer callback is shown.
                if (isErrorCodeReportable(responseCode)) {
                    dismissProgressDialog();
                    // エラー発生時はここでエラーダイアログを表示し、ダウンロード準備処理を終了する。
                    // MainActivityからの場合はメッセージを表示しない
                    if (!(activity instanceof MainActivity)) {
                        if (!isActivityGone()) {
                            MGDialogManager.showSingleBtnAlertSimple(
                                    activity,
                                    MGDialogManager.formatWithConnectionCode(activity.getString(R.string.CONTENTS_DOWNLOAD_ERROR), responseCode),
                                    activity.getString(R.string.dialog_ok),
                                    new MGDialogManager.SingleBtnAlertDlgListener() {
                                        @Override
                                        public final void onConfirm() {
                                            openViewer();
                                        }
                                    });
                        }
                    }
                    scheduleSeriesRefresh();
                    return false;
                }

                // ダウンロード準備が整った。

                EpisodeViewerStarter.this.downloadServiceManager = downloadServiceManager;
                // Needed by the ad cancel button to call cancelDownload and unregister this
                // observer.
                EpisodeViewerStarter.this.downloadManager = downloadManager;
                // The same observer is stored so that the ad dialog's Cancel can unregister it.
                EpisodeViewerStarter.this.observer = statusObserver;

                // showProgress runs only when the ad progress is not already showing, so repeated
                // ready notices do not show it again.
                if (adsEnabled) {
                    if (!fiveAds.isProgressShowing()) {
                        dismissProgressDialog();
                        fiveAds.showProgress();
                    }
                } else {
                    // ユーザーキャンセル時の対処
                    // キャンセルが押された場合はダウンロード終了時のオブザーバー受信しないように、該当オブザーバを解除しておく。
                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        // Cancelling the dialog reads contentId from the field, then removes the
                        // observer so no finish notice opens the content afterwards.
                        public void onCancel(DialogInterface dialog) {
                            downloadManager.cancelDownload(EpisodeViewerStarter.this.contentId, true);
                            downloadServiceManager.deleteObserver(statusObserver);
                            dismissProgressDialog();
                            scheduleSeriesRefresh();
                            openViewer();
                        }
                    };
                    // The dialog is created and shown inside a runnable posted to the UI thread,
                    // as Android dialogs require.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) {
                                return;
                            }

                            createProgressDialog(cancelListener);
                            showProgressDialog();
                        }
                    });
                }
                // When reloadPending is set, cancelDownload is called instead of registering the
                // observer, so statusObserver gets no notifications for this start. The flag is
                // cleared first, so only one pass takes this branch.
                if (reloadPending) {
                    reloadPending = false;
                    downloadManager.cancelDownload(EpisodeViewerStarter.this.contentId, true);
                    fiveAds.hideProgress();
                    scheduleSeriesRefresh();
                } else {
                    // MGDownloadingServiceにオブザーバーを登録。これを行わないと進捗の更新を受け取ることができない。
                    downloadServiceManager.addObserver(statusObserver);
                }

                return false;
            }
        };

        // Handles the same ready state as connectionListener, but from a start-download result
        // code instead of a response code.
        final StoreUtils.StartDownloadResultListener downloadResultListener = new StoreUtils.StartDownloadResultListener() {

            public final void onResult(final int result, final MGOnlineContentsListItem contentsListItem) {
                if (isActivityGone()) {
                    return;
                }
                // スキップされた場合
                if (result == 2) {
                    scheduleSeriesRefresh();
                    openViewer();
                    return;
                }

                // Any other nonzero result ends silently, without closing the dialog or
                // refreshing.
                if (result != 0) {
                    return;
                }

                // ダウンロード準備が整った。

                EpisodeViewerStarter.this.downloadServiceManager = downloadServiceManager;
                EpisodeViewerStarter.this.downloadManager = downloadManager;
                EpisodeViewerStarter.this.observer = statusObserver;

                if (adsEnabled) {
                    if (!fiveAds.isProgressShowing()) {
                        dismissProgressDialog();
                        fiveAds.showProgress();
                    }
                } else {
                    // ユーザーキャンセル時の対処
                    // キャンセルが押された場合はダウンロード終了時のオブザーバー受信しないように、該当オブザーバを解除しておく。
                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            downloadManager.cancelDownload(EpisodeViewerStarter.this.contentId, true);
                            downloadServiceManager.deleteObserver(statusObserver);
                            dismissProgressDialog();
                            scheduleSeriesRefresh();
                            openViewer();
                        }
                    };
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) {
                                return;
                            }

                            createProgressDialog(cancelListener);
                            showProgressDialog();
                        }
                    });
                }
                // Same reloadPending handling as in connectionListener.
                if (reloadPending) {
                    reloadPending = false;
                    downloadManager.cancelDownload(contentId, true);
                    fiveAds.hideProgress();
                    scheduleSeriesRefresh();
                } else {
                    // MGDownloadingServiceにオブザーバーを登録。これを行わないと進捗の更新を受け取ることができない。
                    downloadServiceManager.addObserver(statusObserver);
                }
            }
        };

        // コンテンツのダウンロードに必要な準備を行う。
        final boolean input = activity instanceof MainActivity;
        final DownloadPlan plan = new DownloadPlan(pagedContents, contentsListItem.isFreeBundled(), pagedContents, false);
        // On a true return the dialog is dismissed and the viewer callback runs at once. On false
        // the work continues in the two listeners and statusObserver.
        if (StoreUtils.startDownload(activity, contentsListItem, purchaseContentsManager, databaseManager, syncManager, connectionListener, plan, false, true, fileManager, downloadResultListener, input, true, MGPurchaseContentsManager.PurchaseProcess.NORMAL)) {
            dismissProgressDialog();
            openViewer();
        }
    }

    /**
     * コンテンツビューアをオープンするときの処理
     */
    final void openViewer() {
        // With no callback set, every call to openViewer does nothing.
        if (showViewerCallback == null) {
            return;
        }
        showViewerCallback.showViewer();
    }

    /**
     * ダウンロード中にプログレスダイアログを表示するための処理。<br>
     *
     * @param cancelListener プログレスダイアログをキャンセルしたときのリスナ。<br>
     */

    public final void createProgressDialog(DialogInterface.OnCancelListener cancelListener) {

        // もしダイアログが存在していたら、リスナーだけ差し替えてreturnする。

        if (isProgressDialogShowing()) {
            // An existing dialog is kept and only its cancel listener is swapped, so repeated
            // ready notices reuse one dialog and keep the newest handler.
            progressDialog.setOnCancelListener(cancelListener);
            return;
        }

        // 存在していなかったらダイアログを生成する

        String message = activity.getString(R.string.contents_downloading_getting_content_list);
        progressDialog = MGDialogManager.createCancelableProgressDialog(activity, message, true, cancelListener);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * ダウンロード中のプログレスダイアログを消す処理
     */
    final void dismissProgressDialog() {
        // The field is always cleared, even when the activity is gone and dismiss is skipped, so
        // the next createProgressDialog builds a new dialog.
        if (progressDialog != null) {
            if (progressDialog.isShowing() && !isActivityGone()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * ダウンロード中のプログレスダイアログを表示する処理
     * progressDialogがnullの場合は何もしない
     */

    public final void showProgressDialog() {
        // Does nothing if no dialog has been created or the activity is gone.
        if (progressDialog == null || isActivityGone()) {
            return;
        }

        progressDialog.show();
    }

    /**
     * ダウンロード中のプログレスダイアログが存在するかを調べる処理
     *
     * @return 存在すればtrue
     */

    public final boolean isProgressDialogShowing() {
        // Checks only that a dialog exists, not that it is visible: a dialog that was created but
        // not yet shown counts as showing.
        return progressDialog != null;
    }

    /**
     * ダウンロード中のプログレスダイアログを消す処理
     */
    public final void hideProgressDialog() {
        // Unlike dismissProgressDialog, this clears the field only when the dialog was visible, so
        // an unshown dialog stays and createProgressDialog will reuse it.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * アイテムのデータを再構築するタイミングをスケジュールする
     * 通信や処理時間などの環境で、ステータス変化直後に即時ステータス再計算を行うと、 そのステータスによって表示がブレる場合への対処くらいの感覚で利用する
     */

    final void scheduleSeriesRefresh() {
        // Runs only for activities that implement SeriesCommonInterface. onDone is posted to the
        // main looper 50 ms later, and the activity check happens when it runs.
        if (activity instanceof SeriesCommon.SeriesCommonInterface) {
            final Handler handler = new Handler(activity.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // activityが既に消えている場合は何もしない
                    if (isActivityGone()) {
                        return;
                    }

                    ((SeriesCommon.SeriesCommonInterface) activity).onDone();
                }
            }, 50);
        }
    }

    final boolean isActivityGone() {
        // Gone means stopped, no activity, or an activity that is finishing; start() clears
        // stopped.
        return stopped || activity == null || activity.isFinishing();
    }

    /**
     * エラーダイアログを表示すべき結果コードかを判定する
     */
    static boolean isErrorCodeReportable(int code) {
        // Returns false only for 0, 3, 5, -11, -7, -100 and -101. For example, 5 gives false (no
        // dialog) and 1 gives true.
        return code != 0 && 3 != code && 5 != code && -11 != code && -7 != code && -100 != code && -101 != code;
    }
}
