/*
 * Carries out the actions of an ExtendUriAction.ExtendActionInterface in one of four ways. One
 * path builds a StoreViewBuilder.BuildViewInfo holding the injected managers and hands it, with a
 * screen type, to the listener. Another forwards a fixed or given URI string to the listener's
 * onUrlRequested. The others start an activity through an Intent, or pass query parameters parsed
 * from the widget URI to CoinManager or ExternalAppUtils. While listener is null, screen and URL
 * requests are dropped silently.
 */
package com.talbeza.android.sh_naruto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_naruto.app.CustomActivity;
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
import com.talbeza.android.sh_naruto.store.SearchSeriesListActivity;
import com.talbeza.android.sh_naruto.store.SearchConfig;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;
import com.talbeza.android.sh_naruto.sync.SyncManager;

public class ImplExtendActionInterfaceWebView implements ExtendUriAction.ExtendActionInterface {

	/**
	 * These collaborators are passed into each BuildViewInfo; activity also starts intents,
	 * purchaseManager resolves the latest sub-content and coinManager opens coin, ad and purchase
	 * pages.
	 */
	private final CustomActivity activity;
	private final MGFileManager fileManager;
	private final MGPurchaseContentsManager purchaseManager;
    private final MGDatabaseManager databaseManager;
	private final MGDownloadManager downloadManager;
	private final MGDownloadServiceManager downloadServiceManager;
	private final MGTaskManager taskManager;
	private final NetworkConnection networkConnection;
	private final MGAccountManager accountManager;
	private final SyncManager syncManager;
	private final CoinManager coinManager;

	/**
	 * Public and assigned after construction; until it is set, every showScreen and onUrlRequested
	 * call is skipped and showSearchTop returns false.
	 */
	public ExtendActionWebViewListener listener = null;

	public interface ExtendActionWebViewListener {

		public abstract void showScreen(StoreConfig.StoreScreenType screenType,
										StoreViewBuilder.BuildViewInfo view);

		public abstract void onUrlRequested(String url);
	}

    public ImplExtendActionInterfaceWebView(CustomActivity activity, MGFileManager fileManager,
											MGPurchaseContentsManager purchaseManager, MGDatabaseManager databaseManager,
											MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager,
											MGTaskManager taskManager, NetworkConnection networkConnection,
											MGAccountManager accountManager, SyncManager syncManager,
											CoinManager coinManager) {
		this.activity = activity;
		this.fileManager = fileManager;
		this.purchaseManager = purchaseManager;
        this.databaseManager = databaseManager;
		this.downloadManager = downloadManager;
		this.downloadServiceManager = downloadServiceManager;
		this.taskManager = taskManager;
		this.networkConnection = networkConnection;
		this.accountManager = accountManager;
		this.syncManager = syncManager;
		this.coinManager = coinManager;
	}

	/**
	 * A new instance is built on every call, so fields set for one request never carry into the
	 * next.
	 */
	private StoreViewBuilder.BuildViewInfo buildViewInfo() {
		StoreViewBuilder.BuildViewInfo viewInfo = new StoreViewBuilder.BuildViewInfo(
				activity, downloadManager, fileManager, databaseManager, purchaseManager,
				downloadServiceManager, taskManager, networkConnection,
				accountManager, syncManager, coinManager);
		return viewInfo;
	}
	
	private void notifyListener(String url) {
	    if (listener == null) {
	        return;
	    }
	    listener.onUrlRequested(url);
	}

    @Override
    public final void showContentsDetail(String contentsId) {
		StoreViewBuilder.BuildViewInfo viewInfo = buildViewInfo();
		viewInfo.contentId = contentsId;
		if (listener != null) {
			listener.showScreen(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, viewInfo);
		}
    }

	@Override
	public final void showLatestSubContentsDetail(String contentsId) {
		// A null id from the callback ends the request without showing a screen; otherwise the id
		// goes through showContentsDetail.
		StoreUtils.requestLatestSubContent(contentsId, purchaseManager, new StoreUtils.RequestCheckLatestSubContentsListener() {
			@Override
			public final void onLatestContentId(String contentsID) {
				if (contentsID == null) {
					return;
				}
				showContentsDetail(contentsID);
			}
		});
	}
    
    @Override
    public final void showSearchResult(String typeId, String wording) {
		StoreViewBuilder.BuildViewInfo viewBuildInfo = buildViewInfo();
		// typeId becomes the tag group and wording becomes the screen title.
		viewBuildInfo.tagGroupType = typeId;
		viewBuildInfo.title = wording;
		if (listener != null) {
			listener.showScreen(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, viewBuildInfo);
		}
    }

    @Override
    public final void showTagList(String tagGroupName, String tagName, String wording) {
	    SLIM_CONFIG.TagGroupType tagGroupType;
	    try {
	        // An unrecognised group name throws, and the action then ends after printing the stack
	        // trace, with no screen shown.
	        tagGroupType = SLIM_CONFIG.TagGroupType.parseName(tagGroupName);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return;
	    }
	    // 店舗フロントの‘New’ページではデフォルトの並び順を使い、その他ではタグ用の並び順を使う
	    ServerContentListLoader.SortOrder[] sortOrders = StoreConfig.tagSortOrders;
	    // Example: group STORE_FRONT with tag "new" matches case-insensitively and gets
	    // defaultSortOrders; tag "Ranking" in the same group keeps tagSortOrders.
	    if (tagGroupType.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT) && tagName.equalsIgnoreCase("New")) {
	        sortOrders = StoreConfig.defaultSortOrders;
	    }
	    // Uses the product-list subtype so the screen carries ContentListLoadingParams for the
	    // group, tag and chosen sort orders, with the third value left null.
	    StoreViewBuilder.BuildViewInfo viewBuilder
				= new StoreProductListView.StoreProductListViewBuildInfo(
						activity, downloadManager, fileManager, databaseManager, purchaseManager,
						downloadServiceManager, taskManager, networkConnection, accountManager,
						syncManager, coinManager,
						new ContentListLoadingParams(tagGroupType, tagName, null, sortOrders));
        viewBuilder.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
        viewBuilder.tagGroupType = tagGroupType;
		viewBuilder.tagName = tagName;
		viewBuilder.title = wording;

