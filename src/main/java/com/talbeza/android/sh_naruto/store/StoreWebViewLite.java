/*
 * Store screen that shows a URL in an embedded web view. For the zipped-content screen types, it
 * downloads a remote zip into a per-URL temporary directory, copies it into a per-URL cache
 * directory and displays the first HTML file found there. A load starts in loadUrl and passes
 * through loadUrlInternal, which does nothing while the view is paused or detached; for zipped
 * types it hands off to an OperateRemoteZipFile task whose callbacks are posted to the main-thread
 * handler. A 200 response keeps the download and its Last-Modified value until
 * updateCachedContents copies it into the cache, while a 304 reshows the cached HTML. Copies and
 * directory removals each run as one background AsyncTask at a time, with waiting callers queued
 * as observers. Visibility, window attach/detach and network-connected notifications drive
 * resuming, pausing, reloading and registering the extend URI action.
 */
package com.talbeza.android.sh_naruto.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.store.view.StoreSimpleWebView;
import com.talbeza.android.sh_naruto.util.OperateRemoteZipFile;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.MDUtils;
import com.talbeza.android.widget.ScrollChangeCatchableWebView;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.openintents.filemanager.util.FileUtils;

@SuppressLint("SdCardPath")
public class StoreWebViewLite extends StoreScreenBaseView {
    private final StoreWebViewExtendUriAction extendUriAction;
    public StoreSimpleWebView webView;
    /**
     * Bit flags produced by toWebViewType: bit value 2 marks a top screen and bit value 32 marks
     * remote zipped contents; 0 comes from an unknown screen type. Top screens get no extend
     * action and no com-access-webview handling, and zipped screens go through the download and
     * cache path in loadUrlInternal.
     */
    private final int webViewType;
    /**
     * Built once by getCachedContentsDir from the URL hash and then reused, so it keeps pointing
     * at the first URL's directory; holds the copied contents that are displayed.
     */
    private String cachedContentsDir;
    private String urlHash;
    /**
     * Per-URL directory where the zip task writes and extracts a download before
     * updateCachedContents copies it into cachedContentsDir; built once like cachedContentsDir.
     */
    private String cachedContentsTmpDir;
    private String htmlContentsUrl;
    /**
     * Page to show; for zipped screen types this is the remote zip location rather than a page.
     */
    String url;
    /**
     * Interim page shown while cached contents are unavailable, and the page loaded when url
     * fails.
     */
    String fallbackUrl = null;
    /**
     * Last-Modified value persisted under getLastModifiedKey and handed to each zip task; set to
     * null and persisted whenever the cached contents are found unusable.
     */
    String lastModified;
    /**
     * Last-Modified from a 200 response, held until a successful copy in updateCachedContents
     * commits it to lastModified; cleared on every copy outcome.
     */
    String pendingLastModified;
    public static final StoreViewBuilder.ViewBuilder storeWebViewLiteBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public final StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE;
        }

        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            // Plain screen: type 1, neither top nor zipped.
            return StoreWebViewLite.newInstance(buildViewInfo, StoreWebViewLite.toWebViewType(StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE));
        }
    };
    /**
     * Top-screen variant (type 2), the same as the plain screen but with zoom disabled on the
     * created view.
     */
    static final StoreViewBuilder.ViewBuilder topStoreWebViewLiteBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public final StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE;
        }

        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreWebViewLite view = StoreWebViewLite.newInstance(buildViewInfo, StoreWebViewLite.toWebViewType(StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE));
            // Zoom is turned off after newInstance has already started the first load; the
            // settings apply to the same web view.
            if (view.webView != null) {
                view.webView.webSettings.setSupportZoom(false);
            }
            return view;
        }
    };
    /**
     * Zipped-content variant (type 33 = 32 | 1).
     */
    public static final StoreViewBuilder.ViewBuilder operateRemoteZipBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public final StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }

        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            return StoreWebViewLite.newInstance(buildViewInfo, StoreWebViewLite.toWebViewType(StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS));
        }
    };
    /**
     * Top zipped-content variant (type 34 = 32 | 2), with zoom disabled like the top screen.
     */
    public static final StoreViewBuilder.ViewBuilder topOperateRemoteZipBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public final StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }

        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreWebViewLite view = StoreWebViewLite.newInstance(buildViewInfo, StoreWebViewLite.toWebViewType(StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS));
            if (view.webView != null) {
                view.webView.webSettings.setSupportZoom(false);
            }
            return view;
        }
    };
    /**
     * Guards UriAction registration so the extend interface is added and removed at most once per
     * visible period.
     */
    private boolean extendActionRegistered = false;
    /**
     * True until a URL has been handed to the web view since the last pause. resumeWebView reloads
     * only while it is set, and loadUrlInternal uses it to show cached HTML once before fetching.
     */
    private boolean needsLoad = true;
    /**
     * Set when an interim page (cached HTML or fallback) is shown; onPageFinished then clears it
     * and loads url.
     */
    private boolean reloadAfterPageFinished = false;
    /**
     * Starts true, so the first resumeWebView really resumes and, with needsLoad still set,
     * performs the first load.
     */
    boolean paused = true;
    /**
     * Read from a boolean resource in loadUrl. When true, a finished download replaces the cache
     * at once; when false, it stays in the temporary directory until reloadClickListener runs.
     */
    boolean updateAfterReceived = false;
    /**
     * Created on the thread that builds the view; every background callback is posted here before
     * it touches fields or the web view.
     */
    final Handler handler = new Handler();
    /**
     * Observers waiting for the single running copy task; each is notified once with the Boolean
     * result and then removed.
     */
    final FileOperationObservable copyObservable = new FileOperationObservable((byte) 0);
    /**
     * Observers waiting for the single running removal task; notified once with a Boolean and then
     * removed.
     */
    private final FileOperationObservable removeObservable = new FileOperationObservable((byte) 0);
    AsyncTask<Void, Void, Boolean> copyTask;
    private AsyncTask<Void, Void, Void> removeTask;
    /**
     * True while the old cache directory is being removed before a copy; loadHtmlContents then
     * shows the fallback rather than half-deleted contents.
     */
    boolean removePending = false;
    OperateRemoteZipFile.TaskInterface remoteZipTask;
    StoreWebView.WebViewExtendReloadButtonListener reloadButtonListener = null;
    WebViewClient webViewClientDelegate = null;
    /**
     * Set when freshly copied contents are loaded; the next page finish or error clears it.
     */
    private boolean reloadingContents = false;
    private boolean lazyLoad = false;
    /**
     * Callbacks from the zip task. Each one only posts a Runnable to the handler, so all state
     * changes happen on the handler's thread.
     */
    private final OperateRemoteZipFile.ReceiveAndExtractZipListener zipListener = new OperateRemoteZipFile.ReceiveAndExtractZipListener() {
        @Override
        public final void onStart() {
            // A start while the view is still active needs nothing. Once paused or detached,
            // nobody will use the download, so the task reference is dropped and the temporary
            // directory is deleted.
            StoreWebViewLite.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!StoreWebViewLite.this.paused && !StoreWebViewLite.this.detached) {
                        if (StoreWebViewLite.this.reloadButtonListener != null) {
                            StoreWebViewLite.this.getContext();
                        }
                        return;
                    }
                    StoreWebViewLite.this.remoteZipTask = null;
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(StoreWebViewLite.this.getCachedContentsTmpDir());
                    StoreWebViewLite.this.executeAsyncRemoveDirectory(arrayList, null);
                }
            });
        }

        @Override
        public final void onDownloaded() {
            // Same rule as onStart: a download that finishes after the view was paused or detached
            // is discarded along with the temporary directory.
            StoreWebViewLite.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!StoreWebViewLite.this.paused && !StoreWebViewLite.this.detached) {
                        if (StoreWebViewLite.this.reloadButtonListener != null) {
                            StoreWebViewLite.this.getContext();
                        }
                        return;
                    }
                    StoreWebViewLite.this.remoteZipTask = null;
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(StoreWebViewLite.this.getCachedContentsTmpDir());
                    StoreWebViewLite.this.executeAsyncRemoveDirectory(arrayList, null);
                }
            });
        }

        @Override
        public final void onComplete(final boolean zipOperationSucceed) {
            StoreWebViewLite.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that isCanExecuteRemoteZipTask allows the next fetch
                    // whatever this callback decides.
                    StoreWebViewLite.this.remoteZipTask = null;
                    // Stays true on every early return, so the finally block deletes partial or
                    // unused extracted files.
                    boolean removeTmpDir = true;
                    try {
                        if (StoreWebViewLite.this.paused || StoreWebViewLite.this.detached || StoreWebViewLite.this.webView == null) {
                            return;
                        }
                        if (StoreWebViewLite.this.reloadButtonListener != null) {
                            StoreWebViewLite.this.getContext();
                        }
                        if (zipOperationSucceed) {
                            // the extracted contents are still needed in the tmp directory
                            removeTmpDir = false;
                            // Automatic update: remove the old cache directory, then copy. If a
                            // removal starts, the copy waits in its observer and removePending
                            // keeps loadHtmlContents on the fallback; if the directory did not
                            // exist, the copy starts now.
                            if (StoreWebViewLite.this.updateAfterReceived) {
                                final String newLastModified = StoreWebViewLite.this.pendingLastModified;
                                ArrayList<String> arrayList = new ArrayList<>();
                                arrayList.add(StoreWebViewLite.this.getCachedContentsDir());
                                if (StoreWebViewLite.this.executeAsyncRemoveDirectory(arrayList, new Observer() {
                                    @Override
                                    public void update(Observable observable, Object obj) {
                                        StoreWebViewLite.this.removePending = false;
                                        StoreWebViewLite.this.updateCachedContents(newLastModified);
                                    }
                                })) {
                                    StoreWebViewLite.this.removePending = true;
                                } else {
                                    StoreWebViewLite.this.updateCachedContents(newLastModified);
                                }
                            } else {
                                // No automatic update: the new files stay in the temporary
                                // directory for reloadClickListener, and the cached HTML is shown
                                // unless it is already on screen.
                                String url = StoreWebViewLite.this.webView.getUrl();
                                if (url == null || !url.equals(StoreWebViewLite.this.getHtmlContentsUrl())) {
                                    StoreWebViewLite.this.loadHtmlContents();
                                }
                            }
                        }
                    } finally {
                        if (removeTmpDir) {
                            ArrayList<String> arrayList = new ArrayList<>();
                            arrayList.add(StoreWebViewLite.this.getCachedContentsTmpDir());
                            StoreWebViewLite.this.executeAsyncRemoveDirectory(arrayList, null);
                        }
                    }
                }
            });
        }

        @Override
        public final void onResponse(final MGConnectionManager.MGResponse response) {
            StoreWebViewLite.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean removeTmpDir = true;
                    try {
                        if (StoreWebViewLite.this.paused || StoreWebViewLite.this.detached || StoreWebViewLite.this.webView == null) {
                            return;
                        }
                        // Any error code other than 0 means the transfer failed; the temporary
                        // directory is then removed in finally.
                        boolean succeeded = MGConnectionManager.errorStringToCode(response.errorCode) == 0;
                        if (StoreWebViewLite.this.reloadButtonListener != null) {
                            StoreWebViewLite.this.getContext();
                        }
                        if (!succeeded) {
                            Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished skipped, code =" + response.errorCode);
                            return;
                        }
                        int statusCode = response.statusCode;
                        // 200 means a new zip arrived. It is extracted afterwards, so the
                        // temporary directory is kept and the Last-Modified value waits in
                        // pendingLastModified until a copy succeeds.
                        if (statusCode == 200) {
                            // the received zip is extracted afterwards, so keep the tmp directory
                            removeTmpDir = false;
                            StoreWebViewLite.this.pendingLastModified = response.lastModified;
                        } else if (statusCode == 304) {
                            String refreshHtmlContentsUrl = StoreWebViewLite.this.refreshHtmlContentsUrl();
                            if (refreshHtmlContentsUrl == null) {
                                Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished can not find received html contents.");
                                StoreWebViewLite.this.pendingLastModified = null;
                                StoreWebViewLite.this.lastModified = null;
                                StoreWebViewLite.this.databaseManager.putStringPreference(StoreWebViewLite.this.getLastModifiedKey(), StoreWebViewLite.this.lastModified);
                                if (StoreWebViewLite.this.fallbackUrl != null) {
                                    StoreWebViewLite.this.loadUrlInternal(StoreWebViewLite.this.fallbackUrl);
                                } else {
                                    StoreWebViewLite.this.loadUrlInternal(StoreWebViewLite.this.url);
                                }
                                return;
                            }
                            // Already showing the cached page, so nothing is reloaded.
                            String url = StoreWebViewLite.this.webView.getUrl();
                            if (url != null && url.equals(refreshHtmlContentsUrl)) {
                                return;
                            }
                            StoreWebViewLite.this.loadUrlInternal(refreshHtmlContentsUrl);
                        } else {
                            Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished response failed, http response =" + response.statusCode);
                        }
                    } catch (Throwable throwable) {
                        // Exceptions are only logged; the finally block still cleans up.
                        Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished", throwable);
                    } finally {
                        // remoteZipTask is cleared here only when the download is discarded; after
                        // a 200 it stays set until onComplete.
                        if (removeTmpDir) {
                            StoreWebViewLite.this.remoteZipTask = null;
                            ArrayList<String> arrayList = new ArrayList<>();
                            arrayList.add(StoreWebViewLite.this.getCachedContentsTmpDir());
                            StoreWebViewLite.this.executeAsyncRemoveDirectory(arrayList, null);
                        }
                    }
                }
            });
        }
    };
    /**
     * Commits a download held in the temporary directory: the old cache directory is removed, then
     * updateCachedContents copies the new files, following the same wait-or-copy rule as the
     * automatic path in onComplete.
     */
    final View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (StoreWebViewLite.this.reloadButtonListener != null) {
                StoreWebViewLite.this.getContext();
            }
            final String newLastModified = StoreWebViewLite.this.pendingLastModified;
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(StoreWebViewLite.this.getCachedContentsDir());
            boolean removing = StoreWebViewLite.this.executeAsyncRemoveDirectory(arrayList, new Observer() {
                @Override
                public void update(Observable observable, Object obj) {
                    StoreWebViewLite.this.removePending = false;
                    StoreWebViewLite.this.updateCachedContents(newLastModified);
                }
            });
            if (removing) {
                StoreWebViewLite.this.removePending = true;
            } else {
                StoreWebViewLite.this.updateCachedContents(newLastModified);
            }
        }
    };
    /**
     * Only NETWORK_CONNECTED notifications from the network-connection observer trigger a reload;
     * other notification types are ignored.
     */
    private final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo) data;
            if (observerNotificationInfo.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER && observerNotificationInfo.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                StoreWebViewLite.this.reloadIfNetworkConnected();
            }
        }
    };
    private ImplExtendActionInterfaceStoreScreenBaseView extendActionInterface;
    /**
     * Receives screen requests from extend URI actions. NEWS_PV_LIST_VIEW is declined with false;
     * any other type is built and pushed as a child view, and true is returned even when the push
     * fails.
     */
    private final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {
        @Override
        public final boolean handleScreen(StoreConfig.StoreScreenType storeScreenType, StoreViewBuilder.BuildViewInfo buildViewInfo) {
            if (storeScreenType == StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW) {
                return false;
            }
            boolean pushChildView = StoreWebViewLite.this.pushChildView(StoreViewBuilder.getInstance().createView(storeScreenType, buildViewInfo));
            if (pushChildView) {
                // Once a child is pushed, this view's extend interface is withdrawn from
                // UriAction.
                StoreWebViewLite.this.unregisterExtendAction();
            }
            return true;
        }
    };

    /**
     * Maps a screen type to flag bits, for example
     * STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS → 34 = 32 | 2, which is both zipped
     * and top.
     */
    private static int toWebViewType(StoreConfig.StoreScreenType storeScreenType) {
        switch (storeScreenType) {
            case STORE_WEBVIEW_LITE:
                return 1;
            case STORE_TOP_WEBVIEW_LITE:
                return 2;
            case STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS:
                return 33;
            case STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS:
                return 34;
            default:
                Log.e("PUBLIS", "StoreWebViewLite:convertStoreScreenTypeToWebViewType() unkwon screen type");
                return 0;
        }
    }

    /**
     * Fills its parent (-1 is MATCH_PARENT) and inflates the web view layout. Managers are not set
     * here; newInstance sets them before any load.
     */
    private StoreWebViewLite(Context context, int webViewType) {
        super(context);
        this.webViewType = webViewType;
        setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.webView = (StoreSimpleWebView) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(com.talbeza.android.sh_naruto.R.layout.store_webview_lite, null);
        addView(this.webView);
        this.extendUriAction = new StoreWebViewExtendUriAction(context);
    }

    public static boolean isTopScreenType(StoreConfig.StoreScreenType storeScreenType) {
        // Tests the top bit: 34 & 2 = 2 → true, 33 & 2 = 0 → false, and an unknown type maps to 0
        // → false.
        return (toWebViewType(storeScreenType) & 2) != 0;
    }

    /**
     * Returns false only for a zipped screen with a remote url while the device is offline or a
     * copy, removal or zip task is running. Otherwise it reloads with reload = true, which keeps
     * the installed web view client.
     */
    public final boolean reloadFull() {
        this.lazyLoad = false;
        if ((this.webViewType & 32) != 0 && (this.url == null || !this.url.startsWith("file://"))) {
            if (isCanExecuteRemoteZipTask()) {
                loadUrl(this.url, true);
                return true;
            }
            Log.w("PUBLIS", "StoreWebViewLite:reloadFull() failed");
            return false;
        }
        loadUrl(this.url, true);
        return true;
    }

    public void setOnScrollChangedListener(ScrollChangeCatchableWebView.OnScrollChangedListener onScrollChangedListener) {
        if (this.webView != null) {
            this.webView.setOnScrollChangedListener(onScrollChangedListener);
        }
    }

    public void setWebViewLayoutToMatchParent() {
        if (this.webView != null) {
            this.webView.setWebViewLayoutToMatchParent();
        }
    }

    /**
     * Does nothing when there is no web view. With reload false (the first load) it installs a
     * client that lets webViewClientDelegate see each event before ExtendWebViewClint handles it.
     */
    private void loadUrl(String url, boolean reload) {
        if (this.webView != null) {
            this.url = url;
            this.webView.setShowErrorDlg(false);
            if (!reload) {
                this.webView.setWebViewClient(new ExtendWebViewClint((byte) 0) {
                    @Override
                    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                        if (StoreWebViewLite.this.webViewClientDelegate != null) {
                            StoreWebViewLite.this.webViewClientDelegate.onPageStarted(webView, url, bitmap);
                        }
                        super.onPageStarted(webView, url, bitmap);
                    }

                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        if (StoreWebViewLite.this.webViewClientDelegate != null) {
                            StoreWebViewLite.this.webViewClientDelegate.onPageFinished(webView, url);
                        }
                        super.onPageFinished(webView, url);
                    }

                    @Override
                    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                        if (StoreWebViewLite.this.webViewClientDelegate != null) {
                            StoreWebViewLite.this.webViewClientDelegate.onReceivedError(webView, errorCode, description, failingUrl);
                        }
                        super.onReceivedError(webView, errorCode, description, failingUrl);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        // Navigation is intercepted if the delegate claims it; the built-in
                        // handler is asked only when the delegate declines.
                        return (StoreWebViewLite.this.webViewClientDelegate != null && StoreWebViewLite.this.webViewClientDelegate.shouldOverrideUrlLoading(webView, url)) || super.shouldOverrideUrlLoading(webView, url);
                    }
                });
            }
            this.webView.setEnableErrorAction(false);
            // Zipped screens read the stored Last-Modified and try to show cached HTML first. With
            // lazyLoad they stop there; otherwise a leftover temporary directory is removed before
            // fetching, and if a removal runs the fetch waits in its observer.
            if ((this.webViewType & 32) != 0) {
                // While paused (as right after construction) loadUrlInternal does nothing, so the
                // actual first load happens in resumeWebView, which sees needsLoad.
                this.lastModified = this.databaseManager.getStringPreference(getLastModifiedKey());
                this.updateAfterReceived = getContext().getResources().getBoolean(com.talbeza.android.sh_naruto.R.bool.webview_update_trigger_after_received_contents);
                loadHtmlContents();
                if (this.lazyLoad) {
                    return;
                }
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(getCachedContentsTmpDir());
                if (executeAsyncRemoveDirectory(arrayList, new Observer() {
                    @Override
                    public void update(Observable observable, Object obj) {
                        StoreWebViewLite.this.loadUrlInternal(StoreWebViewLite.this.url);
                    }
                })) {
                    return;
                }
                loadUrlInternal(this.url);
            } else if (this.fallbackUrl != null) {
                loadUrlInternal(this.fallbackUrl);
                this.reloadAfterPageFinished = true;
            } else if (!this.lazyLoad || (this.url != null && this.url.startsWith("file:///"))) {
                loadUrlInternal(this.url);
            }
        }
    }

    private static StoreWebViewLite newInstance(StoreViewBuilder.BuildViewInfo buildViewInfo, int webViewType) {
        StoreWebViewLite storeWebViewLite = new StoreWebViewLite(buildViewInfo.context, webViewType);
        // Managers must be in place before loadUrl, which reads databaseManager for zipped screens
        // and passes fileManager to the zip task.
        storeWebViewLite.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager, buildViewInfo.coinManager);
        storeWebViewLite.lazyLoad = buildViewInfo.lazyLoad;
        storeWebViewLite.fallbackUrl = buildViewInfo.fallbackUrl;
        storeWebViewLite.reloadButtonListener = buildViewInfo.webViewReloadButtonListener;
        storeWebViewLite.webViewClientDelegate = buildViewInfo.webViewClient;
        storeWebViewLite.loadUrl(buildViewInfo.url, false);
        storeWebViewLite.hostGroup = buildViewInfo.hostGroup;
        return storeWebViewLite;
    }

    private void registerExtendAction() {
        // Top screens never register. The interface object is built once and reused until
        // unregisterExtendAction drops it.
        if (!this.extendActionRegistered && (this.webViewType & 2) == 0) {
            if (this.extendActionInterface == null) {
                this.extendActionInterface = new ImplExtendActionInterfaceStoreScreenBaseView(this, this.fileManager, this.purchaseContentsManager, this.databaseManager, this.downloadManager, this.downloadServiceManager, this.taskManager, this.networkConnection, this.accountManager, this.syncManager, this.coinManager);
                this.extendActionInterface.listener = this.extendActionListener;
                this.extendUriAction.setManagers(this.purchaseContentsManager, this.databaseManager, this.downloadManager, this.downloadServiceManager, this.fileManager, this.accountManager, this.syncManager, this.coinManager);
                this.extendUriAction.extendActionInterface = this.extendActionInterface;
            }
            // Adds this view's extend action to UriAction, which is called statically;
            // unregisterExtendAction removes it again.
            UriAction.addExtendInterface(this.extendUriAction);
            this.extendActionRegistered = true;
        }
    }

    private void unregisterExtendAction() {
        if (!this.extendActionRegistered) {
            return;
        }
        // extendActionInterface is nulled as well, so the next registration builds a new one from
        // the current managers.
        UriAction.removeExtendInterface(this.extendUriAction);
        this.extendActionInterface = null;
        this.extendActionRegistered = false;
    }

    /**
     * Acts only when paused. paused is cleared before reloadIfNetworkConnected because
     * loadUrlInternal ignores calls while paused.
     */
    private void resumeWebView() {
        if (this.paused) {
            if (this.webView != null) {
                this.webView.webView.onResume();
            }
            this.paused = false;
            if (this.needsLoad) {
                reloadIfNetworkConnected();
            }
        }
    }

    /**
     * Stops and trims the web view, marks needsLoad so the next resume reloads, and cancels any
     * zip task. Callbacks from that task arrive later, see paused, and delete the temporary
     * directory.
     */
    private void pauseWebView() {
        if (!this.paused) {
            if (this.webView != null) {
                this.webView.webView.onPause();
                this.webView.webView.stopLoading();
                this.webView.webView.clearCache(false);
                this.webView.clearDisappearingChildren();
                this.webView.destroyDrawingCache();
                StoreSimpleWebView storeSimpleWebView = this.webView;
                if (storeSimpleWebView.webView != null) {
                    storeSimpleWebView.webView.freeMemory();
                }
            }
            this.needsLoad = true;
            this.paused = true;
            if (this.remoteZipTask != null) {
                this.remoteZipTask.cancel();
                this.remoteZipTask = null;
            }
            AnimationUtils.resetAnimation(this);
        }
    }

    @Override
    public final void pauseView() {
        onActivate();
    }

    @Override
    public final void resumeView() {
        if (canPopTopChild()) {
            pauseTopChildView();
        }
    }

    @Override
    public final void destroyView() {
        onDeactivate();
    }

    /**
     * Visible → register the extend action and resume; any other visibility → unregister and
     * pause.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            registerExtendAction();
            resumeWebView();
            return;
        }
        unregisterExtendAction();
        pauseWebView();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.networkConnection != null) {
            this.networkConnection.addObserver(this.networkObserver);
        }
        onActivate();
    }

    @Override
    public void onDetachedFromWindow() {
        // Reverses onAttachedToWindow, tearing down before super.onDetachedFromWindow runs.
        if (this.networkConnection != null) {
            this.networkConnection.deleteObserver(this.networkObserver);
        }
        onDeactivate();
        super.onDetachedFromWindow();
    }

    /**
     * Resumes the web view. If canPopTopChild reports a child, pauseTopChildView runs and this
     * view's extend action stays unregistered; otherwise the action is registered.
     */
    private void onActivate() {
        resumeWebView();
        if (!canPopTopChild()) {
            registerExtendAction();
            return;
        }
        pauseTopChildView();
    }

    /**
     * Destroys any top child, withdraws the extend action and pauses the web view.
     */
    private void onDeactivate() {
        destroyTopChildView();
        unregisterExtendAction();
        pauseWebView();
    }

    /**
     * A real remote page on screen (not the local error page, the fallback or the cached HTML) is
     * simply reloaded. Anything else, including no page at all, restarts through
     * loadUrlInternal(url); for example a local error page leads to a fresh loadUrlInternal(url).
     */
    private void reloadIfNetworkConnected() {
        if (this.webView == null) {
            return;
        }
        String currentUrl = this.webView.getUrl();
        String contentsUrl = getHtmlContentsUrl();
        if (currentUrl != null && !isLocalErrorUrl(currentUrl) && !isFallbackUrl(currentUrl) && (contentsUrl == null || !contentsUrl.equals(currentUrl))) {
            this.webView.reload();
            this.needsLoad = false;
            return;
        }
        loadUrlInternal(this.url);
    }

    /**
     * No-op while paused, detached or without a web view, which is why resume paths retry loads.
     */
    private void loadUrlInternal(String url) {
        if (!this.paused && !this.detached && this.webView != null) {
            String currentUrl = this.webView.getUrl();
            // History is cleared when moving from or to the error or fallback page, so Back does
            // not return to them.
            if ((currentUrl != null && (isLocalErrorUrl(currentUrl) || isFallbackUrl(currentUrl))) || isLocalErrorUrl(url) || isFallbackUrl(url)) {
                this.webView.clearHistory();
            }
            // A remote URL on a zipped screen: on the first load after a pause, the cached HTML is
            // shown and the fetch is deferred to onPageFinished; later calls start a zip download
            // if isCanExecuteRemoteZipTask allows one.
            if ((this.webViewType & 32) != 0 && !url.startsWith("file://")) {
                if (this.needsLoad) {
                    this.needsLoad = false;
                    if (loadHtmlContents()) {
                        this.reloadAfterPageFinished = true;
                        return;
                    }
                }
                if (!isCanExecuteRemoteZipTask()) {
                    return;
                }
                // Downloads url into the temporary directory, passing the stored Last-Modified;
                // results arrive through zipListener.
                this.remoteZipTask = new OperateRemoteZipFile().startReceiveAndExtractZip(this.fileManager, url, getZipTargetPath(), this.lastModified, this.zipListener);
                return;
            }
            this.webView.loadUrl(url);
            this.needsLoad = false;
        }
    }

    private boolean isLocalErrorUrl(String url) {
        if (url != null) {
            return url.equals(getContext().getString(com.talbeza.android.sh_naruto.R.string.webview_local_error_url));
        }
        return false;
    }

    private boolean isFallbackUrl(String url) {
        if (url != null) {
            return url.equals(this.fallbackUrl);
        }
        return false;
    }

    /**
     * Computed once from url by MDUtils.md5Hex and cached. It returns null when url is null or the
     * algorithm is unavailable, and in that case it is retried on the next call.
     */
    private String getUrlHash() {
        if (this.urlHash == null && this.url != null) {
            try {
                this.urlHash = MDUtils.md5Hex(this.url.getBytes());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }
        return this.urlHash;
    }

    /**
     * Preference key unique per URL hash; lastModified is read and written under it.
     */
    final String getLastModifiedKey() {
        return "ZIPPED_CONTENTS_LAST_MODIFIED_" + getUrlHash();
    }

    /**
     * Per-URL cache path, for example hash H →
     * /data/data/com.talbeza.android.sh_naruto/cached_contents/H/; null while url is null.
     */
    final String getCachedContentsDir() {
        if (this.url == null) {
            return null;
        }
        if (this.cachedContentsDir == null) {
            this.cachedContentsDir = String.format("/data/data/%1$s/cached_contents/%2$s/", "com.talbeza.android.sh_naruto", getUrlHash());
        }
        return this.cachedContentsDir;
    }

    /**
     * Same layout under cached_contents_tmp, so a download never overwrites the displayed files
     * until it is copied.
     */
    final String getCachedContentsTmpDir() {
        if (this.url == null) {
            return null;
        }
        if (this.cachedContentsTmpDir == null) {
            this.cachedContentsTmpDir = String.format("/data/data/%1$s/cached_contents_tmp/%2$s/", "com.talbeza.android.sh_naruto", getUrlHash());
        }
        return this.cachedContentsTmpDir;
    }

    private static boolean isHtmlFile(String fileName) {
        // Suffix test is case-sensitive, so "INDEX.HTML" is not matched.
        return fileName.endsWith(".html") || fileName.endsWith(".htm");
    }

    /**
     * A found URL is cached; a null result is not, so the directory is rescanned on each call
     * until HTML appears.
     */
    final String getHtmlContentsUrl() {
        if (this.htmlContentsUrl == null) {
            String htmlFilePath = findHtmlContentsFile(getCachedContentsDir());
            if (htmlFilePath != null) {
                this.htmlContentsUrl = "file://" + htmlFilePath;
            }
        }
        return this.htmlContentsUrl;
    }

    final boolean loadHtmlContents() {
        String urlToLoad;
        String htmlContentsUrl = getHtmlContentsUrl();
        // Cached HTML is used when it exists, no copy is running and no removal is pending;
        // otherwise the fallback is used. With no fallback the cached value is used regardless.
        // Example: cached H with a copy running and fallback F → F; no cache and no fallback →
        // returns false.
        if ((htmlContentsUrl != null && this.copyTask == null && !this.removePending) || this.fallbackUrl == null) {
            urlToLoad = htmlContentsUrl;
        } else {
            urlToLoad = this.fallbackUrl;
        }
        if (urlToLoad == null) {
            return false;
        }
        loadUrlInternal(urlToLoad);
        return true;
    }

    /**
     * Walks down the tree. In each directory it returns the first HTML name in File.list order
     * (which is unspecified); failing that it descends into the first subdirectory. It returns
     * null for a missing path, an empty or unreadable directory, or a directory with neither.
     */
    private static String findHtmlContentsFile(String dirPath) {
        String dir = dirPath;
        search:
        while (MGFileManager.existsFile(dir)) {
            if (!dir.endsWith("/")) {
                dir = dir + "/";
            }
            String[] files = listFiles(dir);
            if (files == null || files.length == 0) {
                Log.e("PUBLIS", "StoreWebViewLite:findHtmlContentsFile file is not exist!!");
                return null;
            }
            for (String fileName : files) {
                if (isHtmlFile(fileName)) {
                    return dir + fileName;
                }
            }
            // no html file here, descend into the first subdirectory
            for (String name : files) {
                String path = dir + name;
                if (new File(path).isDirectory()) {
                    dir = path;
                    continue search;
                }
            }
            return null;
        }
        Log.e("PUBLIS", "StoreWebViewLite:findHtmlContentsFile input path is not exist!! " + dir);
        return null;
    }

    private static String[] listFiles(String dirPath) {
        // File.list returns null when the path is not a directory or cannot be read.
        return new File(dirPath).list();
    }

    /**
     * Copies the temporary directory into the cache on a background task. Each call queues its own
     * observer, so concurrent calls share one copy and each reacts to its result on the handler
     * thread.
     */
    final void updateCachedContents(final String newLastModified) {
        final String tmpDir = getCachedContentsTmpDir();
        final String contentsDir = getCachedContentsDir();
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object result) {
                boolean copied = ((Boolean) result).booleanValue();
                try {
                    // A failed copy makes both directories unusable. Last-Modified is persisted as
                    // null, both directories are removed, and url is loaded again, either after
                    // the removal or at once when there was nothing to remove.
                    if (!copied) {
                        Log.e("PUBLIS", "StoreWebViewLite:doUpdateCachedContents failed to copy received files!!");
                        StoreWebViewLite.this.pendingLastModified = null;
                        StoreWebViewLite.this.lastModified = null;
                        StoreWebViewLite.this.databaseManager.putStringPreference(StoreWebViewLite.this.getLastModifiedKey(), StoreWebViewLite.this.lastModified);
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(tmpDir);
                        arrayList.add(contentsDir);
                        if (!StoreWebViewLite.this.executeAsyncRemoveDirectory(arrayList, new Observer() {
                            @Override
                            public void update(Observable observable2, Object removeResult) {
                                if (!StoreWebViewLite.this.paused && !StoreWebViewLite.this.detached) {
                                    StoreWebViewLite.this.loadUrlInternal(StoreWebViewLite.this.url);
                                }
                            }
                        }) & !StoreWebViewLite.this.paused && !StoreWebViewLite.this.detached) {
                            StoreWebViewLite.this.loadUrlInternal(StoreWebViewLite.this.url);
                        }
                        return;
                    }
                    // On success the new HTML is located and loaded, and only then is
                    // newLastModified committed; if no HTML is found, lastModified is left
                    // unchanged and loadHtmlContents falls back.
                    String refreshHtmlContentsUrl = StoreWebViewLite.this.refreshHtmlContentsUrl();
                    if (refreshHtmlContentsUrl != null) {
                        StoreWebViewLite.this.reloadingContents = true;
                        StoreWebViewLite.this.loadUrlInternal(refreshHtmlContentsUrl);
                        StoreWebViewLite.this.pendingLastModified = null;
                        StoreWebViewLite.this.lastModified = newLastModified;
                        StoreWebViewLite.this.databaseManager.putStringPreference(StoreWebViewLite.this.getLastModifiedKey(), StoreWebViewLite.this.lastModified);
                    } else {
                        StoreWebViewLite.this.loadHtmlContents();
                    }
                    ArrayList<String> arrayList2 = new ArrayList<>();
                    arrayList2.add(tmpDir);
                    // The copied source is no longer needed, so the temporary directory is deleted
                    // on both success branches.
                    StoreWebViewLite.this.executeAsyncRemoveDirectory(arrayList2, null);
                } finally {
                    StoreWebViewLite.this.pendingLastModified = null;
                }
            }
        };
        this.copyObservable.addObserver(observer);
        // Only one copy runs at a time; later calls just add their observer to copyObservable.
        if (this.copyTask == null) {
            this.copyTask = new AsyncTask<Void, Void, Boolean>() {
                // Posted to the handler so observers run on the main thread. copyTask is cleared
                // first so loadHtmlContents and isCanExecuteRemoteZipTask already see no copy
                // running; observers are then removed so each runs once.
                private void notifyCopyFinished(final boolean copied) {
                    StoreWebViewLite.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            StoreWebViewLite.this.copyTask = null;
                            StoreWebViewLite.this.copyObservable.setChanged();
                            StoreWebViewLite.this.copyObservable.notifyObservers(Boolean.valueOf(copied));
                            StoreWebViewLite.this.copyObservable.deleteObservers();
                        }
                    });
                }

                @Override
                protected void onCancelled() {
                    notifyCopyFinished(false);
                }

                @Override
                protected void onPostExecute(Boolean copied) {
                    // A null result counts as a failed copy.
                    notifyCopyFinished(copied == null ? false : copied.booleanValue());
                }

                @Override
                protected Boolean doInBackground(Void... voidArr) {
                    // Priority 1 is Thread.MIN_PRIORITY, keeping file work behind the UI thread.
                    Thread.currentThread().setPriority(1);
                    // The copy polls isCancelled through the Cancellable, and a cancelled task
                    // reports false through onCancelled.
                    return StoreWebViewLite.this.fileManager.copyFilesFromDirToDir(tmpDir, contentsDir, new MGTaskManager.Cancellable() {
                        @Override
                        public final boolean checkCancelled() {
                            return isCancelled();
                        }
                    });
                }
            };
            this.copyTask.execute(new Void[0]);
        }
    }

    /**
     * Forces a rescan of the cache directory after its contents changed.
     */
    final String refreshHtmlContentsUrl() {
        this.htmlContentsUrl = null;
        return getHtmlContentsUrl();
    }

    /**
     * Returns true when a removal is running and the observer (if any) will be notified, and false
     * when none of the paths exist, in which case the observer is not registered and the caller
     * must continue by itself. While a removal is already running, only the observer is added;
     * this call's paths are not deleted by the running task.
     */
    private boolean executeAsyncRemoveDirectory(ArrayList<String> arrayList, Observer observer) {
        final ArrayList<String> existingDirs = new ArrayList<>();
        for (String path : arrayList) {
            if (MGFileManager.existsFile(path)) {
                existingDirs.add(path);
            }
        }
        if (existingDirs.isEmpty()) {
            Log.w("PUBLIS", "StoreWebViewLite:executeAsyncRemoveDirectory skip. no need to remove directories because they are not exist.");
            return false;
        }
        if (observer != null) {
            this.removeObservable.addObserver(observer);
        }
        if (this.removeTask != null) {
            return true;
        }
        this.removeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onCancelled() {
                notifyRemoveFinished(false);
            }

            private void notifyRemoveFinished(final boolean completed) {
                StoreWebViewLite.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // removeTask is cleared before notifying, so observers can start further
                        // work; observers are then removed so each runs once.
                        StoreWebViewLite.this.removeTask = null;
                        StoreWebViewLite.this.removeObservable.setChanged();
                        StoreWebViewLite.this.removeObservable.notifyObservers(Boolean.valueOf(completed));
                        StoreWebViewLite.this.removeObservable.deleteObservers();
                    }
                });
            }

            @Override
            protected void onPostExecute(Void result) {
                notifyRemoveFinished(true);
            }

            @Override
            protected Void doInBackground(Void... voidArr) {
                Thread.currentThread().setPriority(1);
                // Paths were checked for existence on the calling thread before the task started.
                for (String path : existingDirs) {
                    MGFileManager.deleteRecursively(path);
                }
                return null;
            }
        };
        this.removeTask.execute(new Void[0]);
        return true;
    }

    /**
     * Allows a download only while online and while no copy, removal or zip task is running, so at
     * most one file operation touches the directories at a time.
     */
    private boolean isCanExecuteRemoteZipTask() {
        if (MGConnectionManager.isOffline()) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() offline");
            return false;
        } else if (this.copyTask != null) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() file copying");
            return false;
        } else if (this.removeTask != null) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() file removing");
            return false;
        } else if (this.remoteZipTask != null) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() operating zip task");
            return false;
        } else {
            return true;
        }
    }

    private String getZipTargetPath() {
        // Target is the temporary directory plus the file name that FileUtils.getFileName takes
        // from url.
        String fileName = FileUtils.getFileName(this.url);
        return getCachedContentsTmpDir() + fileName;
    }

    /**
     * Base web view client for every screen type; loadUrl wraps it so a delegate sees events
     * first.
     */
    class ExtendWebViewClint extends WebViewClient {
        private ExtendWebViewClint() {
        }

        ExtendWebViewClint(byte b) {
            this();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Uri uri = Uri.parse(url);
            // Top screens pass every URL through. Other screens intercept the com-access-webview
            // scheme: a link with url query parameter X loads X in this view, and a link without
            // that parameter is swallowed.
            if ((StoreWebViewLite.this.webViewType & 2) != 0 || uri.getScheme() == null || !uri.getScheme().equals("com-access-webview")) {
                return false;
            }
            String targetUrl = uri.getQueryParameter("url");
            if (targetUrl != null) {
                StoreWebViewLite.this.loadUrlInternal(targetUrl);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // reloadingContents is cleared even if the view has since been detached.
            if (StoreWebViewLite.this.reloadingContents) {
                StoreWebViewLite.this.reloadingContents = false;
                if (StoreWebViewLite.this.reloadButtonListener != null) {
                    StoreWebViewLite.this.getContext();
                }
            }
            if (StoreWebViewLite.this.detached) {
                return;
            }
            if (StoreWebViewLite.this.reloadAfterPageFinished) {
                StoreWebViewLite.this.reloadAfterPageFinished = false;
                if (!StoreWebViewLite.this.lazyLoad || (StoreWebViewLite.this.url != null && StoreWebViewLite.this.url.startsWith("file:///"))) {
                    StoreWebViewLite.this.loadUrlInternal(StoreWebViewLite.this.url);
                }
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            if (StoreWebViewLite.this.reloadingContents) {
                StoreWebViewLite.this.reloadingContents = false;
                if (StoreWebViewLite.this.reloadButtonListener != null) {
                    StoreWebViewLite.this.getContext();
                }
            }
            if (StoreWebViewLite.this.detached) {
                return;
            }
            // If the cached HTML itself failed, Last-Modified is persisted as null so later
            // downloads are not tied to the broken cache.
            String htmlContentsUrl = StoreWebViewLite.this.getHtmlContentsUrl();
            if (htmlContentsUrl != null && htmlContentsUrl.equals(failingUrl)) {
                StoreWebViewLite.this.pendingLastModified = null;
                StoreWebViewLite.this.lastModified = null;
                StoreWebViewLite.this.databaseManager.putStringPreference(StoreWebViewLite.this.getLastModifiedKey(), StoreWebViewLite.this.lastModified);
            }
            // With fallback F and url U: no fallback or F failing → local error page; U failing →
            // F with no follow-up reload; any other URL failing → F, then U again after F
            // finishes.
            if (StoreWebViewLite.this.fallbackUrl == null || failingUrl.equals(StoreWebViewLite.this.fallbackUrl)) {
                StoreWebViewLite.this.loadUrlInternal(StoreWebViewLite.this.getContext().getString(com.talbeza.android.sh_naruto.R.string.webview_local_error_url));
            } else if (failingUrl.equals(StoreWebViewLite.this.url)) {
                StoreWebViewLite.this.reloadAfterPageFinished = false;
                StoreWebViewLite.this.loadUrlInternal(StoreWebViewLite.this.fallbackUrl);
            } else {
                StoreWebViewLite.this.reloadAfterPageFinished = true;
                StoreWebViewLite.this.loadUrlInternal(StoreWebViewLite.this.fallbackUrl);
            }
        }
    }

    /**
     * Routes openWebView requests from UriAction into this view's loadUrlInternal; it returns true
     * even when there is no web view.
     */
    class StoreWebViewExtendUriAction extends ExtendUriAction {
        public StoreWebViewExtendUriAction(Context context) {
            super(context);
        }

        @Override
        public boolean openWebView(String url) {
            if (StoreWebViewLite.this.webView != null) {
                StoreWebViewLite.this.loadUrlInternal(url);
            }
            return true;
        }
    }

    class FileOperationObservable extends Observable {
        private FileOperationObservable() {
        }

        FileOperationObservable(byte b) {
            this();
        }

        /**
         * Observable.setChanged is protected in java.util, and notifyObservers does nothing unless
         * it was called. This override lets the enclosing view, in another package, call it.
         */
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }
}
