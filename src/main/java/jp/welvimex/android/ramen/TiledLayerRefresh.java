/*
 * Runs on the GL thread to cancel pending requests and delete textures for the base tile and every
 * level. It keeps the base tile and level objects, so the layer's tile layout survives.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

public class TiledLayerRefresh implements GlRunnable {

    final TiledLayer layer;

    public TiledLayerRefresh(TiledLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void run(@NonNull GL10 gl) {
        // A drawable layer with a base tile drops back to BASE_TILE_LOADING because its base
        // texture is deleted next.
        if (layer.state == TiledLayer.State.READY_TO_DRAW && layer.baseTile != null) {
            layer.state = TiledLayer.State.BASE_TILE_LOADING;
        }
        // A request delivered after this finds cancelled set, so it releases its bitmap instead of
        // uploading it.
        layer.cancelRequest(layer.baseTile);
        Ramen.deleteTextures(gl, layer.textureId);

        for (int i = 0; i < layer.levels.length; i++) {
            if (layer.levels[i] != null) {
                layer.cancelTextures(layer.levels[i]);
                Ramen.deleteTextures(gl, layer.levels[i].textureIds);
            }
        }
    }
}
