package com.talbeza.android.sh_naruto.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

/*
 * 書影IDによってBitmapをキャッシュするクラス
 */
public class CoverImageCache {

    /**
     * Null until init and again after release. put, get and clear only log and return when it
     * is null.
     */
    private LruCache<String, Bitmap> cache = null;

    // グローバルなインスタンス
    private static final CoverImageCache instance = new CoverImageCache();

    /**
     * インスタンスを取得します
     *
     * @return インスタンス
     */
    public static CoverImageCache getInstance() {
        return instance;
    }

    /**
     * インスタンスを初期化します
     *
     * @param context コンテキスト
     */
    public final synchronized void init(Context context) {
        // Only the first call sizes the cache; later contexts are ignored until release.
        if (this.cache != null) {
            // すでに初期化済み
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int maxMemory = am.getMemoryClass();

        // largeHeap 指定時は大きいメモリクラスを使う
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0) {
            maxMemory = am.getLargeMemoryClass();
        }
        // 1MB バイト数
        final int bytesInMB = 1024 * 1024;

        // 利用可能メモリの 1/12 をキャッシュサイズとする
        int cacheSize = 1 * (maxMemory * bytesInMB) / 12;

        // cacheSize is in bytes. A memory class of 192 gives 192 * 1048576 / 12 = 16,777,216. The
        // product is an int, so it stays in range only below 2048 MB.
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            public int sizeOf(String key, Bitmap value) {

                if (value == null) {
                    return 0;
                }
                // Measured in bytes to match cacheSize; a null bitmap counts as zero.
                return value.getRowBytes() * value.getHeight();

            }
        };
    }

    /**
     * キャッシュにBitmapを加えます
     *
     * @param id 書影ID
     * @param type 書影の種類
     * @param value 画像
     * @return 置き換えた場合に前の値が返されます
     */
    public final synchronized Bitmap put(String id, CoverUtils.CoverType type, Bitmap value) {
        if (this.cache == null) {
            Log.e("PUBLIS", "CoverImageCache::put() cache is not initalized.");
            return null;
        }
        String key = createKey(id, type);
        if (key == null) {
            Log.e("PUBLIS", "CoverImageCache::put() fail to create key");
            return null;
        }
        return this.cache.put(key, value);
    }

    /**
     * キャッシュからBitmapを取得します
     *
     * @param id 書影ID
     * @param type 書影の種類
     * @return キャッシュされた画像
     */
    public final synchronized Bitmap get(String id, CoverUtils.CoverType type) {
        if (this.cache == null) {
            Log.e("PUBLIS", "CoverImageCache::get() cache is not initalized.");
            return null;
        }
        String key = createKey(id, type);
        if (key == null) {
            Log.e("PUBLIS", "CoverImageCache::get() fail to create key");
            return null;
        }
        return this.cache.get(key);
    }

    /**
     * キャッシュをクリアします
     */
    public final synchronized void clear() {
        if (this.cache == null) {
            Log.e("PUBLIS", "CoverImageCache::clear() cache is not initalized.");
            return;
        }
        this.cache.evictAll();
    }

    /**
     * 開放します
     */
    public final synchronized void release() {
        if (this.cache == null) {
            return;
        }
        this.cache.evictAll();
        // Unlike clear, this also lets a later init rebuild the cache with a new size.
        this.cache = null;
    }

    private static String createKey(String id, CoverUtils.CoverType type) {
        if (id == null || type == null) {
            Log.e("PUBLIS", "CoverImageCache::createKey() some parameters are null");
            return null;
        }
        // The key is the id followed by the type name, with no separator.
        return id + type.toString();
    }
}
