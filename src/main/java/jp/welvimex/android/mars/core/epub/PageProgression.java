/*
 * Names the two directions in which pages can follow one another.
 */
package jp.welvimex.android.mars.core.epub;

public enum PageProgression {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
