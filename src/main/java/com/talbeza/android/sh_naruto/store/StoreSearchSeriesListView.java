/*
 * Shows a paged, title-sorted list of series fetched from the server, either as search results for
 * the words passed in the build info's extra or as a plain listing. The static builder creates the
 * view, resolves the error-message customization, wires the adapter and item click listener, and
 * starts the first page load. loadSerials sends one request through SerialsConnect, and the
 * non-null serialsConnect field blocks further requests until onSuccess or onError posts its UI
 * work to the main thread and clears it. Pages build up in items, and the whole list is re-sorted
 * after each response. Tapping a series pushes a product list view for that series as a child
 * screen.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.SerialsConnectTools;
import com.talbeza.android.sh_naruto.common.connect.SerialsConnect;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.SearchUtils;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * サーバから取得したシリーズ一覧を表示する{@link StoreScreenBaseView}の実装。
 */
public class StoreSearchSeriesListView extends BaseSearchProgressView implements SerialsConnect.GetSerialsListener {

    /**
     * Factory for this screen type; the constructor is private, so views are created only through
     * createView, which also sets the fields the constructor does not.
     */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW;
        }

        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            final StoreConfig.StoreScreenType storeScreenType = getScreenType();

            StoreSearchSeriesListView view = new StoreSearchSeriesListView(buildViewInfo.context, buildViewInfo);
            view.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager,
                    buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager,
                    buildViewInfo.syncManager, buildViewInfo.coinManager);
            CustomizeSearchSeriesListViewBuildInfo customizeInfo = null;
            StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo afBuildViewInfo = null;
            // Error-message customization is only available when the caller passed the
            // StoreSearchSeriesListViewBuildInfo subclass; any other build info gets the default
            // messages.
            if (buildViewInfo instanceof StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo) {
                //StoreSearchSeriesListViewBuildInfoは、CustomizeSearchSeriesViewBuildInfoの(一部)設定を上書きする
                afBuildViewInfo = (StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo) buildViewInfo;
                customizeInfo = afBuildViewInfo.customizeInfo;
            }
            // customizeInfo must end up non-null on every path, because the success, error and
            // click handlers read its connectError and noItemError without checking.
            if (customizeInfo == null) {
                view.customizeInfo = new StoreSearchSeriesListView.CustomizeSearchSeriesListViewBuildInfo();
            } else {
                view.customizeInfo = afBuildViewInfo.customizeInfo;
                if (view.customizeInfo == null) {
                    view.customizeInfo = new StoreSearchSeriesListView.CustomizeSearchSeriesListViewBuildInfo();
                }
            }
            // The click listener later reads this to decide whether the product list is opened in
            // AUTHOR mode or SERIAL_ID mode.
            view.listCreateType = buildViewInfo.listCreateType;
            view.adapter = new StoreSearchSeriesListAdapter(view.context);
            // アダプタのスクロールリスナーを登録
            view.adapter.scrollListener = view.scrollingListener;
            view.setAdapter(view.adapter);
            view.setOnItemClickListener(view.itemClickListener);

            //buildViewInfoにextraが指定されている場合、かつそれがListの場合は検索ワードとして取扱う
            Object extra = buildViewInfo.extra;
            // A List extra is taken as search words and switches loadSerials from the plain
            // listing request to the search request; the cast does not check the element type.
            if (extra != null && extra instanceof List<?>) {
                view.searchWords = (List<String>) extra;
            }
            // The first page is requested right away, before the view is attached to a window.
            view.loadSerials();
            return view;
        }
    };

    // リストのアイテムに表示する情報
    private StoreSearchSeriesListAdapter adapter = null;
    // メインスレッドで処理するためのhandler
    private final Handler handler = new Handler(Looper.getMainLooper());
    // サーバーへの接続情報
    private SerialsConnect serialsConnect = null;
    // 取得したシリーズ一覧リスト
    private final List<SerialsConnectTools.SerialsGetItemInfo> items = new LinkedList<>();
    // 検索ワード
    private List<String> searchWords = null;
    // コンテンツ一覧画面の生成タイプ
    private StoreContentsArrayListCreater.ListCreateType listCreateType = StoreContentsArrayListCreater.ListCreateType.NONE;
    // カスタマイズ要求情報
    protected CustomizeSearchSeriesListViewBuildInfo customizeInfo;
    // アイテムのクリックリスナー
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            // Positions at or past the adapter's item count are logged and ignored instead of
            // being passed to getItem.
            if(position >= adapter.getCount()) {
                Log.e("PUBLIS", "StoreSearchSeriesListView::onItemClick() out of position:" + position);
                return;
            }
            SearchIndexContentsItem info = (SearchIndexContentsItem) adapter.getItem(position);
            if(info == null) {
                Log.e("PUBLIS", "StoreSearchSeriesListView::onItemClick() selected no item.");
                return;
            }
            // Only rows whose extra holds a SerialsGetItemInfo can open a product list; the series
            // name is used both as the lookup target and as the child screen's title.
            if(info.extra != null && info.extra instanceof SerialsConnectTools.SerialsGetItemInfo) {
                SerialsConnectTools.SerialsGetItemInfo serialsInfo = (SerialsConnectTools.SerialsGetItemInfo) info.extra;
                StoreConfig.StoreScreenType screenType = StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW;
                String target = serialsInfo.serialName;
                ServerContentListLoader.SortOrder[] sortOrders = StoreConfig.serialSortOrders;

                CustomizeSearchSeriesListViewBuildInfo myCustomizeInfo = StoreSearchSeriesListView.this.customizeInfo;
                // Carries this view's connect and no-item messages over to the product list so
                // both screens show the same texts; entries that are null are not copied, and the
                // product list keeps its own defaults for them.
                StoreProductListView.CustomizeProductListViewInfo customizeInfo = new StoreProductListView.CustomizeProductListViewInfo();
                if(myCustomizeInfo.connectError != null) {
                    customizeInfo.setConnectError(myCustomizeInfo.connectError.messageId, myCustomizeInfo.connectError.buttonId);
                }
                if(myCustomizeInfo.noItemError != null) {
                    customizeInfo.setNoItemError(myCustomizeInfo.noItemError.messageId, myCustomizeInfo.noItemError.buttonId);
                }
                StoreViewBuilder.BuildViewInfo viewInfo = StoreProductListView.createSerialFragmentInfo(screenType, target, sortOrders, customizeInfo)
                        .createViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                                taskManager, networkConnection, accountManager, syncManager, coinManager);

                viewInfo.title = target;
                // This overwrites the view's own field, so after the first tap a view that did not
                // start as AUTHOR keeps SERIAL_ID for every later tap as well.
                if(listCreateType != StoreContentsArrayListCreater.ListCreateType.AUTHOR) {
                    // 起点がAUTHORなら、そのままAUTHORで遷移する
                    // それ以外はSERIAL_IDで遷移する
                    listCreateType = StoreContentsArrayListCreater.ListCreateType.SERIAL_ID;
                }
                viewInfo.listCreateType = listCreateType;
                StoreScreenBaseView childView = StoreViewBuilder.getInstance().createView(screenType, viewInfo);
                pushChildView(childView);
            } else {
                Log.e("PUBLIS", "StoreSearchSeriesListView::onItemClick() selected invalid item.");
            }
        }
    };

    /**
     * Inflates the layout, sets the header title and inserts the base class's progress list;
     * adapter, manager and customization fields are still unset here.
     */
    private StoreSearchSeriesListView(Context context, StoreViewBuilder.BuildViewInfo buildViewInfo) {
        super(context);
        // レイアウトを生成
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.store_search_series_list_view, null);
        String headerTitle = buildViewInfo.title;//ヘッダーに表示するタイトル
        // タイトルが未設定の場合、ヘッダにタイトルとして検索ワードを設定
        if(headerTitle == null || headerTitle.isEmpty()) {
            try {
                // extraが存在していたら検索ワードとみなす
                if(searchWords == null) {
                    // searchWords is still null during construction because the builder assigns it
                    // only after the constructor returns, so the extra is read here as well to get
                    // a title.
                    Object extra = buildViewInfo.extra;
                    if (extra != null && extra instanceof List<?>) {
                        searchWords = (List<String>) extra;
                    }
                }
                if (searchWords != null) {
                    // Only the first search word becomes the title, URL-decoded; a decoding
                    // failure is printed and leaves the title unset.
                    headerTitle = StringUtils.decodeUrl(searchWords.get(0));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // With no title and no search words, the header keeps whatever text the layout defines.
        if(headerTitle != null) {
            TextView headerTitleView = (TextView) layout.findViewById(R.id.headerTitle);
            headerTitleView.setText(headerTitle);
        }
        addView(layout);
        // リストを設定
        FrameLayout contentsLayout = (FrameLayout) layout.findViewById(R.id.baseProgressListLayout);
        // createView comes from the base class and supplies the progress list view that is placed
        // inside baseProgressListLayout.
        View listView = createView(context);
        contentsLayout.addView(listView);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // アダプタの破棄
        if (adapter != null) {
            // After detach the adapter is gone; the posted callbacks check detached before they
            // touch it.
            adapter = null;
        }
    }

    @Override
    public void requestAddListItem(ProgressListView.NotifyAddListItemResultListener notifyAddListItemResultListener) {
        // Called when the list asks for more items; if a request is still pending, loadSerials
        // returns without doing anything, and the pending response reports the result.
        super.requestAddListItem(notifyAddListItemResultListener);
        loadSerials();
    }

    /**
     * シリーズ一覧を読み込みます。
     */
    private void loadSerials() {
        // A non-null serialsConnect means a request is in flight; it is cleared only inside the
        // main-thread runnables posted by onSuccess and onError.
        if(serialsConnect != null) {
            return;
        }
        showProgress();
        // タグの指定を設定
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        // The default tag pair is sent only when both its key and value are present; otherwise the
        // request goes out with an empty tag map.
        Pair<SLIM_CONFIG.TagGroupType, String> tableId = SLIM_CONFIG.defaultPair;
        if(tableId != null) {
            String key = tableId.first == null ? null : tableId.first.toKey();
            String value = tableId.second;
            if(key != null && value != null) {
                tags.put(key, value);
            }
        }
        // lastCount goes up once per successful response, so lastCount + 1 asks for the next page;
        // for example, after two successful pages, page 3 is requested.
        serialsConnect = SerialsConnect.getInstance();
        if (searchWords != null) {
            // 検索の場合
            serialsConnect.getSerialsList("SHXM04A", tags, searchWords, lastCount + 1, this);
        } else {
            // 一覧の場合
            serialsConnect.getSerialsListPage("SHXM04A", tags, lastCount + 1, this);
        }
    }


    /**
     * Null serials is treated as a failure. Otherwise the new page is appended to items, and the
     * whole list collected so far is re-sorted by title, so the adapter always gets every series
     * loaded so far rather than only the newest page.
     */
    @Override
    public final void onSuccess(final List<SerialsConnectTools.SerialsGetItemInfo> serials, final int totalCount) {
        // 返ってきたシリーズリストを元に名前でソート
        if (serials != null) {
            items.addAll(serials);
        }
        final List<SearchIndexContentsItem> convert = SearchUtils.searchSerials(SearchConfig.SearchType.TITLE, items, SearchConfig.getComparator(
				SearchConfig.SearchType.TITLE), false);
        handler.post(new Runnable() {
            public void run() {
                // The guard is cleared before the detached check, so a response that arrives after
                // detach still releases the in-flight lock.
                serialsConnect = null; // serialsConnectをnullにすることで再読込可能にする
                if (detached) {
                    return;
                }
                hideProgress();
                // A failed page shows the connect error only when the list is still empty; if
                // earlier pages are on screen, they stay and only the progress is hidden.
                if (serials == null) {
                    notifyAddListItemResult(false);
                    // エラーUIを表示
                    if (adapter.getCount() == 0) {
                        CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo error = customizeInfo.connectError;
                        showErrorMessage(error.messageId, error.buttonId);
                    }
                    return;
                }
                // lastCount advances only on success, so a failed page is requested again with the
                // same page number.
                lastCount++;
                StoreSearchSeriesListView.this.totalCount = totalCount;

                notifyAddListItemResult(true);
                // setItems gets the full re-sorted list; if the result is still empty after a
                // successful response, the no-item message is shown instead.
                adapter.setItems(convert);
                if(adapter.getCount() == 0) {
                    CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo error = customizeInfo.noItemError;
                    showErrorMessage(error.messageId, error.buttonId);
                }
            }
        });
    }

    @Override
    public final void onError(int result) {
        String networkErrorMessage = null;
        // For result -24 the message text comes from getMaintenanceMessage(); every other code
        // falls back to the configured connect error string.
        if (result == -24) {
            networkErrorMessage = getMaintenanceMessage();
        }
        final String finalNetworkErrorMessage = networkErrorMessage;
        handler.post(new Runnable() {
            public void run() {
                serialsConnect = null; // serialsConnectをnullにすることで再読込可能にする
                if (detached) {
                    return;
                }
                hideProgress();
                CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo info = customizeInfo.connectError;
                notifyAddListItemResult(false);
                // If items are already shown, an error only ends the progress and the list stays
                // as it is.
                if(adapter.getCount() != 0) {
                    return;
                }
                // A null or empty maintenance message falls back to the connect error resource id;
                // the button id is taken from the customization in both cases.
                if(finalNetworkErrorMessage == null || finalNetworkErrorMessage.equals("")) {
                    showErrorMessage(info.messageId, info.buttonId);
                }else{
                    showErrorMessage(finalNetworkErrorMessage, info.buttonId);
                }
            }
        });
    }

    /**
     * このクラスにおけるカスタマイズ要求内容を保持するクラスです。
     */
    public static class CustomizeSearchSeriesListViewBuildInfo {
        /**
         * Both entries are filled by the constructor, connect_error_msg for failures and
         * no_item_found_product_list for empty results, each without a button.
         */
        CustomizeSearchSeriesListErrorInfo connectError;
        CustomizeSearchSeriesListErrorInfo noItemError;
        public CustomizeSearchSeriesListViewBuildInfo() {
            connectError = new CustomizeSearchSeriesListErrorInfo(R.string.connect_error_msg);
            noItemError = new CustomizeSearchSeriesListErrorInfo(R.string.no_item_found_product_list);
        }
        /**
         * エラー表示のカスタマイズ情報です。
         */
        class CustomizeSearchSeriesListErrorInfo {
            int messageId;
            int buttonId;
            CustomizeSearchSeriesListErrorInfo(int message) {
                this.messageId = message;
                this.buttonId = -1; // ボタンなし
            }
        }
    }

    /**
     * カスタマイズ要求情報を保持する{@link StoreViewBuilder.BuildViewInfo}の拡張です。
     * StoreViewBuilder.ViewBuilderが{@link StoreViewBuilder.ViewBuilder#createView(StoreViewBuilder.BuildViewInfo)}を通して
     * {@link StoreSearchSeriesListView}を構築する時にのみ参照します。
     */
    public static class StoreSearchSeriesListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        /**
         * May be null when the shorter constructor is used; createView then falls back to the
         * default messages.
         */
        final CustomizeSearchSeriesListViewBuildInfo customizeInfo;

        public StoreSearchSeriesListViewBuildInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager,
                                                  MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
                                                  MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                                                  NetworkConnection networkConnection, MGAccountManager accountManager,
                                                  SyncManager syncManager, CoinManager coinManager) {
            this(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                    taskManager, networkConnection, accountManager, syncManager, coinManager, null);
        }

        public StoreSearchSeriesListViewBuildInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager,
                                                  MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
                                                  MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                                                  NetworkConnection networkConnection, MGAccountManager accountManager,
                                                  SyncManager syncManager, CoinManager coinManager, CustomizeSearchSeriesListViewBuildInfo customizeInfo) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                    taskManager, networkConnection, accountManager, syncManager, coinManager);
            this.customizeInfo = customizeInfo;
        }
    }
}
