package com.talbeza.android.sh_naruto.store.topscreen.chapter.tabview;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays the chapter tabs out in a row whose centre item is the selected one: the row snaps to its
 * centre item, an {@link ItemTransformer} places every item on an arc by its distance from the
 * centre, and listeners hear of the selected position and of each horizontal scroll step.
 */
public class CircleLayoutManager extends LinearLayoutManager {

    /** Places one item by its distance from the centre, in item widths (-1 to 1). */
    public interface ItemTransformer {
        void transformItem(CircleLayoutManager layoutManager, View item, float itemPositionToCenterDiff);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnScrollHorizontalListener {
        void onScrollHorizontal(int direction);
    }

    private ItemTransformer itemTransformer;
    private OnItemSelectedListener onItemSelectedListener;
    private OnScrollHorizontalListener onScrollHorizontalListener;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public CircleLayoutManager(int orientation) {
        super(null, orientation, false);
    }

    /**
     * Becomes the layout manager of the view, with the item at position in the centre.
     */
    public void attach(final RecyclerView recyclerView, final int position) {
        recyclerView.setLayoutManager(this);
        if (recyclerView.getOnFlingListener() == null) {
            new LinearSnapHelper().attachToRecyclerView(recyclerView);
        }
        selectedPosition = position;
        scrollToPosition(position);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View item = findViewByPosition(position);
                if (item != null) {
                    int itemCenter = (getDecoratedLeft(item) + getDecoratedRight(item)) / 2;
                    recyclerView.scrollBy(itemCenter - getWidth() / 2, 0);
                }
            }
        });
    }

    public void setItemTransformer(ItemTransformer itemTransformer) {
        this.itemTransformer = itemTransformer;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setOnScrollHorizontalListener(OnScrollHorizontalListener listener) {
        this.onScrollHorizontalListener = listener;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        transformChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        transformChildren();
        if (onScrollHorizontalListener != null && scrolled != 0) {
            onScrollHorizontalListener.onScrollHorizontal(scrolled);
        }
        return scrolled;
    }

    /** When the row stops, the item nearest the centre becomes the selected one. */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        View center = findCenterChild();
        if (center == null) {
            return;
        }
        int position = getPosition(center);
        if (position != selectedPosition) {
            selectedPosition = position;
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(position);
            }
        }
    }

    private View findCenterChild() {
        View nearest = null;
        int best = Integer.MAX_VALUE;
        int parentCenter = getWidth() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2 - parentCenter);
            if (distance < best) {
                best = distance;
                nearest = child;
            }
        }
        return nearest;
    }

    private void transformChildren() {
        if (itemTransformer == null) {
            return;
        }
        int parentCenter = getWidth() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = getDecoratedRight(child) - getDecoratedLeft(child);
            if (width <= 0) {
                continue;
            }
            float diff = ((getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - parentCenter) / width;
            itemTransformer.transformItem(this, child, Math.max(-1f, Math.min(1f, diff)));
        }
    }
}
