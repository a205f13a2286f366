package jp.welvimex.android.chogazo.core;

/**
 * The scroll directions a page allows (access-company layout metadata).
 */
public enum AccessScroll {
    NONE,
    HORIZONTAL,
    VERTICAL,
    BOTH
}
