package jp.welvimex.android.mars.core;

/**
 * Deferred call that adds an entry with the captured code and text.
 */
public class MarsView$4 implements Runnable {

    final MarsView view;
    final int code;
    final String text;

    public MarsView$4(MarsView marsview, int i, String s) {
        view = marsview;
        code = i;
        text = s;
    }

    @Override
    public void run() {
        view.viewerCore.addEntry(code, text);
    }
}
