/*
 * ViewerCore.requestRender asks each listener for a new frame, for example after a load or a
 * compositor change.
 */
package jp.welvimex.android.mars.core;

public interface ViewerVsyncRequestListener {
    void onVsyncRequested();
}
