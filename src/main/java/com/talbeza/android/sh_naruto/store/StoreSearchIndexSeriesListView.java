/*
 * Shows one kana row of a series index: the view asks the server for series lists page by page,
 * either by a tag search string made from contentSortType or by a fixed ID list passed in as the
 * build extra, and keeps every returned SerialsGetItemInfo in itemInfos. Each successful response
 * re-runs the title search and sort over everything gathered so far and, on the main thread,
 * replaces all of the adapter's rows with the result. The serialsConnect field serves as an
 * in-flight marker: loadSerials sets it and the posted callbacks clear it. Tapping a series builds
 * a product list screen and pushes it onto the parent tab view given through setParent.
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

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.SerialsConnectTools;
import com.talbeza.android.sh_naruto.common.connect.SerialsConnect;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;
import com.talbeza.android.sh_naruto.util.SearchUtils;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 五十音インデックス付きシリーズ一覧画面(店頭)
 */
public class StoreSearchIndexSeriesListView extends BaseSearchProgressView
    implements SerialsConnect.GetSerialsListener {

    /** あ行 から わ行まで */
    public enum JapaneeAlphabel {
        /**
         * Row identifiers; loadSerials sends the constant's name, for example "ka_gyou", as the
         * search string of a tag request.
         */
        a_gyou, ka_gyou, sa_gyou, ta_gyou, na_gyou, ha_gyou, ma_gyou, ya_gyou, ra_gyou, wa_gyou,
    };

    /**
     * Holds every constant in declaration order, the same order as JapaneeAlphabel.values().
     */
    public static JapaneeAlphabel[] alphabetRows = {
        JapaneeAlphabel.a_gyou,
        JapaneeAlphabel.ka_gyou,
        JapaneeAlphabel.sa_gyou,
        JapaneeAlphabel.ta_gyou,
        JapaneeAlphabel.na_gyou,
        JapaneeAlphabel.ha_gyou,
        JapaneeAlphabel.ma_gyou,
        JapaneeAlphabel.ya_gyou,
        JapaneeAlphabel.ra_gyou,
        JapaneeAlphabel.wa_gyou,
    };

    
    /**
     * Parent tab screen that receives the product list on a tap; itemClickListener uses it without
     * a null check, so setParent must run before the list can be tapped.
     */
    private StoreSearchSeriesListViewWithTabs tabsParent;

    /**
     * Factory for STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW; because the constructor is private,
     * createView is the only path that fills in buildInfo, the adapter, the click listener and
     * serialIds.
     */
    public final static StoreViewBuilder.ViewBuilder SEARCH_INDEX_VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW;
        }

        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo info) {
            StoreConfig.StoreScreenType storeScreenType = StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW;
            StoreSearchIndexSeriesListView storeView = new StoreSearchIndexSeriesListView(info.context);
            storeView.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager, info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager, info.syncManager, info.coinManager);
            // A plain BuildViewInfo carries no customization, so the default error messages are
            // used.
            if (! (info instanceof StoreSearchSeriesListViewBuildInfo)) {
                //カスタマイズ情報なし
                storeView.buildInfo = new CustomizeSearchSeriesListViewBuildInfo();
            } else {
                //カスタマイズ情報あり
                storeView.buildInfo =  ((StoreSearchSeriesListViewBuildInfo)info).customizeInfo;
                // A customizing info whose customizeInfo is null also falls back to defaults, so
                // buildInfo is never null once the view is built; the callbacks and the click
                // handler read it without checks.
                if(storeView.buildInfo == null){
                    storeView.buildInfo = new CustomizeSearchSeriesListViewBuildInfo();
                }
            }
            storeView.listCreateType = info.listCreateType;
            storeView.adapter = new StoreSearchSeriesListAdapter(storeView.context);
            // The scroll listener is handed to the adapter before setAdapter, so series rows bound
            // from then on pass it to their cover images.
            storeView.adapter.scrollListener = storeView.scrollingListener;
            storeView.setAdapter(storeView.adapter);
            storeView.setOnItemClickListener(storeView.itemClickListener);

            // A List in extra switches loadSerials from tag requests to ID requests; its elements
            // are taken as series ID strings.
            if(info.extra != null && info.extra instanceof List) {
                storeView.serialIds = (List<String>) info.extra;
            }
            return storeView;
        }
    };
    //表示カスタマイズ用情報
    protected CustomizeSearchSeriesListViewBuildInfo buildInfo;

    private StoreSearchSeriesListAdapter adapter = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SerialsConnect serialsConnect = null;
    private List<String> serialIds = null;              // null以外が入っている場合は、ID指定でのリスト取得
    /**
     * Every series received since the last reload, across all pages; each success appends to it
     * and re-sorts the whole list, so a later page merges into the existing index instead of being
     * added after it.
     */
    private final List<SerialsConnectTools.SerialsGetItemInfo> itemInfos = new LinkedList<SerialsConnectTools.SerialsGetItemInfo>();
    JapaneeAlphabel contentSortType;                    // リストに表示するJapaneeAlphabel
    /** コンテンツリストの生成種類 */
    private StoreContentsArrayListCreater.ListCreateType listCreateType =
            StoreContentsArrayListCreater.ListCreateType.NONE;

    /* package */ boolean errorShown = false; // エラーが表示済み時にtrueとなる

    /**
     * The inflated layout hosts the base class's progress list inside its baseProgressListLayout
     * frame.
     */
    private StoreSearchIndexSeriesListView(Context context) {
        super(context);

        // XMLリソースによるレイアウトを適用
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout baseLayout = (RelativeLayout)inflater.inflate(R.layout.store_search_index_serials_listview, null);
        this.addView(baseLayout);

        // 基底クラスで作ったビューをbaseLayout上に配置
        FrameLayout progressLoadList = (FrameLayout)baseLayout.findViewById(R.id.baseProgressListLayout);
        progressLoadList.addView(this.createView(context));
    }

    // 親のタブ画面を設定
    public void setParent(StoreSearchSeriesListViewWithTabs parent){
        this.tabsParent = parent;
    }

    /**
     * Must be set before requestAddListItem or reload, because both call toString on it.
     */
    public void setContenSortType(JapaneeAlphabel contentSortType) {
        this.contentSortType = contentSortType;
    }


    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Drops the adapter reference on detach; pending callbacks check detached before they
        // touch the adapter.
        if(adapter != null){
            adapter = null;
        }
    }

    @Override
    public void requestAddListItem(ProgressListView.NotifyAddListItemResultListener listener) {
        super.requestAddListItem(listener);

        // Each paging request from the list fetches the next page for the current row.
        loadSerials(contentSortType.toString());
    }

    public final void reload() {
        // Clears the gathered results and the error flag before refetching; if a request is still
        // in flight, loadSerials returns at once and the pending response fills the cleared list.
        errorShown = false;
        itemInfos.clear();
        resetList();
        loadSerials(contentSortType.toString());
    }
    /**
     * シリーズリストのリクエスト
     * @param search 検索条件
     */
    private void loadSerials(String search) {
        // 通信中の場合は何もしない
        if(serialsConnect!= null){
            // serialsConnect stays non-null from here until a posted onSuccess or onError runnable
            // clears it, so overlapping page requests are dropped, not queued.
            return;
        }
        showProgress();

        // リクエストに付けるタグ
        LinkedHashMap<String, String> sortTag = new LinkedHashMap<String, String>();
        // The default tag group pair becomes the only entry of sortTag, and only when both its key
        // and its value are non-null; otherwise an empty map is sent.
        Pair<SLIM_CONFIG.TagGroupType, String> pair = SLIM_CONFIG.defaultPair;
        if(pair != null) {

            String key = ((pair.first == null)? null : pair.first.toKey());
            String tag = pair.second;
            if ((key != null) && (tag != null)) {
                sortTag.put(key, tag);
            }
        }

        //シリーズリクエスト送信処理
        serialsConnect = SerialsConnect.getInstance();
        // lastCount+1 asks for the item after the last loaded page; lastCount advances only on
        // success, so a failed page is asked for again next time. If lastCount is 2, 3 is sent.
        if (serialIds != null) {
            //ID指定の場合
            serialsConnect.getSerialsList("SHXM04A", sortTag, serialIds, lastCount+1, this);
        } else {
            //タグ指定の場合
            serialsConnect.getSerialsListByTag("SHXM04A", sortTag, search, lastCount+1, this);
        }
    }

    /**
     * Serverからの情報を取得した際の処理
     */
    @Override
    public final void onSuccess(List<SerialsConnectTools.SerialsGetItemInfo> items, int totalCnt) {
        // A null list means the request itself failed; nothing is merged, and the runnable below
        // reports that case as a failure.
        if (items != null) {
            itemInfos.addAll(items);
        }
        // 検索とソート
        final LinkedList<SearchIndexContentsItem> array = SearchUtils.searchSerials(
                SearchConfig.SearchType.TITLE, itemInfos,
                SearchConfig.getComparator(SearchConfig.SearchType.TITLE), true);

        // Sorting has already run on the callback's thread over all gathered series; only the UI
        // changes and the clearing of serialsConnect are posted to the main thread.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                // Cleared before the detached check so the in-flight marker is released even when
                // the result is thrown away.
                serialsConnect = null;
                if (detached) {
                    return;
                }

                hideProgress();
                if (items == null) { // アクセス自体に失敗したとき

                    // The connect error message replaces the list only when nothing is shown yet;
                    // a failed later page keeps the rows already loaded and only reports failure
                    // to the list.
                    notifyAddListItemResult(false);

                    // リストが空の場合、通信エラーのメッセージを表示
                    if (adapter.getCount() == 0) {
                        errorShown = true;
                        CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo errorInfo = buildInfo.connectErrorInfo;
                        showErrorMessage(errorInfo.messageId, errorInfo.detailId);
                    }
                } else { // Serverからの情報取得に成功したとき

                    // Advances the counter used by the next loadSerials and stores the total
                    // reported by the server.
                    lastCount ++;
                    totalCount = totalCnt;

                    notifyAddListItemResult(true);

                    // Replaces every row with the freshly sorted full set, not only the new page.
                    adapter.setItems(array);

                    //リスト要素0で、データなしのメッセージ表示
                    if (adapter.getCount() == 0) {
                        // An empty result after a successful request shows the no-item message;
                        // errorShown stays false in this case.
                        CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo errorInfo = buildInfo.noItemErrorInfo;
                        showErrorMessage(errorInfo.messageId, errorInfo.detailId);
                    }
                }
            }
        });
    }

    /**
     * Serverからの情報取得で失敗した際の処理
     */
    @Override
    public final void onError(int errCode) {
        // For errCode -24 the text from getMaintenanceMessage is taken, before posting; it
        // replaces only the headline, and the detail id still comes from connectErrorInfo.
        final String errMsg = (errCode == -24) ? getMaintenanceMessage() : null;
        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                serialsConnect = null;
                if (detached) {
                    return;
                }

                hideProgress();

                notifyAddListItemResult(false);

                // リストが空の場合、エラーメッセージを表示
                if (adapter.getCount() == 0) {
                    errorShown = true;
                    CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo errorInfo = buildInfo.connectErrorInfo;
                    // A null or empty maintenance text falls back to the configured connect error
                    // message.
                    if (errMsg != null && !errMsg.equals("")) {
                        showErrorMessage(errMsg, errorInfo.detailId);
                    } else {
                        showErrorMessage(errorInfo.messageId, errorInfo.detailId);

                    }
                }

            }
        });
    }

    // リスト項目クリック時の処理
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Position, item and extra are each checked, so stale positions or rows without series
            // data only log and return.
            if (position >= adapter.getCount()) {
                Log.e("PUBLIS", "StoreSearchIndexSeriesListViewonItemClick() out of position:" + position);
                return;
            }
            SearchIndexContentsItem selectedItem = (SearchIndexContentsItem) adapter
                    .getItem(position);
            if (selectedItem == null) {
                Log.e("PUBLIS", "StoreSearchIndexSeriesListViewonItemClick() selected no item.");
                return;
            }
            Object extra = selectedItem.extra;
            if (extra == null || !(extra instanceof SerialsConnectTools.SerialsGetItemInfo)) {
                Log.e("PUBLIS", "StoreSearchIndexSeriesListViewonItemClick() selected invalid item.");
                return;
            }
            SerialsConnectTools.SerialsGetItemInfo seriesInfo = (SerialsConnectTools.SerialsGetItemInfo)extra;

            // 商品リスト画面へエラー表示のカスタマイズ情報を引き継ぐ
            CustomizeSearchSeriesListViewBuildInfo customizeInfo = buildInfo;
            // The product list inherits this screen's connect and no-item error messages.
            StoreProductListView.CustomizeProductListViewInfo productListInfo = new StoreProductListView.CustomizeProductListViewInfo();
            if (customizeInfo.connectErrorInfo != null) {
                productListInfo.setConnectError(customizeInfo.connectErrorInfo.messageId, customizeInfo.connectErrorInfo.detailId);
            }
            if (customizeInfo.noItemErrorInfo != null) {
                productListInfo.setNoItemError(customizeInfo.noItemErrorInfo.messageId, customizeInfo.noItemErrorInfo.detailId);
            }

            StoreViewBuilder.BuildViewInfo info = StoreProductListView.createSerialFragmentInfo(
                    StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW,
                    seriesInfo.serialName,
                    StoreConfig.serialSortOrders,
                    productListInfo).
                    createViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);

            info.title = seriesInfo.serialName;
            // Any type other than AUTHOR, such as NONE, is rewritten to SERIAL_ID and stored back
            // in the field, so the change also holds for later taps.
            if(listCreateType != StoreContentsArrayListCreater.ListCreateType.AUTHOR){
                // AUTHOR以外はSERIAL_IDにする
                listCreateType = StoreContentsArrayListCreater.ListCreateType.SERIAL_ID;
            }
            info.listCreateType = listCreateType;
            // 親のタブ画面に商品リストを表示する
            tabsParent.pushChildView(StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW,info));
        }
    };

