package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.news.NewsPvListView;
import com.talbeza.android.sh_naruto.sync.SyncManager;

import java.util.Comparator;
import java.util.List;

/**
 * Builds the store screens: looks up the {@link ViewBuilder} of a {@link StoreConfig.StoreScreenType}
 * in {@link StoreConfig#searchViewBuilders} and lets it create the view from a {@link BuildViewInfo}.
 */
public class StoreViewBuilder {

    private static final StoreViewBuilder instance = new StoreViewBuilder();

    public static StoreViewBuilder getInstance() {
        return instance;
    }

    private StoreViewBuilder() {
    }

    /**
     * Returns the view of the given type, or null when no builder handles the type.
     */
    public StoreScreenBaseView createView(StoreConfig.StoreScreenType screenType, BuildViewInfo info) {
        for (ViewBuilder builder : StoreConfig.searchViewBuilders) {
            if (builder != null && builder.getScreenType() == screenType) {
                return builder.createView(info);
            }
        }
        return null;
    }

    /**
     * Creates one kind of store screen.
     */
    public interface ViewBuilder {
        StoreConfig.StoreScreenType getScreenType();

        StoreScreenBaseView createView(BuildViewInfo info);
    }

    /**
     * What a store screen is built from: the context and the managers, plus the screen's parameters.
     */
    public static class BuildViewInfo {
        public Context context;
        public MGDownloadManager downloadManager;
        public MGFileManager fileManager;
        public MGDatabaseManager databaseManager;
        public MGPurchaseContentsManager purchaseContentsManager;
        public MGDownloadServiceManager downloadServiceManager;
        public MGTaskManager taskManager;
        public NetworkConnection networkConnection;
        public MGAccountManager accountManager;
        public SyncManager syncManager;
        public CoinManager coinManager;

        /** how a local contents list is created */
        public StoreContentsArrayListCreater.ListCreateType listCreateType;
        /** header title of the screen */
        public String title;
        /** text shown with a list (tag or search wording) */
        public String wording;
        public Comparator<MGOnlineContentsListItem> comparator;
        /** argument of the list creation (a tag group type or a key) */
        public Object listArg;
        public Object tagValue;
        public String extraValue;
        public String listKey;
        /** group that hosts the screen's child views */
        public ViewGroup hostGroup;
        public ViewGroup extParentView;
        public StoreScreenBaseView parentView;
        public SeriesAuthorListView.ListType listType;
        public SeriesAuthorListView.SearchWay searchWay;
        public String searchText;
        public NewsPvListView.NewsPvListType newsPvListType;
        public String pageKey;
        public String contentId;
        public String sequelContentsId;
        public String prevContentsId;
        public String virtualId;
        public MGOnlineContentsListItem contentsItem;
        public String workId;
        public String workIdToken;
        public String deviceId;
        public String uri;
        public String url;
        public String fallbackUrl;
        public boolean lazyLoad;
        public WebViewClient webViewClient;
        public StoreWebView.WebViewExtendReloadButtonListener webViewReloadButtonListener;
        public StoreScreenBaseView.StoreScreenProgressWidgetInterface progressWidget;
        /** a search string (String) or another search target */
        public Object searchString;
        /** a search word or a tag group type */
        public Object searchCondition;
        /** a search word or a tag group type */
        public Object targetKey;
        /** a tag group type or its code */
        public Object tagGroupType;
        public String tagName;
        public Object searchKey;
        public SearchConfig.SearchType searchType;
        public String sortCondition;
        public List<String> authorList;
        /** extra data; a List of search words for the series search */
        public Object extra;
        public Object extraObject;
        public String extraString;
        public String extraString2;
        public boolean disableLoading;
        public boolean isRestoring;

        public BuildViewInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager,
                             MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
                             MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                             NetworkConnection networkConnection, MGAccountManager accountManager,
                             SyncManager syncManager, CoinManager coinManager) {
            this.context = context;
            this.downloadManager = downloadManager;
            this.fileManager = fileManager;
            this.databaseManager = databaseManager;
            this.purchaseContentsManager = purchaseContentsManager;
            this.downloadServiceManager = downloadServiceManager;
            this.taskManager = taskManager;
            this.networkConnection = networkConnection;
            this.accountManager = accountManager;
            this.syncManager = syncManager;
            this.coinManager = coinManager;
        }
    }
}
