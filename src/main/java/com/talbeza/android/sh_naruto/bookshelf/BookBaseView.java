/*
 * List view for bookshelf rows that ties scrolling to the cover loading of a BookBaseAdapter. It
 * listens to its own scroll events: when scrolling settles it refreshes the adapter one second
 * later, and touch or fling scrolling cancels a refresh that is still pending. isScrolling exposes
 * the scroll state across threads under scrollLock. When detached from the window it drops pending
 * callbacks, releases the adapter and images, cancels cover loads and saves the scroll position,
 * which restoreScrollPosition applies later. The adapter-specific behaviour works only when the
 * list adapter is a BookBaseAdapter.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talbeza.android.util.ImageViewUtil;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class BookBaseView extends ListView implements AbsListView.OnScrollListener {
    /**
     * The last state from onScrollStateChanged, using the AbsListView constants (0 idle, 1 touch
     * scroll, 2 fling). It is read and written under scrollLock.
     */
    private int scrollState;
    private final Object scrollLock = new Object();
    private BookBaseAdapter adapter;
    private final Handler handler = new Handler();

    /**
     * The position and pixel offset of the first visible row, kept here for restoreScrollPosition.
     */
    private int savedPosition;
    private int savedOffset;

    public BookBaseView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public BookBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public BookBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    /**
     * A typed reference is kept only for a BookBaseAdapter. Any other adapter clears it, which
     * turns off the cover and cache handling in this class.
     */
    public void setAdapter(ListAdapter listAdapter) {
        super.setAdapter(listAdapter);
        if ((listAdapter instanceof BookBaseAdapter)) {
            this.adapter = ((BookBaseAdapter) listAdapter);
        } else {
            this.adapter = null;
        }
    }

    /**
     * Undoes the adapter's release: it clears the active flag so cover loads run again, restarts
     * the loader, unmarks the observers and re-enables drawing caches on live row views, pruning
     * views that were collected.
     */
    public final void enableDrawingCaches() {
        if (this.adapter != null) {
            BookBaseAdapter adapter = this.adapter;
            adapter.active = false;
            adapter.coverLoadManager.start();
            Iterator itr = adapter.itemObservers.values().iterator();
            while (itr.hasNext()) {
                ((BookItemObserver) itr.next()).released = false;
            }
            itr = adapter.viewRefs.iterator();
            while (itr.hasNext()) {
                WeakReference rdItem = (WeakReference) itr.next();
                View view = (View) rdItem.get();
                if (view != null) {
                    view.setDrawingCacheEnabled(true);
                } else {
                    itr.remove();
                }
            }
        }
    }

    public void releaseViews() {
        if (this.adapter != null) {
            this.adapter.release();
        }
        // Starts past any header rows still on screen. With 2 headers and first visible position 0
        // it begins at child 2; once the headers have scrolled away, the max clamps the start to
        // 0.
        for (int i = Math.max(0, getHeaderViewsCount() - getFirstVisiblePosition()); i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((child instanceof ViewGroup)) {
                ImageViewUtil.releaseImageViews((ViewGroup) child);
            }
        }
    }

    public void onDetachedFromWindow() {
        // Pending delayed refreshes are dropped first so none of them runs against a released
        // adapter.
        this.handler.removeCallbacksAndMessages(null);
        releaseViews();
        if (this.adapter != null) {
            this.adapter.cancelCoverLoads();
        }
        // Saved while the children still exist, so a later restore returns to the same row and
        // offset.
        saveScrollPosition();
        super.onDetachedFromWindow();
    }

    public void onScrollStateChanged(AbsListView view, int newState) {
        synchronized (this.scrollLock) {
            this.scrollState = newState;
        }
        if (this.adapter == null) {
            return;
        }
        switch (newState) {
            case 1:
                // Touch and fling scrolling both cancel the pending refresh, so
                // notifyDataSetChanged runs only after the list has stayed idle.
                this.handler.removeMessages(0);
                return;
            case 2:
                this.handler.removeMessages(0);
                return;
            case 0:
                // Refreshing one second after the list goes idle lets the adapter restart cover
                // loading for the rows that are now visible.
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        BookBaseView.this.adapter.notifyDataSetChanged();
                    }
                }, 1000L);
                return;
        }
    }

    /**
     * Any state other than idle counts as scrolling.
     */
    final boolean isScrolling() {
        synchronized (this.scrollLock) {
            return this.scrollState != 0;
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    final void restoreScrollPosition() {
        setSelectionFromTop(this.savedPosition, this.savedOffset);
    }

    final void saveScrollPosition() {
        // With no children there is no top row to measure, so the previously saved values are
        // kept.
        if (getChildCount() > 0) {
            this.savedPosition = getFirstVisiblePosition();
            this.savedOffset = getChildAt(0).getTop();
        }
    }

    final void setScrollPosition(int position, int offset) {
        this.savedPosition = position;
        this.savedOffset = offset;
    }

    final ShelfScrollPosition createScrollPosition(boolean containsOffset) {
        // Reads child 0, so it needs at least one visible child.
        ShelfScrollPosition position = new ShelfScrollPosition(getFirstVisiblePosition(), getChildAt(0).getTop(), containsOffset);
        return position;
    }
}
