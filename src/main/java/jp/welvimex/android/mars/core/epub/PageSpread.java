/*
 * Enumerates four page spread values, one of them for any placement.
 */
package jp.welvimex.android.mars.core.epub;

public enum PageSpread {
    PAGE_SPREAD_ANY,
    PAGE_SPREAD_LEFT,
    PAGE_SPREAD_RIGHT,
    PAGE_SPREAD_CENTER
}
