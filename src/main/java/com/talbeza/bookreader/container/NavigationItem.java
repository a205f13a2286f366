package com.talbeza.bookreader.container;

import android.net.Uri;

/**
 * One entry of a table of contents.
 */
public interface NavigationItem {
    String getCaption();

    Uri getUri();
}
