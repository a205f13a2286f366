/*
 * Shows a store list of works that share a series, an author or a parent content, and opens a
 * detail screen for the row the user taps. The viewBuilder inflates the view, passes the managers
 * through setManager and then calls loadContents, which sets the title and asks
 * StoreContentsArrayListCreater for the list. The creator's callback posts to the main Handler,
 * which stores contentIds, creates or reuses the StoreListViewAdapter and starts observing
 * contents. Visibility changes pause or resume the adapter, and StoreCommon notifications trigger
 * a deferred notifyDataSetChanged or a full reload with the last parameters.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.sync.SyncManager;

import java.util.List;

/**
 * 同シリーズ、同作者の作品紹介一覧を表示するViewを提供する。
 */
class SeriesAuthorListView extends StoreScreenBaseUseDownloadView implements StoreCommon.NotifyUpdateListListener, StoreListViewAdapter.OnListSelectedListener {

	/**
	 * The chosen way is stored by loadContents so that onReload can pass the same value back in.
	 */
	public enum SearchWay {	//検索方式
		CONTAINED_SEARCH,	//含み検索
		MATCHED_SEARCH,		//一致検索
	}

    /**
     * The type picks the title and the kind of list request; inside this class the two
     * DISABLE_NEXT_LIST_BUTTON variants are handled exactly like their base series and author
     * variants.
     */
    enum ListType {
    	SERIES_LIST,
        AUTHOR_LIST,
        SERIES_LIST_DISABLE_NEXT_LIST_BUTTON,
        AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON,
        SUBCONTENTS_LIST,
    }

	/**
	 * Set only when a list row is selected; pauseView and destroyView forward to it.
	 */
	private ContentsDetailView detailView = null;

	//シリーズ・作者名リストビュー
	private StoreListView listView;
	//リスト表示に用いる情報
	private List<StoreListViewAdapter.ContentIdWithIndex> contentIds;
	//リストビューのアダプタ(リスト項目の具体的なビューの実体はこれが繋ぐ)
	private StoreListViewAdapter adapter;
	//リスト作成を依頼するクラス
	private	StoreContentsArrayListCreater contentsArrayListCreater;
	/**
	 * These four fields hold the last loadContents arguments so that onReload can repeat the same
	 * request.
	 */
	private	ListType listType;
	private String searchText;
	private SearchWay searchWay = SearchWay.CONTAINED_SEARCH;
	private String listTitle;
    //リスト作成結果をメインスレッドで反映するHandler
    private final Handler handler = new Handler();

	//コンストラクタ
	public SeriesAuthorListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
    public void setManager(	MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager database,
    		MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager,
    		MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager,
    		SyncManager syncManager, CoinManager coinManager) {
		super.setManager(downloadManager, fileManager, database, purchaseContentsManager, downloadServiceManager,
				taskManager, networkConnection, accountManager, syncManager, coinManager);
       	// Registering here makes StoreCommon call this view's onUpdateList, onUpdatePrice,
       	// onStartObserving, onStopObserving and onReload.
       	this.storeCommon.notifyUpdateListListener = this;	//通知を受けるリスナを登録
	    // The creator exists only after setManager has run, so loadContents must come after it;
	    // viewBuilder keeps that order.
	    this.contentsArrayListCreater = new StoreContentsArrayListCreater(this.purchaseContentsManager, context);
	}

