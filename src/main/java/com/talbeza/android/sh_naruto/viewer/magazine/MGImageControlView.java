/*
 * Forwards seek bar changes to the viewer's GL handler as events carrying the bar position plus
 * progressOffset, with separate event codes for start, move and stop.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.widget.SeekBar;

public class MGImageControlView implements SeekBar.OnSeekBarChangeListener {
    protected MGViewerActivity activity;

    private int progressOffset;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.glSurfaceView.glHandler.sendEvent(24, this.progressOffset + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.activity.glSurfaceView.glHandler.sendEvent(23, this.progressOffset + seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // At stop, a bar position of 0 posts a point event at the screen centre instead of the
        // stop event.
        int p = seekBar.getProgress();
        if (p == 0)
            this.activity.glSurfaceView.glHandler.postPointEvent(this.activity.getScreenWidth()/2, this.activity.getScreenHeight()/2, 2);
        else
            this.activity.glSurfaceView.glHandler.sendEvent(25, this.progressOffset + seekBar.getProgress());
    }
}
