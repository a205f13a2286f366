/*
 * Hosts the store's authors search screen, which has tabs, inside a full-screen container.
 * onCreate reads the target "uri" and hands it, along with every manager from PBApplication, to
 * StoreViewBuilder, which creates the view. The lifecycle callbacks then forward start, resume and
 * pause to the network, contents and sync managers and to the search view. The back key first pops
 * the view's own child screens and leaves the activity only when none remain.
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
 * 検索結果を表示するアクティビティ
 */
public class AuthorsListViewActivity extends CustomActivity
{
    /**
     * Address of the search to show, carried in the "uri" extra and saved across recreation under
     * the same key.
     */
    private String uri;
    private MGPurchaseContentsManager contentsManager;
    private SyncManager syncManager;
    private NetworkConnection networkConnection;
    private StoreSearchAuthorsListViewWithTabs searchView;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_activity_base_view);

        PBApplication app = (PBApplication) getApplication();
        contentsManager = app.getContentsManager();
        syncManager = app.getSyncManager();
        networkConnection = app.getNetworkConnection();

        // The saved value is read only when getIntent() returns null; otherwise the intent's extra
        // wins, even if that extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            uri = intent.getStringExtra("uri");
        } else if (savedInstanceState != null) {
            uri = savedInstanceState.getString("uri");
        }
        StoreViewBuilder.BuildViewInfo buildInfo = new StoreViewBuilder.BuildViewInfo(this,
                app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(),
                app.getContentsManager(), app.getDownloadServiceManager(),
                app.getTaskManager(), app.getNetworkConnection(), app.getAccountManager(),
                app.getSyncManager(), app.getCoinManager());
        // The view builder reads the address from the build info, so it must be set before
        // createView is called.
        buildInfo.uri = uri;
        // The cast assumes this screen type always yields a StoreSearchAuthorsListViewWithTabs;
        // any other view type would throw ClassCastException here.
        searchView = (StoreSearchAuthorsListViewWithTabs) StoreViewBuilder.getInstance().createView(
                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, buildInfo);
        ViewGroup container = (ViewGroup)findViewById(R.id.store_activity_base_view_container);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(searchView, layoutParams);

        // Paired with removeActivity in onPause when finishing, or else in onDestroy.
        ActivitySettingUtils.addActivity(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (searchView != null) {
            // onRestart is followed by onResume, which also calls resumeView, so the view is
            // resumed twice when the activity returns from the stopped state.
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
        // Clears any selected content, since no single item is current on this list screen.
        contentsManager.setCurrentContents((ContentsInfo) null);
        networkConnection.resume();
        syncManager.resume();
        if (searchView != null) {
            searchView.resumeView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pause();
        // Pausing sets the public flag directly, while resuming goes through syncManager.resume().
        syncManager.paused = true;
        if (searchView != null) {
            searchView.pauseView();
        }

        // この画面が終了する場合はActivitySettingUtilsに通知する
        if(isFinishing()){
            ActivitySettingUtils.removeActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs even when onPause has already removed this activity on finishing, so removeActivity
        // may be called twice for the same instance.
        ActivitySettingUtils.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("uri", uri);
    }

    @Override
    public void onBackPressed() {
        // Popping is tried first, so Back unwinds nested screens inside the view before the
        // activity closes.
        if ((searchView != null) && searchView.canPop()) {
            searchView.popChildView();
        } else {
            super.onBackPressed();
        }
    }
}
