/*
 * Tracks the natural size of every sheet item and derives fitted sizes from them for a given view
 * size. setItems posts a reset to the main-thread handler, and loadPendingSizes queues one
 * ImageSizeRequest per unknown, non-empty item; each result fills the shared sizes array and
 * triggers updateLoadProgress. Empty items get the view size through fillEmptySizes. Once every
 * entry is known and prepare has supplied a non-zero view size, computeSizeLists fills the fitted
 * lists and notifyPrepared sets prepared, which the size getters require or they throw
 * IllegalStateException.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.ramen.Request;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.SizeF;

/**
 * Keeps natural and fitted sizes of sheet items.
 */
class SheetSizeStore {

    /**
     * Callback when all sizes are ready.
     */
    interface OnPreparedListener {
        @MainThread
        void onPrepared();
    }

    /**
     * Callback when sizes loading progress is changed.
     */
    interface OnProgressListener {
        @MainThread
        void onProgress(int loaded, int total);
    }

    private final BitmapLoader bitmapLoader;
    private final LoadExecutor loadExecutor;

    /**
     * Sizes fitted per page. Includes all three types:
     *    {@link BookView.ScaleType#FIT_CENTER}, and
     *    {@link BookView.ScaleType#FIT_WIDTH}, and
     *    {@link BookView.ScaleType#FIT_HEIGHT}.
     */
    final HashMap<BookView.ScaleType, ArrayList<SizeF>> pageSizes = new HashMap<>();

    /**
     * Sizes for continuous sheets. Only includes
     *    {@link BookView.ScaleType#FIT_HEIGHT}.
     */
    final HashMap<BookView.ScaleType, ArrayList<SizeF>> continuousSizes = new HashMap<>();

    /**
     * All items in the sheet.
     */
    List<SheetItem> items;

    /**
     * Natural sizes of the items.
     */
    Size[] sizes;

    /**
     * Whether the size lists are computed.
     */
    boolean prepared;

    /**
     * Whether all sizes of the sheet is loaded.
     */
    boolean allSizesLoaded;

    /**
     * The width of this view when sizes are computed.
     */
    int viewWidth;

    /**
     * The height of this view when sizes are computed.
     */
    int viewHeight;

    /**
     * Requests still in flight, keyed by item index; used to cancel a duplicate request for the
     * same index and to cancel everything when the items change or the store is released.
     */
    final SparseArray<LoadExecutor.LoadRequest> pendingRequests = new SparseArray<>();
    /**
     * Bound to the main looper; setItems and loadPendingSizes post their work here, so the fields
     * they change are written on that thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    OnPreparedListener preparedListener;
    @Nullable
    OnProgressListener progressListener;

    SheetSizeStore(@NonNull BitmapLoader bitmapLoader,
                   @NonNull LoadExecutor loadExecutor) {
        this.bitmapLoader = bitmapLoader;
        this.loadExecutor = loadExecutor;

        // Page sizes:
        this.pageSizes.put(BookView.ScaleType.FIT_CENTER, new ArrayList<>());
        this.pageSizes.put(BookView.ScaleType.FIT_WIDTH, new ArrayList<>());
        this.pageSizes.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<>());

        // Continuous sizes:
        this.continuousSizes.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<>());
    }

    final void setItems(@NonNull final List<SheetItem> newItems,
                        boolean cancelRequests) {
        // Cleared at once on the caller's thread so the getters throw straight away, before the
        // posted reset has run.
        prepared = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reset loading state.
                allSizesLoaded = false;
                prepared = false;

                // Info of the sheet.
                items = newItems;
                // A new array replaces the old one, so callbacks from older requests, which
                // compare against the captured array, drop their results.
                sizes = new Size[items.size()];

                // Runs before the new requests are queued, so stale requests for the old items are
                // marked cancelled and dropped from the map.
                cancelPendingRequests();
                // Create pseudo size for empty items.
                fillEmptySizes();
                // Load pending sizes.
                if (cancelRequests) {
                    loadPendingSizes();
                }
            }
        });
    }

    final void loadPendingSizes() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing to load before items are set, or once the fitted lists are already
                // built.
                if (items == null || prepared) {
                    return;
                }
                int length = sizes.length;
                for (int i = 0; i < length; i++) {
                    if (sizes[i] == null) {
                        // The size is unknown.
                        final SheetItem sheetItem = items.get(i);
                        if (sheetItem.isEmpty()) {
                            continue;
                        }
                        // Captured so the callback can tell whether setItems has since replaced
                        // the array.
                        final Size[] sizes = SheetSizeStore.this.sizes;
                        final int index = i;

                        // Cancel if it has been requested already.
                        Request previousRequest = pendingRequests.get(i);
                        if (previousRequest != null) {
                            previousRequest.cancelled = true;
                            pendingRequests.delete(i);
                        }

                        // The callback stores a non-null size only if the array is still current,
                        // removes the index from the pending map and recounts progress; a null
                        // result is ignored and the index stays pending.
                        ImageSizeRequest request = new ImageSizeRequest(
                                new LoadExecutor.ResultCallback<Size>() {
                                    @Override
                                    public void accept(@Nullable Size size) {
                                        // Ignore results for an outdated size array.
                                        if (size != null &&
                                                sizes == SheetSizeStore.this.sizes) {
                                            sizes[index] = size;
                                            pendingRequests.delete(index);
                                            updateLoadProgress();
                                        }
                                    }
                                },
                                sheetItem.item.getKey());
                        // Save for later cancellation.
                        pendingRequests.put(i, request);
                        loadExecutor.enqueue(request);
                    }
                }
            }
        });
    }

    @NonNull
    final Size getSize(int index) {
        ensurePrepared();
        return sizes[index];
    }

    @NonNull
    final SizeF getSheetSize(int index,
                             boolean continuous,
                             @NonNull BookView.ScaleType scaleType) {
        ensurePrepared();
        ArrayList<SizeF> list = getSizeList(continuous, scaleType);
        return list.get(index);
    }

    /**
     * Sums fitted widths: forward from 0 through index inclusive, or with fromLast from index
     * through the last entry. With widths 100, 200, 300 and index 1, forward gives 300 and
     * fromLast gives 500.
     */
    final float getAccumulatedWidth(int index,
                                    boolean continuous,
                                    @NonNull BookView.ScaleType type,
                                    boolean fromLast) {
        ensurePrepared();
        float width = 0;

        ArrayList<SizeF> list = getSizeList(continuous, type);
        if (fromLast) {
            for (int i = list.size() - 1; i >= index; i--) {
                SizeF size = list.get(i);
                width += size.width;
            }
        } else {
            for (int i = 0; i <= index; i++) {
                SizeF size = list.get(i);
                width += size.width;
            }
        }

        return width;
    }

