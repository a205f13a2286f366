/*
 * Lists the authors of one kana row, fetched page by page from the server and shown in a progress
 * list. The list loads when its pager page is first shown or reselected after an error
 * (getParentScreenView), and when the list asks for more (requestAddListItem). Both paths go
 * through loadAuthors, which keeps at most one request in flight. Replies arrive in onSuccess or
 * onFailure; authors are accumulated and sorted, and the UI work is posted to the main thread.
 * Tapping an author pushes a series list for that author onto the parent tab view.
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

/**
 * 作家名からの検索指定が表示されるListViewのクラスです。
 */
public class StoreSearchIndexAuthorListView extends BaseSearchProgressView implements AuthorsConnect.GetAuthorsListener {


    /**
     * Set by setParent before use; the item click handler pushes the next screen onto it.
     */
    public StoreSearchAuthorsListViewWithTabs parentView; // 親View
    /** このViewを生成するビルダーです */
    public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreSearchIndexAuthorListView myView = new StoreSearchIndexAuthorListView(buildViewInfo.context);
            myView.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager,
                    buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager,
                    buildViewInfo.coinManager);
            // The adapter is built over contents at creation; later results reach it through
            // replaceItems.
            myView.adapter = new StoreSearchAuthorsListAdapter(myView.context, myView.contents);
            myView.setAdapter(myView.adapter);
            myView.setOnItemClickListener(myView.itemClickListener);

            return myView;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW;
        }

    };

    private StoreSearchAuthorsListAdapter adapter = null;
    /**
     * Every author received so far, across pages; each success appends its page and the whole list
     * is sorted again for display.
     */
    private final List<AuthorsConnectTools.AuthorsGetItemInfo> items = new LinkedList<AuthorsConnectTools.AuthorsGetItemInfo>();
    private final List<SearchIndexContentsItem> contents = new ArrayList<SearchIndexContentsItem>();
    /**
     * Callbacks post here so that view and adapter changes run on the main thread, whatever thread
     * the connection calls back on.
     */
    private final Handler handler12 = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a request is outstanding; loadAuthors returns early in that case, and both
     * callbacks clear it on the main thread before any other check.
     */
    private AuthorsConnect connect = null;
    /**
     * Set when a load fails while the list is still empty; the tab view reloads such a page when
     * it is selected again.
     */
    boolean hasError = false;

    /*
     * 表示するコンテンツの並び順情報
     */
    JapaneeAlphabel sortType;

    /** 表示する項目の種別です */
    public static JapaneeAlphabel[] ROWS ={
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
    /** このViewのコンストラクタ */
    public StoreSearchIndexAuthorListView(final Context context) {
        super(context);
        RelativeLayout root = (RelativeLayout) ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.store_search_index_serials_listview, null);
        this.addView(root);

        // baseViewの指定箇所にcontentListViewを追加
        FrameLayout lo = (FrameLayout) root.findViewById(R.id.baseProgressListLayout);
        lo.addView(createView(context));
    }



    /*
     * 親サブViewインスタンスのセッター
     */
    public void setParent(StoreSearchAuthorsListViewWithTabs parentView){
        this.parentView = parentView;
    }

    /*
     *　項目の並び順をセットします
     */
    public void setContenSortType(JapaneeAlphabel sortType){
        this.sortType = sortType;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null) {
            this.adapter = null;
        }
    }

    @Override
    public void requestAddListItem(ProgressListView.NotifyAddListItemResultListener listener) {
        super.requestAddListItem(listener);
        // Loads the next page for the same row when the list asks for more items.
        loadAuthors(sortType.toString());
    }

    /**
     * 親の画面に選ばれたときの処理です。
     */
    public final void getParentScreenView(){
        // Clears the error flag and the list, then requests the row again. If a request is already
        // in flight, loadAuthors skips it and the reset list waits for that reply.
        hasError = false;
        resetList();
        loadAuthors(sortType.toString());
    }


    private void loadAuthors(final String keyword) {
        if (connect != null) {
            // リクエスト中なので何もしない
            return;
        }

        showProgress();

        LinkedHashMap<String, String> dimensions = new LinkedHashMap<String, String>();
        // タググループの指定があれば検索条件に追加する
        Pair tagGroup = SLIM_CONFIG.defaultPair;
        // The default tag group becomes one search dimension only when both its key and its value
        // are non-null; otherwise the request carries no dimensions.
        if (tagGroup != null) {
            String tagKey;
            if (tagGroup.first == null) {
                tagKey = null;
            } else {
                tagKey = ((SLIM_CONFIG.TagGroupType) tagGroup.first).toKey();
            }
            String tagValue = (String) tagGroup.second;
            if (tagKey != null && tagValue != null) {
                dimensions.put(tagKey, tagValue);
            }
        }
        // Requests page lastCount + 1 with 50 items. lastCount grows only on success, so a
        // page that failed is requested again. The keyword is the enum name, for example
        // "ka_gyou".
        connect = AuthorsConnect.getInstance();
        connect.getAuthorsList(
                "YOUR_API_GROUP_ID",
                "2.1.6",
                dimensions,
                lastCount + 1, 50,
                keyword,
                this
        );
    }

    @Override
    public final void onSuccess(final List<AuthorsConnectTools.AuthorsGetItemInfo> authors, final int maxCount) {
        // A null author list still runs the sort over the authors already held, but the posted
        // code then treats it as a failure.
        if (authors != null) {
            items.addAll(authors);
        }
        final LinkedList<SearchIndexContentsItem> results = SearchUtils.searchAuthors(items,
                SearchConfig.getComparator(SearchConfig.SearchType.AUTHOR),
                true
        );

        handler12.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the detached check, so a later load is not blocked even when the
                // reply is dropped.
                connect = null;
                if (detached) {
                    // Viewがdetach済みの場合は何もしない
                    return;
                }
                hideProgress();
                // A null list is handled like a failure. The page counter stays put, so the same
                // page is asked for again, and an error is shown only when nothing is listed yet.
                if (authors == null) {
                    notifyAddListItemResult(false);
                    if (adapter.getCount() == 0) {
                        hasError = true;
                        showErrorMessage(R.string.search_result_get_error, -1);
                    }
                    return;
                }
                // lastCount counts loaded pages; with 50 authors per request, after two successes
                // the next request asks for page 3.
                lastCount++;
                totalCount = maxCount;
                notifyAddListItemResult(true);
                // The adapter gets the full sorted list each time, not just the new page.
                adapter.replaceItems(results);
                if (adapter.getCount() == 0) {
                    showErrorMessage(R.string.search_result_none, -1);
                }
            }
        });
    }

    @Override
    public final void onFailure(final int errorCode) {
        // Only code -24 uses the message from getMaintenanceMessage(), and it is read before posting. A
        // null or empty message falls back to the generic error string.
        final String imsg = (errorCode == -24)?getMaintenanceMessage():null;
        handler12.post(new Runnable() {
            @Override
            public void run() {
                connect = null;
                if (detached) {
                    // Viewがdetach済みの場合は何もしない
                    return;
                }
                hideProgress();
                notifyAddListItemResult(false);
                // With items already shown, a failed extra page leaves them in place, shows no
                // message and keeps hasError false.
                if (adapter.getCount() != 0) {
                    return;
                }
                hasError = true;
                if (imsg != null && !imsg.equals("")) {
                    showErrorMessage(imsg, -1);
                } else {
                    showErrorMessage(R.string.search_result_get_error, -1);
                }
            }
        });
    }

    /** 項目が選択された時に作家名で作品を検索する画面を表示します */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Positions at or past the adapter's count are logged and ignored.
            if (position >= adapter.getCount()) {
                Log.e("PUBLIS", "StoreSearchIndexAuthorsListViewonItemClick() out of position:" + String.valueOf(position));
                return;
            }

            SearchIndexContentsItem selectdObj = (SearchIndexContentsItem)adapter.getItem(position);

            // Items with enabled set are skipped; only the others open a series search.
            if(selectdObj.enabled){
                return;
            }

                StoreViewBuilder.BuildViewInfo info = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(
                        context, downloadManager, fileManager, databaseManager,
                        purchaseContentsManager, downloadServiceManager,
                        taskManager, networkConnection, accountManager, syncManager, coinManager, SearchConfig.searchSeriesListInfo);
            // The item's subText is both the single search term and the title of the series list.
            info.extra = Arrays.asList(new String[]{selectdObj.subText});
            info.title = selectdObj.subText;
            // Requires setParent to have been called, as the tab view's create() does for each
            // page it builds.
            parentView.pushChildView(StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, info));

        }
    };

    /**
     * The constant names double as the search keyword sent to the server, so renaming one changes
     * the request.
     */
    public enum JapaneeAlphabel {
        a_gyou,
        ka_gyou,
        sa_gyou,
        ta_gyou,
        na_gyou,
        ha_gyou,
        ma_gyou,
        ya_gyou,
        ra_gyou,
        wa_gyou
    }

}
