package jp.welvimex.android.chogazo.core.webcontent;

import android.util.LruCache;

/**
 * Memory cache of byte arrays, sized in kilobytes.
 */
class ByteArrayCache extends LruCache {

    protected ByteArrayCache() {
        super(WebContentLoader.cacheSize);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        // Sizes are whole kilobytes rounded down, so arrays under 1024 bytes count as 0.
        return ((byte[])value).length / 1024;
    }
}
