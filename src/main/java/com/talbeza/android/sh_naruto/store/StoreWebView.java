/*
 * Store screen that hosts a WebView and either loads a URL directly or, in zip mode, downloads a
 * zip through OperateRemoteZipFile into a temporary directory, copies it into a per-URL cache
 * directory and shows the first HTML file found there. Static ViewBuilder instances choose a flag
 * set for each screen type and build the view through createInstance. setVisibility and window
 * attach and detach drive the URI action registration and the loading or freeing of the WebView.
 * Download, copy and delete work is tracked in zipTask, updateTask and removeTask, and completion
 * comes back as Runnables posted to handler. Failed pages fall back to fallbackUrl and then to a
 * local error page.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.WebViewWithFooter;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.util.OperateRemoteZipFile;
import com.talbeza.android.sh_naruto.widget.BackGroundDecoratedFrameLayout;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.MDUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.openintents.filemanager.util.FileUtils;

public class StoreWebView extends StoreScreenBaseView {
    /**
     * Callbacks for whoever embeds the view. onPageLoaded fires after each finished page and
     * onError on each received error. shouldOverrideUrl is asked for every navigation the client
     * sees, and a true result keeps the WebView from following it.
     */
    public interface OnLoadPageFinishListener {
        public void onPageLoaded(final WebView view, final String url);
        public void onError();
        public boolean shouldOverrideUrl(String url);
    }

    private StoreScreenProgressWidgetInterface progressWidget;

    /**
     * Bit set from webViewFlags, fixed at construction. FLAG_CANNOT_FOCUS and
     * FLAG_USE_REMOTE_ZIPPED_CONTENTS change most of the loading paths below.
     */
    private final int flags;
    WebViewWithFooter webView;
    private final StoreWebViewExtendUriAction uriAction;

    private boolean actionRegistered = false;
    /**
     * True until a URL is actually handed to the WebView or reloaded, and set again when the view
     * is hidden so the next show reloads. In zip mode the first loadUrl also uses it to show the
     * cache once before downloading.
     */
    private boolean needsLoad = true;
    String pageUrl;
    private String contentsHash; // pageUrlのハッシュ値を何回も計算しないためのキャッシュ
    String fallbackUrl = null;
    /**
     * When true, onPageFinished requests pageUrl after the current fallback or cache page is done,
     * then clears the flag.
     */
    private boolean pendingLoad = false;

    private String cachedHtmlUrl;
    private String cachedContentsPath;
    private String tmpContentsPath;
    /**
     * Last-Modified value of the cached contents, stored under getLastModifiedKey and passed to
     * each zip download. It is set to null whenever the cache is judged unusable.
     */
    String lastModified;

    private TextView titleText;
    private CustomProgressBarLayout progressBar;
    private BackGroundDecoratedFrameLayout titleBackground;
    private FrameLayout rootLayout;

    /**
     * Bound to the Looper of the constructing thread, which must have one. Download, copy and
     * delete completions are posted here so they change these fields on that thread.
     */
    final Handler handler = new Handler();

    /**
     * Starts true, so the first VISIBLE in setVisibility or the first attach runs the show path.
     * Every loadUrl call returns early while it is true.
     */
    boolean hidden = true;
    /**
     * Value from a 200 response. It waits here until a copy into the cache succeeds and only then
     * becomes lastModified.
     */
    String pendingLastModified;
    /**
     * Read from a boolean resource in createInstance. When true, a finished download replaces the
     * cache at once; when false, it only shows the existing cache, and reloadClickListener starts
     * the same copy.
     */
    boolean updateTriggerAfterReceive = false;
    /**
     * Non-null while a download runs. If any of zipTask, updateTask or removeTask is set, loadUrl
     * starts no new download in zip mode.
     */
    OperateRemoteZipFile.TaskInterface zipTask;
    AsyncTask<Void, Void, Boolean> updateTask;
    /**
     * Copy observers wait here; NotifyUpdateFinished notifies them with a Boolean and then removes
     * them.
     */
    final FileOperationObservable updateObservable = new FileOperationObservable();
    private AsyncTask<Void, Void, Void> removeTask;
    /**
     * Shared by every removeDirectories call, so observers added while a removal runs are told
     * when that removal ends.
     */
    private final FileOperationObservable removeObservable = new FileOperationObservable();
    /**
     * True between starting the cache deletion and starting the copy; meanwhile loadCachedContents
     * picks fallbackUrl.
     */
    boolean removeDirectoriesPending = false;

    WebViewExtendReloadButtonListener reloadButtonListener = null;
    private boolean errorReloadPending = false;
    private OnLoadPageFinishListener onLoadPageFinishListener = null;

    /**
     * One listener is reused for every download, and it posts each callback to handler.
     */
    private final OperateRemoteZipFile.ReceiveAndExtractZipListener zipListener = new ZipReceiveListener(this);

    /**
     * Replaces the cache with the received temporary contents. The cache directory is deleted
     * first and the copy starts from ReloadAfterRemoveObserver, or at once when no cache directory
     * exists.
     */
    final View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (reloadButtonListener != null) {
                getContext();
            }
            // Captured now because pendingLastModified is set to null once an update ends.
            final String newLastModified = pendingLastModified;
            ArrayList<String> dirs = new ArrayList<String>();
            dirs.add(getCachedContentsPath());
            if (!removeDirectories(dirs, new ReloadAfterRemoveObserver(StoreWebView.this, newLastModified))) {
                updateCachedContents(newLastModified);
            } else {
                removeDirectoriesPending = true;
            }
        }
    };

    private ImplExtendActionInterfaceStoreScreenBaseView extendActionInterface;
    /**
     * Each builder picks the flag set for its screen type and whether the title strip shows.
     */
    static final StoreViewBuilder.ViewBuilder webViewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW;
        }

        @Override
        public StoreScreenBaseView createView(final StoreViewBuilder.BuildViewInfo info) {
            StoreWebView inst = createInstance(info, webViewFlags(StoreConfig.StoreScreenType.STORE_WEBVIEW));
            inst.setShowTitle(false);
            return inst;
        }
    };
    static final StoreViewBuilder.ViewBuilder webViewWithTitleBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE;
        }

        @Override
        public StoreScreenBaseView createView(final StoreViewBuilder.BuildViewInfo info) {
            StoreWebView inst = createInstance(info, webViewFlags(StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE));
            inst.setShowTitle(true);
            return inst;
        }
    };
    static final StoreViewBuilder.ViewBuilder topWebViewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW;
        }

        @Override
        public StoreScreenBaseView createView(final StoreViewBuilder.BuildViewInfo info) {
            StoreWebView inst = createInstance(info, webViewFlags(StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW));
            inst.setShowTitle(false);
            // Top-screen variants also turn off zoom and hide the WebView footer.
            if (inst.webView != null) {
                inst.webView.webSettings.setSupportZoom(false);
            }
            if (inst.webView != null) {
                inst.webView.hideFooter();
            }
            return inst;
        }
    };
    static final StoreViewBuilder.ViewBuilder operateZipWebViewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }

        @Override
        public StoreScreenBaseView createView(final StoreViewBuilder.BuildViewInfo info) {
            StoreWebView inst = createInstance(info, webViewFlags(StoreConfig.StoreScreenType.STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS));
            inst.setShowTitle(false);
            return inst;
        }
    };
    static final StoreViewBuilder.ViewBuilder operateZipWebViewWithTitleBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }

        @Override
        public StoreScreenBaseView createView(final StoreViewBuilder.BuildViewInfo info) {
            StoreWebView inst = createInstance(info, webViewFlags(StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS));
            inst.setShowTitle(true);
            return inst;
        }
    };
    static final StoreViewBuilder.ViewBuilder operateZipTopWebViewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }

        @Override
        public StoreScreenBaseView createView(final StoreViewBuilder.BuildViewInfo info) {
            StoreWebView inst = createInstance(info, webViewFlags(StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS));
            inst.setShowTitle(false);
            if (inst.webView != null) {
                inst.webView.webSettings.setSupportZoom(false);
            }
            if (inst.webView != null) {
                inst.webView.hideFooter();
            }
            return inst;
        }
    };

    /**
     * Managers are set before any load because the zip path reads fileManager and databaseManager.
     * The new view is still hidden, so the loadUrl calls below return at once. The real load
     * happens when the view is first shown or attached with needsLoad still true, and then uses
     * pageUrl, fallbackUrl and pendingLoad as set here.
     */
    private static StoreWebView createInstance(StoreViewBuilder.BuildViewInfo info, int flags) {
        StoreWebView inst = new StoreWebView(info.context, flags);
        inst.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager, info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager, info.syncManager, info.coinManager);
        inst.fallbackUrl = info.fallbackUrl;
        inst.reloadButtonListener = info.webViewReloadButtonListener;
        String pageUrl = info.url;
        if (inst.webView != null) {
            inst.pageUrl = pageUrl;
            inst.webView.setShowErrorDlg(false);
            inst.webView.setWebViewClient(inst.new ExtendWebViewClint());
            inst.webView.setEnableErrorAction(false);
            if ((inst.flags & FLAG_USE_REMOTE_ZIPPED_CONTENTS) == 0) {
                // With a fallback, the fallback is requested first, and pendingLoad makes
                // onPageFinished follow it with pageUrl.
                if (inst.fallbackUrl != null) {
                    inst.loadUrl(inst.fallbackUrl);
                    inst.pendingLoad = true;
                } else {
                    inst.loadUrl(inst.pageUrl);
                }
            } else {
                // Restores the stored value for this URL's hash; it is null when nothing was
                // stored.
                inst.lastModified = inst.databaseManager.getStringPreference(inst.getLastModifiedKey());
                inst.updateTriggerAfterReceive = inst.getContext().getResources().getBoolean(R.bool.webview_update_trigger_after_received_contents);
                inst.loadCachedContents();
                // Leftover temporary contents are deleted first and ReloadObserver loads pageUrl
                // when that ends. When nothing exists to delete, pageUrl is loaded directly.
                ArrayList<String> dirs = new ArrayList<String>();
                dirs.add(inst.getTmpContentsPath());
                if (!inst.removeDirectories(dirs, new ReloadObserver(inst))) {
                    inst.loadUrl(inst.pageUrl);
                }
            }
        }
        inst.hostGroup = info.hostGroup;
        inst.progressWidget = info.progressWidget;
        return inst;
    }

    /**
     * Private, so instances come from createInstance, which sets managers and URLs afterwards. For
     * FLAG_CANNOT_FOCUS views the WebView cannot take focus, by key or by touch.
     */
    private StoreWebView(Context context, int flags) {
        super(context);
        this.flags = flags;
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (FrameLayout)inflater.inflate(R.layout.store_webview, null);
        titleText = rootLayout.findViewById(R.id.store_webview_title);
        progressBar = rootLayout.findViewById(R.id.store_webview_progress_bar);
        titleBackground = rootLayout.findViewById(R.id.store_webview_title_background);
        addView(rootLayout);

        webView = rootLayout.findViewById(R.id.store_webview_webview);
        if ((flags & FLAG_CANNOT_FOCUS) != 0) {
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
        }

        uriAction = new StoreWebViewExtendUriAction(context);
    }

    //画面を表示できる状態になった時
    private void isTopChildAttached() {
        // Registers uriAction with UriAction at most once per show, and never for
        // FLAG_CANNOT_FOCUS views. The action interface is built lazily from the managers, so
        // setManager must already have run.
        if (actionRegistered || (flags & FLAG_CANNOT_FOCUS) != 0) {
            return;
        }
        if (extendActionInterface == null) {
            extendActionInterface = new ImplExtendActionInterfaceStoreScreenBaseView(this, fileManager, purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            extendActionInterface.listener = extendActionListener;
            uriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
            uriAction.extendActionInterface = extendActionInterface;
        }
        UriAction.addExtendInterface(uriAction);
        actionRegistered = true;
    }

    //画面を表示できる状態から外れる時
    private void isTopChildClosing() {
        // Undoes isTopChildAttached. Dropping extendActionInterface makes the next registration
        // rebuild it.
        if(!actionRegistered) {
            return;
        }
        UriAction.removeExtendInterface(uriAction);
        extendActionInterface = null;
        actionRegistered = false;
    }

    private void getParentScreenView() {
        // Show path, run only on a change from hidden to shown. Unfocusable views fade in over
        // 1700 ms, and a reload follows only while needsLoad is still true.
        if(!hidden) {
            return;
        }
        hidden = false;
        if((flags & FLAG_CANNOT_FOCUS) == FLAG_CANNOT_FOCUS) {
            AnimationUtils.resetAnimation(this);
            AnimationUtils.fadeIn(this, 1700);
        }
        if(!needsLoad) {
            return;
        }
        reloadOnNetworkConnected();
    }

    private void getTopChildView() {
        // Hide path, the mirror of getParentScreenView. It frees WebView memory, cancels a running
        // download and hides its progress, and sets needsLoad so the next show reloads.
        if (hidden) {
            return;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.clearWebViewCache();
            webView.clearDisappearingChildren();
            webView.destroyDrawingCache();
            webView.freeWebViewMemory();
        }
        needsLoad = true;
        hidden = true;
        if(zipTask != null) {
            zipTask.cancel();
            zipTask = null;
            setProgressVisible(View.GONE);
        }
        AnimationUtils.resetAnimation(this);
    }

    @Override
    public final void pauseView() {
        loadIfNeeded();
    }

    @Override
    public final void resumeView() {
        if (canPopTopChild()) {
            pauseTopChildView();
        }
    }

    @Override
    public final void destroyView() {
        releaseWebView();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            isTopChildAttached();
            getParentScreenView();
        } else {
            isTopChildClosing();
            getTopChildView();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (networkConnection != null) {
            networkConnection.addObserver(networkObserver); // ネットワーク接続しなおした時にリロードするためのObserver (削除はonDetachedFromWindow)
        }
        // Attaching counts as showing: loadIfNeeded runs the show path and clears hidden even if
        // setVisibility was never called.
        loadIfNeeded();
    }

    @Override
    public void onDetachedFromWindow() {
        if (networkConnection != null) {
            networkConnection.deleteObserver(networkObserver);
        }
        // Detaching runs the same release path as destroyView.
        releaseWebView();
        super.onDetachedFromWindow();
    }

    private void loadIfNeeded() {
        // Runs the show path, then either registers the URI action or, when canPopTopChild reports
        // true, calls pauseTopChildView.
        getParentScreenView();

        if (!canPopTopChild()) {
            isTopChildAttached();
            return;
        } else {
            pauseTopChildView();
        }
    }

    private void releaseWebView() {
        // Runs destroyTopChildView first, then removes the URI action, then runs the hide path,
        // which frees the WebView and cancels a download.
        destroyTopChildView();
        isTopChildClosing();
        getTopChildView();
    }

    private final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable obs, Object arg) {
            // arg is cast without a check, so every notification from networkConnection must carry
            // an ObserverNotificationInfo. Only NETWORK_CONNECTED leads to a reload.
            final ObserverNotificationInfo noteInfo = (ObserverNotificationInfo)arg;
            if (noteInfo.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                if (noteInfo.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    reloadOnNetworkConnected();
                }
            }
        }
    };

    private void reloadOnNetworkConnected() {
        // Chooses between a fresh load and a plain reload. If the WebView shows the local error
        // page, loadUrl(pageUrl) starts over, including the cache and download steps in zip mode.
        // If it shows a remote page, reloadPage runs and needsLoad is cleared.
        if (webView == null) {
            return;
        }
        String currentUrl = webView.getUrl();
        String cachedHtmlUrl = findCachedHtmlUrl();
        if (currentUrl == null || isLocalErrorUrl(currentUrl) || isFallbackUrl(currentUrl) || (cachedHtmlUrl != null && cachedHtmlUrl.equals(currentUrl))) {
            // 現在表示中のページがない/ローカルエラーページ/フォールバック/ローカルキャッシュのページならpageUrlでリロード
            loadUrl(pageUrl);
        } else {
            webView.reloadPage();
            needsLoad = false;
        }
    }

    void loadUrl(String url) {
        if (hidden || detached || webView == null) {
            return;
        }
        // 現在表示中のページまたは読み込むページがローカルエラーページ/フォールバックならば履歴を削除する。
        String currentUrl = webView.getUrl();
        if ((currentUrl != null && (isLocalErrorUrl(currentUrl) || isFallbackUrl(currentUrl)))
                || isLocalErrorUrl(url) || isFallbackUrl(url)) {
            webView.clearHistory();
        }
        if ((flags & FLAG_USE_REMOTE_ZIPPED_CONTENTS) != 0 && !url.startsWith("file://")) {
            if (needsLoad) {
                needsLoad = false;
                if (loadCachedContents()) {
                    pendingLoad = true;
                    return;
                }
            }
            if (updateTask != null || removeTask != null || zipTask != null) {
                //更新処理中か削除処理中、受信中の場合
                return;
            }
            // When offline nothing starts and no progress shows; a later NETWORK_CONNECTED
            // notification comes back here through reloadOnNetworkConnected.
            if (!MGConnectionManager.isOffline()) {
                setProgressVisible(View.VISIBLE);
                // The stored Last-Modified goes with the request; a 304 reply is handled in
                // ZipReceiveResponseRunnable.
                final String lastModified = this.lastModified;
                String zipDestPath = getZipDestinationPath();
                OperateRemoteZipFile ozf = new OperateRemoteZipFile();
                zipTask = ozf.startReceiveAndExtractZip(fileManager, url, zipDestPath, lastModified, zipListener);
            }
        } else {
            webView.loadUrl(url);
            needsLoad = false;
        }
    }

    private boolean isLocalErrorUrl(final String url) {
        // Compares with the local error page's string resource; a null url never matches.
        return url != null && url.equals(getContext().getString(R.string.webview_local_error_url));
    }

    private boolean isFallbackUrl(final String url) {
        return url != null && url.equals(fallbackUrl);
    }

    private String getContentsHash() {
        // Memoizes the hash of pageUrl. It stays null and is tried again on the next call when
        // pageUrl is null or md5Hex throws.
        if (contentsHash == null && pageUrl != null) {
            try {
                contentsHash = MDUtils.md5Hex(pageUrl.getBytes());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }
        return contentsHash;
    }

    String getLastModifiedKey() {
        // One preference key per page URL. If the hash is null, string concatenation appends the
        // text null, so all such pages share one key.
        return "ZIPPED_CONTENTS_LAST_MODIFIED_" + getContentsHash();
    }

    String getCachedContentsPath() {
        if (pageUrl == null) {
            return null;
        }
        if (cachedContentsPath == null) {
            // Per-URL cache directory under the app's data directory, ending in a slash and
            // memoized; it is null when pageUrl is null.
            cachedContentsPath = String.format("/data/data/%1$s/cached_contents/%2$s/", "com.talbeza.android.sh_naruto", getContentsHash());
        }
        return cachedContentsPath;
    }

    String getTmpContentsPath() {
        if (pageUrl == null) {
            return null;
        }
        if (tmpContentsPath == null) {
            // Same layout under cached_contents_tmp, where downloads land before being copied into
            // the cache.
            tmpContentsPath = String.format("/data/data/%1$s/cached_contents_tmp/%2$s/", "com.talbeza.android.sh_naruto", getContentsHash());
        }
        return tmpContentsPath;
    }

    private static boolean isHtmlFile(final String fileName) {
        // The suffix check is case-sensitive, so INDEX.HTML does not count.
        return fileName.endsWith(".html") || fileName.endsWith(".htm");
    }

    String findCachedHtmlUrl() {
        // A null result is not memoized, so a missing cache is searched again on each call.
        if (cachedHtmlUrl == null) {
            String cachedHtmlPath = findHtmlContentsFile(getCachedContentsPath());
            if (cachedHtmlPath != null) {
                cachedHtmlUrl = "file://" + cachedHtmlPath;
            }
        }
        return cachedHtmlUrl;
    }

    boolean loadCachedContents() {
        String loadUrl = findCachedHtmlUrl();
        // The cache is skipped for fallbackUrl while a copy or a pending cache deletion is under
        // way. The method returns false only when neither a cache page nor a fallback exists,
        // which tells loadUrl to go on to the download.
        if (loadUrl == null || updateTask != null || removeDirectoriesPending) {
            loadUrl = fallbackUrl;
        }
        if (loadUrl == null) {
            return false;
        }
        loadUrl(loadUrl);
        return true;
    }

    // ディレクトリを下りながら最初に見つかったhtmlファイルのパスを返す
    private static String findHtmlContentsFile(String currentPath) {
        // At each level an .html or .htm entry is returned first; otherwise the search descends
        // into the first subdirectory in File.list order, which is unspecified. For example,
        // cached/ holding only site/, which holds img/ and index.html, yields
        // cached/site/index.html. An empty level, a level with neither HTML nor a subdirectory, or
        // a missing path gives null.
        while (MGFileManager.directoryExists(currentPath)) {
            // Adds the trailing slash so the concatenations below build valid paths.
            if (!currentPath.endsWith("/")) {
                currentPath = currentPath + "/";
            }
            final String[] paths = listDirectory(currentPath);
            if (paths == null || paths.length == 0) {
                Log.e("PUBLIS", "StoreWebView:findHtmlContentsFile file is not exist!!");
                return null;
            }
            for (String path : paths) {
                if (isHtmlFile(path)) {
                    return currentPath + path;
                }
            }
            boolean progressed = false;
            for (String path : paths) {
                String subPath = currentPath + path;
                File file = new File(subPath);
                if (file.isDirectory()) {
                    currentPath = subPath;
                    progressed = true;
                    break;
                }
            }
            if (!progressed) {
                return null;
            }
        }
        Log.e("PUBLIS", "StoreWebView:findHtmlContentsFile input path is not exist!!");
        return null;
    }

    private static String[] listDirectory(String dirPath) {
        File dir = new File(dirPath);
        // File.list returns null when the path is not a directory or cannot be read.
        return dir.list();
    }

    void setProgressVisible(int visibility) {
        // Only views with FLAG_USE_NEW_PROGRESS_BAR change anything here. VISIBLE shows the bar,
        // and any other value, GONE included, makes it INVISIBLE so the bar keeps its layout
        // space.
        if ((flags & FLAG_USE_NEW_PROGRESS_BAR) != 0) {
            if (visibility == View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        } else if (progressWidget != null && (visibility == View.VISIBLE || !purchaseContentsManager.isProcessing())) {
            return;
        }
    }

    final void updateCachedContents(String newLastModified) {
        // Copies the temporary contents into the cache and reacts to the result. The observer is
        // registered even while a copy runs; then it gets that copy's outcome and no new task
        // starts. On success the new cached page loads and newLastModified is committed. If no
        // HTML is found after the copy, the cache or fallback loads instead. On failure the stored
        // value is forgotten, both directories are deleted and pageUrl reloads.
        final String tmpContentsPath = getTmpContentsPath();
        final String cachedContentsPath = getCachedContentsPath();
        Observer observer = new Observer() {
            @Override
            public void update(final Observable observable, final Object arg) {
                // arg is the Boolean posted by NotifyUpdateFinished.
                boolean copySuccess = (Boolean) arg;
                try {
                    if (copySuccess) {
                        boolean loadSuccess = resetCachedHtmlUrl() != null;
                        if (loadSuccess) {
                            // The next onPageFinished or onReceivedError consumes this flag.
                            errorReloadPending = true;
                            loadUrl(findCachedHtmlUrl());
                            pendingLastModified = null;
                            // newLastModified becomes current only once a cached page was found
                            // and requested.
                            lastModified = newLastModified;
                            databaseManager.putStringPreference(getLastModifiedKey(), lastModified);
                        } else {
                            copySuccess = false;
                            Log.e("PUBLIS", "StoreWebView:findAndLoadCachedHtmlContents can not find cached html contents!!");
                            loadCachedContents();
                        }
                        // Both success cases delete the temporary directory, with no observer.
                        ArrayList<String> dirs = new ArrayList<String>();
                        dirs.add(tmpContentsPath);
                        removeDirectories(dirs, null);
                    } else {
                        Log.e("PUBLIS", "StoreWebView:doUpdateCachedContents failed to copy received files!!");
                        pendingLastModified = null;
                        lastModified = null;
                        databaseManager.putStringPreference(getLastModifiedKey(), lastModified);
                        ArrayList<String> dirs = new ArrayList<String>();
                        dirs.add(tmpContentsPath);
                        dirs.add(cachedContentsPath);
                        // removeDirectories returns false when neither directory exists, and then
                        // pageUrl loads at once. Otherwise the observer loads it after deletion
                        // and checks hidden and detached again, since they may have changed
                        // meanwhile.
                        if (!removeDirectories(dirs, new Observer() {
                            @Override
                            public void update(final Observable o, final Object obj) {
                                if (hidden || detached) {
                                    return;
                                }
                                loadUrl(pageUrl);
                            }
                        })) {
                            if (hidden || detached) {
                                return;
                            }
                            loadUrl(pageUrl);
                        }
                    }
                } finally {
                    // Runs on every path, so progress is hidden and pendingLastModified cleared
                    // even when the code above throws.
                    setProgressVisible(View.GONE);
                    pendingLastModified = null;
                    if(!copySuccess && reloadButtonListener != null) {
                        getContext();
                    }
                }
            }
        };
        updateObservable.addObserver(observer);
        // Only one copy task runs at a time; NotifyUpdateFinished clears updateTask when it ends.
        if (updateTask == null) {
            updateTask = new UpdateCachedContentsTask(this, tmpContentsPath, cachedContentsPath);
            updateTask.execute();
        }
    }

    private String getZipDestinationPath() {
        // The zip is saved into the temporary directory under the name FileUtils.getFileName gives
        // for pageUrl.
        String fileName = FileUtils.getFileName(pageUrl);
        return getTmpContentsPath() + fileName;

    }

    final String resetCachedHtmlUrl() {
        // Forces a fresh directory scan, used after the cache contents changed.
        cachedHtmlUrl = null;
        return findCachedHtmlUrl();
    }

    boolean removeDirectories(final ArrayList<String> paths, final Observer observer) {
        // Deletes, in the background, those paths that exist as directories. It returns false when
        // none exists; then the observer is not registered and the caller must go on itself. True
        // means a given observer will be notified once with a Boolean.
        final ArrayList<String> filteredPaths = new ArrayList<String>();
        for (String path : paths) {
            if (MGFileManager.directoryExists(path)) {
                filteredPaths.add(path);
            }
        }
        if (filteredPaths.isEmpty()) {
            Log.w("PUBLIS", "StoreWebView:executeAsyncRemoveDirectory skip. no need to remove directories because they are not exist.");
            return false;
        }
        if (observer != null) {
            removeObservable.addObserver(observer);
        }
        if (removeTask != null) { // 削除処理中なら追加したObserverは実行中の削除完了時に通知される
            return true;
        }
        removeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY); //優先度を最も低くする
                // Deletion results are not checked, so a run that is not cancelled always reports
                // true.
                for (String path : filteredPaths) {
                    MGFileManager.deleteRecursively(path);
                }
                return null;
            }
            private void notifyFinished(final boolean isSuccess) {
                // Posting to handler keeps removeTask and the observers on that thread, and
                // deleteObservers makes every registration fire only once.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeTask = null;
                        removeObservable.setChanged();
                        removeObservable.notifyObservers(isSuccess);
                        removeObservable.deleteObservers();
                    }
                });
            }
            @Override
            protected void onCancelled() {
                notifyFinished(false);
            }
            @Override
            protected void onPostExecute(Void result) {
                notifyFinished(true);
            }
        };
        removeTask.execute();
        return true;
    }

    public void setOnLoadPageFinishListener(OnLoadPageFinishListener onLoadPageFinishListener) {
        this.onLoadPageFinishListener = onLoadPageFinishListener;
    }

    //webview flag
    private static final int FLAG_MAIN = 0x00000001;
    //WebViewにフォーカスを与えない
    private static final int FLAG_CANNOT_FOCUS = 0x00000002;
    // 画面内のプログレスバーで読み込み中を表示する
    private static final int FLAG_USE_NEW_PROGRESS_BAR = 0x00000010;
    // 圧縮ファイルとして提供されているコンテンツを読み込むかどうか.
    // セットしていない場合はファイル操作処理は一切行わずURLをwebviewにロードさせる。
    private static final int FLAG_USE_REMOTE_ZIPPED_CONTENTS = 0x00000020;

    private static int webViewFlags(StoreConfig.StoreScreenType type) {
        // Maps a screen type to its flag bits, giving 0 to any other type. For example,
        // STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS gives 0x01 | 0x10 | 0x20 = 0x31,
        // which is zip mode with the in-screen progress bar.
        switch (type) {
        case STORE_WEBVIEW:
            return FLAG_MAIN;
        case STORE_WEBVIEW_WITH_TITLE:
            return FLAG_MAIN | FLAG_USE_NEW_PROGRESS_BAR;
        case STORE_TOP_WEBVIEW:
            return FLAG_CANNOT_FOCUS;
        case STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS:
            return FLAG_MAIN | FLAG_USE_REMOTE_ZIPPED_CONTENTS;
        case STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS:
             return FLAG_MAIN | FLAG_USE_NEW_PROGRESS_BAR | FLAG_USE_REMOTE_ZIPPED_CONTENTS;
        case STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS:
            return FLAG_CANNOT_FOCUS | FLAG_USE_REMOTE_ZIPPED_CONTENTS;
        default:
            return 0;
        }
    }

    public void setShowTitle(final boolean isShow) {
        // Shows or removes the title strip; onPageFinished fills in the title text.
        if (isShow) {
            titleBackground.setVisibility(View.VISIBLE);
        } else {
            titleBackground.setVisibility(View.GONE);
        }
    }

    public interface WebViewExtendReloadButtonListener {
    }

    private final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {
        @Override
        public final boolean handleScreen(final StoreConfig.StoreScreenType screenType, final StoreViewBuilder.BuildViewInfo buildViewInfo) {
            // Builds the requested screen as a child view and pushes it. When the push succeeds,
            // this view's URI action is unregistered. The action is always reported as handled.
            final StoreScreenBaseView childView = StoreViewBuilder.getInstance().createView(screenType, buildViewInfo);
            boolean isPush = pushChildView(childView);
            if (isPush) {
                isTopChildClosing();
            }
            return true;
        }
    };

    /**
     * Installed in createInstance; it drives the progress bar, the title, the second step of
     * two-step loads and the fallback chain.
     */
    class ExtendWebViewClint extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // The listener is asked about every URL, including the special scheme handled below.
            boolean overridden = onLoadPageFinishListener != null && onLoadPageFinishListener.shouldOverrideUrl(url);

            Uri uri = Uri.parse(url);
            if ((flags & FLAG_CANNOT_FOCUS) == 0 && uri.getScheme() != null && uri.getScheme().equals("com-access-webview")) {
                String webViewURLString = uri.getQueryParameter("url");
                if (webViewURLString != null) {
                    loadUrl(webViewURLString);
                }
                return true;
            }
            return overridden;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            if (detached) {
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Cleared before the detached check, so every finished page consumes the flag.
            if (errorReloadPending) {
                errorReloadPending = false;
                if (reloadButtonListener != null) {
                    getContext();
                }
            }
            if (detached) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            String title = view.getTitle();
            titleText.setText(title);

            // Second step of a two-step load: after the fallback or cache page, pageUrl is
            // requested.
            if (pendingLoad) {
                loadUrl(pageUrl);
                pendingLoad = false;
            }

            if (onLoadPageFinishListener != null) {
                onLoadPageFinishListener.onPageLoaded(view, url);
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Error chain: a failing cache page is invalidated first. Then the local error page
            // loads if there is no fallback or the fallback itself failed; otherwise the fallback
            // loads.
            if (onLoadPageFinishListener != null) {
                onLoadPageFinishListener.onError();
            }
            if (errorReloadPending) {
                errorReloadPending = false;
                if (reloadButtonListener != null) {
                    getContext();
                }
            }
            if (detached) {
                return;
            }
            String cachedHtmlUrl = findCachedHtmlUrl();
            // A failing cache page clears the stored Last-Modified in memory and preferences, so
            // the next download is requested without it.
            if (cachedHtmlUrl != null && cachedHtmlUrl.equals(failingUrl) && cachedHtmlUrl != null) {
                // キャッシュとしてロード済みのページが読み込めないなら，DL時の最終更新日を無効化
                pendingLastModified = null;
                lastModified = null;
                databaseManager.putStringPreference(getLastModifiedKey(), lastModified);
            }
            // The chain ends here, so a failing fallback is not tried again.
            if (fallbackUrl == null || failingUrl.equals(fallbackUrl)) {
                loadUrl(getContext().getString(R.string.webview_local_error_url)); // フォールバックが読めなかった場合はローカルのエラーページを読み込む
                return;
            }
            // If pageUrl fails, the fallback is shown with pendingLoad false, so pageUrl is not
            // tried again. If some other page fails, the fallback is shown and pageUrl follows
            // through pendingLoad.
            if (failingUrl.equals(pageUrl)) {
                pendingLoad = false;
            } else {
                pendingLoad = true;
            }
            loadUrl(fallbackUrl);
        }
    }

    /**
     * Routes URI actions that open a web view into this view's loadUrl. The URL is reported as
     * handled even when no WebView exists.
     */
    class StoreWebViewExtendUriAction extends ExtendUriAction {
        public StoreWebViewExtendUriAction(Context context) {
            super(context);
        }

        @Override
        public boolean openWebView(String url) {
            if (webView == null) {
                return true;
            }
            loadUrl(url);
            return true;
        }
    }

    /**
     * Observable.setChanged is protected. Overriding it here makes it callable from this package's
     * classes, which call it before notifyObservers, since notifyObservers does nothing unless the
     * changed state is set.
     */
    class FileOperationObservable extends Observable {
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

}
