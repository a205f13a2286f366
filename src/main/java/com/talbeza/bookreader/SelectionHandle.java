/*
 * Draws a selection handle on a canvas and tests whether a point hits it, both from the same
 * parameters.
 */
package com.talbeza.bookreader;

import android.graphics.Canvas;
import android.graphics.PointF;

public interface SelectionHandle {
    void draw(Canvas canvas, SelectionHandleParameters parameters);

    boolean hitTest(PointF point, SelectionHandleParameters parameters);
}
