/*
 * How a spread is fitted: centred, to width, or to height.
 */
package jp.welvimex.android.mars.core;

public enum SpreadFitType {
    CENTER,
    WIDTH,
    HEIGHT
}
