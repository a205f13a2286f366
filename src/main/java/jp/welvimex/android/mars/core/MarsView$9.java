package jp.welvimex.android.mars.core;

/**
 * Forwards both text results unchanged to the wrapped listener. The stored view is not used by
 * these methods.
 */
public class MarsView$9 implements TextReceiver {

    final MarsView view;
    final MarsView.TextReceiveListener listener;

    public MarsView$9(MarsView marsview, MarsView.TextReceiveListener textreceivelistener) {
        view = marsview;
        listener = textreceivelistener;
    }

    @Override
    public final void onGotText(String s) {
        listener.onGotText(s);
    }

    @Override
    public final void onFailGettingText() {
        listener.onFailGettingText();
    }
}
