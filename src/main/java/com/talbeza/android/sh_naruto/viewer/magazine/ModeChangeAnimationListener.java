/*
 * Passes the end of the mode-change fade-in to the GL thread: when the overlay animation finishes,
 * the layout swap is queued with queueEvent.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.animation.Animation;

class ModeChangeAnimationListener implements Animation.AnimationListener {
    final ModeChangeRunnable parent;
    
    ModeChangeAnimationListener(ModeChangeRunnable parent) {
        this.parent = parent;
    }
    
    public void onAnimationEnd(Animation animation) {
        parent.handler.surfaceView.queueEvent(new ModeChangeSwapRunnable(this));
    }
    
    public void onAnimationRepeat(Animation animation) {
    }
    
    public void onAnimationStart(Animation animation) {
    }
}
