/*
 * Shows the store detail screen for a single content. onCreate reads the content id, has
 * StoreViewBuilder build the detail view from the application's managers, and fills the layout
 * container with it. The later lifecycle callbacks pass start, pause and resume on to the shared
 * network connection, sync manager, purchase contents manager and detail view. Back presses let
 * the detail view pop its child views before the activity itself closes.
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
 * お金をかけて購入する商品（コンテンツ）の詳細を表示するActivity.<br>
 * onCreate()で、ContentsDetailViewを、画面一杯の大きさで、生成してレイアウトする。
 */
public class ContentsDetailViewActivity extends CustomActivity {
    /**
     * Stays null when onCreate ends early for a missing id, which is why the later callbacks check
     * it before use.
     */
    private ContentsDetailView       detailView;
    private String                   contentId;
    private MGPurchaseContentsManager    contentsManager;
    private SyncManager              syncManager;
    private NetworkConnection networkConnection8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_detail_view);

        PBApplication app = (PBApplication)this.getApplication();
        contentsManager = app.getContentsManager();
        syncManager = app.getSyncManager();
        this.networkConnection8 = app.getNetworkConnection();
        Intent intent = getIntent();
        // When an intent exists its extra is used even if absent, and the saved state is not
        // consulted; the saved key matches the one written in onSaveInstanceState.
        if (intent != null) {
            contentId = intent.getStringExtra("content_id");
        } else if (savedInstanceState != null) {
            contentId = savedInstanceState.getString("content_id");
        }
        // With no usable id the activity ends before any view is built, e.g. an intent lacking the
        // "content_id" extra logs an error and finishes.
        if (contentId == null || contentId.isEmpty()) {
            Log.e("PUBLIS", "ContentsDetailViewActivity: Content ID is not set on the detail screen.");
            finish();
            return;
        }

        StoreViewBuilder.BuildViewInfo viewInfo = new StoreViewBuilder.BuildViewInfo(this, app.getDownloadManager(),
                app.getFileManager(), app.getDatabaseManager(), app.getContentsManager(), app.getDownloadServiceManager(),
                app.getTaskManager(), app.getNetworkConnection(), app.getAccountManager(), app.getSyncManager(), app.getCoinManager());
        // The builder reads the device id and content id from viewInfo, so they must be set before
        // createView is called.
        viewInfo.deviceId = app.getDeviceId_2();
        viewInfo.contentId = contentId;
        detailView = (ContentsDetailView)StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, viewInfo);

        ViewGroup rootView = (ViewGroup) findViewById(R.id.contents_detail_view_activity_container);
        rootView.addView(detailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The activity is registered here and removed in onPause once it is finishing, or in
        // onDestroy otherwise, so an ordinary pause keeps it registered.
        ActivitySettingUtils.addActivity(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (detailView != null) {
            detailView.resumeView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including after onRestart, so the connection is started again each
        // time the screen becomes visible.
        networkConnection8.start();

        // Reloads the purchased list on each start so the detail view reflects purchases made
        // elsewhere.
        contentsManager.refreshPurchasedContents();

    }
    @Override
    public void onResume() {
        super.onResume();
        // Each resume clears the manager's current contents.
        contentsManager.setCurrentContents((ContentsInfo) null);
        networkConnection8.resume();
        syncManager.resume();
        if (detailView != null) {
            detailView.resumeView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection8.pause();
        // Pausing is done by setting the flag directly, while onResume restarts syncing through
        // resume().
        syncManager.paused = true;
        if (detailView != null) {
            detailView.pauseView();
        }
        if (this.isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        // When the activity was finishing at pause time it was already removed there, so removal
        // here covers only destruction without finishing, such as a configuration change.
        if (!this.isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("content_id", contentId);
    }

    @Override
    public void onBackPressed() {
        // Only when the detail view reports a poppable child does back stay inside the activity;
        // otherwise the default back handling closes it.
        if (detailView != null && detailView.canPop()) {
            // 詳細ビュー側で戻る処理ができる場合はそちらに任せる.
            detailView.popChildView();
        } else {
            super.onBackPressed();
        }
    }

}
