/*
 * Shows a category list inside a BaseSearchProgressView. The first loadSearchList installs a
 * SearchByListAdapter seeded from SearchConfig.categoryLabelIds, fetches tag groups on a
 * background thread, and merges them into the adapter on the main thread. Each label is a HashMap
 * with the keys TITLE, DIGIT, SORT_TYPE, SECTION and ORG, placed by its DIGIT order. A progress
 * indicator covers the fetch and is replaced by an error message on failure or when nothing is
 * listed. Taps on the category-title and author entries open the series or author search screens;
 * taps on labels whose DIGIT is not -1 rebuild a TagSearchItem and pass it to the
 * OnCategoryListListener.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.connect.TagGroupListConnect;
import com.talbeza.android.sh_naruto.common.connect.TagGroupListRequest;

import java.util.HashMap;
import java.util.List;

/**
 * カテゴリ指定.
 */
public class StoreCategoryListView extends BaseSearchProgressView {

    /**
     * Non-null while a fetch is running. Both callbacks clear it on the main thread.
     */
    TagGroupListConnect  tagGroupConnect = null;

    /**
     * Bound to the main looper, so results from the request thread change views and adapter items
     * only on the UI thread.
     */
    final Handler handler10 = new Handler(Looper.getMainLooper());

    /**
     * Must be set before a fetch succeeds, because onSuccess calls it without a check. Item clicks
     * only log and return while it is null.
     */
    StoreCategoryListView.OnCategoryListListener listener = null;
    SearchByListAdapter adapter;


    /**
     * カテゴリ指定のコンストラクタ.
     * @param context 表示するコンテキスト
     */
    public StoreCategoryListView(Context context) {
        super(context);
        this.addView(createView(context));
     }

