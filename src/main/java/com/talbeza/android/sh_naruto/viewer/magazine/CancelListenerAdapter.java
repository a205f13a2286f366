/*
 * Routes the end of a two-button alert dialog to the surface view's listener, so cancelling and
 * choosing a button both end in one onDialogClosed call.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class CancelListenerAdapter implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel
{
    final MgvGLSurfaceView.GLHandler handler;
    
    @Override
    public final void onCancel() {
        if (handler.surfaceView.listener != null) {
            handler.surfaceView.listener.onDialogClosed();
        }
    }
    
    CancelListenerAdapter(MgvGLSurfaceView.GLHandler h) {
        this.handler = h;
    }
    
    @Override
    public final void onResult(boolean doOk) {
        if (handler.surfaceView.listener != null) {
            handler.surfaceView.listener.onDialogClosed();
        }
    }
}
