/*
 * Changes how flings from a nested scrolling child reach the app bar. onNestedPreScroll records
 * the direction of the latest drag. onNestedFling then forces the fling velocity's sign to match
 * that drag before deciding the consumed flag. For downward flings over a RecyclerView, that flag
 * depends on how far down the list the first visible row is.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public class FlingBehavior extends AppBarLayout.Behavior {

    /**
     * Adapter position of the first visible row above which a downward fling is passed on as
     * consumed.
     */
    private static final int TOP_CHILD_FLING_THRESHOLD = 3;
    /**
     * Updated on every pre-scroll; true when the last drag had dy > 0.
     */
    private boolean isPositive;

    public FlingBehavior() {
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressWarnings("RestrictedApi")
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View
            target, float velocityX, float velocityY, boolean consumed) {
        // For example, velocityY 800 after a drag with dy < 0 becomes -800. A zero velocity is
        // left alone.
        if ((velocityY > 0 && !isPositive) || (velocityY < 0 && isPositive)) {
            velocityY = velocityY * -1;
        }
        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            // Replaces the incoming flag. A first visible row at position 5 gives true; position 2
            // gives false.
            consumed = childAdapterPosition > TOP_CHILD_FLING_THRESHOLD;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // Recorded after the base handling, so the next fling sees this drag's direction.
        isPositive = dy > 0;
    }

}
