/*
 * Callbacks marking when a spread scroll starts and when it ends.
 */
package jp.welvimex.android.mars.core;

interface ScrollerSpreadStateListener {

    void onScrollStarted();

    void onScrollEnded();
}