    /**
     * このViewを終了させる。再利用されることは原則ない。
     */
    @Override
    public void onDetachedFromWindow() {
		//アダプタを中断
    	suspendAdapter();
		//クリエータをnullに
		if(contentsArrayListCreater != null) {
			// Nulling the creator after cancel makes the result callback skip its work, because
			// that callback checks for null before posting.
			contentsArrayListCreater.cancel(); //リスナを解除
			contentsArrayListCreater = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Resumes the adapter before notifying it; both steps are skipped while no list result has
	 * created the adapter yet.
	 */
	private void refresh() {
		//アダプタを再開する
		if (adapter != null) {
			adapter.resume();
		}
		//リストを更新する
		notifyAdapterChanged();
	}

	private void suspendAdapter() {
		if (adapter != null) {
			//アダプタを中断
			adapter.pause();
		}
	}

	//表示用データの読み込み
	private void loadContents(String searchText, ListType listType, SearchWay searchWay, String listTitle){
		// Storing the arguments first lets a later onReload repeat this exact request.
		this.listType = listType;
		this.searchWay = searchWay;
		this.listTitle = listTitle;
		this.searchText = searchText;

		//ListViewとTextViewを取得する。
		TextView seriesAuthorTitle = (TextView)findViewById(R.id.series_authors_title);	// 上部のタイトル
		listView = (StoreListView)findViewById(R.id.series_author_list_view);

		//リストのタイトル設定
		if(isSeriesList(this.listType)){
			seriesAuthorTitle.setText(context.getString(R.string.series_list));
		}
		else if(isAuthorList(listType)){
			seriesAuthorTitle.setText(context.getString(R.string.authors_list));
		}
		else if(isSubContentsList(listType)){
			seriesAuthorTitle.setText(context.getString(R.string.sub_contents_list_title));
		}

		//データの読み込み
		if (this.searchText != null) {
			// Series lists request a serial tag group and use searchText as the tag value;
			// sub-content lists pass the parent contentId and use listTitle as their heading; all
			// other types run a plain text search.
			if (isSeriesList(this.listType)) {
				this.contentsArrayListCreater.createList(StoreContentsArrayListCreater.ListCreateType.TAGGROUP_WITH_BULK_BUYING, 0, null,
						SLIM_CONFIG.TagGroupType.SERIAL,
						this.searchText, StoreUtils.getTagGroupComparator(SLIM_CONFIG.TagGroupType.SERIAL, null),
						contentsListCreatedListener, context.getResources().getString(R.string.several_title));
			} else if (isSubContentsList(listType)) {
				//連載系のサブコンテンツリスト
				contentsArrayListCreater.createList(StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS,
						0, null, null, this.searchText, null, contentsListCreatedListener, this.listTitle);
			} else {
				contentsArrayListCreater.createList(StoreContentsArrayListCreater.ListCreateType.SEARCH, 5,
						this.searchText, null, null, StoreConfig.defaultComparator, contentsListCreatedListener, this.searchText);
			}
		} else {
			StoreUtils.setSingleTextList(context, listView, context.getString(R.string.search_result_none));
		}

		//表示状態にする。
		this.setVisibility(VISIBLE);
	}

	/**
	 * 自分のVisibilityが変わった時に呼ばれる。
	 */
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
        // Window visibility and the view's own visibility both drive the same resume and pause
        // pair.
        if (visibility == View.VISIBLE) {
        	//表示を再開する
        	refresh();
        } else {
        	//表示を中断する
        	suspendAdapter();
        }
	}

	/**
	 * Viewの表示状態を設定するメソッド。表示の変化を感知するため、このメソッドを介して表示状態を変化させる。
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			refresh();
		} else {
			//表示を中断する
			suspendAdapter();
		}
	}

	@Override
	public final void pauseView() {
		// While a detail view is pushed, the pause goes to that child; otherwise this list is
		// refreshed rather than paused.
		if (canPopTopChild()) {
			// 詳細画面がPush状態の場合
			detailView.pauseView();
		} else {
			refresh();
		}
	}

    //メインスレッドよりスケジュールすることで、アダプションのタイミングを制御
    private void refreshLater() {
        // The Handler is bound to the thread that built this view, so update notifications run
        // notifyDataSetChanged there, after the current message.
        handler.post(new Runnable() {
            @Override
            public void run() {
            	notifyAdapterChanged();
            }
        });
    }

	//StoreCommon経由での状態通知受けを待って呼ばれる
	private	void notifyAdapterChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * リスト項目が押下されたときの処理。
	 */
    @Override
    public final void onListItemSelected(MGOnlineContentsListItem selectContent){
		// The detail view gets the same managers this list was given.
		StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
				downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
		info.contentId = selectContent.contentId;
		detailView = (ContentsDetailView) StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);

		detailView.initializeView();
		// The detail view is shown and the list adapter paused only if the push succeeds; a failed
		// push leaves the list running.
		boolean result = pushChildView(detailView);
		if (result) {
			detailView.setVisibility(View.VISIBLE);
			suspendAdapter();
		}
    }

