/*
 * Runs one step below background priority, renders each tile request into a square bitmap of the
 * tile's edge and hands it to the request. Bitmaps come from a pool per edge size kept in the
 * shared map; a bitmap goes back to its pool when loading throws, when the request was cancelled,
 * or when the receiver releases it.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Process;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Takes tile requests, draws each tile into a pooled bitmap and delivers it; the bitmap returns
 * to its pool when the receiver releases it.
 */
public class TileDispatcher extends Dispatcher {
    private final TileLoader.TileLoadListener listener;
    private final Map<Integer, ConcurrentLinkedQueue<Bitmap>> bitmapPools;

    public TileDispatcher(@NonNull TileLoader.TileLoadListener listener, @NonNull BlockingQueue<TileRequest> queue,
                          @NonNull Map<Integer, ConcurrentLinkedQueue<Bitmap>> bitmapPools) {
        super(queue, Process.THREAD_PRIORITY_BACKGROUND + 1);
        this.listener = listener;
        this.bitmapPools = bitmapPools;
    }

    @Override
    public void dispatch(@NonNull Request request) throws Throwable {
        TileRequest tileRequest = (TileRequest) request;
        final TileInfo tile = tileRequest.tileInfo;
        ConcurrentLinkedQueue<Bitmap> pool = bitmapPools.get(tile.size);
        // The first tile of a given edge creates an empty pool for that edge.
        if (pool == null) {
            bitmapPools.put(tile.size, new ConcurrentLinkedQueue<Bitmap>());
            pool = bitmapPools.get(tile.size);
        }
        final ConcurrentLinkedQueue<Bitmap> bitmapPool = pool;
        Bitmap polled = bitmapPool.poll();
        final Bitmap bitmap = polled != null ? polled : Bitmap.createBitmap(tile.size, tile.size, Bitmap.Config.ARGB_8888);
        // A reused bitmap still holds the previous tile, so it is cleared to transparent before
        // drawing.
        bitmap.eraseColor(Color.TRANSPARENT);
        try {
            listener.loadTile(tile.key, tile.sourceRect, tile.targetRect, bitmap, tile.opaque, tileRequest);
        } catch (Throwable e) {
            // The bitmap returns to the pool before rethrowing, so Dispatcher can report the error
            // without the bitmap being lost.
            bitmapPool.offer(bitmap);
            throw e;
        }
        if (tileRequest.cancelled) {
            bitmapPool.offer(bitmap);
            return;
        }
        tileRequest.deliver(bitmap, new TileRequest.OnBitmapReleaseListener() {
            @Override
            public void onRelease() {
                bitmapPool.offer(bitmap);
            }
        });
    }
}
