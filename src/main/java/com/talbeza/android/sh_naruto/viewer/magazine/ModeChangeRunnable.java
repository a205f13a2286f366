/*
 * Starts a display-mode change by showing a progress dialog and fading the overlay in over 250 ms.
 * The chain runs through ModeChangeAnimationListener, then ModeChangeSwapRunnable on the GL
 * thread, then ModeChangeRefreshRunnable, and ends with ModeChangeHideRunnable, which undoes this
 * setup.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.animation.AlphaAnimation;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

class ModeChangeRunnable implements Runnable {
    final MgvGLSurfaceView.GLHandler handler;
    final MGDialogManager dialogManager;
    
    ModeChangeRunnable(MgvGLSurfaceView.GLHandler h, MGDialogManager dm) {
        this.handler = h;
        this.dialogManager = dm;
    }
    
    public void run() {
        this.dialogManager.showProgress(null, this.handler.surfaceView.activity.getString(R.string.MSG_MODE_CHANGING), false);
        // 0 is View.VISIBLE, needed before the fade can be seen.
        this.handler.surfaceView.activity.overlay.setVisibility(0);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        animation.setAnimationListener(new ModeChangeAnimationListener(this));
        this.handler.surfaceView.activity.overlay.startAnimation(animation);
    }
}
