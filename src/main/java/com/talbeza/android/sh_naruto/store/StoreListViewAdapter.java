/*
 * Adapts a list of content ids, some of them section headings, into rows for the store product
 * list. Heading rows show plain text. Product rows look up their item by id through
 * MGPurchaseContentsManager and fill in title, series, author, download progress, the price and
 * look-inside buttons, and a cover. Covers come from a LocalCoverBitmapLoader that the adapter
 * steers through coverLoaderInterface, which supplies the position to centre loading on and how
 * many items to keep. Each load result calls notifyDataSetChanged, which here is delayed by 400 ms
 * and dropped while the list is scrolling. The id list and the scroll-status listener are guarded
 * by the adapter's own monitor, and setContentIds replaces the ids and then runs pause and resume
 * to reload covers.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.ShelfUtils;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.util.CoverUtils;
import com.talbeza.android.sh_naruto.util.LocalCoverBitmapLoader;
import com.talbeza.android.sh_naruto.util.WeakSaveImageView;
import com.talbeza.android.sh_naruto.widget.TextViewMultilineEllipse;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class StoreListViewAdapter extends StoreListView.StoreListViewBaseAdapter {

    /**
     * Receives the item whose row got an ACTION_DOWN and a later ACTION_UP on the same row view.
     */
    public interface OnListSelectedListener {
        void onListItemSelected(MGOnlineContentsListItem item);
    }

    public enum  CreateListType {
        NORMAL,      // 通常の書籍リスト
        SERIES,      // シリーズリスト
    }

    /**
     * These listeners are called from the touch handlers in getView on a completed press, so they
     * must be set before the user can touch a row.
     */
    StoreCommon.OnPriceButtonClickedListener priceButtonListener = null;
    OnListSelectedListener listSelectedListener = null;
    StoreCommon.OnLookInsideButtonClickedListener lookInsideButtonListener = null;

    /**
     * Holds one saved press for each touch target: price button, look-inside button and whole row.
     * The handlers set it to null after a cancel or release, and the next ACTION_DOWN creates it
     * again.
     */
    private SavedTouchDownEvent priceTouchEvent = new SavedTouchDownEvent();
    private SavedTouchDownEvent lookInsideTouchEvent = new SavedTouchDownEvent();
    private SavedTouchDownEvent listTouchEvent = new SavedTouchDownEvent();

    /**
     * Remembers the item and view from ACTION_DOWN, so a release counts only when it comes from
     * the same view. Rows are recycled, so saving the item records what was under the finger at
     * press time.
     */
    static class SavedTouchDownEvent {
        private MGOnlineContentsListItem touchedItem;
        private View touchedView;
    }

    private StoreListView.ListViewStatusListener listViewStatusListener = null;
    /**
     * Serves as the loader's cache size and load count. It starts at 10 and becomes three times
     * the visible child count once a recycled row is bound while a status listener is set. It is
     * volatile because the loader callbacks read it outside the adapter lock.
     */
    private volatile int visibleItemCount = 10;
    /**
     * Highest position bound since the last pause, which resets it to 0.
     */
    private volatile int lastBoundPosition = 0;

    private final Context context;
    private final LayoutInflater layoutInflater;
    /**
     * The caller's list is kept by reference, and setContentIds changes it in place.
     */
    private final List<ContentIdWithIndex> contentIds;
    private final int itemLayoutResId;
    private final MGPurchaseContentsManager purchaseContentsManager;
    private final WeakSaveImageView coverImageSaver;
    private final LocalCoverBitmapLoader coverBitmapLoader;

    public StoreListViewAdapter(Context context, int resourceId, List<ContentIdWithIndex> contentIds,
            MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager) {
        super();
        this.contentIds = contentIds;
        this.context = context;
        this.itemLayoutResId = resourceId;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.purchaseContentsManager = purchaseContentsManager;
        // Field initializers run before the constructor body, so coverLoaderInterface is already
        // set here. The loader starts at once and may call back into getItem and
        // getCenterPosition.
        coverBitmapLoader = new LocalCoverBitmapLoader(fileManager, coverLoaderInterface);
        coverBitmapLoader.start();
        coverImageSaver = new WeakSaveImageView();
    }

    /**
     * Returns the middle of the visible rows, or 0 when no status listener is set. For example,
     * first visible 20 with 7 children gives 20 + 7 / 2 = 23.
     */
    private int getCenterPosition() {
        synchronized (this) {
            if (listViewStatusListener == null) {
                return 0;
            } else {
                return listViewStatusListener.getFirstVisiblePosition() + listViewStatusListener.getVisibleChildCount() / 2;
            }
        }
    }

    /**
     * Calls the superclass notifyDataSetChanged directly, which skips the 400 ms delay so rows
     * redraw right away with the restarted loader.
     */
    @Override
    public final void resume() {
        coverBitmapLoader.start();
        super.notifyDataSetChanged();
    }

    /**
     * Drops the saved image views and stops the loader so no cover work runs while paused.
     */
    @Override
    public final void pause() {
        coverImageSaver.clearAndRelease();
        coverBitmapLoader.stop();
        lastBoundPosition = 0;
    }

    /**
     * The ordinal is the view type id: NORMAL is 0 and INDEX is 1. Reordering the constants
     * changes the ids reported to the list.
     */
    enum ViewType {
        NORMAL,
        INDEX
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows flagged isIndex are headings. All other rows are products.
        return contentIds.get(position).isIndex
                ? ViewType.INDEX.ordinal()
                : ViewType.NORMAL.ordinal();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A heading row shows only its text and is disabled so it does not act as a selectable
        // item. It returns before any item lookup or cover request.
        if (getItemViewType(position) == ViewType.INDEX.ordinal()) {
            if(convertView == null){
                convertView = layoutInflater.inflate(R.layout.index_text, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.index_text);
            textView.setText(contentIds.get(position).text);
            convertView.setEnabled(false);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.category_area_background));
            return convertView;

        } else {
            // A fresh inflate skips cache resizing. A recycled view resizes the cover cache to
            // three screens' worth, so 6 visible children give 18. A result of 0, when no status
            // listener is set, keeps the previous size.
            if (convertView == null) {
                convertView = layoutInflater.inflate(itemLayoutResId, null);
            } else {
                int visibleCount = 0;
                synchronized (this) {
                    if (listViewStatusListener != null) {
                        visibleCount = listViewStatusListener.getVisibleChildCount() * 3;
                    }
                }
                if (visibleCount != 0) {
                    visibleItemCount = visibleCount;
                    coverBitmapLoader.setCacheSize(visibleCount);
                }
            }
        }
        // When no online item is found for the id, the position is still recorded and the view is
        // returned without binding.
        final MGOnlineContentsListItem listItem = (MGOnlineContentsListItem) getItem(position);

        // Null Check
        if (listItem == null) {
            if (lastBoundPosition < position) {
                lastBoundPosition = position;
            }
            return convertView;
        }

        // 価格ボタンと「中身をみる」ボタンのタッチイベント処理を無効にするかどうかを決める。
        boolean isAreaEnabled = true;;

        // Purchase-locked items get the overlay brought to front, and their touch areas are turned
        // off below. Recycled views may still show the overlay from an earlier item, so both
        // branches set its visibility.
        View alphaImageView = convertView.findViewById(R.id.store_listitem_alpha_view);
        if (alphaImageView != null) {
            if (StoreConfig.isPurchaseLocked(listItem)){
                alphaImageView.setVisibility(View.VISIBLE);
                alphaImageView.bringToFront();
                isAreaEnabled = false;
            } else {
                alphaImageView.setVisibility(View.GONE);
            }
        }

        // A row press needs ACTION_DOWN and ACTION_UP on the same view. A cancel on that view
        // drops the saved press. Returning true makes the row consume every event it receives.
        // Locked rows get no listener.
        if (isAreaEnabled) {
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction()==MotionEvent.ACTION_DOWN) {
                        // A previous cancel or release may have set the saved press to null, so
                        // each new press recreates it.
                        if (listTouchEvent == null) {
                            listTouchEvent = new SavedTouchDownEvent();
                        }
                        listTouchEvent.touchedItem = listItem;
                        listTouchEvent.touchedView = v;
                    } else if(event.getAction()==MotionEvent.ACTION_CANCEL) {
                        if (listTouchEvent != null && listTouchEvent.touchedView == v) {
                            listTouchEvent = null;
                        }
                    } else if(event.getAction()==MotionEvent.ACTION_UP) {
                        // Comparing the view rather than the position stops a release on a
                        // different recycled row from selecting the item saved at press time.
                        if (listTouchEvent != null && listTouchEvent.touchedView == v) {
                            listSelectedListener.onListItemSelected(listTouchEvent.touchedItem);
                        }
                        listTouchEvent = null;
                    }
                    return true;
                }
            });
        } else {
            convertView.setOnTouchListener(null);
        }

        TextViewMultilineEllipse titleTextView = (TextViewMultilineEllipse)convertView.findViewById(R.id.store_top_title);             // タイトル
        TextViewMultilineEllipse seriesTitleTextView = (TextViewMultilineEllipse)convertView.findViewById(R.id.store_top_series_title);   // シリーズ名
        TextView authorTextView = (TextView)convertView.findViewById(R.id.store_contents_author);                                                 // 著者名
        TextViewMultilineEllipse sectionTitleTextView = (TextViewMultilineEllipse)convertView.findViewById(R.id.store_contents_description);     // 話タイトル
        ImageView imgView = (ImageView) convertView.findViewById(R.id.BookCover);                                                                 // 表紙
        coverImageSaver.putImageView(position, imgView);
        ImageView categoryIcon = (ImageView) convertView.findViewById(R.id.store_top_category_icon);                                              // カテゴリーアイコン
        ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.store_progree_bar);                                                  // ダウンロード中プログレスバー
        Button priceButton = (Button)convertView.findViewById(R.id.store_price_button);                                                           // 価格ボタン
        ProgressBar subsPriceProgressBar = (ProgressBar)convertView.findViewById(R.id.store_subs_price_progressBar);                              // サブスペース価格ボタン中のプログレスバー
        Button lookInsideButton = (Button)convertView.findViewById(R.id.store_lookinside_button);                                                 // 中身をみるボタン外枠
        // The subscription progress bar starts hidden for every bind, and setStoreButton then
        // receives it.
        if (subsPriceProgressBar != null) {
            subsPriceProgressBar.setVisibility(View.GONE);
        }

        if (priceButton != null) {
            // Auto-renewable items pass an Observer to setStoreButton. The Observer ignores any
            // argument that is not an ObserverNotificationInfo, any notice that is not a
            // subscription-info update, and any update whose content ids do not include this item.
            // Once such an update lists this item's id, it removes itself from
            // purchaseContentsManager.
            if (listItem.isAutoRenewable()) {
                final MGOnlineContentsListItem.AutoRenewable ar = StoreUtils.getAutoRenewable(listItem);
                StoreUtils.setStoreButton(context, priceButton, subsPriceProgressBar, listItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST, ar, purchaseContentsManager,
                        new Observer(){
                            @Override
                            public void update(Observable o, Object arg) {
                                if(arg == null || !(arg instanceof ObserverNotificationInfo)){
                                    return;
                                }

                                ObserverNotificationInfo info = (ObserverNotificationInfo)arg;
                                if(info.observerType != ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER
                                        || info.updateSubscriptionInfo == null || info.updateSubscriptionInfo.contentsIds == null){
                                    return;
                                }

                                if (!info.updateSubscriptionInfo.contentsIds.contains(listItem.contentId)) {
                                    return;
                                }

                                purchaseContentsManager.deleteObserver(this);
                            }
                        });
            } else {
                StoreUtils.setStoreButton(context, priceButton, subsPriceProgressBar, listItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST, MGOnlineContentsListItem.AutoRenewable.NONE, purchaseContentsManager, null);
            }

            // Uses the same press-and-release pattern as the row, but returns false so the
            // button's own touch handling also runs. A locked item gets no listener and a disabled
            // button.
            if (isAreaEnabled) {
                priceButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (priceTouchEvent == null) {
                                priceTouchEvent = new SavedTouchDownEvent();
                            }
                            priceTouchEvent.touchedItem = listItem;
                            priceTouchEvent.touchedView = v;
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (priceTouchEvent != null && priceTouchEvent.touchedView == v) {
                                priceTouchEvent = null;
                            }
                        } else if( event.getAction() == MotionEvent.ACTION_UP) {
                            if (priceTouchEvent != null && priceTouchEvent.touchedView == v) {
                                priceButtonListener.onPriceButtonClicked(priceTouchEvent.touchedItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                            }
                            priceTouchEvent = null;
                        }
                        return false;
                    }
                });
            } else {
                priceButton.setOnTouchListener(null);
                priceButton.setEnabled(false);
            }
        }

        // 「中身をみる」ボタン
        if (lookInsideButton != null) {
            StoreUtils.setLookInsideButton(context, lookInsideButton, listItem);
            if (isAreaEnabled) {
                // Same press pattern as the price button, reporting the look-inside action for the
                // saved item. Locked items get no listener and a disabled button.
                lookInsideButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (lookInsideTouchEvent == null) {
                                lookInsideTouchEvent = new SavedTouchDownEvent();
                            }
                            lookInsideTouchEvent.touchedItem = listItem;
                            lookInsideTouchEvent.touchedView = v;
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (lookInsideTouchEvent != null && lookInsideTouchEvent.touchedView == v) {
                                lookInsideTouchEvent = null;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Here the saved press is cleared only when the release matches. A
                            // release on another view leaves it in place until the next
                            // ACTION_DOWN overwrites it.
                            if (lookInsideTouchEvent != null && lookInsideTouchEvent.touchedView == v) {
                                lookInsideButtonListener.onLookInsideButtonClicked(lookInsideTouchEvent.touchedItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                                lookInsideTouchEvent = null;
                            }
                        }
                        //true を指定するとイベントの処理が終了したことを意味する。
                        //今後、このイベントに対してこれ以上の処理を行わない。
                        //false を指定すると、未だイベントを処理する必要があることを意味する。
                        return false;
                    }
                });
            } else {
                lookInsideButton.setOnTouchListener(null);
                lookInsideButton.setEnabled(false);
            }
        }

        if (titleTextView != null) {
            titleTextView.setText(listItem.getName());
        }
        if (seriesTitleTextView != null) {
            // シリーズ名がない場合はタイトルを表示する
            String seriesTitle = ShelfUtils.getSeriesNameOrNull(listItem.contentId);
            // Looks up the series name by content id and falls back to the item name when none is
            // found.
            seriesTitleTextView.setText((seriesTitle != null) ? seriesTitle : listItem.getName());
        }
        if (authorTextView != null) {
            authorTextView.setText(listItem.getAuthor());                          // 著者名
        }
        if(sectionTitleTextView != null) {
            sectionTitleTextView.setText(listItem.getPackedTitle());
        }

        if (progressBar != null) {
            // The progress bar shows, with the item's progress, only for the six downloading,
            // queued and notify-waiting statuses. Every other status hides it.
            if (listItem.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable(){
                @Override
                public final boolean check(final MGOnlineContentsListItem item) {
                    boolean check = false;
                    ContentsListStatus.ContentsStatus status = listItem.getStatus();
                    if (status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING ||
                            status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
                            status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING ||
                            status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING ||
                            status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING ||
                            status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING) {
                        check = true;
                    }
                    return check;
                }
            })) {
                progressBar.setProgress(listItem.getProgress());   // ダウンロード進捗率
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        if (categoryIcon != null) {
            StoreUtils.setContentsTypeIcon(categoryIcon, listItem);
        }

        // A cached cover is shown at once. Otherwise a load is requested for this position and a
        // placeholder is shown. The later load result calls notifyDataSetChanged, and the rebind
        // then finds the bitmap in the cache.
        if (imgView != null) {
            Bitmap bitmap = coverBitmapLoader.getCachedBitmap(position);
            if (bitmap == null) {
                coverBitmapLoader.requestLoad(position);
                imgView.setImageBitmap(CoverUtils.getSelfLoadingCover(context));
            } else {
                imgView.setImageBitmap(bitmap);
            }
        }
        if (lastBoundPosition < position) {
            lastBoundPosition = position;
        }
        return convertView ;
    }

    /**
     * Reads the id under the adapter lock, then looks up the item outside the lock.
     */
    @Override
    public Object getItem(int position) {
        final String contentId;
        synchronized (this) {
            contentId = contentIds.get(position).contentId;
        }
        return MGPurchaseContentsManager.getOnlineItem(contentId);
    }

    /**
     * Counts heading rows as well as product rows.
     */
    @Override
    public int getCount() {
        synchronized (this) {
            return contentIds.size();
        }
    }

    /**
     * The position is used as the id, so ids change whenever setContentIds reorders the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public final ContentIdWithIndex getContentIdWithIndex(int position) {
        synchronized (this) {
          return contentIds.get(position);
        }
    }

    /**
     * Replaces the contents in place under the adapter lock, then runs pause and resume while
     * still holding the lock. The loader cache is therefore cleared and the list redrawn against
     * the new positions.
     */
    final void setContentIds(List<ContentIdWithIndex> newContentIds) {
        synchronized (this) {
            contentIds.clear();
            contentIds.addAll(newContentIds);
            reloadCovers();
        }
    }

    private void reloadCovers() {
        pause();
        resume();
    }

    /**
     * One list entry. Heading rows use isIndex and text, and product rows use contentId.
     */
    static class ContentIdWithIndex {
        private final boolean isIndex;

        final String text;
        final String subtitle;
        final String contentId;

        ContentIdWithIndex(boolean isIndex, String text, String subtitle, String contentId) {
            this.isIndex = isIndex;
            this.text = text;
            this.subtitle = subtitle;
            this.contentId = contentId;
        }
    }

    /**
     * A Handler built with no arguments is bound to the Looper of the thread that creates the
     * adapter, so refreshRunnable runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh is skipped when no status listener is set or the list is scrolling. It is not
     * posted again, so the next notifyDataSetChanged or resume brings the redraw.
     */
    private final Runnable refreshRunnable = new Runnable(){
        @Override
        public void run() {
            synchronized (StoreListViewAdapter.this) {
                if (listViewStatusListener == null || listViewStatusListener.isScrolling()) {
                    return;
                }
            }
            StoreListViewAdapter.super.notifyDataSetChanged();
        }
    };

    /**
     * Each call cancels any pending refresh and posts a new one 400 ms later, so a burst collapses
     * into one redraw. Calls at 0, 100 and 300 ms give a single refresh at 700 ms.
     */
    @Override
    public synchronized void notifyDataSetChanged() {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 400);
    }

    /** フリックなどによるリストのスクロールが停止しているかどうかを取得するためのリスナー。
     */
    @Override
    public final void setStatusListener(StoreListView.ListViewStatusListener listener) {
        // Both getView and the loader read this listener under the same lock.
        synchronized (this) {
            this.listViewStatusListener = listener;
        }
    }

    /**
     * Feeds the cover loader positions and items from this adapter. It is a field so it exists
     * before the constructor passes it to the loader.
     */
    private final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface coverLoaderInterface = new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {

        @Override
        public final int getLoadCenterPosition() {
            return getCenterPosition();
        }

        @Override
        public final MGOnlineContentsListItem getContentsItem(int position) {
            return (MGOnlineContentsListItem) getItem(position);
        }

        // Asks the loader to keep visibleItemCount items, falling back to every row when the count
        // is 0.
        @Override
        public final int getLoadCount() {
            if (visibleItemCount == 0){
                return getCount();
            }
            return visibleItemCount;
        }

        // Any result other than END_TASK asks for a redraw, which the 400 ms delay merges with
        // other results.
        @Override
        public final void onLoadResult(final LocalCoverBitmapLoader.CoverLoadResult result) {
            if (result != LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                notifyDataSetChanged();
            }
        }
    };
}
