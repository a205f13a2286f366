/*
 * Binds shelf books to list rows, draws their covers asynchronously and reflects the current
 * selection state. The list view registers itself as statusListener. getView then reads the
 * visible row count from it to size the cover cache and the load target, fetches each row's
 * ShelfBookInfo from shelf, and either draws a cached cover or queues a load request built by
 * createCoverLoadRequest. A loaded cover is bound on the handler only if the row still shows the
 * same position on the same shelf and is still visible. selectionMode changes both the row layout
 * and what the check icon and read button do.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.util.CoverUtils;
import com.talbeza.android.sh_naruto.widget.TextViewMultilineEllipse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

class BookListAdapter extends BookBaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Created on the constructing thread's looper. Cover observers and delayed binds are posted
     * here, and notifyDataSetChanged and release purge them.
     */
    private final Handler handler;
    private final SimpleDateFormat dateFormat;
    private final MGFileManager fileManager;
    private final MGPurchaseContentsManager purchaseManager;
    private final MGDownloadServiceManager downloadManager;
    /**
     * Cover tasks capture the shelf current when they are created and compare shelf ids before
     * binding, so replacing this field makes their pending binds do nothing.
     */
    Bookshelf shelf;
    /**
     * 0 is normal browsing, 1 and 2 show check icons, and 3 shows the move handle; any non-zero
     * value makes clearObservers() return true.
     */
    int selectionMode;
    /**
     * When true, rows come from the secondary infos of shelf, and an empty result is shown as a
     * single placeholder row.
     */
    boolean searchMode;
    OnButtonClickListener buttonClickListener;
    BookListStatusListener statusListener;
    /**
     * Sized to three screens of covers once a row is drawn with others on screen; see getView.
     */
    final ListCoverCache coverCache;

    public interface OnButtonClickListener {
        public void onButtonClick(String contentsId);
    }

    /**
     * Remembers the list position each cover was stored for, so eviction drops the cover farthest
     * from the middle of the screen rather than by age.
     */
    class ListCoverCache extends ShelfUtils.CoverCache {

        /**
         * Only covers stored through putCover get an entry here, so any other cache entry is never
         * chosen by evictOldest.
         */
        private final HashMap<String, Integer> positions;

        public ListCoverCache() {
            positions = new HashMap<String, Integer>();
        }

        @Override
        protected final void evictOldest() {
            // The center is the first visible position plus half the visible count; with no
            // listener it stays 0, so the highest positions go first. Example: first 10 and count
            // 6 give a center of 13, and entries at 2, 20 and 12 are 11, 7 and 1 away, so the one
            // at 2 is removed.
            int positionCenter = 0;
            if (statusListener != null) {
                positionCenter = statusListener.getFirstVisiblePosition()
                        + statusListener.getVisibleCount() / 2;
            }
            String idFarthest = null;
            int posDistFarthest = 0;
            for (final String id : positions.keySet()) {
                int posDist = positions.get(id) - positionCenter;
                // The comparison is strict, so on a tie the first entry met in HashMap order wins;
                // if every entry sits exactly at the center, nothing is removed.
                if (Math.abs(posDist) > posDistFarthest) {
                    idFarthest = id;
                    posDistFarthest = Math.abs(posDist);
                }
            }
            if (idFarthest != null) {
                remove(idFarthest);
                positions.remove(idFarthest);
            }
        }

        /**
         * Synchronized on the cache so the bitmap and its position entry are stored together.
         */
        public final synchronized void putCover(String contentsId, Bitmap bitmap, int position) {
            super.put(contentsId, bitmap);
            positions.put(contentsId, position);
        }
    }

    public BookListAdapter(Context c, Bookshelf b, MGFileManager fiMgr
            , MGPurchaseContentsManager pcMgr, MGDownloadServiceManager dsMgr) {
        selectionMode = 0;
        buttonClickListener = null;
        handler = new Handler();
        searchMode = false;

        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        shelf = b;
        dateFormat = new SimpleDateFormat(context.getString(R.string.date_format));
        fileManager = fiMgr;
        purchaseManager = pcMgr;
        downloadManager = dsMgr;
        coverCache = new ListCoverCache();
    }

    /**
     * Returning to mode 0 empties the selected ids, so the next selection starts fresh; moving
     * into or between selection modes keeps them.
     */
    public final void setSelectionMode(int aMode) {
        selectionMode = aMode;
        if (!clearObservers()) {
            shelf.bookInfos.selectedIds.clear();
        }
    }

    /**
     * True exactly when a selection mode is active; click handlers use it to choose selection
     * behaviour over reading.
     */
    public final boolean clearObservers() {
        return selectionMode != 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Drops pending handler messages with what 0, which include runnables queued with post and
        // postDelayed, so stale cover binds do not run against the changed data.
        handler.removeMessages(0);
        super.notifyDataSetChanged();
    }

    @Override
    public final void release() {
        handler.removeMessages(0);
        super.release();
    }

    @Override
    public boolean isEnabled(int position) {
        if (!searchMode) {
            return true; //enabled
        } else {
            // Only the placeholder row shown for an empty search result is disabled, so tapping it
            // does nothing.
            if (position == 0 && shelf.bookInfos.getBookCount() <= 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int getCount() {
        // We show only 'shelf_search_result_none' view when shelf is empty and search mode.
        if(searchMode == true && shelf.bookInfos.getBookCount() == 0){
            return 1;
        }

        // Outside the placeholder case the count comes from getBookCount() in both modes, while
        // getItem picks primary or secondary infos by searchMode.
        return shelf.bookInfos.getBookCount();
    }

    @Override
    public Object getItem(int position) {
        return shelf.getBookInfo(position, searchMode);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View pView;
        // New rows are registered with the base adapter once; recycled rows keep their
        // registration and observer.
        if (convertView == null) {
            pView = inflater.inflate(R.layout.shelf_book_listitem, parent, false);
            registerView(pView);
        } else {
            pView = convertView;
        }
        // Cache and load target track three screens, e.g. 6 visible gives 18. Updated on new and
        // recycled rows, only when the count is positive (it reads -1 while the list lays out its
        // first row after a scroll).
        if (statusListener != null && statusListener.getVisibleCount() > 0) {
            coverCache.maxSize = statusListener.getVisibleCount() * 3;
            setCoverLoadTarget(statusListener.getVisibleCount() * 3);
        }

        // Each row view gets one BookItemObserver over its cover and read button, created the
        // first time the view is seen; renderCover depends on it.
        if (super.getItemObserver(pView) == null) {
            Button button = (Button) pView.findViewById(R.id.shelf_read_button);
            putItemObserver(pView, new BookItemObserver(pView.findViewById(R.id.shelf_cover), button, purchaseManager, downloadManager));
        }
        // The tag holds the row's current position; the delayed cover bind compares against it to
        // detect that the view has been recycled for another row.
        pView.setTag(position);

        // Empty search: every book widget is hidden and only the no-result view is shown, while
        // the row keeps the normal item height.
        if(searchMode == true && shelf.bookInfos.getBookCount() == 0){
            pView.findViewById(R.id.shelf_check_icon).setVisibility(View.GONE);
            pView.findViewById(R.id.shelf_title_search_mode).setVisibility(View.GONE);
            pView.findViewById(R.id.shelf_category_search_mode).setVisibility(View.GONE);
            pView.findViewById(R.id.shelf_read_button).setVisibility(View.GONE);

            pView.findViewById(R.id.shelf_move_image).setVisibility(View.GONE);
            pView.findViewById(R.id.shelf_cover).setVisibility(View.GONE);
            pView.findViewById(R.id.shelf_title).setVisibility(View.GONE);
            pView.findViewById(R.id.shelf_info_search_mode).setVisibility(View.VISIBLE);
            pView.findViewById(R.id.shelf_info_category_author).setVisibility(View.GONE);
            pView.findViewById(R.id.shelf_info_middle).setVisibility(View.GONE);
            pView.findViewById(R.id.shelf_info_bottom).setVisibility(View.GONE);

            View listView = pView.findViewById(R.id.shelf_list_item);
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            listView.setVisibility(View.VISIBLE);
            layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.shelf_list_item_height);
            listView.setLayoutParams(layoutParams);
            listView.setBackgroundResource(R.drawable.transparent_background);

            pView.findViewById(R.id.shelf_search_result_none).setVisibility(View.VISIBLE);
            return pView;
        }

        ImageView moveIcon = (ImageView) pView.findViewById(R.id.shelf_move_image);
        ImageView checkIcon = (ImageView) pView.findViewById(R.id.shelf_check_icon);
        final ImageView categoryIcon = (ImageView) pView.findViewById(R.id.shelf_category);
        final TextViewMultilineEllipse title = (TextViewMultilineEllipse) pView.findViewById(R.id.shelf_title);
        final TextView series = (TextView) pView.findViewById(R.id.shelf_series);
        final TextView author = (TextView) pView.findViewById(R.id.shelf_author);
        final TextViewMultilineEllipse description = (TextViewMultilineEllipse) pView.findViewById(R.id.shelf_description);
        final TextView price_purchasedate = (TextView) pView.findViewById(R.id.shelf_price_purchasedate);
        final Button readButton = (Button) pView.findViewById(R.id.shelf_read_button);
        final ImageView tagIcon = (ImageView) pView.findViewById(R.id.tag_icon);


        // A recycled view may come from the placeholder branch, so every widget that branch hid is
        // shown again and the no-result view is hidden.
        title.setVisibility(View.VISIBLE);
        pView.findViewById(R.id.shelf_cover).setVisibility(View.VISIBLE);
        pView.findViewById(R.id.shelf_info_search_mode).setVisibility(View.GONE);
        pView.findViewById(R.id.shelf_info_category_author).setVisibility(View.VISIBLE);
        pView.findViewById(R.id.shelf_info_middle).setVisibility(View.VISIBLE);
        pView.findViewById(R.id.shelf_info_bottom).setVisibility(View.VISIBLE);
        pView.findViewById(R.id.shelf_search_result_none).setVisibility(View.GONE);

        View listView = pView.findViewById(R.id.shelf_list_item);
        listView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.shelf_list_item_height);
        listView.setLayoutParams(layoutParams);
        listView.setBackgroundResource(R.drawable.transparent_background);

        // Titles always take exactly two lines so rows line up; descriptions are capped at three
        // lines.
        title.setMinLines(2);
        title.setMaxLines(2);
        description.setMaxLines(3);

        ShelfBookInfo info = shelf.getBookInfo(position, searchMode);
        // A missing info still resets the row's cover through its observer, then collapses the
        // row.
        if(info == null){
            Log.w("PUBLIS", "BookListAdapter:getDefaultView() info == null");
            renderCover(null, pView, null, 0);
            listView.setVisibility(View.GONE);
            return pView;
        }

        final String contentId = info.publisher;

        // Modes 1 and 2 show a check icon that is filled when the book is in the selection; mode 3
        // shows the move handle instead.
        switch (selectionMode) {
            case 0:
                moveIcon.setVisibility(View.GONE);
                checkIcon.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                moveIcon.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                if (shelf.containsBook(contentId)) {
                    checkIcon.setImageResource(R.drawable.option_shelf_chk_filled);
                } else {
                    checkIcon.setImageResource(R.drawable.option_shelf_chk);
                }
                break;
            case 3:
                moveIcon.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.GONE);
            default:
                break;
        }

        MGOnlineContentsListItem oInfo = MGContentsManager.getOnlineItem(contentId);
        int overlay = ShelfUtils.getShelfFlags(contentId, shelf);
        // Without an online item the row shows dashes and no cover bitmap, but the shelf flags are
        // still passed so the overlay is drawn.
        if(oInfo == null){
            renderCover(contentId, pView, null, overlay);
            tagIcon.setVisibility(View.INVISIBLE);
            categoryIcon.setVisibility(View.INVISIBLE);
            readButton.setVisibility(View.INVISIBLE);
            title.setText("---");
            author.setText("---");
            description.setText("");
            price_purchasedate.setText(context.getResources().
                    getString(R.string.shelf_purchased_date) + ": ---");
        } else {
            Bitmap cover = coverCache.get(contentId);
            // A recycled bitmap counts as a miss: a load is queued and the row is drawn without a
            // bitmap until the cover arrives.
            if (cover == null || cover.isRecycled()) { //No cache
                //Set observer and start loading below.
                ShelfUtils.CoverLoadRequest request = createCoverLoadRequest(pView,
                        super.getItemObserver(pView), position, oInfo, overlay);
                requestCover(request);
                cover = null; // cover was recycled.
            }

            renderCover(contentId, pView, cover, overlay);
            BookInfoUtils.Category category = BookshelfDB.getBookCategory(contentId);
            // Comic shows the magazine icon for magazine content, wallpaper has its own icon, and
            // any other category, or none, gets the novel icon.
            if(category != null){
                switch (category){
                    case COMMIC :
                        if(oInfo.getContentsType() == MGOnlineContentsListItem.ContentsType.magazine){
                            categoryIcon.setBackgroundResource(R.drawable.opt_productslist_magazine_icon);
                        } else {
                            categoryIcon.setBackgroundResource(R.drawable.opt_productslist_comic_icon);
                        }
                        break;
                    case WALLPAPER :
                        categoryIcon.setBackgroundResource(R.drawable.opt_productslist_wall_icon);
                        break;
                    default :
                        categoryIcon.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
                }
            } else {
                categoryIcon.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
            }
            title.setText(BookshelfDB.getBookTitle(contentId));
            series.setText(BookshelfDB.getSortKeyAlt(contentId));
            author.setText(BookshelfDB.getBookSubtitle(contentId));
            String desc = BookshelfDB.getBookCoverUrl(contentId);
            description.setText(desc);
            // The publish date is preferred and the download date is used only when there is none;
            // with neither, the text reads the label followed by ": ---".
            String date = "";
            if (BookshelfDB.getPublishDate(contentId) != null) {
                date = dateFormat.format(BookshelfDB.getPublishDate(contentId));
            } else {
                if (BookshelfDB.getDownloadDate(contentId) != null) {
                    date = dateFormat.format(BookshelfDB.getDownloadDate(contentId));
                }
            }
            price_purchasedate.setText(context.getResources()
                    .getString(R.string.shelf_purchased_date) + ": "
                    + (date.length() == 0 ? "---" : date));

            // Listeners are set again on every bind so they capture this row's contentId;
            // otherwise a recycled view would act on the previous book.
            checkIcon.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A tap toggles the book's selection and redraws the list only in selection
                    // mode and only when canShowOnShelf allows it.
                    if (clearObservers() && ShelfUtils.canShowOnShelf(contentId, selectionMode)) {
                        shelf.removeBook(contentId);
                        notifyDataSetChanged();
                    }
                }
            });

            readButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // During selection the read button is hidden and its taps are ignored.
                    if(clearObservers()){
                        return;
                    }
                    if (buttonClickListener != null) {
                        buttonClickListener.onButtonClick(contentId);
                    }
                }
            });

            // Switch view for Series shelf.
            if(ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.SERIES_SHELF){
                title.setVisibility(View.GONE);
                series.setVisibility(View.VISIBLE);
                categoryIcon.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                price_purchasedate.setVisibility(View.GONE);
                readButton.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                series.setVisibility(View.GONE);
                categoryIcon.setVisibility(View.VISIBLE);
                description.setVisibility(View.VISIBLE);
                price_purchasedate.setVisibility(View.VISIBLE);
                if(clearObservers()) {
                    readButton.setVisibility(View.GONE);
                } else {
                    readButton.setVisibility(View.VISIBLE);
                }
            }

        }
        return pView;
    }

    //Load cover async.
    private ShelfUtils.CoverLoadRequest createCoverLoadRequest(final View pView,
            final BookItemObserver itemObserver, final int position,
            final MGOnlineContentsListItem oInfo, final int overlay) {
        // Runs when the base adapter processes the request. It replaces any earlier observer for
        // this content, then either reads the cover from its temporary file or waits for the
        // online item to report that the cover is ready.
        Runnable task = new Runnable() {
            // Captures the shelf current at request time, so the delayed bind can tell whether the
            // adapter has since switched shelves.
            private final Bookshelf shelf = BookListAdapter.this.shelf;

            @Override
            public void run() {
                // Only one observer per content id is kept; the old one is unregistered before the
                // new one is installed.
                Observer old = getContentsObserver(oInfo.contentId);
                if (old != null) {
                    oInfo.unregisterObserver(old);
                }
                removeContentsObserver(oInfo.contentId);

                Observer observer = new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        // Notifications for other contents are ignored. On a match the observer
                        // removes itself and posts a fresh request to the handler, which retries
                        // the load.
                        if (((String) data).equals(oInfo.getContentsId())) {
                            oInfo.unregisterObserver(this);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ShelfUtils.CoverLoadRequest newRequest = createCoverLoadRequest(pView,
                                            itemObserver, position, oInfo, overlay);
                                    requestCover(newRequest);
                                }
                            });
                        }
                    }
                };
                boolean regist = oInfo.registerObserver(observer);
                String oInfoId = oInfo.contentId;
                boolean isTmpExisting = CoverUtils.isTmpFileExisting(oInfoId);

                // The file is read only when it exists and registration returned false. Otherwise
                // the observer is stored, and if no file exists yet, getBitmap starts loading the
                // cover, which later triggers the observer.
                if (isTmpExisting && !regist) {
                    oInfo.unregisterObserver(observer);
                    final Bitmap bitmap = CoverUtils.loadLargeTmpImage(oInfo.getContentsId());
                    if(bitmap != null){
                        // Cached with its row position, so evictOldest can judge its distance from
                        // the screen center.
                        coverCache.putCover(oInfo.getContentsId(), bitmap, position);

                        // Binding waits 100 ms and runs on the handler. It is skipped if the shelf
                        // changed, if the view now shows another position, or if the row has
                        // scrolled off screen.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Check conditions to set the image.
                                if(!shelf.id.toString().equals(BookListAdapter.this.shelf.id.toString())) return;
                                if(Integer.valueOf(pView.getTag().toString()) != position) return;
                                if(isPositionVisible(position)) {
                                    itemObserver.bind(oInfo.contentId
                                            , bitmap
                                            , BookshelfCoverViewRenderer.ViewType.LIST
                                            , overlay);
                                }
                            }
                        },100);
                    }
                } else {
                    putContentsObserver(oInfo.contentId, observer);
                    if(!isTmpExisting) {
                        // Load the cover.
                        oInfo.getBitmap(true, true);
                    }
                }
            }
        };
        return new ShelfUtils.CoverLoadRequest(oInfo.contentId, position,
                0, task);
    }

    /**
     * Passes the bitmap, which may be null, straight to the row's observer; the observer must
     * already be installed by getView.
     */
    private void renderCover(String contentsId, View pView, Bitmap bitmap, int overlay){
        BookItemObserver itemview = super.getItemObserver(pView);
        itemview.bind(contentsId, bitmap, BookshelfCoverViewRenderer.ViewType.LIST, overlay);
    }

    @Override
    final boolean isPositionVisible(int position) {
        // Without an attached list no row counts as visible, so delayed binds are dropped.
        if (statusListener == null) {
            return false;
        }
        return statusListener.isPositionVisible(position);
    }

    @Override
    final void clearCache() {
        coverCache.clear();
    }
}
