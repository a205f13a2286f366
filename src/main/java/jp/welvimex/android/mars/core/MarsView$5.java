package jp.welvimex.android.mars.core;

/**
 * Deferred call that updates the entry for the captured code with new text.
 */
public class MarsView$5 implements Runnable {

    final MarsView view;
    final int code;
    final String text;

    public MarsView$5(MarsView marsview, int i, String s) {
        view = marsview;
        code = i;
        text = s;
    }

    @Override
    public void run() {
        view.viewerCore.updateEntry(code, text);
    }
}