/* 表示カスタマイズ用追加 */
    public static class CustomizeSearchSeriesListViewBuildInfo{
        /**
         * Both error infos are final and created with the object, so they are never null.
         */
        final CustomizeSearchSeriesListErrorInfo connectErrorInfo
                = new CustomizeSearchSeriesListErrorInfo(R.string.connect_error_msg);
        final CustomizeSearchSeriesListErrorInfo noItemErrorInfo
                = new CustomizeSearchSeriesListErrorInfo(R.string.no_item_found_product_list);

        class CustomizeSearchSeriesListErrorInfo{
            int messageId;
            int detailId;

            CustomizeSearchSeriesListErrorInfo(int messageId){
                this.messageId = messageId;
                // With a detail id of -1 the error shows only the message resource given here.
                this.detailId = -1;
            }
        }
    }

    /** 表示カスタマイズ情報付きのBuildViewInfo */
    public static class StoreSearchSeriesListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        /**
         * Read by SEARCH_INDEX_VIEW_BUILDER; when left null, the view falls back to default
         * messages.
         */
        CustomizeSearchSeriesListViewBuildInfo customizeInfo;

        /**
         * Passes null for every base constructor argument.
         */
        protected StoreSearchSeriesListViewBuildInfo() {
            super(null,null,null,null,null,null,null,null,null,null, null);
        }

    }
}