		if (listener != null) {
			listener.showScreen(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, viewBuilder);
		}
    }

    @Override
    public final void showNotifiedSequelContents(String workId, String seriesTitle) {
		StoreViewBuilder.BuildViewInfo viewBuilder = buildViewInfo();
		// The sequel list is keyed by workId, and its search type is set to TITLE.
		viewBuilder.listCreateType = StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS;
		viewBuilder.workId = workId;
		viewBuilder.title = seriesTitle;
		viewBuilder.searchType = SearchConfig.SearchType.TITLE;

		if (listener != null) {
		    listener.showScreen(StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, viewBuilder);
		}
    }

	@Override
	public final boolean showStoreTop() {
        // Always returns true, even when no listener is set to receive the fixed store URI.
        notifyListener("com-access-store://");
		return true;
	}

	@Override
	public final boolean showNewsList() {
		StoreViewBuilder.BuildViewInfo viewBuilder = buildViewInfo();
		viewBuilder.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
		if (listener != null) {
		    listener.showScreen(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, viewBuilder);
		}
		return true;
	}

	@Override
	public final boolean showShelf() {
        notifyListener("com-access-bookshelf://");
		return true;
	}

	@Override
	public final boolean showSeriesList(String widgetUri) {
		// The widget URI is forwarded unchanged, including null.
		notifyListener(widgetUri);
		return true;
	}

	@Override
	public final boolean showAuthorsList(String widgetUri) {
		notifyListener(widgetUri);
		return true;
	}

	@Override
	public final boolean showSeriesScreen(String workId) {
		// Only a null workId is rejected; any other value goes to SeriesScreenActivity under the
		// KEY_WORK_ID_TOKEN extra.
		if (workId == null) {
			return false;
		}
        Intent intent = new Intent(activity, SeriesScreenActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", workId);
        activity.startActivity(intent);
		return true;
	}

	@Override
	public final boolean showCoinPurchase(String widgetUri) {
		if (widgetUri == null) {
			return false;
		}
        CustomActivity activity = this.activity;
        String screenName = Uri.parse(widgetUri).getQueryParameter("s");
        // Example: a widget URI with query s=ca opens the coin screen; a missing or different s
        // value returns false. The instanceof test guards the cast below.
        if (!"ca".equals(screenName) || !(activity instanceof Activity)) {
            return false;
        }
        coinManager.openCoinScreen((Activity) activity);
        return true;
	}

    @Override
    public final boolean showAdLanding(String widgetUri) {
        if (widgetUri == null) {
            return false;
        }
        CustomActivity activity = this.activity;
        // Either parameter is null when it is absent, and it is passed on as is.
        String adUrl = Uri.parse(widgetUri).getQueryParameter("ad");
        String expiredLandingPageId = Uri.parse(widgetUri).getQueryParameter("lp_id");
        if (!(activity instanceof Activity)) {
            return false;
        }
        coinManager.openAdLanding((Activity) activity, adUrl, expiredLandingPageId);
        return true;
    }

	@Override
	public final boolean handlePurchaseQuery(String widgetUri) {
		if (widgetUri == null) {
			return false;
		}
        String query = Uri.parse(widgetUri).getQuery();

        CustomActivity activity = this.activity;
        // The whole raw query is passed on when target_php appears anywhere in it; for example
        // a=1&target_php=x is forwarded intact.
        if (query == null || query.indexOf("target_php") == -1 || !(activity instanceof Activity)) {
            return false;
        }
        coinManager.openTargetPage((Activity) activity, query);
        return true;
	}

	@Override
	public final boolean showEnquete(String widgetUri) {
		if (widgetUri == null) {
			return false;
		}
        // A missing id parameter yields a null enqueteId extra; isDelayLoadUri is always set to
        // true.
        String enqueteId = Uri.parse(widgetUri).getQueryParameter("id");
        Intent intent = new Intent(activity, EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", enqueteId);
        activity.startActivity(intent);
		return true;
	}

	@Override
	public final boolean launchExternalApp(String widgetUri) {
		if (widgetUri == null) {
			return false;
		}
        Uri uri = Uri.parse(widgetUri);
        // android_package is required; android_scheme is optional and may be passed as null.
        String packageName = uri.getQueryParameter("android_package");
        if (packageName == null) {
            return false;
        }
        String intentUri = uri.getQueryParameter("android_scheme");
        ExternalAppUtils.launchAppOrMarket(activity, packageName, intentUri);
		return true;
	}

	@Override
	public final void showSearchSeriesList(String uriTags) {
		// uriTags is passed to the intent without any check.
		Intent intent = new Intent(activity, SearchSeriesListActivity.class);
		intent.putExtra("uri_tag", uriTags);
		activity.startActivity(intent);
	}

	@Override
	public final boolean showSearchTop() {
		// Unlike the other listener-based actions, this one reports false when no listener is set.
		StoreViewBuilder.BuildViewInfo viewBuildInfo = buildViewInfo();
		if (listener != null) {
			listener.showScreen(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, viewBuildInfo);
			return true;
		}
		return false;
	}
}
