/*
 * Turns store navigation requests into screens: some open an activity directly, and others become
 * messages to a handler that builds a store view and swaps it into the content container. The
 * constructor wires an ExtendUriAction to a callback object. That object either starts activities
 * at once or posts a message code, with an optional request object, to SeriesScreenHandler. The
 * handler fills a BuildViewInfo from the managers held here and calls showScreen. The static
 * canShowScreen flag is shared by every instance: while a transition runs, later requests are
 * dropped until the animation ends or allowNextScreen is called.
 */
package com.talbeza.android.sh_naruto.series;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.EnqueteActivity;
import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.ShelfActivity;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;
import com.talbeza.android.sh_naruto.news.NewsPvListView;
import com.talbeza.android.sh_naruto.store.SearchSeriesListActivity;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.widget.AddAndRemoveViewCatchableFrameLayout;

/**
 * Handles screen requests for the series screen, keeping the managers every built store view needs
 * and the single store view it currently shows.
 */
public class SeriesScreenUriAction {
    /**
     * Message codes for SeriesScreenHandler. Each is a constant variable, so it can serve as a
     * case label; the values must stay distinct or two requests would share one branch.
     */
    private final int detailMessage = 1;
    private final int searchMessage = 2;
    private final int tagGroupMessage = 3;
    private final int newsListMessage = 4;
    private final int sequelMessage = 5;
    private final int seriesListMessage = 6;
    private final int authorsListMessage = 7;
    private final int searchViewMessage = 8;
    /*
     * StoreScreenを重複して生成しないようにするためのフラグ
     */
     private static boolean canShowScreen = true; 
     /**
      * Store view added by the last successful showScreen; removeCurrentView clears it, and the
      * animation listener reads it.
      */
     StoreScreenBaseView screenView = null;
     Context context; 
     private MGDatabaseManager databaseManager;
     MGPurchaseContentsManager purchaseContentsManager;
     private MGFileManager fileManager;
     private MGDownloadManager downloadManager;
     private MGDownloadServiceManager downloadServiceManager;
     private SyncManager syncManager;
     private MGTaskManager taskManager;
     private NetworkConnection networkConnection;
     private MGAccountManager accountManager;
     CoinManager coinManager;
     /**
      * Created in the constructor with the same managers and given the callback object that routes
      * each request.
      */
     ExtendUriAction uriAction = null; 
     /**
      * Container that new store views are appended to and old ones removed from.
      */
     private AddAndRemoveViewCatchableFrameLayout contentContainer = null;
     // ページ遷移アニメーション中か否かを表すフラグ. AnimationListener で管理する.
     boolean isAnimating = false;
	/**
	 * Built when the object is constructed, so it is bound to the constructing thread's Looper; a
	 * thread without a Looper would make the no-argument Handler constructor throw.
	 */
	final SeriesScreenHandler handler = new SeriesScreenHandler();

