/*
 * Hosts one store web page inside a scrolling container and adds pull-to-refresh, a timed reload
 * and scroll start/end reporting around it. The constructor builds the child web view through
 * StoreViewBuilder. Before doing so it swaps its own ExtendWebViewClient into the build info, so
 * page events reach this view and the caller's client. A pull-to-refresh ends when a page finishes
 * or fails, or at once when offline or when reloadFull declines, and each of these paths goes
 * through completeRefresh. Back navigation, pause and destroy go to the child web view first.
 * reloadDeadline is shared by the refresh listener and pauseView, and each pushes it ten minutes
 * ahead after a full reload starts.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.pagerview.PagerView;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.store.StoreWebViewFragmentInfo;
import com.talbeza.android.sh_naruto.store.StoreWebViewLite;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.widget.ControllableScrollView;
import com.talbeza.android.widget.ScrollChangeCatchableWebView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshCustomView;

public class StoreWebTabView extends StoreScreenBaseView {

    /**
     * Fragment info that wraps its screenType in a StoreWebTabViewBuildInfo, so the
     * StoreWebTabView constructor can read back which screen type the child web view should be
     * built as.
     */
    protected static class StoreWebTabViewFragmentInfo extends StoreWebViewFragmentInfo {

        /**
         * Copied into each build info this object creates; the StoreWebTabView constructor reads
         * it back through a cast.
         */
        private StoreConfig.StoreScreenType screenType;

        @Override
        public final StoreViewBuilder.BuildViewInfo createBuildInfo(
            Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager,
            MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager,
            MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager,
            SyncManager syncManager, CoinManager coinManager) {

            StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreWebTabViewBuildInfo(
                context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager, screenType);

            configure(buildViewInfo);
            return buildViewInfo;
        }
    }

    /**
     * Builder for STORE_WEB_TAB_VIEW. The build info it receives must be a
     * StoreWebTabViewBuildInfo, because the constructor casts it and would throw
     * ClassCastException otherwise. hostGroup is copied only after construction, so the
     * constructor cannot use it.
     */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreWebTabView view = new StoreWebTabView(buildViewInfo.context, buildViewInfo);
            view.setManager(
                buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager,
                buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager, buildViewInfo.taskManager,
                buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager,
                buildViewInfo.coinManager);
            view.hostGroup = buildViewInfo.hostGroup;
            return view;
        }

        @Override
        public final StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEB_TAB_VIEW;
        }
    };

    /**
     * The web view client the caller placed in the build info; ExtendWebViewClient forwards each
     * callback to it first. It stays null when the screen type is not a top screen type.
     */
    private WebViewClient  delegateClient    = null;

    /**
     * Created on the constructing thread, so the refresh completion and scroll-end callbacks
     * posted here run on that thread's looper.
     */
    private final Handler  handler           = new Handler();

    /**
     * Time in milliseconds after which pauseView may run a full reload; it starts 600,000 ms (10
     * minutes) after construction. Example: if the view is built at t=0, a pause at t=599,000 does
     * nothing, while a pause at t=600,001 reloads and moves the deadline to t=1,200,001.
     */
    protected long         reloadDeadline    = System.currentTimeMillis() + 10 * 60 * 1000L;

    protected PullToRefreshCustomView  refreshView;

    protected LinearLayout controlScrollLayout;

    private final StoreConfig.StoreScreenType screenType;
    protected StoreWebViewLite subWebView;


    public StoreWebTabView(Context context, StoreViewBuilder.BuildViewInfo buildViewInfo) {
        super(context);

        // The cast requires a StoreWebTabViewBuildInfo; the screen type read here decides which
        // child view StoreViewBuilder creates below.
        screenType = ((StoreWebTabViewBuildInfo)buildViewInfo).screenType;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup webContainer = (ViewGroup)inflater.inflate(R.layout.store_titlebar_scroll, null, false);

        controlScrollLayout = (LinearLayout)webContainer.findViewById(R.id.control_scroll_linearview);

        StoreWebViewLite webView = null;
        // Only top screen types get a child web view. Other types leave webView null, so the
        // container stays empty and every later subWebView check takes its null branch.
        if (!StoreWebViewLite.isTopScreenType(screenType)) {
            Log.e("PUBLIS", "StoreWebTabView::getSubWebView() non supported sub screen type : " + screenType);
        } else {
            // The caller's client is kept, then replaced in the same build info object before
            // createView, so the child is built with the wrapper. The buildViewInfo passed in
            // stays changed after the constructor returns.
            delegateClient = buildViewInfo.webViewClient;
            buildViewInfo.webViewClient = new ExtendWebViewClient();
            webView = (StoreWebViewLite)StoreViewBuilder.getInstance().createView(screenType, buildViewInfo);
        }

        if (webView == null) {
            Log.e("PUBLIS", "StoreWebTabView::onCreateView() fail to get Sub webview");
        } else {

            // Scroll events from the web view feed the start/end detection below, while the outer
            // ControllableScrollView reports through the base class's scrollListener2.
            webView.setOnScrollChangedListener(scrollChangedListener);
            ((ControllableScrollView)webContainer.findViewById(R.id.control_scrollview)).setScrollListener(scrollListener2);
            subWebView = webView;
            controlScrollLayout.addView(subWebView);
        }

        this.addView(webContainer);

        // This runs after the field initializer that sets scrolling to false, so the first burst
        // of scroll events posts only the end callback; onScrollStarted fires from the next burst
        // on.
        scrolling = true;
    }

    /**
     * Offline, it shows a toast and ends the pull indicator at once. Online, it asks the child for
     * a full reload; if the reload starts, the indicator stays until ExtendWebViewClient sees the
     * page finish or fail. If there is no child, or reloadFull returns false, the indicator ends
     * now.
     */
    protected final PullToRefreshBase.OnRefreshListener<LinearLayout> refreshListener = new PullToRefreshBase.OnRefreshListener<LinearLayout>() {
        @Override
        public final void onRefresh(PullToRefreshBase<LinearLayout> refreshView) {

            if (MGConnectionManager.isOffline()) {
                String refreshMsg = context.getString(R.string.refresh_offline_message);
                Toast.makeText(context, refreshMsg, Toast.LENGTH_SHORT).show();
                completeRefresh();
                return;
            }

            // A local copy, so the null check and the call use the same reference.
            StoreWebViewLite subWebView = StoreWebTabView.this.subWebView;
            if (subWebView != null && subWebView.reloadFull()) {
                // 再更新の期限を10分後にセットする
                reloadDeadline = System.currentTimeMillis() + 10 * 60 * 1000L;
            } else {
                completeRefresh();
            }
        }
    };

    /**
     * Lets the pull-to-refresh container judge scroll position from the inner web view; both
     * methods return 0 when no child web view exists.
     */
    protected final PullToRefreshCustomView.OnScrollInfoListener scrollInfoListener = new PullToRefreshCustomView.OnScrollInfoListener() {
        @Override
        public final int getScrollRange(View pullToRefreshView) {
            StoreWebViewLite subWebView = StoreWebTabView.this.subWebView;
            if (subWebView == null) {
                Log.e("PUBLIS",  "StoreWebTabView::getScrollRange() webview is null");
                return 0;
            }

            // This reaches through two webView fields to the platform WebView; a missing inner
            // view gives height 0 and scale 0, and so a range of 0.
            int contentHeight = subWebView.webView != null ? subWebView.webView.webView.getContentHeight() : 0;
            float scale = subWebView.webView == null ? 0.0F : subWebView.webView.webView.getScale();
            double scaledHeight = Math.floor(contentHeight * scale);
            // ScrollView の高さ(PullToRefreshView の高さから自身のpadding量を引いた値)
            double pullToRefreshViewHeight = pullToRefreshView.getHeight() - pullToRefreshView.getPaddingBottom() - pullToRefreshView.getPaddingTop();
            // ScrollRange = ScrollView の scrollToEnd時の scrollTo値
            double range = Math.max(0.0, scaledHeight - pullToRefreshViewHeight);
            // Example: a content height of 2000 at scale 1.5 gives 3000 pixels, and a 1000-pixel
            // view with 20 top and 20 bottom padding leaves 960, so the range is 2040. Content
            // shorter than the view gives a negative difference, which is clamped to 0.
            return (int)range;
        }

        @Override
        public final int getCurrentScrollPositionY() {
            StoreWebViewLite subWebView = StoreWebTabView.this.subWebView;
            if (subWebView == null) {
                Log.e("PUBLIS",  "StoreWebTabView::getCurrentScrollPositionY() webview is null");
                return 0;
            }
            if (subWebView.webView == null) {
                return 0;
            }
            // This is the scroll offset of the inner platform WebView, measured in the same pixel
            // units that getScrollRange returns.
            return subWebView.webView.webView.getScrollY();
        }
    };

    // PullToRefresh の更新表示を終了する
    private void completeRefresh() {
        // Posting defers the reset until the current callback returns and runs it on the handler's
        // thread; it does nothing while refreshView is null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshView != null) {
                    refreshView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public final boolean canPop() {
        // The child web view's back stack is checked before the base view's, so back first steps
        // through pages inside the child.
        if (subWebView != null) {
            if (subWebView.canPop()) {
                return true;
            }
        }
        return super.canPop();
    }

    @Override
    public final boolean popChildView() {
        // Same order as canPop: the child takes the pop if it can, otherwise the base view handles
        // it.
        if (subWebView != null) {
            if (subWebView.popChildView()) {
                return true;
            }
        }
        return super.popChildView();
    }

    @Override
    public final void pauseView() {
        // Scroll state is reset and the child is paused even when detached or offline; the early
        // returns below skip only the timed reload.
        scrollStateInitialized = Boolean.FALSE;
        if (subWebView != null) {
            subWebView.pauseView();
        }

        if (detached) {
            return;
        }

        if (MGConnectionManager.isOffline()) {
            return;
        }

        // The check is inclusive, so at exactly the deadline no reload happens yet.
        if (System.currentTimeMillis() <= reloadDeadline) {
            return;
        }

        StoreWebViewLite subWebView = this.subWebView;
        // The deadline moves only when reloadFull reports that a reload started; otherwise the
        // next pause tries again.
        if (subWebView != null && subWebView.reloadFull()) {
            // 再更新の期限を10分後にセットする
            reloadDeadline = System.currentTimeMillis() + 10 * 60 * 1000L;
        }
    }

    @Override
    public final void resumeView() {
    }

    @Override
    public final void destroyView() {
        if (subWebView != null) {
            subWebView.destroyView();
        }
    }

    /**
     * ScrollView のスクロール状態の検知を行う部分
     */
    private boolean scrolling = false;
    private Runnable scrollEndRunnable;
    /**
     * Debounces web view scroll events: each event restarts a 300 ms timer, and only the first
     * event after an idle period reports onScrollStarted. Example: events at 0, 100 and 250 ms
     * give one start at 0 ms and one end at 550 ms.
     */
    private final ScrollChangeCatchableWebView.OnScrollChangedListener scrollChangedListener = new ScrollChangeCatchableWebView.OnScrollChangedListener() {
        @Override
        public final void onScrollChanged() {
            handler.removeCallbacks(scrollEndRunnable);
            handler.postDelayed(scrollEndRunnable, 300L);
            if (scrolling) {
                return;
            }
            scrolling = true;
            PagerView.PagerScrollListener scrollListener = StoreWebTabView.this.scrollListener;
            if (scrollListener != null) {
                scrollListener.onScrollStarted();
            }
        }
    };
    {
        // Assigned in an instance initializer, which runs before the constructor body, so the
        // runnable exists before any scroll listener is registered. When the 300 ms timer expires,
        // it marks scrolling finished and reports onScrollEnded.
        scrollEndRunnable = new Runnable() {
            @Override
            public void run() {
                scrolling = false;
                PagerView.PagerScrollListener scrollListener = StoreWebTabView.this.scrollListener;
                if (scrollListener != null) {
                    scrollListener.onScrollEnded();
                }
            }
        };
    }

    /**
     * Wraps the caller's client: each callback goes to delegateClient first, and then this class
     * ends any pull-to-refresh when a page finishes or fails.
     */
    class ExtendWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (delegateClient != null) {
                delegateClient.onPageStarted(view, url, favicon);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (delegateClient != null) {
                delegateClient.onPageFinished(view, url);
            }

            // This ends the refresh indicator on every finished page, not only on pages loaded by
            // pull-to-refresh.
            completeRefresh();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (delegateClient != null) {
                delegateClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            // The offline state is checked when the error arrives, so the toast tells an offline
            // state apart from other load failures.
            int messageId = MGConnectionManager.isOffline() ? R.string.refresh_offline_message : R.string.refresh_failed_message;
            String refreshFailedMsg = context.getString(messageId);
            Toast.makeText(context, refreshFailedMsg, Toast.LENGTH_SHORT).show();
            completeRefresh();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result from the delegate wins; otherwise the base WebViewClient decision is
            // used.
            if (delegateClient != null && delegateClient.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Build info extended with the screen type. Its constructor is private, so only code inside
     * StoreWebTabView, here StoreWebTabViewFragmentInfo, creates it.
     */
    static class StoreWebTabViewBuildInfo extends StoreViewBuilder.BuildViewInfo {

        final StoreConfig.StoreScreenType screenType;

        private StoreWebTabViewBuildInfo(
            Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager,
            MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager,
            MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager,
            SyncManager syncManager, CoinManager coinManager, StoreConfig.StoreScreenType screenType) {

            super(
                context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager);

            this.screenType = screenType;
        }
    }
}
