/*
 * Extends LinearLayout so that one registered listener is told when the layout's size changes. The
 * new width and height are not passed on, so the listener reads them from the view.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells a listener when its size changes.
 */
public class SizeChangeCatchableLinearLayout extends LinearLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged();
    }

    private OnSizeChangedListener onSizeChangedListener;

    public SizeChangeCatchableLinearLayout(Context context) {
        super(context);
    }

    public SizeChangeCatchableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The base handler runs first. Setting a listener replaces the previous one, and null
        // stops the notices.
        if (onSizeChangedListener != null) {
            onSizeChangedListener.onSizeChanged();
        }
    }
}
