package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads tiles of a large image and draws them as OpenGL textures.<br/><br/>
 * The layer keeps one downsized base tile covering the whole image and several levels of tiles,
 * each level using a different sample size. Tiles are loaded lazily for the visible area
 * when {@link #drawTiles(float, float, float, boolean)} gets invoked.
 */

public class TiledLayer {

    public enum State {
        CONTENT_NOT_SET,
        SIZE_LOADING,
        SIZE_LOAD_ERROR,
        BASE_TILE_LOADING,
        BASE_TILE_LOAD_ERROR,
        READY_TO_DRAW
    }

    public interface TilingListener {
        /**
         * Called once the size of the content has been loaded and the layer is ready to tile it.
         */
        void onSizeLoaded(@NonNull String contentKey);

        /**
         * Called when loading the size or a tile of the content fails.
         *
         * @param contentKey the key of the content
         * @param error the cause of the failure
         */
        void onSizeLoadFailed(@NonNull String contentKey, @NonNull Throwable error);

        /**
         * Called when a tile bitmap has been loaded into a GL texture.
         *
         * @param contentKey the key of the content
         * @param isBaseTile true if the loaded tile is the base tile
         */
        void onTileLoaded(@NonNull String contentKey, boolean isBaseTile);
    }

    /** Padding added on each side of the image when the tiles are placed */
    public int padding;

    /** Zoom passed to the draw calls in {@link #draw(GL10)} */
    public float zoom;

    /** Scale used by {@link #refresh(boolean)} to pick the tile level */
    public float scale;

    /** The size of the content, set once its size request has completed */
    public Size surfaceSize;

    /** The size used for placing and drawing the tiles */
    public Size imageSize;

    /** The position used by {@link #refresh(boolean)} */
    public final PointF position;

    /** The translation applied when drawing */
    public final PointF translation;

    /** The loading state of this layer */
    public State state;

    /** The key of the content whose size has been loaded */
    String contentId;

    /** The pending size request, cancelled by {@link #reset()} */
    public SizeRequest sizeRequest;

    /** The downsized tile covering the whole image, or null */
    TileInfo baseTile;

    /** The counter that gives each {@link TileRequest} its token */
    private long requestCounter = Long.MIN_VALUE;

    /** Whether the size has been loaded and the layer can be drawn */
    boolean sizeReady;

    /**
     * Every listener callback in this file and in TiledLayerSizeRequest is posted here, so
     * listeners run on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final GlHandler glHandler;
    final TileLoader tileLoader;
    final TilingListener listener;
    /** The pending tile requests by their tile */
    final ConcurrentMap<TileInfo, TileRequest> pendingRequests;

    /** The texture of the base tile */
    final int[] textureId;

    /** The tile levels; level i uses a sample size of 2<sup>i</sup> */
    final TiledTextures[] levels;

    /** The reusable tile bitmaps of the tile loader, by tile edge in pixels */
    public final Map<Integer, ConcurrentLinkedQueue<Bitmap>> bitmapPool;

    /**
     * @throws IllegalArgumentException if any of the given arguments is null
     */
    public TiledLayer(@NonNull GlHandler glHandler, @NonNull TileLoader tileLoader, @NonNull TilingListener listener) {
        // The annotations are not checked at runtime, so nulls are rejected here.
        if (glHandler == null || tileLoader == null || listener == null) {
            throw new IllegalArgumentException();
        }

        this.glHandler = glHandler;
        this.tileLoader = tileLoader;
        this.listener = listener;
        this.bitmapPool = tileLoader.bitmapPools;

        // Concurrent because onError removes entries directly, not inside a runnable given to
        // glHandler. A tile stays here from enqueue until delivery, error or cancel, which keeps
        // it from being requested twice.
        pendingRequests = new ConcurrentHashMap<>();
        position = new PointF();
        translation = new PointF();
        // Slot 0 holds the base tile's texture; zero is taken as not loaded, and drawTiles then
        // requests the base tile again.
        textureId = new int[1];

        zoom = scale = 1;
        // Eight levels give sample sizes 1 to 128; drawTiles caps the chosen level at 7.
        levels = new TiledTextures[8];
        state = State.CONTENT_NOT_SET;
    }

    /**
     * Sets the scale used when the tiles are updated by {@link #refresh(boolean)}.
     *
     * @throws IllegalArgumentException if the given scale is not positive
     */
    public final void setScale(float scale) {
        // drawTiles picks the level from 1 / scale, which only makes sense for a positive scale.
        if (scale <= 0) {
            throw new IllegalArgumentException();
        }

        this.scale = scale;
    }

    /**
     * Updates the tiles for the current position and scale.
     * See {@link #drawTiles(float, float, float, boolean)}
     */
    public final void refresh(boolean refreshAllTiles) {
        refreshAt(position.x, position.y, refreshAllTiles);
    }

    private void refreshAt(float x, float y, boolean refreshAllTiles) {
        drawTiles(x, y, scale, refreshAllTiles);
    }

    /**
     * Updates the textures and their loading requests on the OpenGL thread
     * for the given position and scale. Does nothing until the size has been loaded.
     *
     * @param x horizontal position, without padding
     * @param y vertical position, without padding
     * @param scale selects the tile level to load
     * @param clearAll if false, textures of tiles that are no longer needed are deleted as well
     */
    public final void drawTiles(final float x, final float y, final float scale, final boolean clearAll) {
        // Both fields are set together by the size request's main-thread callback and cleared by
        // reset, so tiles are requested only for loaded content.
        if (contentId == null || surfaceSize == null) {
            return;
        }

        // Read on the calling thread; the runnable below uses this copy even if padding changes
        // before it runs.
        final int padding = this.padding;

        glHandler.post(new GlRunnable() {
            @Override
            public final void run(@NonNull GL10 gl) {
                Size imageSize = TiledLayer.this.imageSize;
                if (imageSize == null) {
                    return;
                }

                // Requests the base tile again when its texture id is zero and no request is
                // pending; priority 1 as in TiledLayerSizeRequest.
                if (baseTile != null && textureId[0] == 0 &&
                   !pendingRequests.containsKey(baseTile)) {
                    TileRequest request = createRequest(1, baseTile, textureId, 0);
                    pendingRequests.put(baseTile, request);
                    state = State.BASE_TILE_LOADING;
                    tileLoader.enqueue(request);
                }

                // From here on, coordinates include the padding on every side.
                final Size surface = new Size(
                        imageSize.width + padding * 2,
                        imageSize.height + padding * 2);
                final float posX = x + padding;
                final float posY = y + padding;

                int level = 0;

                // level = floor(log2(floor(1 / scale))), capped at levels.length - 1. Example:
                // scale 0.1 gives sample 10, halved to 5, 2, 1, so level 3 (sample size 8); any
                // scale of 1 or more gives level 0.
                for (int sample = (int) (1 / scale), count = levels.length; sample > 1 && level < count - 1; sample >>= 1, level++);

                for (int i = levels.length - 1; i >= 0; i--) {
                    final TiledTextures textures = levels[i];
                    if (textures == null) {
                        continue;
                    }

                    // Only the chosen level can be visible, and only while its scaled size
                    // overlaps the padded surface; every other level is cancelled below.
                    boolean visible = level == i && posX < surface.width  && 0 < posX + textures.surface.width  * scale &&
                                                    posY < surface.height && 0 < posY + textures.surface.height * scale;

                    if (!visible) {
                        // Discard all the tiles of the levels not in use
                        cancelTextures(textures);

                        // Textures are deleted only when clearAll is false; with true, requests
                        // are cancelled but the textures stay.
                        if (!clearAll) {
                            Ramen.deleteTextures(gl, textures.textureIds);
                        }
                        continue;
                    }

                    // Finds the first and last visible columns and rows
                    int firstCol = -1, lastCol = -1, firstRow = -1, lastRow = -1;

                    for (int col = 0; col < textures.columnCount; col++) {
                        if (textures.isColumnVisible(col, posX, posY, scale, surface)) {
                            firstCol = col; break;
                        }
                    }

                    for (int col = textures.columnCount - 1; col >= 0; col--) {
                        if (textures.isColumnVisible(col, posX, posY, scale, surface)) {
                            lastCol = col; break;
                        }
                    }

                    // lastCol and lastRow become exclusive bounds, so spanCol and spanRow count
                    // tiles.
                    lastCol++;

                    for (int row = 0; row < textures.rowCount; row++) {
                        if (textures.isRowVisible(row, posX, posY, scale, surface)) {
                            firstRow = row; break;
                        }
                    }

                    for (int row = textures.rowCount - 1; row >= 0; row--) {
                        if (textures.isRowVisible(row, posX, posY, scale, surface)) {
                            lastRow = row; break;
                        }
                    }

                    lastRow++;

                    // A level judged visible must have at least one visible column and row; -1
                    // here means none was found.
                    if (firstCol == -1 || lastCol - 1 == -1 || firstRow == -1 || lastRow - 1 == -1) {
                        throw new IllegalArgumentException(
                                "TextureSize=(" + textures.surface + ")" +
                                "posX=" + posX + ", posY=" + posY + ", scale=" + scale +
                                ", surface=(" + surface + ")");
                    }

                    /*
                     * Walks a spiral outward from the center of the visible tiles until every tile
                     * of the level has been visited: tiles in the visible range are requested,
                     * the others are cancelled and, unless clearAll, their textures deleted.
                     */
                    int spanCol = (lastCol - firstCol), spanRow = (lastRow - firstRow);
                    // Starts at the middle visible tile, so the nearest tiles are enqueued first.
                    int col = firstCol + spanCol / 2;
                    int row = firstRow + spanRow / 2;
                    // j counts each in-grid tile once; cells the spiral passes outside the grid
                    // are skipped uncounted, so the loop ends after all capacity tiles.
                    int capacity = textures.textureIds.length;
                    int line = 1, repeat = 0;

                    for (int j = 0; j < capacity; ) {
                        if (RectUtils.include(firstCol, firstRow, lastCol, lastRow, col, row)) {
                            int index = col + row * textures.columnCount;
                            TileInfo tile = textures.tiles[index];
                            // Enqueued only when no texture exists and no request is pending, so
                            // repeated passes add no duplicates; priority 2 for level tiles.
                            if (textures.textureIds[index] == 0 && // nothing found
                               !pendingRequests.containsKey(tile)) {
                                TileRequest request = createRequest(2, textures.tiles[index], textures.textureIds, index);
                                pendingRequests.put(tile, request);
                                tileLoader.enqueue(request);
                            }
                            j++; // index marked been seen
                        } else if (RectUtils.include(0, 0, textures.columnCount, textures.rowCount, col, row)) {
                            int index = col + row * textures.columnCount;
                            // A tile outside the visible range is cancelled; unless clearAll, its
                            // slot is deleted when it has a texture or a request was just
                            // cancelled.
                            boolean cancelled = cancelRequest(textures.tiles[index]);

                            if (!clearAll && (textures.textureIds[index] != 0 || cancelled)) {
                                Ramen.deleteTextures(gl, textures.textureIds, index);
                            }
                            j++; // index marked been seen
                        }

                        // Legs grow 1, 1, 2, 2, 3, 3, ... while repeat % 4 turns the walk through
                        // col - 1, row - 1, col + 1, row + 1, so the spiral widens around the
                        // start.
                        if (--line <= 0) {
                            line = repeat / 2 + 1; repeat++;
                        }

                        switch (repeat % 4) {
                        case 0: row++; break;
                        case 1: col--; break;
                        case 2: row--; break;
                        case 3: col++; break;
                        default:
                            throw new RuntimeException();
                        }
                    }
                }
            }
        });
    }

    /**
     * Draws the base tile and then the tiles of all levels, starting with the largest sample size.
     * Does nothing until the size has been loaded.
     *
     * @return true if any of the draw calls returned true
     */
    public final boolean draw(@NonNull GL10 gl) {
        // sizeReady is set only after onSizeLoaded has run, so draw returns false until then and
        // again after reset.
        if (!sizeReady) {
            return false;
        }

        final Size surface = this.imageSize;
        final float translationX = translation.x, translationY = translation.y;
        final float zoom = this.zoom;
        boolean requisiteDrawn = false;

        // The base tile is drawn first, below the detailed tiles
        if (baseTile != null) {
            requisiteDrawn = Ramen.drawTexture(gl, textureId[0], baseTile.size, surface, baseTile.contentRect,  baseTile.clipRect, translationX, translationY, zoom);
        }

        // Highest index (largest sample size) first, so finer levels are drawn over coarser ones.
        for (int i = levels.length - 1; i >= 0; i--) {
            TiledTextures textures = levels[i];
            if (textures == null) {
                continue;
            }
            for (int j = 0, count = textures.textureIds.length; j < count; j++) {
                final TileInfo tile = textures.tiles[j];
                requisiteDrawn |= Ramen.drawTexture(gl, textures.textureIds[j], tile.size, surface, tile.contentRect, tile.clipRect, translationX, translationY, zoom);
            }
        }

        return requisiteDrawn;
    }

    /**
     * Clears the loaded content and cancels a pending size request.
     * Must be called on the main thread.
     */
    public final void reset() {
        // reset writes fields that the size request's main-thread callback also writes; keeping
        // both on the main thread keeps them ordered.
        checkMainThread();

        sizeReady = false;
        contentId = null;
        surfaceSize = null;

        // any remaining size request is cancelled here
        if (sizeRequest != null) {
            // The size request checks this flag before setting up tiles and again before
            // publishing the content, so a late result is dropped.
            sizeRequest.cancelled = true;
            sizeRequest  = null;
        }
    }

    /**
     * Marks the pending request of the tile as cancelled and removes it.
     *
     * @param tile key of the pending request
     *
     * @return true if a pending request was found, otherwise false
     */
    boolean cancelRequest(@Nullable TileInfo tile) {
        if (tile == null) {
            return false;
        }

        TileRequest request = pendingRequests.get(tile);
        if (request == null) {
            return false;
        }

        // Marked before removal so a delivery already queued sees the flag and only releases its
        // bitmap.
        request.cancelled = true;
        pendingRequests.remove(tile);
        return true;
    }

    /**
     * Cancels every pending tile request of this layer.
     */
    public final void cancelInternal() {
        for (TileRequest request : pendingRequests.values()) {
            request.cancelled = true;
        }
        pendingRequests.clear();
    }

    /**
     * Cancels the pending requests for all tiles of the given textures.
     */
    void cancelTextures(@NonNull TiledTextures textures) {
        for (int i = 0, count = textures.textureIds.length; i < count; i++) {
            cancelRequest(textures.tiles[i]);
        }
    }

    @NonNull
    TileRequest createRequest(int priority, @NonNull TileInfo tile, @NonNull int[] textureId, int index) {
        // Starts from Long.MIN_VALUE, so the first token is Long.MIN_VALUE + 1.
        requestCounter++; // gives the requests their relative order

        return new TileRequest(priority, requestCounter, tile) {
            @Override
            protected final void deliver(@NonNull final Bitmap bitmap, @NonNull final OnBitmapReleaseListener listener) {
                glHandler.post(new GlRunnable() {
                    @Override
                    public final void run(@NonNull GL10 gl) {
                        // Both paths call onRelease once, so every delivered bitmap is released,
                        // cancelled or not.
                        if (cancelled) {
                            listener.onRelease();
                            return;
                        }

                        // Writes into the slot captured at creation: textureId[0] for the base
                        // tile or the level's slot index.
                        Ramen.uploadTexture(gl, textureId, index, bitmap);
                        listener.onRelease();

                        // Removed after the upload, so the tile stays marked as pending until its
                        // texture is in place.
                        pendingRequests.remove(tile);

                        // Only opaque tiles change the state; the same flag reaches the listener
                        // as isBaseTile.
                        if (tile.opaque) {
                            state = State.READY_TO_DRAW;
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TiledLayer.this.listener.onTileLoaded(tile.key, tile.opaque);
                            }
                        });
                    }
                });
            }

            @Override
            public final void onError(@NonNull final Throwable error) {
                // Tile errors are reported through onSizeLoadFailed as well, with the tile's key.
                if (cancelled) {
                    return;
                }
                pendingRequests.remove(tile, this);

                if (tile.opaque) {
                    state = State.BASE_TILE_LOAD_ERROR;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TiledLayer.this.listener.onSizeLoadFailed(tile.key, error);
                    }
                });
            }
        };
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("TiledLayer must be invoked from the main thread.");
        }
    }
}