	public final void onLightListItemSelected(MGLightContentsListItem selectContent){
    	//このクラスは使わないのでなにもしない
    }

	/**
	 * NotifyUpdateListListenerの実装
	 */
	@Override
	public final void onUpdateList() {
		refreshLater();
	}


	/**
	 * NotifyUpdateListListenerの実装(価格更新)
	 */
	@Override
	public final void onUpdatePrice(MGLightContentsListItem item) {
		refreshLater();
	}


	/**
	 * NotifyUpdateListListenerの実装
	 */
	@Override
	public final void onStartObserving() {
		startObservingContents();
	}


	/**
	 * NotifyUpdateListListenerの実装
	 */
    @Override
	public final void onStopObserving() {
    	stopObservingContents();
		// When contentIds is in the no-contents error state, no observer was registered, so it is
		// not deleted.
		if(!StoreUtils.isNoContentsError(contentIds)) { //エラーの場合オブジェクトが存在しないため処理をしない
			purchaseContentsManager.deleteObserver(storeObserver);
		}
	}

    /**
	 * NotifyUpdateListListenerの実装
	 */
	@Override
	public final boolean isDetached() {
		return detached;
	}


	/**
	 * NotifyUpdateListListenerの実装
	 * Viewをリロードする
	 */
	@Override
	public final void onReload() {
		// Because the adapter already exists, the result callback reuses it and only swaps in the
		// new contentIds.
		loadContents(searchText, listType, searchWay, listTitle);
	}


	/**
	 * このViewで使うAdapterの破棄を行う
	 */
	@Override
	public final void destroyView() {
		//アダプタを中断
		suspendAdapter();
		if (detailView != null) {
			detailView.destroyView();		//詳細を子Viewに押していた場合、その詳細Viewを破棄
		}
	}

	@Override
	protected final boolean isContentsObservable() {
		// Contents may be observed only after a list has loaded without the no-contents error.
		boolean result = !StoreUtils.isNoContentsError(contentIds);
		return result;
	}

	public final void resumeView() {
		if(this.getVisibility() != View.VISIBLE) {
			//自分が表示されていない状態の場合何もしない
			return;
		}
		refresh();
	}

	@Override
	protected final boolean hasPendingDownloads() {
		// Drives the base class's pending-download handling from the currently loaded content
		// list.
		return StoreUtils.isAnyContentsDownloadWaiting(contentIds);
	}

	@Override
	protected final void onPendingDownloadsReady() {
		//pendingリセット
		StoreUtils.setPendingDownloadItem((MGOnlineContentsListItem) null);

    	refreshLater();
	}


	/**
	 *  このView用のViewBuilder
	 */
    final static StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {

    	@Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo info) {

    		LayoutInflater inflater = (LayoutInflater)info.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// The inflated root of this layout must be a SeriesAuthorListView, or the cast fails.
    		SeriesAuthorListView view = (SeriesAuthorListView)inflater.inflate(R.layout.series_author_contents_list, null);

    		view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager,
    				info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager,
    				info.syncManager, info.coinManager);

