/*
 * Wraps the store product list in a pull-to-refresh container so that a list whose load has
 * finished can be reloaded by pulling from the top. The builder creates the view, runs initViews
 * and then applies the build info. initViews inflates the layout and connects the scroll-info and
 * refresh listeners. Pulling stays DISABLED until a loading listener or a state change finds the
 * load finished and switches the mode to PULL_FROM_START. A refresh clears the cover image cache
 * and the items, reloads through startContentLoader, and ends the pull on the main handler once
 * the list is updated or loading fails.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.store.ContentsListBaseView;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.util.CoverImageCache;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_naruto.widget.ProgressListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshCustomView;

/**
 * 引っ張って更新できる商品リストのタブビューです。
 */
public class StorePullToRefreshableProductListTabView extends StoreProductListTabView {
    /**
     * Builder registered for the PULL_TO_REFRESHABLE_PRODUCT_LIST_TAB_VIEW screen type. createView
     * runs initViews before applyBuildInfo, so pullToRefreshView and listView are assigned before
     * the build info is applied.
     */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public final StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.PULL_TO_REFRESHABLE_PRODUCT_LIST_TAB_VIEW;
        }
        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo info) {
            StoreConfig.StoreScreenType type = StoreConfig.StoreScreenType.PULL_TO_REFRESHABLE_PRODUCT_LIST_TAB_VIEW;
            // List create types that StoreProductListView does not accept are logged and get null
            // instead of a view, so callers must handle a missing view.
            if (!StoreProductListView.isAcceptableType(info.listCreateType)) {
                Log.e("PUBLIS", "StorePullToRefreshableProductListTabView::buildStoreScreen() unacceptable create type");
                return null;
            }
            StorePullToRefreshableProductListTabView view = new StorePullToRefreshableProductListTabView(info);
            view.initViews();
            view.applyBuildInfo(info);
            view.isTopChildAttached();
            return view;
        }
    };

    /**
     * Null until initViews runs, which is why every posted runnable checks it before use.
     */
    PullToRefreshCustomView pullToRefreshView = null;
    /**
     * Gives the container the offset and overflow of listView's first visible child.
     */
    protected final PullToRefreshCustomView.OnScrollInfoListener scrollInfoListener;
    protected final PullToRefreshBase.OnRefreshListener<LinearLayout> refreshListener;

    private StorePullToRefreshableProductListTabView(StoreViewBuilder.BuildViewInfo info) {
        super(info);
        scrollInfoListener = new PullToRefreshCustomView.OnScrollInfoListener() {
            @Override
            public int getCurrentScrollPositionY() {
                // With no children the position reads as 0, the same value as a list resting at
                // the top.
                if (getChildCount() <= 0) {
                    return 0;
                }
                // The top of the first visible child is 0 at rest and negative once that child is
                // scrolled partly above the list.
                View child = listView.getChildAt(0);
                if (child == null) {
                    return 0;
                }
                return child.getTop();
            }
            @Override
            public int getScrollRange(View child) {
                if (listView.getChildCount() <= 0) {
                    return 0;
                }
                // Overflow is the top child's height minus the container's height inside its
                // padding, floored at 0. Example: a 1200 px child in a 1000 px container with 50
                // px top and bottom padding gives 1200 - 900 = 300, and a 900 px child gives 0.
                View topView = listView.getChildAt(0);
                if (topView == null) {
                    return 0;
                }
                // 先頭の子ビューの高さのうち、表示領域に収まらない分
                return Math.max(0, topView.getHeight() - (child.getHeight() - child.getPaddingTop() - child.getPaddingBottom()));
            }
        };
        refreshListener = new PullToRefreshBase.OnRefreshListener<LinearLayout>() {
            @Override
            public void onRefresh(final PullToRefreshBase<LinearLayout> refreshView) {
                // When offline, the user gets a toast and the pull ends at once, so the indicator
                // does not keep spinning with no load behind it.
                if (MGConnectionManager.isOffline()) {
                    String message = context.getString(R.string.refresh_offline_message);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    pullToRefreshView.onRefreshComplete();
                } else if (getLoadStatus() != AsyncTask.Status.FINISHED) {
                    pullToRefreshView.onRefreshComplete();
                } else {
                    // This refresh loader empties the image cache at start and the items before
                    // the update, then ends the pull after an update or a failure.
                    startContentLoader(new ContentsListBaseView.ContentsLoadingListener() {
                        @Override
                        public void onLoadStart() {
                            CoverImageCache.getInstance().clear();
                        }
                        @Override
                        public void onBeforeListUpdate() {
                            clearItems();
                        }
                        @Override
                        public void onAfterListUpdate() {
                            // The callback's thread is not assumed, so the pull completion is
                            // posted to mainHandler.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pullToRefreshView != null) {
                                        pullToRefreshView.onRefreshComplete();
                                    }
                                }
                            });
                        }
                        @Override
                        public void onLoadFailed() {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pullToRefreshView != null) {
                                        pullToRefreshView.onRefreshComplete();
                                    }
                                }
                            });
                        }
                        @Override
                        public void onLoadEnd() {}
                    });
                    // Schedules the next update ten minutes (600000 ms) after this refresh was
                    // started.
                    nextUpdateTime = System.currentTimeMillis() + 600000L;
                }
            }
        };

        // Listener for a normal load: it leaves the list alone and only turns pulling on once the
        // load has updated the list or failed.
        defaultListener = new ContentsListBaseView.ContentsLoadingListener() {
            @Override
            public void onLoadStart() {
            }
            @Override
            public void onBeforeListUpdate() {
            }
            @Override
            public void onAfterListUpdate() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(pullToRefreshView != null){
                            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                });
            }
            @Override
            public void onLoadFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(pullToRefreshView != null){
                            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                });
            }
            @Override
            public void onLoadEnd() {
            }
        };
        // Listener for a full reload: it clears the cache and the items, scrolls to the first row
        // after the update, and turns pulling back on when the load ends or fails.
        loadingListener2 = new ContentsListBaseView.ContentsLoadingListener() {
            @Override
            public void onLoadStart() {
                CoverImageCache.getInstance().clear();
            }
            @Override
            public void onBeforeListUpdate() {
                clearItems();
            }
            @Override
            public void onAfterListUpdate() {
                // Puts the first row at the very top, so the reloaded list does not keep the old
                // scroll position.
                listView.setSelectionFromTop(0, 0);
            }
            @Override
            public void onLoadFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(pullToRefreshView != null){
                            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                });
            }
            @Override
            public void onLoadEnd() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(pullToRefreshView != null){
                            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                });
            }
        };
    }

    @Override
    public final void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.store_pull_to_refreshable_product_list_tab_view, null);
        pullToRefreshView = (PullToRefreshCustomView) view.findViewById(R.id.pullToRefreshView);
        listView = (ProgressListView) view.findViewById(R.id.productList);
        progressBar = (CustomProgressBarLayout) view.findViewById(R.id.progressBar);
        // Pulling starts DISABLED so that no refresh can begin before the first load finishes.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullToRefreshView.setOnScrollInfoListener(scrollInfoListener);
        pullToRefreshView.setOnRefreshListener(refreshListener);
        listView.setOnScrollListenerForTitlebar(scrollListener5);
        errorView = view.findViewById(R.id.error_view);

        // The extra bottom padding is one button height plus two bottom margins. Example: a 48 px
        // button with an 8 px margin adds 64 px below the last row.
        int buttonHeight = context.getResources().getDimensionPixelSize(R.dimen.bookshelf_button_height);
        int buttonMargin = context.getResources().getDimensionPixelSize(R.dimen.bookshelf_button_margin_bottom);
        ProgressListView contentListView = listView;
        contentListView.setPadding(contentListView.getPaddingLeft()
                ,contentListView.getPaddingTop()
                ,contentListView.getPaddingRight()
                ,contentListView.getPaddingBottom() + buttonHeight + 2 * buttonMargin);
        // The inflated layout has no parent until it is added here as this view's child.
        addView(view);
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        super.onRestoreInstanceState(parcelable);
        // The pull mode is derived again from the load status, because restored state may describe
        // a load that has not finished.
        if (getLoadStatus() == AsyncTask.Status.FINISHED) {
            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    public final void pauseView(){
        // Pulling is off while the base class pauses, and it is turned back on only if the load
        // has finished.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        super.pauseView();
        if(getLoadStatus() == AsyncTask.Status.FINISHED){
            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }
}
