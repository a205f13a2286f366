/*
 * Binds a list of store content items to product rows, and shows a plain text header for each
 * enabled search index item. For each product row, getView first swaps in the newer copy held by
 * MGContentsManager, then sets the cover, the download progress, the price and look-inside buttons
 * and the lock overlay. The click handlers look up the freshest item for the content id before
 * calling the listeners. When no copy can be found, the handler asks the purchase contents manager
 * for the content, and the content id sits in pendingContentIds while that request runs, so that a
 * rebound row shows disabled buttons. A subscription observer and the AdapterHandler ask for a
 * refresh through notifyDataSetChanged, and the destroyed flag stops late callbacks from touching
 * the adapter.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;
import com.talbeza.android.sh_naruto.store.view.StoreProductListItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * リスト内の表示アイテムを管理するAdapter.
 * 各アイテムにデータをバインドするのもこちらで行う。
 */
public class ContentsListAdapter extends BaseAdapter {
    //表示アイテムリストを保持
    public final List<MGOnlineContentsListItem> contentsItems = new ArrayList<MGOnlineContentsListItem>();

    //各ボタン押下のリスナー
    StoreCommon.OnPriceButtonClickedListener priceButtonListener = null;
    /**
     * Package-visible listeners set from outside; while any of them is null, the matching tap
     * returns without doing anything.
     */
    StoreListViewAdapter.OnListSelectedListener listSelectedListener = null;
    StoreCommon.OnLookInsideButtonClickedListener lookInsideButtonListener = null;

    //スクロールリスナー
    protected CoverImageView.ListViewScrollListener scrollListener = null;
    /**
     * Used for inflating rows, reading resources and showing error dialogs.
     */
    protected final Context context;
    protected final LayoutInflater inflater;
    private final MGPurchaseContentsManager purchaseContentsManager;
    /**
     * Content ids whose request for content is still running; an id is added before
     * requestContentsList and removed first thing in its callback, and getView disables both
     * buttons of any row whose id is listed.
     */
    final ArrayList<String> pendingContentIds = new ArrayList<String>();
    /**
     * Once true, the handler and the fetch callbacks return at once, and the observer stops
     * scheduling refreshes.
     */
    boolean destroyed = false;
    /**
     * Holds the last error dialog so that a showing one is dismissed before the next appears,
     * keeping at most one from this adapter on screen.
     */
    AlertDialog dialog = null;

    /**
     * Created with the field initializers, so it is bound to the looper of the thread that
     * constructs the adapter; messages with what = 1 are its only valid ones.
     */
    private AdapterHandler handler = new AdapterHandler();

	public ContentsListAdapter(Context context, MGPurchaseContentsManager purchaseContentsManager) {
		super();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.purchaseContentsManager = purchaseContentsManager;
    }

	/**
     * アダプタに表示アイテムを追加する。
     */
    public void addItems(List<MGLightContentsListItem> items){
        // Appends without checking for duplicates and refreshes the list at once; adding the same
        // content twice gives two rows.
        contentsItems.addAll(items);
        notifyDataSetChanged(); //データセットの更新をViewに通知してView更新。
    }

