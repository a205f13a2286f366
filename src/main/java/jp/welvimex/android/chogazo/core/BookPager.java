/*
 * Arranges a book's pages into three reusable sheets and draws them through OpenGL, keeping track
 * of their scroll position, scale and margins. Slot 1 of the sheets array holds the main sheet,
 * and slots 0 and 2 hold its neighbours. Sheet items come from the book plus optional blank pages.
 * In scroll mode, page sizes come from a SheetSizeStore whose prepared callback runs
 * onSheetsLoaded, and tile callbacks from the shared TileLoader relay out the sheet that holds the
 * loaded page. Scrolling enters through scrollBy or scrollToPage and reaches applyScroll, which
 * rotates the sheet array when the current sheet changes and then lays the sheets out again.
 * Layout values are written under the static lock and copied under that same lock at the start of
 * drawSheets, while the stage moves from LAYOUT to ARRANGING to READY as sizes and positions
 * become known.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.chogazo.core.util.RamenKey;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.SizeDispatcher;
import jp.welvimex.android.ramen.SizeF;
import jp.welvimex.android.ramen.TileDispatcher;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;

public class BookPager {
    /**
     * Static, so one monitor is shared by every BookPager; layout writers such as scrollToPage,
     * updateSheet, setZoom, moveToPosition and applyScroll hold it, as does the copy step at the
     * start of drawSheets.
     */
    static final Object lock = new Object();
    public final Book book;
    /**
     * Rebuilt by reloadSheetItems. A position in this list is a page index, and SheetItem.index
     * minus firstPageIndex is that page's sheet index; in spread mode two consecutive items with
     * the same index share one sheet.
     */
    public List<SheetItem> sheetItems;
    private final TileLoader tileLoader;
    /**
     * Always three sheets, and slot 1 is the main sheet. In horizontal left-to-right mode slot 2
     * holds the lower sheet index and slot 0 the higher; in every other mode it is the other way
     * round. applyScroll rotates this array instead of reloading the sheets.
     */
    public final Sheet[] sheets;
    /**
     * A copy-on-write list, so drawHighlights iterates over a snapshot even if the list changes
     * during a frame.
     */
    private final List<BookView.Highlight> highlights;
    public final BookView view;
    public boolean rtl;
    private Size viewSize;
    /**
     * Index into sheetItems of the current page; setPageIndex clamps it, while updatePageIndex
     * assigns it directly.
     */
    int pageIndex;
    private final SheetSizeStore sizeStore;
    /**
     * A copy of the view's blank pages, or null when the view has none; getPageCount subtracts its
     * length from the item count.
     */
    private final BlankPageData[] blankPages;
    /**
     * Starts as null, so the constructor's setStage(LAYOUT) counts as a change and is reported to
     * the view.
     */
    private BookView.ViewerStage stage;
    /**
     * Stays -1 until updatePageIndex accepts its first page change.
     */
    private int lastPageIndex = -1;
    /**
     * SheetItem.index of the first item; it is subtracted from every item index to give zero-based
     * sheet indexes.
     */
    private int firstPageIndex;
    private boolean started;
    /**
     * Sheet index of the page shown before the latest accepted page change; shouldUpdateSheet
     * compares it with the current sheet index to detect a backward move.
     */
    private int lastSheetIndex;
    /**
     * The last loaded state sent to onPageLoadStateChanged; it stays null until the first call, so
     * the first notification always goes through.
     */
    private Boolean loadingFlag;
    /**
     * Scroll position over the whole strip of sheets; getRelativeX and getRelativeY subtract the
     * current sheet's offset from it.
     */
    float scrollX;
    float scrollY;

    /**
     * Wires the size store and tiling callbacks, copies the blank pages, builds the sheet items
     * and creates the three sheets. Throws IllegalArgumentException for a null blank page entry or
     * a null base tile size.
     */
    BookPager(@NonNull BookView view, @NonNull Book book) {
        this.view = view;
        this.book = book;
        this.sizeStore = new SheetSizeStore(book.getLoader(), view.workerThread);
        // Fires once the store holds sizes for the current view size, after which scroll-mode
        // layout can use real page sizes.
        this.sizeStore.preparedListener = new SheetSizeStore.OnPreparedListener() {
            @Override
            public final void onPrepared() {
                CgvLog.info();
                BookPager.this.onSheetsLoaded(true);
            }
        };
        this.sizeStore.progressListener = new SheetSizeStore.OnProgressListener() {
            @Override
            public final void onProgress(int total, int completed) {
                Object[] args = {total, completed};
                CgvLog.verbose();
            }
        };
        this.highlights = new CopyOnWriteArrayList<>();
        setStage(BookView.ViewerStage.LAYOUT);
        // The array itself is copied but its entries are shared, and a null entry throws before
        // any item is built.
        BlankPageData[] viewBlankPages = this.view.blankPages;
        if (viewBlankPages != null && viewBlankPages.length != 0) {
            this.blankPages = Arrays.copyOf(viewBlankPages, viewBlankPages.length);
            for (BlankPageData blankPage : this.blankPages) {
                if (blankPage == null) {
                    throw new IllegalArgumentException();
                }
            }
        } else {
            this.blankPages = null;
        }
        reloadSheetItems();
        this.lastSheetIndex = 0;
        GlHandler glHandler = this.view.glHandler;
        // Shared by the layers of all three sheets. Each callback key carries a location and a
        // page index, which RamenKey extracts.
        TiledLayer.TilingListener tilingListener = new TiledLayer.TilingListener() {
            @Override
            public final void onSizeLoadFailed(@NonNull String key, @NonNull Throwable throwable) {
                // A failed size load is reported to the error listener, if there is one, with the
                // page's location and index; the view's tile state is refreshed either way.
                String location = RamenKey.extractKey(key);
                int pageIndex = RamenKey.parseIndex(key);
                BookView bookView = BookPager.this.view;
                LoadError loadError = LoadError.toLoadError(location, throwable);
                BookView.OnErrorListener onErrorListener = bookView.onErrorListener;
                if (onErrorListener != null) {
                    onErrorListener.onError(loadError, pageIndex);
                }
                BookPager.this.view.onTileStateChanged();
            }

            @Override
            public final void onSizeLoaded(@NonNull String key) {
                // In scroll mode a newly known page size changes the extent of its sheet, so that
                // sheet is laid out again at its current scale.
                if (BookPager.this.view.isScrollMode()) {
                    BookPager.this.updateSheetForPage(RamenKey.parseIndex(key), true);
                }
            }

            @Override
            public final void onTileLoaded(@NonNull String key, boolean loaded) {
                // In page mode a finished tile relays out its page's sheet, keeping the scale only
                // when the view's keepScale is set. The loaded state is announced once the main
                // sheet is full.
                if (loaded && !BookPager.this.view.isScrollMode()) {
                    BookPager.this.updateSheetForPage(RamenKey.parseIndex(key), BookPager.this.view.keepScale);
                }
                BookPager.this.view.onTileStateChanged();
                if (loaded && BookPager.this.isCurrentSheetFull()) {
                    BookPager.this.notifyLoadingState(true);
                }
            }
        };
        this.tileLoader = new TileLoader(book.getLoader().getTileLoadListener());
        TileSize tileSize = book.getLoader().getTileSize();
        TileSize baseTileSize = book.getLoader().getBaseTileSize();
        // A null base tile size from the loader makes construction fail with
        // IllegalArgumentException.
        if (baseTileSize == null) {
            throw new IllegalArgumentException("BaseTileSize of this BitmapLoader is null");
        }
        // All three sheets share one TileLoader and one listener, so startLoading and stopLoading
        // act on the tiles of every sheet at once.
        this.sheets = new Sheet[3];
        for (int i = 0; i < 3; i++) {
            this.sheets[i] = new Sheet(glHandler, this.tileLoader, tilingListener, tileSize, baseTileSize);
        }
    }

    /**
     * Only stores the clamped index; nothing is scrolled or laid out until scrollToCurrentPage or
     * setCurrentPage runs. With 10 items, -3 becomes 0 and 12 becomes 9.
     */
    final void setPageIndex(int index) {
        this.pageIndex = clampPageIndex(index);
    }

    /**
     * Does nothing when the size is unchanged. Otherwise it drops back to the LAYOUT stage and
     * gives every page layer the full view size as its image size, which moveToPosition later
     * halves to find the view's centre. It also marks the size store unprepared, so isSizeLoading
     * is true in scroll mode until the posted prepare finishes.
     */
    final void setViewSize(final int width, final int height) {
        if (this.viewSize == null || this.viewSize.width != width || this.viewSize.height != height) {
            this.viewSize = new Size(width, height);
            setStage(BookView.ViewerStage.LAYOUT);
            for (Sheet sheet : this.sheets) {
                for (Page page : sheet.pages) {
                    TiledLayer layer = page.layer;
                    // The check runs for each page, so a non-positive width or height throws
                    // IllegalArgumentException.
                    if (width <= 0 || height <= 0) {
                        throw new IllegalArgumentException("width=" + width + ", height=" + height);
                    }
                    layer.imageSize = new Size(width, height);
                }
            }
            final SheetSizeStore sheetSizeStore = this.sizeStore;
            // Cleared on the calling thread before the post, so isSizeLoading reports true at once
            // instead of only after the handler runs.
            sheetSizeStore.prepared = false;
            // Release, new size and prepare run together on the size store's handler. Preparing
            // calls onSheetsLoaded through preparedListener.
            sheetSizeStore.handler.post(new Runnable() {
                @Override
                public final void run() {
                    sheetSizeStore.release();
                    sheetSizeStore.prepare(width, height);
                }
            });
        }
    }

    /**
     * Returns false when the load indicator drew for any sheet in this frame, and true otherwise.
     */
    final boolean drawSheets(@NonNull GL10 gl) {
        // Copies each layout value into its draw-time counterpart: position to translation, scale
        // to zoom, origin plus offset to spacing, margin to padding, and allPagesLoaded to
        // pageFlipped. Everything after this block reads only the copies, so a layout thread
        // writing under the same lock cannot change a sheet halfway through a frame.
        synchronized (lock) {
            for (Sheet sheet : this.sheets) {
                for (Page page : sheet.pages) {
                    TiledLayer layer = page.layer;
                    layer.translation.set(layer.position);
                    layer.zoom = layer.scale;
                }
                sheet.spacingX = sheet.getOriginX() + sheet.offsetX;
                sheet.spacingY = sheet.getOriginY() + sheet.offsetY;
                sheet.paddingX = sheet.marginX;
                sheet.paddingY = sheet.marginY;
                sheet.pageFlipped = sheet.allPagesLoaded;
            }
        }
        LoadIndicator loadIndicator = this.view.loadIndicator;
        Shadow shadow = this.view.shadow;
        Gutter gutter = this.view.gutter;
        int backgroundColor = this.view.backgroundColor;
        boolean indicatorDrawn = false;
        // A sheet whose hasPendingLoad() is false is skipped. Its pages are drawn only when both
        // the copied pageFlipped flag and isLoaded() are true; otherwise the load indicator is
        // drawn over its first page area.
        for (Sheet sheet : this.sheets) {
            if (sheet.hasPendingLoad()) {
                if (sheet.pageFlipped && sheet.isLoaded()) {
                    // A background colour of 0 means no background rectangle is drawn.
                    if (backgroundColor != 0) {
                        Size firstPageSize = sheet.getFirstPageSize();
                        RectF bounds;
                        // The background spans the sheet's view size scaled by
                        // getFirstPageWidth(true), starting from the copied spacing plus padding,
                        // and is drawn only if it intersects the sheet. Example: view 1000 wide,
                        // factor 1.5, spacing 0 and padding -250 give left -250 and right 1250.
                        if (sheet.hasPendingLoad() && !(sheet.viewWidth <= 0.0f) && !(sheet.viewHeight <= 0.0f)) {
                            float scale = sheet.getFirstPageWidth(true);
                            float left = sheet.spacingX + sheet.paddingX;
                            float top = sheet.spacingY + sheet.paddingY;
                            float right = sheet.viewWidth * scale + left;
                            float bottom = sheet.viewHeight * scale + top;
                            if (sheet.intersects(left, top, right, bottom)) {
                                bounds = new RectF(left, top, right, bottom);
                            } else {
                                bounds = null;
                            }
                        } else {
                            bounds = null;
                        }
                        if (firstPageSize != null && bounds != null) {
                            Gl.drawRect(gl, backgroundColor, firstPageSize, bounds);
                        }
                    }
                    Gl.resetColor(gl);
                    // The shadow covers the sheet's total page width and content height. Its
                    // corner falls back to 0,0 when both pages are empty.
                    if (shadow != null) {
                        // The shadow starts at the top-left corner of the non-empty pages
                        shadow.drawShadow(gl, sheet.getFirstPageSize(),
                                !sheet.pages[0].isEmpty() && !sheet.pages[1].isEmpty()
                                        ? Math.min(sheet.pages[0].layer.translation.x, sheet.pages[1].layer.translation.x)
                                        : !sheet.pages[0].isEmpty() ? sheet.pages[0].layer.translation.x
                                        : !sheet.pages[1].isEmpty() ? sheet.pages[1].layer.translation.x : 0.0f,
                                !sheet.pages[0].isEmpty() && !sheet.pages[1].isEmpty()
                                        ? Math.min(sheet.pages[0].layer.translation.y, sheet.pages[1].layer.translation.y)
                                        : !sheet.pages[0].isEmpty() ? sheet.pages[0].layer.translation.y
                                        : !sheet.pages[1].isEmpty() ? sheet.pages[1].layer.translation.y : 0.0f,
                                sheet.getTotalPageWidth(true), sheet.getContentHeight(true));
                    }
                    // Both page positions are visited even when a page is empty, so drawHighlights
                    // runs for each; drawHighlights returns early when the position has no page
                    // number.
                    for (int index = 0; index < 2; index++) {
                        Gl.resetColor(gl);
                        Page page = sheet.pages[index];
                        if (!page.isEmpty()) {
                            // Blank pages draw nothing in this branch.
                            if (page.isBlank()) {
                                PageItem pageItem = page.item;
                            } else {
                                switch (page.layer.state) {
                                    // On a size or base-tile load error, the page's fallback image
                                    // (set by setPageImage) is drawn at the copied translation and
                                    // zoom. It uses the page's sizeRect when there is one and the
                                    // image's own rect otherwise. Any state other than
                                    // READY_TO_DRAW and these two draws nothing.
                                    case SIZE_LOAD_ERROR:
                                    case BASE_TILE_LOAD_ERROR: {
                                        Image image = page.image;
                                        if (image != null) {
                                            float x = page.layer.translation.x;
                                            float y = page.layer.translation.y;
                                            float zoom = page.layer.zoom;
                                            Rect rect = page.sizeRect;
                                            if (rect != null) {
                                                image.draw(gl, page.layer.imageSize, rect, x, y, zoom);
                                                break;
                                            }
                                            image.draw(gl, page.layer.imageSize, image.rect, x, y, zoom);
                                        }
                                        break;
                                    }
                                    case READY_TO_DRAW:
                                        page.layer.draw(gl);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        drawHighlights(gl, sheet, index);
                    }
                    if (gutter != null) {
                        sheet.drawGutter(gl, gutter);
                    }
                } else if (loadIndicator != null) {
                    Size firstPageSize = sheet.getFirstPageSize();
                    // The indicator reports through its return value whether it drew, and any true
                    // result makes this method return false.
                    if (firstPageSize != null && loadIndicator.draw(gl, firstPageSize, sheet.spacingX, sheet.spacingY,
                            firstPageSize.width, firstPageSize.height)) {
                        indicatorDrawn = true;
                    }
                }
            }
        }
        if (loadIndicator != null) {
            // Advanced once per frame, after all sheets have been drawn.
            loadIndicator.advance();
        }
        return !indicatorDrawn;
    }

    /**
     * Does nothing while already started. Otherwise it shuts the loader down and refills its
     * dispatcher array: the first threadCount slots get SizeDispatchers on the size queue, and the
     * remaining slots get TileDispatchers on the tile queue with the bitmap pools. For example, a
     * threadCount of 2 with 5 slots gives 2 size threads and 3 tile threads.
     */
    final void startLoading() {
        if (!this.started) {
            this.tileLoader.shutdown();
            for (int i = 0; i < this.tileLoader.threadCount; i++) {
                this.tileLoader.dispatchers[i] = new SizeDispatcher(this.tileLoader.listener, this.tileLoader.sizeQueue);
                this.tileLoader.dispatchers[i].start();
            }
            for (int i = this.tileLoader.threadCount; i < this.tileLoader.dispatchers.length; i++) {
                this.tileLoader.dispatchers[i] = new TileDispatcher(this.tileLoader.listener, this.tileLoader.tileQueue, this.tileLoader.bitmapPools);
                this.tileLoader.dispatchers[i].start();
            }
        }
        this.started = true;
    }

    /**
     * Shutting down stops the dispatchers. Each layer's cancel and bitmap-pool clear are queued on
     * its GL handler instead of running here, so they happen on that handler's thread. started is
     * cleared even when nothing was running.
     */
    final void stopLoading() {
        if (this.started) {
            this.tileLoader.shutdown();
            for (Sheet sheet : this.sheets) {
                for (Page page : sheet.pages) {
                    final TiledLayer layer = page.layer;
                    layer.glHandler.queueEvent(new Runnable() {
                        @Override
                        public final void run() {
                            layer.cancelInternal();
                            layer.bitmapPool.clear();
                        }
                    });
                }
            }
        }
        this.started = false;
    }

    /**
     * Only the native release is posted to the size store's handler. Items, sizes and listeners
     * are cleared at once, so preparedListener can no longer call onSheetsLoaded afterwards.
     */
    final void releaseResources() {
        final SheetSizeStore sheetSizeStore = this.sizeStore;
        sheetSizeStore.handler.post(new Runnable() {
            @Override
            public final void run() {
                sheetSizeStore.release();
            }
        });
        sheetSizeStore.items = null;
        sheetSizeStore.sizes = null;
        sheetSizeStore.prepared = false;
        sheetSizeStore.pageSizes.clear();
        sheetSizeStore.continuousSizes.clear();
        sheetSizeStore.preparedListener = null;
        sheetSizeStore.progressListener = null;
    }

    /**
     * Ready means a view size is known and the stage has left LAYOUT. updateSheet returns early
     * before that, layoutSheets unloads every sheet, and updatePageIndex only stores the index.
     */
    final boolean isReady() {
        return this.viewSize != null && this.stage != BookView.ViewerStage.LAYOUT;
    }

    /**
     * The item list must not be empty, since get(0) throws otherwise. rtl is read again from the
     * book, and the size store receives the new items together with the current scroll mode.
     */
    public final void reloadSheetItems() {
        this.sheetItems = buildSheetItems();
        this.rtl = this.book.isRtl();
        this.firstPageIndex = this.sheetItems.get(0).index;
        this.sizeStore.setItems(this.sheetItems, this.view.isScrollMode());
    }

    /**
     * Without blank pages, the book's items are returned unchanged. Otherwise the left blanks come
     * first, then every book item copied with a running sheet index, each followed by the blanks
     * whose blankType equals its list position, and finally the right blanks. Example: one left
     * blank and book items with indexes 0, 1, 1, 2 give the blank sheet 0, item 0 sheet 1, both
     * items sharing index 1 sheet 2, and item 2 sheet 3.
     */
    @NonNull
    private List<SheetItem> buildSheetItems() {
        List<SheetItem> createdItems = this.book.createSheetItems();
        if (this.blankPages == null) {
            return createdItems;
        }
        List<SheetItem> result = new ArrayList<>(createdItems.size() + this.blankPages.length);
        int sheetIndex = 0;
        for (BlankPageData blankPageData : this.blankPages) {
            if (blankPageData.isLeftBlank()) {
                result.add(new BlankSheetItem(blankPageData.key, sheetIndex));
                sheetIndex++;
            }
        }
        int size = createdItems.size();
        for (int i = 0; i < size; i++) {
            SheetItem sheetItem = createdItems.get(i);
            result.add(sheetItem.copyWithIndex(sheetIndex));
            int added = addBlankPages(result, i, sheetIndex);
            // The spread partner is joined only when no blank page was inserted after the first
            // item; otherwise the next item gets its own sheet index on the next pass.
            if (added == 0) {
                int next = i + 1;
                if (next < size) {
                    SheetItem nextItem = createdItems.get(next);
                    // Two items sharing an index form one spread
                    if (sheetItem.index == nextItem.index) {
                        result.add(nextItem.copyWithIndex(sheetIndex));
                        added = addBlankPages(result, next, sheetIndex);
                        i = next;
                    }
                }
            }
            // Skips this item's sheet and every blank sheet inserted after it. For an item at
            // sheet 4 followed by two blanks (sheets 5 and 6), the next item starts at 7.
            sheetIndex += added + 1;
        }
        for (BlankPageData blankPageData : this.blankPages) {
            if (blankPageData.isRightBlank()) {
                result.add(new BlankSheetItem(blankPageData.key, sheetIndex));
                sheetIndex++;
            }
        }
        return result;
    }

    /**
     * Each matching blank gets its own sheet, numbered sheetIndex+1, sheetIndex+2 and so on.
     * Returns how many blanks were appended, or 0 when none match.
     */
    private int addBlankPages(@NonNull List<SheetItem> list, int itemIndex, int sheetIndex) {
        int added = 0;
        for (BlankPageData blankPageData : this.blankPages) {
            if (itemIndex == blankPageData.blankType) {
                added++;
                list.add(new BlankSheetItem(blankPageData.key, sheetIndex + added));
            }
        }
        return added;
    }

    /**
     * While scroll-mode sizes are still loading, it only requests a rescroll, which drops the
     * stage back to LAYOUT and asks the store for the pending sizes. Otherwise every sheet is
     * released; in scroll mode each is then rebuilt at once at its current scale, while in page
     * mode they stay released.
     */
    final void refreshSheets() {
        if (isSizeLoading()) {
            scrollToCurrentPage();
            return;
        }
        for (Sheet sheet : this.sheets) {
            sheet.release();
            if (this.view.isScrollMode()) {
                updateSheet(sheet, true);
            }
        }
    }

    /**
     * Runs from the size store's prepared callback. Scrolling and the scroller are stopped first
     * so that no fling moves the view while the sheets are placed. It then scrolls to the current
     * page, lays out all sheets, optionally updates each one, runs each sheet's cancelTiles and
     * requests a render. The stage reaches READY only if it is ARRANGING at the end, which it is
     * not when sizes are still loading.
     */
    public final void onSheetsLoaded(boolean update) {
        this.view.stopScrolling();
        this.view.scroller.abort();
        scrollToCurrentPage();
        layoutSheets(true);
        for (Sheet sheet : this.sheets) {
            if (update) {
                updateSheet(sheet, false);
            }
            sheet.cancelTiles();
        }
        this.view.requestRender();
        if (updatePageIndex(this.pageIndex)) {
            this.view.notifyPageChanged();
        }
        if (this.stage == BookView.ViewerStage.ARRANGING) {
            setStage(BookView.ViewerStage.READY);
        }
    }

    public final void scrollToCurrentPage() {
        scrollToPage(this.pageIndex);
    }

    /**
     * Does nothing without a view size. In scroll mode with sizes not yet prepared, the stage
     * returns to LAYOUT and the pending sizes are requested; onSheetsLoaded scrolls again once
     * they arrive. Otherwise scroll mode resets the zoom to 1 before jumping, and the stage
     * becomes ARRANGING.
     */
    private void scrollToPage(int index) {
        if (this.viewSize == null) {
            return;
        }
        if (isSizeLoading()) {
            setStage(BookView.ViewerStage.LAYOUT);
            this.sizeStore.loadPendingSizes();
            return;
        }
        synchronized (lock) {
            if (this.view.isScrollMode()) {
                setZoom(1.0f);
            }
            scrollToIndex(clampPageIndex(index));
        }
        setStage(BookView.ViewerStage.ARRANGING);
    }

    /**
     * Always false in page mode, which never waits for sizes, whatever state the store is in.
     */
    public final boolean isSizeLoading() {
        return this.view.isScrollMode() && !this.sizeStore.prepared;
    }

    /**
     * Only the first sheet that contains the page is updated; a page that no sheet contains is
     * ignored.
     */
    final void updateSheetForPage(int index, boolean keepScale) {
        for (Sheet sheet : this.sheets) {
            if (sheet.containsItem(index)) {
                updateSheet(sheet, keepScale);
                sheet.cancelTiles();
                return;
            }
        }
    }

    /**
     * The neighbours are updated before the main sheet, so the main sheet's onSheetUpdated(true)
     * is the last notification.
     */
    private void updateAllSheets(boolean keepScale) {
        for (Sheet sheet : this.sheets) {
            if (!isMainSheet(sheet)) {
                updateSheet(sheet, keepScale);
                sheet.cancelTiles();
            }
        }
        Sheet mainSheet = this.sheets[1];
        updateSheet(mainSheet, keepScale);
        mainSheet.cancelTiles();
    }

    /**
     * Does nothing before isReady. Without keepScale the scale resets to 1. A scale type forced by
     * the page's access settings overrides the view's. If the sheet is not ready, the method stops
     * after setting the scale type, with no layout and no notification. A forced type is reported
     * to the view with the first page's location.
     */
    public final void updateSheet(@NonNull Sheet sheet, boolean keepScale) {
        if (!isReady()) {
            return;
        }
        BookView.ScaleType scaleType;
        synchronized (lock) {
            if (!keepScale) {
                sheet.setScale(1.0f);
            }
            scaleType = getScaleTypeFor(sheet);
            sheet.setScaleType(scaleType != null ? scaleType : this.view.getScaleType());
            if (!sheet.ready) {
                return;
            }
            layoutSheet(sheet, keepScale);
        }
        notifySheetChanged(sheet);
        if (scaleType != null) {
            PageItem pageItem = sheet.getPageItem(0);
            if (pageItem != null) {
                this.view.onScaleTypeChanged(pageItem.getLocation(), scaleType);
            }
        }
    }

    /**
     * In scroll mode only the offset is set. In page mode the margins are chosen within the range
     * from getSheetMaxOffsetXFor/YFor (negative when the sheet is larger than the view) up to 0.
     * With keepScale, neighbours copy the main sheet's margin on the axis that was computed. Every
     * result is clamped into that range.
     */
    private void layoutSheet(@NonNull Sheet sheet, boolean keepScale) {
        float relativeX = getRelativeX();
        float relativeY = getRelativeY();
        sheet.setOffset(relativeX, relativeY);
        if (this.view.isScrollMode()) {
            return;
        }
        boolean vertical = this.view.vertical;
        float marginX = 0.0f;
        float marginY;
        if (isPreviousSheet(sheet)) {
            float maxOffsetY = vertical ? getSheetMaxOffsetYFor(sheet) : 0.0f;
            if (vertical && !this.rtl) {
                marginX = getSheetMaxOffsetXFor(sheet);
            }
            if (vertical && keepScale) {
                marginX = this.sheets[1].marginX;
            }
            marginY = !vertical && keepScale ? this.sheets[1].marginY : maxOffsetY;
        } else if (isNextSheet(sheet)) {
            if (vertical && !this.rtl) {
                marginX = 0.0f;
            } else {
                marginX = getSheetMaxOffsetXFor(sheet);
            }
            if (vertical && keepScale) {
                marginX = this.sheets[1].marginX;
            }
            if (!vertical && keepScale) {
                marginY = this.sheets[1].marginY;
            } else {
                marginY = 0.0f;
            }
        } else {
            boolean dirty = sheet.dirty;
            // For the main sheet, the vertical margin goes to its limit when relativeY is below 0,
            // or when it is exactly 0 and the sheet is dirty in vertical mode. The horizontal
            // margin goes to its limit when relativeX is below 0, or when it is exactly 0 and the
            // sheet is dirty in rtl or clean in ltr. Example: ltr, clean, relativeX 0 gives
            // marginX = getSheetMaxOffsetXFor.
            marginY = !(relativeY < 0.0f) && (relativeY != 0.0f || !dirty || !vertical) ? 0.0f : getSheetMaxOffsetYFor(sheet);
            if (relativeX < 0.0f || relativeX == 0.0f && (dirty && this.rtl || !dirty && !this.rtl)) {
                marginX = getSheetMaxOffsetXFor(sheet);
            }
        }
        // A view 1000 wide and a sheet minimum width of 1500 confine marginX to the range -500 to
        // 0.
        sheet.setMargin(clampSheetHorizontalFor(sheet, marginX), clampSheetVerticalFor(sheet, marginY));
    }

    /**
     * The flag is passed unchanged to setPaused on all three sheets.
     */
    final void setTilesEnabled(boolean paused) {
        for (Sheet sheet : this.sheets) {
            sheet.setPaused(paused);
        }
    }

    /**
     * The flag is passed unchanged to setPaused on the main sheet only.
     */
    final void setMainSheetEnabled(boolean paused) {
        this.sheets[1].setPaused(paused);
    }

    /**
     * The image is set on the matching pages of the first sheet that holds the index, and that
     * sheet is then laid out again. drawSheets shows the image only while the page's layer is in a
     * load-error state. The scale is kept in scroll mode or when the view's keepScale is set.
     */
    final void setPageImage(int index, @Nullable Image image) {
        for (Sheet sheet : this.sheets) {
            if (sheet.containsItem(index)) {
                for (Page page : sheet.pages) {
                    if (page.hasIndex(index)) {
                        page.image = image;
                    }
                }
                updateSheet(sheet, this.view.isScrollMode() || this.view.keepScale);
                return;
            }
        }
    }

    /**
     * Outside spread mode every page is its own sheet. In spread mode an index with no item throws
     * IllegalStateException.
     */
    private int getSheetIndexOfPage(int index) {
        if (!this.view.isSpreadMode()) {
            return index;
        }
        SheetItem sheetItem = getSheetItem(index);
        if (sheetItem != null) {
            return getSheetIndexOfItem(sheetItem);
        }
        throw new IllegalStateException("SheetItem not found, pageIndex=" + index);
    }

    final int getCurrentSheetIndex() {
        if (this.view.isSpreadMode()) {
            return getSheetIndexOfPage(this.pageIndex);
        }
        return this.pageIndex;
    }

    /**
     * Scroll mode collects pages from all three sheets, up to six, while page mode uses only the
     * main sheet. The result is never empty, because when no sheet has a page the current page
     * index is returned alone.
     */
    @NonNull
    final List<Integer> getVisiblePageIndexes() {
        List<Integer> result = new ArrayList<>(2);
        if (this.view.isScrollMode()) {
            for (Sheet sheet : this.sheets) {
                int pageAtIndex = sheet.getPageAtIndex(0);
                if (pageAtIndex >= 0) {
                    result.add(Integer.valueOf(pageAtIndex));
                }
                int pageAtIndex2 = sheet.getPageAtIndex(1);
                if (pageAtIndex2 >= 0) {
                    result.add(Integer.valueOf(pageAtIndex2));
                }
            }
        } else {
            Sheet mainSheet = this.sheets[1];
            int firstPage = mainSheet.getPageNumber(0);
            if (firstPage >= 0) {
                result.add(Integer.valueOf(firstPage));
            }
            int secondPage = mainSheet.getPageNumber(1);
            if (secondPage >= 0) {
                result.add(Integer.valueOf(secondPage));
            }
        }
        if (result.isEmpty()) {
            result.add(Integer.valueOf(this.pageIndex));
        }
        return result;
    }

    /**
     * In page mode, all sheets are laid out again after the jump with their scale reset to 1;
     * scroll mode skips this extra pass. The lock is reentrant, so the nested lock inside
     * scrollToPage does not block.
     */
    final void setCurrentPage(int index) {
        synchronized (lock) {
            scrollToPage(index);
            if (!this.view.isScrollMode()) {
                updateAllSheets(false);
            }
        }
        this.view.requestRender();
    }

    /**
     * Returns null unless the item exists, a page of the sheet supplies a display size, and the
     * sheet is ready with a page rectangle that intersects it. The rectangle comes from the layer
     * position, not the draw-time translation. A page with a zero scaled width or height stops the
     * bounds search.
     */
    @Nullable
    private BookView.PageStatus getPageStatus(@NonNull Sheet sheet, int index) {
        SheetItem sheetItem = getSheetItem(index);
        if (sheetItem == null) {
            return null;
        }
        Size size = this.viewSize;
        Size displaySize = null;
        for (Page page : sheet.pages) {
            if (page.hasIndex(index)) {
                displaySize = page.getDisplaySize();
                break;
            }
        }
        RectF bounds = null;
        if (sheet.ready) {
            for (Page page : sheet.pages) {
                if (page.hasIndex(index)) {
                    float scaledWidth = page.getScaledWidth(false);
                    float scaledHeight = page.getScaledHeight(false);
                    if (scaledWidth == 0.0f || scaledHeight == 0.0f) {
                        break;
                    }
                    float left = page.layer.position.x;
                    float top = page.layer.position.y;
                    float right = scaledWidth + left;
                    float bottom = scaledHeight + top;
                    if (sheet.intersects(left, top, right, bottom)) {
                        bounds = new RectF(left, top, right, bottom);
                        break;
                    }
                }
            }
        }
        if (size != null && displaySize != null && bounds != null) {
            int imageType = this.view.getImageType(sheet.getPageImage(index));
            return new BookView.PageStatus(sheetItem.item.getKey(), index, imageType, size, displaySize, bounds, sheetItem.isEmpty());
        }
        return null;
    }

    /**
     * Sheets are tried in slot order, and the first non-null status wins; an index outside the
     * items yields null through getSheetItem.
     */
    @Nullable
    public final BookView.PageStatus getPageStatusAt(float x, float y) {
        for (Sheet sheet : this.sheets) {
            BookView.PageStatus pageStatus = getPageStatus(sheet, sheet.getPageAt(x, y));
            if (pageStatus != null) {
                return pageStatus;
            }
        }
        return null;
    }

    /**
     * Gives up to two statuses per sheet. Pages that fail any check in getPageStatus are left out,
     * so the list can be empty.
     */
    @NonNull
    final List<BookView.PageStatus> getVisiblePageStatuses() {
        List<BookView.PageStatus> result = new ArrayList<>();
        for (Sheet sheet : this.sheets) {
            BookView.PageStatus pageStatus = getPageStatus(sheet, sheet.getPageNumber(0));
            if (pageStatus != null) {
                result.add(pageStatus);
            }
            BookView.PageStatus pageStatus2 = getPageStatus(sheet, sheet.getPageNumber(1));
            if (pageStatus2 != null) {
                result.add(pageStatus2);
            }
        }
        return result;
    }

    /**
     * The query is stripped from the argument only, and the result is compared exactly with each
     * item's location. The first match wins, and -1 means no match.
     */
    public final int getPageIndexByLocation(@NonNull String location) {
        String stripQuery = StringUtils.stripQuery(location);
        int count = getSheetItemCount();
        for (int i = 0; i < count; i++) {
            SheetItem sheetItem = getSheetItem(i);
            if (sheetItem != null && stripQuery.equals(sheetItem.item.getLocation())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear search in which the first item whose cfi matches wins; -1 when none matches.
     */
    public final int getPageIndexByCfi(@NonNull String cfi) {
        int count = getSheetItemCount();
        for (int i = 0; i < count; i++) {
            SheetItem sheetItem = getSheetItem(i);
            if (sheetItem != null && sheetItem.item.getCfi().matches(cfi)) {
                return i;
            }
        }
        return -1;
    }

    final int getSheetItemCount() {
        return this.sheetItems.size();
    }

    @Nullable
    final String getPageLocation(int index) {
        SheetItem sheetItem = getSheetItem(index);
        if (sheetItem != null) {
            return sheetItem.item.getLocation();
        }
        return null;
    }

    /**
     * True only for an existing item whose isEmpty() returns true; an out-of-range index gives
     * false.
     */
    final boolean isSheetSpread(int index) {
        SheetItem sheetItem = getSheetItem(index);
        return sheetItem != null && sheetItem.isEmpty();
    }

    /**
     * Sets the main sheet's margin, clamped first when asked, then picks the page whose layer
     * spans half of its image width, which setViewSize sets to the view size. Example: in a view
     * 1000 wide the centre is 500, so a page at x 300 with a scaled width of 400 is chosen. A
     * changed page index is announced.
     */
    final void moveToPosition(float x, float y, boolean clamp) {
        if (clamp) {
            x = clampSheetHorizontal(x);
            y = clampSheetVertical(y);
        }
        Sheet sheet = this.sheets[1];
        int centerPage;
        synchronized (lock) {
            sheet.setMargin(x, y);
            centerPage = -1;
            if (sheet.ready) {
                // Find the page lying across the horizontal center of the view
                for (Page page : sheet.pages) {
                    Size size = page.layer.imageSize;
                    float scaledWidth = page.getScaledWidth(false);
                    if (size != null && scaledWidth != 0.0f) {
                        float layerX = page.getLayerX();
                        float center = size.width / 2.0f;
                        if (layerX <= center && layerX + scaledWidth >= center) {
                            centerPage = page.index;
                            break;
                        }
                    }
                }
            }
        }
        if (centerPage != -1 && updatePageIndex(centerPage)) {
            this.view.notifyPageChanged();
        }
    }

    /**
     * In scroll mode or with keepScale, every sheet takes the zoom; otherwise only the main sheet
     * does.
     */
    final void setZoom(float zoom) {
        synchronized (lock) {
            if (this.view.isScrollMode() || this.view.keepScale) {
                for (Sheet sheet : this.sheets) {
                    sheet.setScale(zoom);
                }
            } else {
                this.sheets[1].setScale(zoom);
            }
        }
    }

    /**
     * Only in page mode with keepScale: the neighbours are laid out again keeping their scale, and
     * otherwise nothing happens.
     */
    final void updateFrames() {
        for (Sheet sheet : this.sheets) {
            if (!this.view.isScrollMode() && this.view.keepScale && !isMainSheet(sheet)) {
                updateSheet(sheet, true);
            }
        }
    }

    /**
     * Adds alignment only in horizontal scroll mode. A page narrower than the view is centred, so
     * a view of 1000 with a scaled page of 600 adds 200. A wider page shifts by the view width
     * minus the page width (1000 − 1500 adds -500) when rtl and start, or ltr and not start.
     */
    final float getSheetX(int index, boolean start) {
        float sheetX = getSheetOffsetX(index);
        if (this.view.isScrollMode() && !this.view.vertical) {
            float width = getPageSize(index).width * getMainSheetScale();
            if (this.viewSize.width > width) {
                sheetX += (this.viewSize.width - width) / 2.0f;
            } else if ((this.rtl && start || !this.rtl && !start) && this.viewSize.width < width) {
                sheetX += this.viewSize.width - width;
            }
        }
        return sheetX;
    }

    /**
     * Adds alignment only in vertical scroll mode. A shorter page is centred, and a taller one
     * shifts by the view height minus its height only when start is false.
     */
    final float getSheetY(int index, boolean start) {
        float sheetY = getSheetOffsetY(index);
        if (this.view.isScrollMode() && this.view.vertical) {
            float height = getPageSize(index).height * getMainSheetScale();
            if (this.viewSize.height > height) {
                sheetY += (this.viewSize.height - height) / 2.0f;
            } else if (!start) {
                sheetY += this.viewSize.height - height;
            }
        }
        return sheetY;
    }

    /**
     * Gives a sheet's x position in the horizontal strip, and always 0 for vertical layouts; an
     * out-of-range index throws. In page mode ltr puts sheet 0 at the largest x: with 3 sheets,
     * width 1000 and spacing 20, sheet 0 sits at 2040 and sheet 2 at 0, and rtl reverses this.
     * Scroll mode subtracts accumulated widths from the total width.
     */
    final float getSheetOffsetX(int index) {
        if (this.view.vertical) {
            return 0.0f;
        }
        int sheetCount = getSheetCount();
        if (index < 0 || index >= sheetCount) {
            throw new IllegalArgumentException("sheetIndex=" + index + ", sheetCount=" + sheetCount);
        }
        float offset;
        if (this.view.isScrollMode()) {
            offset = getTotalWidth() - this.viewSize.width;
            if (this.rtl && index + 1 < sheetCount || !this.rtl && index > 0) {
                offset -= getAccumulatedWidth(this.rtl ? index + 1 : index - 1, this.rtl);
            }
        } else {
            offset = this.viewSize.width * (this.rtl ? index : sheetCount - index - 1);
        }
        return offset + this.view.sheetSpacing * (!this.rtl ? sheetCount - index - 1 : index);
    }

    /**
     * Sheets run downward as negative y. In page mode with height 1600 and spacing 20, sheet 2
     * sits at -3240; scroll mode uses the accumulated height of the sheets before it.
     */
    final float getSheetOffsetY(int index) {
        boolean vertical = this.view.vertical;
        float offset = 0.0f;
        if (!vertical) {
            return 0.0f;
        }
        if (this.view.isScrollMode()) {
            if (index > 0) {
                offset = getSheetHeightAt(index - 1);
            }
        } else {
            offset = this.viewSize.height * index;
        }
        return -(offset + this.view.sheetSpacing * index);
    }

    /**
     * Scroll mode only. Walks the sheets in display order and returns how much inter-sheet spacing
     * lies before the position: spacing times the sheet index inside a page, plus the part of the
     * gap already crossed inside a gap. Example, vertical, spacing 20, scale 1, pages 1000 high: y
     * = -1010 lies in the first gap and gives 10. A position past every sheet returns the total
     * spacing.
     */
    final float getSheetOffsetAt(float x, float y) {
        if (!this.view.isScrollMode()) {
            throw new UnsupportedOperationException();
        }
        int spacing = this.view.sheetSpacing;
        boolean vertical = this.view.vertical;
        int i = 0;
        if (vertical) {
            float position = 0.0f;
            int sheetCount = getSheetCount();
            for (; i < sheetCount; i++) {
                float pageEnd = position - getPageSize(i).height * getMainSheetScale();
                if (pageEnd <= y) {
                    return spacing * i;
                }
                float gap = spacing;
                position = pageEnd - gap;
                if (position <= y) {
                    return spacing * i + position - y + gap;
                }
            }
        } else {
            float position = -this.viewSize.width;
            int sheetCount = getSheetCount();
            for (; i < sheetCount; i++) {
                float pageEnd = position + getPageSize(this.rtl ? i : sheetCount - i - 1).width * getMainSheetScale();
                if (pageEnd >= x) {
                    return spacing * i;
                }
                float gap = spacing;
                position = pageEnd + gap;
                if (position >= x) {
                    return spacing * i + x - position + gap;
                }
            }
        }
        return getTotalSpacing();
    }

    /**
     * Zero when the scroll position matches the current sheet's offset; isSheetIdle, canFlip and
     * applyScroll treat zero as resting on that sheet.
     */
    final float getRelativeX() {
        return this.scrollX - getSheetOffsetX(getCurrentSheetIndex());
    }

    final float getRelativeY() {
        return this.scrollY - getSheetOffsetY(getCurrentSheetIndex());
    }

    final float getRelativeScroll() {
        if (this.view.vertical) {
            return getRelativeY();
        }
        return getRelativeX();
    }

    /**
     * Clamps the offset between getMinX and getMaxX.
     */
    private float clampHorizontal(float horizontalOffset) {
        float minX = getMinX();
        if (horizontalOffset < minX) {
            return minX;
        }
        float maxX = getMaxX();
        return horizontalOffset > maxX ? maxX : horizontalOffset;
    }

    /**
     * The upper bound is always 0, so vertical scroll never becomes positive; getMinY gives the
     * lower bound.
     */
    private float clampVertical(float verticalOffset) {
        float minOffset = getMinY();
        if (verticalOffset < minOffset) {
            return minOffset;
        }
        return verticalOffset > 0.0f ? 0.0f : verticalOffset;
    }

    /**
     * In horizontal scroll mode, when all sheets plus spacing are narrower than the view, ltr pins
     * both bounds at the total width minus the view width and rtl pins them at 0. Otherwise the
     * bound is the offset of the sheet at the largest x: the last sheet in rtl, the first in ltr.
     * Vertical layouts return 0.
     */
    final float getMaxX() {
        if (this.view.isScrollMode()) {
            if (this.view.vertical) {
                return 0.0f;
            }
            float totalWidth = getTotalWidth() + getTotalSpacing();
            if (totalWidth < this.viewSize.width) {
                if (this.rtl) {
                    return 0.0f;
                }
                return totalWidth - this.viewSize.width;
            }
        } else if (this.view.vertical) {
            return 0.0f;
        }
        return getSheetOffsetX(this.rtl ? getSheetCount() - 1 : 0);
    }

    /**
     * Vertical scroll mode leaves room to pan a zoomed sheet: a view 1000 wide at scale 2 gives
     * -1000. Otherwise the result is 0, apart from the narrow-content case shared with getMaxX.
     */
    final float getMinX() {
        if (this.view.isScrollMode()) {
            if (this.view.vertical) {
                return this.viewSize.width - this.viewSize.width * getMainSheetScale();
            }
            float totalWidth = getTotalWidth() + getTotalSpacing();
            if (totalWidth < this.viewSize.width) {
                if (this.rtl) {
                    return 0.0f;
                }
                return totalWidth - this.viewSize.width;
            }
        }
        return 0.0f;
    }

    /**
     * Vertical scroll mode gives the view height minus the total height plus spacing, or 0 when
     * the content is shorter than the view. Horizontal scroll mode gives the view height times (1
     * − scale), and page mode in vertical gives the offset of the last sheet.
     */
    final float getMinY() {
        if (this.view.isScrollMode()) {
            if (this.view.vertical) {
                float totalHeight = getTotalHeight() + getTotalSpacing();
                if (totalHeight < this.viewSize.height) {
                    return 0.0f;
                }
                return this.viewSize.height - totalHeight;
            }
            return this.viewSize.height - this.viewSize.height * getMainSheetScale();
        }
        if (this.view.vertical) {
            return getSheetOffsetY(getSheetCount() - 1);
        }
        return 0.0f;
    }

    /**
     * Keeps the main sheet's margin between getSheetMaxOffsetX and 0.
     */
    final float clampSheetHorizontal(float horizontalMargin) {
        return clampSheetHorizontalFor(this.sheets[1], horizontalMargin);
    }

    private float clampSheetHorizontalFor(@NonNull Sheet sheet, float horizontalMargin) {
        if (horizontalMargin > 0.0f) {
            return 0.0f;
        }
        float maxOffsetXFor = getSheetMaxOffsetXFor(sheet);
        return horizontalMargin < maxOffsetXFor ? maxOffsetXFor : horizontalMargin;
    }

    final float clampSheetVertical(float verticalMargin) {
        return clampSheetVerticalFor(this.sheets[1], verticalMargin);
    }

    private float clampSheetVerticalFor(@NonNull Sheet sheet, float verticalMargin) {
        if (verticalMargin > 0.0f) {
            return 0.0f;
        }
        float maxOffsetYFor = getSheetMaxOffsetYFor(sheet);
        return verticalMargin < maxOffsetYFor ? maxOffsetYFor : verticalMargin;
    }

    final float getSheetMinWidth() {
        return getSheetMinWidthFor(this.sheets[1]);
    }

    /**
     * The larger of the view width times the sheet's getFirstPageWidth(false) factor and its
     * content width: 1000 × 1.5 against a content width of 1200 gives 1500.
     */
    private float getSheetMinWidthFor(@NonNull Sheet sheet) {
        return Math.max(this.viewSize.width * sheet.getFirstPageWidth(false), sheet.getContentWidth(false));
    }

    final float getSheetMinHeight() {
        return getSheetMinHeightFor(this.sheets[1]);
    }

    /**
     * Uses the view height and content height, scaled by the same getFirstPageWidth(false) factor
     * used for the width.
     */
    private float getSheetMinHeightFor(@NonNull Sheet sheet) {
        return Math.max(this.viewSize.height * sheet.getFirstPageWidth(false), sheet.getContentHeight(false));
    }

    final float getSheetMaxOffsetX() {
        return getSheetMaxOffsetXFor(this.sheets[1]);
    }

    /**
     * Negative when the sheet is wider than the view (1000 − 1500 gives -500) and zero when they
     * are equal; clampSheetHorizontalFor uses it as the lower margin bound.
     */
    private float getSheetMaxOffsetXFor(@NonNull Sheet sheet) {
        return this.viewSize.width - getSheetMinWidthFor(sheet);
    }

    final float getSheetMaxOffsetY() {
        return getSheetMaxOffsetYFor(this.sheets[1]);
    }

    /**
     * The vertical counterpart of getSheetMaxOffsetXFor, and the lower bound in
     * clampSheetVerticalFor.
     */
    private float getSheetMaxOffsetYFor(@NonNull Sheet sheet) {
        return this.viewSize.height - getSheetMinHeightFor(sheet);
    }

    /**
     * Scroll mode needs only readiness and a laid-out main sheet; page mode also needs the scroll
     * to rest on the current sheet.
     */
    final boolean isSheetIdle() {
        return isReady() && isMainSheetLayouted() && (this.view.isScrollMode() || getRelativeScroll() == 0.0f);
    }

    /**
     * False in scroll mode, before ready, or while off the current sheet. A gesture the view does
     * not count as a flip returns true. For a flip, the result is whether the main sheet's margin
     * still has room in the gesture's direction: with dx > 0 when marginX is below 0, otherwise
     * when it is above getSheetMaxOffsetX. In vertical mode, dy is tested the same way against
     * marginY.
     */
    final boolean canFlip(float dx, float dy) {
        if (!this.view.isScrollMode() && isReady() && getRelativeScroll() == 0.0f) {
            if (!this.view.isFlipGesture(dx, dy)) {
                return true;
            }
            Sheet sheet = this.sheets[1];
            if (this.view.vertical) {
                if (dy > 0.0f) {
                    return sheet.marginY < 0.0f;
                }
                return sheet.marginY > getSheetMaxOffsetY();
            }
            if (dx > 0.0f) {
                return sheet.marginX < 0.0f;
            }
            return sheet.marginX > getSheetMaxOffsetX();
        }
        return false;
    }

    /**
     * Excludes the blank items: 12 items with 2 blank pages give 10.
     */
    final int getPageCount() {
        return getSheetItemCount() - (this.blankPages != null ? this.blankPages.length : 0);
    }

    /**
     * In spread mode this is the last item's sheet index plus one, so a shared pair counts once:
     * item indexes 0, 1, 1, 2 give 3 sheets. Otherwise there is one sheet per item. An empty item
     * list throws.
     */
    final int getSheetCount() {
        return this.view.isSpreadMode() ? 1 + getSheetIndexOfItem(this.sheetItems.get(this.sheetItems.size() - 1)) : this.sheetItems.size();
    }

    final boolean isValidSheetIndex(int sheetIndex) {
        return sheetIndex >= 0 && sheetIndex < getSheetCount();
    }

    /**
     * Before ready, every sheet is unloaded and the not-loaded state is reported. In page mode
     * only the main sheet can be dirty, as decided by shouldUpdateSheet. The main sheet is placed
     * at the current sheet with zero offsets, then one neighbour goes on each side. Scroll mode
     * spaces them by page sizes plus spacing and updates all sheets keeping their scale, while
     * page mode spaces them by one view size plus spacing.
     */
    private void layoutSheets(boolean jump) {
        if (!isReady()) {
            for (Sheet sheet : this.sheets) {
                sheet.unload();
            }
            notifyLoadingState(false);
            return;
        }
        if (!this.view.isScrollMode()) {
            for (Sheet sheet : this.sheets) {
                sheet.dirty = isMainSheet(sheet) && shouldUpdateSheet(jump);
            }
        }
        int currentSheetIndex = getCurrentSheetIndex();
        layoutSheetAt(this.sheets[1], currentSheetIndex, 0.0f, 0.0f, 0.0f, 0.0f);
        boolean vertical = this.view.vertical;
        if (this.view.isScrollMode()) {
            SizeF currentSize = getPageSize(currentSheetIndex);
            int sheetCount = getSheetCount();
            float previousSlotX;
            float nextSlotY;
            if (vertical) {
                nextSlotY = currentSize.height;
                previousSlotX = 0.0f;
            } else {
                previousSlotX = currentSize.width;
                nextSlotY = 0.0f;
            }
            float previousSlotY = 0.0f;
            float nextSlotX = 0.0f;
            float gapY = 0.0f;
            float gapX = 0.0f;
            // Only distance 1 passes the condition, so each side gets exactly one neighbour.
            for (int distance = 1; distance + 1 < 3; distance++) {
                int nextIndex = currentSheetIndex + distance;
                SizeF nextSize = nextIndex < sheetCount ? getPageSize(nextIndex) : null;
                int previousIndex = currentSheetIndex - distance;
                SizeF previousSize = previousIndex >= 0 ? getPageSize(previousIndex) : null;
                if (vertical) {
                    // The slot-2 sheet sits at minus its own size (the next sheet in vertical or
                    // rtl, the previous one in ltr), and the slot-0 sheet sits at plus the current
                    // sheet's size. Example, ltr horizontal: current 800 wide and previous 600
                    // puts the previous sheet at -600 and the next at 800, each also shifted by
                    // one spacing.
                    previousSlotY -= previousSize != null ? previousSize.height : 0.0f;
                    gapY += this.view.sheetSpacing;
                } else if (this.rtl) {
                    nextSlotX -= nextSize != null ? nextSize.width : 0.0f;
                    gapX += this.view.sheetSpacing;
                } else {
                    nextSlotX -= previousSize != null ? previousSize.width : 0.0f;
                    gapX += this.view.sheetSpacing;
                }
                layoutSheetAt(this.sheets[distance + 1], !this.rtl && !vertical ? previousIndex : nextIndex,
                        -gapX, gapY, nextSlotX, nextSlotY);
                layoutSheetAt(this.sheets[1 - distance], !this.rtl && !vertical ? nextIndex : previousIndex,
                        gapX, -gapY, previousSlotX, previousSlotY);
                if (vertical) {
                    nextSlotY += nextSize != null ? nextSize.height : 0.0f;
                } else if (this.rtl) {
                    previousSlotX += previousSize != null ? previousSize.width : 0.0f;
                } else {
                    previousSlotX += nextSize != null ? nextSize.width : 0.0f;
                }
            }
            updateAllSheets(true);
        } else {
            float stepY;
            float stepX;
            if (vertical) {
                // In page mode every neighbour is one full view plus one spacing away; a view 1600
                // high with spacing 20 gives a step of 1620.
                stepY = this.viewSize.height + this.view.sheetSpacing;
                stepX = 0.0f;
            } else {
                stepX = this.viewSize.width + this.view.sheetSpacing;
                stepY = 0.0f;
            }
            for (int distance = 1; distance + 1 < 3; distance++) {
                Sheet sheet = this.sheets[distance + 1];
                int index = !this.rtl && !vertical ? currentSheetIndex - distance : currentSheetIndex + distance;
                float factor = distance;
                layoutSheetAt(sheet, index, -stepX * factor, stepY * factor, 0.0f, 0.0f);
                layoutSheetAt(this.sheets[1 - distance], !this.rtl && !vertical ? distance + currentSheetIndex : currentSheetIndex - distance,
                        stepX * factor, -stepY * factor, 0.0f, 0.0f);
            }
        }
        // Not-loaded is reported whenever the main sheet is incomplete after layout; loaded is
        // reported later, from the tile callback.
        if (!isCurrentSheetFull()) {
            notifyLoadingState(false);
        }
    }

    private void notifySheetChanged(@NonNull Sheet sheet) {
        this.view.onSheetUpdated(isMainSheet(sheet));
    }

    /**
     * onStageChanged fires only on an actual change.
     */
    private void setStage(@NonNull BookView.ViewerStage viewerStage) {
        BookView.ViewerStage previousStage = this.stage;
        this.stage = viewerStage;
        if (previousStage != viewerStage) {
            this.view.onStageChanged(viewerStage);
        }
    }

    /**
     * Draws the highlights that match the page number and the image type. Each rectangle is scaled
     * by the page's zoom times its scale, clipped at the page's right and bottom edges, and offset
     * by the layer's draw-time translation. Nothing is drawn until the sheet has all pages loaded
     * and is ready. Example: left 100 and width 300 at zoom 2 on a page 700 wide give left 200,
     * with the width clipped from 600 to 500.
     */
    private void drawHighlights(@NonNull GL10 gl, @NonNull Sheet sheet, int index) {
        int pageNumber = sheet.getPageNumber(index);
        if (pageNumber == -1) {
            return;
        }
        for (BookView.Highlight highlight : this.highlights) {
            if (pageNumber == highlight.pageIndex && this.view.getImageType(sheet.getPageImage(pageNumber)) == highlight.imageType) {
                float zoom = 0.0f;
                if (sheet.allPagesLoaded) {
                    for (Page page : sheet.pages) {
                        if (page.hasIndex(pageNumber)) {
                            zoom = page.getZoom(true) * page.scale;
                            break;
                        }
                    }
                }
                float pageWidth = 0.0f;
                if (sheet.ready) {
                    for (Page page : sheet.pages) {
                        if (page.hasIndex(pageNumber)) {
                            pageWidth = page.getScaledWidth(true);
                            break;
                        }
                    }
                }
                float pageHeight = 0.0f;
                if (sheet.ready) {
                    for (Page page : sheet.pages) {
                        if (page.hasIndex(pageNumber)) {
                            pageHeight = page.getScaledHeight(true);
                            break;
                        }
                    }
                }
                if (zoom != 0.0f && pageWidth != 0.0f && pageHeight != 0.0f) {
                    RectF rect = highlight.rect;
                    float left = rect.left * zoom;
                    float top = rect.top * zoom;
                    float width = rect.width() * zoom;
                    float height = rect.height() * zoom;
                    if (left + width > pageWidth) {
                        width = pageWidth - left;
                    }
                    if (top + height > pageHeight) {
                        height = pageHeight - top;
                    }
                    float x = left + sheet.pages[index].layer.translation.x;
                    float y = top + sheet.pages[index].layer.translation.y;
                    Gl.drawRectAt(gl, highlight.color, this.viewSize, x, y, width, height);
                }
            }
        }
    }

    /**
     * The page index is always stored. The result is true only when ready and the index differs
     * from the last accepted one. lastSheetIndex takes the sheet of the previously accepted page,
     * or of the new page on the first acceptance, which feeds the backward test in
     * shouldUpdateSheet.
     */
    private boolean updatePageIndex(int index) {
        this.pageIndex = index;
        if (!isReady()) {
            return false;
        }
        if (this.lastPageIndex == index) {
            return false;
        }
        this.lastSheetIndex = this.lastPageIndex != -1 ? getSheetIndexOfPage(this.lastPageIndex) : getSheetIndexOfPage(index);
        this.lastPageIndex = index;
        return true;
    }

    /**
     * A repeated value is dropped; only the first call, or a state different from the last one
     * sent, reaches the view.
     */
    private void notifyLoadingState(boolean loaded) {
        if (loaded && this.loadingFlag == Boolean.TRUE || !loaded && this.loadingFlag == Boolean.FALSE) {
            return;
        }
        this.loadingFlag = loaded;
        this.view.onPageLoadStateChanged(loaded);
    }

    @Nullable
    public final SheetItem getSheetItem(int index) {
        if (index < 0 || index >= this.sheetItems.size()) {
            return null;
        }
        return this.sheetItems.get(index);
    }

    /**
     * Clamps into the item range: with 5 items, -1 becomes 0 and 7 becomes 4.
     */
    private int clampPageIndex(int index) {
        if (index < 0) {
            return 0;
        }
        return index >= getSheetItemCount() ? getSheetItemCount() - 1 : index;
    }

    private boolean isMainSheet(@NonNull Sheet sheet) {
        return sheet == this.sheets[1];
    }

    /**
     * True only for the sheet now in slot 2, and isPreviousSheet only for slot 0. After a rotation
     * these refer to slots, not to a page order.
     */
    private boolean isNextSheet(@NonNull Sheet sheet) {
        for (int i = 2; i < 3; i++) {
            if (sheet == this.sheets[2]) {
                return true;
            }
        }
        return false;
    }

    private boolean isPreviousSheet(@NonNull Sheet sheet) {
        for (int i = 0; i >= 0; i--) {
            if (sheet == this.sheets[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The main sheet counts as full when allPagesLoaded and isLoaded() are both true.
     */
    private boolean isCurrentSheetFull() {
        Sheet sheet = this.sheets[1];
        return sheet.allPagesLoaded && sheet.isLoaded();
    }

    /**
     * The target is the start edge of the page's sheet, clamped to the scroll bounds. Scroll mode
     * always applies it, while page mode applies it only when the position, readiness or page
     * index changes. It is applied as a jump.
     */
    private void scrollToIndex(int index) {
        int sheetIndexOfPage = getSheetIndexOfPage(index);
        float clampHorizontal = clampHorizontal(getSheetX(sheetIndexOfPage, true));
        float clampVertical = clampVertical(getSheetY(sheetIndexOfPage, true));
        if (this.view.isScrollMode() || isPositionChanged(clampHorizontal, clampVertical) || isPageIndexChanged(index)) {
            applyScroll(clampHorizontal, clampVertical, index, true);
        }
    }

    /**
     * relativeScroll is read before the new position is stored, so "resting" refers to the old
     * position. On a sheet change the array rotates so that the neighbour in the direction of
     * travel becomes the main sheet; the page index is then updated and the sheets are laid out. A
     * jump to another page on the same sheet also lays them out. The page change is announced
     * after the lock is released.
     */
    private void applyScroll(float x, float y, int index, boolean jump) {
        float relativeScroll = getRelativeScroll();
        boolean pageChanged;
        synchronized (lock) {
            this.scrollX = x;
            this.scrollY = y;
            boolean sheetChanged = isSheetChanged(index);
            if (!sheetChanged && (!jump || !isPageIndexChanged(index))) {
                pageChanged = false;
            } else {
                if (sheetChanged) {
                    // In ltr horizontal mode a lower target index rotates forward, moving the
                    // previous sheet from slot 2 into slot 1. Elsewhere a higher target rotates
                    // forward, where slot 2 holds the next sheet.
                    rotateArray(this.sheets, !this.view.vertical && !this.rtl ? this.pageIndex > index : this.pageIndex < index);
                }
                pageChanged = updatePageIndex(index);
                layoutSheets(jump);
            }
            // If the view rested on a sheet before the move, page mode lays out the neighbours
            // again, and also the main sheet on a jump.
            if (relativeScroll == 0.0f) {
                resetScrollOffset(jump);
            }
            float relativeX = getRelativeX();
            float relativeY = getRelativeY();
            for (Sheet sheet : this.sheets) {
                sheet.setOffset(relativeX, relativeY);
            }
            Object[] args = {this.pageIndex, this.scrollX, this.scrollY};
            CgvLog.debug();
        }
        if (pageChanged) {
            this.view.notifyPageChanged();
        }
    }

    /**
     * Scroll mode does nothing here; page mode updates the sheets at the view's keepScale.
     */
    private void resetScrollOffset(boolean includeMain) {
        if (!this.view.isScrollMode()) {
            for (Sheet sheet : this.sheets) {
                if (includeMain || !isMainSheet(sheet)) {
                    updateSheet(sheet, this.view.keepScale);
                }
            }
        }
    }

    /**
     * Before ready every position counts as changed, so the first scroll always applies.
     */
    private boolean isPositionChanged(float x, float y) {
        return this.scrollX != x || this.scrollY != y || !isReady();
    }

    private boolean isPageIndexChanged(int index) {
        return this.pageIndex != index;
    }

    /**
     * Before ready this always reports a change, which makes applyScroll rotate the sheets and lay
     * them out.
     */
    private boolean isSheetChanged(int index) {
        return !isReady() || getSheetIndexOfPage(this.pageIndex) != getSheetIndexOfPage(index);
    }

    /**
     * Scroll mode sizes the sheet by its page, using the view height for FIT_CENTER; page mode or
     * an invalid index uses the view size. Outside spread mode the index is an item index, one
     * page per sheet. In spread mode, items are searched for the one whose sheet index matches.
     */
    private void layoutSheetAt(@NonNull Sheet sheet, int index, float centerOffsetX, float centerOffsetY, float offsetX, float offsetY) {
        float width;
        float height;
        if (this.view.isScrollMode() && isValidSheetIndex(index)) {
            SizeF pageSize = getPageSize(index);
            width = pageSize.width;
            height = this.view.getScaleType() == BookView.ScaleType.FIT_CENTER ? this.viewSize.height : pageSize.height;
        } else {
            width = this.viewSize.width;
            height = this.viewSize.height;
        }
        sheet.setViewSize(width, height);
        sheet.setTransform(centerOffsetX, centerOffsetY, offsetX, offsetY);
        if (!this.view.isSpreadMode()) {
            SheetItem sheetItem = getSheetItem(index);
            if (sheetItem == null) {
                sheet.unload();
                return;
            }
            setSheetItem(sheet, sheetItem, 0, index);
            sheet.unloadSecondPage();
            if (sheetItem.isEmpty()) {
                updateSheet(sheet, this.view.isScrollMode() || this.view.keepScale);
            }
            return;
        }
        int sheetItemCount = getSheetItemCount();
        SheetItem sheetItem;
        // The search starts at item index = sheet index and jumps ahead by the sheets still
        // missing: for sheet 3, if item 3 is on sheet 1, item 5 is tried next. An item on a later
        // sheet means no item belongs to this sheet, and the sheet is unloaded.
        for (int itemIndex = index; itemIndex < sheetItemCount; itemIndex += index - getSheetIndexOfItem(sheetItem)) {
            sheetItem = getSheetItem(itemIndex);
            if (sheetItem == null || index < getSheetIndexOfItem(sheetItem)) {
                sheet.unload();
                return;
            }
            if (index == getSheetIndexOfItem(sheetItem)) {
                setSheetItem(sheet, sheetItem, 0, itemIndex);
                if (sheetItem.isEmpty()) {
                    sheet.unloadSecondPage();
                    updateSheet(sheet, this.view.isScrollMode() || this.view.keepScale);
                    return;
                }
                int nextItemIndex = itemIndex + 1;
                SheetItem nextItem = getSheetItem(nextItemIndex);
                // The second position is filled only by the next item on the same sheet; otherwise
                // the second page is unloaded.
                if (nextItem != null && index == getSheetIndexOfItem(nextItem)) {
                    setSheetItem(sheet, nextItem, 1, nextItemIndex);
                    return;
                }
                sheet.unloadSecondPage();
                return;
            }
        }
        sheet.unload();
    }

    /**
     * An empty item gets a page the size of the view with CENTER layout. Other items receive their
     * stored size in scroll mode, or null in page mode.
     */
    private void setSheetItem(@NonNull Sheet sheet, @NonNull SheetItem sheetItem, int position, int index) {
        if (sheetItem.isEmpty()) {
            sheet.setPageSize(position, index, this.viewSize, SheetLayout.CENTER);
            return;
        }
        Size size = this.view.isScrollMode() ? this.sizeStore.getSize(index) : null;
        sheet.showItem(position, index, sheetItem.item, size, getSheetLayout(sheetItem));
    }

    /**
     * Null in scroll mode, or when the page orientation does not match the view's landscape state.
     * Otherwise the page and view aspect ratios pick a fit: horizontal scrolling fits the height
     * of a relatively wider page, and vertical scrolling fits the width of a relatively narrower
     * one.
     */
    @Nullable
    private BookView.ScaleType getScaleTypeFor(@NonNull Sheet sheet) {
        if (this.view.isScrollMode()) {
            return null;
        }
        int pageNumber = sheet.getPageNumber(0);
        Size pageSize = sheet.getPageSize(pageNumber);
        SheetItem sheetItem = getSheetItem(pageNumber);
        if (sheetItem != null && pageSize != null) {
            if (sheetItem.orientation == AccessOrientation.LANDSCAPE && !this.view.isLandscape()
                    || sheetItem.orientation == AccessOrientation.PORTRAIT && this.view.isLandscape()) {
                return null;
            }
            // Example: a 2000×1000 page (ratio 2) in a 1080×1920 view (ratio 0.5625) gives
            // FIT_HEIGHT for HORIZONTAL or BOTH, and null for VERTICAL.
            float pageRatio = (float) pageSize.width / pageSize.height;
            float viewRatio = (float) this.viewSize.width / this.viewSize.height;
            if (sheetItem.scroll == AccessScroll.HORIZONTAL) {
                if (pageRatio > viewRatio) {
                    return BookView.ScaleType.FIT_HEIGHT;
                }
            } else if (sheetItem.scroll == AccessScroll.VERTICAL) {
                if (pageRatio < viewRatio) {
                    return BookView.ScaleType.FIT_WIDTH;
                }
            } else if (sheetItem.scroll == AccessScroll.BOTH) {
                if (pageRatio > viewRatio) {
                    return BookView.ScaleType.FIT_HEIGHT;
                }
                if (pageRatio < viewRatio) {
                    return BookView.ScaleType.FIT_WIDTH;
                }
            }
            return null;
        }
        return null;
    }

    @NonNull
    private SizeF getPageSize(int sheetIndex) {
        // Unscaled sheet size from the store; callers multiply it by getMainSheetScale.
        return this.sizeStore.getSheetSize(sheetIndex, this.view.isSpreadMode(), this.view.getScaleType());
    }

    private float getTotalWidth() {
        return getAccumulatedWidth(getSheetCount() - 1, false);
    }

    /**
     * Multiplied by the main sheet's scale, so every sheet is measured at the main sheet's zoom.
     */
    private float getAccumulatedWidth(int index, boolean fromLast) {
        return this.sizeStore.getAccumulatedWidth(index, this.view.isSpreadMode(), this.view.getScaleType(), fromLast) * getMainSheetScale();
    }

    private float getTotalHeight() {
        return getSheetHeightAt(getSheetCount() - 1);
    }

    private float getSheetHeightAt(int sheetIndex) {
        return this.sizeStore.getAccumulatedHeight(sheetIndex, this.view.isSpreadMode(), this.view.getScaleType()) * getMainSheetScale();
    }

    /**
     * One gap between each pair of sheets: 5 sheets with spacing 20 give 80.
     */
    private int getTotalSpacing() {
        return this.view.sheetSpacing * (getSheetCount() - 1);
    }

    private int getSheetIndexOfItem(@NonNull SheetItem sheetItem) {
        return sheetItem.index - this.firstPageIndex;
    }

    /**
     * Always CENTER outside spread mode.
     */
    @NonNull
    private SheetLayout getSheetLayout(@NonNull SheetItem sheetItem) {
        return this.view.isSpreadMode() ? sheetItem.layout : SheetLayout.CENTER;
    }

    /**
     * Decides the main sheet's dirty flag, which layoutSheet uses when the scroll rests exactly on
     * the sheet. Without a jump it is true for horizontal moves that are not backward, for single
     * pages moving backward in vertical mode, and for vertical spreads moving forward in rtl or
     * backward in ltr. With a jump, it is true in horizontal mode or for vertical spreads when the
     * layout is visible. Throws if the current page has no item.
     */
    private boolean shouldUpdateSheet(boolean jump) {
        SheetItem sheetItem = getSheetItem(this.pageIndex);
        if (sheetItem == null) {
            throw new IllegalStateException("SheetItem not found, pageIndex=" + this.pageIndex);
        }
        boolean vertical = this.view.vertical;
        boolean spread = this.view.isSpreadMode();
        boolean backward = getCurrentSheetIndex() == this.lastSheetIndex - 1;
        boolean layoutVisible = isLayoutVisible(getSheetLayout(sheetItem));
        return !jump && (vertical && !spread && backward || vertical && spread && this.rtl && !backward
                || vertical && spread && !this.rtl && backward || !vertical && !backward)
                || jump && (vertical && spread && layoutVisible || !vertical && layoutVisible);
    }

    /**
     * In rtl any layout except LEFT counts as visible, and in ltr any layout except RIGHT.
     */
    private boolean isLayoutVisible(@NonNull SheetLayout sheetLayout) {
        return (this.rtl && sheetLayout != SheetLayout.LEFT) || (!this.rtl && sheetLayout != SheetLayout.RIGHT);
    }

    /**
     * A null item gives false; otherwise the argument must equal the location or the key exactly.
     */
    public static boolean matchesPage(@Nullable PageItem pageItem, @NonNull String locationOrKey) {
        return pageItem != null && (pageItem.getLocation().equals(locationOrKey) || pageItem.getKey().equals(locationOrKey));
    }

    /**
     * Forward moves every element one slot down and wraps the first to the end, so [A,B,C] becomes
     * [B,C,A]; backward gives [C,A,B]. Arrays shorter than 2 stay unchanged.
     */
    private static <T> void rotateArray(@NonNull T[] array, boolean forward) {
        if (array.length < 2) {
            return;
        }
        if (forward) {
            T first = array[0];
            for (int i = 0; i + 1 < array.length; i++) {
                array[i] = array[i + 1];
            }
            array[array.length - 1] = first;
            return;
        }
        T last = array[array.length - 1];
        for (int length = array.length - 1; length - 1 >= 0; length--) {
            array[length] = array[length - 1];
        }
        array[0] = last;
    }

    /**
     * Draws tiles only for main-sheet pages that have an item and no load error. The main sheet's
     * origin is shifted by dx and dy, and page scale is multiplied by zoom.
     */
    final void moveSheets(float dx, float dy, float zoom, boolean clearAll) {
        for (Page page : this.sheets[1].pages) {
            float originX = this.sheets[1].getOriginX() + this.sheets[1].offsetX + dx;
            float originY = this.sheets[1].getOriginY() + this.sheets[1].offsetY + dy;
            if (page.isItem() && !page.isLoadError()) {
                page.layer.drawTiles(originX + page.offsetX, originY + page.offsetY, page.scale * zoom, clearAll);
            }
        }
    }

    /**
     * The drag delta is subtracted, so a positive x drag lowers scrollX. In page mode an unchanged
     * clamped position returns early. The sheet at the view's centre becomes the target, and in
     * spread mode it is mapped to an item index.
     */
    final void scrollBy(float x, float y) {
        float targetX = this.scrollX - x;
        float targetY = this.scrollY - y;
        float clampedX = clampHorizontal(targetX);
        float clampedY = clampVertical(targetY);
        if (!this.view.isScrollMode() && !isPositionChanged(clampedX, clampedY)) {
            return;
        }
        int index;
        if (!this.view.isScrollMode()) {
            float step;
            float origin;
            float position;
            if (this.view.vertical) {
                step = this.viewSize.height + this.view.sheetSpacing;
                origin = getSheetOffsetY(0);
                position = clampedY;
            } else {
                step = this.viewSize.width + this.view.sheetSpacing;
                origin = getSheetOffsetX(0);
                position = this.rtl ? -clampedX : clampedX;
            }
            // Rounds to the nearest sheet by adding half a step before truncating. Example, ltr
            // with width 1000 and spacing 20 (step 1020) over 3 sheets: the origin is 2040, so
            // clampedX 1500 gives (2040 − 1500 + 510) / 1020 ≈ 1.03, which is sheet 1.
            index = (int) ((origin - (position - step / 2.0f)) / step);
        } else {
            int sheetCount = getSheetCount();
            int spacing = this.view.sheetSpacing;
            float gap = spacing;
            float halfGap = gap / 2.0f;
            if (this.view.vertical) {
                // The view's centre is measured downward from the scroll position, and each page
                // claims half a gap above and below itself.
                float center = clampedY - this.viewSize.height / 2.0f;
                index = 0;
                float top = 0.0f;
                for (; index < sheetCount; index++) {
                    float height = getPageSize(index).height * this.sheets[1].getFirstPageWidth(false);
                    if (center <= top + halfGap && center > top - height - halfGap) {
                        break;
                    }
                    top -= height + gap;
                }
            } else {
                // Walks the sheets from the left in screen order, ascending in rtl and descending
                // in ltr. It starts at the centring offset when all sheets fit in the view, then
                // converts an ltr position back to a sheet index.
                int lastIndex = sheetCount - 1;
                float totalWidth = getAccumulatedWidth(lastIndex, false) + lastIndex * spacing;
                float center = this.viewSize.width / 2.0f + clampedX;
                float left = this.viewSize.width <= totalWidth ? 0.0f : (this.viewSize.width - totalWidth) / 2.0f;
                for (index = 0; index < sheetCount; index++) {
                    float width = getPageSize(this.rtl ? index : sheetCount - index - 1).width * this.sheets[1].getFirstPageWidth(false);
                    if (center >= left - halfGap && center < left + width + halfGap) {
                        break;
                    }
                    left += width + gap;
                }
                if (!this.rtl) {
                    index = sheetCount - index - 1;
                }
            }
            // A centre beyond every sheet still yields a valid sheet index.
            if (index < 0) {
                index = 0;
            } else if (index >= sheetCount) {
                index = sheetCount - 1;
            }
        }
        if (this.view.isSpreadMode()) {
            // Map the sheet index to the index of its first sheet item
            int sheetItemCount = getSheetItemCount();
            int itemIndex = index;
            // Jumps by the missing sheet count, as layoutSheetAt does. Running past the list
            // throws IllegalArgumentException, and an item on a later sheet throws
            // IllegalStateException.
            while (true) {
                if (itemIndex >= sheetItemCount) {
                    throw new IllegalArgumentException("sheetIndex=" + index);
                }
                SheetItem sheetItem = getSheetItem(itemIndex);
                if (sheetItem == null || index < getSheetIndexOfItem(sheetItem)) {
                    throw new IllegalStateException("Incorrect order of SheetItems");
                }
                if (index == getSheetIndexOfItem(sheetItem)) {
                    index = itemIndex;
                    break;
                }
                itemIndex += index - getSheetIndexOfItem(sheetItem);
            }
        }
        // On entering another spread, the index moves to the second item of a pair sharing the
        // sheet, unless the move has a negative x delta in rtl, a positive x delta in ltr, or a
        // positive y delta.
        if (this.view.isSpreadMode() && isSheetChanged(index)) {
            float deltaX = this.scrollX - clampedX;
            float deltaY = this.scrollY - clampedY;
            if ((!this.rtl || !(deltaX < 0.0f)) && (this.rtl || !(deltaX > 0.0f)) && !(deltaY > 0.0f)) {
                SheetItem sheetItem = getSheetItem(index);
                int nextIndex = index + 1;
                SheetItem nextItem = getSheetItem(nextIndex);
                if (sheetItem != null && nextItem != null && sheetItem.index == nextItem.index) {
                    index = nextIndex;
                }
            }
        }
        // Not a jump, so the sheets are laid out again only when the sheet changes.
        applyScroll(clampedX, clampedY, index, false);
    }

    final boolean isMainSheetLayouted() {
        return this.sheets[1].ready;
    }

    final float getMainSheetX() {
        return this.sheets[1].marginX;
    }

    final float getMainSheetY() {
        return this.sheets[1].marginY;
    }

    /**
     * getFirstPageWidth(false) of the main sheet serves as the scale for every size conversion in
     * this class.
     */
    final float getMainSheetScale() {
        return this.sheets[1].getFirstPageWidth(false);
    }
}
