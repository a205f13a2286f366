/*
 * Draws one centered scroll indicator over the view: the horizontal drawable when the current
 * sheet scrolls horizontally, otherwise the vertical one when it scrolls vertically.
 * setSheetStatus decides visibility, showing the indicator only the first time each sheet id is
 * reported, and forgetSheetIds resets that memory. setViewSize stores the size used to center the
 * drawables and hides the indicator until the next sheet status. The mIsIndicatorUpdated flag lets
 * updateStatus skip recomputing bounds and visibility until a setter or forgetSheetIds clears it.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

class ScrollIndicatorView extends View {
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Sheet ids already shown once; after forgetSheetIds it always contains null, so a null sheet
     * id never makes the indicator visible.
     */
    private final Set<String> mShownSheetIds = new HashSet<>();
    private boolean mIsVisible = false;
    @Nullable
    private Drawable mHorizontalScrollIndicator;
    @Nullable
    private Drawable mVerticalScrollIndicator;
    private boolean mIsIndicatorUpdated = false;
    private boolean mIsVerticalScrollable = false;
    private boolean mIsHorizontalScrollable = false;

    ScrollIndicatorView(Context context) {
        super(context);

        forgetSheetIds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mIsVisible) {
            return;
        }

        // Horizontal takes priority: when both directions scroll, only the horizontal indicator is
        // drawn.
        if (mIsHorizontalScrollable) {
            if (mHorizontalScrollIndicator != null) {
                mHorizontalScrollIndicator.draw(canvas);
            }
        } else if (mIsVerticalScrollable) {
            if (mVerticalScrollIndicator != null) {
                mVerticalScrollIndicator.draw(canvas);
            }
        }
    }

    @Override 
    protected boolean verifyDrawable(Drawable who) {
        if (who != null) {
            if (who.equals(mHorizontalScrollIndicator)) {
                return true;
            }

            if (who.equals(mVerticalScrollIndicator)) {
                return true;
            }
        }
        return super.verifyDrawable(who);
    }

    void setHorizontalScrollIndicator(@Nullable Drawable drawable) {
        mIsIndicatorUpdated = false;

        // The old drawable is detached and its pending callbacks unscheduled before the new one is
        // attached.
        dispose(mHorizontalScrollIndicator);
        mHorizontalScrollIndicator = drawable;
        if (mHorizontalScrollIndicator != null) {
            mHorizontalScrollIndicator.setCallback(this);
        }

        updateStatus();
    }

    void setVerticalScrollIndicator(@Nullable Drawable drawable) {
        mIsIndicatorUpdated = false;

        dispose(mVerticalScrollIndicator);
        mVerticalScrollIndicator = drawable;
        if (mVerticalScrollIndicator != null) {
            mVerticalScrollIndicator.setCallback(this);
        }

        updateStatus();
    }

    void setSheetStatus(String sheetId, boolean isVerticalScrollable, boolean isHorizontalScrollable) {
        mIsIndicatorUpdated = false;

        // Set.add returns false for an id already present, so reporting sheet "a" twice shows the
        // indicator only on the first call.
        mIsVisible = mShownSheetIds.add(sheetId);

        mIsVerticalScrollable = isVerticalScrollable;
        mIsHorizontalScrollable = isHorizontalScrollable;

        updateStatus();

        invalidate();
    }

    void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;

        mIsVisible = false;
        invalidate();
    }

    void forgetSheetIds() {
        mShownSheetIds.clear();
        mShownSheetIds.add(null);

        mIsIndicatorUpdated = false;
    }

    private void dispose(Drawable drawable) {
        if (drawable == null) {
            return;
        }

        drawable.setCallback(null);
        unscheduleDrawable(drawable);
    }

    private void updateStatus() {
        // Once a drawable has been made visible, later calls are skipped until a setter or
        // forgetSheetIds clears the flag.
        if (mIsIndicatorUpdated) {
            return;
        }

        updateStatus(mHorizontalScrollIndicator, mIsHorizontalScrollable);
        updateStatus(mVerticalScrollIndicator, mIsVerticalScrollable);
    }

    private void updateStatus(Drawable drawable, boolean isScrollable) {
        if (drawable == null) {
            return;
        }

        updateIndicatorBounds(drawable);

        if (!mIsVisible || !isScrollable) {
            return;
        }

        // Passing restart as true restarts an animated drawable each time it is shown.
        drawable.setVisible(mIsVisible && isScrollable, true);

        mIsIndicatorUpdated = true;
    }

    private void updateIndicatorBounds(Drawable drawable) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // A negative intrinsic size means the drawable has none, so it is stretched over the whole
        // view; otherwise it is centered, e.g. a 120x120 drawable in a 1080x1920 view gets bounds
        // 480, 900, 600, 1020.
        if (intrinsicWidth >= 0 && intrinsicHeight >= 0) {
            int left = (mViewWidth - intrinsicWidth) / 2;
            int top = (mViewHeight - intrinsicHeight) / 2;
            int right = left + intrinsicWidth;
            int bottom = top + intrinsicHeight;
            drawable.setBounds(left, top, right, bottom);
        } else {
            drawable.setBounds(0, 0, mViewWidth, mViewHeight);
        }
    }
}
