package com.talbeza.bookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws a selection handle as a thin line at the character edge plus a circle grip. Each drawable
 * is optional: a missing resource skips that part, and without the circle hitTest always returns
 * false.
 */
class DefaultSelectionHandle implements SelectionHandle {
    @NonNull
    private final Type mType;
    private final @Nullable Drawable mCircle; // May be null when resources are missing.
    private final @Nullable Drawable mLine;   // May be null when resources are missing.
    @NonNull
    private final SelectionHandleView mView;

    //*** public types

    public enum Type {
        START, END
    }

    //*** package local methods
    DefaultSelectionHandle(@NonNull SelectionHandleView view, @NonNull Type type) {
        mView = view;
        mType = type;

        final Context context = view.getContext();
        final Resources res = context.getResources();
        String packageName = context.getPackageName();
        // Drawables are looked up by name at run time. An unknown name gives id 0, which
        // getDrawable rejects with NotFoundException, so the field ends up null.
        mCircle =
            tryGetDrawable(res, res.getIdentifier(getCircleName(type), "drawable", packageName));
        mLine = tryGetDrawable(
            res, res.getIdentifier("publus_select_handle_line", "drawable", packageName));
    }

    //*** private methods

    private static String getCircleName(Type type) {
        switch (type) {
        case START:
            return "publus_select_handle_start";

        case END:
            return "publus_select_handle_end";
        }
        // Reached only if Type gains a value not handled above.
        throw new AssertionError();
    }

    private static Drawable tryGetDrawable(Resources res, int resId) {
        try {
            return res.getDrawable(resId);
        }
        catch (Resources.NotFoundException exc) {
            return null;
        }
    }

    //*** implement SelectionHandle

    @Override
    public void draw(
        @NonNull Canvas canvas,
        @NonNull SelectionHandleParameters p) {

        // The line is drawn first so the circle paints over where they meet.
        drawLine(canvas, p);
        drawCircle(canvas, p);
    }

    private void drawLine(
        @NonNull Canvas canvas,
        @NonNull SelectionHandleParameters p) {

        if(null == mLine) return;

        Rect lineRect = computeLineBounds(p);
        mLine.setBounds(lineRect);
        mLine.draw(canvas);
    }

    private Rect computeLineBounds(SelectionHandleParameters p) {
        RectF charRect = p.getCharacterPosition();
        Rect lineRect = new Rect(
            Math.round(charRect.left), Math.round(charRect.top),
            Math.round(charRect.right), Math.round(charRect.bottom));

        final float dpScale = mView.getContext().getResources().getDisplayMetrics().density;
        final TextDirection textDirection = p.getTextDirection();
        if(TextDirection.LEFT_TO_RIGHT == textDirection) {
            // Line handle beside full width text.
            //
            //   start               end
            //   ----[   x   ]    [   x   ]----
            //
            switch(mType) {
            case START:
                // The rectangle collapses to zero width on the character's left edge for START, or
                // its right edge for END.
                lineRect.right = lineRect.left;
                break;

            case END:
                lineRect.left = lineRect.right;
                break;
            }

            // Line expands by one dp, and by 1/8 of the circle height
            lineRect.inset(-(int)dpScale, 0);
            // The negative insets grow the rectangle. At density 2.0 the line becomes 2 px wide (1
            // px each side), and a 48 px high circle adds 6 px above and below. The (int) cast
            // truncates, so density 1.5 gives 1 px.
            if(null != mCircle) {
                lineRect.inset(0, -(mCircle.getIntrinsicHeight() / 8));
            }
        }
        else if(TextDirection.TOP_TO_BOTTOM == textDirection) {
            // Line handle above (start) or below (end) the character in vertical text.
            switch(mType) {
            case START:
                lineRect.bottom = lineRect.top;
                break;

            case END:
                lineRect.top = lineRect.bottom;
                break;
            }

            // Line expands by one dp, and by 1/8 of the circle width
            lineRect.inset(0, -(int)dpScale);
            if(null != mCircle) {
                lineRect.inset(-(mCircle.getIntrinsicWidth() / 8), 0);
            }
        }
        else {
            // Only LEFT_TO_RIGHT and TOP_TO_BOTTOM are supported; any other direction fails here.
            throw new AssertionError();
        }

        return lineRect;
    }

    private void drawCircle(
        @NonNull Canvas canvas,
        @NonNull SelectionHandleParameters p) {

        if(null == mCircle) return;

        Rect circleRect = computeCircleBounds(p);
        mCircle.setBounds(circleRect);
        mCircle.draw(canvas);
    }

    private Rect computeCircleBounds(SelectionHandleParameters p) {
        RectF charRect = p.getCharacterPosition();
        // This dereferences mCircle, so every caller must check it for null first, as drawCircle
        // and hitTest do.
        Rect circleRect = new Rect(0, 0, mCircle.getIntrinsicWidth(), mCircle.getIntrinsicHeight());

        final TextDirection textDirection = p.getTextDirection();
        if(TextDirection.LEFT_TO_RIGHT == textDirection) {
            // Circle handle's position: centered below the left (start) or right (end) edge of the
            // character.
            //
            // text circle
            //   [   x   ]    [   x   ]
            //        \_________/_____/
            //       start     end
            //
            circleRect.offsetTo(
                Math.round(Type.END == mType ? charRect.right : charRect.left),
                Math.round(charRect.bottom));
            // Centers the circle under that edge: for a 40 px wide circle and an edge at 100, the
            // circle spans 80 to 120.
            circleRect.offset(-circleRect.width() / 2, 0);
        }
        else if(Type.START == mType) {
            // Vertical text: start circle to the right of the character, centered on its top edge.
            circleRect.offsetTo(Math.round(charRect.right), Math.round(charRect.top));
            circleRect.offset(0, -circleRect.height() / 2);
        }
        else { // END
            // Vertical text: end circle to the left of the character, centered on its top edge.
            circleRect.offsetTo(Math.round(charRect.left), Math.round(charRect.top));
            // Shifting by the full width puts the circle entirely left of the character.
            circleRect.offset(-circleRect.width(), -circleRect.height() / 2);
        }

        return circleRect;
    }

    @Override
    public boolean hitTest(@NonNull PointF point, @NonNull SelectionHandleParameters p) {
        if(null == mCircle) return false;

        Rect circleRect = computeCircleBounds(p);
        // The touch point is truncated to whole pixels before the containment test.
        return circleRect.contains((int)point.x, (int)point.y);
    }
}
