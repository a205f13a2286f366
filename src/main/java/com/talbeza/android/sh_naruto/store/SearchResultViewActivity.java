/*
 * Hosts the store's extended search result screen. onCreate reads a search target and wording from
 * the launch intent, or from the saved bundle when there is no intent, and passes them with the
 * application's shared managers to StoreViewBuilder. The resulting view goes into the base
 * container. The lifecycle callbacks then resume and pause the application-wide network connection
 * and sync manager and forward pause and resume to the view. A missing search target ends the
 * activity inside onCreate.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.sync.SyncManager;

/**
 * 検索結果を表示する{@link StoreExtendedSearchResultView}を表示するActivity。
 */
public class SearchResultViewActivity extends CustomActivity{
    /**
     * 検索結果を表示するView
     */
    private StoreExtendedSearchResultView searchResultView;
    /**
     * Fetched from the application before any early exit in onCreate, so the later lifecycle
     * callbacks can still use them when no view was built.
     */
    private MGPurchaseContentsManager contentsManager;
    private NetworkConnection networkConnection;
    private SyncManager syncManager;

    /** 検索対象 */
    private String searchTarget;
    /**
     * Optional wording handed to the view along with the search target; a null value here does not
     * stop creation.
     */
    private String wording;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);
        
        // Store画面ではContentsManagerとしてMGPurchaseContentsManagerを使うようにする
        PBApplication theApp = (PBApplication) getApplication();
        contentsManager = theApp.getContentsManager();
        syncManager = theApp.getSyncManager();
        networkConnection = theApp.getNetworkConnection();

        // Intent extras take priority; the keys written by onSaveInstanceState are read only when
        // there is no launch intent.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            searchTarget = launchIntent.getStringExtra("search");
            wording = launchIntent.getStringExtra("wording");
        } else if (savedInstanceState != null) {
            searchTarget = savedInstanceState.getString("search");
            wording = savedInstanceState.getString("wording");
        }

        // 検索対象が取得できない場合はActivityを終了する
        if (searchTarget == null) {
            Log.e("PUBLIS", "SearchResultViewActivity::onCreate() search target is null");
            finish();
            return;
        }
        
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this,
                theApp.getDownloadManager(), theApp.getFileManager(),
                theApp.getDatabaseManager(), theApp.getContentsManager(),
                theApp.getDownloadServiceManager(),
                theApp.getTaskManager(),
                theApp.getNetworkConnection(), theApp.getAccountManager(), theApp.getSyncManager(), theApp.getCoinManager());

        // These strings reach the view only through the builder info, so they must be set before
        // createView runs.
        buildViewInfo.searchString = searchTarget;
        buildViewInfo.wording = wording;
        
        // この画面ではStoreExtendedSearchResultViewをConcreteViewクラスとして利用している
        searchResultView = (StoreExtendedSearchResultView) StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, buildViewInfo);
        
        final ViewGroup container = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
        container.addView(searchResultView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered once per creation and removed in onPause when finishing, or else in onDestroy.
        ActivitySettingUtils.addActivity(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Android calls onRestart only when returning from the stopped state and then calls
        // onStart and onResume, so on that path resumeView runs here and again in onResume. The
        // null check covers a view that was never created.
        if (searchResultView != null) {
            searchResultView.resumeView();
        }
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
        // Resets the shared contents manager's current contents each time this screen comes to the
        // front; the cast selects the ContentsInfo overload of setCurrentContents for a null
        // argument.
        contentsManager.setCurrentContents((ContentsInfo) null);
        // ネットワーク監視を開始する
        networkConnection.resume();
        syncManager.resume();
        
        if (searchResultView != null) {
            searchResultView.resumeView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pause();
        // Sync is paused by setting the flag directly, while resuming goes through
        // syncManager.resume() in onResume.
        syncManager.paused = true;
        if (searchResultView != null) {
            searchResultView.pauseView();
        }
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are stored even when null, under the same keys onCreate reads back.
        outState.putString("search", searchTarget);
        outState.putString("wording", wording);
    }
    
    @Override
    public void onBackPressed() {
        // Back first pops a child view shown inside the result view; only when nothing is left to
        // pop does the activity handle back normally and close.
        if (searchResultView != null && searchResultView.canPop()) {
            searchResultView.popChildView();
        }else{
            super.onBackPressed();
        }
    }
    
}
