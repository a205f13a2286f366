/*
 * Runs on the GL thread to cancel and delete the base tile, all levels and their textures. It then
 * marks the layer SIZE_LOADING and queues the given size request on the tile loader.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * Same as {@link TiledLayerReset}, clears past textures, and then
 * queues the given size request on the tile loader.
 */
public class TiledLayerSizeLoad implements GlRunnable {

    final TiledLayer layer;
    final SizeRequest sizeRequest;

    public TiledLayerSizeLoad(TiledLayer layer, SizeRequest sizeRequest) {
        this.layer = layer;
        this.sizeRequest = sizeRequest;
    }

    @Override
    public final void run(@NonNull GL10 gl) {
        // Cancelling first makes a late base-tile delivery release its bitmap rather than upload
        // it.
        layer.cancelRequest(layer.baseTile);
        layer.baseTile = null;
        Ramen.deleteTextures(gl, layer.textureId);
        for (int i = 0; i < layer.levels.length; i++) {
            if (layer.levels[i] != null) {
                layer.cancelTextures(layer.levels[i]);
                Ramen.deleteTextures(gl, layer.levels[i].textureIds);
            }
            // Nulled level slots are skipped by draw and drawTiles until new levels are set.
            layer.levels[i] = null;
        }

        layer.state = TiledLayer.State.SIZE_LOADING;

        layer.tileLoader.sizeQueue.add(sizeRequest);
    }
}
