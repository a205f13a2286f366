/*
 * Three gutter choices: none, show, or show when both are reflowable.
 */
package jp.welvimex.android.mars.core;

public enum GutterMode {
    NONE,
    SHOW,
    SHOW_IF_BOTH_REFLOWABLE
}
