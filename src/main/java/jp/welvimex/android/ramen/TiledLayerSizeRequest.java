package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * Size request which, once the size of the content is known, sets up the base tile
 * and the tile levels of the layer and reports to the layer's listener.
 */
public class TiledLayerSizeRequest extends SizeRequest {

    final TiledLayer layer;
    final String contentKey;
    final TileSize baseTileSize;
    final TileSize textureSize;

    /**
     * key goes to SizeRequest; contentId becomes contentKey, used for the tiles and the listener.
     */
    public TiledLayerSizeRequest(TiledLayer layer, String key, TileSize baseTileSize, String contentId, TileSize textureSize) {
        super(key);
        this.layer = layer;
        this.baseTileSize = baseTileSize;
        this.contentKey = contentId;
        this.textureSize = textureSize;
    }

    @Override
    protected final void onSizeLoaded(@NonNull final Size size) {
        // Sets up the base tile and the tile levels on the GL thread
        layer.glHandler.post(new GlRunnable() {
            @Override
            public final void run(@NonNull GL10 gl) {
                // Set by TiledLayer.reset; a result arriving after it changes nothing.
                if (cancelled) {
                    return;
                }

                // Without a base tile size the layer is ready at once; otherwise READY_TO_DRAW
                // follows from the base tile's delivery.
                if (baseTileSize != null) {
                    // One tile of baseTileSize pixels covering the whole image.
                    layer.baseTile = new TileInfo(
                            contentKey, baseTileSize.pixels,
                            new Rect(0, 0, size.width, size.height),
                            Calculator.fitWithin(size.width, size.height, baseTileSize.pixels, baseTileSize.pixels));
                    TileRequest request = layer.createRequest(1, layer.baseTile, layer.textureId, 0);
                    layer.pendingRequests.put(layer.baseTile, request);
                    layer.state = TiledLayer.State.BASE_TILE_LOADING;
                    layer.tileLoader.enqueue(request);
                } else {
                    layer.state = TiledLayer.State.READY_TO_DRAW;
                }

                if (textureSize != null) {
                    for (int i = 0; i < layer.levels.length; i++) {
                        // Level i uses sample size 2^i: 1, 2, 4, up to 128 for eight levels.
                        layer.levels[i] = new TiledTextures(contentKey, size, textureSize.pixels, (int) Math.pow(2, i));
                    }
                }

                layer.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because reset may run between the runnable above and this
                        // one.
                        if (cancelled) {
                            return;
                        }

                        // Shares the loaded content with the main thread
                        layer.contentId = contentKey;
                        layer.surfaceSize = size;
                        layer.listener.onSizeLoaded(contentKey);
                        // Set after the listener call, so draw still returns false inside
                        // onSizeLoaded.
                        layer.sizeReady = true;
                    }
                });
            }
        });
    }

    @Override
    public final void onError(@NonNull final Throwable error) {
        // Set on the GL thread, as in onSizeLoaded; the listener call is posted to the main thread.
        layer.glHandler.post(new GlRunnable() {
            @Override
            public final void run(@NonNull GL10 gl) {
                if (cancelled) {
                    return;
                }
                layer.state = TiledLayer.State.SIZE_LOAD_ERROR;

                // Notifies the error with the key of the content
                layer.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        layer.listener.onSizeLoadFailed(contentKey, error);
                    }
                });
            }
        });
    }
}
