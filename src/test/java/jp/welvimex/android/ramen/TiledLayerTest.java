/*
 * Checks three edge cases of tiled image loading under Robolectric. A failure reported by a
 * cancelled tile request must not replace or fail the newer request stored for the same tile. A
 * size failure that arrives after reset must neither put the layer into SIZE_LOAD_ERROR nor reach
 * the listener. Every tile of a level sampled at 2 must fit a 256-pixel texture. The first two
 * tests build the layer through newLayer, then idle the main looper so that callbacks posted there
 * run before the assertions.
 */
package jp.welvimex.android.ramen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Tiling of large image pages: the engine's tile requests, which the GL renderer drives, so they
 * are driven here through the layer itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TiledLayerTest {
    /**
     * Collects the content keys passed to onSizeLoadFailed. Each failure these tests cause is
     * stale, so the list must stay empty.
     */
    final List<String> failures = new ArrayList<>();

    /**
     * Builds a layer whose listeners do nothing except record size-load failures, so any effect a
     * test sees comes from the layer itself.
     */
    TiledLayer newLayer() {
        GlHandler glHandler = new GlHandler(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        TileLoader loader = new TileLoader(new TileLoader.TileLoadListener() {
            @Override
            public Size loadSize(@NonNull String key, @NonNull CancelChecker cancelChecker) {
                return null;
            }

            @Override
            public void loadTile(@NonNull String key, @NonNull Rect src, @NonNull Rect dst, @NonNull Bitmap tile,
                                 boolean baseTile, @NonNull CancelChecker cancelChecker) {
            }
        });
        return new TiledLayer(glHandler, loader, new TiledLayer.TilingListener() {
            @Override
            public void onSizeLoaded(@NonNull String contentKey) {
            }

            @Override
            public void onSizeLoadFailed(@NonNull String contentKey, @NonNull Throwable error) {
                failures.add(contentKey);
            }

            @Override
            public void onTileLoaded(@NonNull String contentKey, boolean isBaseTile) {
            }
        });
    }

    @Test
    public void aCancelledTileRequestThatFailsLeavesTheNewRequestPending() {
        TiledLayer layer = newLayer();
        TileInfo tile = new TileInfo("0:page", 256, new Rect(0, 0, 100, 100), new Rect(0, 0, 100, 100));
        // The test builds requests and stores them in pendingRequests by hand, in place of the
        // renderer, so it controls which request the map holds.
        TileRequest old = layer.createRequest(2, tile, new int[1], 0);
        layer.pendingRequests.put(tile, old);
        // Cancelling makes old stale, and the second request for the same TileInfo then takes its
        // slot in the map.
        layer.cancelRequest(tile);
        TileRequest again = layer.createRequest(2, tile, new int[1], 0);
        layer.pendingRequests.put(tile, again);

        old.onError(new IOException("gone"));
        // Runs whatever the error handling posted to the main looper, so the asserts see its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(again, layer.pendingRequests.get(tile));
        assertEquals(0, failures.size());
    }

    @Test
    public void aSizeRequestThatFailsAfterAResetLeavesTheLayerAlone() {
        TiledLayer layer = newLayer();
        // The request becomes the layer's current size request and is then reset, so its later
        // error belongs to content the layer no longer tracks.
        TiledLayerSizeRequest request = new TiledLayerSizeRequest(layer, "0:page", null, "0:page", null);
        layer.sizeRequest = request;
        layer.reset();

        request.onError(new IOException("gone"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotEquals(TiledLayer.State.SIZE_LOAD_ERROR, layer.state);
        assertEquals(0, failures.size());
    }

    @Test
    public void theLastTileOfASampledLevelFitsItsTexture() {
        // At sample size 2 a 256-pixel texture holds 512 image pixels; 1020 needs two tiles.
        TiledTextures level = new TiledTextures("0:page", new Size(1020, 1020), 256, 2);

        // At sample 2, a 1020-pixel side splits into 512 image pixels plus 508, and the 508 become
        // 254 texture pixels. Each targetRect must therefore stay within 256 both ways.
        for (TileInfo tile : level.tiles) {
            assertTrue(tile.targetRect.toShortString(), tile.targetRect.width() <= 256);
            assertTrue(tile.targetRect.toShortString(), tile.targetRect.height() <= 256);
        }
    }
}
