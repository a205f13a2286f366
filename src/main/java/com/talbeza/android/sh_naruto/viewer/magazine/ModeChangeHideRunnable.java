/*
 * Last step of a display-mode change: stops the overlay animation, hides the overlay and dismisses
 * the progress dialog shown at the start.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class ModeChangeHideRunnable implements Runnable {
    final ModeChangeRefreshRunnable parent;
    
    ModeChangeHideRunnable(ModeChangeRefreshRunnable parent) {
        this.parent = parent;
    }
    
    public void run() {
        parent.parent.parent.parent.handler.surfaceView.activity.overlay.clearAnimation();
        // 8 is View.GONE, so the overlay also gives up its layout space.
        parent.parent.parent.parent.handler.surfaceView.activity.overlay.setVisibility(8);
        parent.parent.parent.parent.dialogManager.dismissProgress();
    }
}
