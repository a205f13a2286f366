/*
 * Shows a search box and a category list, and opens each choice as a child screen. The search
 * button and the keyboard's search action both lead to startTextSearch, which sends the trimmed
 * text to the extended search result screen. Category rows come back through onScreenSelected: a
 * search tag gets a product list built for its tag, and other rows get a plain build info. Both
 * paths end in pushChild, which asks StoreViewBuilder for the screen and pushes it, and pause,
 * resume and destroy are passed on to the top child view alone.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;

/**
 * The store's search top: a text search over the series, and the category list (series and author
 * indexes, and the search tags). Each choice opens its screen as a child view.
 */
public class StoreSearchView extends StoreScreenBaseView implements StoreCategoryListView.OnCategoryListListener {

    /**
     * Registered builder for STORE_SERVER_SEARCH_VIEW; StoreViewBuilder.createView picks it by
     * getScreenType and hands it the caller's BuildViewInfo.
     */
    static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW;
        }

        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo info) {
            StoreSearchView view = new StoreSearchView(info.context);
            // The managers are taken from the build info so that newBuildViewInfo can later pass
            // the same ones to every child screen; only after that is the category list told to
            // load its search list.
            view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager,
                    info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager,
                    info.syncManager, info.coinManager);
            view.hostGroup = info.hostGroup;
            view.categoryListView.loadSearchList(info.context);
            return view;
        }
    };

    private final EditText searchText;
    private final StoreCategoryListView categoryListView;

    public StoreSearchView(Context context) {
        super(context);
        // Inflated with attachToRoot false and then added by hand, so root is the layout's own top
        // view and the findViewById calls below search inside it.
        View root = LayoutInflater.from(context).inflate(R.layout.store_search_view, this, false);
        addView(root);
        searchText = (EditText) root.findViewById(R.id.store_search_text);
        root.findViewById(R.id.store_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTextSearch();
            }
        });
        // The keyboard's search key runs the same search as the button; returning true marks the
        // action handled, while other actions fall through to the default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startTextSearch();
                    return true;
                }
                return false;
            }
        });
        categoryListView = new StoreCategoryListView(context);
        // Category choices come back to onScreenSelected and onResultCount of this view.
        categoryListView.listener = this;
        ((ViewGroup) root.findViewById(R.id.store_search_category_container)).addView(categoryListView);
    }

    /** Opens the results of the typed text; empty text does nothing. */
    void startTextSearch() {
        // Surrounding blanks are trimmed, so text made only of spaces counts as empty.
        String text = searchText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        StoreViewBuilder.BuildViewInfo info = newBuildViewInfo();
        info.searchString = text;
        // The trimmed text travels in searchString of a fresh build info to the extended search
        // result screen.
        pushChild(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, info);
    }

    /** A category row: the series or author index, or the products of a search tag. */
    @Override
    public void onScreenSelected(StoreConfig.StoreScreenType screenType, Object selectedItem) {
        StoreViewBuilder.BuildViewInfo info;
        // A search tag row opens a product list of its own tag: its loading params name the
        // SEARCH_LIST_ITEMS group, the tag's raw value and the configured tag sort orders.
        if (selectedItem instanceof TagSearchItem) {
            TagSearchItem tag = (TagSearchItem) selectedItem;
            info = new StoreProductListView.StoreProductListViewBuildInfo(context, downloadManager, fileManager, databaseManager,
                    purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager,
                    syncManager, coinManager, new ContentListLoadingParams(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, tag.rawTag, null,
                    StoreConfig.tagSortOrders));
            // TAG_SEARCH_ITEM makes the contents list creator filter by the search list items tag
            // group; the screen header shows the tag's code.
            info.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAG_SEARCH_ITEM;
            info.title = tag.tagCode;
        } else {
            info = newBuildViewInfo();
        }
        pushChild(screenType, info);
    }

    /**
     * The result count reported by the category list is not used here.
     */
    @Override
    public void onResultCount(int count) {
    }

    private StoreViewBuilder.BuildViewInfo newBuildViewInfo() {
        return new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager,
                purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager,
                syncManager, coinManager);
    }

    private void pushChild(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo info) {
        StoreScreenBaseView child = StoreViewBuilder.getInstance().createView(screenType, info);
        // StoreViewBuilder returns null when no registered builder handles the type, and then
        // nothing is pushed.
        if (child != null) {
            pushChildView(child);
        }
    }

    @Override
    public void pauseView() {
        // As with resume and destroy below, the call reaches only the top child view.
        pauseTopChildView();
    }

    @Override
    public void resumeView() {
        resumeTopChildView();
    }

    @Override
    public void destroyView() {
        destroyTopChildView();
    }
}
