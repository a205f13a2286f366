/*
 * Fills a bookshelf list with rows of book covers; each row is a BookGridLineView holding as many
 * covers as fit across the display. getView works out the column count, binds each cell to its
 * book and to a cached cover or the default bitmap, and queues a cover load request when no usable
 * cover is cached. A request's runnable either registers a CoverLoadingObserver on the online item
 * and calls the item's getBitmap, or, when a temporary cover file already exists, scales it,
 * caches it with its row and column, and posts the bind to the main handler in time slots 200 ms
 * apart. When the observer hears that its item changed, it queues the request again.
 * GridCoverCache evicts the cover whose row is farthest from the middle of the visible rows.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.util.CoverUtils;
import com.talbeza.android.util.BitmapUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

class BookGridAdapter
        extends BookBaseAdapter {
    final Context context;
    Bookshelf shelf;
    /**
     * The row count returned by getCount; each row shows columnCount books.
     */
    int count;
    /**
     * Recomputed in every getView call from the display width. Book slots are indexed as column +
     * row * columnCount.
     */
    int columnCount;
    float coverWidth;
    float coverHeight;
    float lineHeight;
    float gridMargin;
    int scaleWidth;
    int scaleHeight;
    OnItemClickListener itemClickListener;
    BookGridStatusListener statusListener;
    /**
     * 0 is normal mode; any other value counts as edit mode.
     */
    int mode = 0;
    final GridCoverCache coverCache;
    private final LayoutInflater inflater;
    private final Handler handler = new Handler();
    private final MGFileManager fileManager;
    private final MGPurchaseContentsManager purchaseManager;
    private final MGDownloadServiceManager downloadManager;
    boolean searchMode = false; // 本棚検索モードかどうか。
    /**
     * The uptime in milliseconds at which the last cover bind was scheduled. It is guarded by this
     * adapter's monitor and reset to 0 whenever loading restarts.
     */
    private long lastPostTime = 0;
    /**
     * Shown in cells whose cover is not cached or has been recycled.
     */
    Bitmap defaultBitmap = null;

    public BookGridAdapter(Context context,
                           Bookshelf shelf,
                           MGFileManager fileManager,
                           MGPurchaseContentsManager purchaseManager,
                           MGDownloadServiceManager downloadManager) {
        this.context = context;
        this.inflater = ((LayoutInflater) context.getSystemService("layout_inflater"));
        this.shelf = shelf;
        this.fileManager = fileManager;
        this.purchaseManager = purchaseManager;
        this.downloadManager = downloadManager;
        this.coverCache = new GridCoverCache();
    }

    /**
     * Leaving edit mode clears the selection, so no ids stay selected into normal mode.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (!isEditMode()) {
            this.shelf.bookInfos.selectedIds.clear();
        }
    }

    public final boolean isEditMode() {
        return this.mode != 0;
    }

    /**
     * Pending handler work is dropped and the bind schedule is reset before the base class tears
     * down the observers and views.
     */
    public final void release() {
        this.handler.removeMessages(0);
        synchronized (this) {
            this.lastPostTime = 0L;
        }
        super.release();
    }

    /**
     * Restarts the cover loader and resets the bind schedule before the list redraws, so the
     * getView calls that follow queue fresh requests.
     */
    public void notifyDataSetChanged() {
        this.coverLoadManager.stop();
        this.handler.removeMessages(0);
        synchronized (this) {
            this.lastPostTime = 0L;
        }
        this.coverLoadManager.start();
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return this.count;
    }

    public Object getItem(int position) {
        return this.shelf.getBookInfo(position, searchMode);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int firstIndex = 0;
        BookGridLineView lineView;
        // A new row is inflated and set up only when there is no recycled view to reuse. It is
        // lineHeight tall and matches the parent width (-1).
        if (convertView == null) {
            lineView = (BookGridLineView) this.inflater.inflate(R.layout.shelf_book_gridline, null);
            lineView.setLayoutParams(new AbsListView.LayoutParams(-1, (int) this.lineHeight));
            // initialize (start)
            {
                float width = this.coverWidth;
                float height = this.coverHeight;

                float spaceY = this.gridMargin;
                {
                    lineView.display = ((WindowManager) lineView.getContext().getSystemService("window")).getDefaultDisplay();

                    // The dimension is stored in lineView.columnCount and used as the row's right
                    // padding and as the space subtracted from the display width below.
                    lineView.columnCount = lineView.getContext().getResources().getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_left);

                    lineView.itemWidth = width;
                    lineView.itemHeight = height;
                    lineView.spacing = spaceY;

                    lineView.itemContainer = ((LinearLayout) lineView.findViewById(R.id.shelf_book_gridline));
                    lineView.itemContainer.setPadding(0, 0, lineView.columnCount, 0);

                    lineView.searchResultView = lineView.findViewById(R.id.shelf_search_result_none);
                }
            }
            // initialize (end)

            registerView(lineView);
        } else {
            lineView = (BookGridLineView) convertView;
        }
        // The background is chosen from the row position and the shelf type.
        lineView.setBackgroundResource(ShelfUtils.getShelfConfigValue(position, this.shelf.shelfType));
        lineView.setLine(position);

        // While the cells are resized, any child removed from the row has its observer released
        // and forgotten, so no observer keeps updating a view that is gone. The listener is
        // removed again right after setItemCount.
        lineView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
            }

            public void onChildViewRemoved(View parent, View child) {
                BookItemObserver observer = BookGridAdapter.this.getItemObserver(child);
                if (observer == null) {
                    return;
                }
                observer.release();
                BookGridAdapter.this.itemObservers.remove(child);
            }
        });

        // Columns are the covers that fit across the display after the right margin. For example,
        // display width 1080, margin 40 and itemWidth 200 give 1040 / 200 = 5.2, truncated to 5.
        int line = (int) ((lineView.display.getWidth() - lineView.columnCount) / lineView.itemWidth);
        lineView.setItemCount(line);
        this.columnCount = line;
        lineView.setOnHierarchyChangeListener(null);
        // Runs after setItemCount so every cell that now exists has an observer before the binding
        // loop below.
        attachItemObservers(lineView);

        int bookCount = shelf.bookInfos.getBookCount();

        // 0件の場合、「本棚に対象書籍が存在しないもの」をセットする
        lineView.setSearchResultNone(searchMode && (position == 0) && (bookCount == 0));
        // A cell's book index is column + row * columnCount; for example, row 2 with 5 columns
        // covers indexes 10 to 14. Indexes at or past the book count leave the cell empty and
        // hidden.
        for (int column = 0; column < this.columnCount; column++) {
            int index = column + position * this.columnCount;
            ShelfBookInfo info;
            if (index < bookCount) {
                info = this.shelf.getBookInfo(index, searchMode);
                if (info == null) {
                    lineView.setImageBitmap(column, null);
                    lineView.setVisible(column, false);
                    continue;
                } else {
                    // The info's publisher field serves as the contents id for every lookup below.
                    String contentsId = info.publisher;
                    String seriesTitle = BookshelfDB.getSortKey(contentsId);
                    // A missing sort key falls back to a single space, so the series title is
                    // never null.
                    if (seriesTitle == null) {
                        seriesTitle = " ";
                    }
                    firstIndex = ShelfUtils.getShelfFlags(contentsId, this.shelf);
                    Bitmap fDefaultBitmap = this.coverCache.get(contentsId);
                    BookItemObserver itemObserver = getItemObserver(lineView.getChildView(column));
                    // If the cached cover is missing or recycled, the cell shows the default
                    // bitmap for now and, when the online item is known, a load is queued. With no
                    // online item, the default bitmap stays.
                    if ((fDefaultBitmap == null) || (fDefaultBitmap.isRecycled())) {
                        fDefaultBitmap = this.defaultBitmap;
                        MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentsId);
                        if (onlineItem != null) {
                            ShelfUtils.CoverLoadRequest coverLoadRequest = createCoverLoadRequest(lineView, itemObserver, position, column, onlineItem, firstIndex);
                            requestCover(coverLoadRequest);
                        }
                    }
                    lineView.setVisible(column, true);
                    BookGridLineView.BookItemView itemView = lineView.getItemView(column);
                    if (itemView != null) {
                        if (ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
                            itemView.setSeriesTextVisible(true);
                        } else {
                            itemView.setSeriesTextVisible(false);
                        }

                        // Measure once to get the height of the series title text
                        if (lineView.selectedIndex < 0) {
                            itemView.measure((int) lineView.itemWidth, (int) lineView.itemHeight);
                            itemView.layout(0, 0, (int) lineView.itemWidth, (int) lineView.itemHeight);
                            lineView.selectedIndex = ((TextView) itemView.findViewById(R.id.cover_series_text)).getHeight();
                        }
                        int textHeight = lineView.selectedIndex;
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) lineView.itemWidth, (int) (lineView.itemHeight + lineView.spacing));
                        // Each item is itemHeight + spacing tall, with a bottom margin of spacing
                        // minus the text height; for example, spacing 30 and text height 20 give a
                        // 10 pixel margin. Gravity 1 centres the item horizontally.
                        layoutParams.setMargins(0, 0, 0, (int) lineView.spacing - textHeight);
                        layoutParams.gravity = 1;
                        itemView.setLayoutParams(layoutParams);
                    }
                    // The observer exists because attachItemObservers ran for every column above.
                    itemObserver.bind(contentsId, fDefaultBitmap, BookshelfCoverViewRenderer.ViewType.GRID, firstIndex);

                    lineView.setContentsId(column, contentsId);
                    lineView.setSeriesTitle(column, seriesTitle);
                    // In normal mode a tap goes to itemClickListener when one is set. In edit
                    // mode, or when no listener is set, a book allowed on the shelf in the current
                    // mode is removed from it and the grid is refreshed.
                    lineView.setOnItemClickListener(column, new BookGridLineView.OnItemClickListener() {
                                                        public final void onItemClick(String contentsId) {
                                                            if (!BookGridAdapter.this.isEditMode()) {
                                                                if (BookGridAdapter.this.itemClickListener != null) {
                                                                    BookGridAdapter.this.itemClickListener.onItemClick(contentsId);
                                                                    return;
                                                                }
                                                            }
                                                            if (!ShelfUtils.canShowOnShelf(contentsId, BookGridAdapter.this.mode)) {
                                                                return;
                                                            }
                                                            BookGridAdapter.this.shelf.removeBook(contentsId);
                                                            BookGridAdapter.this.notifyDataSetChanged();
                                                        }
                                                    }
                    );
                }
            } else {
                lineView.setImageBitmap(column, null);
                lineView.setVisible(column, false);
            }
        }
        return lineView;
    }

    /**
     * Creates an observer for each cell that lacks one, registers it with the download manager so
     * download changes reach it, and keys it by the cell's child view.
     */
    private void attachItemObservers(BookGridLineView lineView) {
        Object child;
        Object itemObserver;
        for (int j = 0; j < this.columnCount; j++) {
            child = lineView.getChildView(j);
            itemObserver = getItemObserver(child);
            if (itemObserver == null) {
                BookGridLineView.BookItemView itemView = lineView.getItemView(j);
                itemObserver = new BookItemObserver(itemView, null, this.purchaseManager, this.downloadManager);
                this.downloadManager.addObserver((Observer) itemObserver);
                putItemObserver(child, (BookItemObserver) itemObserver);
            }
        }
        return;
    }

    /**
     * Builds a request whose runnable loads one cell's cover. row, column and shelfIndex are
     * captured so the result can be checked against where the view is when the cover arrives.
     */
    private ShelfUtils.CoverLoadRequest createCoverLoadRequest(final BookGridLineView lineView,
                                                               final BookItemObserver itemObserver, final int row, final int column, final MGOnlineContentsListItem onlineItem, final int shelfIndex) {
        Runnable runnable = new Runnable() {
            // Remembers which shelf was shown when the request was made, so a bind after a shelf
            // switch can be detected and skipped.
            private final Bookshelf capturedShelf = BookGridAdapter.this.shelf;

            /**
             * Starts executing the active part of the class' code. This method is
             * called when a thread is started that has been created with a class which
             * implements {@code Runnable}.
             */
            public void run() {
                // Loads are skipped entirely after release, because release sets active.
                if (BookGridAdapter.this.active) {
                    return;
                }
                // Only one observer per content id is kept: an earlier one is unregistered from
                // its item before the new one replaces it in the map.
                CoverLoadingObserver observer = (CoverLoadingObserver) BookGridAdapter.this.getContentsObserver(onlineItem.contentId);
                if (observer != null) {
                    observer.item.unregisterObserver(observer);
                }
                observer = new CoverLoadingObserver(onlineItem, lineView, row, itemObserver, column, shelfIndex);
                // The observer is stored in the map whatever registration returns. When
                // registration returns true, the runnable stops here and waits for the item's
                // notification.
                boolean result = onlineItem.registerObserver(observer);
                BookGridAdapter.this.putContentsObserver(onlineItem.contentId, observer);
                if (result) {
                    return;
                }
                String contentId = onlineItem.contentId;
                MGFileManager fileManager = BookGridAdapter.this.fileManager;
                // With no temporary file, the item is asked for its bitmap and the observer stays
                // registered to hear when it changes. Otherwise the observer is removed and the
                // file is loaded directly.
                if (!CoverUtils.isTmpFileExisting(contentId)) {
                    onlineItem.getBitmap(true, true);
                } else {
                    onlineItem.unregisterObserver(observer);
                    BookGridAdapter.this.removeContentsObserver(onlineItem.contentId);

                    String contentsId = onlineItem.getContentsId();
                    MGFileManager coverFileManager = BookGridAdapter.this.fileManager;
                    Bitmap coverBitmap = CoverUtils.loadLargeTmpImage(contentsId);
                    if (coverBitmap == null) {
                        return;
                    }
                    // The cover is scaled to scaleWidth by scaleHeight and cached with its row and
                    // column, which GridCoverCache uses for eviction.
                    final Bitmap scaledBitmap = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.SCALE_MATCH, coverBitmap, BookGridAdapter.this.scaleWidth, BookGridAdapter.this.scaleHeight);
                    BookGridAdapter.this.coverCache.putCover(onlineItem.getContentsId(), scaledBitmap, row, column);
                    synchronized (BookGridAdapter.this) {
                        // Binds are spaced 200 ms apart: each is scheduled 200 ms after the
                        // previous one, or 200 ms from now if that slot is already past. For
                        // example, last 5000 and now 5100 gives 5200; last 4000 and now 5100 gives
                        // 5300.
                        BookGridAdapter.this.lastPostTime = (BookGridAdapter.this.lastPostTime + 200L);
                        if (BookGridAdapter.this.lastPostTime < SystemClock.uptimeMillis()) {
                            BookGridAdapter.this.lastPostTime = (SystemClock.uptimeMillis() + 200L);
                        }
                        BookGridAdapter.this.handler.postAtTime(new Runnable() {
                            public void run() {
                                if (BookGridAdapter.this.active) {
                                    return;
                                }
                                // A bind that no longer fits is dropped and gives back its 200 ms
                                // slot. That happens when the shelf changed, the row view was
                                // recycled to another line, or the row scrolled out of view.
                                if ((!capturedShelf.id.toString().equals(BookGridAdapter.this.shelf.id.toString())) || (lineView.getLine() != row) || (!BookGridAdapter.this.statusListener.isPositionVisible(row))) {
                                    synchronized (BookGridAdapter.this) {
                                        BookGridAdapter.this.lastPostTime = BookGridAdapter.this.lastPostTime - 200L;
                                        return;
                                    }
                                }
                                itemObserver.bind(onlineItem.contentId, scaledBitmap, BookshelfCoverViewRenderer.ViewType.GRID, shelfIndex);
                            }
                        }, BookGridAdapter.this.lastPostTime);
                    }
                }
            }
        };
        ShelfUtils.CoverLoadRequest request = new ShelfUtils.CoverLoadRequest(onlineItem.contentId, row, column, runnable);
        return request;
    }

    /**
     * Delegates to statusListener, which must be set before any cover request is made.
     */
    final boolean isPositionVisible(int position) {
        return this.statusListener.isPositionVisible(position);
    }

    final void clearCache() {
        this.coverCache.clear();
    }

    /**
     * Waits for an online item to report its contents id, then hands the work back to a new cover
     * load request on the main thread.
     */
    class CoverLoadingObserver
            implements Observer {
        private final Bookshelf shelf = BookGridAdapter.this.shelf;
        private final MGOnlineContentsListItem item;
        private final BookGridLineView view;
        private final int row;
        private final BookItemObserver itemObserver;
        private final int column;
        private final int shelfIndex;

        public CoverLoadingObserver(MGOnlineContentsListItem item, BookGridLineView view, int row, BookItemObserver itemObserver, int column, int shelfIndex) {
            this.item = item;
            this.view = view;
            this.row = row;
            this.itemObserver = itemObserver;
            this.column = column;
            this.shelfIndex = shelfIndex;
        }

        /**
         * This method is called when the Observable object which this object
         * observes is changed.
         *
         * @param observable the observed Observable object.
         * @param data       the data passed to {@link Observable#notifyObservers(Object)}.
         */
        public void update(Observable observable, Object data) {
            // Notifications for other ids are ignored. data is cast to String, so notifications
            // must carry the contents id.
            if (!((String) data).equals(this.item.getContentsId())) {
                return;
            }
            // Unregistered on the first matching notification, so each observer triggers at most
            // one new request.
            this.item.unregisterObserver(this);
            BookGridAdapter.this.removeContentsObserver(this.item.contentId);
            BookGridAdapter.this.handler.post(new Runnable() {
                public void run() {
                    // Applies the same staleness checks as the bind: shelf, row recycling and
                    // visibility. When all pass, the request is queued again and its runnable
                    // repeats the temporary-file check.
                    if ((!CoverLoadingObserver.this.shelf.id.toString().equals(BookGridAdapter.this.shelf.id.toString())) || (CoverLoadingObserver.this.view.getLine() != CoverLoadingObserver.this.row) || (!BookGridAdapter.this.statusListener.isPositionVisible(CoverLoadingObserver.this.row))) {
                        return;
                    }
                    ShelfUtils.CoverLoadRequest request = BookGridAdapter.this.createCoverLoadRequest(CoverLoadingObserver.this.view, CoverLoadingObserver.this.itemObserver, CoverLoadingObserver.this.row, CoverLoadingObserver.this.column, CoverLoadingObserver.this.item, CoverLoadingObserver.this.shelfIndex);
                    BookGridAdapter.this.requestCover(request);
                }
            });
        }
    }

    class GridCoverCache
            extends ShelfUtils.CoverCache {
        /**
         * Maps a contents id to (column, row) stored as Point x and y; only y is used for
         * eviction.
         */
        private final HashMap<String, Point> coverPositions = new HashMap();

        public GridCoverCache() {
        }

        public final synchronized void putCover(String contentsId, Bitmap bitmap, int line, int position) {
            super.put(contentsId, bitmap);
            this.coverPositions.put(contentsId, new Point(position, line));
        }

        /**
         * Picks the cover whose row is farthest from the middle visible row. With first visible 10
         * and 6 visible, the middle is 13, so a cover on row 2 (distance 11) goes before one on
         * row 20 (distance 7). Distance 0 is never chosen, so if every cover is on row 13 nothing
         * is evicted.
         */
        protected final void evictOldest() {
            int position = BookGridAdapter.this.statusListener.getFirstVisiblePosition() + BookGridAdapter.this.statusListener.getVisibleCount() / 2;
            int farPos = 0;
            String farKey = null;
            Iterator itr = this.coverPositions.keySet().iterator();
            while (itr.hasNext()) {
                String contentId = (String) itr.next();
                Point coord = (Point) this.coverPositions.get(contentId);
                int distance = Math.abs(coord.y - position);
                if (distance > farPos) {
                    farPos = distance;
                    farKey = contentId;
                }
            }
            if (farKey != null) {
                remove(farKey);
                this.coverPositions.remove(farKey);
            }
        }
    }

    public static abstract interface OnItemClickListener {
        public abstract void onItemClick(String contentsId);
    }
}
