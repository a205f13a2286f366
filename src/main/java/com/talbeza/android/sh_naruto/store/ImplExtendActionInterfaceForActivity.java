/*
 * Turns the shared URI actions into screen launches and coin operations, all run from the single
 * Context given at construction. Each show method builds an explicit Intent for a store, shelf,
 * news, search or enquete activity, copies its arguments into extras under fixed keys and starts
 * it from that Context. Methods that take a URI parse it with Uri.parse and read named query
 * parameters. The coin, ad-landing and purchase-query paths hand over to CoinManager, but only
 * when the Context is an Activity. The latest-subscription path goes through StoreUtils and ends
 * in showContentsDetail once an id arrives.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_naruto.EnqueteActivity;
import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.bookshelf.ShelfActivity;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;
import com.talbeza.android.sh_naruto.news.NewsListActivity;

/*
 * Activity用ExtendActionInterface実装クラス
 */
public class ImplExtendActionInterfaceForActivity implements ExtendUriAction.ExtendActionInterface {
    /**
     * Used both to build every Intent and to start it. The coin, ad and purchase-query paths also
     * need it to be an Activity; otherwise they return false without acting.
     */
    private final Context context;
    private final CoinManager coinManager;
    /**
     * Only used by showLatestSubContentsDetail, which passes it to StoreUtils to look up the
     * newest content of a subscription.
     */
    private final MGPurchaseContentsManager purchaseContentsManager;

    public ImplExtendActionInterfaceForActivity(Context context, MGPurchaseContentsManager purchaseContentsManager, CoinManager coinManager) {
        this.context = context;
        this.coinManager = coinManager;
        this.purchaseContentsManager = purchaseContentsManager;
    }

    @Override
    public final void showContentsDetail(String contentsId) {
        Intent intent = new Intent(context, ContentsDetailViewActivity.class);
        intent.putExtra("content_id", contentsId);
        context.startActivity(intent);
    }

    @Override
    public final void showLatestSubContentsDetail(String subscriptionId) {
        // The lookup reports through a callback, so the detail screen opens in onLatestContentId
        // rather than before this method returns. A null content id ends the chain with no screen.
        StoreUtils.requestLatestSubContent(subscriptionId, purchaseContentsManager, new StoreUtils.RequestCheckLatestSubContentsListener() {
            @Override
            public final void onLatestContentId(String contentId) {
                if (contentId == null) return;
                ImplExtendActionInterfaceForActivity.this.showContentsDetail(contentId);
            }
        });

    }

    @Override
    public final boolean showShelf() {
        Intent intent = new Intent(context, ShelfActivity.class);
        context.startActivity(intent);
        return true;
    }

    @Override
    public final void showSearchResult(String search, String wording) {
        Intent intent = new Intent(context, SearchResultViewActivity.class);
        intent.putExtra("search", search);
        intent.putExtra("wording", wording);
        context.startActivity(intent);
    }

    @Override
    public final void showTagList(String tagGroup, String tag, String wording)
    {
        Intent intent = new Intent(context, TagListViewActivity.class);
        intent.putExtra("tag_group", tagGroup);
        intent.putExtra("tag", tag);
        intent.putExtra("wording", wording);
        context.startActivity(intent);
    }

    @Override
    public final boolean showNewsList() {
        Intent intent = new Intent(context, NewsListActivity.class);
        context.startActivity(intent);
        return true;
    }

    @Override
    public final boolean showSeriesList(String uri) {
        Intent intent = new Intent(context, SeriesListViewActivity.class);
        intent.putExtra("uri", uri);
        context.startActivity(intent);
        return true;
    }

    @Override
    public final boolean showAuthorsList(String uri) {
        Intent intent = new Intent(context, AuthorsListViewActivity.class);
        intent.putExtra("uri", uri);
        context.startActivity(intent);
        return true;
    }

    @Override
    public final boolean showCoinPurchase(String s) {
        // A null string returns false before any parsing. The query parameter s must equal ca
        // exactly: a URI ending in ?s=ca opens the coin screen and returns true, while ?s=CA or a
        // missing parameter returns false.
        if (s == null) { return false; }
        final Uri uri = Uri.parse(s);
        final String store = uri.getQueryParameter("s");
        String action = store;

        if ("ca".equals(action) && (context instanceof Activity)) {
            coinManager.openCoinScreen((Activity) context);
            return true;
        }
        return false;
    }

    @Override
    public final boolean showAdLanding(final String uri) {
		if (uri == null) return false;
		// Both parameters may be null when absent and are passed on as they are. Only the Context
		// type decides the result.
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
		// The test is a substring search over the whole raw query, not a parameter lookup. A query
		// such as a=1&target_php=x matches, and the entire string a=1&target_php=x goes to
		// openTargetPage, not just one value.
		if (queryWhole != null && queryWhole.indexOf("target_php") != -1) {
			if (context instanceof Activity) {
				coinManager.openTargetPage((Activity) context, queryWhole);
		        return true;
			}
		}
		return false;
	}

    @Override
    public final boolean showEnquete(String uri) {
        boolean returnValue = false;
        if (uri == null) { return returnValue; }

        Uri parsedUri = Uri.parse(uri);
        // The id is read but not checked, so a URI without id still starts the activity with a
        // null enqueteId extra. The true result only means the Intent was started.
        String enqueteId = parsedUri.getQueryParameter("id");

        Intent intent = new Intent(context, EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", enqueteId);
        context.startActivity(intent);

        returnValue = true;
        return returnValue;
    }

    /**
     * Always returns false, like showStoreTop below, so this implementation never opens those
     * screens.
     */
    @Override
    public final boolean showSeriesScreen(String workIdToken) {
        return false;
    }

    @Override
    public final boolean launchExternalApp(String uri) {
        boolean returnValue = false;

        if (uri == null) {
            return returnValue;
        }

        // Two parameters are read. android_package is required, and a missing one returns false;
        // android_scheme is optional and is passed on even when null.
        Uri parsedUri = Uri.parse(uri);
        String packageName = parsedUri.getQueryParameter("android_package");
        if(packageName == null) {
            return returnValue;
        }

        String scheme = parsedUri.getQueryParameter("android_scheme");
        ExternalAppUtils.launchAppOrMarket(context, packageName, scheme);
        returnValue = true;
        return returnValue;
    }

    @Override
    public final boolean showStoreTop() {
        return false;
    }

    /**
     * The empty body means sequel notifications are ignored when actions run against an Activity.
     */
    @Override
    public final void showNotifiedSequelContents(String contentsId, String wording) {}

    @Override
    public final void showSearchSeriesList(String uriTag) {
        Intent intent = new Intent(context, SearchSeriesListActivity.class);
        intent.putExtra("uri_tag", uriTag);
        context.startActivity(intent);
    }

    @Override
    public final boolean showSearchTop() {
        Intent intent = new Intent(context, SearchTopViewActivity.class);
        context.startActivity(intent);
        return true;
    }
}
