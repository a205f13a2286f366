package net.nend.android.imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache that drops recycled bitmaps.
 */
public class BitmapCache2 {

  /**
   * MAX memory Size(kb)
   */
  private final static int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

  /**
   * memory cache size
   */
  private final static int cacheSizeKb = maxMemoryKb / 8;

  /**
   * Capacity and sizeOf are both in KB, so the units match. For example, a 256 MB heap limit gives
   * 262144 KB and a 32768 KB cache.
   */
  private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSizeKb) {
    @Override
    protected final int sizeOf(String key, Bitmap bitmap) {
      // Integer division means a bitmap under 1 KB weighs 0 and does not count toward the limit.
      return bitmap.getByteCount() / 1024;
    }
  };

  /**
   * It is put bitmap in cache
   */
  public static void putBitmap(String key, Bitmap value) {

    // A recycled entry has already been removed by this lookup, so it gets replaced rather than
    // blocking the new value.
    Bitmap cacheBitmap = getBitmap(key);

    if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
      // already cache bitmap
      return;
    }

    cache.put(key, value);

  }

  /**
   * If target bitmap is exists in cache, will return bitmap
   */
  public static Bitmap getBitmap(String key) {

    Bitmap cacheBitmap = cache.get(key);
    if (cacheBitmap != null && cacheBitmap.isRecycled()) {
      // target bitmap is recycled
      cache.remove(key);
      cacheBitmap = null;
    }

    return cacheBitmap;
  }

}
