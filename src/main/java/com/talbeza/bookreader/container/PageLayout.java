package com.talbeza.bookreader.container;

/**
 * Where a page stands in a spread.
 */
public enum PageLayout {
    DEFAULT,
    LEFT,
    RIGHT,
    CENTER
}
