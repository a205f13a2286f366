/*
 * Base class for shelf list adapters. It keeps track of the per-view observers, the per-content
 * observers and the row views that must be stopped and freed when cover loading ends. Subclasses
 * supply isPositionVisible, which the cover load manager consults to decide whether a request is
 * still wanted, and clearCache. release tears things down in order: it sets the active flag,
 * clears the cache, stops the loader, unregisters content observers from their online items,
 * releases item observers and finally drops drawing caches and images from registered views.
 * BookBaseView.enableDrawingCaches reverses the flag, the loader and the released marks.
 * contentsObservers is accessed only under observerLock, while itemObservers and viewRefs are used
 * without a lock.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.util.ImageViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

public abstract class BookBaseAdapter extends BaseAdapter {
    /**
     * Keyed by the child view an observer drives, so a recycled view finds and reuses its existing
     * observer.
     */
    final Map<Object, BookItemObserver> itemObservers = new HashMap<Object, BookItemObserver>();
    /**
     * Held weakly per content id, so the map alone does not keep an observer alive. Lookups treat
     * a cleared or enqueued reference as absent.
     */
    private final Map<String, WeakReference<Observer>> contentsObservers = new HashMap<String, WeakReference<Observer>>();
    private final Object observerLock = new Object();
    final ArrayList<WeakReference<View>> viewRefs = new ArrayList<WeakReference<View>>();
    /**
     * While true, cover load runnables in subclasses return without doing any work. release sets
     * it and BookBaseView.enableDrawingCaches clears it.
     */
    volatile boolean active = true;
    /**
     * A request is wanted only when the subclass reports its position as visible.
     */
    final ShelfUtils.CoverLoadManager coverLoadManager = new ShelfUtils.CoverLoadManager() {
        public final boolean isRequestWanted(int index) {
            return BookBaseAdapter.this.isPositionVisible(index);
        }
    };

    abstract boolean isPositionVisible(int index);

    abstract void clearCache();

    public void release() {
        // The flag is set first so that any cover load still queued returns early before the cache
        // and loader are torn down.
        this.active = true;
        clearCache();
        this.coverLoadManager.stop();
        // Observers are marked released here. clearObservers, further down, calls release on each
        // one and empties the map.
        Iterator itr = this.itemObservers.values().iterator();
        while (itr.hasNext()) {
            ((BookItemObserver) itr.next()).released = true;
        }
        // Each live observer is unregistered from its online item before the map is cleared, so
        // items stop notifying this adapter. Ids whose item cannot be found are simply dropped.
        synchronized (this.observerLock) {
            Iterator itr2 = this.contentsObservers.keySet().iterator();
            while (itr2.hasNext()) {
                String contentsId = (String) itr2.next();
                WeakReference rdItem = (WeakReference) this.contentsObservers.get(contentsId);
                if (rdItem != null) {
                    Observer observer = (Observer) rdItem.get();
                    if ((observer != null) && (!rdItem.isEnqueued())) {
                        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                        if (item != null) {
                            item.unregisterObserver(observer);
                        }
                    }
                }
            }

            this.contentsObservers.clear();
        }
        clearObservers();
        // Live views lose their drawing cache and focus and have their images released, but they
        // stay registered so enableDrawingCaches can turn the cache back on. Entries whose view
        // was collected are pruned.
        Iterator iterator = this.viewRefs.iterator();
        while (iterator.hasNext()) {
            WeakReference<View> rdItem = (WeakReference) iterator.next();
            View view = rdItem.get();
            if (view != null) {
                view.setDrawingCacheEnabled(false);
                view.destroyDrawingCache();
                view.clearFocus();
                if ((view instanceof ViewGroup)) {
                    ImageViewUtil.releaseImageViews((ViewGroup) view);
                }
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Stops loading and drops the item observers. Unlike release, it leaves the content observers,
     * the views and the cache untouched.
     */
    public final void cancelCoverLoads() {
        this.coverLoadManager.stop();
        clearObservers();
    }

    private void clearObservers() {
        for (BookItemObserver observer : this.itemObservers.values()) {
            observer.release();
        }
        this.itemObservers.clear();
    }

    final BookItemObserver getItemObserver(Object key) {
        return (BookItemObserver) this.itemObservers.get(key);
    }

    final void putItemObserver(Object key, BookItemObserver itemObserver) {
        this.itemObservers.put(key, itemObserver);
    }

    /**
     * Returns null when nothing is stored for the id, when the observer was collected, or when its
     * reference was enqueued.
     */
    final Observer getContentsObserver(String contentsId) {
        Observer observer = null;
        synchronized (this.observerLock) {
            WeakReference rdItem = (WeakReference) this.contentsObservers.get(contentsId);
            if (rdItem != null) {
                observer = (Observer) rdItem.get();
                if ((observer == null) || (rdItem.isEnqueued())) {
                    observer = null;
                }
            }
        }
        return observer;
    }

    final void putContentsObserver(String contentsId, Observer observer) {
        synchronized (this.observerLock) {
            this.contentsObservers.put(contentsId, new WeakReference<Observer>(observer));
        }
    }

    final void removeContentsObserver(String contentsId) {
        synchronized (this.observerLock) {
            this.contentsObservers.remove(contentsId);
        }
    }

    final void requestCover(ShelfUtils.CoverLoadRequest request) {
        this.coverLoadManager.enqueue(request);
    }

    final void setCoverLoadTarget(int count) {
        this.coverLoadManager.maxRequests = count;
    }

    /**
     * Held only weakly, so registering a view does not keep recycled row views alive.
     */
    final void registerView(View view) {
        this.viewRefs.add(new WeakReference<View>(view));
    }
}