    /**
     * カテゴリ検索リスト作成
     * @param context
     */
    final void loadSearchList(Context context) {

        // Runs once per view: after the adapter exists, later calls return at once.
        if (this.adapter != null) {
            return;
        }

        this.adapter = new SearchByListAdapter(context, SearchConfig.categoryLabelIds);
        this.setAdapter(adapter);
        this.setOnItemClickListener(itemClickListener);

        //タグリスト取得
        if (this.tagGroupConnect == null) {
            // The progress indicator stays until one of the two callbacks hides it.
            this.showProgress();

            this.tagGroupConnect = new TagGroupListConnect();
            TagGroupListConnect connect = this.tagGroupConnect;
            String tagGroupType = SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS.toKey();
            TagGroupListConnect.GetTagGroupListener tagGroupListener = new TagGroupListConnect.GetTagGroupListener() {
                @Override
                public final void onSuccess(final List<TagGroupListConnect.TagGetItemInfo> keywords) {
                    handler10.post(new Runnable() {
                        @Override
                        public void run() {
                            tagGroupConnect = null;
                            hideProgress();

                            if(keywords == null) {
                                Log.e("PUBLIS", "StoreCategoryListView::onGetTagGroupList() failed to get the tag list");
                                showErrorMessage(R.string.search_result_get_error, -1);
                                return;
                            }

                            boolean isAddItem = false;
                            for (TagGroupListConnect.TagGetItemInfo item : keywords) {
                                TagSearchItem t = new TagSearchItem(item.name);
                                // Tags whose tagOrder is -1 are left out of the list.
                                if (t.tagOrder != -1) {
                                    int size = adapter.items.size();
                                    if (size != 0) {
                                        // insert after the last label whose order is not greater, unless it is already listed
                                        int index = size - 1;
                                        // Walks back from the last label past any with a larger
                                        // DIGIT. For example, with DIGITs 1, 3 and 5 and a new
                                        // order of 4, index 2 (5) is skipped, index 1 (3) stops
                                        // the walk, and the label goes in at index 2, giving 1, 3,
                                        // 4, 5.
                                        while (index >= 0) {
                                            HashMap label = adapter.items.get(index);
                                            if (label.get("TITLE").equals(t.tagGroupCode) && label.get("DIGIT").equals(t.tagOrder)
                                                    && label.get("SECTION").equals(t.tagCode)) {
                                                break;
                                            }
                                            // The cast assumes every DIGIT value is an Integer,
                                            // including those of the seed labels.
                                            if (((Integer) label.get("DIGIT")).compareTo(t.tagOrder) > 0) {
                                                index--;
                                                continue;
                                            }
                                            HashMap<String, Object> newLabel = new HashMap<>();
                                            newLabel.put("TITLE", t.tagGroupCode);
                                            newLabel.put("DIGIT", t.tagOrder);
                                            newLabel.put("SORT_TYPE", t.tagGroupType);
                                            newLabel.put("SECTION", t.tagCode);
                                            newLabel.put("ORG", t.rawTag);
                                            adapter.items.add(index + 1, newLabel);
                                            // itemTotal is raised alongside each insert so it
                                            // stays equal to the number of labels.
                                            adapter.itemTotal++;
                                            break;
                                        }
                                        // A change in size is the only sign that the walk inserted
                                        // something.
                                        if (adapter.items.size() != size) {
                                            isAddItem = true;
                                        }
                                    } else {
                                        // An empty list takes the first tag at index 0, and later
                                        // tags then go through the ordered walk.
                                        HashMap<String, Object> newLabel = new HashMap<>();
                                        newLabel.put("TITLE", t.tagGroupCode);
                                        newLabel.put("DIGIT", t.tagOrder);
                                        newLabel.put("SORT_TYPE", t.tagGroupType);
                                        newLabel.put("SECTION", t.tagCode);
                                        newLabel.put("ORG", t.rawTag);
                                        adapter.items.add(0, newLabel);
                                        adapter.itemTotal++;
                                        isAddItem = true;
                                    }
                                }
                            }
                            // A single redraw happens after all tags are merged.
                            if(isAddItem) {
                                adapter.notifyDataSetChanged();
                            }

                            // The count is reported after every successful fetch, even when
                            // nothing was added. A count of 0 also shows the no-results message.
                            final int count = adapter.getCount();
                            listener.onResultCount(count);
                            if(count == 0) {
                                showErrorMessage(R.string.search_result_none, -1);
                            }
                        }
                    });
                }

                @Override
                public final void onError(int errorId) {
                    // The maintenance message is fetched before posting, and only for error id
                    // -24. Every other id gets the generic fetch error.
                    final String message = errorId != -24 ? null : getMaintenanceMessage();
                    handler10.post(new Runnable() {
                        @Override
                        public void run() {
                            tagGroupConnect = null;
                            hideProgress();

                            Log.e("PUBLIS", "StoreCategoryListView::onGetTagGroupList() failed to get the tag list");

                            // A null or empty maintenance message falls back to the generic error
                            // text.
                            if(message !=null && ! message.equals("")){
                                showErrorMessage(message, -1);
                            }
                            else {
                                showErrorMessage(R.string.search_result_get_error, -1);
                            }

                        }
                    });
                }
            };
            // The request runs on its own thread at minimum priority, asking for tags sorted by
            // name ascending. Its listener posts back through handler10.
            Thread thread = new Thread(new TagGroupListRequest(connect, "YOUR_APP_ID", "2.1.6", tagGroupType, "name asc", tagGroupListener));
            thread.setPriority(1);
            thread.start();
        }
    }


    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(listener == null) {
                Log.e("PUBLIS", "StoreCategoryListView::onItemClick() not set listener.");
                return;
            }

            // The clicked position indexes adapter.items directly, and getItem is expected to
            // return the label text as a String.
            String title = (String)adapter.getItem(position);
            if(title.equals(view.getContext().getText(R.string.search_category_title))) {
                listener.onScreenSelected(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, null);
                return;
            }

            if(title.equals(view.getContext().getText(R.string.search_category_author))) {
                listener.onScreenSelected(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, null);
                return;
            }

            // Labels with DIGIT -1, other than the two fixed entries, do nothing when tapped.
            Integer digit = (Integer) adapter.items.get(position).get("DIGIT");
            if (digit != -1) {
                TagSearchItem t = new TagSearchItem();
                t.tagOrder = digit;
                t.tagGroupCode = title;
                t.tagGroupType = (String)adapter.items.get(position).get("SORT_TYPE");
                t.tagCode = (String)adapter.items.get(position).get("SECTION");
                t.rawTag = (String)adapter.items.get(position).get("ORG");

                listener.onScreenSelected(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, t);
            }
        }
    };


    /*******************************************************************************************
     * リスナー
     ******************************************************************************************/
    interface OnCategoryListListener {
        /**
         * Receives the screen to open, with the TagSearchItem for tag labels and null for the two
         * fixed entries.
         */
        void onScreenSelected(StoreConfig.StoreScreenType screenType, Object selectedItem);
        /**
         * Called after each successful fetch with the adapter's row count.
         */
        void onResultCount(int count);
    }
}
