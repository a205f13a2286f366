package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Loads sizes and tiles on worker threads: the first {@link #threadCount} dispatchers take size
 * requests, the others take tile requests, lower priority first and then in creation order.
 * Tile bitmaps are reused through pools keyed by their edge in pixels.
 */
public class TileLoader {
    public interface TileLoadListener {
        @Nullable
        Size loadSize(@NonNull String key, @NonNull CancelChecker cancelChecker) throws Throwable;

        void loadTile(@NonNull String key, @NonNull Rect src, @NonNull Rect dst, @NonNull Bitmap tile,
                      boolean baseTile, @NonNull CancelChecker cancelChecker) throws Throwable;
    }

    private static final int TILE_THREAD_COUNT = 2;

    public final int threadCount = 1;
    public final Dispatcher[] dispatchers = new Dispatcher[threadCount + TILE_THREAD_COUNT];
    public final TileLoadListener listener;
    public final BlockingQueue<SizeRequest> sizeQueue = new LinkedBlockingQueue<>();
    public final BlockingQueue<TileRequest> tileQueue = new PriorityBlockingQueue<>(16, new Comparator<TileRequest>() {
        @Override
        public int compare(TileRequest a, TileRequest b) {
            if (a.priority != b.priority) {
                return Integer.compare(a.priority, b.priority);
            }
            return Long.compare(a.token, b.token);
        }
    });
    public final Map<Integer, ConcurrentLinkedQueue<Bitmap>> bitmapPools = new ConcurrentHashMap<>();

    public TileLoader(@NonNull TileLoadListener listener) {
        this.listener = listener;
    }

    final void enqueue(@NonNull TileRequest request) {
        tileQueue.add(request);
    }

    /** Quits the running dispatchers; queued requests stay for the next ones. */
    public final void shutdown() {
        for (int i = 0; i < dispatchers.length; i++) {
            if (dispatchers[i] != null) {
                dispatchers[i].quit();
                dispatchers[i] = null;
            }
        }
    }
}
