/*
 * The stage is read by ordinal from the core's state buffer, so the order of these constants
 * matters.
 */
package jp.welvimex.android.mars.core;

public enum ViewerProcessingStage {
    BLANK,
    LOADING,
    FORMATTING,
    COUNTING,
    INTERNAL_BUSY,
    IDLE
}
