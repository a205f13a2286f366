package com.talbeza.bookreader.container;

import java.io.InputStream;

/**
 * Metadata of a book: cover, reading direction and table of contents.
 */
public interface Publication {
    InputStream getCoverImage();

    PageProgressionDirection getPageProgressionDirection();

    NavigationItem[] getNavigationItems();
}
