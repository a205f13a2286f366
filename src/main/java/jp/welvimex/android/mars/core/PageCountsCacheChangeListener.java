package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * Told when the renderer has counted the pages of a layout, with every layout counted so far.
 */
public interface PageCountsCacheChangeListener {
    void onCacheChanged(@NonNull PageCountCache[] caches);
}
