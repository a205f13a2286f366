package jp.welvimex.android.mars.core;

/**
 * This type indicates the kind of font aliases.
 */
public enum FontAssignment {
    /**
     * The standard Font
     */
    STANDARD,
    /**
     * The Serif Font
     */
    SERIF,
    /**
     * The Sans-Serif Font
     */
    SANS_SERIF,
    /**
     * The Cursive Font
     */
    CURSIVE,
    /**
     * The Fantasy Font
     */
    FANTASY,
    /**
     * The Monospace Font
     */
    FIXED
}
