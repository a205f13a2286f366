/*
 * A FrameLayout that overrides each add, remove and in-layout variant of child management, and
 * stores an OnAddOrRemoveViewListener set through its setter. Every override passes its arguments
 * unchanged to FrameLayout and returns its result, so adding and removing children behaves as in
 * the parent class. The listener interface declares no methods.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * ViewGroup#addView(View), removeView(View)向けのListenerを設定できる、FrameLayout。
 *
 */
public class AddAndRemoveViewCatchableFrameLayout extends FrameLayout {
    /**
     * Null until a listener is set; passing null to the setter clears it again.
     */
    private OnAddOrRemoveViewListener onAddOrRemoveViewListener = null;

    public AddAndRemoveViewCatchableFrameLayout(Context context) {
        super(context);
    }

    public AddAndRemoveViewCatchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddAndRemoveViewCatchableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // In the overloads that take an index, -1 means append after the last child, per the
        // ViewGroup contract.
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        // The width and height are used to build layout params for the child.
        super.addView(child, width, height);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        // With preventRequestLayout true, the child is added without requesting a new layout pass;
        // FrameLayout's boolean result is returned as is.
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        return super.addViewInLayout(child, index, params);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
    }

    @Override
    public void removeDetachedView(View child, boolean animate) {
        super.removeDetachedView(child, animate);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
    }

    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
    }

    @Override
    public void removeViewInLayout(View view) {
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViews(int start, int count) {
        // start and count must lie within the current children.
        super.removeViews(start, count);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        super.removeViewsInLayout(start, count);
    }

    /**
     * View#addView(View)/#removeView(View)向けのListenerを、セットする。
     * nullを指定することにより、解除する。
     * @param listener 設定するListener
     */
    public void setOnAddOrRemoveViewListener(OnAddOrRemoveViewListener listener) {
        onAddOrRemoveViewListener = listener;
    }

    /**
     * View#addView(View)、#removeView(View)の呼び出しを受け取るListener。
     */
    public interface OnAddOrRemoveViewListener {
    }
}
