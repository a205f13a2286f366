/*
 * Names three text directions that a selection end can report.
 */
package jp.welvimex.android.mars.core.selection;

public enum SelectionHandleDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM
}
