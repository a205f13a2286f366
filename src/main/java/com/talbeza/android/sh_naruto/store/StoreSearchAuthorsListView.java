/*
 * Shows authors fetched from the server through AuthorsConnect as an indexed list, and opens a
 * series list for the author that is tapped. VIEW_BUILDER builds the view, hands it the shared
 * managers, connects the adapter to searchItems and starts the first request; later pages start
 * from requestAddListItem. Only one request runs at a time, tracked by authorsConnect. onSuccess
 * and onFailure post their UI work to the main thread, where authorsConnect is cleared and nothing
 * more happens if the view has been detached. Each successful page is appended to authorItems, and
 * the whole set is regrouped and shown again.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.AuthorsConnectTools;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.connect.AuthorsConnect;
import com.talbeza.android.sh_naruto.util.SearchUtils;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class StoreSearchAuthorsListView extends BaseSearchProgressView implements AuthorsConnect.GetAuthorsListener {

    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW;
        }

        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo info) {

            StoreConfig.StoreScreenType nextType = StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW;
            StoreSearchAuthorsListView view = new StoreSearchAuthorsListView(info.context);
            view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager,
                    info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager,
                    info.syncManager, info.coinManager);

            // アダプターの設定
            view.adapter = new StoreSearchAuthorsListAdapter(view.context, view.searchItems);
            // The adapter holds searchItems itself, so its replaceItems later refills that same
            // list.
            view.setAdapter(view.adapter);

            // クリック時のイベントリスナー設定
            view.setOnItemClickListener(view.itemClickListener);

            // 著者一覧の取得を開始
            view.requestAuthors();

            return view;
        }
    };

    private StoreSearchAuthorsListAdapter adapter = null;

    private final List<AuthorsConnectTools.AuthorsGetItemInfo> authorItems = new LinkedList<AuthorsConnectTools.AuthorsGetItemInfo>();
    private final List<SearchIndexContentsItem> searchItems = new ArrayList<SearchIndexContentsItem>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AuthorsConnect authorsConnect = null;

    // リストのクリック処理
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions at or past the adapter count map to no item and are ignored.
            if (position >= adapter.getCount()) {

                Log.e("PUBLIS", "StoreSearchAuthorsListView::onItemClick() out of position:" + position);
                return;
            }

            // クリックしたアイテム情報を取得
            SearchIndexContentsItem item = (SearchIndexContentsItem)adapter.getItem(position) ;
            if (item.enabled) {
                // インデックス行は画面遷移しない
                return ;
            }

            // パラメータ作成
            StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo info = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(
                    StoreSearchAuthorsListView.this.context,
                    StoreSearchAuthorsListView.this.downloadManager,
                    StoreSearchAuthorsListView.this.fileManager,
                    StoreSearchAuthorsListView.this.databaseManager,
                    StoreSearchAuthorsListView.this.purchaseContentsManager,
                    StoreSearchAuthorsListView.this.downloadServiceManager,
                    StoreSearchAuthorsListView.this.taskManager,
                    StoreSearchAuthorsListView.this.networkConnection,
                    StoreSearchAuthorsListView.this.accountManager,
                    StoreSearchAuthorsListView.this.syncManager,
                    StoreSearchAuthorsListView.this.coinManager,
                    SearchConfig.searchSeriesListInfo
            );

            // 著者名を検索条件に設定
            info.extra = Arrays.asList(new String[]{item.subText});
            // The author name becomes both the single search condition in extra and the child
            // screen's title.
            info.title = item.subText;

            // 子view作成
            StoreScreenBaseView childView = StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, info);

            // 子View追加
            pushChildView(childView);
        }
    };

    /**
     * The screen is built from search_progress_view_layout: the title is set to the author
     * category string, and the list returned by createView is added below it.
     */
    public StoreSearchAuthorsListView(Context context) {
        super(context);

        LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.search_progress_view_layout, null);

        // タイトルの設定
        TextView titleView = (TextView)linearLayout.findViewById(R.id.search_list_title);
        titleView.setText(R.string.search_category_author);

        this.addView(linearLayout);

        // プログレス表示のリスト作成
        View listView = createView(context);
        linearLayout.addView(listView);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // This runs after super has set detached, and the posted callbacks check detached first,
        // so they return before they would reach the cleared adapter.
        if (adapter != null) {

            adapter = null;
        }
    }

    @Override
    public void requestAddListItem(final ProgressListView.NotifyAddListItemResultListener listener) {

        // Each call for more rows asks for the next page; a call made while a request is pending
        // is ignored by requestAuthors.
        super.requestAddListItem(listener);

        requestAuthors();

    }

    private void requestAuthors() {

        // authorsConnect stays non-null until a posted callback clears it on the main thread.
        if (authorsConnect != null) {

            // 要求中の場合は何もしない
            return;
        }

        // 検索開始
        showProgress();

        // Ordered map from tag group key to tag code; it gets at most one entry, from
        // SLIM_CONFIG.defaultPair, and only when both parts are non-null, otherwise it is sent
        // empty.
        LinkedHashMap<String, String> sortOptionTagMap = new LinkedHashMap<String, String>();

        // タグ条件を取得する
        Pair<SLIM_CONFIG.TagGroupType,String> tagOption = SLIM_CONFIG.defaultPair;

        if (tagOption != null) {
            String tagGroupKey = null;
            if (tagOption.first != null) {
                tagGroupKey = tagOption.first.toKey();
            }
            String tagCode = tagOption.second;

            // キーとコードが揃っている場合のみ追加
            if ((tagGroupKey != null) && (tagCode != null)) {
                sortOptionTagMap.put(tagGroupKey, tagCode);
            }

        }

        // 要求を出す
        authorsConnect = AuthorsConnect.getInstance();
        // queryStartNo is lastCount + 1, so the first request sends 1. lastCount increases only on
        // success. Each request asks for 100 entries.
        int queryStartNo = lastCount + 1;
        int pageBlockCount = 100;
        // this is passed as the listener, so the result arrives in onSuccess or onFailure.
        authorsConnect.getAuthorsList("YOUR_APP_ID", "2.1.6", sortOptionTagMap, queryStartNo, pageBlockCount, null, this);
    }

    @Override
    public final void onSuccess(final List<AuthorsConnectTools.AuthorsGetItemInfo> authors, final int total) {

        // Pages accumulate: new authors are appended and never replace earlier ones, and a null
        // list adds nothing.
        if (authors != null) authorItems.addAll(authors);

        SearchConfig.SearchType type = SearchConfig.SearchType.AUTHOR;

        // The whole accumulated list is sorted and grouped on the callback's thread before
        // posting, so the main thread only swaps the adapter contents; after a second page of 100
        // the grouping covers all 200 authors.
        final List<SearchIndexContentsItem> sortedItems = SearchUtils.searchAuthors(authorItems, SearchConfig.getComparator(type), false);

        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                // Cleared before the detached check, so a later request can start even when this
                // result is discarded.
                authorsConnect = null;

                if (detached) {

                    return;
                }

                // プログレスバーを消す
                hideProgress();

                // 情報の取得に失敗した場合
                if (authors == null) {
                    // A null author list counts as a failure: paging stops, and an error shows
                    // only when nothing is listed yet.
                    addEnabled = false;

                    // 0件の場合はメッセージを表示する
                    if (adapter.getCount() == 0) {

                        showErrorMessage(R.string.search_result_get_error, -1);
                    }

                    return;
                }

                // lastCount, totalCount and addEnabled are inherited paging state; lastCount grows
                // by one per successful page, and the server's total replaces totalCount.
                lastCount++;
                totalCount = total;  // サーバから返ってきた値を使用する
                addEnabled = true;

                // 受け取ったアイテムでアダプターを更新
                adapter.replaceItems(sortedItems);

                // 0件の場合はメッセージを表示する
                if (adapter.getCount() == 0) {

                    showErrorMessage(R.string.search_result_none, -1);
                }
            }
        });
    }

    @Override
    public final void onFailure(final int errorCode) {

        // The message is read on the callback's thread before posting, and the runnable only uses
        // the captured value.
        final String errorMessage;
        // エラーコードが-24の場合はメッセージを取得する
        if (errorCode == -24 ) errorMessage = getMaintenanceMessage();
        else                   errorMessage = null;

        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                authorsConnect = null;

                // detach されていたらなにもしない
                if (detached) {

                    return;
                }

                // プログレスバーを消す
                hideProgress();

                // A failure stops further paging; rows already shown stay, and no message replaces
                // them.
                addEnabled = false;

                // アイテム数が0の場合のみ、エラー表示を行う
                if (adapter.getCount() != 0) {

                    return;
                }

                // An empty or missing maintenance text falls back to the generic fetch error.
                if (errorMessage != null && !errorMessage.equals("")) {

                    showErrorMessage(errorMessage, -1);
                } else {

                    showErrorMessage(R.string.search_result_get_error, -1);
                }
            }
        });
    }

}
