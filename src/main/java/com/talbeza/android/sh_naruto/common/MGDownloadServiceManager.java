/*
 * Coordinates download requests between the app and a separately running download service reached
 * through a bound Binder interface, and reports progress to java.util.Observable observers.
 * Request methods post an initial progress notification, start and bind the service, count the
 * request in pendingCount and either call the service at once or, while no binder is held, hand
 * the request to a background queue thread that waits for the bind to finish. The service reports
 * back through downloadCallback, whose methods update the pending-file list, contents items and
 * the count, and stop the service once the count reaches zero. stateLock guards the binder and the
 * count, listLock guards the pending-file list, and every observer notification is delivered in
 * submission order on one low-priority executor thread.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_naruto.IMGDownloadManager;
import com.talbeza.android.sh_naruto.IMGDownloadService;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.util.CompressUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MGDownloadServiceManager extends Observable implements ServiceConnection {
    private final Context context;
    private final String userId;
    private final String appId;

    /**
     * Binder proxy to the service; null until onServiceConnected accepts a binder and null again
     * after unbindDownloadService, so callers that may run unbound check it for null under
     * stateLock.
     */
    public IMGDownloadService downloadService;
    public final Object stateLock = new Object();
    /**
     * Set when a request is queued before a binder is available; the queue thread polls it, and
     * onServiceConnected stores a binder only while it is set, then clears it.
     */
    private volatile boolean bindPending = false;

    /**
     * Number of requests sent or queued but not yet settled. It is raised per request, lowered by
     * error handling and by the finish callback, and replaced outright by updateDownloadingStatus.
     * At zero the service is stopped or unbound, and notifications report finished.
     */
    public int pendingCount = 0;
    /**
     * Its pendingContentsIds list holds keys made of a content ID followed by a file name, so "c1"
     * and "p1.jpg" give "c1p1.jpg"; the list is guarded by listLock.
     */
    private final ObserverNotificationInfo.DownloadServiceInfo downloadInfo;

    public MGContentsManager contentsManager = null;
    public MGDatabaseManager databaseManager = null;
    public MGFileManager fileManager = null;
    /**
     * Item of the last progress-style request. It decides in bindDownloadService whether the
     * service starts in the foreground, and it is cleared when a download ends with progress 0.
     */
    private MGOnlineContentsListItem currentItem;

    private Intent serviceIntent = null;

    /**
     * Worker that drains queued requests; null whenever no worker is running.
     */
    private MGDownloadServiceManager.DlServiceReqThread requestThread = null;

    /**
     * One queued request. license.directory identifies the content, so a newer request for the
     * same directory replaces an older one in the queue.
     */
    class DlReqParam {
        private final MGContentsManager.MGLicense license;
        private final int reqType;
        private final boolean notifyUser;
        private final boolean resumeFlag;

        DlReqParam(MGContentsManager.MGLicense license, int reqType, boolean notifyUser, boolean resumeFlag) {
            this.license = license;
            this.reqType = reqType;
            this.notifyUser = notifyUser;
            this.resumeFlag = resumeFlag;
        }
    }

    /**
     * Runs queued requests one at a time, oldest first, once the bind has completed.
     */
    class DlServiceReqThread extends Thread {
        /**
         * Guards requests; queueDownloadRequest adds to the list under this lock while this thread
         * reads from it and removes from it.
         */
        final Object lock = new Object();
        final ArrayList<DlReqParam> requests = new ArrayList<>();

        @Override
        public void run() {
            // The first peek cannot be null, because the thread is started only after its first
            // request is added. A request stays in the list until it has run, so isQueueEmpty
            // still counts it while it executes.
            do {
                MGDownloadServiceManager.DlReqParam param = this.peekRequest();
                // Sleeps in 100 ms steps for as long as bindPending stays set; only
                // onServiceConnected clears it.
                while (bindPending) {
                    try {
                        Thread.sleep(100);    // サービスのバインド完了を待つ
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Pair<String, Integer> titleAndReqType;
                MGOnlineContentsListItem item;
                switch (param.reqType) {
                    case REQTYPE_DOWNLOAD:
                        // Same steps as the direct path in requestDownload: mark the item, build a
                        // title and type, then start by title.
                        item = MGContentsManager.getOnlineItem(param.license.directory);
                        if (item != null) {
                            item.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                        }
                        titleAndReqType = buildTitleAndType(item);
                        startDownloadContentByTitle(
                                param.license, param.resumeFlag, param.notifyUser,
                                titleAndReqType.first, titleAndReqType.second);
                        break;

                    case REQTYPE_DOWNLOAD_PROGRESS:
                        item = MGContentsManager.getOnlineItem(param.license.directory);
                        // A missing item leaves the pair null, which startDownloadContent treats
                        // as a failed download.
                        titleAndReqType = (item != null) ? buildTitleAndType(item) : null;
                        startDownloadContent(param.license, param.resumeFlag, param.notifyUser, titleAndReqType);
                        break;

                    case REQTYPE_UPDATE_STATUS:
                        updateDownloadingStatus();
                        break;
                }

                // リクエスト処理完了
                synchronized (lock) {
                    // DlReqParam does not override equals, so this removes by identity. If
                    // queueDownloadRequest replaced this entry with a newer one for the same
                    // directory while it ran, the newer one stays and runs on the next pass.
                    requests.remove(param);
                }
            } while (!this.isQueueEmpty());

            // Clears the field so the next queueDownloadRequest starts a fresh thread.
            clearRequestThread();
        }

        private MGDownloadServiceManager.DlReqParam peekRequest() {
            synchronized (lock) {
                MGDownloadServiceManager.DlReqParam ret = null;
                if (requests.size() > 0) {
                    ret = requests.get(0);
                }
                return ret;
            }
        }

        private boolean isQueueEmpty() {
            synchronized (lock) {
                return (requests.size() <= 0);
            }
        }
    }

    /**
     * Guards downloadInfo.pendingContentsIds. The callback methods take it on their own, and
     * startFileDownload takes it while already holding stateLock.
     */
    private final Object listLock = new Object();

    /**
     * File name accepted by the last startFileDownload call. A repeat request for the same name is
     * refused while it is stored, and it is reset to empty when the service says the file is not
     * downloaded.
     */
    public volatile String currentFile = "";

    /**
     * Content whose lump-purchase step last ran in the progress callback; cleared when that
     * content finishes.
     */
    private volatile String currentCid = "";

    /**
     * A single thread, so submitted tasks run one after another in submission order; notifications
     * and the pending-count checks queued by the callbacks never overlap and keep their relative
     * order.
     */
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });

    /**
     * Only stores the arguments and builds the service intent; nothing is started or bound until
     * bindDownloadService runs.
     */
    public MGDownloadServiceManager(Context context, String userId, String appId) {
        this.context = context;
        this.userId = userId;
        this.appId = appId;
        serviceIntent = new Intent(this.context, MGDownloadService.class);
        downloadInfo = new ObserverNotificationInfo.DownloadServiceInfo();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // サービスが切斷された時に呼び出される。
        // ここでは何も処理しない。
    }

    /**
     * A binder that arrives while no request is queued is ignored, and downloadService stays
     * unchanged.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder onBind) {
        // サービスが取得された
        // スレッドセーフ。
        if (bindPending) {
            synchronized (stateLock) {
                this.downloadService = IMGDownloadService.Stub.asInterface(onBind);
            }
            bindPending = false;
        }
    }

    /**
     * Starts the service before binding, so it keeps running after an unbind until stopService is
     * called. On Android O and later, a non-bundled current item makes it a foreground start. If
     * the start throws IllegalStateException, the bind is skipped as well.
     */
    public final void bindDownloadService() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentItem != null && !currentItem.bundled) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException ise) {
            // サービスを開始できない状態では何もしない
        }
    }

    /**
     * requestDownload does not update currentItem, so the foreground decision in
     * bindDownloadService uses whatever an earlier progress request left there.
     */
    final void requestDownload(MGContentsManager.MGLicense license, boolean needsUserConfirmation, boolean isContentsLookInside) {
        // ダウンロードをリクエストする。
        notifyDownloading(license.directory, 0);

        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(license.directory);
        if (item != null) {
            item.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
        }

        // タイトルと要求種別を取得する
        Pair<String, Integer> titleAndType = buildTitleAndType(item);

        // Holding stateLock across the bind and the null check keeps onServiceConnected from
        // storing a binder in between. If no binder is held yet, the request goes to the queue
        // thread, which runs it after the bind completes.
        synchronized (stateLock) {
            bindDownloadService();

            incrementPending();
            if (downloadService == null) {
                // needsUserConfirmation is stored as notifyUser and isContentsLookInside as
                // resumeFlag; the queue thread passes them back in the same positions as the
                // direct call below.
                queueDownloadRequest(REQTYPE_DOWNLOAD, license, needsUserConfirmation, isContentsLookInside);
            } else {
                startDownloadContentByTitle(license, isContentsLookInside, needsUserConfirmation, titleAndType.first, titleAndType.second);
            }
        }
    }

    /**
     * Like requestDownload, but it starts from the share of files already present, and it sends
     * the file list to the service instead of the jar name and size.
     */
    final void requestDownloadWithProgress(MGContentsManager.MGLicense license, boolean needsUserConfirmation, boolean isContentsLookInside) {
        // ダウンロードをリクエストする。
        int progressRate = 0;
        // Progress is the percentage of files not in removedFiles: for 4 files with 1 removed, (1
        // - 1/4) * 100 gives 75. Equal sizes, including both empty, leave it at 0 without
        // dividing.
        if (license.files.size() != license.removedFiles.size()) {
            progressRate = (int)((1 - (float)license.removedFiles.size() / license.files.size()) * 100);
        }
        notifyDownloading(license.directory, progressRate);

        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(license.directory);
        Pair<String, Integer> titleAndType = null;
        if (item != null) {
            item.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
            titleAndType = buildTitleAndType(item);
        }
        // Stored before binding so that bindDownloadService can choose a foreground start for this
        // item; null when the item is not found.
        currentItem = item;

        synchronized (stateLock) {
            bindDownloadService();

            incrementPending();
            if (downloadService == null) {
                queueDownloadRequest(REQTYPE_DOWNLOAD_PROGRESS, license, needsUserConfirmation, isContentsLookInside);
            } else {
                // titleAndType may be null here; startDownloadContent then counts the request as
                // failed.
                startDownloadContent(license, isContentsLookInside, needsUserConfirmation, titleAndType);
            }
        }
    }

    /**
     * Returns -1 when there is no binder or the remote call fails; otherwise it returns the result
     * of the service's queueDownload call.
     */
    final int cancelDownload(String contentId, boolean isNotifyError) {
        // ダウンロードキャンセル
        int result;
        synchronized (stateLock) {
            if (downloadService == null) {
                Log.e("PUBLIS", "MGDownloadServiceManager:cancelDownload end binder=null cid=" + contentId + ", ret=" + String.valueOf(-1));
                return -1;
            }
            try {
                result = downloadService.queueDownload(contentId, isNotifyError);

            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "MGDownloadServiceManager:cancelDownload receive exception error cid=" + contentId);
                return -1;
            }

            // pendingCount is not changed here, so the service is stopped only if the count was
            // already zero.
            if (pendingCount == 0) {
                stopDownloadService();
            }
            return result;
        }
    }

    /**
     * Returns true when the file is waiting in the pending list or the service confirms it through
     * isDownloadedTo. Returns false for a null name, when there is no binder, when nothing is
     * pending, or for a name equal to currentFile.
     */
    public final boolean startFileDownload(String cid, String fname, boolean overwrite) {

        if (fname == null) {
            return false;
        }

        synchronized (stateLock) {
            if (downloadService == null || pendingCount == 0) {
                return false;
            }

            // Unless overwrite is set, keeps only the part after the last occurrence of character
            // code 47.
            int pos = fname.lastIndexOf(47);
            if (pos != -1 && !overwrite) {
                fname = fname.substring(pos + 1);
            }

            if (currentFile.equals(fname)) {
                return false;
            }
            // Set before the lookups and kept when the answer is true, so an immediate repeat for
            // the same name returns false.
            currentFile = fname;

            synchronized (listLock) {
                Iterator iterator = downloadInfo.pendingContentsIds.iterator();

                while(iterator.hasNext()) {
                    // Substring match on the content ID plus the name: with cid "c1" and name
                    // "p1.jpg", any key containing "c1p1.jpg" counts.
                    if (((String)iterator.next()).contains(cid + fname)) {
                        return true;
                    }
                }
            }

            boolean result = false;
            try {
                result = downloadService.isDownloadedTo(cid, fname);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                // Clears the claim when the service answers false or the call throws, so the same
                // name can be asked for again.
                if (!result) {
                    currentFile = "";
                }
            }
            return result;
        }
    }

    /**
     * Runs inside a write operation on the contents list. It asks the service for the number of
     * pending downloads and the IDs of active ones, passing downloadCallback for later reports,
     * and the number replaces pendingCount. It expects a bound service.
     */
    public final void updateDownloadingStatus() {
        MGContentsManager.runContentsListOperationWrite(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> list) {
                synchronized (stateLock) {
                    List<String> activities = new ArrayList<>();
                    try {
                        MGDownloadServiceManager.this.pendingCount = MGDownloadServiceManager.this.downloadService.collectPendingUrls(downloadCallback, activities);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        MGDownloadServiceManager.this.pendingCount = 0;
                    }

                    // A zero count only unbinds; the service itself is not stopped here.
                    if (MGDownloadServiceManager.this.pendingCount == 0) {
                        unbindDownloadService();
                    } else {
                        // Each reported ID that matches an online item gets the
                        // download-notification event, so the item's status follows the service.
                        for(int i = 0; i < activities.size(); ++i) {
                            String activity = activities.get(i);
                            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(activity);
                            if (item != null) {
                                item.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                            }
                        }
                    }
                    return 0;
                }
            }
        });
    }

    /**
     * Queues a stop of the service for when nothing is pending, then posts a downloaded
     * notification with the value -2. The executor runs both in that order.
     */
    private void onDownloadFailed(final String contentId) {
        this.callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (pendingCount == 0) {
                        stopDownloadService();
                    }
                }
            }
        });
        this.notifyDownloaded(contentId, -2);
    }

    /**
     * Same as onDownloadFailed, but the notification carries -11.
     */
    private void onDownloadRejected(final String contentId) {
        this.callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (pendingCount == 0) {
                        stopDownloadService();
                    }
                }
            }
        });
        this.notifyDownloaded(contentId, -11);
    }

    /**
     * Sends the file list to the service through saveImage. A null title/type pair counts as a
     * failure: the request is uncounted and a failure notification is posted.
     */
    private void startDownloadContent(MGContentsManager.MGLicense license, boolean watchAhead, boolean notifyError, Pair<String, Integer> titleAndType) {
        if (titleAndType == null) {
            Log.w("PUBLIS", "MGDownloadServiceManager:startDownloadContent titleAndReqType is null");
            this.decrementPending();
            this.onDownloadFailed(license.directory);
            return;
        }

        String title = titleAndType.first;
        int reqType = titleAndType.second;
        int runNum = 0;
        // Computed before resetFiles, from the sizes as they were then: 4 files with 1 removed
        // give 3.
        int count = license.files.size() - license.removedFiles.size();
        license.resetFiles();
        // Read after resetFiles, so it counts removedFiles as that call leaves them.
        runNum = license.removedFiles.size();

        // The list becomes compressed bytes before resetRemovedFiles runs; the bytes are null if
        // serialization failed.
        byte[] fileList = serializeFileList(license.removedFiles);
        license.resetRemovedFiles();

        // Every returned code is settled by handleDownloadError. A RemoteException uncounts the
        // request and reports it as failed.
        synchronized (stateLock) {
            try {
                int errorCode = downloadService.saveImage(
                        license.urlPrefix, fileList, runNum,
                        license.directory, title, watchAhead, downloadCallback,
                        notifyError, count, reqType);
                handleDownloadError(errorCode, license);

            } catch (RemoteException e) {
                e.printStackTrace();
                this.decrementPending();
                this.onDownloadFailed(license.directory);
            }
        }
    }

    /**
     * Asks the service to fetch the content by jar file name and size. Both file lists are reset
     * first, and nothing is serialized.
     */
    private void startDownloadContentByTitle(MGContentsManager.MGLicense license, boolean watchAhead, boolean notifyError, String title, int reqType) {
        license.resetFiles();
        license.resetRemovedFiles();

        synchronized (stateLock) {
            try {
                int errorCode = downloadService.startDownload(
                        license.urlPrefix, license.jarFileName,
                        license.jarFileSize, license.directory, title, watchAhead,
                        downloadCallback, notifyError, reqType);
                handleDownloadError(errorCode, license);

            } catch (RemoteException e) {
                e.printStackTrace();
                this.decrementPending();
                this.onDownloadFailed(license.directory);
            }
        }
    }

    /**
     * Maps the service's start result to bookkeeping. Codes 1, 2 and 5 only uncount the request.
     * Codes 3, 9 and 10 uncount it and report a failure. Code 6 uncounts it and reports a
     * rejection. Code 8 reports a rejection but leaves the request counted. Any other code, such
     * as 0, changes nothing here.
     */
    private void handleDownloadError(int errorCode, MGContentsManager.MGLicense license) {
        if (errorCode == 1 || errorCode == 2 || errorCode == 5) {
            this.decrementPending();
        } else if (errorCode != 3 && errorCode != 10 && errorCode != 9) {
            if (errorCode == 6) {
                this.decrementPending();
                this.onDownloadRejected(license.directory);
            } else if (errorCode == 8) {
                this.onDownloadRejected(license.directory);
            }
        } else {
            this.decrementPending();
            this.onDownloadFailed(license.directory);
        }
    }

    /**
     * Binder callback object handed to the service. Its methods are entered through Binder calls,
     * so they push item updates and notifications to callbackExecutor and guard the pending list
     * with listLock.
     */
    private final IMGDownloadManager.Stub downloadCallback = new IMGDownloadManager.Stub() {
        @Override
        public final void startDownload(String contentId, int result, int page, String fname) throws RemoteException {
            synchronized (listLock) {
                MGDownloadServiceManager.this.downloadInfo.pendingContentsIds.remove(contentId + fname);
                if (result == 0) {
                    ObserverNotificationInfo info = new ObserverNotificationInfo();
                    info.observerType = ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER;
                    info.downloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
                    info.downloadingInfo.notifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE;
                    info.downloadingInfo.contentsId = contentId;
                    info.downloadingInfo.pageIndex = page;
                    info.downloadingInfo.fileName = fname;
                    info.downloadingInfo.pageCount = result;
                    MGDownloadServiceManager.this.postObserverNotification(info);
                }
            }
        }

        @Override
        public final void enqueueDownload(final String contentId, final int progressRate, String unused) throws RemoteException {
            // ダウンロード終了
            if (progressRate == 0) {
                // 都度バックグラウンドでdbにinfoを登録する
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        MGContentsManager.importInfoFile(contentId, fileManager, databaseManager, userId, appId, true);
                        contentsManager.refreshContentsPermission(contentId);
                    }
                });
                notifyDownloading(contentId, 100);
                currentItem = null;
            } else if (-11 == progressRate) {
                // ダウンロード終了の通知だけを行う
                notifyDownloaded(contentId, progressRate);
                return;
            }
            synchronized (listLock) {
                // Keys begin with the content ID, so startsWith drops every file of this content;
                // i-- keeps the index on the element that slid into the removed slot.
                for (int i = 0; i < downloadInfo.pendingContentsIds.size(); i++) {
                    if (downloadInfo.pendingContentsIds.get(i).startsWith(contentId)) {
                        downloadInfo.pendingContentsIds.remove(i);
                        i--;
                    }
                }
            }
            // Queued after the import task and the progress-100 notification but before the
            // downloaded notification, so that notification's finished flag sees the lowered
            // count.
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (stateLock) {
                        decrementPending();
                        if (pendingCount == 0) {
                            stopDownloadService();
                        }
                    }
                }
            });
            notifyDownloaded(contentId, progressRate);
            // Clearing currentCid lets the lump-purchase step in cancelDownload run again if this
            // content reports progress later.
            if (currentCid.equals(contentId)) {
                currentCid = "";
            }
        }

        @Override
        public final void pauseDownload(final String contentId, int position, String fname) throws RemoteException {
            // ダウンローダが動いている
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                    if (item != null && item.getStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING) {
                        item.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                    }
                }
            });
            synchronized (listLock) {
                // The duplicate check keeps one key per file, so repeated start reports for the
                // same file do not pile up.
                boolean flag = true;
                for (String pendingId : downloadInfo.pendingContentsIds) {
                    if (pendingId.equals(contentId + fname)) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    downloadInfo.pendingContentsIds.add(contentId + fname);
                }
                ObserverNotificationInfo info = new ObserverNotificationInfo();
                info.observerType = ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER;
                info.downloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
                info.downloadingInfo.notifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE;
                info.downloadingInfo.pageIndex = position;
                info.downloadingInfo.fileName = fname;
                info.downloadingInfo.contentsId = contentId;
                postObserverNotification(info);
            }
        }

        @Override
        public final void cancelDownload(final String contentId, final int downloadRatio) throws RemoteException {
            // ダウンローダが動いている
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                    if (item != null) {
                        item.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);

                        contentsManager.updateContentProgress(contentId, downloadRatio);

                        // Runs the lump-purchase step once per content while that content stays in
                        // currentCid. The cast requires contentsManager to be an
                        // MGPurchaseContentsManager; otherwise it throws ClassCastException on the
                        // executor thread.
                        if(!currentCid.equals(contentId)){
                            ((MGPurchaseContentsManager)contentsManager).runLumpPurchaseContentsIfNeeded(contentId);
                            currentCid = contentId;
                        }
                    }
                }
            });
            notifyDownloading(contentId, downloadRatio);
        }
    };

    /**
     * Progress notifications carry the percentage in pageIndex and no file name.
     */
    private void notifyDownloading(String cid, int prog) {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER;
        info.downloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
        info.downloadingInfo.notifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING;
        info.downloadingInfo.contentsId = cid;
        info.downloadingInfo.pageIndex = prog;
        info.downloadingInfo.fileName = null;
        this.postObserverNotification(info);
    }

    /**
     * The result value, such as -2 or -11 from the failure paths, travels in pageCount.
     */
    final void notifyDownloaded(String cid, int fcount) {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER;
        info.downloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
        info.downloadingInfo.notifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
        info.downloadingInfo.contentsId = cid;
        info.downloadingInfo.pageCount = fcount;
        this.postObserverNotification(info);
    }

    /**
     * Observers are called on the executor thread, not the caller's. The finished flag is computed
     * when the task runs, under stateLock, from pendingCount at that moment. setChanged is needed
     * because Observable.notifyObservers does nothing unless the changed flag is set.
     */
    private void postObserverNotification(final ObserverNotificationInfo info) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    info.downloadingInfo.finished = (pendingCount == 0);
                }
                setChanged();
                notifyObservers(info);
            }
        });
    }

    /**
     * Does nothing without a binder. The reference is dropped after unbinding, so later calls see
     * the service as unavailable.
     */
    private void unbindDownloadService() {
        synchronized (stateLock) {
            if (downloadService == null) {
                return;
            }
            context.unbindService(this);
            this.downloadService = null;
        }
    }

    /**
     * Unbinds first, then stops; a started service keeps running after an unbind until stopService
     * is called.
     */
    private void stopDownloadService() {
        synchronized (stateLock) {
            unbindDownloadService();
            context.stopService(serviceIntent);
        }
    }

    /**
     * Synchronized on the manager itself, the same monitor clearRequestThread uses, so creating
     * and clearing requestThread do not interleave. bindPending is set before the request is
     * added, so the worker waits for the bind the caller started.
     */
    public final synchronized void queueDownloadRequest(int reqType, MGContentsManager.MGLicense license, boolean notifyUser, boolean resumeFlag) {
        // ひとつのスレッドでキュー＆リクエストする
        boolean needStartThread = false;
        bindPending = true;
        if (requestThread == null) {
            requestThread = new DlServiceReqThread();
            needStartThread = true;
        }
        DlReqParam param = new DlReqParam(license, reqType, notifyUser, resumeFlag);
        synchronized (requestThread.lock) {
            // 同じコンテンツの要求があれば置き換え、なければ末尾に追加する
            boolean replaced = false;
            // With requests for directories A then B queued, a new request for A takes A's slot,
            // and B still runs after it.
            for (int i = 0; i < requestThread.requests.size(); i++) {
                if (requestThread.requests.get(i).license.directory.equals(param.license.directory)) {
                    requestThread.requests.remove(i);
                    requestThread.requests.add(i, param);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                requestThread.requests.add(param);
            }
        }
        if (needStartThread) {
            requestThread.start();
        }
    }

    private synchronized void clearRequestThread() {
        requestThread = null;
    }

    /**
     * Returns the answer of the service's cancelDownload call for the content; false when there is
     * no binder or the call fails.
     */
    public final boolean isDownloaded(final String contentId) {
        synchronized (stateLock) {
            if (downloadService == null) {
                return false;
            }
            try {
                return downloadService.cancelDownload(contentId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns the service's isDownloading answer; false when there is no binder or the call fails.
     */
    public final boolean isDownloadQueued(final String contentId) {
        synchronized (stateLock) {
            if (downloadService == null) {
                return false;
            }
            try {
                return downloadService.isDownloading(contentId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Writes the list with Java serialization and compresses the bytes with CompressUtils. Returns
     * null on any IOException, including items that are not serializable. The stream is closed
     * whenever it was opened.
     */
    private static byte[] serializeFileList(ArrayList<MGContentsManager.MGDLFileItem> files) {
        ObjectOutputStream oos = null;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(b);
            oos.writeObject(files);
            oos.flush();

            return CompressUtils.compress(b.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * No lower bound is enforced, so the count is not clamped at zero.
     */
    private void decrementPending() {
        pendingCount--;
    }

    private void incrementPending() {
        pendingCount++;
    }

    /**
     * Without an item, the title is the generic contents label and the type is normal. An item
     * whose status matches mask 24 gets its name plus the look-inside suffix and the look-inside
     * type; any other item gets just its name.
     */
    private Pair<String, Integer> buildTitleAndType(MGOnlineContentsListItem item) {
        String title = context.getString(R.string.MGV_DLSV_LABEL_CONTENTS);
        int reqType = REQTYPE_DOWNLOAD_NORMAL;

        if (item != null) {

            if (item.matchesStatusMask(24)) {
                title = item.getName() + context.getString(R.string.title_additional_string_lookinside);
                reqType = REQTYPE_DOWNLOAD_LOOK_INSIDE;
            } else {
                title = item.getName();
            }

        }

        return new Pair<>(title, reqType);
    }

    /**
     * Kinds of queued work for the request thread, used only in DlReqParam.reqType.
     */
    private static final int REQTYPE_DOWNLOAD = 1;                    // タイトル取得して、ダウンロード
    private static final int REQTYPE_DOWNLOAD_PROGRESS = 2;        // 進捗コールバック発行あり
    private static final int REQTYPE_UPDATE_STATUS = 3;            // ダウンロード中ステータス更新
    /**
     * Request types sent to the service. They share values with the queue kinds above, but the two
     * sets are never compared with each other.
     */
    private static final int REQTYPE_DOWNLOAD_NORMAL = 0x0000;
    private static final int REQTYPE_DOWNLOAD_LOOK_INSIDE = 0x0001;
}
