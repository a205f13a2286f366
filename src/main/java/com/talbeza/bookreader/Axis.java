/*
 * One of two axes: horizontal or vertical.
 */
package com.talbeza.bookreader;

public enum Axis {
    HORIZONTAL,
    VERTICAL
}
