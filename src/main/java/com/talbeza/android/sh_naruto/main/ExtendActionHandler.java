/*
 * Turns extended-URI actions into changes on MainActivity. Actions that show an in-activity view
 * first clear the pager sub view, close the drawer and dismiss the initialize-preference dialog,
 * and then ask MainActivity for the new view. The shelf, series, enquete and search screens are
 * opened instead by starting their activities with intent extras. Coin, ad and purchase actions
 * are passed to mainActivity.mCoinManager. The boolean results report whether an action was taken:
 * they are false for a null uri or a missing required query value, and true otherwise.
 */
package com.talbeza.android.sh_naruto.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_naruto.EnqueteActivity;
import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.bookshelf.ShelfActivity;
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;
import com.talbeza.android.sh_naruto.series.SeriesScreenActivity;
import com.talbeza.android.sh_naruto.store.SearchSeriesListActivity;
import com.talbeza.android.sh_naruto.store.SearchTopViewActivity;
import com.talbeza.android.sh_naruto.store.StoreUtils;

/* package */ class ExtendActionHandler implements ExtendUriAction.ExtendActionInterface {
    /**
     * The activity whose views, handler of coin screens and startActivity calls every method here
     * drives; it is fixed for the life of the handler.
     */
    private final MainActivity mainActivity;

    /* package */ ExtendActionHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * 詳細画面を表示する
     *
     * @param uri
     */
    @Override
    public final void showContentsDetail(String uri) {
        // The same three clearing calls come before each in-activity view change, so the new view
        // is not hidden behind a pager sub view, an open drawer or the preference dialog.
        mainActivity.removePagerSubView();
        mainActivity.closeDrawerMenu();
        mainActivity.dismissInitializePreferenceDialog();
        mainActivity.showDetailView(uri);
    }

    /**
     * 対象の最新巻がストアに存在するかリクエストして、存在した場合は詳細画面を表示する
     *
     * @param uri
     */
    @Override
    public final void showLatestSubContentsDetail(String uri) {
        // The store request is asynchronous, and its listener receives either the latest sub
        // content id or null.
        StoreUtils.requestLatestSubContent(uri, mainActivity.mCmgr, new StoreUtils.RequestCheckLatestSubContentsListener() {
            @Override
            public final void onLatestContentId(String uri) {
                // A null id means the store has no latest volume, so nothing is shown and no error
                // is raised.
                if (uri == null) {
                    return;
                }

                showContentsDetail(uri);
            }
        });
    }

    @Override
    public final void showSearchResult(String key, String condition) {
        mainActivity.removePagerSubView();
        mainActivity.closeDrawerMenu();
        mainActivity.dismissInitializePreferenceDialog();
        mainActivity.showSearchView(key, condition);
    }

    @Override
    public final void showTagList(String title, String label, String listType) {
        mainActivity.removePagerSubView();
        mainActivity.closeDrawerMenu();
        mainActivity.dismissInitializePreferenceDialog();
        mainActivity.showTagView(title, label, listType);
    }

    @Override
    public final void showNotifiedSequelContents(String mgcid, String mgsid) {
        mainActivity.removePagerSubView();
        mainActivity.closeDrawerMenu();
        mainActivity.dismissInitializePreferenceDialog();
        mainActivity.showSequelView(mgcid, mgsid);
    }

    /**
     * タブにHOMEに切り替える
     *
     * @return
     */
    @Override
    public final boolean showStoreTop() {
        // Only this action also calls removeSubView before the other clearing steps, and it then
        // resets the pager to its default position, which returns the user to the top tab from any
        // sub screen.
        mainActivity.removeSubView();
        mainActivity.removePagerSubView();
        mainActivity.closeDrawerMenu();
        mainActivity.dismissInitializePreferenceDialog();
        mainActivity.setPagerViewDefaultPosition();
        return true;
    }

    /**
     * 新着タブを表示
     *
     * @return
     */
    @Override
    public final boolean showNewsList() {
        mainActivity.removePagerSubView();
        mainActivity.closeDrawerMenu();
        mainActivity.dismissInitializePreferenceDialog();
        mainActivity.showNewsView();
        return true;
    }

    /**
     * 本棚画面を開く
     *
     * @return
     */
    @Override
    public final boolean showShelf() {
        // The shelf opens as its own activity, and the main screen's views, drawer and dialog are
        // left as they are.
        Intent intent = new Intent(mainActivity, ShelfActivity.class);
        mainActivity.startActivity(intent);
        return true;
    }

    @Override
    public final boolean showSeriesList(String tag) {
        // Only the pager sub view is cleared here; the drawer and the preference dialog are not
        // touched.
        mainActivity.removePagerSubView();
        mainActivity.showSerialView();
        return true;
    }

    @Override
    public final boolean showAuthorsList(String tag) {
        mainActivity.removePagerSubView();
        mainActivity.showAuthorView();
        return true;
    }

    @Override
    public final boolean showSeriesScreen(String seriesId) {
        Intent intent = new Intent(mainActivity, SeriesScreenActivity.class);
        // The series id is passed under the extra key KEY_WORK_ID_TOKEN.
        intent.putExtra("KEY_WORK_ID_TOKEN", seriesId);
        mainActivity.startActivity(intent);
        return true;
    }

    /**
     * Scheme:コインダイアログ表示
     */
    @Override
    public final boolean showCoinPurchase(String uri) {
        if (uri == null) {
            return false;
        }
        MainActivity activity = mainActivity;
        Uri parseUri = Uri.parse(uri);
        if ("ca".equals(parseUri.getQueryParameter("s")) && activity instanceof Activity) { // コインダイアログを開く
            mainActivity.mCoinManager.openCoinScreen((Activity) activity);
            return true;
        }
        return false;
    }

    @Override
    public final boolean showAdLanding(String uri) {
        if (uri == null) {
            return false;
        }
        MainActivity activity = mainActivity;
        // Either query value may be null when absent, and both are passed through unchanged.
        String param = Uri.parse(uri).getQueryParameter("ad");
        String adId = Uri.parse(uri).getQueryParameter("lp_id");
        if (activity instanceof Activity) {
            mainActivity.mCoinManager.openAdLanding((Activity) activity, param, adId);
            return true;
        }
        return false;
    }

    /**
     * クエリにtarget_phpが含まれる場合にクエリをコイン管理へ渡す
     *
     * @param uri
     */
    @Override
    public final boolean handlePurchaseQuery(String uri) {
        if (uri == null) {
            return false;
        }
        Uri parseUri = Uri.parse(uri);
        String query = parseUri.getQuery();

        MainActivity activity = mainActivity;
        // This is a plain substring test on the raw query. For example, target_php=buy&x=1
        // matches, and the whole query string is handed over, not only that parameter.
        if (query != null && query.indexOf("target_php") != -1 && activity instanceof Activity) {
            mainActivity.mCoinManager.openTargetPage((Activity) activity, query);
            return true;
        }
        return false;
    }

    /**
     * アンケートActivityを開く
     *
     * @param uri
     */
    @Override
    public final boolean showEnquete(String uri) {
        if (uri == null) {
            return false;
        }

        Uri parseUri = Uri.parse(uri);
        // The id is null when the query has no id parameter, and the enquete activity is still
        // started in that case.
        String id = parseUri.getQueryParameter("id");
        Intent enqueteIntent = new Intent(mainActivity, EnqueteActivity.class);
        enqueteIntent.putExtra("isDelayLoadUri", true);
        enqueteIntent.putExtra("enqueteId", id);
        mainActivity.startActivity(enqueteIntent);

        return true;
    }

    /**
     * 外部アプリに遷移
     *
     * @param uri
     * @return 遷移に成功したらtrue
     */
    @Override
    public final boolean launchExternalApp(String uri) {
        if (uri == null) {
            return false;
        }

        Uri parseUri = Uri.parse(uri);
        // The package name is required, while android_scheme is optional and may be null. Once the
        // launch helper is called, the result is true whatever it does.
        String packageName = parseUri.getQueryParameter("android_package");
        if (packageName == null) {
            return false;
        }

        String scheme = parseUri.getQueryParameter("android_scheme");
        ExternalAppUtils.launchAppOrMarket(mainActivity, packageName, scheme);
        return true;
    }

    @Override
    public final void showSearchSeriesList(String uriTag) {
        Intent intent = new Intent(mainActivity, SearchSeriesListActivity.class);
        // The tag is passed under the extra key uri_tag.
        intent.putExtra("uri_tag", uriTag);
        mainActivity.startActivity(intent);
    }

    @Override
    public final boolean showSearchTop() {
        // The search top screen is always started, and the action always reports success.
        Intent intent = new Intent(mainActivity, SearchTopViewActivity.class);
        mainActivity.startActivity(intent);
        return true;
    }
}
