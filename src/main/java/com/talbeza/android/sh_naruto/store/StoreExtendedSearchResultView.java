/*
 * Shows the results of a keyword search over series and opens a product list for a chosen series.
 * The BUILDER creates the view, hands it the managers, and then starts a text search on the
 * embedded StoreTextSearchListView using the search string from BuildViewInfo. The view registers
 * itself as that list's result listener, so a selected result comes back through
 * onTextSearchResult. That method builds a progressive product list screen for the series and
 * pushes it as a child view. The managers passed to setManager are shared by this view and its
 * search list.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.SerialsConnectTools.SerialsGetItemInfo;
import com.talbeza.android.sh_naruto.store.StoreConfig.StoreScreenType;
import com.talbeza.android.sh_naruto.store.StoreContentsArrayListCreater.ListCreateType;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder.BuildViewInfo;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder.ViewBuilder;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;
import com.talbeza.android.sh_naruto.sync.SyncManager;

/**
 * 拡張検索結果表示Viewです。
 * このViewは拡張検索結果一覧表示を行います。
 */
public class StoreExtendedSearchResultView extends StoreScreenBaseView implements StoreTextSearchListView.OnTextSearchResultListener {
	/** このViewのViewBuilder */
	public static final ViewBuilder BUILDER = new ViewBuilder() {
		/**
		 * このViewを作成し、検索文字列での検索を開始して返します。
		 */
		@Override
		public StoreScreenBaseView createView(BuildViewInfo buildViewInfo) {
			// The constructor reads buildViewInfo only to build the header title. The managers
			// arrive afterwards through setManager, before any search starts.
			StoreExtendedSearchResultView storeExtendedSearchResultView =
					new StoreExtendedSearchResultView(buildViewInfo.context, buildViewInfo);
			// マネージャの設定を行う
			storeExtendedSearchResultView.setManager(
					buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager,
					buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager,
					buildViewInfo.coinManager);

			// 指定したキーワードでの検索を開始する
			Object search = buildViewInfo.searchString;
			// A missing or non-String search string, for example an Integer in searchString, logs
			// an error. The view is then returned with no search started, so its list stays as the
			// constructor left it.
			if(search == null || !(search instanceof String)){
				// 検索文字列がセットされていない場合はエラー
				Log.e("PUBLIS", "StoreExtendedSearchResultView::requestTextSearch() search string is not set");
				return storeExtendedSearchResultView;
			}
			String searchString = (String)search;
			// This runs after setManager, so the search list view already holds the managers when
			// the search begins.
			storeExtendedSearchResultView.searchListView.startTextSearch(searchString);

			return storeExtendedSearchResultView;
		}

		@Override
		public StoreScreenType getScreenType(){
			return StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW;
		}
	};

	/** キーワード検索リスト表示View */
	private StoreTextSearchListView searchListView;

    /**
     * StoreExtendedSearchResultViewのインスタンスを作成します。
     * 検索に使用するListView等を作成してLayout構築を行います。
     * @param context
     * @param buildViewInfo
     */
    public StoreExtendedSearchResultView(Context context, BuildViewInfo buildViewInfo) {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached later with addView, so the inflater does not
        // apply the layout parameters of the XML root.
        RelativeLayout seriesResultLayout = (RelativeLayout) inflater.inflate(R.layout.store_search_series_list_view, null);
        TextView headerTitle = (TextView) seriesResultLayout.findViewById(R.id.headerTitle);
        
        // ヘッダにタイトル文字列を設定する
        String titleString = buildViewInfo.title;
        // The title falls back to the search string. With title null and searchString "ninja", the
        // header shows "ninja". With title null and a non-String search value, the header is
        // empty.
        if(titleString == null) {
			Object object = buildViewInfo.searchString;
			if(object == null || !(object instanceof String)){
				// 検索文字列がセットされていない場合はエラー
				Log.e("PUBLIS", "StoreExtendedSearchResultView::getHeaderTitle() search string is not set");
				titleString = "";
			}else {
				titleString = (String)object;
			}
        }
        headerTitle.setText(titleString);
        
        this.addView(seriesResultLayout);
        
        // 検索結果表示用ListViewを生成する
        searchListView = new StoreTextSearchListView(context);
        // ListViewのクリック通知先を設定する
        searchListView.textSearchResultListener = this;
        
        // ProgressBarつきListViewのLayoutを取得する
        FrameLayout baseLayout = (FrameLayout)seriesResultLayout.findViewById(R.id.baseProgressListLayout);
        
        // 検索結果表示用ListViewを配置する
        baseLayout.addView(searchListView);
    }
    
    /**
     * {@inheritDoc}
     * 検索結果表示用ListViewにもマネージャを設定します。
     */
    @Override
    public void setManager(MGDownloadManager dlmgr, MGFileManager flmgr, MGDatabaseManager dbmgr, MGPurchaseContentsManager cmgr,
    		MGDownloadServiceManager dlsmgr, MGTaskManager tskmgr, NetworkConnection networkConnection, MGAccountManager accmgr, SyncManager smgr, CoinManager coinManager) {
    	// 親Classのマネージャの設定メソッドをコールする
    	super.setManager(dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, networkConnection, accmgr, smgr, coinManager);
    	
    	// searchListView is null until the constructor assigns it, so a call arriving before then
    	// only sets the base class's managers.
    	if (searchListView != null) {
			searchListView.setManager(dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, networkConnection, accmgr, smgr, coinManager);
		}
    }
    
    /**
     * {@inheritDoc}
     * なにもしません。
     */
    @Override
	public void pauseView() {
	}
    /**
     * {@inheritDoc}
     * 何にもしません。
     */
    @Override
	public void resumeView() {
	}
    
    /**
     * {@inheritDoc}
     * なにもしません。
     */
    @Override
	public void destroyView() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTextSearchResult(SerialsGetItemInfo item) {
		// Once the view is detached, no child view is built or pushed, so a late result from the
		// list is dropped.
		if (detached == true) {
			Log.w("PUBLIS", "StoreExtendedSearchResultView::onTextSearchResult() already detached view." + item.contentId);
			return;
		}
		final ListCreateType listCreateType = ListCreateType.SERIAL_ID;
		
		StoreScreenBaseView view = null;
		// The instanceof test also rejects a null item, which leaves view null.
		if (item != null && item instanceof SerialsGetItemInfo) {
			// ひとつのシリーズに対して該当コンテンツが存在する
			final SerialsGetItemInfo serialsGetItemInfo = (SerialsGetItemInfo) item;
			// 検索結果を表示するListViewを生成する
			final BuildViewInfo progressListViewInfo = StoreProductListView.createSerialFragmentInfo(StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, serialsGetItemInfo.serialName, StoreConfig.serialSortOrders, SearchConfig.productListInfo).createViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
			// 生成されたListViewに対して引数のタイトルをつける
			progressListViewInfo.title = serialsGetItemInfo.serialName;
			// This is set on the new BuildViewInfo after it is created, replacing whatever
			// listCreateType it was given, so the product list is built by series ID. serialName
			// has already gone to createSerialFragmentInfo and is also used as the header title.
			progressListViewInfo.listCreateType = listCreateType;
			view = StoreViewBuilder.getInstance().createView(StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, progressListViewInfo);
		}
		
		// A null view, whether from a rejected item or from createView returning null, ends here
		// without changing the screen stack.
		if (view == null) {
			return;
		}
		// ListViewへ遷移する
		pushChildView(view);
	}
}
