package com.talbeza.bookreader.container;

import android.net.Uri;

/**
 * An abstract interface to handle a rich navigation item for ui.
 */
public interface RichNavigationItem {
    String getTitle();

    Uri getThumbnailUri();

    String[] getCreators();

    String getIdentifier();
    
    /**
     * Uses android.net.Uri, unlike the java.net.URI from the ncx parser.
     */
    Uri getUri();
}
