/*
 * Runs content downloads from request to finished files. Each request is merged into the shared
 * reqInfos list, then checked with the order server, and its files are handed to the download
 * service; results go back to the request's listener. Requests enter through requestDownload or
 * requestLicenseDownload as messages on DLHandler. checkOrder posts a license task whose answer
 * comes back through onOrderChecked and returns to the handler for processDownloadConnection and
 * finishDownloadRequest. A granted license leads to downloadLicensedContents, which works on a
 * background HandlerThread before queueing the file download. reqInfos and canceledContentsIds are
 * read and changed under reqLock by the handler thread, the background thread and the callbacks.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.ContentsListStatus.ContentsStatus;
import com.talbeza.android.sh_naruto.common.MGContentsManager.MGLicense;
import com.talbeza.android.sh_naruto.common.MGDialogManager.SingleBtnAlertDlgListenerForDLConnectionErrorDlg;
import com.talbeza.android.sh_naruto.common.MGTaskManager.ConnectionNotifyListener;
import com.talbeza.android.sh_naruto.common.MGTaskManager.ConnectionNotifyListener.SubContent;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo.ObserverType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;

/**
 * コンテンツのダウンロード処理等を行うマネージャクラスです。
 * ライセンス取得後のファイル処理は別スレッドで行います。
 */