    @Override
    public int getCount() {
        return contentsItems.size();    //保持してる表示アイテムリストの個数。
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Out-of-range positions give null instead of an exception, e.g. -1 or getCount() both return
     * null.
     */
    public final MGOnlineContentsListItem getItemAt(int position) {
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return contentsItems.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is just the position, so ids change whenever items are inserted or removed before
        // a row.
        return position;
    }

    /**
     * アダプタの表示アイテムリストをクリアする。
     */
    public final void clearItems() {
        // Unlike addItems, this does not call notifyDataSetChanged, so the caller must refresh the
        // view itself.
        if (contentsItems == null) return;

        contentsItems.clear();
    }

    /**
     * 【ここがUIの実体】
     * 渡されたポジションに対応するコンテンツ情報をViewの中に設定して、
     * UIにバインドする。 一つのリストアイテムViewを返す。
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view is reused only if it is a product row; any other recycled view, such as
        // a search index header, is replaced by a new product row.
        if (view == null || view.getId() != R.id.store_list_item) {
            // レイアウトView宣言
            view = inflater.inflate(R.layout.store_product_list_item, null);
        }

        MGOnlineContentsListItem item = getItemAt(position);
        // With no item at this position the row is returned without any data bound.
        if (item == null) {
            //データがない場合は何もしない
        	return view;
        }

        // Enabled search index items become a disabled, non-clickable header row that shows only
        // the search key, and binding stops there.
        if (item != null && (item instanceof SearchIndexContentsItem) && ((SearchIndexContentsItem)item).enabled) {
            if (view.getId() != R.id.search_index_text) {
                view = inflater.inflate(R.layout.search_index_text, null);
            }
            SearchIndexContentsItem itemTemp = (SearchIndexContentsItem)item;
            TextView searchKeyText = (TextView) view.findViewById(R.id.search_index_text);
            searchKeyText.setText(itemTemp.searchKey);
            view.setEnabled(false);
            view.setBackgroundColor(context.getResources().getColor(R.color.search_category_area_background));
            return view;
        }
        //キャッシュ上に情報があればそちらに置き換える
        MGOnlineContentsListItem cachedItem = MGContentsManager.getOnlineItem(item.contentId);
        if(cachedItem != null) {
            replaceItem(position, cachedItem);
            item = cachedItem;
        }

        // 各種パーツの定義
        StoreProductListItemView prodView = (StoreProductListItemView) view;
        prodView.coverImage.setListViewScrollListener(scrollListener);

        //指定されたコンテンツに対応する画像を読み込む。
        prodView.coverImage.contentsItem = item;
        prodView.coverImage.reloadImage();

        // Captured by the click handlers and the observer, so they act on the item bound here,
        // even after the row view is recycled for another position.
        final MGOnlineContentsListItem target = item; // final instance

        //ダウンロードボタン
        boolean contentDownloading = item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
            @Override
            public boolean check(MGOnlineContentsListItem item) {
                ContentsListStatus.ContentsStatus status = item.getStatus();
                switch (status) {
                case CONTENTS_DOWNLOADING:
                case LOOKINSIDE_DOWNLOADING:
                case CONTENTS_DOWNLOAD_QUEUING:
                case LOOKINSIDE_DOWNLOAD_QUEUING:
                case DOWNLOAD_NOTIFY_WAITING:
                case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING:
                    // ダウンロード状態ならtrue
                    return true;
                default:
                    // それ以外のステータスならfalse
                    return false;
                }
            }
        });

        if (contentDownloading) {
            //プログレスバーを表示し、進捗を設定する
            prodView.downloadProgressBar.setVisibility(View.VISIBLE);
            // The bar is shown only while downloading and hidden otherwise, so a recycled row does
            // not keep a bar from its previous item.
            prodView.downloadProgressBar.setProgress(item.getProgress());
        } else {
            //ダウンロード中ではないので非表示にする
            prodView.downloadProgressBar.setVisibility(View.GONE);
        }

        //カテゴリアイコン読み込み
        StoreUtils.ScreenType contentsType = StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST;
        StoreUtils.setContentsTypeIcon(prodView.categoryIcon, item);

        //タイトル文字列読み込み
        prodView.titleText.setText(item.getName());
        //作者文字列読み込み
        prodView.authorText.setText(item.getGenre());

        // The subscription progress bar starts hidden, and setStoreButton is given it along with
        // the observer.
        prodView.subsPriceProgressBar.setVisibility(View.GONE);

        MGOnlineContentsListItem.AutoRenewable autoRenewable = null;
        Observer observer = null;
        // Only auto-renewable items get an observer. For other items, setStoreButton receives
        // null for both autoRenewable and observer.
        if (item.isAutoRenewable()) {
            autoRenewable = StoreUtils.getAutoRenewable(item);
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // The filters run in order: non-ObserverNotificationInfo data, other observer
                    // types, an empty update and updates for other ids are all ignored.
                    if (data == null || !(data instanceof ObserverNotificationInfo)) {
                        // 通知データが空、または不正なものは無視
                        return;
                    }
                    ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
                    if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER) {
                        // SubscriptionInfo関連の通知のみを対象
                        return;
                    }
                    if (notificationInfo.updateSubscriptionInfo == null || notificationInfo.updateSubscriptionInfo.contentsIds == null) {
                        // コンテンツ情報が空の場合は無視
                        return;
                    }
                    if (!notificationInfo.updateSubscriptionInfo.contentsIds.contains(target.contentId)) {
                        // 自身の関する通知でない場合は無視
                        return;
                    }
                    // 自身に関する通知でUpdateされた場合は、ボタン表示の更新が必要
                    purchaseContentsManager.deleteObserver(this); // 一度きりの処理でよいので、終わったら削除
                    if (!destroyed && StoreUtils.getSubscriptionItem(target.contentId) != null) {
                        // Removing pending messages before sending means several updates that
                        // arrive close together end in one refresh instead of one per update.
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 0); // 更新処理（notifyDataChanged()）はメインスレッドで行う
                    }
                }
            };
        }
        StoreUtils.setStoreButton(context, prodView.priceButton, prodView.subsPriceProgressBar, item, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST,
                autoRenewable, purchaseContentsManager, observer);
        // Short labels get a larger font: a three-character label is drawn at 14 and centred,
        // while a five-character label drops to 10 and is centred only vertically.
        if (prodView.priceButton.getText().length() < 4) {
            prodView.priceButton.setTextSize(14.0f);
            prodView.priceButton.setGravity(Gravity.CENTER);
        } else {
            prodView.priceButton.setTextSize(10.0f);
            prodView.priceButton.setGravity(Gravity.CENTER_VERTICAL);
        }

        //立ち読みボタン
        boolean lookInsideButtonValid = false;
        StoreUtils.setLookInsideButton(context, prodView.lookInsideButton, item);

        // ロック状態の商品は背景を暗くする
        View alphaView = prodView.alphaView;
        // Locked items get a dark overlay pulled in front of the row and stay non-interactive; a
        // row without an overlay view is always treated as unlocked.
        if (alphaView != null) {
            if (StoreConfig.isPurchaseLocked(item)) {
                alphaView.setVisibility(View.VISIBLE);
                alphaView.bringToFront();
            } else {
                alphaView.setVisibility(View.GONE);
                lookInsideButtonValid = true;
            }
        }else{
            lookInsideButtonValid = true;
        }

        // Clearing listeners matters because recycled views still hold the handlers bound for
        // their previous item.
        if(!lookInsideButtonValid){
          //非活性状態の場合はイベントをリセットする。
          prodView.setOnClickListener(null);
          prodView.priceButton.setOnClickListener(null);
          prodView.lookInsideButton.setOnClickListener(null);
          return view;
        }

        // リストアイテムをタッチした場合はリスナーに通知する
        prodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listSelectedListener == null) {
                    return;
                }
                MGOnlineContentsListItem cachedItem = MGContentsManager.getOnlineItem(target.contentId);
                if (cachedItem != null) {
                    listSelectedListener.onListItemSelected(cachedItem);
                } else {
                    if(target.getItemTypeName().equals("OnlineContentsListItem")){
                        MGOnlineContentsListItem onlineItem = MGContentsManager.getSavedItemLocked(target.contentId);
                        if(onlineItem == null){
                            MGContentsManager.replaceCachedItem(target);
                        }
                    }
                    listSelectedListener.onListItemSelected(target);
                }
            }
        });

        // While a request for this id is running, the rebound row keeps both buttons disabled
        // instead of getting new handlers.
        if (pendingContentIds.contains(item.contentId)) {
            disableButtons(context, prodView.priceButton, prodView.lookInsideButton);
        } else {

            //購入ボタンを押した場合、リスナーに通知する。
            prodView.priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (priceButtonListener == null) {
                        return;
                    }
                    final StoreUtils.ScreenType screenType = StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST;
                    MGOnlineContentsListItem cachedItem = MGContentsManager.findOnlineItem(target.contentId, true);
                    if (cachedItem != null) {
                        priceButtonListener.onPriceButtonClicked(cachedItem, screenType);
                    } else {
                        cachedItem = MGContentsManager.findOnlineItem(target.contentId, false);
                        if (cachedItem != null) {
                            // Before the listener is called, an item whose button status is READ
                            // is put into the cache if it is not already saved, and any other item
                            // is registered as pending unless it is already downloading.
                            if(cachedItem.getButtonStatus() == ContentsListStatus.ButtonStatus.READ){
                                if(MGContentsManager.getSavedItemLocked(cachedItem.contentId) == null){
                                    MGContentsManager.replaceCachedItem(cachedItem);
                                }
                            }else{
                                if(MGContentsManager.getDownloadingItemLocked(cachedItem.contentId) == null){
                                    MGContentsManager.putPendingItem(cachedItem.contentId, cachedItem);
                                }
                            }
                            priceButtonListener.onPriceButtonClicked(cachedItem, screenType);
                        } else if (target.getItemTypeName().equals("OnlineContentsListItem")) {
                            if(target.getButtonStatus() == ContentsListStatus.ButtonStatus.READ){
                                if(MGContentsManager.getSavedItemLocked(target.contentId) == null){
                                    MGContentsManager.replaceCachedItem(target);
                                }
                            }else{
                                if(MGContentsManager.getDownloadingItemLocked(target.contentId) == null){
                                    MGContentsManager.putPendingItem(target.contentId, target);
                                }
                            }
                            priceButtonListener.onPriceButtonClicked(target, screenType);
                        } else {
                            // Disabled at once so that repeated taps cannot start a second request
                            // while the first is running.
                            disableButtons(context, prodView.priceButton, prodView.lookInsideButton);
                            final onReceivedContentListener listener = new onReceivedContentListener() {
                                @Override
                                public void onContentReceived(int errorCode, MGOnlineContentsListItem resultContent) {
                                    if (destroyed) {
                                        return;
                                    }
                                    // Rebinding here re-enables the buttons, because the id has
                                    // already left pendingContentIds, or was never added when
                                    // offline.
                                    notifyDataSetChanged();
                                    if (errorCode == 0 && resultContent != null) {
                                        // The position was captured when the row was bound; if the
                                        // list now holds a different content id there, replaceItem
                                        // leaves it unchanged.
                                        replaceItem(position, resultContent);
                                        if (priceButtonListener == null) {
                                            return;
                                        }
                                        if(resultContent.getButtonStatus() == ContentsListStatus.ButtonStatus.READ){
                                            if(MGContentsManager.getSavedItemLocked(resultContent.contentId) == null){
                                                MGContentsManager.replaceCachedItem(resultContent);
                                            }
                                        }else{
                                            if(MGContentsManager.getDownloadingItemLocked(resultContent.contentId) == null){
                                                MGContentsManager.putPendingItem(resultContent.contentId, resultContent);
                                            }
                                        }
                                        priceButtonListener.onPriceButtonClicked(resultContent, screenType);
                                    } else {
                                        // A success code with no item is turned into -1, so the
                                        // dialog always gets a non-zero error code.
                                        if (errorCode == 0) {
                                            errorCode = -1;
                                        }
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        dialog = MGDialogManager.showErrorCodeDialog(context, errorCode, null);
                                    }
                                }
                            };
                            //非同期通信でコンテンツ情報を取得する。
                            if (MGConnectionManager.isOffline()) {
                                listener.onContentReceived(-12, null);
                            } else {
                                final String contentId = target.contentId;
                                // Added before the request so that a rebinding during the request
                                // shows the buttons disabled.
                                pendingContentIds.add(contentId);
                                purchaseContentsManager.requestContentsList(contentId, new MGTaskManager.GetContentsListConnectionListener() {

                                    @Override
                                    public void onContentsListAcquired(int errorCode, String url) {
                                        pendingContentIds.remove(contentId);
                                        if (listener == null) {
                                            return;
                                        }
                                        // The result is read back from the MGContentsManager cache
                                        // by id and may be null, which the listener treats as an
                                        // error.
                                        MGOnlineContentsListItem resultItem = MGContentsManager.getOnlineItem(contentId);
                                        listener.onContentReceived(errorCode, resultItem);
                                    }
                                }, false);
                            }
                        }
                    }
                }
            });
            //立ち読みボタンを押した場合、リスナーに通知する。
            prodView.lookInsideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lookInsideButtonListener == null) {
                        return;
                    }
                    final StoreUtils.ScreenType screenType = StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST;
                    MGOnlineContentsListItem cachedItem = MGContentsManager.findOnlineItem(target.contentId, true);
                    if (cachedItem != null) {
                        lookInsideButtonListener.onLookInsideButtonClicked(cachedItem, screenType);
                    } else {
                        cachedItem = MGContentsManager.findOnlineItem(target.contentId, false);
                        if (cachedItem != null) {
                            if(cachedItem.getButtonStatus() == ContentsListStatus.ButtonStatus.READ){
                                if(MGContentsManager.getSavedItemLocked(cachedItem.contentId) == null){
                                    MGContentsManager.replaceCachedItem(cachedItem);
                                }
                            }else{
                                if(MGContentsManager.getDownloadingItemLocked(cachedItem.contentId) == null){
                                    MGContentsManager.putPendingItem(cachedItem.contentId, cachedItem);
                                }
                            }
                            lookInsideButtonListener.onLookInsideButtonClicked(cachedItem, screenType);
                        } else if (target.getItemTypeName().equals("OnlineContentsListItem")) {
                            if(target.getButtonStatus() == ContentsListStatus.ButtonStatus.READ){
                                if(MGContentsManager.getSavedItemLocked(target.contentId) == null){
                                    MGContentsManager.replaceCachedItem(target);
                                }
                            }else{
                                if(MGContentsManager.getDownloadingItemLocked(target.contentId) == null){
                                    MGContentsManager.putPendingItem(target.contentId, target);
                                }
                            }
                            lookInsideButtonListener.onLookInsideButtonClicked(target, screenType);
                        } else {
                            disableButtons(context, prodView.priceButton, prodView.lookInsideButton);
                            final onReceivedContentListener listener = new onReceivedContentListener() {
                                @Override
                                public void onContentReceived(int errorCode, MGOnlineContentsListItem resultContent) {
                                    // As in the price flow, a destroyed adapter ignores the
                                    // result, and null or failed results show an error dialog.
                                    if (destroyed) {
                                        return;
                                    }
                                    notifyDataSetChanged();
                                    if (errorCode == 0 && resultContent != null) {
                                        replaceItem(position, resultContent);
                                        if (lookInsideButtonListener == null) {
                                            return;
                                        }
                                        if(resultContent.getButtonStatus() == ContentsListStatus.ButtonStatus.READ){
                                            if(MGContentsManager.getSavedItemLocked(resultContent.contentId) == null){
                                                MGContentsManager.replaceCachedItem(resultContent);
                                            }
                                        }else{
                                            if(MGContentsManager.getDownloadingItemLocked(resultContent.contentId) == null){
                                                MGContentsManager.putPendingItem(resultContent.contentId, resultContent);
                                            }
                                        }
                                        lookInsideButtonListener.onLookInsideButtonClicked(resultContent, screenType);
                                    } else {
                                        if (errorCode == 0) {
                                            errorCode = -1;
                                        }
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        dialog = MGDialogManager.showErrorCodeDialog(context, errorCode, null);
                                    }
                                }
                            };
                            if (MGConnectionManager.isOffline()) {
                                listener.onContentReceived(-12, null);
                            } else {
                                final String contentId = target.contentId;
                                pendingContentIds.add(contentId);
                                purchaseContentsManager.requestContentsList(contentId, new MGTaskManager.GetContentsListConnectionListener() {

                                    @Override
                                    public void onContentsListAcquired(int errorCode, String url) {
                                        pendingContentIds.remove(contentId);
                                        if (listener == null) {
                                            return;
                                        }
                                        MGOnlineContentsListItem resultItem = MGContentsManager.getOnlineItem(contentId);
                                        listener.onContentReceived(errorCode, resultItem);
                                    }
                                }, false);
                            }
                        }
                    }
                }
            });

        }

        return view;
    }

    /**
     * Removes the handlers and fades both buttons to alpha 0x64, which is 100 of 255. mutate()
     * makes the fade apply only to these buttons' backgrounds and not to other buttons that share
     * the same drawable.
     */
    private static void disableButtons(Context context, Button priceButton, Button lookInsideButton) {
        priceButton.setOnClickListener(null);
        priceButton.getBackground().mutate().setAlpha(0x64);
        priceButton.setEnabled(false);
        lookInsideButton.setOnClickListener(null);
        lookInsideButton.setBackgroundResource(R.drawable.ibbutton_preview);
        lookInsideButton.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color_disabled));
        lookInsideButton.getBackground().mutate().setAlpha(0x64);
        lookInsideButton.setEnabled(false);
    }

    /**
     * Rows pick up the new listener only when they are next bound in getView.
     */
    void setScrollListener(CoverImageView.ListViewScrollListener scrollListener){
    	this.scrollListener = scrollListener;
    }

    /**
     * 表示アイテムの位置指定された項目を差し替えるための処理
     * @param position 置き換え対象の位置
     * @param replacementItem 置き換えるコンテンツリストアイテム
     * @return 既存の項目
     */
    protected MGOnlineContentsListItem replaceItem(int position, MGOnlineContentsListItem replacementItem){
        // Returns the previous item, or null when nothing changed. For example, position 3 holding
        // id "A" is not replaced by an item with id "B", and an out-of-range position is ignored.
        if(position < 0 || position >= contentsItems.size()){
            return null;
        }
        MGOnlineContentsListItem old = contentsItems.get(position);
        if(old == null || !old.contentId.equals(replacementItem.contentId)){
            return null;
        }
        return contentsItems.set(position, replacementItem);
    }

    /**
     * Receives either the fetched item with code 0 or a non-zero code, possibly with a null item.
     */
    interface onReceivedContentListener{
        void onContentReceived(int errorCode, MGOnlineContentsListItem resultContent);
    }

    /**
     * Runs list refreshes on the handler's looper thread and ignores every message once the
     * adapter is destroyed.
     */
    class AdapterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(destroyed){
                /* 後片づけ済み. 何もできない */
                return;
            }
            switch (msg.what) {
            case 1:
                ContentsListAdapter.this.notifyDataSetChanged();
                break;
            default:
                Log.e("PUBLIS", "ContentsListAdapter:AdapterHandler#handleMessage() invalid message : " + msg.what);
                break;
            }
        }
    }
}
