package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * Cancels and deletes the base tile and all tile levels of the layer,
 * and marks its content as not set.
 */
public class TiledLayerReset implements GlRunnable {

    final TiledLayer layer;

    public TiledLayerReset(TiledLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void run(@NonNull GL10 gl) {
        // Cancels before deleting so a delivery already queued finds its request cancelled;
        // baseTile is cleared afterwards because cancelRequest needs it as the key.
        layer.cancelRequest(layer.baseTile);
        layer.baseTile = null;
        Ramen.deleteTextures(gl, layer.textureId);

        for (int i = 0; i < layer.levels.length; i++) {
            if (layer.levels[i] != null) {
                layer.cancelTextures(layer.levels[i]);
                Ramen.deleteTextures(gl, layer.levels[i].textureIds);
            }
            layer.levels[i] = null;
        }

        layer.state = TiledLayer.State.CONTENT_NOT_SET;
    }
}
