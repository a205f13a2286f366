package jp.welvimex.android.mars.core;

/**
 * Deferred call that sets the start and end of the entry at the captured index.
 */
public class MarsView$6 implements Runnable {

    final MarsView view;
    final int index;
    final int start;
    final int end;

    public MarsView$6(MarsView marsview, int i, int j, int k) {
        view = marsview;
        index = i;
        start = j;
        end = k;
    }

    @Override
    public void run() {
        view.viewerCore.updateEntryRange(index, start, end);
    }
}
