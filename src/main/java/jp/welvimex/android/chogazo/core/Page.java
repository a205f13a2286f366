/*
 * Tracks one page slot and the tiled layer that renders it. A page is EMPTY, BLANK or ITEM:
 * loadItem and setBlank mark it BLANK at once, and loadItem then posts a step to the main thread.
 * That step switches to ITEM and starts a size load on the layer's GL handler, provided no later
 * call has replaced the page's key. Scale and zoom are multiplied into the layer's scale, and the
 * size and drawable queries combine the page state with the layer's load state.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.util.RamenKey;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;
import jp.welvimex.android.ramen.TiledLayerReset;
import jp.welvimex.android.ramen.TiledLayerSizeLoad;
import jp.welvimex.android.ramen.TiledLayerSizeRequest;

public class Page {

    enum ContentState {
        EMPTY, BLANK, ITEM
    }

    /**
     * -1 means no index is assigned; reset restores it, and hasIndex and reload treat it as unset.
     */
    int index;
    PageItem item;
    private String key;
    private Size pageSize;
    Rect sizeRect;
    SheetLayout layout;
    public float scale;
    private float zoom = 1f;
    float offsetX;
    float offsetY;
    Image image;
    /**
     * Main-looper handler; the deferred steps of loadItem and clearContent run on it in posting
     * order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ContentState state = ContentState.EMPTY;
    public final TiledLayer layer;
    private final TileSize firstTileSize;
    private final TileSize secondTileSize;

    Page(@NonNull TiledLayer tiledLayer, @Nullable TileSize first, @NonNull TileSize second) {
        // reset touches only content fields, so it can run before layer is assigned.
        reset();
        layer = tiledLayer;
        firstTileSize = first;
        secondTileSize = second;
        layer.padding = 1500;
    }

    private void reset() {
        state = ContentState.EMPTY;
        key = null;
        index = -1;
        item = null;
        pageSize = null;
        sizeRect = null;
        layout = null;
        scale = 1f;
        offsetX = 0f;
        offsetY = 0f;
        image = null;
    }

    final void loadItem(int itemIndex, @NonNull PageItem i,
                        @Nullable Size size, @NonNull SheetLayout l) {
        reset();
        state = ContentState.BLANK;
        index = itemIndex;
        item = i;
        pageSize = size;
        sizeRect = (size != null ? new Rect(0, 0, size.width, size.height) : null);
        layout = l;
        final String itemKey = RamenKey.makeKey(itemIndex, i.getKey());
        key = itemKey;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Compares the captured key with the current one; a later loadItem stores another
                // key and clearContent sets it to null, so an outdated load is dropped instead of
                // overwriting newer content.
                if (itemKey.equals(key)) {
                    state = ContentState.ITEM;
                    // Throws inside the posted step, on the main thread, when both tile sizes are
                    // null.
                    if (itemKey == null || firstTileSize == null && secondTileSize == null) {
                        throw new IllegalArgumentException();
                    }
                    layer.reset();
                    // The request gets the second tile size before the first; the layer keeps it
                    // in sizeRequest, and the size load itself runs on the layer's GL handler.
                    TiledLayerSizeRequest task = new TiledLayerSizeRequest(layer, itemKey, secondTileSize, itemKey, firstTileSize);
                    layer.sizeRequest = task;
                    layer.glHandler.post(new TiledLayerSizeLoad(layer, task));
                }
            }
        });
    }

    final void setBlank(int itemIndex, @NonNull Size size, @NonNull SheetLayout l) {
        // clearContent nulls item and sizeRect, so a blank page has no item, which makes
        // isDrawable true and getDisplaySize return the given size.
        clearContent();
        state = ContentState.BLANK;
        index = itemIndex;
        pageSize = size;
        layout = l;
    }

    final void reload() {
        // Only a page last set up through loadItem keeps an item, so blank and empty pages are not
        // reloaded.
        if (index != -1 && item != null && layout != null) {
            loadItem(index, item, pageSize, layout);
        }
    }

    final void clearContent() {
        reset();
        // The layer reset goes to the main thread and then to the GL handler, the same route
        // loadItem uses, so it queues behind steps this page has already posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                layer.reset();
                layer.glHandler.post(new TiledLayerReset(layer));
            }
        });
    }

    final void hideTiles() {
        if (isItem() && !isLoadError()) {
            layer.refresh(false);
        }
    }

    final void setTilesVisible(boolean visible) {
        if (isItem() && !isLoadError()) {
            layer.refresh(visible);
        }
    }

    final void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    final void setPosition(float x, float y) {
        layer.position.set(x + offsetX, y + offsetY);
    }

    final float getLayerX() {
        return layer.position.x;
    }

    final float getLayerY() {
        return layer.position.y;
    }

    final float getLayerWidth() {
        return layer.translation.x;
    }

    final float getLayerHeight() {
        return layer.translation.y;
    }

    final void setScale(float newScale) {
        // Example: scale 0.5 with zoom 2 gives the layer a scale of 1.
        scale = newScale;
        applyZoom(zoom);
    }

    final void applyZoom(float newZoom) {
        zoom = newZoom;
        layer.setScale(scale * zoom);
    }

    public final float getZoom(boolean current) {
        // With current true the zoom is read back from the layer (layer.zoom divided by the base
        // scale); otherwise the last value passed to applyZoom is returned.
        return (current ? (layer.zoom / scale) : zoom);
    }

    final float getScaledWidth(boolean current) {
        Size size = getContentSize();
        // current picks layer.zoom, otherwise layer.scale, as the factor on the content width;
        // with no known size the result is 0.
        return (size != null ? (size.width * (current ? layer.zoom : layer.scale)) : 0f);
    }

    final float getScaledHeight(boolean current) {
        Size size = getContentSize();
        return (size != null ? (size.height * (current ? layer.zoom : layer.scale)) : 0f);
    }

    final boolean isDrawable() {
        // An empty page, or a blank page without an item, has nothing waiting to load and can be
        // drawn at once; otherwise the layer must be ready or have failed, and the error states
        // count as drawable.
        if (isEmpty() || (isBlank() && item == null)) {
            return true;
        }
        switch (layer.state) {
            case READY_TO_DRAW:
            case SIZE_LOAD_ERROR:
            case BASE_TILE_LOAD_ERROR:
                return true;
            default:
                return false;
        }
    }

    final boolean isLoadError() {
        return (
                isItem() &&
                ((layer.state == TiledLayer.State.SIZE_LOAD_ERROR) ||
                 (layer.state == TiledLayer.State.BASE_TILE_LOAD_ERROR))
        );
    }

    final boolean isEmpty() {
        return state == ContentState.EMPTY;
    }

    final boolean isBlank() {
        return state == ContentState.BLANK;
    }

    final boolean isItem() {
        return state == ContentState.ITEM;
    }

    @Nullable
    final Size getDisplaySize() {
        if (isItem()) {
            switch (layer.state) {
                case SIZE_LOAD_ERROR:
                case BASE_TILE_LOAD_ERROR:
                    // After a load error the fallback image's size is used, or null when no image
                    // was set.
                    return (image != null ? image.size : null);
                default:
                    return layer.surfaceSize;
            }
        } else if (isBlank() && item == null) {
            return pageSize;
        }
        return null;
    }

    @Nullable
    final Size getContentSize() {
        final Size surfaceSize;
        // Preference order: the layer's surface size, then the size given to loadItem or setBlank,
        // then, after a load error, the fallback image's size.
        if (isItem() && (surfaceSize = layer.surfaceSize) != null) {
            return surfaceSize;
        } else if (pageSize != null) {
            return pageSize;
        } else if (isItem()) {
            switch (layer.state) {
                case SIZE_LOAD_ERROR:
                case BASE_TILE_LOAD_ERROR:
                    return (image != null ? image.size : null);
            }
        }
        return null;
    }

    public final boolean hasIndex(int otherIndex) {
        return index != -1 && otherIndex == index;
    }

    final boolean matches(int other, @NonNull PageItem i, @NonNull SheetLayout l) {
        return (
                index == other &&
                (
                        key != null &&
                        ( i.getKey().equals(RamenKey.extractKey(key)) ) &&
                        l == layout
                )
        );
    }
}