     /**
     * ハンドラ.
     * 受け取った要求に応じて各スクリーンを表示する
     */
    @SuppressLint("HandlerLeak")
    class SeriesScreenHandler extends Handler{
        /**
         * Chooses the screen type from msg.what and checks the expected msg.obj type; a message
         * whose obj has another type is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            try{
                switch(msg.what){
                // msg.obj is the virtual id, possibly an action URI passed on by
                // showLatestSubContentsDetail.
                case detailMessage:
                    if(msg.obj instanceof String){
                        StoreViewBuilder.BuildViewInfo info
                            = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager,
                                    databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                                    networkConnection, accountManager, syncManager, coinManager);
                        info.virtualId = (String)msg.obj;
                        showScreen(info, StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, -1);
                    }
                    break;
                case tagGroupMessage:
                    if(msg.obj instanceof RequestTagGroup){
                        RequestTagGroup info = (RequestTagGroup)msg.obj;
                        SLIM_CONFIG.TagGroupType tagGroup = null;
                        try {
                            // An unknown group name ends the handling here; the finally block
                            // still clears pending tag group requests.
                            tagGroup = SLIM_CONFIG.TagGroupType.parseName(info.name);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        // Tag sort orders are the default; for example the group STORE_FRONT with
                        // token "new" in any letter case uses the default sort orders instead.
                        ServerContentListLoader.SortOrder[] sortOption = StoreConfig.tagSortOrders;
                        if(tagGroup.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT) && info.token.equalsIgnoreCase("New")){
                            sortOption = StoreConfig.defaultSortOrders;
                        }
                        StoreViewBuilder.BuildViewInfo bvi = new StoreProductListView.StoreProductListViewBuildInfo(context, downloadManager, fileManager,
                                    databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                                    networkConnection, accountManager, syncManager, coinManager,
                                    new ContentListLoadingParams(tagGroup, info.token, null, sortOption));
                        // The parsed tag group doubles as the search key, and the title is passed
                        // in the work id token field.
                        bvi.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
                        bvi.searchKey = tagGroup;
                        bvi.workIdToken = info.title;
                        showScreen(bvi, StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, -1);
                    }
                    break;
                case searchMessage:
                    if(msg.obj instanceof RequestSearch){
                        RequestSearch info = (RequestSearch)msg.obj;
                        StoreViewBuilder.BuildViewInfo bvi = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager,
                                databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                                networkConnection, accountManager, syncManager, coinManager);
                        // Query and token come from showSearchResult.
                        bvi.searchKey = info.query;
                        bvi.workIdToken = info.token;
                        showScreen(bvi, StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, -1);
                    }
                    break;
                // Takes no request object; only the list type is set.
                case newsListMessage:
                    {
                        StoreViewBuilder.BuildViewInfo bvi = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, 
                                databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                                networkConnection, accountManager, syncManager, coinManager);
                        bvi.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
                        showScreen(bvi, StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, -1);
                    }
                    break;
                case sequelMessage:
                    if(msg.obj instanceof RequestSequel){
                        RequestSequel info = (RequestSequel)msg.obj;
                        StoreViewBuilder.BuildViewInfo bvi = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, 
                                databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                                networkConnection, accountManager, syncManager, coinManager);
                        // The previous contents id and token come from RequestSequel, and the sort
                        // uses the current StoreConfig key and order.
                        bvi.listCreateType = StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS;
                        bvi.prevContentsId = info.workId;
                        bvi.workIdToken = info.token;
                        bvi.sortCondition = StoreUtils.createSortCondition(StoreConfig.getSortKey(), StoreConfig.getSortOrder());
                        showScreen(bvi, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, -1);
                    }
                    break;
                case seriesListMessage:
                    {
                        StoreViewBuilder.BuildViewInfo bvi = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, 
                                databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                                networkConnection, accountManager, syncManager, coinManager);
                        showScreen(bvi, StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, -1);
                    }
                    break;
                case authorsListMessage:
                    {
                        StoreViewBuilder.BuildViewInfo bvi = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, 
                                databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                                networkConnection, accountManager, syncManager, coinManager);
                        showScreen(bvi, StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, -1);
                    }
                    break;
                case searchViewMessage:
                    {
                        StoreViewBuilder.BuildViewInfo bvi = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, 
                                databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                                networkConnection, accountManager, syncManager, coinManager);
                        // Only this screen gives an animation resource, so showScreen starts that
                        // animation on the new view instead of the slide transition.
                        showScreen(bvi, StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, R.anim.activity_open_enter);
                    }
                    break;
                }
            }finally{
                // Runs after every message, even an early return, dropping any tag group requests
                // queued meanwhile.
                this.removePendingRequests();
            }
        }
         
        /**
         * Clears queued tagGroupMessage entries only; other queued message codes stay in the
         * queue.
         */
        public final void removePendingRequests() {
            if (this.hasMessages(tagGroupMessage)) {
                this.removeMessages(tagGroupMessage);
            }
        }
         
