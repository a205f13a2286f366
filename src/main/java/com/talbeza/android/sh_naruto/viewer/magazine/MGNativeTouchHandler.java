/*
 * Turns raw touch events into down, move and up messages for the GL surface view's handler. Before
 * queueing message 2, 3 or 4 with no delay, it stores the touch point in the handler's
 * downX/downY, moveX/moveY or upX/upY fields. Points are forwarded only while there is no animator
 * or it is not animating, but the local press/drag/release state still updates either way. The
 * method always returns false.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.view.MotionEvent;

public class MGNativeTouchHandler {
    protected MGViewerActivity activity;

    private final int touchSlop = 5;
    // 0: pressed, 2: dragging, 1: released
    private int touchState = 1;
    /**
     * Point that movement is measured from; it is set on press and moved to each point that is
     * reported as a move.
     */
    private float startX, startY;

    public MGNativeTouchHandler(Context context) {
        activity = (MGViewerActivity) context;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Action 0 is MotionEvent.ACTION_DOWN.
            case 0: {
                MgvGLSurfaceView.GLHandler glHandler = activity.glSurfaceView.glHandler;
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (glHandler.surfaceView.animator == null || !glHandler.surfaceView.animator.isAnimating()) {
                    glHandler.downX = x;
                    glHandler.downY = y;
                    glHandler.clearMessage(2);
                    glHandler.queueMessage(2, 0L);
                }

                this.startX = event.getX();
                this.startY = event.getY();
                this.touchState = 0;
                break;
            }
            // Action 1 is ACTION_UP. It is reported only after a drag, so a press with no move
            // events in between sends message 2 but never message 4.
            case 1:
                if (this.touchState == 2) {
                    MgvGLSurfaceView.GLHandler glHandler = activity.glSurfaceView.glHandler;
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (glHandler.surfaceView.animator == null || !glHandler.surfaceView.animator.isAnimating()) {
                        glHandler.upX = x;
                        glHandler.upY = y;
                        glHandler.clearMessage(4);
                        glHandler.queueMessage(4, 0L);
                    }

                    this.touchState = 1;
                }
                break;
            // Action 2 is ACTION_MOVE. Moves are ignored in the released state, so only a press or
            // an ongoing drag lets them through.
            case 2:
                if (this.touchState != 0 && this.touchState != 2) break;
                // A move counts only past 5 pixels on either axis. From start (100,100), a point
                // at (104,106) passes on dy 6 and becomes the new start. A following point at
                // (107,109) differs by only 3 on each axis and is not sent.
                if (5.0F < Math.abs(this.startX - event.getX()) || 5.0F < Math.abs(this.startY - event.getY())) {
                    MgvGLSurfaceView.GLHandler glHandler = activity.glSurfaceView.glHandler;
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (glHandler.surfaceView.animator == null || !glHandler.surfaceView.animator.isAnimating()) {
                        glHandler.moveX = x;
                        glHandler.moveY = y;
                        glHandler.clearMessage(3);
                        glHandler.queueMessage(3, 0L);
                    }

                    // Re-anchoring makes the threshold relative to the last reported point, not to
                    // the press point.
                    this.startX = event.getX();
                    this.startY = event.getY();
                }
                // Set even when the move stayed under the threshold, so any move event after a
                // press arms the up message.
                this.touchState = 2;
                break;
            default:
                break;
        }
        return false;
    }

}
