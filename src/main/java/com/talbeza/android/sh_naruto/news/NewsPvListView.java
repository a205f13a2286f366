/*
 * Shows the news or PV list held by RSSItemCache inside a store screen, and opens a tapped item
 * either as an in-app web view pushed as a child screen or as a video activity. The static
 * viewBuilder creates the view, gives it its managers and list type, and calls showItems.
 * showItems registers cacheObserver with the static cache and starts a fetch when needed, and each
 * cache notification runs showItems again with fresh lists. While this screen is visible and
 * resumed with no child on top, it registers its own UriAction extension so that URIs are handled
 * here. Pushing a child, pausing, hiding, destroying or detaching unregisters it, and detaching
 * also removes the cache observer.
 */
package com.talbeza.android.sh_naruto.news;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.IntroVideoActivity;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.news.RSSTextView.RssItem;
import com.talbeza.android.sh_naruto.store.ImplExtendActionInterfaceStoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener;
import com.talbeza.android.sh_naruto.store.StoreConfig.StoreScreenType;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder.BuildViewInfo;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder.ViewBuilder;
import com.talbeza.android.sh_naruto.store.StoreWebView;
import com.talbeza.android.sh_naruto.store.StoreWebView.OnLoadPageFinishListener;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class NewsPvListView extends StoreScreenBaseView {

    /**
     * Created once, on the first registration in isTopChildAttached, and reused for every later
     * add and remove with UriAction.
     */
    private NewsPvListViewExtendUriAction        uriAction;
    /**
     * Built together with uriAction and wired to extendListener, so screens requested through URIs
     * are handled by this view.
     */
    private ImplExtendActionInterfaceStoreScreenBaseView    extendAction;

    final         TextView                    titleView;
    private final LinearLayout                layout;
    private final ListView                    listView;
    private final ImageButton                 backButton;
    private final CustomProgressBarLayout     progressBar;
    /**
     * The list last passed to showItems; the click handler reads items from it by position, so it
     * must match what the adapter shows.
     */
    private       ArrayList<RssItem>          items;
    private       NewsPvListAdapter           adapter;
    /**
     * Page key handed to RSSItemCache.fetch whenever showItems or the observer triggers a refresh.
     */
    private       String                      pageKey;

    /**
     * Kept and reused so that a repeated video-URL error cancels the previous toast instead of
     * stacking a new one.
     */
    private       Toast                       toast = null;

    /**
     * Chooses article items with read tracking, or other items without it; viewBuilder sets it
     * before showItems runs.
     */
    private       NewsPvListType              listType;

    /**
     * Must be true for isTopChildAttached to register the UriAction and for the click handler to
     * offer links to ExtensionSchemeUtils.
     */
    boolean              active          = true;

    private boolean registered = false; // trueなら、UriActionを登録済み。falseなら、未登録。

    /**
     * True while cacheObserver is registered with RSSItemCache, so showItems adds it only once and
     * onDetachedFromWindow removes it only if it was added.
     */
    private boolean observing = false;

    // RSSItemCacheのオブザーバ
    private final Observer cacheObserver = new Observer() {
        // Runs on every cache notification, whatever status code it carries; the showItems call
        // below finds observing already true and adds no second observer.
        public void update(final Observable observable, final Object data) {
            // データ取得失敗時も同じ処理なので、取得完了/失敗の区別をしていない。
            progressBar.setVisibility(View.INVISIBLE);
            // メッセージを表示
            if (RSSItemCache.isEmpty()) {
                // The progress bar stays hidden and the message stays in place until a later
                // notification brings items.
                getParentScreenView();
                return;
            }
            // ニュースを表示
            final ArrayList<RssItem> theItems;
            final ArrayList<String> readUrls;
            // Same selection as viewBuilder.createView: NEWS_LIST takes the article items plus the
            // shared read-GUID list, and any other type takes the other items.
            if (listType == NewsPvListType.NEWS_LIST) {
                theItems = RSSItemCache.getArticleItems();
                readUrls = RSSItemCache.getSelectedGuids();
            } else {
                theItems = RSSItemCache.getOtherItems();
                // PVでは既読状態を扱わないので readUrls = null を与えておく。
                readUrls = null;
            }
            // The stored pageKey is reused, so a refresh started from here fetches the same page.
            showItems(theItems, readUrls, pageKey);
        }
    };

    /**
     * Handles screen requests coming from extendAction; it always returns true, so every request
     * counts as handled here.
     */
    private final ExtendActionStoreScreenBaseViewListener extendListener = new ExtendActionStoreScreenBaseViewListener() {
        @Override
        public boolean handleScreen(final StoreScreenType screenType, final BuildViewInfo buildViewInfo) {
            // このクラス自身のインスタンスがすでにあるのでそれに任せる

            if (screenType == StoreScreenType.NEWS_PV_LIST_VIEW) {
            } else {
                // 他の画面タイプが指定された場合は個別に画面を作成
                StoreScreenBaseView view = StoreViewBuilder.getInstance().createView(
                        screenType, buildViewInfo);
                // Pushing goes through pushChildViewReplacingTop, which also unregisters this
                // screen's UriAction.
                pushChildView(view);
            }
            // A NEWS_PV_LIST_VIEW request builds nothing, yet it still returns true.
            return true;
        }
    };

    /**
     * The Context from the constructor, used for inflation, resources, toasts and starting
     * activities, and checked for NewsListActivity.
     */
    private final Context context2;

    /**
     * Factory for StoreScreenType.NEWS_PV_LIST_VIEW screens.
     */
    public static final ViewBuilder viewBuilder = new ViewBuilder() {

        @Override
        public StoreScreenType getScreenType() {
            return StoreScreenType.NEWS_PV_LIST_VIEW;
        }

        @Override
        public StoreScreenBaseView createView(final BuildViewInfo viewInfo) {
            // インスタンス作成
            NewsPvListView view = new NewsPvListView(viewInfo.context);
            view.active = true;
            // Managers are set before anything else, so that the web views and child screens built
            // later from clicks receive them.
            view.setManager(viewInfo.downloadManager,
                    viewInfo.fileManager, viewInfo.databaseManager,
                    viewInfo.purchaseContentsManager, viewInfo.downloadServiceManager,
                    viewInfo.taskManager, viewInfo.networkConnection,
                    viewInfo.accountManager, viewInfo.syncManager,
                    viewInfo.coinManager);
            view.hostGroup = viewInfo.hostGroup;
            // listType is set before showItems because the cache observer that showItems registers
            // reads it.
            view.listType = viewInfo.newsPvListType;

            // NEWS_LISTとPV_LISTのどちらかで表示するアイテムを選ぶ
            final ArrayList<RSSTextView.RssItem> choosedItem;
            final ArrayList<String> readUrls;

            if (viewInfo.newsPvListType == NewsPvListView.NewsPvListType.NEWS_LIST) {
                choosedItem = RSSItemCache.getArticleItems();
                readUrls = RSSItemCache.getSelectedGuids();
            } else {
                choosedItem = RSSItemCache.getOtherItems();
                // PVでは既読状態を扱わないので readUrls = null を与えておく。
                readUrls = null;
            }

            // This may start a fetch; the view is returned at once and fills in when cacheObserver
            // is notified.
            view.showItems(choosedItem, readUrls, viewInfo.pageKey);

            return view;
        }
    };

    /**
     * コンストラクタ
     *
     * @param context
     *            コールする Activity
     */
    public NewsPvListView(final Context context) {
        super(context);

        // Fills the parent frame.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        context2 = context;

        LayoutInflater inflater = (LayoutInflater) this.context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added as the only child at the end of the constructor.
        layout = (LinearLayout) inflater.inflate(R.layout.news_pv_list, null);
        titleView = (TextView) layout.findViewById(R.id.news_pv_list_title);
        listView = (ListView) layout.findViewById(R.id.news_pv_list);
        progressBar = (CustomProgressBarLayout) layout.findViewById(R.id.news_pv_progress_bar);

        backButton = (ImageButton) layout.findViewById(R.id.news_pv_back_button);
        if (this.context2 instanceof NewsListActivity) {
            // NewsListActivity上ではボタンでActivityを閉じる
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ((NewsListActivity) NewsPvListView.this.context2).finish();
                }
            });
        } else {
            // それ以外ではボタンを非表示に
            backButton.setVisibility(View.INVISIBLE);
            // and its word "Back", which lies beside it in the same frame
            ((View) backButton.getParent()).setVisibility(View.INVISIBLE);
        }

        addView(layout);
    } // End of NewsPvListView

    /**
     * Registers this screen's UriAction extension with UriAction. It does nothing when inactive or
     * already registered, so repeated calls from setVisibility and resumeView add it only once.
     */
    private void isTopChildAttached() {
        if (!active || registered) {
            return;
        }

        // extendActionの準備
        if (this.extendAction == null) {
            // The managers are read from the base view here, so setManager must have run before
            // the first registration.
            this.extendAction = new ImplExtendActionInterfaceStoreScreenBaseView(
                    this, fileManager,
                    purchaseContentsManager, databaseManager, downloadManager,
                    downloadServiceManager, taskManager, networkConnection,
                    accountManager, syncManager, coinManager);
            this.extendAction.listener = extendListener;

            // UriActionを作成
            this.uriAction = new NewsPvListViewExtendUriAction(this.getContext());
            this.uriAction.setManagers(purchaseContentsManager, databaseManager,
                    downloadManager, downloadServiceManager, fileManager, accountManager,
                    syncManager, coinManager);
            this.uriAction.extendActionInterface = this.extendAction;
        }
        // isTopChildClosing checks this flag, so the extension is removed only once per add.
        registered = true;
        UriAction.addExtendInterface(this.uriAction);
    }

    /**
     * Removes the extension added by isTopChildAttached. It does nothing when not registered, so
     * repeated calls from pause, hide, push and detach remove it only once.
     */
    private void isTopChildClosing() {
        if (!registered) {
            return;
        }

        registered = false;
        UriAction.removeExtendInterface(uriAction);
    }

    /**
     * RSS読み込み後のListView生成
     */
    final void showItems(final ArrayList<RssItem> newsPvItems,
            final ArrayList<String> readUrls, final String pk) {
        // Always stored, even when the message is shown instead of the list.
        items = newsPvItems;
        pageKey = pk;

        if (!observing) {
            observing = true;
            // 取得完了の通知を受けるため、取得開始より先に登録する
            RSSItemCache.addCacheObserver(cacheObserver);
        }
        // A fetch starts when the cache is not marked loaded; the loaded mark lasts ten minutes
        // after a 200 or 304 result.
        if (!RSSItemCache.isLoaded()) {
            refreshFeed(pageKey);
        }

        boolean showList = true;
        // With an empty cache another refresh is requested, and refreshFeed skips the fetch when
        // one is already running. Offline, no fetch starts, isFetching stays false and the message
        // is shown at once.
        if (RSSItemCache.isEmpty()) {
            refreshFeed(pageKey);
            // 取得中なら取得完了を待つ
            showList = RSSItemCache.isFetching();
        }

        // Example: an empty cache while a fetch runs builds the list now and waits for
        // cacheObserver; an empty cache while offline shows the download-error message.
        if (!showList) {
            // メッセージを表示
            getParentScreenView();
            return;
        }

        // リストアイテムを生成
        adapter = new NewsPvListAdapter(context2, items, readUrls);
        listView.setAdapter(adapter);
        listView.setEnabled(true);
        Resources res = context2.getResources();
        int dividerHeight = res
                .getDimensionPixelSize(R.dimen.default_listview_divider_height);
        listView.setDividerHeight(dividerHeight);
        // リストのクリック処理
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // Only NEWS_LIST has readUrls. A tapped item's key is added once and the whole
                // list is saved, which keeps the list free of duplicates for countUnread.
                if (readUrls != null) {
                    boolean contains = false;
                    for (String guid : readUrls) {
                        if (guid.equals(items.get(position).itemKey)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        readUrls.add(items.get(position).itemKey);
                        RSSItemCache.saveSelectedGuids(readUrls);
                    }
                }
                // Redraws the rows so the tapped item shows as read.
                adapter.notifyDataSetChanged();

                // When the view is active and canHandleUri returns true for the link, the tap ends
                // here without opening anything in this view.
                if (active && ExtensionSchemeUtils.canHandleUri(context2, items.get(position).link))
                    return;
                // The same categories that RSSItemCache.splitItems files as articles open in a web
                // view without a title; all other categories are treated as videos.
                if (items.get(position).category.equals("article") || items.get(position).category.equals("get_coin")) {
                    String url = items.get(position).link;
                    BuildViewInfo viewInfo = new BuildViewInfo(context2,
                            downloadManager, fileManager, databaseManager,
                            purchaseContentsManager, downloadServiceManager,
                            taskManager, networkConnection,
                            accountManager, syncManager, coinManager);
                    viewInfo.url = url;
                    StoreScreenBaseView linkView = StoreViewBuilder.getInstance()
                            .createView(StoreScreenType.STORE_WEBVIEW_WITH_TITLE, viewInfo);
                    if (linkView instanceof StoreWebView) {
                        // タイトルを非表示
                        StoreWebView webView = (StoreWebView) linkView;
                        webView.setShowTitle(false);
                        webView.setOnLoadPageFinishListener(new OnLoadPageFinishListener() {
                            // Logs one analytics screen view per navigation. The flag is set when
                            // a navigation passes shouldOverrideUrl and cleared after the first
                            // logged load; it starts true so the first page is logged as well.
                            private boolean shouldLogPageSwitch = true;
                            // Set by onError so that a failed load is not logged; the next
                            // navigation clears it again.
                            private boolean isPageSwitchCancelled = false;

                            @Override
                            public void onPageLoaded(WebView view, String url) {
                                if (!isPageSwitchCancelled && shouldLogPageSwitch) {
                                    AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("webview", view.getTitle(), url);
                                    shouldLogPageSwitch = false;
                                }
                            }

                            @Override
                            public boolean shouldOverrideUrl(String url) {
                                Uri uri = Uri.parse(url);
                                // For the com-access-webview scheme, logging is re-armed and true
                                // is returned.
                                if (uri.getScheme() != null && uri.getScheme().equals("com-access-webview")) {
                                    uri.getQueryParameter("url");
                                    if (url != null) {
                                        shouldLogPageSwitch = true;
                                        isPageSwitchCancelled = false;
                                    }
                                    return true;
                                }
                                // .m3u8 URLs return true without re-arming the log.
                                if (url.endsWith(".m3u8")) {
                                    return true;
                                }
                                // Any other URL re-arms logging and returns false.
                                shouldLogPageSwitch = true;
                                isPageSwitchCancelled = false;
                                return false;
                            }

                            @Override
                            public void onError() {
                                isPageSwitchCancelled = true;
                            }
                        });
                    }
                    // Pushes with the slide animation, which also unregisters this screen's
                    // UriAction.
                    pushChildViewReplacingTop(linkView);
                } else {
                    String vId;
                    // Example: link x?v=ab c&t=5 splits on v= into ab c&t=5; its part before & is
                    // ab c, and dropping the spaces gives abc. The text after the last v= is the
                    // part used.
                    if (items.get(position).link.indexOf("v=") != -1) {
                        String[] urls = items.get(position).link.split("v=");
                        String[] ids = urls[urls.length - 1].split("&");
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < ids[0].length(); i++) {
                            if (ids[0].charAt(i) == ' ') {
                                continue;
                            }
                            builder.append(ids[0].charAt(i));
                        }
                        vId = builder.toString();
                    } else {
                        // The toast is built once, then cancelled and shown again on each failure,
                        // so only one is visible at a time.
                        if (toast == null) {
                            toast = Toast.makeText(context2, context2.getResources().getString(R.string.video_url_failed), Toast.LENGTH_LONG);
                        } else {
                            toast.cancel();
                            toast.setText(context2.getResources().getString(R.string.video_url_failed));
                        }
                        toast.show();
                        vId = null;
                    }
                    if (vId != null) {
                        // The id is passed to IntroVideoActivity as the data URI with the ytv
                        // scheme.
                        Intent intent = new Intent(null, Uri.parse("ytv://" + vId), context2, IntroVideoActivity.class);
                        context2.startActivity(intent);
                    }

                }
            }

        });
        listView.requestFocus();
    } // End of showItems

    /**
     * Every child push uses the same animation and unregistration as pushChildViewReplacingTop.
     */
    @Override
    public final boolean pushChildView(final StoreScreenBaseView childView) {
        return pushChildViewReplacingTop(childView);
    }

    @Override
    public final boolean pushChildViewReplacingTop(final StoreScreenBaseView childView) {
        // 子画面のアニメーションの指定
        Animation inAnimation, outAnimation;
        {
            // Example: with a height of 800 px the child starts 800 px down and slides up to 0,
            // while the out animation moves nothing, so this screen stays still beneath it. A
            // height of 0 before layout gives no visible slide.
            int height = this.getHeight();
            inAnimation = new TranslateAnimation(0, 0, height, 0);
            outAnimation = new TranslateAnimation(0, 0, 0, 0);
        }
        boolean result = super.pushChildViewAnimated(childView, inAnimation, outAnimation);
        if (result) {
            isTopChildClosing(); // 子画面を表示したのでこの画面のUriActionを登録解除
        }

        return result;
    }

    @Override
    public final void pauseView() {
        // 一時停止中はUriActionを登録解除する。
        isTopChildClosing();
        pauseTopChildView();
    }

    /**
     * Starts a fetch unless the device is offline or a fetch is already running, and shows the
     * progress bar while online; cacheObserver hides it again.
     */
    private void refreshFeed(final String pk) {
        // Offline, nothing happens here; showItems then finds isFetching false and shows the
        // message.
        if (MGConnectionManager.isOffline()) {
        } else {
            if (!RSSItemCache.isFetching()) {
                // 読み込み中でなければ、フィードを取得
                RSSItemCache.fetch(pk, context2);
            }
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the empty-list message. The text depends on MGConnectionManager.isOffline, and
     * the title area is given a white background first.
     */
    private void getParentScreenView() {
        int messageId;

        ViewGroup titleLayout = (ViewGroup) this.layout
                .findViewById(R.id.news_pv_list_layout);
        titleLayout.setBackgroundColor(Color.WHITE);

        if (!MGConnectionManager.isOffline()) {
            messageId = R.string.no_item_found_in_news_pv_list;
        } else {
            messageId = R.string.CONTENTS_DOWNLOAD_ERROR;
        }

        // StoreUtils.setSingleTextList places the message inside listView itself, in place of the
        // items.
        StoreUtils.setSingleTextList(context2, listView, context2.getString(messageId));
    }

    @Override
    public final void resumeView() {
        // 可視で子画面が無い時だけUriActionを登録する。
        if (layout.getVisibility() == View.VISIBLE && this.childViews.isEmpty()) {
            isTopChildAttached();
        }
        // The top child is resumed whether or not the UriAction was registered.
        resumeTopChildView();
    }

    @Override
    public final void destroyView() {
        destroyTopChildView();
        isTopChildClosing(); // UriActionの登録解除
    }

    @Override
    public void setVisibility(int visibility) {
        // Registration follows visibility, but isTopChildAttached still ignores the call when
        // active is false.
        super.setVisibility(visibility);

        // 可視ならUriActionを登録し、不可視なら登録解除する
        if (visibility == View.VISIBLE) {
            isTopChildAttached();
        } else {
            isTopChildClosing();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        isTopChildClosing();
        if (observing) {
            // The cache is static, so without this removal it would keep notifying the detached
            // view. Clearing observing lets showItems add the observer again after the view is
            // reattached.
            RSSItemCache.removeCacheObserver(cacheObserver);
            observing = false;
        }
    }

    /**
     * 子画面があれば子画面を閉じ、無ければこの画面を閉じる。
     *
     * @return 親クラスの画面を閉じる処理の結果
     */
    public final boolean hasVisibleContent() {
        // Starts true, but one of the two pops always overwrites it.
        boolean result = true;
        if (!this.childViews.isEmpty()) {
            // 子画面が存在する場合、子画面を閉じる
            result = super.popChildViewAnimated();
        } else {
            // 子画面が無い場合はこの画面を閉じる
            result = super.popChildView();
        }
        return result;
    }

    /**
     * ニュース、PVの表示モードを定義する
     *
     */
    public enum NewsPvListType {
        /**ニュースに切り替え*/
        NEWS_LIST,
        /**PVに切り替え*/
        PV_LIST
    }
    /**
     * An inner class, so openWebView can use this view's managers and context2; isTopChildAttached
     * installs an instance as the UriAction extension.
     */
    class NewsPvListViewExtendUriAction extends ExtendUriAction {

        public NewsPvListViewExtendUriAction(final Context context) {
            super(context);
        }

        /**
         * Opens the URL the same way as an article tap: a StoreWebView without a title, one
         * analytics view per navigation, pushed with the slide animation, which unregisters this
         * extension. It always returns true.
         */
        @Override
        public boolean openWebView(final String url) {
            BuildViewInfo viewInfo = new BuildViewInfo(context2,
                    downloadManager, fileManager, databaseManager,
                    purchaseContentsManager, downloadServiceManager,
                    taskManager, networkConnection,
                    accountManager, syncManager, coinManager);
            viewInfo.url = url;
            StoreScreenBaseView linkView = StoreViewBuilder.getInstance()
                    .createView(StoreScreenType.STORE_WEBVIEW_WITH_TITLE, viewInfo);
            if (linkView instanceof StoreWebView) {
                // タイトルを非表示
                StoreWebView webView = (StoreWebView) linkView;
                webView.setShowTitle(false);
                webView.setOnLoadPageFinishListener(new OnLoadPageFinishListener() {
                    private boolean shouldLogPageSwitch = true;
                    private boolean isPageSwitchCancelled = false;

                    @Override
                    public void onPageLoaded(WebView view, String url) {
                        if (!isPageSwitchCancelled && shouldLogPageSwitch) {
                            AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("webview", view.getTitle(), url);
                            shouldLogPageSwitch = false;
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrl(String url) {
                        Uri uri = Uri.parse(url);
                        if (uri.getScheme() != null && uri.getScheme().equals("com-access-webview")) {
                            uri.getQueryParameter("url");
                            if (url != null) {
                                shouldLogPageSwitch = true;
                                isPageSwitchCancelled = false;
                            }
                            return true;
                        }
                        if (url.endsWith(".m3u8")) {
                            return true;
                        }
                        shouldLogPageSwitch = true;
                        isPageSwitchCancelled = false;
                        return false;
                    }

                    @Override
                    public void onError() {
                        isPageSwitchCancelled = true;
                    }
                });
            }
            pushChildViewReplacingTop(linkView);
            return true;
        }
    }
}
