/*
 * Shows a series list, such as the works of one or more authors, built from a URI string passed in
 * the launch intent. onCreate parses that URI and splits its author query parameter into a list of
 * ids. It reads the display wording from the same URI, optionally switches the list type to the
 * author list, and asks StoreViewBuilder for the list view. The view fills the base container. The
 * lifecycle callbacks resume and pause the shared network connection and sync manager. Back
 * presses unwind the view's child stack first.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.sync.SyncManager;

import java.util.Arrays;
import java.util.List;

/**
 * 著者作品一覧等のシリーズ一覧を表示するStoreSearchSeriesListViewを表示するActivity。
 */
public class SearchSeriesListActivity extends CustomActivity {

    /**
     * シリーズ一覧を表示するView
     */
    private StoreSearchSeriesListView searchSeriesListView;
    private MGPurchaseContentsManager contentsManager;
    private NetworkConnection networkConnection;
    private SyncManager syncManager;
    
    /**
     * Holds the raw URI text from the intent; the author ids and the wording are both taken from
     * its query parameters.
     */
    private String uriTag;
    /**
     * Only the exact value "AUTHOR" changes the list type; any other value, including null or
     * empty, leaves the builder's default.
     */
    private String listCreateType;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);
        
        // Store画面ではContentsManagerとしてMGPurchaseContentsManagerを使うようにする
        PBApplication theApp = (PBApplication) getApplication();
        contentsManager = theApp.getContentsManager();
        syncManager = theApp.getSyncManager();
        networkConnection = theApp.getNetworkConnection();
        
        Intent launchIntent = getIntent();
        // Intent extras win; the saved bundle is read only when there is no launch intent.
        if (launchIntent != null) {
            uriTag = launchIntent.getStringExtra("uri_tag");
            listCreateType = launchIntent.getStringExtra("list_create_type");
        } else if (savedInstanceState != null) {
            uriTag = savedInstanceState.getString("uri_tag");
            listCreateType = savedInstanceState.getString("list_create_type");
        }
        
        Uri uri = Uri.parse(uriTag);
        
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this,
                theApp.getDownloadManager(), theApp.getFileManager(),
                theApp.getDatabaseManager(), theApp.getContentsManager(),
                theApp.getDownloadServiceManager(),
                theApp.getTaskManager(),
                theApp.getNetworkConnection(), theApp.getAccountManager(), theApp.getSyncManager(), theApp.getCoinManager());
        
        // The author parameter is split on "/", so "12/34" becomes the list ["12", "34"] and a
        // value with no slash gives a one-element list. Arrays.asList returns a fixed-size list.
        List<String> idList = Arrays.asList(uri.getQueryParameter("author").split("/"));
        
        // 一覧作成種別がAUTHORの場合は著者用の一覧作成種別を設定する
        if (listCreateType != null && !listCreateType.isEmpty() && listCreateType.equals("AUTHOR")) {
            buildViewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.AUTHOR;
        }
        
        buildViewInfo.authorList = idList;
        // The wording comes from the URI rather than from a separate intent extra.
        buildViewInfo.wording = uri.getQueryParameter("wording");
        
        // この画面ではStoreSearchSeriesListViewをConcreteViewクラスとして利用している
        this.searchSeriesListView = (StoreSearchSeriesListView) StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, buildViewInfo);
        
        final ViewGroup container = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
        container.addView(this.searchSeriesListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered once per creation and removed in onPause when finishing, or else in onDestroy.
        ActivitySettingUtils.addActivity(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        networkConnection.resume();
        contentsManager.onActivityStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the shared contents manager's current contents whenever this screen returns to
        // the front; the cast picks the ContentsInfo overload for null.
        contentsManager.setCurrentContents((ContentsInfo) null);
        // ネットワーク監視を開始する
        networkConnection.resume();
        syncManager.resume();
    }

    @Override
    public void onPause() {
        // Only the shared network and sync managers are paused here; the list view receives no
        // pause call from this activity.
        super.onPause();
        networkConnection.pause();
        syncManager.paused = true;
        if (isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        ActivitySettingUtils.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the raw strings so onCreate can rebuild the same URI and list type.
        outState.putString("uri_tag", uriTag);
        outState.putString("list_create_type", listCreateType);
    }

    @Override
    public void onBackPressed() {
        // A child view shown inside the list is popped before the activity itself handles back.
        if (searchSeriesListView != null && searchSeriesListView.canPop()) {
            searchSeriesListView.popChildView();
        }else{
            super.onBackPressed();
        }
    }

}
