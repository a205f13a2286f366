/*
 * Implements Publication with no cover image, page progression direction or navigation items: each
 * getter returns null.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.Nullable;

import java.io.InputStream;

class PdfPublication implements Publication {
    @Nullable
    @Override
    public InputStream getCoverImage() {
        return null;
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        return null;
    }

    @Override
    public NavigationItem[] getNavigationItems() {
        return null;
    }
}
