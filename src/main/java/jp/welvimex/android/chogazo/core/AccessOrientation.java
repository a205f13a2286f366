package jp.welvimex.android.chogazo.core;

/**
 * The device orientations a page is made for (access-company layout metadata).
 */
public enum AccessOrientation {
    BOTH,
    PORTRAIT,
    LANDSCAPE
}
