/*
 * After the GL-side swap, resets view state, refreshes controls and reports the mode change while
 * holding both locks, then schedules the overlay hide through uiHandler.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class ModeChangeRefreshRunnable implements Runnable
{
    final ModeChangeSwapRunnable parent;
    
    @Override
    public void run() {
        // The render lock is taken before the state lock, in the same order as the swap step.
        MgvGLSurfaceView.renderLock.lock();
        parent.parent.parent.handler.surfaceView.stateLock.lock();
        try {
            parent.parent.parent.handler.surfaceView.resetViewState();
            parent.parent.parent.handler.surfaceView.activity.updateControls();
            parent.parent.parent.handler.surfaceView.uiHandler.sendViewerMessage(14, 0);
            parent.parent.parent.handler.surfaceView.notifyModeChanged();
            // The overlay and progress dialog stay up for 400 ms after this refresh.
            parent.parent.parent.handler.surfaceView.uiHandler.postDelayed(new ModeChangeHideRunnable(this), 400L);
        }
        finally {
            parent.parent.parent.handler.surfaceView.stateLock.unlock();
            MgvGLSurfaceView.renderLock.unlock();
        }
    }
    
    ModeChangeRefreshRunnable(final ModeChangeSwapRunnable parent) {
        this.parent = parent;
    }
}
