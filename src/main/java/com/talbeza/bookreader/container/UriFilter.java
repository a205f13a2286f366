package com.talbeza.bookreader.container;

import java.net.URI;

/**
 * An object that converts the href in a ncx file to a decent relative uri for its path.
 */
interface UriFilter {
    /**
     * @param href an attribute value from a ncx file for indicating an item href.
     * @return a relative uri for its path.
     */
    URI filter(String href);
}
