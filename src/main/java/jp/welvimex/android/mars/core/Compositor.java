/*
 * Declares the render, page-index and release calls a compositor provides.
 */
package jp.welvimex.android.mars.core;

public interface Compositor {
    void requestRender();

    void setPageIndex(int index);

    void release();
}
