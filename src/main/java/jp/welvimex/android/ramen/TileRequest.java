package jp.welvimex.android.ramen;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * A request to load a single tile, carrying its priority, an ordering token and the tile to load.
 */

abstract class TileRequest extends Request {

    /**
     * Passed as 1 for the base tile and 2 for level tiles by TiledLayer.
     */
    final int priority;
    /**
     * Strictly increasing within a layer, starting just above Long.MIN_VALUE, so it gives the
     * layer's requests their creation order.
     */
    final long token;
    final TileInfo tileInfo;

    TileRequest(int priority, long token, @NonNull TileInfo tileInfo) {
        this.priority = priority;
        this.token = token;
        this.tileInfo = tileInfo;
    }

    /**
     * Delivers the loaded bitmap of the tile.
     *
     * @param bitmap the loaded bitmap to be delivered
     * @param listener to be called once the delivered bitmap is no longer needed
     */
    abstract void deliver(@NonNull Bitmap bitmap, @NonNull OnBitmapReleaseListener listener);

    /**
     * Notified when a delivered bitmap is no longer needed.
     * See {@link TileRequest#deliver(Bitmap, OnBitmapReleaseListener)}
     */
    interface OnBitmapReleaseListener {
        void onRelease();
    }
}
