/*
 * Order in which pages are read: left to right, right to left, or top to bottom.
 */
package com.talbeza.bookreader.container;

public enum PageProgressionDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM
}