    /**
     * Sums fitted heights from entry 0 through index inclusive.
     */
    final float getAccumulatedHeight(int index,
                                     boolean continuous,
                                     @NonNull BookView.ScaleType type) {
        ensurePrepared();
        float height = 0;

        ArrayList<SizeF> list = getSizeList(continuous, type);
        for (int i = 0; i <= index; i++) {
            SizeF size = list.get(i);
            height += size.height;
        }

        return height;
    }

    @MainThread
    final void computeSizeLists() {
        // Compute FIT_CENTER, FIT_WIDTH, FIT_HEIGHT sizes.
        fillSizeList(false, BookView.ScaleType.FIT_CENTER);
        fillSizeList(false, BookView.ScaleType.FIT_WIDTH);
        fillSizeList(false, BookView.ScaleType.FIT_HEIGHT);
        // Compute continuous size.
        fillSizeList(true, BookView.ScaleType.FIT_HEIGHT);
    }

    /**
     * Rebuilds one fitted list from the natural sizes at the current view size. Continuous
     * FIT_WIDTH is rejected, and a mode with no list in the maps makes getSizeList throw.
     */
    private void fillSizeList(boolean continuous,
                              @NonNull BookView.ScaleType type) {
        if (continuous && type == BookView.ScaleType.FIT_WIDTH) {
            throw new IllegalArgumentException();
        }

        ArrayList<SizeF> list = getSizeList(continuous, type);
        list.clear();

        // For continuous FIT_CENTER, we use half width to compute size.
        SizeF viewSize = new SizeF(
                (continuous && (type == BookView.ScaleType.FIT_CENTER)) ?
                        (float) viewWidth / 2f : viewWidth,
                viewHeight);

        int length = sizes.length;
        for (int i = 0; i < length; i++) {
            Size size = sizes[i];

            // For continuous sheets, two consecutive sizes are merged
            // if they belong to the same item.
            Size nextSize = null;
            // Two adjacent entries are paired when both items carry the same index value; items
            // with index values 0, 0, 1 produce two continuous entries.
            if (continuous) {
                if ((items.size() > i + 1) &&
                        (items.get(i).index == items.get(i + 1).index)) {
                    nextSize = sizes[i + 1];
                }
            }

            SizeF computed = computeFitSize(size, viewSize, type);
            SizeF nextComputed = null;
            if (nextSize != null) {
                nextComputed = computeFitSize(nextSize, viewSize, type);
            }

            float width = computed.width;
            float height = computed.height;
            // The pair's widths are added and the height of the first is kept; i is advanced so
            // the second entry is not visited again.
            if (nextComputed != null) {
                width += nextComputed.width;
                i++;
            }

            list.add(new SizeF(width, height));
        }
    }

