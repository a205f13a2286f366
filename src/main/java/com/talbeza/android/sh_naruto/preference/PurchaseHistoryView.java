/*
 * Shows the purchase-history screen as a FrameLayout with two working tabs: coin history, which
 * pages CoinHistory records from CoinManager, and a book list of purchased contents with a
 * download button on each row. After setManagers supplies the managers, Observers receive
 * contents-list and download notifications and turn them into ContentLvItemState values. These are
 * posted to a Handler whose messages carry the state ordinal and a HistoryItem, and handleMessage
 * finds the visible row and lets applyItemState update its widgets. The last state of each content
 * is kept in the static contentStates map, which also decides when download progress stops being
 * observed. Detail screens are stacked as extra children and removed by the back key, and
 * onDetachedFromWindow releases the managers and clears pending state.
 */
package com.talbeza.android.sh_naruto.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.coin.CoinInfoView;
import com.talbeza.android.sh_naruto.common.CoinHistory;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.ContentsListStatus.ContentsStatus;
import com.talbeza.android.sh_naruto.common.DownloadPlan;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGDownloadedContentsListItem;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo.DownloadingInfo;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo.ObserverType;
import com.talbeza.android.sh_naruto.preference.PurchaseHistoryAdapter.HistoryItem;
import com.talbeza.android.sh_naruto.store.ContentsDetailView;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.ContentsDeleteTaskBase;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_naruto.widget.ProgressListView;
import com.talbeza.android.util.AnimationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

/**
 * Serves as the item-click listener for the book list and as the paging source for the
 * coin-history ProgressListView. The inflated layout is the first child and any detail views are
 * added above it, so getChildCount() shows how deep the user has navigated.
 */
