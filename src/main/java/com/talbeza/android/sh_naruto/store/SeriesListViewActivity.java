/*
 * Hosts a search-series list view with tabs, which StoreViewBuilder builds from the app's shared
 * managers and a uri taken from the launching intent or from saved state. The activity passes
 * lifecycle events on to that view (resumeView on restart and resume, pauseView on pause) and
 * starts, resumes and pauses the network connection and the sync manager along with it. The Back
 * key first closes a child screen inside the view when one can be popped. The activity registers
 * with ActivitySettingUtils in onCreate and unregisters on a finishing pause and again in
 * onDestroy.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Intent;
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

/**
 * Activity of series list view.
 */
public class SeriesListViewActivity extends CustomActivity {

    private MGPurchaseContentsManager contentsManager; //コンテンツ管理
    private SyncManager syncManager; //同期
    private NetworkConnection networkConnection; //ネット接続
    private StoreSearchSeriesListViewWithTabs searchView;
    /**
     * Kept in onSaveInstanceState so a recreated activity can build the same view.
     */
    private String uri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_activity_base_view);

        PBApplication app = (PBApplication) getApplication();
        contentsManager = app.getContentsManager();
        syncManager = app.getSyncManager();
        networkConnection = app.getNetworkConnection();

        Intent intent = getIntent();
        // The intent takes priority: when one is present, its "uri" extra is used even if it is
        // null, and the saved value is ignored.
        if (intent != null) {
            uri = intent.getStringExtra("uri");
        }
        else if(savedInstanceState != null) {
            uri = savedInstanceState.getString("uri");
        }
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this, app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(), app.getContentsManager(), app.getDownloadServiceManager(), app.getTaskManager(), app.getNetworkConnection(), app.getAccountManager(), app.getSyncManager(), app.getCoinManager());
        buildViewInfo.uri = uri;
        // The cast needs the builder to return a StoreSearchSeriesListViewWithTabs for this screen
        // type; any other type throws ClassCastException.
        searchView = (StoreSearchSeriesListViewWithTabs)StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, buildViewInfo);

        ((ViewGroup)findViewById(R.id.store_activity_base_view_container)).addView(searchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Settings applied here are restored in onPause when finishing, or else in onDestroy.
        ActivitySettingUtils.addActivity(this);
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        // onRestart is followed by onResume, which calls resumeView as well, so a return from the
        // stopped state resumes the view twice.
        if(searchView != null){
            searchView.resumeView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        networkConnection.start();
        contentsManager.onActivityStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // コンテンツ状態更新
        contentsManager.setCurrentContents((ContentsInfo) null);
        networkConnection.resume();
        //同期設定
        syncManager.resume();

        if(searchView != null){
            searchView.resumeView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pause();
        syncManager.paused = true;
        if(searchView != null){
            searchView.pauseView();
        }
        //Activity設定を元に戻す。
        if(isFinishing()){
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
        outState.putString("uri", uri);
    }

    /**
     * 端末のBackボタンを押したとき
     */
    @Override
    public void onBackPressed() {
        // Back closes the view's child screen first and only leaves the activity when there is
        // none to pop.
        if(searchView != null && searchView.canPop()){
            //SearchViewの子画面を表示している時はSearchViewの子画面を消す
            searchView.popChildView();
            return;
        }
        super.onBackPressed();
    }
}
