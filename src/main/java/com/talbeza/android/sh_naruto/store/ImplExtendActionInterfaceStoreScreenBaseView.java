/*
 * Serves the same URI action interface as the Activity implementation, but most screens are shown
 * inside a store view instead of as new activities. For those actions a BuildViewInfo is filled
 * with the injected managers plus action-specific fields. It is then handed to the listener
 * together with a StoreScreenType, and the listener decides how to build and place the screen. The
 * enquete, series screen, search series list and external app actions still start activities from
 * the view's Context. The coin, ad and purchase-query paths go to CoinManager only when that
 * Context is an Activity.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_naruto.EnqueteActivity;
import com.talbeza.android.sh_naruto.ExtendUriAction;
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
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;
import com.talbeza.android.sh_naruto.news.NewsPvListView;
import com.talbeza.android.sh_naruto.series.SeriesScreenActivity;
import com.talbeza.android.sh_naruto.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;
import com.talbeza.android.sh_naruto.sync.SyncManager;

public class ImplExtendActionInterfaceStoreScreenBaseView implements ExtendUriAction.ExtendActionInterface
{
    /**
     * Receives each screen request. Of the callers, only showNewsList passes the returned boolean
     * back; the others ignore it.
     */
    public interface ExtendActionStoreScreenBaseViewListener
    {
        /**
         * @param viewType           生成するViewのタイプ
         * @param viewInfoBuilder    表示対象のViewのインスタンス生成に使用する情報
         */
        boolean handleScreen(StoreConfig.StoreScreenType viewType, StoreViewBuilder.BuildViewInfo viewInfoBuilder);
    }

    /**
     * Supplies the Context for every Intent and BuildViewInfo, read afresh on each call. It is
     * also set as parentView for the series and authors lists.
     */
    private final StoreScreenBaseView view;
    /**
     * Null by default. While it stays null, the listener-based actions show nothing, and
     * showNewsList and showSearchTop then return false.
     */
    public ExtendActionStoreScreenBaseViewListener listener = null;

    /**
     * Apart from purchaseContentsManager and coinManager, these managers are not used here
     * directly. They are copied into each BuildViewInfo, so every screen built from one shares the
     * same instances.
     */
    private final MGFileManager fileManager;
    private final MGPurchaseContentsManager purchaseContentsManager;
    private final MGDatabaseManager databaseManager;
    private final MGDownloadManager downloadManager;
    private final MGDownloadServiceManager downloadServiceManager;
    private final MGTaskManager taskManager;
    private final NetworkConnection networkConnection;
    private final MGAccountManager accountManager;
    private final SyncManager syncManager;
    private final CoinManager coinManager;

    public ImplExtendActionInterfaceStoreScreenBaseView(final StoreScreenBaseView v, final MGFileManager fileManager,
            final MGPurchaseContentsManager p, final MGDatabaseManager dbm, final MGDownloadManager dm, final MGDownloadServiceManager dsm,
            MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager mgAccountManager, SyncManager syncManager,
            CoinManager coinManager) {
        view = v;
        this.fileManager = fileManager;
        purchaseContentsManager = p;
        databaseManager = dbm;
        downloadManager = dm;
        downloadServiceManager = dsm;
        this.taskManager = taskManager;
        this.networkConnection = networkConnection;
        this.accountManager = mgAccountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
    }

    @Override
    public final void showContentsDetail(final String contentsId)
    {
        final StoreViewBuilder.BuildViewInfo buildViewInfo = buildViewInfo();
        buildViewInfo.contentId = contentsId;
        // CONTENTS_DETAIL_VIEW reads contentId from the info, and the listener's result is ignored
        // here.
        if (listener != null) listener.handleScreen(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, buildViewInfo);
    }

    @Override
    public final void showLatestSubContentsDetail(final String subscriptionId) {
        // The callback runs after the lookup completes and re-enters showContentsDetail on this
        // object, so the detail view goes through the same listener. A null id shows nothing.
        StoreUtils.requestLatestSubContent(subscriptionId, purchaseContentsManager, new StoreUtils.RequestCheckLatestSubContentsListener() {
            @Override
            public final void onLatestContentId(String contentId) {
                if (contentId == null) return;
                ImplExtendActionInterfaceStoreScreenBaseView.this.showContentsDetail(contentId);
            }
        });
    }

    @Override
    public final boolean showShelf() {
        // Always returns false, so no shelf is shown from here.
        return false;
    }

    @Override
    public final void showSearchResult(final String searchWord, final String wording) {
        final StoreViewBuilder.BuildViewInfo buildViewInfo = buildViewInfo();
        buildViewInfo.searchCondition = searchWord;
        buildViewInfo.wording = wording;
        if (listener != null)
            listener.handleScreen(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, buildViewInfo);
    }

    @Override
    public final void showTagList(final String tagGroup, final String tag, final String wording) {
        // If parseName throws, the stack trace is printed and the request is dropped without any
        // screen being shown.
        SLIM_CONFIG.TagGroupType tagGroupType;
        try {
           tagGroupType = SLIM_CONFIG.TagGroupType.parseName(tagGroup);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        StoreViewBuilder.BuildViewInfo buildViewInfo;
        ServerContentListLoader.SortOrder[] sortOrders = StoreConfig.tagSortOrders;
        // Only the STORE_FRONT group with tag New, in any letter case, uses defaultSortOrders;
        // every other group and tag uses tagSortOrders. tag must be non-null when the group is
        // STORE_FRONT, because equalsIgnoreCase is called on it.
        if (tagGroupType.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT) && tag.equalsIgnoreCase("New")) {
            sortOrders = StoreConfig.defaultSortOrders;
        }
        ContentListLoadingParams loadingParams = new ContentListLoadingParams(tagGroupType, tag, null, sortOrders);
        // Builds the list-specific StoreProductListViewBuildInfo rather than calling
        // buildViewInfo(), because the product list needs the loading parameters. The managers are
        // passed in the same order as in buildViewInfo().
        buildViewInfo = new StoreProductListView.StoreProductListViewBuildInfo(view.getContext(), downloadManager, fileManager,
                databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager, loadingParams);
        buildViewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
        // searchCondition carries the parsed enum here, whereas showSearchResult puts the raw
        // search string into the same field.
        buildViewInfo.searchCondition = tagGroupType;
        buildViewInfo.wording = wording;

        if (listener != null)
            listener.handleScreen(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, buildViewInfo);
    }

    @Override
    public final void showNotifiedSequelContents(final String contentsId, String wording) {
        final StoreViewBuilder.BuildViewInfo buildViewInfo = buildViewInfo();
        buildViewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS;
        buildViewInfo.sequelContentsId = contentsId;
        buildViewInfo.wording = wording;
        // Sequel lists are ordered by the TITLE comparator obtained from StoreUtils.
        buildViewInfo.comparator = StoreUtils.getSearchComparator(SearchConfig.SearchType.TITLE);
        if (listener != null) listener.handleScreen(StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, buildViewInfo);
    }

    @Override
    public final boolean showNewsList() {
        StoreViewBuilder.BuildViewInfo buildViewInfo = buildViewInfo();
        buildViewInfo.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
        // The only action whose result comes from the listener; without a listener it returns
        // false.
        return (listener != null) ? listener.handleScreen(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, buildViewInfo) : false;
    }

    @Override
    public final boolean showSeriesList(final String uri) {
        // Built with the same arguments as buildViewInfo(), then given the URI and the view as its
        // parent.
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(view.getContext(), downloadManager, fileManager,
                databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager);
        buildViewInfo.uri = uri;
        buildViewInfo.parentView = view;
        if (listener != null) listener.handleScreen(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, buildViewInfo);
        return true;
    }

    @Override
    public final boolean showAuthorsList(final String uri) {
        StoreViewBuilder.BuildViewInfo buildViewInfo = buildViewInfo();
        buildViewInfo.uri = uri;
        buildViewInfo.parentView = view;
        if (listener != null) listener.handleScreen(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, buildViewInfo);
        return true;
    }

    @Override
    public final boolean showCoinPurchase(String s) {
        if (s == null) return false;
        // Same rule as the Activity implementation: parameter s must be exactly ca and the view's
        // Context must be an Activity, otherwise false.
        Context context = view.getContext();
        final Uri purchaseHandlerUri = Uri.parse(s);
        final String store = purchaseHandlerUri.getQueryParameter("s");
        String action = store;

        if ("ca".equals(action) && (context instanceof Activity)) {
            coinManager.openCoinScreen((Activity) context);
            return true;
        }
        return false;
    }

    @Override
    public final boolean showAdLanding(String uri) {
        if (uri == null) return false;
        Context context = view.getContext();
		// Each parameter is null when absent and is forwarded as is. The URI is parsed twice, once
		// per parameter.
		final String adTron = Uri.parse(uri).getQueryParameter("ad");
		final String listingPage = Uri.parse(uri).getQueryParameter("lp_id");
        if (context instanceof Activity) {
            coinManager.openAdLanding((Activity) context, adTron, listingPage);
            return true;
        }
        return false;
    }


	/**
	 * @see com.talbeza.android.sh_naruto.ExtendUriAction.ExtendActionInterface#handlePurchaseQuery(java.lang.String)
	 */
	@Override
	public final boolean handlePurchaseQuery(String uri) {
		if (uri == null) return false;
		Uri parsedUri = Uri.parse(uri);
		String queryWhole = parsedUri.getQuery();
        Context context = view.getContext();
		// Substring match on the whole query: for a=1&target_php=x, the full query text is handed
		// to openTargetPage, not a single value.
		if (queryWhole != null && queryWhole.indexOf("target_php") != -1) {
			if (context instanceof Activity) {
				coinManager.openTargetPage((Activity) context, queryWhole);
		        return true;
			}
		}
		return false;
	}

    @Override
    public final boolean showEnquete(String url) {
        if (url == null) return false;
        Uri parsedUri = Uri.parse(url);
        // enqueteId is not checked, so a URI without id still starts EnqueteActivity with a null
        // extra and returns true.
        String enqueteId = parsedUri.getQueryParameter("id");
        Context context = view.getContext();
        Intent intent = new Intent(context, EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", enqueteId);
        context.startActivity(intent);

        return true;
    }

    @Override
    public final boolean showSeriesScreen(String workIdToken) {
        if (workIdToken == null) {
            return false;
        }
        Context context = view.getContext();
        Intent intent = new Intent(context, SeriesScreenActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", workIdToken);
        // If no activity resolves the Intent, the exception is printed and false is returned
        // instead of the call failing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public final boolean launchExternalApp(String uri) {
        if (uri == null) {
            return false;
        }
        Uri parsedUri = Uri.parse(uri);
        // android_package is required, and a missing one returns false. android_scheme is optional
        // and may be passed on as null.
        String packageName = parsedUri.getQueryParameter("android_package");
        if(packageName == null) {
            return false;
        }
        String scheme = parsedUri.getQueryParameter("android_scheme");
        Context context = view.getContext();
        ExternalAppUtils.launchAppOrMarket(context, packageName, scheme);
        return true;
    }

    @Override
    public final boolean showStoreTop() {
        return false;
    }

    /**
     * Shared base for most actions. Each call creates a fresh BuildViewInfo holding the view's
     * current Context and all injected managers, so callers can set their own fields without
     * affecting one another.
     */
    private StoreViewBuilder.BuildViewInfo buildViewInfo() {
        return new StoreViewBuilder.BuildViewInfo(view.getContext(), downloadManager, fileManager,
                databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager);
    }

    @Override
    public final void showSearchSeriesList(final String uriTag) {
        // Starts an activity directly instead of going through the listener, as showEnquete and
        // showSeriesScreen also do.
        Context context = view.getContext();
        Intent intent = new Intent(context, SearchSeriesListActivity.class);
        intent.putExtra("uri_tag", uriTag);
        context.startActivity(intent);
    }

    @Override
    public final boolean showSearchTop() {
        StoreViewBuilder.BuildViewInfo buildViewInfo = buildViewInfo();
        // Returns true once the request is handed to the listener, whatever the listener returns;
        // returns false only when no listener is set.
        if (listener != null) {
            listener.handleScreen(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, buildViewInfo);
            return true;
        }
        return false;
    }
}
