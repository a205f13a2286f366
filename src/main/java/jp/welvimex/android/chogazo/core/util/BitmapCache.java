package jp.welvimex.android.chogazo.core.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * An LRU cache of bitmaps, sized in kilobytes.
 */
public class BitmapCache<K> extends LruCache<K, Bitmap> {
    public BitmapCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        return Math.max(1, value.getByteCount() / 1024);
    }
}
