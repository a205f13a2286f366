package com.talbeza.android.sh_naruto.store;

/**
 * Renders the look-inside preview images of a title.
 */
public class PreviewRenderer {

    /** Told when every preview image of a title has been loaded. */
    public interface PreviewAllLoadedListener {
        void onAllLoaded();
    }
}
