/*
 * Shows the bulk-buying screen for one content ID. The static builder inflates the view, passes it
 * the managers, and finds the item either in the contents cache or through a server task.
 * showSubContents then builds a sub-contents list and pushes it into the inner container. Reload
 * and update notifications reach that list through a Handler post. A lock-guarded detached2 flag
 * stops late callbacks and download hooks from acting once the view has left the window.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.util.ImageViewUtil;

public class SelectedBulkBuyingView extends StoreScreenBaseUseDownloadView implements StoreCommon.NotifyUpdateListListener
{
	/**
	 * Registered factory for the SELECTED_BULK_BUYING screen type; callers get instances through
	 * it rather than through the constructors.
	 */
	static final StoreViewBuilder.ViewBuilder VIEW_BUILDER;

	static 
	{
		VIEW_BUILDER = new StoreViewBuilder.ViewBuilder()
		{
            @Override
			public StoreConfig.StoreScreenType getScreenType()
            {
				return StoreConfig.StoreScreenType.SELECTED_BULK_BUYING;
            }

			@Override
			public StoreScreenBaseView createView(final StoreViewBuilder.BuildViewInfo info)
			{
				LayoutInflater inflater = (LayoutInflater) info.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The layout's root element must be this class, so the inflate runs a constructor
				// and therefore initLayout before setManager.
				final SelectedBulkBuyingView view = (SelectedBulkBuyingView) inflater.inflate(R.layout.selected_bulk_buying_view, null);
				
				view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager, info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager, info.syncManager, info.coinManager);
				
				final String contentId = info.contentId;
				// The lock keeps the detached check and the contentsId assignment atomic with
				// respect to onDetachedFromWindow.
				synchronized (view.lock)
				{
					// With no content ID, the view is returned empty: no item is looked up and no
					// child list is shown.
					if (contentId == null || view.detached2)
					{//NOP
						return view;
					}
					
					view.contentsId = contentId;
					MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
					// A cache miss starts an asynchronous fetch; the sub-contents list appears
					// only when the task delivers a non-null item.
					if (item == null)
					{
						view.itemTask = new GetItemFromServerTask((Activity) view.context, contentId, view.purchaseContentsManager, 
	                		new GetItemFromServerListener()
	                		{
								@Override
								public void onItemLoaded(MGOnlineContentsListItem item)
								{
									if(item == null)
									{
										Log.e("PUBLIS", "SelectedBulkBuyingView:generateDetailScreen() item is null.");
										return;
									}
									
									// showSubContents checks detached2 again, because the fetch
									// may finish after the view has left the window.
									view.showSubContents(item);
								}
	                	});
						view.itemTask.execute();
					}
					else
					{
						view.showSubContents(item);
					}
				}
				
				return view;
			}
		};
	}

	/**
	 * サブコンテンツのリスト画面
	 */
	private StoreScreenBaseView subView = null;

	public SelectedBulkBuyingView(Context context)
	{
		super(context);

		initLayout();
	}

	public SelectedBulkBuyingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initLayout();
	}

    /**
     * 画面の生成（初期化処理）。
     */
    private void initLayout() {

    	// Inflated without a parent and then added, so the inner container becomes a direct child
    	// of this view.
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final RelativeLayout bulkLayout = (RelativeLayout) inflater.inflate(R.layout.inside_selected_bulk_buying_view, null);

		View inside = bulkLayout.findViewById(R.id.selected_bulk_buing_view);
		inside.setVisibility(View.VISIBLE);
		addView(bulkLayout);
	}

	@Override
	protected boolean pushChildView(StoreScreenBaseView view)
	{
		// After detachment the child is refused but not destroyed, unlike the canAcceptChildView
		// failure below.
		if (detached)
		{
			Log.w("PUBLIS", "SelectedBulkBuyingView:addChildViewInfo page is left");
			return false;
		}

		if (!canAcceptChildView())
		{
			Log.e("PUBLIS", "SelectedBulkBuyingView:addChildViewInfo error end");
			view.destroyView();
			return false;
		}
	    // Container lookup order: the hostGroup if one is set, else a StoreScreenBaseView parent,
	    // else this view's own inflated container.
	    ViewGroup hostView = this.hostGroup;
		RelativeLayout inside = null;
		if (hostView != null)
		{
			inside = (RelativeLayout) hostView.findViewById(R.id.selected_bulk_buing_view);
		}
		else
		{
			hostView = (ViewGroup) getParent();
			if (hostView instanceof StoreScreenBaseView)
			{
				inside = (RelativeLayout) hostView.findViewById(R.id.selected_bulk_buing_view);
			}
			else
			{
				inside = (RelativeLayout) findViewById(R.id.selected_bulk_buing_view);
			}
			
		}
		// If no container with that id is found, inside is null and this call throws.
		inside.addView(view);	    
		return true;
	}
	
	/**
	 * <p>マネージャを設定し、更新通知リスナとして自身を登録する
	 */
	@Override
	public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager,
		MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection,
		MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager)
	{
		// storeCommon is used right after the super call, so the base setManager must have created
		// it.
		super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);

		// Registering here routes onReload from storeCommon to the sub-content list.
		storeCommon.notifyUpdateListListener = this;
	}

	@Override
	public void onDetachedFromWindow()
	{
		// Makes detachment run once; a second call returns without repeating cleanup or calling
		// super again.
		synchronized (this.lock)
		{
			if (!this.detached2)
			{
				//NOP
			}
			else
			{
				return;
			}
			
		}

		//更新通知リスナの解除
		if (storeCommon != null)
		{
			storeCommon.notifyUpdateListListener = null;
			storeCommon = null;
		}

		// Clears the shared current-detail item only if it belongs to this screen's content, so
		// another screen's selection is kept.
		MGOnlineContentsListItem item = StoreUtils.getCurrentDetailItem();
		if (item != null && item.contentId.equals(contentsId))
		{
			StoreUtils.setCurrentDetailItem(null);
		}

		// Set under the lock so builder and callback threads see the detached state before the
		// fields below are cleared.
		synchronized (this.lock)
		{
			this.detached2 = true;
		}
		ImageViewUtil.releaseImageViews(this);
		item = MGContentsManager.getOnlineItem(contentsId);
		// Once contentsId is null, the download hooks below look up a null ID.
		contentsId = null;
		super.onDetachedFromWindow();
	}

    @Override
	public void pauseView()
	{
    	canPopTopChild();
	}

    //--------------------------------
    // 子画面の操作
    //--------------------------------    

	@Override
	public void resumeView()
	{
		//NOP
	}

	/**
	 * <p>サブコンテンツのリスト画面を表示します。
	 */
	void showSubContents(MGOnlineContentsListItem item)
	{
		synchronized (this.lock)
		{
			if (this.detached2)
			{
				return;
			}
		}
		SelectedSubContentsListView view = new SelectedSubContentsListView(context);
		// Keeps the list listener that postUpdateList will later call for reload and update
		// notifications.
		updateListener = view.updateListListener2;

		// The list is built from the item's own contents ID and thumbnail text, not from this
		// view's contentsId.
		StoreViewBuilder.BuildViewInfo info = SelectedSubContentsListView.createBuildViewInfo(context, downloadManager, fileManager, 
			databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager, item.getContentsId(), item.getThumbnailText());
		info.listCreateType = StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS;
		info.listCreateType = StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS;
		subView = StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.SELECTED_SUBCONTENTS_LIST_VIEW, info);

		// The child is made visible only if the push succeeded; a failed push leaves subView
		// unshown.
		if (pushChildView(subView))
		{
			subView.setVisibility(VISIBLE);
		}
	}

	@Override
	protected boolean isContentsObservable() {
		// Every download hook below first checks detached2 under the lock and then re-reads the
		// item from the cache, returning false or doing nothing if either check fails.
		synchronized (lock) {
			if (detached2) {
				return false;
			}
		}
		MGOnlineContentsListItem contents = MGContentsManager.getOnlineItem(this.contentsId);
		if (contents == null) {
			return false;
		}
		return StoreUtils.isDownloadingOrQueued(contents);
	}

	@Override
	protected boolean hasPendingDownloads() {

		synchronized (lock) {
			if (detached2) {
				return false;
			}
		}
		MGOnlineContentsListItem contents = MGContentsManager.getOnlineItem(this.contentsId);
		if (contents == null) {
			return false;
		}
		ContentsListStatus.ContentsStatus status = contents.getStatus();
		// Only DOWNLOAD_WAITING counts as pending; downloading or queued items are handled by
		// isContentsObservable.
		return (status == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING);
	}

	@Override
	protected void onPendingDownloadsReady() {

		synchronized (lock) {
			if (detached2) {
				return;
			}
		}
		MGOnlineContentsListItem contents = MGContentsManager.getOnlineItem(this.contentsId);
		if (contents == null) {
			return;
		}
		// Called by the base class once pending downloads may proceed; starts the download for
		// this screen's item.
		StoreUtils.startWaitingDownload(contents);
	}

	@Override
	public void destroyView()
	{
		//NOP
	}
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the view, so posted
	 * updates run on that thread.
	 */
	private final Handler handler7 = new Handler();

	private void postUpdateList()
	{
		handler7.post(new Runnable() {
			@Override
			public void run() {
				// Checked again when the runnable runs, since the view may detach or lose its
				// listener after posting.
				if (detached || updateListener == null)
				{
					return;
				}
				updateListener.onListUpdated();	
			}
		});
	}

	@Override
	public void onReload()
	{
		// Reload from storeCommon and onUpdateList both end in the same posted list refresh.
		postUpdateList();
	}

	public void onLightItemSelected(MGLightContentsListItem lightItem)
	{
		//NOP
	}
	

    //--------------------------------
    // メンバ変数
    //--------------------------------

	/**
	 * サーバーからコンテンツの情報を取得するタスク
	 */
	GetItemFromServerTask itemTask;
	
	/**
	 * 作品のコンテンツID
	 */
	volatile String contentsId;

	/**
	 * リストの更新を行う
	 */
	SelectedSubContentsListView.UpdateListListener updateListener = null;

	/**
	 * Separate from the base class's detached flag; it is set only in onDetachedFromWindow and
	 * read under lock.
	 */
	boolean detached2 = false;

	/**
	 * Guards detached2 and the builder's assignment of contentsId.
	 */
	final Object lock = new Object();

	@Override
	public void onUpdateList() {
		postUpdateList();	
	}

	@Override
	public void onStartObserving() {
		// Observation start and stop are forwarded to the base class's content-observing routines.
		startObservingContents();
	}

	@Override
	public boolean isDetached() {
		return detached;
	}

	@Override
	public void onStopObserving() {
		stopObservingContents();
	}

	@Override
	public void onUpdatePrice(MGLightContentsListItem item) {
		//NOP
	}

}
