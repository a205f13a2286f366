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
    public final void openDetail(String uri) {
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
    public final void checkLatestSubContents(String uri) {
        StoreUtils.requestCheckLatestSubContents(uri, mainActivity.mCmgr, new StoreUtils.RequestCheckLatestSubContentsListener() {
            @Override
            public final void onLatestSubContentsChecked(String uri) {
                if (uri == null) {
                    return;
                }

                openDetail(uri);
            }
        });
    }

    @Override
    public final void openSearch(String key, String condition) {
        mainActivity.removePagerSubView();
        mainActivity.closeDrawerMenu();
        mainActivity.dismissInitializePreferenceDialog();
        mainActivity.showSearchView(key, condition);
    }

    @Override
    public final void openTag(String title, String label, String listType) {
        mainActivity.removePagerSubView();
        mainActivity.closeDrawerMenu();
        mainActivity.dismissInitializePreferenceDialog();
        mainActivity.showTagView(title, label, listType);
    }

    @Override
    public final void openSequel(String mgcid, String mgsid) {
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
    public final boolean returnToDefaultPager() {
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
    public final boolean openNews() {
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
    public final boolean openShelf() {
        Intent intent1 = new Intent(mainActivity, ShelfActivity.class);
        mainActivity.startActivity(intent1);
        return true;
    }

    @Override
    public final boolean openSerial(String tag) {
        mainActivity.removePagerSubView();
        mainActivity.showSerialView();
        return true;
    }

    @Override
    public final boolean openAuthor(String tag) {
        mainActivity.removePagerSubView();
        mainActivity.showAuthorView();
        return true;
    }

    @Override
    public final boolean openSeries(String seriesId) {
        Intent intent = new Intent(mainActivity, SeriesScreenActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", seriesId);
        mainActivity.startActivity(intent);
        return true;
    }

    /**
     * Scheme:コインダイアログ表示
     */
    @Override
    public final boolean handleCoinScheme(String uri) {
        if (uri == null) {
            return false;
        }
        MainActivity activity = mainActivity;
        Uri parseUri = Uri.parse(uri);
        if ("ca".equals(parseUri.getQueryParameter("s")) && activity instanceof Activity) { // コインダイアログを開く
            mainActivity.mCoinManager.showCoinDialog((Activity) activity);
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleAdScheme(String uri) {
        if (uri == null) {
            return false;
        }
        MainActivity activity = mainActivity;
        String param = Uri.parse(uri).getQueryParameter("ad");
        String adId = Uri.parse(uri).getQueryParameter("lp_id");
        if (activity instanceof Activity) {
            mainActivity.mCoinManager.openAdLandingPage((Activity) activity, param, adId);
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
    public final boolean handleTargetPhp(String uri) {
        if (uri == null) {
            return false;
        }
        Uri parseUri = Uri.parse(uri);
        String query = parseUri.getQuery();

        MainActivity activity = mainActivity;
        if (query != null && query.indexOf("target_php") != -1 && activity instanceof Activity) {
            mainActivity.mCoinManager.openTargetPhp((Activity) activity, query);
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
    public final boolean openEnquete(String uri) {
        if (uri == null) {
            return false;
        }

        Uri parseUri = Uri.parse(uri);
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
    public final boolean openExternalApp(String uri) {
        if (uri == null) {
            return false;
        }

        Uri parseUri = Uri.parse(uri);
        String packageName = parseUri.getQueryParameter("android_package");
        if (packageName == null) {
            return false;
        }

        String scheme = parseUri.getQueryParameter("android_scheme");
        ExternalAppUtils.startExternalApp(mainActivity, packageName, scheme);
        return true;
    }

    @Override
    public final void openSearchSeriesList(String uriTag) {
        Intent intent = new Intent(mainActivity, SearchSeriesListActivity.class);
        intent.putExtra("uri_tag", uriTag);
        mainActivity.startActivity(intent);
    }

    @Override
    public final boolean openSearchTop() {
        Intent intent1 = new Intent(mainActivity, SearchTopViewActivity.class);
        mainActivity.startActivity(intent1);
        return true;
    }
}