public class MGDownloadManager implements
        MGTaskManager.CheckOrderConnectionListener {

    /**
     * Record of one downloading content: its id, a count, its directory and a version, each set
     * once by the package-private constructor.
     */
    public static class DownloadingContentsList
    {
        final String contentsId;
        final int    count;
        final String directory;
        final int    version;

        DownloadingContentsList(String _contentsId, int _count, String _directory, int _version)
        {
            contentsId = _contentsId;
            count      = _count;
            directory  = _directory;
            version    = _version;
        }
    }

    /**
     * Payload for the WHAT_NOTIFY_DOWNLOAD_RESULT and WHAT_SHOW_DOWNLOAD_ERROR_DIALOG messages.
     * notifyType holds the result code that notifyDownloadResult and the error dialog receive, and
     * retryOnError is passed back unchanged when the result is reported again.
     */
    static class DlNotifyItem
    {
        private final String contentsId;
        private final int notifyType;
        private final boolean withDialog;
        private final boolean retryOnError;

        DlNotifyItem(String _contentsId, int _notifyType, boolean _withDialog, boolean _retryOnError){
            contentsId = _contentsId;
            notifyType = _notifyType;
            withDialog = _withDialog;
            retryOnError = _retryOnError;
        }
    }

    /**
     * One download request, keyed by contentsId or, when that is null, by license.directory.
     * requestDownloadInternal builds it with a null license for the order-check stage, and
     * requestLicenseDownload builds it with a null contentsId for the file stage. Both stages
     * share one slot in reqInfos because they use the same key.
     */
    public static class DlReqInfo {
        final String contentsId;
        final MGLicense license;
        final boolean showErrorDialog;
        final private ConnectionNotifyListener listener;
        final DownloadPlan plan;
        final boolean autoDownload;
        private final boolean keepCache;
        private final String extraInfo;
        /**
         * Set by processDownloadConnection after a retryable error, and cleared when WHAT_RETRY
         * gets checkOrder to accept the request again or when cancelAllDownloads reports it as
         * canceled.
         */
        boolean pending = false; ///< 再試行の対象の場合true

        public DlReqInfo(String cid,
                         MGLicense lic,
                         boolean showDialog,
                         ConnectionNotifyListener aListener,
                         DownloadPlan dlPlan,
                         boolean _autoDownload,
                         boolean _keepCache,
                         String _extraInfo) {
            contentsId = cid;
            license = lic;
            showErrorDialog = showDialog;
            listener = aListener;
            plan = dlPlan;
            autoDownload = _autoDownload;
            keepCache = _keepCache;
            extraInfo = _extraInfo;
        }
    }

    /**
     * The collaborators are public fields that the constructor does not set. They are dereferenced
     * without null checks, so they have to be assigned before the first request is made.
     */
    public MGAccountManager accountManager;
    /**
     * Used only to show the download error dialogs.
     */
    private final Context context;
    /*package*/ final String userId;
    /*package*/ final String deviceId;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGTaskManager taskManager;
    public MGFileManager fileManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGDatabaseManager databaseManager;
    /**
     * Receives the network observer that processDownloadConnection registers after a retryable
     * failure.
     */
    public NetworkConnection networkConnection = null;

    /*package*/ final ArrayList<DlReqInfo> reqInfos = new ArrayList<DlReqInfo>();
    /**
     * Created lazily on the first retryable failure and removed only after a WHAT_RETRY pass
     * succeeds. Later failures reuse it, so they do not add more observers to networkConnection.
     */
    private Observer networkObserver = null;
    /*package*/ final Object reqLock = new Object();
    /**
     * Handler of the background HandlerThread. It is null whenever no thread is running and is
     * read and replaced only under subThreadLock.
     */
    private Handler subThreadHandler = null;
    private final Object subThreadLock = new Object();
    /*package*/ final Set<String> canceledContentsIds = new HashSet<String>();

    /**
     * Describes the latest order check for every request at once. checkOrder overwrites these
     * fields on each call, and onOrderChecked uses them to work out the time left for another try.
     */
    private long checkOrderStartTime;
    private long checkOrderTimeLimit;
    private boolean retryEnabled;

    /**
     * True while WHAT_RETRY walks reqInfos. In that state the failure paths of checkOrder skip
     * processDownloadConnection, which can merge requests back into the list, and the loop itself
     * decides whether a request is removed.
     */
    boolean rechecking = false;
    /**
     * Built with Handler's no-argument constructor when the manager is created, so its messages
     * and posted Runnables run on the looper of the thread that constructs the manager.
     */
    private final DLHandler dlHandler = new DLHandler();

    /**
     * Message codes for dlHandler. The check, license and daily codes carry a DlReqInfo, the
     * notify and dialog codes carry a DlNotifyItem, and WHAT_RETRY and WHAT_FUNC_AFTER_SERVER_RES
     * carry no object.
     */
    final static int WHAT_CHECK_STARTUP_DOWNLOAD = 1;
    final static int WHAT_DOWNLOAD_FLAT_LICENSE = 2;
    final static int WHAT_DOWNLOAD_LICENSE = 3;
    final static int WHAT_DOWNLOAD_DAILY_VERSION = 4;
    final static int WHAT_NOTIFY_DOWNLOAD_RESULT = 5;
    final static int WHAT_SHOW_DOWNLOAD_ERROR_DIALOG = 6;
    final static int WHAT_RETRY = 7;
    final static int WHAT_FUNC_AFTER_SERVER_RES = 8;

    /**
     * Stores only the context and the two ids. The public managers are attached afterwards.
     */
    public MGDownloadManager(Context context, String userId, String deviceId) {
        this.context = context;
        this.userId = userId;
        this.deviceId = deviceId;
    }

    /**
     * Dispatches request messages on its looper. Its observer follows the download service for
     * finished files and finished downloads.
     */
    class DLHandler extends Handler
    {
        /**
         * Added to downloadServiceManager whenever a flat or license download is requested, and
         * removed when reqInfos is empty after a finished notice. Only DOWNLOADING_OBSERVER
         * notices of the DOWNLOADED or DOWNLOAD_FINISH_FILE type are handled.
         */
        private final Observer observer = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                // Every notice from the observed managers is expected to be an
                // ObserverNotificationInfo.
                ObserverNotificationInfo observerNotifycationInfo = (ObserverNotificationInfo) data;
                if (observerNotifycationInfo.observerType == ObserverType.DOWNLOADING_OBSERVER
                    && (observerNotifycationInfo.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                        || observerNotifycationInfo.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE)) {

                    String contentsId = observerNotifycationInfo.downloadingInfo.contentsId;
                    final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);

                    // info is null when the request has already been removed. The per-file branch
                    // then returns, and the finished branch reports the result without an error
                    // dialog.
                    final DlReqInfo info = findRequest(contentsId);

                    if (observerNotifycationInfo.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
                        // プログレッシブダウンロードで1ファイルの取得が完了した通知
                        if (null == item || null == info || null == info.license || !isContentDownloaded(contentsId)) {
                            return;
                        }

                        // During a look-inside progressive download, the listed content formats
                        // cancel the download at the next finished file without resetting the
                        // checked status. Other formats ignore the notice.
                        if (item.getStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                            int contentFormat = info.license.contentFormat;
                            if (contentFormat == 6
                                || contentFormat == 9
                                || contentFormat == 11
                                || contentFormat == 12) {
                                cancelDownload(contentsId, false);
                            }
                            return;
                        }
                        // Only files that isFileForType accepts for the license format advance the
                        // counter, and only while the item is not already in the progressive
                        // state.
                        if (item.getStatus() != ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
                                   && MGContentsManager.isFileForType(info.license.contentFormat, observerNotifycationInfo.downloadingInfo.fileName)) {
                            // sortCode is used as the count of finished files. On the first file
                            // it is seeded from the license's kept count, with -1 read as 0, and
                            // then it is incremented. Example: kept count 2 and sortCode 0 give
                            // sortCode 3 and a progress floor of 3 × 16 = 48.
                            int keptCount = 0;
                            if (info != null && info.license != null){
                                int res = MGContentsManager.getKeptCount(info.license);
                                keptCount = (res != -1) ? res : 0;
                            }
                            if (0 == item.getSortCode()) {
                                item.setSortCode(keptCount);
                            }
                            item.setSortCode(item.getSortCode() + 1);
                            int maxProgress = item.getSortCode() * 16; //ページ数＝読み込んだファイル数×16
                            // Progress only moves up on this path, so a lower file count never
                            // pulls the progress bar back.
                            if (maxProgress > item.getProgress()) {
                                item.setProgress(maxProgress);
                            }
                            // The status switch below happens only when isRefreshCount accepts
                            // either the kept count or the new file count. Otherwise the notice
                            // ends after the progress update.
                            keptCount = 0;
                            if (info != null && info.license != null) {
                                int res = MGContentsManager.getKeptCount(info.license);
                                if (res != -1) {
                                    keptCount = res;
                                }
                            }
                            if (!MGPurchaseContentsManager.isRefreshCount(keptCount)
                                && !MGPurchaseContentsManager.isRefreshCount(item.getSortCode())) {
                                return;
                            }
                            // Look-inside waiting, queued or downloading states become the
                            // look-inside progressive state. Full-download waiting, queued or
                            // downloading states become the content progressive state, and the
                            // info file is imported with its last flag false.
                            boolean isLookInsideDownloading = item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                                @Override
                                public boolean check(MGOnlineContentsListItem item) {
                                    ContentsStatus status = item.getStatus();
                                    return status == ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
                                        || status == ContentsStatus.LOOKINSIDE_DOWNLOADING
                                        || status == ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING;
                                }
                            });
                            if (isLookInsideDownloading) {
                                item.setStatus(ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
                            } else {
                                boolean isDownloading = item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                                    @Override
                                    public boolean check(MGOnlineContentsListItem item) {
                                        ContentsStatus status = item.getStatus();
                                        return
                                            status == ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                                                || status == ContentsStatus.CONTENTS_DOWNLOADING
                                                || status == ContentsStatus.CONTENTS_DOWNLOAD_QUEUING;
                                    }
                                });
                                if (isDownloading) {
                                    item.setStatus(ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING);
                                    // ダウンロードが途中でも閲覧可能にする
                                    MGContentsManager.importInfoFile(
                                        item.contentId,
                                        fileManager,
                                        databaseManager,
                                        userId,
                                        deviceId,
                                        false);
                                }
                            }
                            // Unless the item needs a refresh, the queue is re-sorted by priority.
                            // This content is passed along so that it is not promoted again as the
                            // head.
                            if (!item.needsRefreshFlag()) {
                                switchDownloadingOrder(item.contentId);
                            }
                        }
                        return;
                    }

                    // A finished notice reports pageCount as the result code and finished as
                    // retryOnError to notifyDownloadResult. That call removes the request unless
                    // the code is -10 or -11.
                    boolean errorDialog = (null != info) && info.showErrorDialog;

                    notifyDownloadResult(
                            observerNotifycationInfo.downloadingInfo.pageCount, errorDialog,
                            observerNotifycationInfo.downloadingInfo.finished, contentsId);

                    // With no request left the observer detaches. The next
                    // WHAT_DOWNLOAD_FLAT_LICENSE or WHAT_DOWNLOAD_LICENSE message attaches it
                    // again.
                    synchronized (reqLock) {
                        if (0 >= reqInfos.size()) {
                            downloadServiceManager.deleteObserver(this);
                        }
                    }
                    if (item == null) {
                        Log.e("PUBLIS", "MGDownloadManager:DLHandler#mObserver#update() MGOnlineContentsListItem is null. content id = " + contentsId);
                        return;
                    }
                    // Promotes the next highest-priority queued request, skipping the content that
                    // has just finished.
                    if (!item.needsRefreshFlag()) {
                        switchDownloadingOrder(item.contentId);
                    }
                }
            }
        };

        private DLHandler() {}

        /**
         * Resolves the payload type first. A DlReqInfo whose key is marked canceled is answered by
         * checkCanceledContent and is not processed. Every code except WHAT_FUNC_AFTER_SERVER_RES
         * ends with result false unless WHAT_RETRY succeeds, so while online each message also
         * schedules a WHAT_RETRY in ten seconds.
         */
        @Override
        public void handleMessage(Message message) {
            final DlReqInfo info;
            final DlNotifyItem item;
            if (message.obj instanceof DlReqInfo) {
                info = (DlReqInfo) message.obj;
                item = null;
            } else if (message.obj instanceof DlNotifyItem) {
                item = (DlNotifyItem) message.obj;
                info = null;
            } else {
                item = null;
                info = null;
            }

            boolean result = false;
            if (info != null && checkCanceledContent(info, message.what)) {
                return;
            }

            switch (message.what) {
                case WHAT_CHECK_STARTUP_DOWNLOAD:
                    // Starts the order check with retry enabled, a 30000 ms budget for server
                    // answers of 4, and isRetry false because this is the first try.
                    checkOrder(info.contentsId, true, 30000L, false, info);
                    break;

                case WHAT_DOWNLOAD_FLAT_LICENSE:
                    // downloadChecked selects the download service call with progress; plan.prior
                    // asks the service to start this license first.
                    if (info.plan.downloadChecked) {
                        downloadServiceManager.requestDownloadWithProgress(info.license, info.plan.resetRetry, info.plan.prior);
                    } else {
                        downloadServiceManager.requestDownload(info.license, info.plan.resetRetry, info.plan.prior);
                    }
                    downloadServiceManager.addObserver(observer);

                    // A non-priority request that joins a queue of two or more triggers a re-sort,
                    // so a higher-priority licensed request can start first.
                    if (!info.plan.prior &&
                        1 < getRequestCount())
                        switchDownloadingOrder(null);
                    break;

                case WHAT_DOWNLOAD_LICENSE:
                    // Plain license downloads are always requested without priority.
                    downloadServiceManager.requestDownload(info.license, info.plan.resetRetry, false);
                    downloadServiceManager.addObserver(observer);
                    break;

                case WHAT_DOWNLOAD_DAILY_VERSION:
                {
                    // 差分(daily)版のjarを取得して展開する
                    final MGLicense lic = info.license;
                    // Only the trailing jar suffix is replaced. For example, book.jar becomes
                    // book_daily.jar in the license directory.
                    final String dailyVersionName = lic.jarFileName.replaceFirst(".jar$", "_daily.jar");

                    // Handles result 0 only. A non-empty daily jar with enough free space is
                    // unpacked into tmp/daily; a zero size or a lack of space deletes the jar. Any
                    // other result leaves the files as they are.
                    MGTaskManager.DownloadConnectionListener conerr = new MGTaskManager.DownloadConnectionListener() {
                        @Override
                        public void onDownloadResult(int result) {
                            if (result == 0) {
                                final String dailyJarPath = new StringBuilder(lic.directory).append(File.separatorChar).append(dailyVersionName).toString();
                                long size = MGFileManager.getFileSize(dailyJarPath);
                                if (0 != size && MGFileManager.hasEnoughSpace(dailyJarPath, size)) {
                                    final String dir = "tmp" + File.separatorChar + "daily";
                                    taskManager.loadJarContentsTask =
                                            taskManager.new LoadJarContentsTask(new MGTaskManager.LoadJarContentsListener() {
                                                @Override
                                                public void onJarLoaded(int result) {
                                                    // The daily jar is deleted whatever the unpack
                                                    // result; only a successful unpack moves the files
                                                    // into place.
                                                    MGFileManager.deleteRecursively(dailyJarPath);
                                                    if (result == 0) {
                                                        String licenseDir = lic.directory + File.separatorChar;
                                                        ContentsInfo ci = databaseManager.getContentsInfo(lic.directory);
                                                        // For a differential update, the files of the
                                                        // updated volumes are deleted first by a pattern
                                                        // built from the prefix and three-digit volume
                                                        // numbers. Example: prefix vol with volumes 1 and 12
                                                        // gives vol_(001|012).*.
                                                        if (ci.isDifferentialUpdate && 0 < ci.updatedVolumes.size()) {
                                                            // 差分更新の対象となる既存ファイルを消す
                                                            StringBuilder sb = new StringBuilder(ci.fileNamePrefix);
                                                            sb.append("_(");
                                                            sb.append(String.format("%03d", ci.updatedVolumes.get(0)));
                                                            for (int i = 1; i < ci.updatedVolumes.size(); ++i) {
                                                                sb.append(String.format("|%03d", ci.updatedVolumes.get(i)));
                                                            }
                                                            MGFileManager.deleteMatchingFiles(licenseDir, sb.append(").*").toString());
                                                        }
                                                        // 展開したファイルをライセンスディレクトリ直下に移動する
                                                        MGFileManager.moveDirectoryContents(dir, licenseDir);
                                                    }
                                                    // tmp/daily is removed after every unpack, so a
                                                    // failed unpack leaves no partial files behind.
                                                    MGFileManager.deleteRecursively(dir);
                                                }},
                                                new MGFileManager.FileCopyNotifycationListener(){
                                                    @Override
                                                    public void onProgress(int progress) {
                                                    }
                                                });
                                    taskManager.loadJarContentsTask.execute(new String[]{dailyJarPath, dir});
                                    return;
                                }
                                MGFileManager.deleteRecursively(dailyJarPath);
                            }
                        }
                    };
                    MGConnectionManager.DownloadProgressNotifycationListener progress = new MGConnectionManager.DownloadProgressNotifycationListener() {
                        @Override
                        public void onProgress(int prog) {
                        }
                    };
                    // The stored DAILYLMD value is sent along with the URL prefix, the daily file
                    // name and the target directory.
                    String dailyLastModified = databaseManager.getContentListField(lic.directory, "DAILYLMD");
                    taskManager.downloadConnectionTask = taskManager.new DownloadConnectionTask(conerr, progress);
                    taskManager.downloadConnectionTask.execute(new String[]{lic.urlPrefix, dailyVersionName, lic.directory,
                                                                dailyLastModified});
                    break;
                }

                case WHAT_NOTIFY_DOWNLOAD_RESULT:
                    notifyDownloadResult(item.notifyType, item.withDialog, item.retryOnError, item.contentsId);
                    break;

                case WHAT_SHOW_DOWNLOAD_ERROR_DIALOG:
                    // Both ways of closing the dialog report the result again with dialog false,
                    // so notifyDownloadResult goes on with the result instead of showing the
                    // dialog again.
                    MGDialogManager.showDownloadErrorDialog(context, item.notifyType,
                                                            new SingleBtnAlertDlgListenerForDLConnectionErrorDlg() {
                        @Override
                        public void onCancel() {
                            onConfirm();
                        }

                        @Override
                        public void onConfirm() {
                            notifyDownloadResult(item.notifyType, false, item.retryOnError, item.contentsId);
                        }
                    });
                    break;

                case WHAT_RETRY:
                    // Reruns every request that still waits for an order check (contentsId set, no
                    // license, pending). A rejected request stays pending unless its list item is
                    // gone, and any rejection makes the runner return 1. Then result stays false
                    // and another retry is due in ten seconds. Only a pass where every check is
                    // accepted removes the network observer.
                    if (!MGConnectionManager.isOffline()) {
                        result = MGPurchaseContentsManager.runContentsListOperation(
                                new MGContentsManager.ContentsListOperationRunner() {
                                    @Override
                                    public int run(List<MGOnlineContentsListItem> list) {
                                        synchronized (reqLock) {
                                            // Set under reqLock so that the failure paths of
                                            // checkOrder do not call processDownloadConnection,
                                            // whose mergeRequest would change reqInfos while the
                                            // iterator walks it.
                                            rechecking = true;
                                            int ret = 0;
                                            for (Iterator<DlReqInfo> it = reqInfos.iterator(); it.hasNext(); ) {
                                                DlReqInfo req = it.next();
                                                // 再試行待ちの発注確認を再実行する
                                                if (req.contentsId != null && req.license == null && req.pending) {
                                                    if (!checkOrder(req.contentsId, true, 30000L, false, req))
                                                    {
                                                        if(MGContentsManager.getOnlineItem(req.contentsId) == null)
                                                        {
                                                            it.remove();
                                                        }
                                                        ret = 1;
                                                        continue;
                                                    }
                                                    req.pending = false;
                                                }
                                            }
                                            rechecking = false;
                                            return ret;
                                        }
                                    }
                                }) == 0;
                        if (result) {
                            if (networkObserver != null) {
                                networkConnection.deleteObserver(networkObserver);
                                networkObserver = null;
                            }
                        }
                    }
                    break;

                // Cancels all purchase tasks and downloads, and repeats every 500 ms while
                // purchaseContentsManager is still processing or any request is left. It returns
                // early, so no WHAT_RETRY is scheduled from here.
                case WHAT_FUNC_AFTER_SERVER_RES:
                    purchaseContentsManager.cancelAllTasks();
                    cancelAllDownloads();
                    if (purchaseContentsManager.isProcessing()
                        || hasPendingRequests()) {
                        scheduleSelf(500L);
                    }
                    return;

                default:
                    break;
            }
            // 再試行が完了していなければ、オンライン時に再試行を予約する
            if (!result && !MGConnectionManager.isOffline()) {
                scheduleConnectionRetry(10000L);
            }
        }

        /**
         * キャンセル済みのコンテンツに対するリクエストであればキャンセル結果を通知してtrueを返す
         */
        private boolean checkCanceledContent(final DlReqInfo info, final int what) {
            // Uses the same key as reqInfos, contentsId or else license.directory. A request with
            // neither cannot be marked canceled.
            String contentsId = null;
            if (info.contentsId != null) {
                contentsId = info.contentsId;
            } else if (info.license != null) {
                contentsId = info.license.directory;
            }
            if (null == contentsId) {
                return false;
            }
            final String canceledId = contentsId;
            return MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                        @Override
                        public int run(List<MGOnlineContentsListItem> list) {
                            synchronized (reqLock) {
                                if (canceledContentsIds.contains(canceledId)) {
                                    // A canceled startup check goes through
                                    // processDownloadConnection with -7, so the listener hears of
                                    // it through finishDownloadRequest. Canceled license downloads
                                    // report -7 straight to notifyDownloadResult. For any other
                                    // code the message is dropped without a report.
                                    if (WHAT_CHECK_STARTUP_DOWNLOAD == what) {
                                        processDownloadConnection(canceledId, -7, info, null);
                                    } else if (WHAT_DOWNLOAD_FLAT_LICENSE == what
                                           || WHAT_DOWNLOAD_LICENSE == what) {
                                        notifyDownloadResult(-7, info.showErrorDialog, false, canceledId);
                                    }
                                    return 1;
                                }
                                return 0;
                            }
                        }
                    }) == 1;
        }

        /**
         * Posts WHAT_FUNC_AFTER_SERVER_RES. scheduleQueueCheck calls it with no delay, and the
         * handler calls it again with 500 ms while work remains.
         */
        public final void scheduleSelf(long delayMillis) {
            Message msg = obtainMessage(WHAT_FUNC_AFTER_SERVER_RES);
            sendMessageDelayed(msg, delayMillis);
        }

        /**
         * A zero delay appends the message behind those already queued, so the requests run in the
         * order they were posted.
         */
        public final void sendDelayedMessage(int what, Object obj){
            Message msg = Message.obtain(this, what, obj);
            sendMessageDelayed(msg, 0L);
        }
    }

    /**
     * Last step for a download result. If a dialog is wanted and the non-zero code is reportable,
     * only the dialog message is posted; closing the dialog calls back here with dialog false.
     * Codes -10 and -11 keep the request and the cached flag. Any other code removes the request,
     * or clears a leftover cancel mark, and resets cached.
     */
    private void notifyDownloadResult(int result, boolean dialog, boolean retryOnError, String contentsId) {

        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (dialog && 0 != result
            && MGDialogManager.isReportableError(result)) {

            DlNotifyItem notifyItem = new DlNotifyItem(contentsId, result, dialog, retryOnError);
            dlHandler.sendDelayedMessage(WHAT_SHOW_DOWNLOAD_ERROR_DIALOG, notifyItem);
            return;
        }
        DlReqInfo info = findRequest(contentsId);
        if (-10 != result
            && -11 != result) {
            if (info != null) {
                removeRequest(info);
            } else {
                synchronized(reqLock) {
                    canceledContentsIds.remove(contentsId);
                }
            }
            if (null != item && item.isCached()) {
                item.setCached(false);
            }
        }

        // On success the listener is called only when retryOnError is true; on failure it is
        // called whenever one is present. Codes 5, 6 and -11 do not mark the item as failed.
        if (0 == result) {
            if (null != info && retryOnError
                && null != info.listener
                && info.listener.onNotify(1, result, contentsId, null, null)) {
                return;
            }
        } else {
            if (-11 != result && 5 != result && 6 != result && null != item) {
                item.onDownloadError();
            }

            // A service error schedules WHAT_FUNC_AFTER_SERVER_RES at once, and that message
            // cancels every task and download.
            if (MGConnectionManager.isServiceErrorCode(result)) {
                scheduleQueueCheck();
            }

            if (null != info
                && null != info.listener
                && info.listener.onNotify(1, result, contentsId, null, null)) {
                return;
            }
        }
    }

    /**
     * Returns true when the download service canceled at least one item. If it canceled none and
     * the request is still in reqInfos, the connection state is reset and the id is marked
     * canceled. The next handler message or background step for it then reports -7 instead of
     * going on.
     */
    public final boolean cancelDownload(String contentsId, boolean resetCheckedStatus) {

        boolean result = downloadServiceManager.cancelDownload(
                                   contentsId, resetCheckedStatus) > 0;
        if (!result) {
            synchronized(reqLock) {
                // ダウンロード開始前のリクエストはキャンセル済みとして記録する
                if (null != findRequest(contentsId)) {
                    MGConnectionManager.resetStateOne();
                    MGConnectionManager.resetStateTwo();
                    canceledContentsIds.add(contentsId);
                }
            }
        }
        return result;
    }

    /**
     * 全てのダウンロードリクエストをキャンセルし、再試行待ちのリクエストにはキャンセル結果を通知する
     */
    public final void cancelAllDownloads(){

        // The first pass cancels each request by its key. The second pass clears pending on
        // requests waiting for a retry and posts a -7 result for each, so WHAT_RETRY does not
        // restart them.
        synchronized(reqLock) {
            for (DlReqInfo info : reqInfos){
                cancelDownload((null != info.contentsId) ? info.contentsId: info.license.directory, true);
            }
        }

        synchronized (reqLock) {
            for (DlReqInfo info : reqInfos) {
                if (info.pending) {
                    info.pending = false;
                    String contentsId = null;
                    if (info.contentsId != null) {
                        contentsId = info.contentsId;
                    } else if (info.license != null) {
                        contentsId = info.license.directory;
                    }
                    if (contentsId != null) {
                        postDownloadResult(contentsId, -7, info, null);
                    }
                }
            }
        }
    }

    /**
     * Runs WHAT_FUNC_AFTER_SERVER_RES on the handler as soon as possible.
     */
    private void scheduleQueueCheck() {
        dlHandler.scheduleSelf(0L);
    }

    /**
     * Starts an order or license check for one content and returns whether a task was posted. It
     * stores the start time, time limit and retry flag in shared fields for onOrderChecked. When
     * offline or when the list item is missing, it reports -12 or -6 through
     * processDownloadConnection, unless WHAT_RETRY is rechecking, and returns false. Without info
     * it can only show an error dialog.
     */
    private boolean checkOrder(final String contentsId, boolean retry, long timeLimit, boolean isRetry, final DlReqInfo info)
    {
        checkOrderStartTime = System.currentTimeMillis();
        checkOrderTimeLimit = timeLimit;
        retryEnabled = retry;

        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        PpvRentalRight right = null;
        if (info != null && item != null) {
            if (MGConnectionManager.isOffline()) {
                Log.e("PUBLIS", "MGDownloadManager:checkOrder::error return by offline mode!! cid=" + contentsId);
                MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(List<MGOnlineContentsListItem> list) {
                        synchronized (reqLock) {
                            if (!rechecking) {
                                processDownloadConnection(contentsId, -12, info, null);
                            }
                            return 0;
                        }
                    }
                });
                return false;
            }

            // A manual request for an item whose status matches mask 24 runs the look-inside order
            // check. Auto downloads and all other statuses acquire the full license.
            if (!info.autoDownload && item.matchesStatusMask(24)) {
                // 立ち読みの発注確認
                MGTaskManager manager = taskManager;
                int volumeNumber = item.volumeNumber;
                // extraInfo, when given, replaces the item's cver in the request.
                String cver = info.extraInfo != null ? info.extraInfo : item.getCver();
                manager.getHandler(MGTaskManager.TaskType.LOOK_INSIDE_ORDER)
                .post(new MGTaskManager.LookInsideOrderConnectionRunnable(manager.context, contentsId, isRetry,
                        new LookInsideOrderReleaseListener(manager, this),
                        info, "SHXM04A", "2.1.6", manager.userId, volumeNumber, cver));
            } else {
                // コンテンツの発注確認
                MGTaskManager manager = taskManager;
                int volumeNumber = item.volumeNumber;
                String cver = info.extraInfo != null ? info.extraInfo : item.getCver();
                Handler handler = manager.getHandler(MGTaskManager.TaskType.CHECK_ORDER);
                // planId is -1 when there are no current rights. rightsId comes from the cached
                // rental right for the item's detail text, or from the database when none is
                // cached.
                int planId = manager.ppvManager.getCurrentRights() == null ? -1 : manager.ppvManager.getCurrentRights().id;
                MGOnlineContentsListItem currentItem = MGContentsManager.getOnlineItem(contentsId);
                if (currentItem != null) {
                    right = manager.ppvManager.getCachedPpvRentalRight2(currentItem.getDetailText(), contentsId);
                }
                int rightsId = right == null ? manager.databaseManager.getPpvRentalRightsId(contentsId) : right.rightId;
                handler.post(new LicenseAcquirer(manager.context, MGDownloadManager.this,
                        new CheckOrderReleaseListener(manager, this), isRetry, contentsId, info,
                        "SHXM04A", "2.1.6", manager.userId, volumeNumber, cver, planId, rightsId));

                // An item whose status matches mask 544 is moved to waiting for the download
                // notice while the license is acquired.
                if (item.matchesStatusMask(544)) {
                    item.setStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
                }
            }
            return true;
        }

        if (info != null) {
            Log.e("PUBLIS", "MGDownloadManager:checkOrder::request failed(contents list item can not be retrieved!!)");
            MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                @Override
                public int run(List<MGOnlineContentsListItem> list) {
                    synchronized (reqLock) {
                        if (!rechecking) {
                            processDownloadConnection(contentsId, -6, info, null);
                        }
                        return 0;
                    }
                }
            });
        } else {
            Log.e("PUBLIS", "MGDownloadManager:checkOrder::request failed"
                        + "(info==null!!). "
                        + "In this case, it is not possible to notify callback.");

            MGDialogManager.showDownloadErrorDialog(context, -6, null);
        }
        return false;
    }

    /**
     * Routes an order-check result. A retryable code on a request with resetRetry is marked
     * pending, merged back into reqInfos and reported to the listener as -11; a ten-second timer,
     * and the network observer on reconnect, then schedule WHAT_RETRY. Code -43 with fbr first
     * refreshes the contents list, forced when the item is not cached, and then finishes. All
     * other results finish at once.
     */
    private void processDownloadConnection(final String contentsId, final int result, final DlReqInfo info, final List<SubContent> rightSubContentsList) {

        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        // The item is deselected whatever the result.
        if (null != item && item.isSelected()) {
            item.setSelected(false);
        }
        // 再試行可能なエラーの場合はネットワーク接続を待って再試行する
        if (info.plan.resetRetry && MGConnectionManager.isRetryableCode(result))
        {
            info.pending = true;
            DlReqInfo newInfo = mergeRequest(info);
            if(newInfo.listener != null){
                newInfo.listener.onNotify(0, -11, newInfo.contentsId, null, rightSubContentsList);
            }
            if (networkObserver == null) {
                networkObserver = new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo)data;
                        if (observerNotificationInfo.observerType == ObserverType.NETWORK_CONNECTION_OBSERVER
                            && observerNotificationInfo.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                            scheduleConnectionRetry(0L);
                        }
                    }
                };
                networkConnection.addObserver(networkObserver);
            }
            scheduleConnectionRetry(10000L);
            return;
        }

        if (info.plan.fbr && -43 == result)
        {
            MGTaskManager.GetContentsListConnectionListener listener = new MGTaskManager.GetContentsListConnectionListener()
            {
                @Override
                public void onContentsListAcquired(int listResult, String checkResult) {
                    finishDownloadRequest(contentsId, result, info, rightSubContentsList);
                }
            };
            if (MGContentsManager.getCachedItemLocked(contentsId) == null) {
                purchaseContentsManager.requestContentsList(contentsId, listener, true);
                return;
            }
            purchaseContentsManager.requestContentsList(contentsId, listener, false);
            return;
        }
        finishDownloadRequest(contentsId, result, info, rightSubContentsList);
    }

    /**
     * Delivers an order-check result to the request, its list item and the download service. If an
     * error dialog is shown, closing it reruns processDownloadConnection with a copy whose
     * showErrorDialog is false, so the rest of the handling happens once, after the dialog.
     */
    private void finishDownloadRequest(final String contentsId, final int result, final DlReqInfo info, List<SubContent> rightSubContentsList) {

        if (info.showErrorDialog) {
            SingleBtnAlertDlgListenerForDLConnectionErrorDlg listener = new SingleBtnAlertDlgListenerForDLConnectionErrorDlg(){
                @Override
                public void onConfirm() {
                    DlReqInfo retryInfo =
                            new DlReqInfo(info.contentsId, info.license, false, info.listener,
                                          info.plan, info.autoDownload, info.keepCache, info.extraInfo);
                    processDownloadConnection(contentsId, result, retryInfo, null);
                }

                @Override
                public void onCancel() {
                    onConfirm();
                }
            };

            boolean dialog = MGDialogManager.showDownloadErrorDialog(context, result, listener);
            if (dialog) {
                return;
            }
        }

        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);

        DlReqInfo info2 = findRequest(contentsId);

        // A failure, or any result for bulk-buying or auto-renewable items, ends the request here.
        // Other successes keep it in reqInfos for the file stage.
        if (result != 0 ||
            (null != item &&
              (MGOnlineContentsListItem.ContentsType.bulk_buying == item.getContentsType() ||
               item.isAutoRenewable()))) {
            if (info2 != null) {
                removeRequest(info2);
            } else {
                synchronized(reqLock) {
                    canceledContentsIds.remove(contentsId);
                }
            }
        }

        // A listener that returns true takes over the result. On failure the item status is still
        // reset and the service is told, unless the content is locked.
        if (null != info.listener &&
            info.listener.onNotify(0, result, contentsId, null, rightSubContentsList)) {
            if(result != 0) {
                if (null != item && !purchaseContentsManager.isContentsLocked(contentsId)) {
                    if (info.autoDownload &&
                        item.isLookinsideDownloading()) {
                        item.flushStatus();
                    }
                    else {
                        item.onDownloadError();
                    }
                    downloadServiceManager.notifyDownloaded(contentsId, result);
                }
            }
            return;
        }

        if (result == 0) {

            if (null != item) {
                item.setRetryCount(0);
            }

            /* キャッシュ情報を消す */
            purchaseContentsManager.clearCacheInfo(contentsId);

            // Bulk-buying and auto-renewable items have no files to fetch here, so only the
            // service is notified.
            if (null != item &&
                (MGOnlineContentsListItem.ContentsType.bulk_buying == item.getContentsType() ||
                 item.isAutoRenewable())) {
                downloadServiceManager.notifyDownloaded(contentsId, result);
                return;
            }

            // An auto download finding the item in look-inside download first stops that download.
            // If cancel returns false, a one-shot observer waits until the item is back in a
            // not-downloaded status, then resets it and starts the full download with priority.
            if (info.autoDownload &&
                null != item &&
                item.isLookinsideDownloading()) {

                item.setSelected(true);

                if (!cancelDownload(contentsId, true)) {
                    // 立ち読みのダウンロードが止まり、未ダウンロード状態になってから本ダウンロードを始める
                    purchaseContentsManager.addObserver(new Observer() {
                        @Override
                        public void update(Observable observable, Object data)
                        {
                            ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo)data;
                            if (observerNotificationInfo.observerType != ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                                return;
                            }
                            if (observerNotificationInfo.contentsStatusInfo.contentsId.equals(item.contentId)
                                    && (observerNotificationInfo.contentsStatusInfo.status == ContentsStatus.NOPURCHASED_NODOWNLOADED
                                            || observerNotificationInfo.contentsStatusInfo.status == ContentsStatus.PURCHASED_AND_NODOWNLOADED)) {
                                purchaseContentsManager.deleteObserver(this);
                                resetForDownloading(item);
                                downloadLicensedContents(contentsId, info, result, true);
                            }
                        }
                    });
                    return;
                }

                // When the service did cancel the look-inside download, the item is reset and the
                // full download is started with priority.
                resetForDownloading(item);
                downloadLicensedContents(contentsId, info, result, true);
            }

            // downloadLicensedContents continues on the background thread. plan.prior decides
            // whether the service starts this content first.
            downloadLicensedContents(contentsId, info, result, info.plan.prior);
            return;
        }

        if (MGConnectionManager.isServiceErrorCode(result))
        {
            scheduleQueueCheck();
        }

        // Code 5 clears the cached flag and the cache info and marks the item failed, without a
        // notice to the download service.
        if (result == 5) {
            if (null != item) {
                item.setCached(false);
                item.onDownloadError();
            }
            /* キャッシュ情報を消す */
            purchaseContentsManager.clearCacheInfo(contentsId);
            return;
        }

        // Code 6 asks for the whole download again while the retry count stays below three. Counts
        // 0 and 1 become 1 and 2 and retry; count 2 becomes 3 and goes on to the failure path.
        // With no item the count is 3 + 1 = 4, so no retry is made.
        if (result == 6) {
            int retryCount = ((null != item) ? item.getRetryCount() : 3) + 1;
            // 3回まで再取得を試みる
            if (retryCount < 3) {
                item.setRetryCount(retryCount);

                requestDownloadInternal(item.contentId, info2.showErrorDialog, info2.listener,
                                        info2.plan, info2.autoDownload, info2.keepCache, info2.extraInfo);
                return;
            }
        }

        /* キャッシュ情報を消す */
        purchaseContentsManager.clearCacheInfo(contentsId);

        // Every other failure resets the retry count. A look-inside auto download gets its status
        // flushed back, other items are marked failed, and then the service is told the result.
        if (null != item) {
            item.setRetryCount(0);
        }

        if (info.autoDownload && null != item && item.isLookinsideDownloading()) {
            item.flushStatus();
        }
        else if (null != item) {
            item.onDownloadError();
        }
        downloadServiceManager.notifyDownloaded(contentsId, result);
    }

    /**
     * Runs on the background HandlerThread. Message 1 is the idle stop signal that postToSubThread
     * pushes ahead with each post.
     */
    class SubThreadHandler extends Handler{
        public SubThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Only the stop signal arrives here; Handler runs posted Runnables itself without
            // calling handleMessage.
            if (message.what != 1) {
                return;
            }
            // 未処理の処理が無ければスレッドを終了する
            synchronized (subThreadLock) {
                // Runnables posted with post() travel in messages whose what is 0, so this check
                // keeps the thread while work is queued. Otherwise the field is cleared under
                // subThreadLock before the looper quits, and the next post starts a new thread.
                if (subThreadHandler.hasMessages(0)) {
                    return;
                }
                Handler handler = subThreadHandler;
                subThreadHandler = null;
                handler.getLooper().quit();
            }
        }
    }

    /**
     * Starts a background-priority HandlerThread on first use. getLooper waits until the started
     * thread has its looper.
     */
    private Handler getSubThreadHandler() {
        synchronized (subThreadLock) {
            if (subThreadHandler == null) {
                HandlerThread thread = new HandlerThread("MGDownloadManager$SubThreadHandler", Process.THREAD_PRIORITY_BACKGROUND);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
                subThreadHandler = new SubThreadHandler(thread.getLooper());
            }
            return subThreadHandler;
        }
    }

    /**
     * Each post moves the stop message ten seconds ahead, so the thread quits only after ten
     * seconds with no new work.
     */
    private void postToSubThread(Runnable runnable) {
        synchronized (subThreadLock) {
            Handler h = getSubThreadHandler();
            h.post(runnable);
            final int WHAT_STOP_SELF = 1;
            final int SELF_STOP_DELAY = 1000 * 10;
            if (h.hasMessages(WHAT_STOP_SELF)) {
                h.removeMessages(WHAT_STOP_SELF);
            }
            h.sendEmptyMessageDelayed(WHAT_STOP_SELF, SELF_STOP_DELAY);
        }
    }

    /**
     * Prepares a licensed content's files on the background thread and then queues the flat
     * license download. A cancel mark set before this runs is consumed and reported as -7. When
     * downloadChecked is false and the jar is already on disk, the jar is only unpacked and
     * imported, and the result is reported directly with no new download.
     */
    public final void downloadLicensedContents(final String contentsId, final DlReqInfo info, final int result, final boolean immediately) {

        postToSubThread(new Runnable() {
            @Override
            public void run() {
                synchronized (reqLock) {
                    if (canceledContentsIds.contains(contentsId)){
                        canceledContentsIds.remove(contentsId);
                        postDownloadResult(contentsId, -7, info, null);
                        return ;
                    }
                }

                // Loads the license that onOrderChecked wrote, in SORT_FULL order.
                MGLicense license =
                    purchaseContentsManager.loadLicense(contentsId, MGContentsManager.LoadLicenseSortMode.SORT_FULL);

                // キャッシュだけ削除する
                if (!info.keepCache) {
                    // With keepCache true the existing content files stay in place.
                    purchaseContentsManager.deleteContents(contentsId,
                                                         MGContentsManager.DeletionTarget.KEEP_LICENSE);
                }

                // With downloadChecked the license files are validated instead of unpacking a jar.
                if (info.plan.downloadChecked) {
                    MGContentsManager.validateLicenseFiles(license, null, fileManager);
                }
                else {
                    // jarが取得済みであれば展開のみ行う
                    if(MGPurchaseContentsManager.hasJarFile(license, fileManager))
                    {
                        // -1000 means the directory lacks space for jarFileSize, and -1001 means
                        // the unzip returned non-zero or threw. The info file is imported in
                        // either case.
                        int errorCode = 0;
                        boolean extracted;
                        if (MGFileManager.hasEnoughSpace(license.directory, license.jarFileSize)) {
                            StringBuilder srcpath = new StringBuilder(license.directory).append(File.separatorChar).append(license.jarFileName);
                            StringBuilder dirpath = new StringBuilder(license.directory).append(File.separatorChar);
                            try{
                                extracted = fileManager.unzipFile(srcpath.toString(), dirpath.toString(),
                                        (MGFileManager.FileCopyNotifycationListener) null) == 0;
                            }catch(IOException e){
                                extracted = false;
                            }
                            if(!extracted)
                            {
                                errorCode = -1001;
                            }
                        } else {
                            extracted = false;
                            errorCode = -1000;
                        }
                        MGContentsManager.importInfoFile(contentsId, fileManager, databaseManager, userId, deviceId, true);
                        purchaseContentsManager.onContentsImported(contentsId);

                        // The merge replaces any request with the same key, so the newest
                        // request's dialog flag decides how the result is shown.
                        DlReqInfo mergedInfo = mergeRequest(info);

                        if (extracted) {
                            // retryOnError true lets this success reach the listener through
                            // notifyDownloadResult.
                            notifyDownloadResult(result, mergedInfo.showErrorDialog, true, contentsId);
                            downloadServiceManager.notifyDownloaded(contentsId, result);
                            return;
                        }
                        notifyDownloadResult(errorCode, mergedInfo.showErrorDialog, true, contentsId);
                        downloadServiceManager.notifyDownloaded(contentsId, errorCode);
                        return;
                    }
                }

                // An obsolete contents info record is deleted before the new download starts.
                ContentsInfo ci = databaseManager.getContentsInfo(contentsId);
                if (null != ci && ci.isObsolete) {
                    databaseManager.deleteContentsInfo(contentsId);
                }

                // The new request is keyed by license.directory with a null contentsId, and
                // immediately becomes the plan's prior flag.
                requestLicenseDownload(license, WHAT_DOWNLOAD_FLAT_LICENSE, info.showErrorDialog, info.listener, new DownloadPlan(info.plan.downloadChecked, info.plan.resetRetry, immediately));
            }
        });
    }

    /**
     * Reset contents list item to downloading state
     */
    private static void resetForDownloading(MGOnlineContentsListItem item) {
        // sortCode is cleared because the per-file observer uses it as the count of finished
        // files.
        item.setSelected(false);
        item.setStatus(ContentsStatus.CONTENTS_DOWNLOADING);
        item.setProgress(0);
        item.setDownloadCount(0);
        item.setSortCode(0);
    }

    /**
     * Public entry point for a content download. It keeps no cache flag and sends no extra info.
     */
    public final void requestDownload(final String contentsId,
                                      final boolean showErrorDialog,
                                      final ConnectionNotifyListener listener,
                                      DownloadPlan plan,
                                      boolean autoDownload) {

        requestDownloadInternal(contentsId, showErrorDialog, listener, plan, autoDownload, false, null);
    }

    /**
     * Adds or replaces the request in reqInfos before posting, so findRequest and the cancel
     * checks already see it when the handler runs the order check.
     */
    final void requestDownloadInternal(final String contentsId,
                                       final boolean showErrorDialog,
                                       final ConnectionNotifyListener listener,
                                       DownloadPlan plan,
                                       boolean autoDownload,
                                       final boolean keepCache,
                                       final String extraInfo)
    {
        DlReqInfo newInfo = mergeRequest(new DlReqInfo(contentsId, /*license*/null, showErrorDialog,
                                                       listener, plan, autoDownload, keepCache, extraInfo));

        dlHandler.sendDelayedMessage(WHAT_CHECK_STARTUP_DOWNLOAD, newInfo);
    }

    /**
     * action is the dlHandler code to run, and it has to be one of the cases that read
     * info.license and info.plan. Merging by license.directory replaces the order-check request
     * for the same content.
     */
    public final void requestLicenseDownload(final MGLicense license, final int action,
                                             final boolean showErrorDialog,
                                             final ConnectionNotifyListener listener,
                                             DownloadPlan plan)
    {
        DlReqInfo newInfo = mergeRequest(new DlReqInfo(/*contentsId*/ null, license, showErrorDialog,
                                                       listener, plan, /*autoDownload*/ false, /*keepCache*/ false, null/*extraInfo*/));
        dlHandler.sendDelayedMessage(action, newInfo);
    }

    /**
     * Returns what the download service answers when asked to start one file download with its
     * last flag false.
     */
    public final boolean isDownloadedFile(String contentsId, String url) {
        return downloadServiceManager.startFileDownload(contentsId, url, false);
    }

    /**
     * Removing the queued WHAT_RETRY first turns repeated failures into one pending retry, timed
     * by the most recent delay.
     */
    private void scheduleConnectionRetry(long delayMillis) {
        dlHandler.removeMessages(WHAT_RETRY);
        dlHandler.sendEmptyMessageDelayed(WHAT_RETRY, delayMillis);
    }

    /** Restarts now the order checks that wait for a retry, as the network observer does when the line returns. */
    public final void resumePendingRequests() {
        scheduleConnectionRetry(0L);
    }

    /**
     * Counts every request in the list, pending or not.
     */
    public final boolean hasPendingRequests() {
        synchronized (reqLock) {
            if (reqInfos != null && !reqInfos.isEmpty()) {
                return true;
            }
            return false;
        }
    }

    /**
     * 同じコンテンツのリクエストがあれば置き換え、無ければ追加する
     */
    private DlReqInfo mergeRequest(DlReqInfo newInfo) {
        // Matches requests by key, contentsId or else license.directory. A request without a match
        // is appended at the end. A priority replacement moves to the front and others keep the
        // old position. Example: list [A, B, C] and a priority request for C gives [C, A, B].
        synchronized (reqLock) {
            for (int i = 0; i < reqInfos.size(); ++i) {
                DlReqInfo info = reqInfos.get(i);
                String reqid = (info.contentsId != null) ?
                                info.contentsId : info.license.directory;
                String newid = (newInfo.contentsId != null) ?
                                newInfo.contentsId : newInfo.license.directory;
                if (reqid.equals(newid)) {
                    reqInfos.remove(i);
                    // Once a request for this key has resetRetry, its replacement keeps it through
                    // a rebuilt plan. The rebuilt request stores the key as contentsId even when
                    // the key came from a license directory.
                    if (info.plan.resetRetry && !newInfo.plan.resetRetry) {
                        newInfo = new DlReqInfo(newid, newInfo.license,
                                newInfo.showErrorDialog, newInfo.listener,
                                new DownloadPlan(newInfo.plan.downloadChecked, newInfo.plan.fbr, true, newInfo.plan.prior),
                                newInfo.autoDownload, newInfo.keepCache, newInfo.extraInfo);
                    }
                    if(newInfo.plan.prior){ ///< 優先リクエストは先頭に置く
                        reqInfos.add(0, newInfo);
                    }else{
                        reqInfos.add(i, newInfo);
                    }
                    return newInfo;
                }
            }
            reqInfos.add(newInfo);
            return newInfo;
        }
    }

    /**
     * Also clears the cancel mark for the same key, so a later request for the content is not
     * taken as canceled.
     */
    private void removeRequest(DlReqInfo req) {
        synchronized (reqLock) {
            reqInfos.remove(req);
            canceledContentsIds.remove((req.contentsId == null) ? req.license.directory : req.contentsId);
        }
    }

    /**
     * Returns the first request whose key equals the id, or null. A request keyed by license
     * directory matches that directory name.
     */
    final DlReqInfo findRequest(String contentsId) {
        synchronized (reqLock) {
            for (DlReqInfo info : reqInfos) {
                String cid = info.contentsId != null ? info.contentsId : info.license.directory;
                if (cid.equals(contentsId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The size is read under reqLock because the background thread and callbacks change the list.
     */
    private int getRequestCount() {
        synchronized (reqLock) {
            return reqInfos.size();
        }
    }

    /**
     * Uses the same key rule as findRequest.
     */
    final boolean hasRequest(String contentsId) {
        synchronized (reqLock) {
            for (DlReqInfo req : reqInfos) {
                String cid = (req.contentsId != null)
                               ? req.contentsId : req.license.directory;
                if (cid.equals(contentsId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True between cancelDownload marking a request that has not started and the point where
     * removeRequest or downloadLicensedContents consumes the mark.
     */
    final boolean isDownloadCanceled(String contentsId) {
        synchronized(reqLock) {
            return canceledContentsIds.contains(contentsId);
        }
    }

    /**
     * Callback of the order check. The answer is dropped if the list item is gone, and -7 is
     * posted if the request was removed meanwhile. Result 0 writes the license bytes to
     * contentsId/license; 4 retries within the remaining time; -5 re-authenticates and retries; 6
     * carries the sub contents; other codes pass through. Results reach processDownloadConnection
     * through postDownloadResult on dlHandler.
     */
    @Override
    public final void onOrderChecked(final int result, final byte[] array, final Date date, final String contentsId, final DlReqInfo info) {

        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (null == item) {
            return;
        }

        DlReqInfo foundReqInfo = findRequest(contentsId);
        if (null == foundReqInfo) {
            postDownloadResult(contentsId, -7, info, null);
            return;
        }

        // Example: a 30000 ms limit with 12000 ms elapsed since checkOrder leaves 18000 ms for the
        // next try. At zero or less, a code 4 answer becomes -3.
        long elapsedTime = System.currentTimeMillis() - checkOrderStartTime;
        final long remainingCheckOrderTimeLimit = checkOrderTimeLimit - elapsedTime;

        int resultCode;
        if (result == 0) {

            // -1000 when the content directory lacks space for the license bytes, -1001 when
            // writing them fails.
            if (!MGFileManager.hasEnoughSpace(contentsId, array.length)) {
                resultCode = -1000;
            } else {
                StringBuilder path = new StringBuilder(contentsId).append(File.separatorChar).append("license");
                boolean success;

                try {
                    success = MGFileManager.writeBytesToFile(array, path.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }

                if (!success) {
                    resultCode = -1001;
                } else {
                    MGLicense license = purchaseContentsManager.loadLicense(item.contentId, MGContentsManager.LoadLicenseSortMode.NONE);

                    resultCode = result;
                    // For ordinary items the written license must load and its directory must
                    // equal the item's content id; otherwise the code is -14. The date update
                    // below still runs in that case.
                    if ((MGOnlineContentsListItem.ContentsType.bulk_buying != item.getContentsType())
                        && !item.isAutoRenewable()
                        && (null == license
                            || (null != license &&
                                 !license.directory.equals(item.contentId)))) {

                        resultCode = -14;
                        Log.e("PUBLIS", "MGDownloadManager:OnCheckOrderConnection::error end. contents info"
                                + " is illegal!!");
                    }
                    // The license date is updated only while the item is downloading or waiting for the notice,
                    // or for an auto download during look-inside, and only with a non-null date.
                    if (item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                        @Override
                        public boolean check(MGOnlineContentsListItem item) {
                            return item.isDownloading()
                                   || item.isDownloadNotifyWaiting()
                                   || ((item.isLookinsideDownloading() || item.isLookinsideNotifyWaiting())
                                       && info.autoDownload);
                        }
                    }) && date != null) {
                        purchaseContentsManager.updateLicenseDate(contentsId, date);
                    }
                }
            }
        } else if (4 == result) {
            // 制限時間内であれば発注確認を再試行する
            if (retryEnabled &&
                    0 < remainingCheckOrderTimeLimit) {
                // The retry goes through dlHandler with isRetry true. checkOrder then restarts the
                // clock with the remaining time as its new limit.
                final boolean retry = retryEnabled;

                dlHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkOrder(contentsId, retry, remainingCheckOrderTimeLimit, true, info);
                    }
                });
                return;
            }
            resultCode = -3;
        } else if (-5 == result) {
            // 認証し直してから発注確認を再試行する
            accountManager.enqueueAuth(null, null, new MGAccountManager.AccountManagerAuthListener() {
                @Override
                public void onAuthResult(boolean success, int authResult, String errorCode) {
                    // A successful auth reruns checkOrder with the remaining time. A failure maps
                    // error code 010 to -17 and anything else, a null code included, to -5.
                    if (success) {
                        checkOrder(contentsId, retryEnabled, remainingCheckOrderTimeLimit, true, info);
                        return;
                    }
                    int code = (errorCode == null ? "L08" : errorCode).equals("010") ? -17 : -5;
                    processDownloadConnection(contentsId, code, info, null);
                }

                @Override
                public boolean onAuthError(int errorResult, String errorCode) {
                    return false;
                }
            });
            return;
        } else if (6 == result) {
            new ArrayList<SubContent>();
            // Code 6 carries the sub-content list parsed from the response body, which is null
            // when the body is missing or unreadable.
            postDownloadResult(contentsId, result, info, parseSubContents(array));
            return;
        } else {
            resultCode = result;
        }

        postDownloadResult(contentsId, resultCode, info, null);
    }

    /**
     * Parses the bytes, in the platform's default charset, as a JSON array of pairs [productId,
     * cid]. Null input or any parse or type error returns null, and an empty array gives an empty
     * list. Example: [["p1","c1"]] gives one SubContent(p1, c1).
     */
    public static List<SubContent> parseSubContents(byte[] array) {
        if (null == array) {
            return null;
        }
        // [productId, cid]
        ArrayList<SubContent> contentsIds = new ArrayList<SubContent>();

        JSONArray json;
        try {
            json = new JSONArray(new String(array));
            for (int i = 0; i < json.length(); ++i) {
                JSONArray content = (JSONArray) json.get(i);
                String productId = content.getString(0);
                String cid = content.getString(1);
                contentsIds.add(new SubContent(productId, cid));
            }
            return contentsIds;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Moves processDownloadConnection onto the dlHandler thread, so results from callbacks and the
     * background thread run in order with the handler's messages.
     */
    private void postDownloadResult(final String contentsId, final int resultCode, final DlReqInfo info, final List<SubContent> subContents) {
        dlHandler.post(new Runnable() {
            @Override
            public void run() {
                processDownloadConnection(contentsId, resultCode, info, subContents);
            }
        });
    }

    /**
     * True when either info json file exists in the content directory; failing that, when the
     * database holds a contents info record. A null id gives false.
     */
    public final boolean isContentDownloaded(String contentsId) {

        if(contentsId == null){
            return false;
        }

        String lookInsideFilePathComp = new String(contentsId + File.separatorChar + "info_1_0_0.json");
        String iBunkoFilePathComp = new String(contentsId + File.separatorChar + "aozora_info_1_0_0.json");
        if (!fileManager.existsFile(lookInsideFilePathComp)
             && !fileManager.existsFile(iBunkoFilePathComp)) {
            return databaseManager.getContentsInfo(contentsId) != null;
        }
        return true;
    }

    /**
     * A null item counts as not downloaded.
     */
    public final boolean isItemDownloaded(MGOnlineContentsListItem item) {
        if(item == null){
            return false;
        }
        return isContentDownloaded(item.contentId);
    }

    /**
     * Returns what downloadServiceManager.isDownloaded says for the id.
     */
    public final boolean isDownloadBlockedById(String id) {
        return downloadServiceManager.isDownloaded(id);
    }

    /**
     * ダウンロードキューの中で優先度が最も高いコンテンツのダウンロードを先に行う
     */
    public final void switchDownloadingOrder(final String finished_item_contentsid)
    {
        // With one request or none there is nothing to reorder.
        if(1 >= getRequestCount()){
            return;
        }

        // The first pass finds the highest priority among requests that have a license. A maximum
        // of 0 stops here; -1, meaning no licensed request, finds no target in the second pass.
        final int maxstatus = MGPurchaseContentsManager.runContentsListOperation(
                new MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(List<MGOnlineContentsListItem> list) {
                        synchronized (reqLock) {
                            int dlstatus = -1;
                            for (DlReqInfo req : reqInfos)
                            {
                                int curdlstatus = getDownloadPriority(req);
                                if (null != req.license && curdlstatus > dlstatus)
                                    dlstatus = curdlstatus;
                            }
                            return dlstatus;
                        }
                    }
                });
        if (0 == maxstatus) {
            return;
        }

        final DlReqInfo[] info = new DlReqInfo[1];
        // The second pass takes the first request with that priority and promotes it only if the
        // service still has it queued. If that first match is not queued, no other request is
        // tried.
        MGPurchaseContentsManager.runContentsListOperation(
                new MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(List<MGOnlineContentsListItem> list) {
                        synchronized (reqLock) {
                            for (DlReqInfo req : reqInfos) {
                                if (null != req.license && maxstatus == getDownloadPriority(req)) {
                                    if (downloadServiceManager.isDownloadQueued(req.license.directory)) {
                                        info[0] = req;
                                        return 0;
                                    }
                                    return 1;
                                }
                            }
                            return 1;
                        }
                    }
                });
        DlReqInfo target = info[0];
        // The target is skipped when it is the content whose download has just finished.
        if (null != target
            && (null == finished_item_contentsid || null == target.license
                || !finished_item_contentsid.equals(target.license.directory))) {
            if(target.plan.downloadChecked){
                downloadServiceManager.requestDownloadWithProgress(target.license, target.plan.resetRetry, true);
                return;
            }
            downloadServiceManager.requestDownload(target.license, target.plan.resetRetry, true);
        }
    }

    /**
     * ダウンロードの優先度を返す（閲覧中:4、立ち読みDL中:3、DL中:2、立ち読みプログレッシブDL中:1、その他:0）
     */
    private int getDownloadPriority(DlReqInfo req) {
        // A request without a license, or whose list item is gone, counts as 0. The download
        // states count as 2 only when the item shows neither read button.
        if (null != req && null != req.license) {
            MGOnlineContentsListItem m = MGContentsManager.getOnlineItem(req.license.directory);
            if (null == m) {
                return 0;
            }
            return m.computeStatusInt(new MGOnlineContentsListItem.ContentsStatusCheckableRetInt() {
                @Override
                public int computeInt(MGOnlineContentsListItem m) {
                    if (purchaseContentsManager.getCurrentContentsInfo() != null
                        && purchaseContentsManager.getCurrentContentsInfo().contentId.equals(m.contentId))
                        return 4;
                    if (m.getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
                        || m.getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
                        || m.getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADING) {
                        return 3;
                    }
                    if ((m.getStatus() == ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                        || m.getStatus() == ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
                        || m.getStatus() == ContentsStatus.CONTENTS_DOWNLOADING)
                        && !m.isSecondaryReadButton()
                        && !m.isReadButton()) {
                        return 2;
                    }
                    if (m.getStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
        return 0;
    }

    /**
     * Promotes one content at once, whatever its priority. With at most one request it reports
     * success without a call; it reports failure when the content has no licensed request or is
     * marked canceled.
     */
    public final boolean changeDownloadingOrderForce(String contentsId) {
        if (1 >= getRequestCount()) {
            return true;
        }
        DlReqInfo info = findRequest(contentsId);
        if (null != info && null != info.license) {
            if (isDownloadCanceled(contentsId)) {
                Log.w("PUBLIS", "MGDownloadManager:changeDownloadingOrderForce contentsId:" + contentsId + " isDownloadCanceled");
                return false;
            }else if(info.plan.downloadChecked){
                downloadServiceManager.requestDownloadWithProgress(info.license, info.plan.resetRetry, true);
            }else{
                downloadServiceManager.requestDownload(info.license, info.plan.resetRetry, true);
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * A missing list item counts as blocked; otherwise status mask 135 decides.
     */
    public static boolean isDownloadBlocked(String contentsId) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (null == item) {
            return true;
        }
        if (item.matchesStatusMask(135)) {
            return true;
        }
        return false;
    }
}
