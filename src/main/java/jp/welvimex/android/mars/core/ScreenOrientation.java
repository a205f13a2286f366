/*
 * The two screen orientations, portrait or landscape.
 */
package jp.welvimex.android.mars.core;

public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
