/*
 * Shows the store's product list for one tag within one tag group. onCreate reads the tag group,
 * tag and wording from the launching intent, or from saved state when there is no intent, and
 * finishes at once if a value is missing or the group name cannot be parsed. It then builds a
 * progressive StoreProductListView through StoreViewBuilder, with loading params for that tag and
 * a sort order chosen by group and tag, and fills the base container with it. The lifecycle
 * methods start, resume and pause the shared network connection, sync manager and list view, and
 * Back pops the list's child views before leaving.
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
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;
import com.talbeza.android.sh_naruto.sync.SyncManager;

public class TagListViewActivity extends CustomActivity {
    private MGPurchaseContentsManager contentsManager;
    private SyncManager               syncManager;
    private NetworkConnection         networkConnection;
    private String                    tagGroup;
    private String                    tag;
    private String                    wording;
    private StoreProductListView      productListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);
        PBApplication application = (PBApplication)getApplication();
        contentsManager = application.getContentsManager();
        syncManager = application.getSyncManager();
        networkConnection = application.getNetworkConnection();
        Intent intent = getIntent();
        // The intent is checked first, so the saved bundle is read only when getIntent() returns
        // null; its keys match those written in onSaveInstanceState.
        if (intent != null) {
            tagGroup = intent.getStringExtra("tag_group");
            tag = intent.getStringExtra("tag");
            wording = intent.getStringExtra("wording");
        } else if (savedInstanceState != null) {
            tagGroup = savedInstanceState.getString("tag_group");
            tag = savedInstanceState.getString("tag");
            wording = savedInstanceState.getString("wording");
        }
        // wording may be null and still pass, since it is only a display value here; a missing
        // group or tag cannot form a query, so the activity closes before any view is built.
        if (tagGroup == null || tag == null) {
            Log.e("PUBLIS", "TagListViewActivity:onCreate some parameters are not set");
            finish();
            return;
        }

        // parseName can either throw or return null for an unknown name, and both cases end in the
        // null check below, which finishes the activity.
        SLIM_CONFIG.TagGroupType tagGroupType = null;
        try {
            tagGroupType = SLIM_CONFIG.TagGroupType.parseName(tagGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tagGroupType == null) {
            Log.e("PUBLIS", "TagListViewActivity:onCreate invalid tag group : " + tagGroup);
            finish();
            return;
        }

        ServerContentListLoader.SortOrder[] sortOrders = StoreConfig.tagSortOrders;
        // ストアフロントの「New」タグだけは別の並び順を使う
        if (tagGroupType == SLIM_CONFIG.TagGroupType.STORE_FRONT && tag.equalsIgnoreCase("New")) {
            sortOrders = StoreConfig.defaultSortOrders;
        }
        // The loading params get a null wording, so the server query filters by tag group and tag
        // alone, while the wording reaches the view only through buildInfo.wording.
        StoreViewBuilder.BuildViewInfo buildInfo =
              new StoreProductListView.StoreProductListViewBuildInfo(this, application.getDownloadManager(), application.getFileManager(), application.getDatabaseManager(),
              	application.getContentsManager(), application.getDownloadServiceManager(), application.getTaskManager(),
                networkConnection, application.getAccountManager(), syncManager, application.getCoinManager(),
                new ContentListLoadingParams(tagGroupType, tag, null, sortOrders));
        buildInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
        buildInfo.tagGroupType = tagGroupType;
        buildInfo.wording = wording;
        // The cast holds only as long as the builder returns a StoreProductListView for the
        // PROGRESSIVE_PRODUCT_LIST_VIEW screen type.
        productListView = (StoreProductListView)StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, buildInfo);
        ViewGroup mainContainer = (ViewGroup)findViewById(R.id.store_activity_base_view_container);
        mainContainer.addView(productListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Paired with removeActivity in onPause when finishing, or else in onDestroy.
        ActivitySettingUtils.addActivity(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart, onStart and onResume follow and onResume calls resumeView again, so
        // resumeView must tolerate being called twice in a row.
        if (productListView != null) {
            productListView.resumeView();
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
        // Clears the current-content selection while this list is in front; the cast fixes which
        // parameter type the null is passed as.
        contentsManager.setCurrentContents((ContentsInfo)null);
        networkConnection.resume();
        syncManager.resume();
        if (productListView != null) {
            productListView.resumeView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pause();
        // Pausing sets the sync manager's flag directly, while resuming goes through
        // syncManager.resume().
        syncManager.paused = true;
        if (productListView != null) {
            productListView.pauseView();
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
    public void onSaveInstanceState(Bundle outData) {
        super.onSaveInstanceState(outData);
        outData.putString("tag_group", tagGroup);
        outData.putString("tag", tag);
        outData.putString("wording", wording);
    }

    @Override
    public void onBackPressed() {
        // A child view pushed inside the product list is popped first, so Back steps out of nested
        // list screens before the activity itself handles it.
        if (productListView != null && productListView.canPop()) {
            productListView.popChildView();
        } else {
            // 戻れるビューがないときは通常動作
            super.onBackPressed();
        }
    }
}
