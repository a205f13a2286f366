/*
 * Shows the purchase history screen as a single PurchaseHistoryView tied to the application's
 * shared managers. onCreate hands the view its managers and a StoreViewBuilder.BuildViewInfo, then
 * sets it as the content. The lifecycle methods start, resume and pause the network connection and
 * the sync manager around the view, and back presses go to the view first.
 */
package com.talbeza.android.sh_naruto.preference;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.store.ContentsDetailView;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.sync.SyncManager;

/**
 * 購入履歴リストを表示するアクティビティ
 */
public class PurchaseHistoryActivity extends CustomActivity {

    private PurchaseHistoryView historyView = null;
    private MGPurchaseContentsManager contentsManager;
    private NetworkConnection networkConnection = null;
    private SyncManager syncManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view receives its managers and build info before setContentView attaches it.
        historyView = new PurchaseHistoryView(this);
        PBApplication app = (PBApplication) getApplication();
        historyView.setManagers(
                app.getContentsManager(),
                app.getDatabaseManager(),
                app.getFileManager(),
                app.getDownloadServiceManager(),
                app.getSyncManager(),
                app.getCoinManager());

        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(
                this,
                app.getDownloadManager(),
                app.getFileManager(),
                app.getDatabaseManager(),
                app.getContentsManager(),
                app.getDownloadServiceManager(),
                app.getTaskManager(),
                app.getNetworkConnection(),
                app.getAccountManager(),
                app.getSyncManager(),
                app.getCoinManager());
        historyView.mBuildViewInfo = buildViewInfo;

        setContentView(historyView);
        this.contentsManager = app.getContentsManager();
        this.networkConnection = app.getNetworkConnection();
        this.syncManager = app.getSyncManager();
        // Registered here and removed in onPause when the activity is finishing, or else in onDestroy.
        ActivitySettingUtils.addActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        contentsManager.onActivityStart();
        networkConnection.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the front clears the current contents and closes any open detail view.
        contentsManager.setCurrentContents((ContentsInfo) null);
        networkConnection.resume();
        syncManager.resume();
        historyView.closeDetailView();
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pause();
        // Pausing sets the sync manager's flag directly, while onResume calls its resume method.
        syncManager.paused = true;

        // Only the topmost child is checked; with no children the index is -1, getChildAt returns
        // null and the instanceof test fails.
        View topView = historyView.getChildAt(historyView.getChildCount() - 1);
        if (topView instanceof ContentsDetailView) {
            ((ContentsDetailView) topView).pauseView();
        }

        if (isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy and also covers activities destroyed without finishing,
        // which onPause did not remove.
        ActivitySettingUtils.removeActivity(this);
        super.onDestroy();
    }
    /**
     * バックキー処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The view handles the back key first; only if it declines does the default handling
            // run.
            boolean consumed = historyView.onBackKey();
            if (consumed) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
