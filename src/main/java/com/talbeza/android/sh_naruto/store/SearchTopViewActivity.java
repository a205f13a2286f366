/*
 * Opens the store search screen with a slide-in transition. onCreate builds the search view
 * through StoreViewBuilder from the application's shared managers and adds it to the base
 * container while it is still invisible. It then starts the slide, whose listener makes the view
 * visible and releases a screen-creation lock held through MainActivity when the animation ends.
 * Later lifecycle callbacks resume and pause the shared network connection, sync manager and the
 * search view, and back presses pop the view's child stack first.
 */
package com.talbeza.android.sh_naruto.store;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.util.AnimationUtils;

/**
 * ストア検索画面を表示するActivity。
 */
public class SearchTopViewActivity extends CustomActivity{
    /** 検索スクリーン */
    private StoreSearchView searchView = null;
    /**
     * Application-wide managers shared with the other store screens, fetched in onCreate.
     */
    private MGPurchaseContentsManager contentsManager;
    private NetworkConnection networkConnection;
    private SyncManager syncManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);

        // Store画面ではContentsManagerとしてMGPurchaseContentsManagerを使うようにする
        PBApplication theApp = (PBApplication) getApplication();
        contentsManager = theApp.getContentsManager();
        syncManager = theApp.getSyncManager();
        networkConnection = theApp.getNetworkConnection();

        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this,
                theApp.getDownloadManager(), theApp.getFileManager(),
                theApp.getDatabaseManager(), theApp.getContentsManager(),
                theApp.getDownloadServiceManager(),
                theApp.getTaskManager(),
                theApp.getNetworkConnection(), theApp.getAccountManager(), theApp.getSyncManager(), theApp.getCoinManager());

        // onCreate has no early exit, so this view is created on every run; onRestart, onResume
        // and onPause call it without a null check.
        searchView = (StoreSearchView) StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, buildViewInfo);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 1;
        // アニメーション開始まで非表示にしておく
        searchView.setVisibility(View.INVISIBLE);
        
        final ViewGroup container = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
        container.addView(searchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // ViewをOpenするアニメーションの設定
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Shows the view as soon as the slide starts so it is seen while moving
                        // in.
                        if (null != searchView) {
                            searchView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is set again at the end so the view stays shown once the
                        // transition completes; the lock is released only after this point.
                        if (null != searchView) {
                            searchView.setVisibility(View.VISIBLE);
                        }
                        // 終了したのでロックを解除する
                        MainActivity.releaseLockCreateNewScreen();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
        // Registered before the transition starts and removed in onPause when the activity is
        // finishing, or else in onDestroy.
        ActivitySettingUtils.addActivity(this);
        
        // Slides the search view into the container with a duration argument of 300, using the
        // listener above.
        AnimationUtils.slideTransition(container, searchView, 300, animationListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        networkConnection.resume();
        contentsManager.onActivityStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart Android also calls onStart and onResume, so resumeView runs here and
        // again in onResume.
        searchView.resumeView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Resets the shared contents manager's current contents on each return to the front; the
        // cast selects the ContentsInfo overload for null.
        contentsManager.setCurrentContents((ContentsInfo) null);
        // ネットワーク監視を開始する
        networkConnection.resume();
        syncManager.resume();
        
        searchView.resumeView();
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pause();
        // Sync is paused by setting its flag, while onResume resumes it through a method call.
        syncManager.paused = true;
        searchView.pauseView();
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
    public void onBackPressed() {
        // Back pops a child view inside the search view before the activity handles it normally.
        if (searchView != null && searchView.canPop()) {
            searchView.popChildView();
        }else{
            super.onBackPressed();
        }
    }
}
