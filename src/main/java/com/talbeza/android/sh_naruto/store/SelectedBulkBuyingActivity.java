/*
 * Hosts the selected bulk buying screen for one content item whose id arrives in the launch
 * intent. onCreate requires a non-empty content id, passes it with the device id and the
 * application's shared managers to StoreViewBuilder, and adds the resulting view to its own
 * container. Lifecycle callbacks resume and pause the shared network connection, sync manager and
 * the view. Back presses unwind the view's child stack before the activity closes.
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
 * Unlike the search screens, it uses its own layout and container rather than the shared store
 * base view.
 */
public class SelectedBulkBuyingActivity extends CustomActivity
{
  private SelectedBulkBuyingView selectedBulkBuyingView;
  private MGPurchaseContentsManager contentsManager;
  private NetworkConnection networkConnection;
  private SyncManager syncManager;
  /**
   * Identifies the item for bulk buying; it is saved and restored under the key "content_id".
   */
  private String contentId;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_selected_bulk_buying_view);
    
    PBApplication theApp = (PBApplication)getApplication();
    this.contentsManager = theApp.getContentsManager();
    this.syncManager = theApp.getSyncManager();
    this.networkConnection = theApp.getNetworkConnection();
    
    Intent launchIntent = getIntent();
    // The intent extra takes priority; the saved bundle is read only when there is no launch
    // intent.
    if (launchIntent != null) {
      this.contentId = launchIntent.getStringExtra("content_id");
    } else if (savedInstanceState != null) {
      this.contentId = savedInstanceState.getString("content_id");
    }
    // Both null and an empty string end the activity here, before any view is built, so
    // selectedBulkBuyingView stays null and the later null checks apply.
    if ((this.contentId == null) || (this.contentId.isEmpty()))
    {
      Log.e("PUBLIS", "SelectedBulkBuyingActivity: Content ID is not set on the detail screen.");
      
      finish();
      return;
    }
    StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this, theApp.getDownloadManager(), theApp.getFileManager(), theApp.getDatabaseManager(), theApp.getContentsManager(), theApp.getDownloadServiceManager(), theApp.getTaskManager(), theApp.getNetworkConnection(), theApp.getAccountManager(), theApp.getSyncManager(), theApp.getCoinManager());
    
    // The view also receives the device id from the application in addition to the content id.
    buildViewInfo.deviceId = theApp.getDeviceId_2();
    buildViewInfo.contentId = this.contentId;
    this.selectedBulkBuyingView = ((SelectedBulkBuyingView)StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.SELECTED_BULK_BUYING, buildViewInfo));
    
    ViewGroup container = (ViewGroup)findViewById(R.id.selected_bulk_buing_view_activity_container);
    // Each -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so the view fills the container in both
    // directions.
    container.addView(this.selectedBulkBuyingView, new ViewGroup.LayoutParams(-1, -1));
    
    ActivitySettingUtils.addActivity(this);
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On a restart Android follows with onStart and onResume, so resumeView also runs again in
    // onResume.
    if (this.selectedBulkBuyingView != null) {
      this.selectedBulkBuyingView.resumeView();
    }
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    this.networkConnection.resume();
    this.contentsManager.onActivityStart();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Resets the shared contents manager's current contents each time this screen returns to the
    // front; the cast selects the ContentsInfo overload for null.
    this.contentsManager.setCurrentContents((ContentsInfo) null);
    this.networkConnection.resume();
    this.syncManager.resume();
    if (this.selectedBulkBuyingView != null) {
      this.selectedBulkBuyingView.resumeView();
    }
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    this.networkConnection.pause();
    this.syncManager.paused = true;
    if (this.selectedBulkBuyingView != null) {
      this.selectedBulkBuyingView.pauseView();
    }
    // When the activity is finishing, it is unregistered here already; onDestroy calls
    // removeActivity again in every case.
    if (isFinishing()) {
      ActivitySettingUtils.removeActivity(this);
    }
  }

  @Override
  protected void onDestroy()
  {
    ActivitySettingUtils.removeActivity(this);
    super.onDestroy();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("content_id", this.contentId);
  }
  
  @Override
  public void onBackPressed()
  {
    // Back pops a child view inside the bulk buying view first; only when none is left does the
    // activity close.
    if ((this.selectedBulkBuyingView != null) && (this.selectedBulkBuyingView.canPop())) {
      this.selectedBulkBuyingView.popChildView();
    } else {
      super.onBackPressed();
    }
  }
}
