package jp.welvimex.android.mars.core;

/**
 * Told when the renderer starts and ends work that blocks input (layout, counting).
 */
public interface ViewerBlockingTaskListener {
    void onBlockingTaskStarted();

    void onBlockingTaskFinished();
}
