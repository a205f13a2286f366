package com.talbeza.android.sh_naruto.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Loads the covers stored on the device (tmp/<contentId>) for list positions on a background
 * thread, nearest to the visible centre first, and keeps them in an LRU cache by position.
 * Requests farther than half the load count from the centre are dropped.
 */
public class LocalCoverBitmapLoader {

    public enum CoverLoadResult {
        /** A cover was loaded into the cache. */
        LOADED,
        /** The item or its cover file is missing. */
        NOT_FOUND,
        /** No request is left; the loader waits for more. */
        END_TASK
    }

    /** Supplies the list state; onLoadResult is called on the main thread. */
    public interface LocalCoverBitmapLoaderInterface {
        int getLoadCenterPosition();
        MGOnlineContentsListItem getContentsItem(int position);
        int getLoadCount();
        void onLoadResult(CoverLoadResult result);
    }

    private final MGFileManager fileManager;
    private final LocalCoverBitmapLoaderInterface loaderInterface;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> requests = new HashSet<Integer>();
    private LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(30);
    private Thread worker = null;

    public LocalCoverBitmapLoader(MGFileManager fileManager, LocalCoverBitmapLoaderInterface loaderInterface) {
        this.fileManager = fileManager;
        this.loaderInterface = loaderInterface;
    }

    /** Starts the worker thread unless it runs already. */
    public final synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loadLoop();
            }
        });
        worker.start();
    }

    /** Stops the worker and drops pending requests; cached covers stay. */
    public final synchronized void stop() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        requests.clear();
    }

    public final synchronized void setCacheSize(int size) {
        if (size > 0) {
            cache.resize(size);
        }
    }

    public final synchronized Bitmap getCachedBitmap(int position) {
        return cache.get(position);
    }

    public final synchronized void requestLoad(int position) {
        if (requests.add(position)) {
            notifyAll();
        }
    }

    // Takes the pending position nearest to the centre, dropping those out of range; waits while
    // none is left. Returns -1 when the worker was stopped.
    private synchronized int nextRequest(Thread self) throws InterruptedException {
        while (worker == self) {
            int center = loaderInterface.getLoadCenterPosition();
            int range = Math.max(1, loaderInterface.getLoadCount() / 2);
            int best = -1;
            for (Iterator<Integer> it = requests.iterator(); it.hasNext();) {
                int position = it.next();
                if (Math.abs(position - center) > range || cache.get(position) != null) {
                    it.remove();
                } else if (best < 0 || Math.abs(position - center) < Math.abs(best - center)) {
                    best = position;
                }
            }
            if (best >= 0) {
                requests.remove(best);
                return best;
            }
            postResult(CoverLoadResult.END_TASK);
            wait();
        }
        return -1;
    }

    private void loadLoop() {
        Thread self = Thread.currentThread();
        try {
            int position;
            while ((position = nextRequest(self)) >= 0) {
                MGOnlineContentsListItem item = loaderInterface.getContentsItem(position);
                Bitmap bitmap = item == null ? null : CoverUtils.loadTmpImage(item.getContentsId());
                if (bitmap == null) {
                    postResult(CoverLoadResult.NOT_FOUND);
                    continue;
                }
                synchronized (this) {
                    cache.put(position, bitmap);
                }
                postResult(CoverLoadResult.LOADED);
            }
        } catch (InterruptedException e) {
            // stop() ends the loop.
        }
    }

    private void postResult(final CoverLoadResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaderInterface.onLoadResult(result);
            }
        });
    }
}
