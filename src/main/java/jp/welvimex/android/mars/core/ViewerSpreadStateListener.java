/*
 * Told when the spreads are laid out again: reset after flips or resizes, changed when another
 * page is shown.
 */
package jp.welvimex.android.mars.core;

public interface ViewerSpreadStateListener {
    void onSpreadStateReset();

    void onSpreadStateChanged();
}