			if(info.contentsItem != null) {
				MGOnlineContentsListItem item = info.contentsItem;
				SeriesAuthorListView.SearchWay searchWay = SeriesAuthorListView.SearchWay.CONTAINED_SEARCH;
				// The search key follows the list type: series uses the item's thumbnail text,
				// author uses its genre, sub-contents uses its contentId, and any other type gets
				// null, which shows "no result". The item name becomes listTitle, and the search
				// is always a contained search.
				view.loadContents(isSeriesList(info.listType) ? item.getThumbnailText() : isAuthorList(info.listType) ? item.getGenre() : isSubContentsList(info.listType)? item.contentId : null, info.listType, searchWay, item.getName());
			}
			else {
				// Without a contents item, the caller's search text and search way are used and no
				// list title is set.
				view.loadContents(info.searchText, info.listType, info.searchWay, null);
			}

    		return view;
    	}

    	@Override
    	public final StoreConfig.StoreScreenType getScreenType() {
    		return StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW;
    	}

    };

    private static boolean isSeriesList(ListType type) {
        return type == ListType.SERIES_LIST ||
                type == ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON;
    }

    private static boolean isAuthorList(ListType type) {
        return type == ListType.AUTHOR_LIST ||
                type == ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON;
    }

    private static boolean isSubContentsList(ListType type) {
        return type == ListType.SUBCONTENTS_LIST ;
    }

    //StoreContentsArrayListCreater用リスナ実体
    private final StoreContentsArrayListCreater.ContentsListCreatedListener contentsListCreatedListener = new StoreContentsArrayListCreater.ContentsListCreatedListener() {
    	@Override
    	public final void onContentsListCreated(StoreContentsArrayListCreater.ListCreateType listCreateType, final List<StoreListViewAdapter.ContentIdWithIndex> contentsList) {
			// Detached is checked here and again inside the posted Runnable, because the view can
			// detach between posting and running.
			if(!detached){
		    	if(contentsArrayListCreater != null) {
	    	    	// The creator is cancelled once a result arrives but stays set, so onReload
	    	    	// can still request through it.
	    	    	contentsArrayListCreater.cancel();

	    	    	//表示に必要な情報をセット
	    	        handler.post(new Runnable() {
	    	            @Override
	    	            public void run() {
	    	            	//このViewが終了していたら何もしない
	    	            	if(detached) {
	    	            		return;
	    	            	}

	    	            	// contentIds is assigned before the empty check so that observation
	    	            	// and pending-download checks see the error state too.
	    	            	contentIds = contentsList;

	    	            	if ((contentIds == null) || (contentIds.isEmpty())) {
								//エラー処理
								StoreUtils.setSingleTextList(context, listView, context.getString(R.string.search_result_none));
	    	            		return;
	    	    			}

							if (listView == null) {
								return;
							}
                            listView.setEnabled(true);
                            listView.setDividerHeight(1);

	                    	//アダプタが未だnullの場合は生成してリストビューに割り当てる
	                    	if (adapter == null) {
                                // The adapter is created only once, and taps on its rows come back
                                // to onListItemSelected.
                                adapter = new StoreListViewAdapter(context, R.layout.store_listitem, contentIds, fileManager, purchaseContentsManager);
		                    	listView.setAdapter(adapter);
                                adapter.listSelectedListener = SeriesAuthorListView.this;
								// Without storeCommon the price and look-inside listeners are not
								// attached, and observation is not started.
								if (storeCommon == null) {
									return;
								}
                                adapter.priceButtonListener = storeCommon.priceButtonListener;
								adapter.lookInsideButtonListener = storeCommon.lookInsideButtonListener;
	                    	} else {
	                    		//既にアダプタが存在する場合は、contentIdsのセットをやり直す
	    	            		listView.setAdapter(adapter);
	                    		adapter.setContentIds(contentIds);
	                    	}

							// Observation begins only after a non-empty list is bound to the
							// adapter.
							startObservingContents();
	    	            }
	    	        });

		    	}
			}
    	}


    };
}
