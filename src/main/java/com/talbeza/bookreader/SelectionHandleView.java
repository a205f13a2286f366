/*
 * Draws up to two selection handles: drawHandle stores a handle and its parameters for each end
 * and invalidates, and onDraw then asks each handle to draw itself with its own parameters.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.Nullable;

class SelectionHandleView extends View {
    @Nullable
    private SelectionHandle mStartHandle;
    @Nullable
    private SelectionHandle mEndHandle;

    @Nullable
    private SelectionHandleParameters mStartParameters;
    @Nullable
    private SelectionHandleParameters mEndParameters;

    SelectionHandleView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An end is drawn only when both its handle and its parameters are non-null, so passing
        // null for either hides that end.
        if (mStartHandle != null && mStartParameters != null) {
            mStartHandle.draw(canvas, mStartParameters);
        }

        if (mEndHandle != null && mEndParameters != null) {
            mEndHandle.draw(canvas, mEndParameters);
        }
    }

    void drawHandle(@Nullable SelectionHandle startHandle, 
                    @Nullable SelectionHandleParameters startParameter,
                    @Nullable SelectionHandle endHandle,
                    @Nullable SelectionHandleParameters endParameter) {
        mStartHandle = startHandle;
        mStartParameters = startParameter;
        mEndHandle = endHandle;
        mEndParameters = endParameter;

        invalidate();
    }

    void clearHandle() {
        // Only the handles are cleared; the parameters are kept, but onDraw draws nothing for an
        // end without a handle.
        mEndHandle = null;
        mStartHandle = null;

        invalidate();
    }
}