    @NonNull
    private ArrayList<SizeF> getSizeList(boolean continuous,
                                         @NonNull BookView.ScaleType type) {
        ArrayList<SizeF> sizes = continuous ?
                continuousSizes.get(type) : pageSizes.get(type);
        // Only modes put into the maps in the constructor have a list; any other combination, such
        // as continuous FIT_CENTER, throws here.
        if (sizes == null) {
            throw new IllegalStateException();
        }
        return sizes;
    }

    /**
     * Scales the natural size by one ratio so that the chosen side matches the view, keeping
     * aspect ratio. For 800x600 in a 400x600 view, rx is 2 and ry is 1: FIT_CENTER and FIT_WIDTH
     * use 2 and give 400x300, while FIT_HEIGHT uses 1 and gives 800x600.
     */
    @NonNull
    private static SizeF computeFitSize(@NonNull Size size,
                                        @NonNull SizeF viewSize,
                                        @NonNull BookView.ScaleType type) {
        float rx = size.width / viewSize.width;
        float ry = size.height / viewSize.height;

        float ratio;
        switch (type) {
            case FIT_CENTER:
                ratio = Math.max(rx, ry);
                break;
            case FIT_WIDTH:
                ratio = rx;
                break;
            case FIT_HEIGHT:
                ratio = ry;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return new SizeF((float) size.width / ratio,
                (float) size.height / ratio);
    }

    private void ensurePrepared() {
        if (!prepared) {
            throw new IllegalStateException();
        }
    }

    /**
     * Counts known sizes and reports them. When all are known it marks allSizesLoaded, but
     * computes lists and notifies only if the view size is already set; otherwise prepare does
     * this later.
     */
    @MainThread
    final void updateLoadProgress() {
        int loadedCount = 0;
        for (Size size : sizes) {
            if (size != null) {
                loadedCount++;
            }
        }

        if (progressListener != null) {
            progressListener.onProgress(loadedCount, sizes.length);
        }

        // Check loading state.
        if (loadedCount == sizes.length) {
            allSizesLoaded = true;
            if (viewWidth != 0 && viewHeight != 0) {
                computeSizeLists();
                notifyPrepared();
            }
        }
    }

    @MainThread
    final void notifyPrepared() {
        prepared = true;
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
    }

    /**
     * Loads one item's size through the bitmap loader on the executor, carrying the item key taken
     * from the sheet item.
     */
    class ImageSizeRequest extends LoadExecutor.LoadRequest<Size> {
        private final String itemKey;

        ImageSizeRequest(@NonNull LoadExecutor.ResultCallback<Size> callback,
                         @NonNull String itemKey) {
            super(handler, callback);
            this.itemKey = itemKey;
        }

        @Override
        protected final void execute() throws Throwable {
            Size size = bitmapLoader.loadPseudoSize(itemKey);
            deliver(size);
        }
    }

    /**
     * Sets the view size the sizes are fitted to, on the handler's thread.
     */
    @MainThread
    final void prepare(int w, int h) {
        // Stored first because fillEmptySizes uses it for empty items and computeSizeLists fits
        // against it.
        this.viewWidth = w;
        this.viewHeight = h;
        // Fill sizes of empty items.
        if (fillEmptySizes()) {
            return;
        }
        // If all sizes have been loaded already...
        if (allSizesLoaded) {
            // Update "prepared" status.
            computeSizeLists();
            notifyPrepared();
        }
    }

    /**
     * Cancels outstanding size requests; sizes already stored are kept.
     */
    @MainThread
    final void release() {
        cancelPendingRequests();
    }

    /**
     * Each request is flagged cancelled before the map is cleared, so results still in flight are
     * not stored through this map.
     */
    final void cancelPendingRequests() {
        int count = pendingRequests.size();
        for (int i = 0; i < count; i++) {
            LoadExecutor.LoadRequest request = pendingRequests.valueAt(i);
            request.cancelled = true;
        }
        pendingRequests.clear();
    }

    /**
     * Gives every empty item the current view size, sharing one Size instance, and returns whether
     * any were set. Does nothing and returns false until items, sizes and both view dimensions are
     * non-zero.
     */
    boolean fillEmptySizes() {
        if ((items == null) || (sizes == null) ||
                (viewWidth == 0 || viewHeight == 0)) {
            return false;
        }

        boolean modified = false;
        Size emptySize = new Size(viewWidth, viewHeight);
        int length = items.size();
        for (int i = 0; i < length; i++) {
            final SheetItem sheetItem = items.get(i);
            if (sheetItem.isEmpty()) {
                sizes[i] = emptySize;
                modified = true;
            }
        }

        if (modified) {
            updateLoadProgress();
        }

        return modified;
    }

}
