/*
 * Runs on the GL thread once the overlay has faded in. Holding the render lock and then the state
 * lock, it switches the display mode around the current page, then rebuilds the layout and reloads
 * and refreshes the pages.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import com.talbeza.android.sh_naruto.common.MGNativeManager;

class ModeChangeSwapRunnable implements Runnable
{
    final ModeChangeAnimationListener parent;
    
    ModeChangeSwapRunnable(ModeChangeAnimationListener parent) {
        this.parent = parent;
    }
    
    public void run() {
        MgvGLSurfaceView.renderLock.lock();
        parent.parent.handler.surfaceView.stateLock.lock();
        try {
            parent.parent.handler.surfaceView.switchDisplayMode(MGNativeManager.getCurrentPage());
            parent.parent.handler.surfaceView.rebuildLayout();
            parent.parent.handler.surfaceView.reloadPages();
            parent.parent.handler.surfaceView.refreshPages();
            // The refresh is posted rather than called. It takes the same two locks, so it waits
            // until this method releases them.
            parent.parent.handler.surfaceView.uiHandler.post(new ModeChangeRefreshRunnable(this));
        }
        finally {
            parent.parent.handler.surfaceView.stateLock.unlock();
            MgvGLSurfaceView.renderLock.unlock();
        }
    }
}