class PurchaseHistoryView extends FrameLayout implements
        AdapterView.OnItemClickListener, ProgressListView.AddListItemListener{
    /**
     * Last state applied to each row, keyed by contentId. The map is static, so every instance
     * shares it, and any instance clears it when it detaches. applyItemState writes to it after
     * each update and compares its size with the adapter count.
     */
    static final HashMap<String, ContentLvItemState> contentStates = new HashMap<String, ContentLvItemState>();

    /**
     * コイン履歴の追加状態
     */
    enum CoinHistoryAddStatus {
        /** コイン履歴が無かった */
        NO_DATA,
        /** まだコイン履歴の追加が可能 */
        CAN_BE_ADDED,
        /** すべてのコイン履歴を取得済 */
        All_ACQUIRED,
        /** 通信失敗（初回読み込み時） */
        FAILD_OFFLINE_FROM_THE_BEGINNING,
        /** 通信失敗（二回目以降の読み込み時） */
        FAILD_OFFLINE_FROM_THE_SECOND_TIME,
    }

    /**
     * 購入履歴画面のタブ
     */
    enum PurchaseHistoryViewTab{
        /** 購入コイン履歴*/
        PURCHASE_COIN_HISTORY_TAB,
        /** コインで購入した本の履歴 */
        PURCHASE_HISTORY_TAB,
        /** 定期購読履歴*/
        SUBSCRIPTION_TAB,
    }

    /**
     * 購入履歴画面のモード（通常モード、編集モード）
     */
    enum PurchaseHistoryViewMode{
        /** 通常モード */
        VIEW_MODE_NORMAL,
        /** 編集モード */
        VIEW_MODE_DELETE,
    }
    
    /**
     * Row states carried through the Handler: postItemState sends the ordinal as Message.what, so
     * the order of the constants is part of the message format and fromOrdinal maps it back.
     */
    enum ContentLvItemState{
        /** コンテンツの初期状態 */
        CONTENT_LVITEM_STATE_INIT,
        /** ダウンロード中のボタン状態 */
        CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD,
        /** ダウンロード待ち状態 */
        CONTENT_LVITEM_STATE_WAITING,
        /** ダウンロード進捗率状態 */
        CONTENT_LVITEM_STATE_INCREMENT_PROGRESS,
        /** ダウンロード完了状態 */
        CONTENT_LVITEM_STATE_FINISH_DOWNLOAD,
        /** 購読されたコンテンツが購入履歴リストに追加 */
        CONTENT_LVITEM_ADD_ITEM,
        /** 購読されたコンテンツが購入履歴リストから削除 */
        CONTENT_LVITEM_REMOVE_ITEM,
        /** 更新コンテンツが発見された状態 */
        CONTENT_LVITEM_FIND_UPDATE,
        ;
        /**
         * Searches values() one by one. An ordinal with no matching constant, such as 99, falls
         * back to CONTENT_LVITEM_STATE_INIT, while 1 yields
         * CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD.
         */
        public static ContentLvItemState fromOrdinal(int ordinal){
            for(ContentLvItemState state : values()){
                if(state.ordinal() == ordinal){
                    return state;
                }
            }
            return CONTENT_LVITEM_STATE_INIT;
        }
    }

    /**
     * Tab currently shown. selectTab sets it, and updateTitleBar reads it to decide whether the
     * edit and delete buttons appear.
     */
    private PurchaseHistoryViewTab mTab = PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB;
    private ProgressListView coinHistoryListView = null;
    PurchaseCoinHistoryAdapter coinHistoryAdapter = null;
    private ListView mListView = null;
    private SubscriptionAdapter mSubscriptionAdapter = null;
    private CustomProgressBarLayout mTitleProgress = null;
    private ListView mListView1 = null;
    /**
     * Set by setManagers and nulled on detach; the observers and connectionNotifyListener copy it
     * only after isReleased() has been checked under mLock.
     */
    MGPurchaseContentsManager mPurchaseContentsManager;
    PurchaseHistoryAdapter mListAdapter;
    private MGDatabaseManager mDatabaseManager;
    private MGFileManager mFileManager;
    MGDownloadServiceManager mDownloadServiceManager;
    private TextView mErrorText = null;
    CustomProgressBarLayout coinHistoryTitleProgress = null;
    private CustomProgressBarLayout subscriptionTitleProgress = null;
    private View mContentView = null;
    /**
     * Guards the release done in onDetachedFromWindow against observer and connection callbacks,
     * which copy mListAdapter and the managers inside it before using them.
     */
    private final Object mLock = new Object();
    StoreViewBuilder.BuildViewInfo mBuildViewInfo = null;
    /**
     * Normal or delete mode. It changes only through setMode, once the adapter accepts the change,
     * and it drives the title bar and back-key handling.
     */
    PurchaseHistoryViewMode mode = PurchaseHistoryViewMode.VIEW_MODE_NORMAL;
    private TextView titleText = null;
    private Button editButton = null;
    private Button deleteButton = null;

    private TextView coinHistoryText = null;
    private TextView purchaseHistoryText = null;

    private SyncManager syncManager;
    private CoinManager coinManager;

    /**
     * Button text sizes in sp, worked out once in initView from dimension resources and passed to
     * setTextSize in applyItemState.
     */
    int finishDownloadTextSize = 0;
    int downloadTextSize = 0;
    int downloadingTextSize = 0;

    private int offset = 0;
    private boolean detached = false;
    /**
     * Cursor for coin-history paging: null on the first request, then the id of the last
     * CoinHistory in the adapter after each successful page.
     */
    Integer nextCoinHistoryId = null;
    /**
     * Starts as CAN_BE_ADDED so the first paging request is allowed. initCoinHistory switches it
     * to the first-load failure state when the device starts offline.
     */
    CoinHistoryAddStatus coinHistoryAddStatus = CoinHistoryAddStatus.CAN_BE_ADDED;

    private final Runnable noopRunnable = new Runnable(){
        public void run(){
        }
    };

    /** 取得したコンテンツリストから購入履歴リストを作り直す */
    private final MGContentsManager.ContentsListOperationRunner contentsListOperationRunner =
        new MGContentsManager.ContentsListOperationRunner(){

        /**
         * このアプリで購入／定期購読したコンテンツを購入履歴リストに表示する
         */
        @Override
        public final int run(List<MGOnlineContentsListItem> tmpList){
            // Drops bundled items so only contents bought or subscribed in this app reach the
            // adapter; the incoming list itself is not modified.
            List<MGOnlineContentsListItem> copiedList = new ArrayList<MGOnlineContentsListItem>();
            for(MGOnlineContentsListItem item : tmpList){
                if(!item.bundled){
                    copiedList.add(item);
                }
            }
            // Builds a fresh adapter from the filtered items and returns 0 as the runner's result.
            return rebuildAdapter(copiedList);
        }
    };

    /**
     * コンテンツリストの更新通知を受け取るObserver。
     */
    private final java.util.Observer mContentsObserver = new java.util.Observer(){
        /** Observer の実装 */
        public void update(Observable observable, Object data){
            // data is cast to ObserverNotificationInfo, and its observerType selects which branch
            // below runs.
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
            PurchaseHistoryAdapter adapter;
            MGPurchaseContentsManager purchaseContentsManager;
            CustomProgressBarLayout titleProgress;
            CustomProgressBarLayout subscriptionTitleProgress;
            // Copies the fields under mLock and returns if detach has already run, so the rest
            // works on local references even if a release happens afterwards.
            synchronized(mLock){
                if(isReleased()){
                    return;
                }
                purchaseContentsManager = mPurchaseContentsManager;
                adapter = mListAdapter;
                titleProgress = mTitleProgress;
                subscriptionTitleProgress = PurchaseHistoryView.this.subscriptionTitleProgress;
            }
            // Status change for one content. contentItem is looked up only when the adapter
            // already holds the id, so contentItem != null in the later branch means item is
            // non-null.
            if( notificationInfo.observerType == ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER ){
                if(adapter == null){
                    Log.w("PUBLIS" ,"PurchaseHistoryView :mListAdapter is null");
                    return;
                }
                String contentId = notificationInfo.contentsStatusInfo.contentsId;
                HistoryItem item = adapter.findItem(contentId);
                MGOnlineContentsListItem contentItem = null;
                if(item != null){
                    contentItem =  MGPurchaseContentsManager.getOnlineItem(item.contentId);
                }
                // Covers the downloading and purchased-not-downloaded statuses, plus any content
                // not yet found in the purchase manager. A listed item that is downloading does
                // nothing here, because its progress arrives through downloadingObserver.
                if((notificationInfo.contentsStatusInfo.status == ContentsStatus.CONTENTS_DOWNLOADING
                        || notificationInfo.contentsStatusInfo.status == ContentsStatus.PURCHASED_AND_NODOWNLOADED)
                        || contentItem == null){
                    if(contentItem == null){
                        contentItem = MGContentsManager.getOnlineItem(contentId);
                        // Falls back to the general contents list. Only a purchased item with an
                        // expiry date and no parent id is posted, and since it has no row yet,
                        // applyItemState adds it to the list.
                        if (contentItem != null && contentItem.isPurchased() && contentItem.getExpireDate() != null && !contentItem.hasParentId()){
                            //定期購読開始イベント（親IDがない購読コンテンツ）を受けて購読管理リストに追加
                            HistoryItem addItem = new HistoryItem(contentId, "PARENT_ID_NONE");
                            postItemState(addItem, ContentLvItemState.CONTENT_LVITEM_ADD_ITEM);
                        }
                    }
                    else if(notificationInfo.contentsStatusInfo.status == ContentsStatus.PURCHASED_AND_NODOWNLOADED){
                        // A listed item that became purchased but not downloaded gets its button
                        // state recomputed, for example back to the download button.
                        postItemState(item, computeItemState(contentItem));
                    }
                }
                else if(contentItem != null){
                    // Any other status on a listed item posts the computed state. The exception is
                    // losing the purchase: that becomes CONTENT_LVITEM_REMOVE_ITEM unless the item
                    // is still purchased with an expiry date.
                    ContentLvItemState state = computeItemState(contentItem);
                    if(notificationInfo.contentsStatusInfo.status ==
                            ContentsStatus.NOPURCHASED_NODOWNLOADED){
                        if(!(contentItem.isPurchased() && contentItem.getExpireDate() != null)){
                            state = ContentLvItemState.CONTENT_LVITEM_REMOVE_ITEM;
                        }
                    }
                    postItemState(item, state);
                }
            } else if( notificationInfo.observerType == ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER ){
                // A completed list rebuilds the adapter through contentsListOperationRunner, while
                // a running fetch only shows the title progress. A notification with neither flag
                // changes nothing.
                if( notificationInfo.contentsListReceivedInfo.complete ){
                    /**
                     * コンテンツリスト取得完了
                     */
                    MGPurchaseContentsManager.runContentsListOperation(contentsListOperationRunner);
                    // ダウンロードプログレス非表示
                    titleProgress.setVisibility(View.INVISIBLE);
                }else if( notificationInfo.contentsListReceivedInfo.running ){
                    /**
                     * コンテンツリスト取得開始
                     */
                    // ダウンロードプログレス表示
                    titleProgress.setVisibility(View.VISIBLE);

                }
            }

        }
    };

    // ダウンロードボタン押下時処理
    final View.OnClickListener  downloadClickListener = new View.OnClickListener(){
        // Clicks come from the row buttons wired in rebuildAdapter's onGetView, whose tag holds
        // that row's HistoryItem.
        public void onClick(final View view){
            Button btn = (Button)view;
            // A disabled button is ignored. The button stays disabled until applyItemState
            // re-enables it for the INIT or FIND_UPDATE state, or until the update dialog returns.
            if(!btn.isEnabled()){
                return;
            }
            // 再度の制覇ダウンロード要求を防ぐためタップしたボタンの選択状態を無効に
            btn.setEnabled(false);
            final HistoryItem historyItem = (HistoryItem)view.getTag();
            final MGOnlineContentsListItem item = MGPurchaseContentsManager.getOnlineItem(historyItem.contentId);
            if(item == null){
                Log.w("PUBLIS" ,"PurchaseHistoryView :item is null");
                return;
            }
            // Runs StoreUtils.startDownload through the handler. Only a true result posts
            // CONTENT_LVITEM_STATE_FINISH_DOWNLOAD for this row; intermediate progress comes from
            // the observers.
            final Runnable startDownload = new Runnable() {
                @Override
                public void run() {
                    // ダウンロード開始
                    boolean result = StoreUtils.startDownload(getContext(), item, mPurchaseContentsManager,
                            mDatabaseManager, syncManager, connectionNotifyListener,
                            new DownloadPlan(item.isComicOrMagazine(), item.isFreeBundled(), MGContentsManager.isPagedContents(item.contentId), false),
                            false, false, mFileManager, null, true, true, MGPurchaseContentsManager.PurchaseProcess.NORMAL);
                    if (result) {
                        handler.sendMessage(handler.obtainMessage(
                                ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD.ordinal(), historyItem));
                    }
                }
            };
            // 端末内の更新コンテンツ取得の警告ダイアログ表示
            final View btnView = view;
            ContentLvItemState state = computeItemState(item);
            String warningConfirm = mDatabaseManager.getStringPreference(
                    "CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED");
            // The warning dialog appears only when the item has an update and the preference has
            // never been stored. Once any value is stored, this check passes and every download
            // starts at once.
            if(warningConfirm != null || state != ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE){
                handler.post(startDownload);
            }else{
                handler.post(new Runnable(){
                    public void run(){
                        MGDialogManager.buildTwinBtnDialog(getContext(),
                                getResources().getString(R.string.contents_update_waring),
                                getResources().getString(R.string.reader_ok),
                                getResources().getString(R.string.reader_cancel),
                                true,
                                true,
                                new MGDialogManager.TwinBtnAlertDlgListenerWithCancel(){
                                    @Override
                                    public final void onResult(boolean result){
                                        //最初に無効にしていたボタンを有効へ戻す
                                        Button button = (Button)btnView;
                                        button.setEnabled(true);
                                        // Both cancel and the negative button arrive here as
                                        // false, so the preference stays unset and the warning
                                        // returns on the next update download.
                                        if(!result){
                                            return;
                                        }
                                        // Consent is recorded before the download is posted, so
                                        // later update downloads skip the dialog.
                                        mDatabaseManager.putStringPreference(
                                                "CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED",
                                                "true");
                                        handler.post(startDownload);
                                    }
                                    @Override
                                    public final void onCancel(){
                                        onResult(false);
                                    }
                                });
                    }
                });
            }
        }
    };

    // 編集ボタン押下時処理
    private final View.OnClickListener editClickListener = new View.OnClickListener(){
        // Switches to delete mode without animation; setMode does nothing if the adapter refuses
        // the change.
        public void onClick(View view){
            setMode(PurchaseHistoryViewMode.VIEW_MODE_DELETE,false);
        }
    };

    // 編集モードOFFボタン押下時処理
    private final View.OnClickListener  normalModeClickListener = new View.OnClickListener(){
        public void onClick(View view){
            // Leaves delete mode with animation. The delete button in the title bar serves as the
            // way out of edit mode.
            setMode(PurchaseHistoryViewMode.VIEW_MODE_NORMAL,true);
        }
    };
    
    // チェックボタン押下時処理
    private final View.OnClickListener checkClickListener = new View.OnClickListener(){
        public void onClick(View view){
            // The tapped check image carries its content id, and membership in adapter.selectedIds
            // decides the toggle while the image is switched to match. For example, tapping an
            // unchecked row adds its id and shows history_purchase_ic_check.
            PurchaseHistoryAdapter adapter = mListAdapter;
            ImageView viewCheck = (ImageView)view;
            String contentId = PurchaseHistoryAdapter.getHistoryItemId(viewCheck);
            if(adapter.isChecked(viewCheck)){
                viewCheck.setImageResource(R.drawable.option_shelf_chk);
                adapter.selectedIds.remove(contentId);
            }else{
                viewCheck.setImageResource(R.drawable.history_purchase_ic_check);
                adapter.selectedIds.add(contentId);
            }
        }
    };

    private final MGTaskManager.ConnectionNotifyListener connectionNotifyListener =
        new MGTaskManager.ConnectionNotifyListener(){
            @Override
            public final boolean onNotify(int notifyCode,
                                          int result,
                                          String contentsId,
                                          MGLightContentsListItem contentsListItem,
                                          List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents){
                // Uses the same snapshot-under-lock pattern as the observers and returns false
                // once the view is released.
                PurchaseHistoryAdapter adapter;
                synchronized (mLock) {
                    if (isReleased()) {
                        return false;
                    }
                    adapter = mListAdapter;
                }
                // Returns false for contents not in the list, not known to the purchase manager,
                // or that are comics or magazines.
                HistoryItem item = adapter.findItem(contentsId);
                if (item == null) {
                    return false;
                }
                final MGOnlineContentsListItem contentItem = MGPurchaseContentsManager.getOnlineItem(item.contentId);
                if (contentItem == null) {
                    return false;
                }
                if (contentItem.isComicOrMagazine()) {
                    return false;
                }
                // Result -11 shows the retry dialog and returns true; 0 returns false; any other
                // code returns true without a dialog.
                switch(result){
                    case -11:
                        // 再接続時にダウンロードをやり直す旨を表示
                        showRetryDialog();
                        break;
                    case 0:
                        // ダイアログ表示の必要なし
                        return false;
                    default:
                        break;
                }
                return true;
            }
    };

    // ダウンロードステータス
    final Observer  downloadingObserver = new Observer(){
        // Registered by applyItemState when a row enters a waiting or downloading state. Each
        // notification for a listed content whose status is still CONTENTS_DOWNLOADING posts an
        // INCREMENT_PROGRESS update.
        public void update(Observable observable, Object data){
            PurchaseHistoryAdapter adapter = null;
            synchronized(mLock){
                if (isReleased()) {
                    return;
                }
                adapter = mListAdapter;
            }
            DownloadingInfo downloadingInfo = ((ObserverNotificationInfo)data).downloadingInfo;
            // Notifications that carry no downloadingInfo are ignored.
            if (downloadingInfo == null) {
                return;
            }
            HistoryItem item = adapter.findItem(downloadingInfo.contentsId);
            if (item == null) {
                return;
            }
            MGOnlineContentsListItem contentItem = MGPurchaseContentsManager.getOnlineItem(item.contentId);
            if (contentItem == null) {
                return;
            }
            if (contentItem.getStatus() == ContentsStatus.CONTENTS_DOWNLOADING) {
                postItemState(item, ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS);
            }
        }
    };

    /**
     * Every row update lands here: what is a ContentLvItemState ordinal and obj is the
     * HistoryItem, both set by postItemState or by the download runnable.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            HistoryItem item = (HistoryItem)msg.obj;
            // 行オブジェクトを取得
            int index = mListAdapter.indexOfItem(item);
            View rowView = null;
            // Converts the adapter position to a child index; for example, index 12 with first
            // visible 10 gives child 2. A row scrolled out of view gives a null child, so
            // applyItemState only records the state or adds the item, and onGetView restores the
            // row later.
            if (index >= 0) {
                int firstVisiblePosition = mListView1.getFirstVisiblePosition();
                View viewAtPosition = mListView1.getChildAt(index - firstVisiblePosition);
                rowView = viewAtPosition;
            }

            applyItemState(rowView, item, ContentLvItemState.fromOrdinal(msg.what));
        }
    };

    /** コンストラクタ */
    public PurchaseHistoryView(Context context){
        super(context);
        initView(context);
    }

    /** コンストラクタ */
    public PurchaseHistoryView(Context context, AttributeSet attrs){
        super(context, attrs);
        initView(context);
    }

    /** コンストラクタ */
    public PurchaseHistoryView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Inflates the layout, looks up every view, and then initialises the tabs. mContentView and
     * all tab fields must be assigned before initCoinHistory and selectTab run, because both read
     * them.
     */
    private void initView(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewRoot = inflater.inflate(R.layout.purchase_history_view, null);
        addView(viewRoot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // DimensionをSPに変換
        Resources res = context.getResources();
        float dimen = res.getDimension(R.dimen.purchase_history_text_size_btn_finish_download);
        // Dimensions come back in pixels; dividing by scaledDensity gives sp, and intValue
        // truncates. For example, 27px at scaledDensity 2.0 gives 13.5 and then 13.
        finishDownloadTextSize = Float.valueOf(dimen / dm.scaledDensity).intValue();

        dimen = res.getDimension(R.dimen.purchase_history_text_size_btn_download);
        downloadTextSize = Float.valueOf(dimen / dm.scaledDensity).intValue();

        dimen = res.getDimension(R.dimen.purchase_history_text_size_btn_downloading);
        downloadingTextSize = Float.valueOf(dimen / dm.scaledDensity).intValue();

        mContentView = viewRoot;
        final View backButton = viewRoot.findViewById(R.id.purchase_history_back_button);
        // The back button finishes the host, so getContext() must be an Activity.
        backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                ((Activity)getContext()).finish();
            }

        });
        mTitleProgress = (CustomProgressBarLayout)viewRoot.findViewById(R.id.purchase_history_title_progress);
        mListView1 = (ListView)viewRoot.findViewById(R.id.purchase_history_list);
        // The list starts visible with the error text hidden; showError flips them once
        // rebuildAdapter knows whether any content exists.
        mListView1.setVisibility(View.VISIBLE);
        disableFastScroll(mListView1);
        mErrorText = (TextView)viewRoot.findViewById(R.id.purchase_history_error_text);
        mErrorText.setVisibility(View.GONE);

        titleText = (TextView)viewRoot.findViewById(R.id.purchase_history_title);
        editButton = (Button)viewRoot.findViewById(R.id.purchase_history_top_btn_edit);
        // Edit and delete start hidden; updateTitleBar shows one of them, and only on the book
        // tab.
        editButton.setVisibility(View.GONE);
        deleteButton = (Button)viewRoot.findViewById(R.id.purchase_history_top_btn_delete);
        deleteButton.setVisibility(View.GONE);

        coinHistoryTabContent = viewRoot.findViewById(R.id.purchase_coin_history_tabcontent);
        coinHistoryLineTabSelected = viewRoot.findViewById(R.id.purchase_coin_history_linetab_seleted);
        coinHistoryTab = viewRoot.findViewById(R.id.purchase_coin_history_tab);

        purchaseHistoryLineTabSelected
                = viewRoot.findViewById(R.id.purchase_history_linetab_seleted);

        subscriptionTabContent = viewRoot.findViewById(R.id.purchase_history_subscription_tabcontent);
        subscriptionLineTabSelected = viewRoot.findViewById(R.id.subscription_linetab_seleted);
        purchaseHistoryTab = viewRoot.findViewById(R.id.purchase_history_tab);

        purchaseHistoryText = (TextView)viewRoot.findViewById(R.id.purchase_history_text);
        coinHistoryText = (TextView)mContentView.findViewById(R.id.purchase_coin_history_text);
        subscriptionTab = viewRoot.findViewById(R.id.subscription_tab);
        purchaseHistoryTabContent = viewRoot.findViewById(R.id.purchase_history_tabcontent);

        // コイン購入履歴のタブを初期化する
        initCoinHistory(context);
        // 定期購読タブを非表示にする
        hideSubscriptionTab();
        // 本の購入履歴タブ初期化
        purchaseHistoryTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB);
            }
        });

        // コイン購入履歴タブを選択
        selectTab(PurchaseHistoryViewTab.PURCHASE_COIN_HISTORY_TAB);

        // Edit enters delete mode and the delete button leaves it. Both go through setMode, which
        // dereferences mListAdapter, so they need rebuildAdapter to have run.
        editButton.setOnClickListener(editClickListener);
        deleteButton.setOnClickListener(normalModeClickListener);

        AnalyticsConfig.getGaQueryParam("coin_purchase_history");
    }

    /**
     * Tab headers, selection bars and tab contents that selectTab toggles; all are assigned in
     * initView before first use.
     */
    private View coinHistoryTabContent, coinHistoryTab, coinHistoryLineTabSelected,
            purchaseHistoryLineTabSelected,subscriptionLineTabSelected,
            purchaseHistoryTabContent, purchaseHistoryTab, subscriptionTab, subscriptionTabContent;
    private CoinInfoView coinInfoView;
    private TextView offlineErrorText, coinHistoryErrorText;




    /**
     * Logs and returns for a null list; otherwise turns off the fast-scroll thumb.
     */
    private static void disableFastScroll(ListView listView){
        if((listView == null)
                || !(listView instanceof AbsListView)){
            Log.e("PUBLIS" ,"PurchaseHistoryView :disableFastScrollOf listView is not expected one.");
            return;
        }
        listView.setFastScrollEnabled(false);
    }

    /**
     * Wires up the coin-history tab. This view becomes the ProgressListView's AddListItemListener,
     * so the list calls requestAddListItem whenever it needs more rows.
     */
    private void initCoinHistory(Context context){
        // Without inflated content, the coin tab and its header are hidden and nothing else is set
        // up.
        if(mContentView == null){
            coinHistoryTabContent.setVisibility(View.GONE);
            coinHistoryTab.setVisibility(View.GONE);
            return;
        }

        coinHistoryTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(PurchaseHistoryViewTab.PURCHASE_COIN_HISTORY_TAB);
            }
        });

        coinHistoryListView = (ProgressListView)mContentView.findViewById(R.id.purchase_coin_history_list);
        coinInfoView = (CoinInfoView)mContentView.findViewById(R.id.coin_balance_view);
        coinHistoryListView.setErrorMessageForFailToAddItem(getResources().getString(R.string.connect_error_msg));
        coinHistoryListView.setAddListItemListener(this);
        coinHistoryListView.setUseFooterProgressBar(false);

        coinHistoryTitleProgress = (CustomProgressBarLayout)
                mContentView.findViewById(R.id.purchase_coim_history_title_progress);
        coinHistoryTitleProgress.setVisibility(View.INVISIBLE);

        coinHistoryErrorText = (TextView)
                mContentView.findViewById(R.id.purchase_coin_history_error_text);

        offlineErrorText = (TextView)
                mContentView.findViewById(R.id.coin_purchase_history_offline_error_text);

        // 購入コイン履歴のエラーにかかわるステータスの初期化
        if(MGConnectionManager.isOffline()){
            // Starting offline marks the first load as failed, which shows the offline text
            // instead of the list. isNecessaryToAddListItem still returns true for this state, so
            // a later request can retry.
            coinHistoryAddStatus =  CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_BEGINNING;
        }
        updateCoinHistoryVisibility();

        // The adapter is attached last, after the visibility for the starting status has been
        // applied.
        coinHistoryAdapter = new PurchaseCoinHistoryAdapter(context);
        coinHistoryListView.setAdapter(coinHistoryAdapter);
    }

    /**
     * initView always calls this, so the subscription header never shows, although selectTab can
     * still show its content for SUBSCRIPTION_TAB.
     */
    private void hideSubscriptionTab(){
        subscriptionTabContent.setVisibility(View.GONE);
        subscriptionTab.setVisibility(View.GONE);
    }

    // 購入履歴、コイン購入履歴、定期購読のタブ切替
    private void selectTab(PurchaseHistoryViewTab tab){
        // Each branch shows one tab content, highlights its selection bar and requests focus on
        // it. The coin and book branches also swap the selected state and text colours of those
        // two headers.
        if(tab == PurchaseHistoryViewTab.PURCHASE_COIN_HISTORY_TAB){
            coinHistoryTabContent.setVisibility(View.VISIBLE);
            subscriptionTabContent.setVisibility(View.GONE);
            purchaseHistoryTabContent.setVisibility(View.GONE);

            coinHistoryLineTabSelected
                    .setBackgroundResource(R.color.purchase_history_selected_tab_bar_color);
            subscriptionLineTabSelected
                    .setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            purchaseHistoryLineTabSelected
                    .setBackgroundResource(R.color.purchase_history_tab_bar_base_color);

            coinHistoryTabContent.requestFocus();

            purchaseHistoryTab.setSelected(false);
            coinHistoryTab.setSelected(true);

            purchaseHistoryText.setTextColor(
                    getResources().getColor(R.color.text_color_blue));
            coinHistoryText.setTextColor(
                    getResources().getColor(R.color.white));

        } else if (tab == PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB) {
            coinHistoryTabContent.setVisibility(View.GONE);
            subscriptionTabContent.setVisibility(View.GONE);
            purchaseHistoryTabContent.setVisibility(View.VISIBLE);

            coinHistoryLineTabSelected.setBackgroundResource(
                    R.color.purchase_history_tab_bar_base_color);
            subscriptionLineTabSelected
                    .setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            purchaseHistoryLineTabSelected
                    .setBackgroundResource(R.color.purchase_history_selected_tab_bar_color);

            purchaseHistoryTabContent.requestFocus();

            purchaseHistoryTab.setSelected(true);
            coinHistoryTab.setSelected(false);

            purchaseHistoryText.setTextColor(
                    getResources().getColor(R.color.white));
            coinHistoryText.setTextColor(
                    getResources().getColor(R.color.text_color_blue));
        }else{
            // Any other tab shows the subscription content, leaving the header selection and text
            // colours unchanged.
            coinHistoryTabContent.setVisibility(View.GONE);
            subscriptionTabContent.setVisibility(View.VISIBLE);
            purchaseHistoryTabContent.setVisibility(View.GONE);

            coinHistoryLineTabSelected.setBackgroundResource(
                    R.color.purchase_history_tab_bar_base_color);
            subscriptionLineTabSelected.setBackgroundResource(
                    R.color.purchase_history_selected_tab_bar_color);
            purchaseHistoryLineTabSelected.setBackgroundResource(
                    R.color.purchase_history_tab_bar_base_color);

            subscriptionTabContent.requestFocus();
        }
        // The title bar follows the new tab, because the edit and delete buttons exist only on the
        // book tab.
        mTab = tab;
        updateTitleBar();
    }

    //　モード変更
    final void setMode(PurchaseHistoryViewMode mode, boolean isStartAnimation){
        // Requires mListAdapter from rebuildAdapter. The mode field, title bar and list refresh
        // change only when setViewMode reports that the change was applied.
        if(this.mListAdapter.setViewMode(mode, isStartAnimation)){
            this.mode = mode;
            updateTitleBar();
            this.mListAdapter.notifyDataSetChanged();
        }
    }
    
    // タイトルの更新
    private void updateTitleBar(){
        // Outside the book tab, both buttons are hidden whatever the mode. On the book tab, normal
        // mode offers edit, and delete mode offers the exit button together with the selection
        // title.
        if(mTab != PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB){
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            titleText.setText(R.string.purchase_history_title);
        }else{
            switch(mode){
                case VIEW_MODE_NORMAL:
                    editButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                    titleText.setText(R.string.purchase_history_title);
                    break;

                case VIEW_MODE_DELETE:
                    editButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.purchase_history_select_item);
                    break;
                default:
                    Log.e("PUBLIS" ,"PurchaseHistoryView :updateTitleBar mMode unknown");
                    break;
            }
        }
    }

    /**
     * MGPurchaseContentsManager及びMGDatabaseManagerを設定する。
     * この情報はView内部で使用します。
     */
    public final void setManagers(MGPurchaseContentsManager purchaseContentsManager,
                                  MGDatabaseManager dbMgr,
                                  MGFileManager fileMgr,
                                  MGDownloadServiceManager downloadServiceManager,
                                  SyncManager syncManager,
                                  CoinManager coinManager){
        if(purchaseContentsManager == null
                || dbMgr == null
                || fileMgr == null
                || downloadServiceManager == null
                || coinManager == null){
            new NullPointerException("PurchaseHistoryView :setManager()");
        }
        // These managers feed the download, state and deletion code, and they stay set until
        // onDetachedFromWindow nulls them.
        this.mPurchaseContentsManager = purchaseContentsManager;
        this.mDatabaseManager = dbMgr;
        this.mFileManager = fileMgr;
        this.mDownloadServiceManager = downloadServiceManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        // Registering first lets list-completion notifications reach mContentsObserver. If an
        // update is already running, only the progress is shown and the rebuild waits for that
        // notification; otherwise the current list is used straight away.
        this.mPurchaseContentsManager.addObserver(mContentsObserver);

        if(!this.mPurchaseContentsManager.isUpdatingContents()){
        	MGPurchaseContentsManager.runContentsListOperation(contentsListOperationRunner);
        }else{
        	mTitleProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isNecessaryToAddListItem() {
        return (coinHistoryAddStatus == CoinHistoryAddStatus.CAN_BE_ADDED
                || coinHistoryAddStatus == CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_BEGINNING
                || coinHistoryAddStatus == CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_SECOND_TIME);
    }

    @Override
    public void onDetachedFromWindow(){

        // Runs under mLock, so callbacks that check isReleased() under the same lock never read
        // half-cleared fields.
        synchronized (mLock) {
            detached = true;

            handler.removeCallbacks(noopRunnable);
            // Unregisters from both managers before dropping them. Both are dereferenced here, so
            // setManagers must have run.
            mPurchaseContentsManager.deleteObserver(mContentsObserver);
            mPurchaseContentsManager = null;
            mDownloadServiceManager.deleteObserver(downloadingObserver);
            mDownloadServiceManager = null;

            // Cuts the adapter's links back to this view and its listeners.
            if (mListAdapter != null) {
                mListAdapter.listener = null;
                mListAdapter.clickListener = null;
                mListAdapter.parentView = null;
                mListAdapter = null;
            }

            mDatabaseManager = null;
            mFileManager = null;
            mTitleProgress = null;
            mListView1 = null;
            // Nulling mContentView is what makes isReleased() return true.
            mContentView = null;
            mErrorText = null;
            // Clears the shared map and every queued state message, one message code per
            // ContentLvItemState ordinal, so handleMessage never runs against the nulled list and
            // adapter.
            contentStates.clear();
            for (ContentLvItemState state:ContentLvItemState.values()) {
                handler.removeMessages(state.ordinal());
            }
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility){
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * 詳細画面が表示されている場合、閉じる。
     */
    public final void closeDetailView(){
        // Only the topmost child is checked, because detail views are stacked above the inflated
        // content.
        View topView = getChildAt(getChildCount()-1);
        if (topView instanceof ContentsDetailView) {
            ((ContentsDetailView) topView).closeDetail();
        }
    }

    /**
     * リスト内のコンテンツをクリックしたときの処理(コンテンツ詳細画面に遷移)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        /**
         * 選択したitemのcontentIdから対応するMGOnlineContentsListItemを取得して、
         * 各種プロパティを詳細画面に渡せるようにする。
         */
        HistoryItem historyItem = (HistoryItem)mListAdapter.getItem(position);
        if(historyItem == null){
            return;
        }

        // 詳細画面がすでに出ている場合無視
        View topView = getChildAt(getChildCount()-1);
        // A detail view already on top means an earlier tap is still showing, so no second one is
        // stacked.
        if (topView instanceof ContentsDetailView) {
            return;
        }

        // Reuses the shared mBuildViewInfo and changes only its contentId. The field must be
        // non-null before any row is clicked.
        mBuildViewInfo.contentId = historyItem.contentId;
        StoreScreenBaseView storeView =
                StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW,
                        mBuildViewInfo);
        // The detail view becomes a new top child, which isBackKeyNeeded later counts.
        addView(storeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        //スライドアニメーション開始。
        AnimationUtils.slideAndHide(mContentView, storeView);
    }

    /**
     * 画面遷移をする必要があるか判定する。
     * @return 画面遷移が必要ならtrue。そうでないならfalse。
     */
    public final boolean isBackKeyNeeded(){
        // In normal mode the back key is consumed only when something sits above the content, for
        // example two children. In delete mode it is always consumed, so that mode can be left.
        switch(mode){
            case VIEW_MODE_NORMAL:
                /*
                 * 購読履歴一覧に戻る必要があるか判定する。
                 * (一覧に戻る必要がある／子Viewがひとつより多ければtrue)
                 */
                if(getChildCount() > 1){
                    return true;
                }else{
                    return false;
                }
            case VIEW_MODE_DELETE:
                return true;

            default:
                Log.e("PUBLIS" ,"PurchaseHistoryView :checkBackKeyNeededByMode mode unknown");
                return false;
        }
    }

    /**
     * BackKeyが押されたときに呼び出される。
     * 現在表示されている画面に応じた処理を実行する。
     */
    public final boolean onBackKey(){
        return handleBackKeyByMode(mode);
    }

    /**
     * @param mode 現在の表示モード
     * @return 遷移元に戻る/もしくはモード変更。バックキーイベント処理完了。
     */
    private boolean handleBackKeyByMode(PurchaseHistoryViewMode mode){
        // Returns false, leaving the back key to the host, when only the base content is shown in
        // normal mode.
        if(!isBackKeyNeeded()){
            return false;
        }

        switch(mode){
            case VIEW_MODE_NORMAL:
                View topView = getChildAt(getChildCount()-1);
                if (topView instanceof ContentsDetailView) {
                    // A detail view with inner screens of its own pops one of those first and
                    // stays on top.
                    if (((ContentsDetailView) topView).popChildView()) {
                        return true;
                    }
                }

                /* 最前面の子Viewを取り除き、一つ前のViewを表示する */
                View oldView = getChildAt(getChildCount()-1);
                AnimationUtils.resetAnimation(oldView);
                removeViewAt(getChildCount()-1);

                View prevView = getChildAt(getChildCount() - 1);
                AnimationUtils.resetAnimation(prevView);
                prevView.setVisibility(View.VISIBLE);
                prevView.bringToFront();

                return true;

            case VIEW_MODE_DELETE:
                // Delete mode is left without animation, and the back key counts as handled.
                setMode(PurchaseHistoryViewMode.VIEW_MODE_NORMAL, false);
                return true;

            default:
                Log.e("PUBLIS" ,"PurchaseHistoryView :onBackKeyByMode mode unknown");
                return false;
        }
    }

    /**
     * 表示するメッセージを設定する
     *
     * @param isError trueならエラーテキストを表示し、リストを隠す
     */
    private void showError(boolean isError){
        // Switches between the list and the empty-list text; both views must still be set, so this
        // is not for use after detach.
        if(isError){
            mListView1.setVisibility(View.GONE);
            mErrorText.setVisibility(View.VISIBLE);
        }else{
            mListView1.setVisibility(View.VISIBLE);
            mErrorText.setVisibility(View.GONE);
            
        }
    }

    /**
     * 各表示状態に応じて、表示もしくは非表示が切り替わる画面要素があるコンポーネント(コイン履歴タブ内)に対し、
     * 表示・非表示の更新を行う。
     */
    final void updateCoinHistoryVisibility(){
        // FAILD_OFFLINE_FROM_THE_SECOND_TIME keeps the loaded rows and shows a toast, and
        // FAILD_OFFLINE_FROM_THE_BEGINNING shows the offline text. NO_DATA shows the empty text,
        // while CAN_BE_ADDED and All_ACQUIRED fall through to default and show the list.
        switch(coinHistoryAddStatus){
            case FAILD_OFFLINE_FROM_THE_SECOND_TIME:
                coinHistoryListView.setVisibility(View.VISIBLE);
                coinHistoryErrorText.setVisibility(View.GONE);
                offlineErrorText.setVisibility(View.GONE);
                Toast toast = Toast.makeText(getContext(),
                        getResources().getString(R.string.connect_error_msg),
                        Toast.LENGTH_SHORT);
                toast.show();
                break;

            case FAILD_OFFLINE_FROM_THE_BEGINNING:
                offlineErrorText.setVisibility(View.VISIBLE);
                coinHistoryListView.setVisibility(View.GONE);
                coinHistoryErrorText.setVisibility(View.GONE);
                break;

            case NO_DATA:
                offlineErrorText.setVisibility(View.GONE);
                coinHistoryListView.setVisibility(View.GONE);
                coinHistoryErrorText.setVisibility(View.VISIBLE);
                break;

            default:
                coinHistoryListView.setVisibility(View.VISIBLE);
                coinHistoryErrorText.setVisibility(View.GONE);
                offlineErrorText.setVisibility(View.GONE);
                break;
        }
    }

    /* AddListItemListener の実装 */
    @Override
    public void requestAddListItem(
            final ProgressListView.NotifyAddListItemResultListener notifyAddListItemResultListener){
        // The progress stays visible until the callback posts its result back through the handler,
        // where all adapter and status changes take place.
        coinHistoryTitleProgress.setVisibility
                (View.VISIBLE);
        CoinManager.GetCoinHistoriesListener listener = new CoinManager.GetCoinHistoriesListener() {
            @Override
            public final void onCoinHistories(final CoinManager.CoinManagerResponse response, final List<CoinHistory> coinHistories) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        coinHistoryTitleProgress.setVisibility
                                (View.INVISIBLE);
                        // On success the page is appended, the list is told the request succeeded,
                        // and the status is set. An empty adapter gives NO_DATA, a page shorter
                        // than 50 or a null page gives All_ACQUIRED, and a full page gives
                        // CAN_BE_ADDED. For example, pages of 50 and then 12 give CAN_BE_ADDED and
                        // then All_ACQUIRED.
                        if(response.result == CoinManager.CoinManagerResult.RESULT_OK) {
                            // 取得したコイン履歴をアダプターに追加
                            PurchaseCoinHistoryAdapter adapter = coinHistoryAdapter;
                            if (coinHistories == null) {
                                Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::addDataList() coinInfoList is null");
                            } else {
                                for (CoinHistory history : coinHistories) {
                                    adapter.history.add(history);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            if (notifyAddListItemResultListener != null) {
                                notifyAddListItemResultListener.onAddListItemResult(true);
                            }
                            if (coinHistoryAdapter.isEmpty()) {
                                coinHistoryAddStatus = CoinHistoryAddStatus.NO_DATA;
                            }else if(coinHistories == null || coinHistories.size() < 50){
                                coinHistoryAddStatus = CoinHistoryAddStatus.All_ACQUIRED;
                            }else{
                                coinHistoryAddStatus = CoinHistoryAddStatus.CAN_BE_ADDED;
                            }
                            // The last row's id becomes the cursor for the next getCoinHistories
                            // call.
                            if (coinHistoryAdapter.getCount() > 0) {
                                CoinHistory ch = (CoinHistory) coinHistoryAdapter.getItem(coinHistoryAdapter.getCount() - 1);
                                if (ch != null) {
                                    nextCoinHistoryId = ch.id;
                                }
                            }
                        }else if(response.result == CoinManager.CoinManagerResult.RESULT_FAILED_HTTP_ERROR){
                            //ネット通信が取得されない場合
                            if(notifyAddListItemResultListener != null){
                                notifyAddListItemResultListener.onAddListItemResult(false);
                            }
                            // An HTTP failure with nothing loaded shows the offline screen, while
                            // with rows already shown it keeps them and toasts. Any other result
                            // leaves the status unchanged and does not notify the list.
                            if(coinHistoryAdapter.isEmpty()){
                                coinHistoryAddStatus = CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_BEGINNING;
                            }else{
                                coinHistoryAddStatus = CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_SECOND_TIME;
                            }
                        }
                        updateCoinHistoryVisibility();
                    }
                });
            }
        };

        // Requests up to 50 records, continuing from nextCoinHistoryId.
        coinManager.getCoinHistories(nextCoinHistoryId, 50, listener);
    }

    /**
     * Maps the item's button status to a row state: NONE, NORMAL and DOWNLOAD give INIT, WAITING
     * gives WAITING, DOWNLAODING gives READY_TO_DOWNLOAD, and READ gives FINISH_DOWNLOAD.
     */
    private ContentLvItemState computeItemState(MGOnlineContentsListItem item){
        ContentLvItemState state = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
        switch (item.getButtonStatus()) {
            case NONE:
            case NORMAL:
            case DOWNLOAD:
                state = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
                break;
            case WAITING:
                state = ContentLvItemState.CONTENT_LVITEM_STATE_WAITING;
                break;
            case DOWNLAODING:
                state = ContentLvItemState.CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD;
                break;
            case ALREADY_PURCHASED:
                // By Java operator precedence, this holds when the status is
                // PURCHASED_AND_DOWNLOADED, or when the contents are paged and still downloading
                // progressively. Any other already-purchased item shows the download button.
                if (MGPurchaseContentsManager.isPagedContents(item.contentId)
                        && (item.getStatus() == ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING)
                        || (item.getStatus() == ContentsStatus.PURCHASED_AND_DOWNLOADED)) {
                    // 第一巻or途中巻ダウンロード完了時
                    state = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
                } else {
                    state = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
                }
                break;
            case READ:
                /** 購読されたコンテンツ */
                state = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
                break;
            default:
                break;
        }

        // A finished, fully downloaded item is compared with its downloaded record. If the stored
        // valueCode, formatted as a version, is older than the online cver, the row offers an
        // update instead. This needs mPurchaseContentsManager to be set.
        if ((state == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD) && (item.getStatus() == ContentsStatus.PURCHASED_AND_DOWNLOADED)) {
            MGDownloadedContentsListItem downloadedItem = mPurchaseContentsManager.getDownloadedItem(item.contentId);
            if (downloadedItem != null) {
                boolean isVersionUp = MGContentsManager.isVersionOlder(MGContentsManager.formatVersion(downloadedItem.valueCode, (Pattern) null), item.getCver());
                if (isVersionUp) {
                    // 更新の新着があるのでステータスを変更
                    state = ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE;
                }
            }
        }
        return state;
    }

    /**
     * Runs on the handler. It updates the row's widgets for the state, applies the current mode,
     * records the state and may stop observing downloads.
     */
    private void applyItemState(View rowView, HistoryItem historyItem, ContentLvItemState state){
        // メインスレッドでの処理
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(historyItem.contentId);
        // The item is read from MGContentsManager, so contents missing there are skipped and no
        // state is recorded for them.
        if (item == null) {
            Log.w("PUBLIS" ,"PurchaseHistoryView :(setListViewItemState)MGOnlineContentsListItem is null");
            return;
        }

        // For the add event, the list is shown again when the count is at most one, meaning the
        // first item has just arrived; every other state without a row is only recorded below.
        if (rowView == null) {
            // 行Viewが無い場合はリストへの項目追加のみ扱う
            if (state == ContentLvItemState.CONTENT_LVITEM_ADD_ITEM) {
                /**
                 * 新規定期購読コンテンツ追加イベント
                 */
                mListAdapter.addItem(item);
                mListAdapter.notifyDataSetChanged();
                if (mListAdapter.getCount() <= 1) {
                    showError(false);
                }
            }
        } else {
            // Widgets come from tags the adapter set on the row, not from findViewById.
            ProgressBar progressBar = (ProgressBar)rowView.getTag(R.id.purchase_history_tag_contents_progressbar);
            Button btn = (Button)rowView.getTag(R.id.purchase_history_tag_contents_button);
            TextView textDate = (TextView)rowView.getTag(R.id.purchase_history_tag_contents_textview_price_date);
            ImageView imageCoin = (ImageView)rowView.getTag(R.id.purchase_history_tag_contents_textview_coin_icon);

            switch (state) {
                // INIT and FIND_UPDATE both restore an enabled, opaque button and differ only in
                // its label.
                case CONTENT_LVITEM_STATE_INIT:
                    //ダウンロードがおされたが未だの状態
                case CONTENT_LVITEM_FIND_UPDATE:
                    progressBar.setVisibility(View.INVISIBLE);
                    textDate.setVisibility(View.VISIBLE);
                    btn.setEnabled(true);
                    if(state == ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE){
                        btn.setText(R.string.button_update);
                    }else{
                        btn.setText(R.string.purchase_history_item_btn_download);
                    }
                    btn.getBackground().mutate().setAlpha(255);
                    btn.setTextSize(downloadTextSize);
                    break;
                // Waiting and downloading show the progress bar in place of the date and hide the
                // coin icon for coin purchases. They also dim and disable the button and register
                // downloadingObserver, so progress updates follow.
                case CONTENT_LVITEM_STATE_WAITING:
                    //待受中の状態
                case CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD:
                    //ダウンロード中
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(item.getProgress());
                    textDate.setVisibility(View.INVISIBLE);
                    if (item.isCoinPurchase()) {
                        imageCoin.setVisibility(View.INVISIBLE);
                    }
                    btn.setEnabled(false);
                    btn.getBackground().mutate().setAlpha(100);
                    if (state == ContentLvItemState.CONTENT_LVITEM_STATE_WAITING) {
                        btn.setText(R.string.purchase_history_item_btn_wating_download);
                    } else {
                        btn.setText(R.string.purchase_history_item_btn_downloading);
                    }
                    btn.setTextSize(downloadingTextSize);
                    mDownloadServiceManager.addObserver(downloadingObserver);
                    break;
                // The map still holds the previous state at this point. An unseen item is only
                // recorded, and the label switches to downloading only once the previous update
                // was itself a progress step; the bar follows item.getProgress().
                case CONTENT_LVITEM_STATE_INCREMENT_PROGRESS:
                    //ダウンロード時のプログレスバー進行状況
                    if(!contentStates.containsKey(item.contentId)){
                        break;
                    }
                    if (contentStates.get(item.contentId) == ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS) {
                        btn.setText(R.string.purchase_history_item_btn_downloading);
                        btn.setTextSize(downloadingTextSize);
                    }
                    progressBar.setProgress(item.getProgress());
                    break;
                // A finished download resets the bar, restores the date and coin icon, and leaves
                // a dimmed, disabled completion button.
                case CONTENT_LVITEM_STATE_FINISH_DOWNLOAD:
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(0);
                    textDate.setVisibility(View.VISIBLE);
                    if (item.isCoinPurchase()) {
                        imageCoin.setVisibility(View.VISIBLE);
                    }
                    btn.setEnabled(false);
                    btn.getBackground().mutate().setAlpha(100);
                    btn.setText(R.string.purchase_history_item_btn_complete_download);
                    btn.setTextSize(finishDownloadTextSize);
                    break;
                // The list is refreshed only when removeItem reports that a removal took place.
                case CONTENT_LVITEM_REMOVE_ITEM:
                    // 未購読->未ダウンロード
                    if(mListAdapter.removeItem(item)){
                        //リストが０になった場合テキストを表示
                        mListAdapter.notifyDataSetChanged();
                        if(mListAdapter.getCount() <= 0){
                            showError(true);
                        }
                    }
                    break;
            }

            // The mode-dependent arrangement of the check mark and button is reapplied after every
            // state change.
            final ImageView chk = (ImageView)rowView.getTag(R.id.purchase_history_tag_contents_imageview_check);
            final View checkAndButton = (View)rowView.getTag(R.id.purchase_history_tag_contents_button_and_check);
            mListAdapter.arrangeViewByMode(item, checkAndButton, btn, chk);
        }

        // Recorded for both row and off-screen updates, including when the INCREMENT_PROGRESS case
        // broke out early.
        contentStates.put(item.contentId, state);

        // 全項目がダウンロード完了か初期状態ならダウンロード状況の監視を解除する
        if(state == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD || state == ContentLvItemState.CONTENT_LVITEM_STATE_INIT){
            // Completion is counted only once every list item has a recorded state; until then
            // completeCount stays 0, and since the map is non-empty the observer is kept. For
            // example, three items in INIT, FINISH_DOWNLOAD and WAITING give 2 of 3, so observing
            // continues.
            int completeCount = 0;
            if(mListAdapter.getCount() == contentStates.size()){
                for(Map.Entry<String, ContentLvItemState> entry : contentStates.entrySet()){
                    ContentLvItemState value = entry.getValue();
                    if(value == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD
                            || value == ContentLvItemState.CONTENT_LVITEM_STATE_INIT){
                        completeCount++;
                    }
                }
            }
            if(contentStates.size() == completeCount){
                mDownloadServiceManager.deleteObserver(downloadingObserver);
            }
        }
    }

    private int rebuildAdapter(Collection<MGOnlineContentsListItem> items){
        // Selections survive a rebuild: ids are copied out of the old adapter and restored into
        // the new one.
        List<String> oldSelectedIds = new ArrayList<String>();
        if (mListAdapter != null) {
            oldSelectedIds.addAll(mListAdapter.selectedIds);
        }
        // mListViewの設定
        mListAdapter = new PurchaseHistoryAdapter(getContext(), items, this);
        // An empty list shows the error text straight away.
        boolean noContent = mListAdapter.getCount() == 0;
        showError(noContent);
        mListView1.setAdapter(mListAdapter);
        mListView1.setOnItemClickListener(this);
        mListAdapter.notifyDataSetChanged();
        // Whenever the adapter builds a row, this wires the download button with the row's
        // HistoryItem as its tag and applies a state computed from current data, so rows redrawn
        // on scroll show up-to-date state.
        mListAdapter.listener = new PurchaseHistoryAdapter.OnGetViewListener(){
            @Override
            public final void onGetView(int position, View rowView){
                HistoryItem item = (HistoryItem)mListAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                // ボタンのオブジェクトを取得
                Button btn = (Button)rowView.findViewById(R.id.purchase_history_item_btn_download);
                btn.setOnClickListener(downloadClickListener);
                btn.setTag(item);
                final MGOnlineContentsListItem contentItem = MGContentsManager.getOnlineItem(item.contentId);
                if(contentItem == null){
                    return;
                }
                applyItemState(rowView, item, computeItemState(contentItem));
            }
        };
        mListAdapter.clickListener = checkClickListener;
        mListAdapter.selectedIds.addAll(oldSelectedIds);
        // Reapplies the current mode to the new adapter, which also refreshes the title bar when
        // the adapter accepts it.
        setMode(this.mode, false);
        // 更新済みなので0を返す。
        return 0;
    }

    /**
     * mContentView is set in initView and nulled only on detach.
     */
    private boolean isReleased() {
        return (this.mContentView == null);
    }

    /**
     * Queues the state for handleMessage, so callers from observer callbacks hand the widget work
     * to the handler.
     */
    private void postItemState(HistoryItem item, ContentLvItemState state) {
        handler.sendMessage(handler.obtainMessage(state.ordinal(), item));
    }

    /**
     * Deletes the given contents through the purchase manager read at construction, showing a
     * progress message, so it must be created while setManagers' manager is still set.
     */
    class ContentsDeleteTaskOnPurchaseHistory extends ContentsDeleteTaskBase{
        /**
         * @param contentsIds 削除対象コンテンツのID
         */
        public ContentsDeleteTaskOnPurchaseHistory(final List<String> contentsIds) {
            // 第四引数に処理中表示のテキストを入力
            super(PurchaseHistoryView.this.getContext(), PurchaseHistoryView.this.mPurchaseContentsManager, contentsIds,
                    PurchaseHistoryView.this.getContext().getString(R.string.purchase_history_msg_deleting));
        }

        @Override
        public final void finishDeletion(Boolean success){
            super.finishDeletion(success);

            // A failed deletion shows a cancelable alert once the base class has finished.
            if(!success){
                final Context context = PurchaseHistoryView.this.getContext();
                String message = context.getString(R.string.purchase_history_msg_delete_fail);
                String ok = context.getString(R.string.reader_ok);
                MGDialogManager.showCancelableSingleBtnAlert(context, message, ok, true, null);
            }

        }
    }

    /**
     * Strings are resolved before posting, and the dialog is shown from the handler.
     */
    private void showRetryDialog(){
        final String message = getResources().getString(
                R.string.suspend_download_will_retry_when_upconnoction);
        final String ok = getContext().getResources()
                .getString(R.string.purchase_history_btn_ok);
        handler.post(new Runnable(){
            public void run(){
                MGDialogManager.showSingleBtnAlertSimple(getContext(), message, ok, null);
            }
        });
    }
}
