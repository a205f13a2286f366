/*
 * Two directions for text flow: left to right, or top to bottom.
 */
package com.talbeza.bookreader;

public enum TextDirection {
    LEFT_TO_RIGHT,
    TOP_TO_BOTTOM
}
