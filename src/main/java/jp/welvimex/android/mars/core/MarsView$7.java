package jp.welvimex.android.mars.core;

/**
 * Deferred call that removes the entry matching the captured code and text.
 */
public class MarsView$7 implements Runnable {

    final MarsView view;
    final int code;
    final String text;

    public MarsView$7(MarsView marsview, int i, String s) {
        view = marsview;
        code = i;
        text = s;
    }

    @Override
    public void run() {
        view.viewerCore.removeEntry(code, text);
    }
}