         /**
          * Arguments of showTagList: group name to parse, token, and title.
          */
         class RequestTagGroup{
             final String name;
             final String token;
             final String title;
             RequestTagGroup(String name, String token, String title){
                 this.name = name; this.token = token; this.title = title;
             }
         }
         /**
          * workId carries the previous contents id, and token carries the virtual id, from
          * showNotifiedSequelContents.
          */
         class RequestSequel{
             final String workId;
             final String token;
             RequestSequel(String workId, String token){
                 this.workId = workId; this.token = token;
             }
         }
         class RequestSearch{
             final String query;
             final String token;
             RequestSearch(String query, String token){
                 this.query = query; this.token = token;
             }
         }
     }
	
	
	/**
	 * コンストラクタ.
	 */
	public SeriesScreenUriAction(Context context, MGPurchaseContentsManager purchaseContentsManager,
            MGDatabaseManager manager, MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager,
            MGFileManager fileManager, SyncManager syncManager, CoinManager coinManager,
            MGTaskManager taskManager, NetworkConnection networkConnection,
            MGAccountManager accountManager, AddAndRemoveViewCatchableFrameLayout contentContainer) {
        // Stores the managers for later BuildViewInfo objects, then hands them to a new
        // ExtendUriAction and installs the callbacks that route its requests.
        this.context = context;
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = manager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.fileManager = fileManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        this.taskManager = taskManager;
        this.networkConnection = networkConnection;
        this.accountManager = accountManager;
        this.contentContainer  = contentContainer;
        uriAction = new ExtendUriAction(context);

        
        uriAction.setManagers(purchaseContentsManager, manager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
        // Each callback either starts an activity from context or posts a message with zero delay,
        // so the view is built on a later pass of the handler's loop.
        uriAction.extendActionInterface = new ExtendUriAction.ExtendActionInterface(){
 
            // Always reports the request as handled.
            @Override public boolean showShelf(){
             Intent i = new Intent(context, ShelfActivity.class);
              context.startActivity(i);
              return true;
            }
            // The hint reaches SearchSeriesListActivity as the "uri_tag" extra.
            @Override public void showSearchSeriesList(final String hint) {
                Intent i = new Intent(context, SearchSeriesListActivity.class);
                i.putExtra("uri_tag", hint);
                context.startActivity(i);
            }
            // Posts a message with no request object; it reaches showScreen with an enter
            // animation resource.
            @Override public boolean showSearchTop() {
                handler.removePendingRequests();
                Message m = new Message();
                m.what = searchViewMessage;
                handler.sendMessageDelayed(m, 0);
                return true;
            }
            // Needs context to be a SeriesScreenActivity, or the cast throws; returns false after
            // going back.
            @Override public boolean showStoreTop(){
                ((SeriesScreenActivity)context).onBackPressed();
                return false;
            }
            // The param is not used; authors and series lists take no argument.
            @Override public boolean showAuthorsList(final String param){
                handler.removePendingRequests();
                Message m = new Message();
                m.what = authorsListMessage;
                handler.sendMessageDelayed(m, 0);
                return true;
            }
            @Override public boolean showSeriesList(final String param){
                handler.removePendingRequests();
                Message m = new Message();
                m.what = seriesListMessage;
                handler.sendMessageDelayed(m, 0);
                return true;
            }
            @Override public boolean showNewsList(){
                handler.removePendingRequests();
                Message m = new Message();
                m.what = newsListMessage;
                handler.sendMessageDelayed(m, 0);
                return true;
            }
            @Override public void showLatestSubContentsDetail(final String contentsId){
                // Asynchronous lookup; a null action URI is ignored, and any other result is shown
                // through showContentsDetail.
                StoreUtils.requestLatestSubContent(contentsId, purchaseContentsManager, new StoreUtils.RequestCheckLatestSubContentsListener(){
                    @Override public void onLatestContentId(final String actionUri){
                      if(null == actionUri)return;
                      showContentsDetail(actionUri);
                  }
                });
            }
			@Override
            public void showTagList(final String tagGroup, final String workIdToken, final String title) {
		        handler.removePendingRequests();
				Message m = new Message();
				m.what = tagGroupMessage;
				// The request object is an inner instance, so it is created through this handler.
				m.obj = handler.new RequestTagGroup(tagGroup, workIdToken, title);
				handler.sendMessageDelayed(m, 0);
            }
            @Override
            public void showSearchResult(final String query, final String workIdToken) {
		        handler.removePendingRequests();
				Message m = new Message();
				m.what = searchMessage;
				m.obj = handler.new RequestSearch(query, workIdToken);
				handler.sendMessageDelayed(m, 0);
            }
            // The virtual id itself is the message object, matching the String check in
            // detailMessage.
            @Override
            public void showContentsDetail(final String virtualId) {
		        handler.removePendingRequests();
		        Message m = new Message();
		        m.what = detailMessage;
		        m.obj = virtualId;
		        handler.sendMessageDelayed(m, 0);
           }
            @Override
            public void showNotifiedSequelContents(final String prevContentsId, final String virtualId) {
                handler.removePendingRequests();
                Message m = new Message();
                m.what = sequelMessage;
                m.obj = handler.new RequestSequel(prevContentsId, virtualId);
                handler.sendMessageDelayed(m, 0);
           }
        
			
			// Opens another SeriesScreenActivity, passing param under the same work id key that
			// SeriesSelectActivity uses.
			@Override
			public boolean showSeriesScreen(final String param) {
		        Intent i = new Intent(context, SeriesScreenActivity.class);
		        i.putExtra("KEY_WORK_ID_TOKEN", param);
		        context.startActivity(i);
		        return true;
			}
			@Override
			public boolean showCoinPurchase(final String param) {
				 if(null == param)return false;
				Uri   uri = Uri.parse(param);
			    // For example a URI with ?s=ca opens the free coin page when context is an
			    // Activity; any other value returns false.
			    if(uri.getQueryParameter("s").equals("ca") && (context instanceof Activity)) {
                    coinManager.openFreeCoinPage((Activity)context);
                    return true;
			    }
			    return false;
			}
			// The ad and lp_id query values are passed on as found, even when absent; a
			// non-Activity context returns false.
			@Override
			public boolean showAdLanding(final String param) {
		        if(null == param)return false;
		        Uri   uri = Uri.parse(param);
		        String value1 = uri.getQueryParameter("ad");
		        String value2 = uri.getQueryParameter("lp_id");
			    if((context instanceof Activity)) {
			            coinManager.openAdLanding((Activity)context, value1, value2);
			            return true;
			    }
				return false;
			}
			@Override
			public boolean handlePurchaseQuery(final String param) {
			    if(null == param)return false;
			    Uri uri =Uri.parse(param);
			    String query = uri.getQuery();
			    // The raw query string must contain "target_php"; the whole query string, not one
			    // parameter, goes to openTargetPage.
			    if(query == null || query.indexOf("target_php") == -1)return false;
			    if(context instanceof Activity) {
			        coinManager.openTargetPage((Activity)context, query);
			        return true;
			    }
			    return false;
			}
			// The id query parameter becomes the enqueteId extra, and isDelayLoadUri is always
			// true.
			@Override
			public boolean showEnquete(final String param) {
                if(null == param)return false;
                Uri uri =Uri.parse(param);
			    String enqueteId = uri.getQueryParameter("id");
			    Intent i = new Intent(context, EnqueteActivity.class);
			    i.putExtra("isDelayLoadUri", true);
			    i.putExtra("enqueteId", enqueteId);
				context.startActivity(i);
				return true;
			}
			@Override
			public boolean launchExternalApp(final String param) {
                if(null == param)return false;
                Uri uri =Uri.parse(param);
			    String packageName = uri.getQueryParameter("android_package");
			    // A package name is required; android_scheme is optional and is passed as the
			    // domain.
			    if(packageName == null)return false;
			    String domain = uri.getQueryParameter("android_scheme");
				ExternalAppUtils.launchAppOrMarket(context, packageName, domain);
				return true;
			}
        };
          
	}
         
     /**
      * Shows at most one new store view per transition: it claims the shared flag, drops the
      * current view, adds the new one last in the container, and animates it in. resid is an
      * animation resource, or -1 for the slide transition.
      */
     private void showScreen(StoreViewBuilder.BuildViewInfo info, StoreConfig.StoreScreenType screenType, int resid){
         boolean isCrossFade = false;
         // Checks and claims the static flag in one step, so a second request arriving before the
         // flag is released returns at once and is lost.
         if (canShowScreen) {
             canShowScreen = false;
             isCrossFade = true;
         }
         if(!isCrossFade)
         	return;
         // 現在表示されているViewを取り除く
         removeCurrentView();
         // Created only after the previous view has left the container.
         StoreScreenBaseView view =  StoreViewBuilder.getInstance().createView(screenType, info);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         params.weight = 1;
         // Appended as the last child and sized to fill the container.
         contentContainer.addView(view, contentContainer.getChildCount(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
         screenView = view;
         // アニメーション中や初期化中にビューが描画されないようにする.
         screenView.setVisibility(View.INVISIBLE);
         // Shows the view when the animation starts, and on its end clears isAnimating and
         // releases the flag so the next request can show a screen.
         final Animation.AnimationListener listener = new Animation.AnimationListener() {
             public void onAnimationStart(Animation animation) {
                 // アニメーション開始時にビュー表示.
                 if (screenView != null) {
                     screenView.setVisibility(View.VISIBLE);
                 }
                 isAnimating = true;
             }
             public void onAnimationRepeat(Animation animation) {}
             // Releasing the flag happens only here or through an outside call to allowNextScreen.
             public void onAnimationEnd(Animation animation) {
                 // アニメーション終了
                 if (screenView != null) {
                     screenView.setVisibility(View.VISIBLE);
                 }
                 isAnimating = false;
                 allowNextScreen();
             }
         };
         // Without a resource, the slide goes from child 0 to the new view: with a base child A
         // and old view S, removing S and adding N gives [A, N], so the slide runs from A to N.
         if(resid != -1){
             AnimationUtils.startAnimationRes(screenView, resid, listener);
         }else{
             AnimationUtils.slideTransition(contentContainer.getChildAt(0), screenView, 300, listener);
         }
         // Moves the new view to the top of the drawing order.
         view.bringToFront();
     }
      
     /**
      * 現在表示中のビューを取り除く.
      */
     final void removeCurrentView() {
         // Does nothing when no view was shown, for example on the first request.
         if (screenView == null) {
             return;
         }
         contentContainer.removeView(screenView);
         // Releases image views inside the removed view group after it leaves the container.
         if (screenView instanceof ViewGroup) {
             ImageViewUtil.releaseImageViews(screenView);
         }
         screenView = null;
     }
      
     /**
      * StoreScreenを表示する際の排他処理用の値をtrueにする
      */
     public static void allowNextScreen() {
         // Static, so this releases the flag for every instance, not just one.
         canShowScreen = true;
     }
	
}
