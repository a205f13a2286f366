/*
 * Abstract base for a store screen that shows a paged list of content items, fetches pages through
 * a loader that subclasses create, and opens a detail view when a row is tapped. Loading starts at
 * page 1 through loadContents or startContentLoader. ProgressListView then asks
 * isNecessaryToAddListItem and requestAddListItem for further pages, and every result lands in
 * onLoad, which filters the items, appends them to contentsItems and the adapter, updates the page
 * counters and calls finishLoading. initViews must run before applyBuildInfo, since setupListView
 * uses the ListView that initViews finds. List contents and scroll position are saved to
 * ProductListSavedState and restored from it, and onDetachedFromWindow lets go of the listeners,
 * the loader and the adapter.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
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
import com.talbeza.android.sh_naruto.store.screen.BaseContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_naruto.widget.ProgressListView;
import com.talbeza.android.util.ImageViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * コンテンツ一覧画面のベースクラス
 */
public abstract class ContentsListBaseView extends StoreScreenBaseUseDownloadView
		implements BaseContentListLoader.OnLoadContentListListener, ServerContentListLoader.ServerRequestListener,
			ProgressListView.AddListItemListener {
	// コンテンツ一覧アダプタ用のリスト
	protected final List<MGLightContentsListItem> contentsItems = new ArrayList<MGLightContentsListItem>();
	// 一覧表示用ListView
	public ProgressListView listView = null;
	// エラー時表示用View
	protected View errorView = null;
	// Listデータロード時のProgress
	protected CustomProgressBarLayout progressBar = null;
	// 一覧表示用Adapter
	protected ContentsListAdapter adapter = null;
	// 一覧の表示データ生成処理のタイプ
	protected StoreContentsArrayListCreater.ListCreateType listType;

	/**
	 * Written only by initViews; applyBuildInfo sets the title only when this is non-null, so a
	 * title given before initViews is dropped.
	 */
	private TextView titleText = null;
	// 詳細View
	private ContentsDetailView detailView = null;
	// 現在読み込み済みのcontent list page
	private int currentPage = 0;
	// 読み込み可能なcontent list pageの最後
	private int lastPage = 0;
	
	/**
	 * Bound to the main looper so notifyAdapterChanged refreshes the adapter on the UI thread,
	 * whichever thread the update callback came from.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	// データ取得実行用クラス
	private ServerContentListLoader loader = null;
	// addListItem検知用listener
	private ProgressListView.NotifyAddListItemResultListener addItemResultListener = null;
	// ロードの抑制
	private boolean loadingDisabled = false;

	/**
	 * One-shot listener for the load started by startContentLoader; finishLoading clears it, so
	 * later page loads from requestAddListItem report to nobody.
	 */
	private ContentsLoadingListener loadingListener = null;
	
	/**
	 * Registered on storeCommon in setManager and removed in onDetachedFromWindow; both
	 * onUpdateList and onReload just post an adapter refresh.
	 */
	private final StoreCommon.NotifyUpdateListListener updateListListener = new StoreCommon.NotifyUpdateListListener(){
	@Override
	public final boolean isDetached(){
		return detached;
	}
	
	@Override
	public final void onUpdateList(){
		notifyAdapterChanged();
	}
	
	@Override
	public final void onStartObserving(){
		startObservingContents();
	}
	
	@Override
	public final void onStopObserving(){
		stopObservingContents();
	}
	@Override
	public final void onReload(){
		notifyAdapterChanged();
	}
	@Override
	public final void onUpdatePrice(MGLightContentsListItem newItemData){
		// contentsItemsリストに登録されている価格情報を最新のもの(newItemData)に変更する。
		for(MGLightContentsListItem item : contentsItems) {
			if (item.contentId.equals(newItemData.contentId)) {
				item.setPrice(newItemData.getPrice());
				break;
			}
		}
		// 一覧表示中のデータも更新して再描画する
		for(MGOnlineContentsListItem item : adapter.contentsItems) {
			// Stops at the first row with the same contentId; the list is redrawn only when a
			// matching row exists in the adapter.
			if (item.contentId.equals(newItemData.contentId)) {
				item.setPrice(newItemData.getPrice());
				adapter.notifyDataSetChanged();
				return;
			}
		}
	}
	
	};
	/** コンテンツリストで各項目をタップした時の処理 */
	private final StoreListViewAdapter.OnListSelectedListener listSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
		@Override
		public final void onListItemSelected(MGOnlineContentsListItem itemData) {
			// 選択したコンテンツの詳細情報画面を表示します。
			StoreConfig.StoreScreenType nextViewType = StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW;

			// Hands the detail view the same manager instances this list holds.
			StoreViewBuilder.BuildViewInfo buildInfo = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager,
					databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection,
					accountManager, syncManager, coinManager);
			
			// nextViewType is fixed just above, so only the CONTENTS_DETAIL_VIEW branch runs,
			// copying the tapped item's id.
			switch(nextViewType) {
			case CONTENTS_DETAIL_VIEW:
				buildInfo.contentId = itemData.contentId;
				break;
			default:
				break;
			}

			detailView = (ContentsDetailView) StoreViewBuilder.getInstance().createView(nextViewType, buildInfo);

			// For AUTHOR, SERIES and SUB_CONTENTS listings the detail view's detail button is
			// hidden.
			if (listType == StoreContentsArrayListCreater.ListCreateType.AUTHOR
                    || listType == StoreContentsArrayListCreater.ListCreateType.SERIES
                    || listType == StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS) {
				detailView.hideDetailButton();
			}

			// 作品詳細画面へ遷移します。
			if (pushChildView(detailView)) {
				detailView.setVisibility(VISIBLE);
			}
		}
	};

	/** 価格(購入)ボタンがタップされた時の処理 */
	private final StoreCommon.OnPriceButtonClickedListener priceButtonListener = new StoreCommon.OnPriceButtonClickedListener() {

		@Override
		public final void onPriceButtonClicked(MGOnlineContentsListItem itemData, StoreUtils.ScreenType contentsListViewType) {
			// With no storeCommon (after detach) or no downstream listener, the tap is dropped and
			// no analytics event is sent.
			if(storeCommon == null || storeCommon.priceButtonListener == null){
				return;
			}
			sendPriceButtonAnalytics(itemData);
			storeCommon.priceButtonListener.onPriceButtonClicked(itemData, contentsListViewType);
		}
	};

	private final StoreCommon.OnLookInsideButtonClickedListener lookInsideButtonListener = new StoreCommon.OnLookInsideButtonClickedListener() {

		@Override
		public final void onLookInsideButtonClicked(MGOnlineContentsListItem itemData, StoreUtils.ScreenType contentsListViewType) {
			// Same guard as the price button: the analytics event goes out only when the tap can
			// be forwarded.
			if(storeCommon == null || storeCommon.lookInsideButtonListener == null){
				return;
			}
			sendLookInsideButtonAnalytics(itemData);
			storeCommon.lookInsideButtonListener.onLookInsideButtonClicked(itemData, contentsListViewType);
		}
	};

	/**
	 * コンストラクタ
	 */
	public ContentsListBaseView(Context context) {
		super(context);
		defaultListener = null;
	}

	public ContentsListBaseView(StoreViewBuilder.BuildViewInfo buildInfo) {
		// Only the context is used here; the rest of buildInfo takes effect when applyBuildInfo is
		// called.
		this(buildInfo.context);
	}

	public ContentsListBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needs listView from initViews, because setupListView calls methods on it.
	 */
	protected void applyBuildInfo(StoreViewBuilder.BuildViewInfo buildInfo){
		loadingDisabled = buildInfo.disableLoading;
		String titleString = buildInfo.title;
		if(titleString == null) {
			// リスト表示文言が無い場合は空文字で表示
			titleString = "";
		}
		if(titleText != null) {
			titleText.setText(titleString);
		}
		this.hostGroup = buildInfo.hostGroup;
		// setupListView below passes purchaseContentsManager to the adapter, so the managers are
		// handed over before the adapter is built.
		setManager(buildInfo.downloadManager
			, buildInfo.fileManager
			, buildInfo.databaseManager
			, buildInfo.purchaseContentsManager
			, buildInfo.downloadServiceManager
			, buildInfo.taskManager
			, buildInfo.networkConnection
			, buildInfo.accountManager
			, buildInfo.syncManager
			, buildInfo.coinManager
		);
		setupListView();
	}
	// 子Viewの初期化を行う
	public void initViews() {
		// Inflated with no parent and then attached to this view through addView.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View outerView = inflater.inflate(R.layout.store_product_list_view, null);

		listView = (ProgressListView)outerView.findViewById(R.id.productList);
		titleText = (TextView)outerView.findViewById(R.id.titleText);
		progressBar = (CustomProgressBarLayout)outerView.findViewById(R.id.progressBar);
		errorView = outerView.findViewById(R.id.error_view);
		
		// 作成したViewを自身に配置する
		addView(outerView);
	}
	
	/**
	 * 一覧表示用ListViewの設定を行う
	 */
	protected void setupListView() {
		// Each call builds a new adapter wired to the tap, price and look-inside listeners and to
		// scrollListener3, which cover images use to check the scroll state.
		adapter = new ContentsListAdapter(context, purchaseContentsManager);
		adapter.listSelectedListener = listSelectedListener;
		adapter.priceButtonListener = priceButtonListener;
		adapter.lookInsideButtonListener = lookInsideButtonListener;
		adapter.setScrollListener(scrollListener3);
		listView.setErrorMessageForFailToAddItem(context.getString(R.string.connect_error_msg));
		listView.setAdapter(adapter);
		// Lets ProgressListView pull further pages through isNecessaryToAddListItem and
		// requestAddListItem.
		listView.setAddListItemListener(this);
		listView.setOnScrollListener(scrollStateListener);

		// フッターのプログレスバーは使用しない
		listView.setUseFooterProgressBar(false);
	}

	/**
	 * デフォルトのリスナでコンテンツ一覧の読み込みを開始する
	 */
	public final void isTopChildAttached() {
		// Also the fallback that onRestoreInstanceState uses when saved state can't be used.
		loadContents(defaultListener);
	}

	/**
	 * When loading is disabled the listener gets onLoadFailed at once and no request is made.
	 */
	public final void loadContents(ContentsLoadingListener internalListener){
		if(loadingDisabled){
			if(internalListener!= null){
				internalListener.onLoadFailed();
			}
			return;
		}
		// loaderを起動する
		startContentLoader(internalListener);
		progressBar.setVisibility(VISIBLE);
	}
	
	/**
	 * The state of the list load; FINISHED when none runs.
	 */
	protected final AsyncTask.Status getLoadStatus() {
		// FINISHED also covers the case where no loader or task exists yet.
		return (loader == null || loader.loadTask == null) ? AsyncTask.Status.FINISHED : loader.loadTask.getStatus();
	}

	public final void startContentLoader(ContentsLoadingListener internalListener){
		if(loadingDisabled){
			if(internalListener!= null){
				internalListener.onLoadFailed();
			}
			return;
		}
		// Replaces any earlier listener; the first page (1) is always requested here.
		loadingListener = internalListener;
		loader = createContentLoader(1);
		if(loader == null){
			return;
		}
		// Makes this view receive onRequestStart and onRequestEnd, which are relayed to
		// loadingListener.
		loader.requestListener = this;
		loader.startLoad();
	}
	
	@Override
	public void setManager(MGDownloadManager manager
			, MGFileManager fManager
			, MGDatabaseManager dbManager
			, MGPurchaseContentsManager pcManager
			, MGDownloadServiceManager dsManager
			, MGTaskManager tsManager
			, NetworkConnection connection
			, MGAccountManager accountManager
			, SyncManager syncManager
			, CoinManager coinManager
			) {
		super.setManager(manager, fManager, dbManager, pcManager, dsManager, tsManager, connection, accountManager, syncManager, coinManager);
		// Lets storeCommon push list updates, price changes and observe start/stop into this view.
		storeCommon.notifyUpdateListListener = updateListListener;
	}
	
	@Override
    protected final boolean isContentsObservable(){
		// Prefers the cached online item over the list copy, so current download state is checked;
		// an empty list gives false.
		for(final MGLightContentsListItem item : contentsItems) {
			MGOnlineContentsListItem content = item;
			MGOnlineContentsListItem contentFromCache = MGContentsManager.getOnlineItem(item.contentId);
			if(contentFromCache != null){
				content = contentFromCache;
			}
			if (StoreUtils.isDownloadingOrQueued(content)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected final boolean hasPendingDownloads() {
		for(final MGLightContentsListItem item : contentsItems) {
			MGOnlineContentsListItem content = item;
			MGOnlineContentsListItem contentFromCache = MGContentsManager.getOnlineItem(item.contentId);
			if(contentFromCache != null){
				content = contentFromCache;
			}
			// True as soon as any item, cached copy preferred, is in DOWNLOAD_WAITING.
			if (content.getStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING){
				return true;
			}
		}
		return false;
	}

	@Override
	protected final void onPendingDownloadsReady() {
		// Hands every listed item, cached copy preferred, to startWaitingDownload, then posts one
		// list refresh.
		for(final MGLightContentsListItem item : contentsItems) {
			MGOnlineContentsListItem content = item;
			MGOnlineContentsListItem contentFromCache = MGContentsManager.getOnlineItem(item.contentId);
			if(contentFromCache != null){
				content = contentFromCache;
			}
			StoreUtils.startWaitingDownload(content);
		}
		// リストの表示更新
		notifyAdapterChanged();
	}
	
	@Override
	public void pauseView() {
		// The detail view is paused only when canPopTopChild is true, while resume and destroy
		// forward to it unconditionally.
		if(canPopTopChild()) {
			if(detailView != null) {
				detailView.pauseView();
			}
		}
	}
	
	@Override
	public final void resumeView() {
		if(detailView != null) {
			detailView.resumeView();
		}
	}

	@Override
	public final void destroyView() {
		if(detailView != null) {
			detailView.destroyView();
		}
	}
	
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		
		// With storeCommon cleared, the price and look-inside listeners return early and list
		// updates stop arriving.
		if(storeCommon != null){
			storeCommon.notifyUpdateListListener = null;
			storeCommon = null;
		}
		if(detailView != null) {
			ImageViewUtil.releaseImageViews(detailView);
			detailView = null;
		}
		// Cancelling and clearing the loader stops a pending page; onLoad also checks detached for
		// a result already underway.
		if(loader != null){
			loader.cancelLoad();
			loader = null;
		}
		if(adapter != null){
			// The adapter is flagged destroyed and any dialog it shows is dismissed before the
			// reference is dropped.
			adapter.destroyed = true;
			if(adapter.dialog != null && adapter.dialog.isShowing()){
				adapter.dialog.dismiss();
			}
			adapter = null;
		}
	}

	/**
	 * リスト表示を復元するためのデータを作成します。
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		// 作品リストのスクロール位置等の状態を保存
		Parcelable superState = super.onSaveInstanceState();
		// Scroll position is kept as the first visible index plus the pixel top of its row (0 when
		// no rows exist), later passed to setSelectionFromTop.
		int savedFirstVisibleItemPosition = listView.getFirstVisiblePosition();
		int savedFirstVisibleTop = listView.getChildCount()>0? listView.getChildAt(0).getTop(): 0;
		// The item count is saved beside the bytes because deserializeLightContents needs it.
		byte[] data = MGPurchaseContentsManager.serializeLightContents(contentsItems);
		return new ProductListSavedState(superState, currentPage, lastPage, savedFirstVisibleItemPosition, savedFirstVisibleTop, contentsItems.size(), data);
	}

	/**
	 * リスト表示を保存されたデータから復元します。
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Loading is re-enabled so the reload fallbacks below can run.
		loadingDisabled = false;// 復元時はロード抑制を解除する
		if(!(state instanceof ProductListSavedState)) {
			// ロジック的に制限しているので異なるインスタンスが来ることはないはずだが、
			// 想定外のインスタンスだった場合は一覧データを再取得するようにする。
			Log.e("PUBLIS", "ContentsListBaseView:onRestoreInstanceState state is invalid instance");
			// Falls back to loading the list again from page 1.
			super.onRestoreInstanceState(state);
			isTopChildAttached();
			return;
		}
		ProductListSavedState savedState = (ProductListSavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		int itemCount = savedState.itemCount;
		byte[] data = savedState.data;
		// A null or empty result is handled as a failure and the list is loaded again.
		List<MGLightContentsListItem> contentsList = purchaseContentsManager.deserializeLightContents(data, itemCount);
		if(contentsList == null || contentsList.isEmpty()) {
			// 何らかの原因で復元作業中に失敗した場合はプログレスを表示して一覧データを再取得するようにする。
			Log.e("PUBLIS", "ContentsListBaseView:onRestoreInstanceState fail to restore content list");
			isTopChildAttached();
			return;
		}
		
		currentPage = savedState.currentPage;
		lastPage = savedState.lastPage;
		// Restored items are appended to whatever contentsItems already holds.
		contentsItems.addAll(contentsList);
		
		// 一覧を更新する
		addItemsToAdapter(contentsList);
		listView.setSelectionFromTop(savedState.firstVisiblePosition, savedState.firstVisibleTop);
		// Download observing restarts for the restored items.
		startObservingContents();
	}
	
	/**
	 * ProgressListView上で現在表示しているページ数が一覧のlast pageと等しくないかどうかを返します。
	 */
	@Override
	public boolean isNecessaryToAddListItem() {
		// 「currentPage == 0」はデータをまだ読み込んでいない状態の時
		// 「lastPage > currentPage」は読み込んだデータのとしては全体数に満たない時
		return (currentPage == 0 || lastPage > currentPage);
	}

	/**
	 * ProgressListViewがListViewにアイテムを追加するためにadapterへデータを補充するための命令を受け取ります。
	 * @param listener ListItemの追加が完了した際に通知するListener
	 */
	@Override
	public void requestAddListItem(ProgressListView.NotifyAddListItemResultListener listener) {
		// Stored even when a load is already running, so that load's finishLoading reports to this
		// listener.
		addItemResultListener = listener;
		
		// 読み込み中の場合は新たなロードを開始しない
		if(loader != null) {
			// A non-null loader means a page is in flight; onLoad sets it back to null.
			return;
		}
		
		// Asks for the page after the last loaded one, e.g. page 3 after currentPage 2.
		loader = createContentLoader(currentPage + 1);
		if(loader == null) {
			return;
		}
		loader.startLoad();
		progressBar.setVisibility(VISIBLE);
	}

	/**
	 * サーバーから取ってきたリストを解析してcontentsItemsへまとめて行きます。
	 * 合わせてlastPageとcurrentPageも更新します。
	 */
	@Override
	public final void onLoad(BaseContentListLoader.ContentList contentList) {
		// 既にViewが破棄されている場合は表示処理を行わない
		if(detached) {
			// detached is also checked by notifyAdapterChanged's posted task.
			return;
		}
		progressBar.setVisibility(INVISIBLE);
		// Cleared before any processing so requestAddListItem can start the next page.
		loader = null;
		
		if(contentList == null) {
			// エラーの場合
			finishLoading(false);
			// A failed page shows the connection error only when nothing is listed yet; rows
			// already shown stay.
			if(contentsItems.isEmpty()) {
				isTopChildClosing();
			}
			return;
		}
		
		// Assumes the loader delivers a ServerContentListLoader.ItemBaseContentList; the items
		// list is used as given.
		ServerContentListLoader.ItemBaseContentList itemContentList = (ServerContentListLoader.ItemBaseContentList)contentList;
		List<MGLightContentsListItem> contents = itemContentList.items;
		if(contents == null) {
			// エラーの場合
			finishLoading(false);
			if(contentsItems.isEmpty()) {
				isTopChildClosing();
			}
			return;
		}

		// 表示対象外のデータや販売開始日前のデータを除外する。
		Date now = new Date();
		Iterator<MGLightContentsListItem> it = contents.iterator();
		while(it.hasNext()) {
			MGLightContentsListItem item = it.next();
			// Keeps an item only if displayable, not hidden and dated at or before now; an item
			// dated an hour ahead is removed from the loader's list.
			if(StoreUtils.isDisplayable(item) && !item.hiddenContent && item.date.compareTo(now) <= 0) {
				// 表示対象のデータはItemを除外しない
			} else {
				it.remove();
			}
		}

		if(loadingListener != null){
			loadingListener.onBeforeListUpdate();
		}
		// isNecessaryToAddListItem compares these: totalCount 5 with offset 2 asks for more pages,
		// offset 5 stops, and currentPage 0 means nothing loaded yet.
		lastPage = itemContentList.totalCount;
		currentPage = itemContentList.offset;
		// If a whole page is filtered out, currentPage still advances and nothing is appended.
		contentsItems.addAll(contents);
		// アイテム追加し一覧を更新する
		appendItems(contents);
		if(loadingListener != null){
			loadingListener.onAfterListUpdate();
		}


		// Shows the no-item message only when every loaded page yielded no displayable item.
		if(contentsItems.isEmpty()) {
			// アイテムを追加した結果、最初から読み込んだデータが何もない時(リストとして何もアイテムがない)はエラー表示を行う
			getParentScreenView();
		} else {
			if(errorView != null) {
				errorView.setVisibility(GONE);
			}
		}
		
		// Reports success even when the resulting list is empty.
		finishLoading(true);
	}

	/**
	 * 新たに取得したコンテンツリストをadapterに追加します。
	 * ガワとなるView種別ごとに行う処理を追加する時用
	 */
	protected void appendItems(List<MGLightContentsListItem> contents) {
		// Subclasses override this to add their own handling for each new batch.
		addItemsToAdapter(contents);
	}
	
	protected final void addItemsToAdapter(List<MGLightContentsListItem> contents) {
		adapter.addItems(contents);		
	}

	/**
	 * 読み込みに失敗し、表示するデータが無い場合に呼ばれる
	 */
	protected void isTopChildClosing() {
		// Connection-error message with no image.
		showErrorView(R.string.connect_error_msg, -1);
	}

	/**
	 * データの読み込みが全て完了し、コンテンツ一覧表示にデータが1つもない時に呼ばれる
	 */
	protected void getParentScreenView() {
		// "No item found" message with no image.
		showErrorView(R.string.no_item_found_product_list, -1);
	}

	/**
	 * エラー時の表示
	 * @param msgId 表示させたいエラー文字列ID
	 * @param imageId 表示させたい画像ID(-1の場合は画像を表示しない)
	 */
	protected final void showErrorView(int msgId, int imageId) {
		if(errorView == null) {
			return;
		}
		errorView.setVisibility(VISIBLE);
		TextView messageView = (TextView)errorView.findViewById(R.id.error_text);
		messageView.setText(msgId);
		// -1 means no image; the image view is left as it is.
		if (imageId == -1) return;
		ImageView messageImage = (ImageView)errorView.findViewById(R.id.error_image);
		messageImage.setImageResource(imageId);
		messageImage.setVisibility(VISIBLE);
	}

	private void finishLoading(boolean success){
		// onLoadFailed fires only on failure, and the listener is dropped either way.
		if(!success && loadingListener != null){
			loadingListener.onLoadFailed();
		}
		loadingListener = null;
		if(addItemResultListener == null) {
			return;
		}
		// Each add-item request is answered once, then forgotten.
		addItemResultListener.onAddListItemResult(success);
		addItemResultListener = null;
	}

	private void notifyAdapterChanged(){
		// Posted to the main thread; detached and adapter are checked when the task runs, as a
		// detach may happen after posting.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(detached){
					return;
				}
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	public ContentsLoadingListener defaultListener;
	/**
	 * Gives the same result as getLoadStatus.
	 */
	public final AsyncTask.Status getTopChildView(){
		if(loader == null){
			return AsyncTask.Status.FINISHED;
		}
		if(loader.loadTask == null){
			return AsyncTask.Status.FINISHED;
		}
		return loader.loadTask.getStatus();
	}
	
	/**
	 * onLoadStart and onLoadEnd come from the request callbacks, the before/after pair wraps the
	 * append in onLoad, and onLoadFailed comes from disabled loading or a failed load.
	 */
	public interface ContentsLoadingListener{
		public void onLoadStart();
		public void onLoadEnd();
		public void onLoadFailed();
		public void onBeforeListUpdate();
		public void onAfterListUpdate();
	}
	
	/**
	 * Returns the loader for the given 1-based page; returning null cancels the load quietly.
	 */
	protected abstract ServerContentListLoader createContentLoader(int reqPage);
	
	public final void clearItems() {
		// Empties both lists but leaves currentPage and lastPage as they are.
		contentsItems.clear();
		adapter.clearItems();
	}

	protected void onScrollFling() {
		// While true, cover images read scrolling through scrollListener3.
		scrolling = true;
	}
	protected void onScrollIdle() {
		// スクロール中断した時点で画像の再描画を行う
		scrolling = false;
		if(adapter != null){
			// A null adapter means the view has been detached, so nothing is redrawn.
			adapter.notifyDataSetChanged();
		}
	}
		// scrolling判定が必要な画像表示Viewのリスナ
	protected final CoverImageView.ListViewScrollListener scrollListener3 = new CoverImageView.ListViewScrollListener() {
		@Override
		public final boolean isScrolling() {
			return scrolling;
		}
	};
	private boolean scrolling = false;
	/** リストのスクロール状態を監視するOnScrollListener インターフェース */
	private final AbsListView.OnScrollListener scrollStateListener = new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 本IFで取得する情報は使用しないので処理を行わない
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only IDLE and TOUCH_SCROLL are handled; SCROLL_STATE_FLING leaves the scrolling flag
			// unchanged.
			switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// リストのスクロールが停止した時、もしくは初期状態
				onScrollIdle();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				// リストが触られてスクロールしている時
				onScrollFling();
				break;
			}
		}
	};

	@Override
	public final void onRequestStart() {
		// Forwarded only while a loading listener is set, i.e. during a load started by
		// startContentLoader.
		if(loadingListener != null){
			loadingListener.onLoadStart();
		}
	}

	@Override
	public final void onRequestEnd() {
		if(loadingListener != null){
			loadingListener.onLoadEnd();
		}
	}

	/**
	 * 価格ボタンのタップを解析イベントとして送信する
	 */
	private static void sendPriceButtonAnalytics(MGOnlineContentsListItem itemData) {
		// DOWNLOAD with price text other than "0" on an unpurchased item sends "purchase",
		// otherwise "download"; READ sends "read"; other states send nothing.
		ContentsListStatus.ButtonStatus status = itemData.getButtonStatus();
		String action;
		switch(status) {
		case DOWNLOAD:
			if(!itemData.getPriceText().equals("0") && !itemData.isPurchased()) {
				action = "purchase";
				break;
			}
			action = "download";
			break;
		case READ:
			action = "read";
			break;
		default:
			action = null;
			break;
		}
		if(action != null) {
			AnalyticsConfig.getAnalyticsAction().sendEvent("list", action, itemData.contentId, itemData.getName(), null, null);
		}
	}

	/**
	 * 試し読みボタンのタップを解析イベントとして送信する
	 */
	private static void sendLookInsideButtonAnalytics(MGOnlineContentsListItem itemData) {
		// READ sends "read", NORMAL sends "lookinside", and other secondary states send no event.
		ContentsListStatus.ButtonStatus status = itemData.getSecondaryButtonStatus();
		String action;
		switch(status) {
		case READ:
			action = "read";
			break;
		case NORMAL:
			action = "lookinside";
			break;
		default:
			action = null;
			break;
		}
		if(action != null) {
			AnalyticsConfig.getAnalyticsAction().sendEvent("list", action, itemData.contentId, itemData.getName(), null, null);
		}
	}
	
	/**
	 * コンテンツリスト表示系Viewのステータスクラス
	 */
	static class ProductListSavedState extends View.BaseSavedState {
		/**
		 * writeToParcel and the Parcel constructor must keep the same field order, or every value
		 * after the mismatch is read wrongly.
		 */
		public final int currentPage;
		public final int lastPage;
		public final int firstVisiblePosition;
		public final int firstVisibleTop;
		public final int itemCount;
		public final int dataLength;
		public final byte[] data;
		
		public ProductListSavedState(Parcelable superState, int page, int lastPage, int position, int top, int itemCount, byte[] data) {
			super(superState);
			this.currentPage = page;
			this.lastPage = lastPage;
			this.firstVisiblePosition = position;
			this.firstVisibleTop = top;
			this.itemCount = itemCount;
			// A null array is saved as length 0 and comes back as null.
			this.dataLength = data == null? 0: data.length;
			this.data = data;
		}

		public ProductListSavedState(Parcel in) {
			super(in);
			this.currentPage = in.readInt();
			this.lastPage = in.readInt();
			this.firstVisiblePosition = in.readInt();
			this.firstVisibleTop = in.readInt();
			this.itemCount = in.readInt();
			this.dataLength = in.readInt();
			// The array is read only when a positive length was written, which matches
			// writeToParcel writing it only in that case.
			if(dataLength > 0){
				this.data = new byte[dataLength];
				in.readByteArray(data);
			}else{
				this.data = null;
			}
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(currentPage);
			dest.writeInt(lastPage);
			dest.writeInt(firstVisiblePosition);
			dest.writeInt(firstVisibleTop);
			dest.writeInt(itemCount);
			dest.writeInt(dataLength);
			if(dataLength > 0 && data != null){
				dest.writeByteArray(data);
			}
		}
		
		/**
		 * The framework calls this to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator<ProductListSavedState> CREATOR
		= new Parcelable.Creator<ProductListSavedState>() {
			public ProductListSavedState createFromParcel(Parcel in) {
				return new ProductListSavedState(in);
			}
			
			public ProductListSavedState[] newArray(int size) {
				return new ProductListSavedState[size];
			}
		};
	}
}
