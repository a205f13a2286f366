/*
 * Builds and drives the store's top screen. A static factory inflates the layout, wires
 * pull-to-refresh, the app bar and the scroll view, and starts loading section XML from the server
 * or from a saved copy. The parser callback rebuilds the content layout section by section (banner
 * carousel, menus, banners, chapter bar, chapter tab pager, meter, daily-episode grid, scroll
 * banners) and updates two reward-ad preference flags. The fields loadingInProgress, reloadPending
 * and forceReload coordinate reloads, so a load requested during another is dropped and a failed
 * load makes the next check retry. Scrolling sends a title-bar offset message and plays one-shot
 * entry animations on registered effect views, and detaching releases listeners, bitmaps and
 * references.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.ChapterUtils;
import com.talbeza.android.sh_naruto.common.LastReadContentInfo;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.store.topscreen.BannerView;
import com.talbeza.android.sh_naruto.store.topscreen.BottomMenuView;
import com.talbeza.android.sh_naruto.store.topscreen.ChapterbarView;
import com.talbeza.android.sh_naruto.store.topscreen.DailyEpisodeGridView;
import com.talbeza.android.sh_naruto.store.topscreen.SeriesOpenClickListener;
import com.talbeza.android.sh_naruto.store.topscreen.SeriesChangeClickListener;
import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.ScrollBannerView;
import com.talbeza.android.sh_naruto.store.topscreen.SectionItem;
import com.talbeza.android.sh_naruto.store.topscreen.TopBannerAdapter;
import com.talbeza.android.sh_naruto.store.topscreen.TopBannerView;
import com.talbeza.android.sh_naruto.store.topscreen.TopBannerPageChangeListener;
import com.talbeza.android.sh_naruto.store.topscreen.TopBannerRadioClickListener;
import com.talbeza.android.sh_naruto.store.topscreen.TopBannerPrevClickListener;
import com.talbeza.android.sh_naruto.store.topscreen.TopBannerNextClickListener;
import com.talbeza.android.sh_naruto.store.topscreen.TopUtils;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.talbeza.android.sh_naruto.store.topscreen.chakrameter.ChakraMeterView;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.ChapterAdapter;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.ChapterDataUtil;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.LoadingDataServer;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.tabview.ChapterTabView;
import com.talbeza.android.widget.ControllableScrollView;
import com.google.android.material.appbar.AppBarLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshCustomView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * STORE 画面のトップ画面を表現する View
 */
public class StoreTopView extends StoreScreenBaseView {

    private final String logTag = "StoreTopView:";

    private ControllableScrollView scrollView;
    private DailyEpisodeGridView dailyEpisodeGridView;

    private LinearLayout topLayout;

    private ArrayList<SectionItem> sectionItems; // サーバから取得したセクション設定を格納

    private List<MGOnlineContentsListItem> dailyEpisodeItems;   // サーバから取得したデイリーエピソード設定を格納
    private TopBannerView topBannerView;
    private View headerView;
    private TextView leftShareButton;
    private TextView rightShareButton;
    /**
     * Taken from the view's context in the builder, so that context must be a MainActivity; nulled
     * in onDetachedFromWindow.
     */
    public MainActivity mainActivity;
    /**
     * Posts refresh completion and the debounced scroll-end runnable on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pull-to-refresh completion between onRefresh and the end of the load it started;
     * it is posted and cleared either in initializeView or on a failed load with no local
     * fallback.
     */
    private Runnable refreshCallback = null;
    private boolean loadingInProgress = false;   // データロード中か否か
    /**
     * True while a reload started by isTopChildClosing or by the local-data fallback is running;
     * it blocks further periodic checks and makes initializeView refresh daily episodes
     * afterwards.
     */
    private boolean reloadPending = false;
    private boolean forceReload = false;  // 次回チェック時に経過時間に関係なく再ロードする
    private int loadedCount = 0;
    /**
     * Both are reset on every load; dataVersion becomes the stored ad list count only when loading
     * local XML, and stays -1 otherwise.
     */
    private int dataVersion = -1;

    public boolean hasData = false;    // ローカル保存データから読み込んだ場合は true

    private RelativeLayout rootLayout;

    // 上下スクロール時のエフェクト
    final Rect topEffectRect = new Rect();    // 画面下端から下へ画面高さ10%の領域
    final Rect bottomEffectRect = new Rect(); // 画面上端から上へ画面高さ10%の領域 (負の座標値)

    /**
     * Chooses the animation variant for an effect view: left and right have their own down and up
     * animations, while middle uses the default pair.
     */
    public enum enumViewPosition {
        left,
        middle,
        right
    }
    /**
     * Views that play an entry animation when they scroll into view; filled while sections are
     * built and cleared on each rebuild.
     */
    private List<EffectViewSet> effectViewSets = new ArrayList<>();

    /**
     * preDrawListener is non-null exactly while a pre-draw listener for this view is installed on
     * its ViewTreeObserver.
     */
    static class EffectViewSet {

        View view;
        enumViewPosition position;
        ViewTreeObserver.OnPreDrawListener preDrawListener = null;

        public EffectViewSet(View view, enumViewPosition position) {
            this.view = view;
            this.position = position;
        }
    }

    public final void addEffectView(View view, enumViewPosition position) {
        effectViewSets.add(new EffectViewSet(view, position));
    }

    /**
     * ImageViews whose tagged bitmaps getParentScreenView recycles on rebuild and on detach.
     */
    private List<ImageView> imageViews = new ArrayList<>();
    public final void registerImageView(ImageView imageView) {
        imageViews.add(imageView);
    }

    /**
     * lastScrollY and scrollingDown give the scroll direction. scrollCallbackPending is true while
     * pre-draw listeners are installed for the current scroll. scrollOffset is the last value sent
     * by sendScrollMessage, either 0 or -titlebarHeight. lastVisibleBottom is -1 until the first
     * measurement.
     */
    private int lastScrollY = 0;
    boolean scrollingDown = false;
    boolean scrollCallbackPending = false;
    private int scrollOffset = 0;
    private int lastVisibleBottom = -1;

    /**
     * Records whether an account existed at the last check; pauseView compares against it to
     * detect the account going away.
     */
    private boolean hasDailyEpisodeItems = false;
    /**
     * True from the first scroll-position change until 300 ms pass with no further change.
     */
    boolean scrolling = false;

    public List<WorkItem> workItems;
    public int chapterCount;
    private int chapterTabIndex;
    /**
     * True until the first layout after a content build has picked the starting chapter; also
     * decides whether setChapterTabAdapter restores the tab from the stored hen item.
     */
    boolean chapterSelectionNeeded = true;
    /**
     * Set instead of building the chapter tab adapter while the tab view reports scrolling;
     * cleared at the start of each rebuild.
     */
    public boolean chapterTabPending;
    public ChapterTabView chapterTabView;
    public ChapterbarView chapterbarView;
    private AppBarLayout appBarLayout;
    private ViewPager chapterViewPager;
    public ChakraMeterView chakraMeterView;

    /**
     * Runs 300 ms after the last scroll change, because onScrollYChanged reposts it on every
     * change. It ends the scroll state and removes any pre-draw listeners still waiting, so the
     * next scroll installs fresh ones.
     */
    private final Runnable hideScrollRunnable = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
            if (scrollListener != null) scrollListener.onScrollEnded();
            if (scrollCallbackPending) {
                getTopChildView();
                scrollCallbackPending = false;
            }
        }
    };

    private final ControllableScrollView.ScrollListener scrollViewListener = new ControllableScrollView.ScrollListener() {
        @Override
        public final void onTouchScroll(int newY, int oldY) {
            // dy is positive when the content scrolls down; zero movement is ignored.
            if (newY != oldY) {
                int dy = newY - oldY;
                boolean isScrollStart = (newY > oldY);
                int maxChildTop = -1;
                int currentBottom = 0;
                if (topLayout != null && scrollView != null) {
                    // maxChildTop is the content height minus the title bar. It is compared with
                    // the visible bottom so the offset is left alone near the end of the content,
                    // and it stays -1 when the layouts are gone.
                    maxChildTop = topLayout.getHeight() - titlebarHeight;
                    Rect rect = new Rect();
                    scrollView.getLocalVisibleRect(rect);
                    // The visible bottom is padded by 60 px, the same threshold used for dy. When
                    // the bottom has moved since the last call, a shrinking bottom, rather than
                    // newY > oldY, decides the direction.
                    currentBottom = rect.bottom + 60;
                    if (lastVisibleBottom != -1) {
                        if (currentBottom != lastVisibleBottom) {
                            // 表示領域の下端が変化した場合は、その増減で方向を判定する
                            isScrollStart = (currentBottom < lastVisibleBottom);
                        }
                    }
                    lastVisibleBottom = currentBottom;
                }
                // Example: with scrollOffset at -titlebarHeight, a dy of 80 and the bottom short
                // of maxChildTop, offset 0 is sent, while a dy of 40 returns early. In the other
                // direction dy must be -60 or less, unless the bottom has passed maxChildTop, in
                // which case -titlebarHeight is always sent.
                if (isScrollStart) {
                    // 既に移動済み、または移動量が小さい場合は何もしない
                    if (scrollOffset == 0 || dy < 60) {
                        return;
                    }
                    // 最下部付近に到達している場合は何もしない
                    if (maxChildTop != -1 && currentBottom >= maxChildTop) {
                        return;
                    }
                } else if (currentBottom <= maxChildTop && (scrollOffset == -titlebarHeight || dy > -60)) {
                    // 既に移動済み、または移動量が小さい場合は何もしない
                    return;
                }
                // Stores the offset just sent so the guards above skip repeats.
                scrollOffset = sendScrollMessage(isScrollStart);
            }
        }

        @Override
        public final void onScrollYChanged(int scrollY) {
            scrollListener2.onScrollYChanged(scrollY);
            // Reposting on each change debounces the end of scrolling to 300 ms after the last
            // change.
            mainHandler.removeCallbacks(hideScrollRunnable);
            mainHandler.postDelayed(hideScrollRunnable, 300L);

            if (scrollY != lastScrollY) {
                scrollingDown = scrollY > lastScrollY;
            }
            lastScrollY = scrollY;
            // Listeners are installed once per scroll burst; scrollCallbackPending stays true
            // until hideScrollRunnable or a touch removes them.
            if (!scrollCallbackPending) {
                // 効果アニメーションの対象となるエフェクトViewに PreDraw Callback を追加する。
                for (final EffectViewSet set : effectViewSets) {
                    if (set.preDrawListener == null) {
                        final View view = set.view;
                        final enumViewPosition position = set.position;
                        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Draws outside an active scroll leave the listener in place.
                                if (!scrolling) return true;
                                // The direction is read at draw time, so a reversed scroll picks
                                // the opposite rect and animation.
                                final boolean scrollingDownForThisEpisode = scrollingDown;
                                final Rect rect = scrollingDownForThisEpisode ? topEffectRect : bottomEffectRect;
                                int animRes;
                                switch (position) {
                                    case left:
                                        animRes = scrollingDownForThisEpisode ? R.anim.top_effect_left_down : R.anim.top_effect_left_up;
                                        break;
                                    case right:
                                        animRes = scrollingDownForThisEpisode ? R.anim.top_effect_right_down : R.anim.top_effect_right_up;
                                        break;
                                    default:
                                        animRes = scrollingDownForThisEpisode ? R.anim.top_effect_down : R.anim.top_effect_up;
                                        break;
                                }
                                final Animation animation;
                                final int[] location = new int[2];
                                view.getLocationInWindow(location);
                                // The test point is the edge entering the screen: the top edge
                                // when scrolling down and the bottom edge when scrolling up. For
                                // example, on a 1920 px tall screen, a view whose top is at y 2000
                                // while scrolling down lies in topEffectRect and starts animating.
                                int y = scrollingDownForThisEpisode ? location[1] : location[1] + view.getHeight();
                                // Skips views that are already animating, and listeners already
                                // detached by getTopChildView whose callback still arrives.
                                if (view.getAnimation() == null && set.preDrawListener != null && rect.contains(location[0], y)) {
                                    animation = AnimationUtils.loadAnimation(context.getApplicationContext(), animRes);
                                    view.setAnimation(animation);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {}
                                        @Override
                                        public void onAnimationRepeat(Animation animation) {}
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Clearing the animation lets a later scroll animate
                                            // the view again.
                                            view.setAnimation(null);
                                        }
                                    });
                                    view.startAnimation(animation);
                                    // One animation per installation: the listener removes itself,
                                    // and a new one is only added in the next scroll burst.
                                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                                    set.preDrawListener = null;
                                }
                                return true;
                            }
                        };
                        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                        set.preDrawListener = preDrawListener;
                    }
                }

                scrollCallbackPending = true;
            }
            // onScrollStarted fires only on the first change of a burst.
            if (scrolling) return;

            scrolling = true;
            if (scrollListener != null) scrollListener.onScrollStarted();
        }
    };

    PullToRefreshCustomView pullToRefreshView;
    private PullToRefreshCustomView.OnScrollInfoListener scrollInfoListener = new PullToRefreshCustomView.OnScrollInfoListener() {
        @Override
        public final int getCurrentScrollPositionY() {
            if (scrollView == null) {
                return 0;
            }
            // Querying the position at the very top also sends offset 0 as a side effect.
            if (scrollView.getScrollY() <= 0) {
                // 最上部にいる場合はスクロールメッセージを送る
                scrollOffset = sendScrollMessage(true);
            }
            return scrollView.getScrollY();
        }

        @Override
        public final int getScrollRange(View view) {
            // 先頭の子ビューのうち表示領域からはみ出している高さ
            if (topLayout != null && topLayout.getChildCount() > 0) {
                final View v = topLayout.getChildAt(0);
                if (v == null) {
                    return 0;
                } else {
                    // Example: a first child 2400 px tall in a 1800 px view with 100 px padding at
                    // the top and bottom gives 2400 - 1600 = 800; a shorter child gives 0.
                    return Math.max(0, v.getHeight() - (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()));
                }
            } else {
                // 未設置または0Childの場合は0を返す
                return 0;
            }
        }
    };

    private PullToRefreshBase.OnRefreshListener<LinearLayout> refreshListener =
        new PullToRefreshBase.OnRefreshListener<LinearLayout>() {
        @Override
        public final void onRefresh(PullToRefreshBase<LinearLayout> refreshView) {
            // コンテンツ更新後にリフレッシュ表示を解除するためのコールバック
            refreshCallback = new Runnable() {
                @Override
                public void run() {
                    if (pullToRefreshView != null) {
                        pullToRefreshView.onRefreshComplete();
                    }
                }
            };

            // Re-registering the daily-episode listener before loading lets this reload's episode
            // results reach the view.
            if (mainActivity != null) {
                mainActivity.setDailyEpisodeUpdateInfo(dailyEpisodeListener);
            }

            // サーバからTopPageデータ取得
            loadContent(null);

            // コインの残高取得
            if (mainActivity != null) {
                mainActivity.loadCoinInfo(true);
            }

            // context is nulled on detach, hence the check.
            if (context != null) {
                ((PBApplication) context.getApplicationContext()).getContentsManager().refreshPurchasedContents();
            }

            // Receivers on the local broadcast manager for RESET_TOP_SCREEN get the action with a
            // true extra of the same name.
            Intent intent = new Intent("RESET_TOP_SCREEN");
            intent.putExtra("RESET_TOP_SCREEN", true);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    };

    /**
     * Sends the offset to the inherited handler as Message.what: 0 when isScrollDown is true and
     * -titlebarHeight otherwise. The value is returned so callers can store it in scrollOffset.
     * With no handler nothing is sent, but the value is still returned.
     */
    private int sendScrollMessage(boolean isScrollDown) {
        final int value = isScrollDown ? 0 : -titlebarHeight;
        final Message msg = Message.obtain();
        msg.what = value;
        if (handler != null)
            handler.sendMessage(msg);
        return value;
    }

    /** トップ画面用のXMLの解析結果を受信するListener
     * 受信中にこのViewがdetachされる可能性がある為、ロード終了時にdetachされていたら何もしない
     */
    protected StoreTopContentXmlParser.XmlParserListener xmlParserListener =
        new StoreTopContentXmlParser.XmlParserListener() {
        @Override
        public final void onParsed(ArrayList<SectionItem> sectionItems) {
            if (detached) return;

            if (sectionItems == null) {
                // ロードに失敗した場合
                if (mainActivity != null) {
                    mainActivity.setDailyEpisodeUpdateInfo(null);
                }
                // Both flags are cleared before the fallback so loadContent below is not rejected
                // by the in-progress guard.
                loadingInProgress = false;
                reloadPending = false;
                // ファイル上に前回のXMLデータが存在している場合は、その場合は表示する
                final String xmlData = TopUtils.loadTopXmlData(context.getApplicationContext());

                if (xmlData != null) {
                    int childCount = topLayout.getChildCount();
                    // Only an empty screen falls back to saved XML; if content is already shown,
                    // it is kept. The fallback sets reloadPending so initializeView refreshes
                    // daily episodes, and sets forceReload so the next check fetches from the
                    // server again.
                    if (childCount == 0) { // 表示されるものが何もない場合はローカルデータを読み込む
                        reloadPending = true;
                        forceReload = true;
                        loadContent(xmlData);
                    }
                } else {
                    // With no saved XML, forceReload makes the next isTopChildClosing call retry
                    // the server regardless of elapsed time.
                    if (mainActivity != null) {
                        mainActivity.setDailyEpisodeUpdateInfo(dailyEpisodeListener);
                    }
                    forceReload = true;
                }
                // While the local fallback runs, initializeView ends the refresh indicator;
                // otherwise it is ended here.
                if (!reloadPending && refreshCallback != null) {
                    mainHandler.post(refreshCallback);
                    refreshCallback = null;
                }

                // The failure toast appears in every failure case, including when saved data is
                // shown instead.
                String alertMessage = context.getString(R.string.MGV_DLG_MSG_HTTPFAILED);
                Toast.makeText(context.getApplicationContext(), alertMessage, Toast.LENGTH_SHORT).show();
                return;
            }

            // A pull-to-refresh also asks MainActivity for the daily-episode setting with argument
            // true.
            if (pullToRefreshView.isRefreshing()) {
                if (mainActivity != null) {
                    mainActivity.requestGetDailyEpisodeSetting(true);
                }
            }

            StoreTopView.this.sectionItems = sectionItems;
            // Keeps the parsed list and rebuilds every section from it.
            StoreTopView.this.initializeView(context, StoreTopView.this.sectionItems);
        }
    };

    /**
     * Registered with MainActivity around each load. Setting updates run the periodic reload
     * check, and loaded items are stored and bound to the grid.
     */
    protected MainActivity.GetDailyEpisodeItemListener dailyEpisodeListener = new MainActivity.GetDailyEpisodeItemListener() {
        @Override
        public final void onSettingUpdated() {
            isTopChildClosing();
        }

        @Override
        public final void onItemsLoaded(List<MGOnlineContentsListItem> onlineContentsList) {
            // Items are kept so that a grid built later by initializeView can bind them too.
            StoreTopView.this.dailyEpisodeItems = onlineContentsList;
            if (topBannerView != null) {
                topBannerView.setChangeBannerState(true);
            }

            if (dailyEpisodeGridView != null) {
                dailyEpisodeGridView.bindEpisodes(dailyEpisodeItems);
            }
        }
    };

    /**
     * Instances come only from VIEW_BUILDER, which wires all fields.
     */
    private StoreTopView(Context context) {
        super(context);
    }

    /**
     * Creates the view, injects the managers and hostGroup, inflates store_top_view, connects the
     * listeners, sizes the effect rects and starts the first load, all before adding the inflated
     * tree.
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo viewInfo) {
            final StoreTopView view = new StoreTopView(viewInfo.context);
            view.setManager(viewInfo.downloadManager, viewInfo.fileManager, viewInfo.databaseManager, viewInfo.purchaseContentsManager,
                    viewInfo.downloadServiceManager, viewInfo.taskManager, viewInfo.networkConnection, viewInfo.accountManager,
                    viewInfo.syncManager, viewInfo.coinManager);
            view.hostGroup = viewInfo.hostGroup;
            LayoutInflater layoutInflater = (LayoutInflater) viewInfo.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // store_top_view.xmlをinflateする
            View inflatedView = layoutInflater.inflate(R.layout.store_top_view, null);

            view.rootLayout = (RelativeLayout) inflatedView.findViewById(R.id.root_layout);
            view.pullToRefreshView = (PullToRefreshCustomView) inflatedView.findViewById(R.id.pullToRefreshView);
            // Pull-to-refresh starts disabled; the app bar offset listener enables it only while
            // the bar is fully expanded.
            view.pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
            view.pullToRefreshView.setOnScrollInfoListener(view.scrollInfoListener);
            // リフレッシュ動作時のコールバックを設定
            view.pullToRefreshView.setOnRefreshListener(view.refreshListener);
            view.scrollView = (ControllableScrollView) inflatedView.findViewById(R.id.control_scrollview);
            view.scrollView.setScrollListener(view.scrollViewListener);

            view.topLayout = (LinearLayout) inflatedView.findViewById(R.id.layout_top);
            view.chapterViewPager = (ViewPager) inflatedView.findViewById(R.id.view_page_chapter);
            view.chapterTabView = (ChapterTabView) inflatedView.findViewById(R.id.chapter_tab);
            view.chapterTabView.setStoreTopView(view);

            view.appBarLayout = (AppBarLayout) inflatedView.findViewById(R.id.app_bar_layout);

            // AppBarLayoutが全て表示されている場合のみPull to Refreshを有効にする
            view.appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Height equals bottom only when no part of the bar is scrolled off; any
                    // collapse switches pulling off, and the mode is only written when it changes.
                    if (appBarLayout.getHeight() == appBarLayout.getBottom()) {
                        if (view.pullToRefreshView.getMode() != PullToRefreshBase.Mode.PULL_FROM_START) {
                            view.pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        if (view.pullToRefreshView.getMode() != PullToRefreshBase.Mode.DISABLED) {
                            view.pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }
                    }
                }
            });
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) view.appBarLayout.getLayoutParams();
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
            // canDrag returning true lets the app bar itself be dragged, not only moved through
            // the scrolling content.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return true;
                }
            });
            layoutParams.setBehavior(behavior);
            view.appBarLayout.setLayoutParams(layoutParams);

            // The chapter bar is created in code rather than from the layout, and is only added to
            // topLayout when a chapter-bar section arrives.
            view.chapterbarView = new ChapterbarView(view.getContext());
            view.chapterbarView.setManager(view.databaseManager);

            view.scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch removes listeners left from a scroll that has not yet timed out;
                    // returning false leaves the touch to the scroll view.
                    if (view.scrollCallbackPending) {
                        view.getTopChildView();
                        view.scrollCallbackPending = false;
                    }
                    return false;
                }
            });

            // 画面サイズからエフェクト判定領域を設定する
            Point deviceSize = new Point();
            ((Activity) view.context).getWindowManager().getDefaultDisplay().getSize(deviceSize);
            // Example for a 1080x1920 screen: topEffectRect spans y 1920 to 2112 and
            // bottomEffectRect spans y -192 to 0. The cast above requires an Activity context.
            view.topEffectRect.set(0, deviceSize.y, deviceSize.x, (int) (deviceSize.y * 1.1));
            view.bottomEffectRect.set(0, (int) (deviceSize.y * -0.1), deviceSize.x, 0);

            // The cast fails unless the context is a MainActivity.
            if (view.mainActivity == null) {
                view.mainActivity = (MainActivity) view.getContext();
            }

            // The first load starts before the daily-episode listener is registered and before the
            // tree is added; its result arrives later through xmlParserListener.
            view.loadContent(null);

            view.mainActivity.setDailyEpisodeUpdateInfo(view.dailyEpisodeListener);

            view.addView(inflatedView);

            return view;
        }

        @Override
        public final StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_VIEW;
        }
    };

    @Override
    public void onDetachedFromWindow() {
        // Bitmaps tagged on the registered ImageViews are recycled by getParentScreenView below.
        super.onDetachedFromWindow();
        context = null;
        pullToRefreshView = null;
        scrollView = null;

        dailyEpisodeGridView = null;
        getParentScreenView();
        if (topLayout != null) {
            topLayout.removeAllViews();
            topLayout = null;
        }
        sectionItems = null;
        dailyEpisodeItems = null;

        if (topBannerView != null) {
            topBannerView.release();
            topBannerView = null;
        }

        headerView = null;

        if (leftShareButton != null) {
            leftShareButton.setOnClickListener(null);
            leftShareButton = null;
        }
        if (rightShareButton != null) {
            rightShareButton.setOnClickListener(null);
            rightShareButton = null;
        }

        mainActivity = null;

        if (effectViewSets != null) {
            // Pending pre-draw listeners are detached before the list is dropped, so no view keeps
            // calling back into this object.
            getTopChildView();
            effectViewSets.clear();
        }
        effectViewSets = null;

        // Removing the debounced runnable stops it from running after teardown.
        mainHandler.removeCallbacks(hideScrollRunnable);
    }

    @Override
    public final void selectPage(int aPageIndex) {

        super.selectPage(aPageIndex);

        // Each page selection reports a top screen view to analytics.
        AnalyticsConfig.getAnalyticsAction().sendScreenView("top");
    }

    @Override
    public final void pauseView() {
        scrollStateInitialized = Boolean.FALSE;

        if (topBannerView != null) topBannerView.setChangeBannerState(true);

        // 一定時間経過している場合は再ロードする
        isTopChildClosing();

        // In local mode, the grid's cells are removed on pause.
        if (dailyEpisodeGridView != null && TopUtils.isLocalMode()) {
            if (dailyEpisodeGridView.grid != null) {
                dailyEpisodeGridView.grid.removeAllViews();
            }
        }

        // Only when a grid and items exist is the account checked. A change from having an account
        // to having none re-registers the listener and asks MainActivity to resend the episode
        // data.
        if (dailyEpisodeGridView != null && dailyEpisodeItems != null) {
            final boolean lastState = this.hasDailyEpisodeItems;

            this.hasDailyEpisodeItems = accountManager.getAccount() != null;

            // 有効状態が無効に変わった場合のみDailyEpisodeを再度読み込む
            if (lastState != this.hasDailyEpisodeItems && !this.hasDailyEpisodeItems) {
                mainActivity.setDailyEpisodeUpdateInfo(dailyEpisodeListener);
                mainActivity.notifyDailyEpisodeData();
            }
        }

        // Last-read info left in ChapterUtils is consumed once: the tab scrolls to its chapter,
        // the index is stored, and the info is cleared.
        if (ChapterUtils.getLastReadContentInfo() != null && chapterTabView != null) {
            chapterTabView.scrollToChapter(getChapterIndex(getChapterIndexFor(ChapterUtils.getLastReadContentInfo())));
            ChapterUtils.setIndex(getChapterIndexFor(ChapterUtils.getLastReadContentInfo()));
            ChapterUtils.setLastReadContentInfo(null);
        }
    }

    @Override
    public final void resumeView() {
    }

    @Override
    public final void destroyView() {
        // Destroying only calls setChangeBannerState(false) on the banner.
        if (topBannerView != null) topBannerView.setChangeBannerState(false);
    }

    /**
     * トップ画面のデータを読み込む
     *
     * @param localData ローカルに保存されたXMLデータ。nullの場合はサーバから取得する
     */
    public final void loadContent(String localData) {
        // Only one load runs at a time; a call made during a load is dropped, not queued.
        if (loadingInProgress) return;

        loadingInProgress = true;
        hasData = false;
        loadedCount = 0;
        dataVersion = -1;
        ByteArrayInputStream logicXmlInputStream = null;
        if (localData != null) {
            try {
                // Local XML is wrapped as a stream and sets hasData, so later steps use stored
                // daily-episode data; dataVersion then comes from the stored ad list count.
                logicXmlInputStream = new ByteArrayInputStream(localData.getBytes("UTF-8"));
                hasData = true;
                dataVersion = TopUtils.loadAdListCount(context.getApplicationContext());
            } catch (UnsupportedEncodingException e) {
                return;
            }
        }
        // With a null stream the parser gets no local input. In both cases the result comes back
        // through xmlParserListener.onParsed.
        StoreTopContentXmlParser xmlParser = new StoreTopContentXmlParser(context.getApplicationContext(), logicXmlInputStream);
        xmlParser.listener = xmlParserListener;
        xmlParser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 再ロード指定がある場合、または前回のロードから10分以上経過している場合に再ロードする
     */
    private void isTopChildClosing() {
        // Returns while a reload started here, or the local fallback, is still running.
        if (reloadPending) return;

        final long currentTime = System.currentTimeMillis();
        final long updateTime = TopUtils.loadUpdateTime(context.getApplicationContext());
        // An updateTime of 0 means no stored time, so only forceReload triggers a reload then.
        // Example: a stored time of 1,000,000 ms reloads once the clock passes 1,600,000.
        if (forceReload || ((updateTime != 0) && (currentTime > updateTime + 600000L))) {
            // forceReload is consumed and reloadPending is set before loading, so repeated checks
            // during the load do nothing.
            forceReload = false;
            reloadPending = true;
            loadContent(null);
        }
    }

    /**
     * Releases every registered ImageView: recycles the bitmap tagged under hadanan_image_data,
     * drops the click listener and drawable, then empties the list so the next build registers new
     * views.
     */
    private void getParentScreenView() {
        for (ImageView imageView : imageViews) {
            Bitmap bitmap = (Bitmap) imageView.getTag(R.id.hadanan_image_data);
            if (bitmap != null) {
                bitmap.recycle();
                imageView.setTag(R.id.hadanan_image_data, null);
            }
            imageView.setOnClickListener(null);
            imageView.setImageDrawable(null);
        }
        imageViews.clear();
    }

    /**
     * セクション情報から画面部品を再生成する
     *
     * @param sectionItems セクション情報
     */
    private void initializeView(final Context context, final ArrayList<SectionItem> sectionItems) {
        // Clears the LoadingDataServer cache before any section is rebuilt.
        LoadingDataServer.getInstance(getContext()).clearCache();

        if (sectionItems != null) {
            // Section ids and sub-type titles are matched by index into these resource arrays, so
            // reordering an array changes which view each section builds.
            final String[] sectionTypes = getResources().getStringArray(R.array.section_type);
            final String[] sectionSubTypes = getResources().getStringArray(R.array.section_sub_type);
            // The old banner, images, views and effect views are torn down before the new sections
            // are added.
            if (topBannerView != null) {
                topBannerView.release();
                topBannerView = null;
            }

            getParentScreenView();
            topLayout.removeAllViews();
            effectViewSets.clear();
            chapterTabPending = false;

            // These record whether the sections carried reward settings; flags for absent sections
            // are updated with null after the loop.
            boolean adstirFlagUpdated = false;
            boolean caFlagUpdated = false;
            for (SectionItem item : sectionItems) {
                if (item.sectionId.equals(sectionTypes[0])) {
                    // セクション「Banner」: カルーセル(ViewPager)を作成
                    final TopBannerView topBannerView = new TopBannerView(context, this);
                    this.topBannerView = topBannerView;
                    LinearLayout parentLayout = topLayout;
                    RelativeLayout bannerLayout = (RelativeLayout) topBannerView.layoutInflater.inflate(R.layout.top_banner_view, null);
                    LinearLayout radioLayout = (LinearLayout) bannerLayout.findViewById(R.id.top_radios);
                    topBannerView.viewPager = (ViewPager) bannerLayout.findViewById(R.id.view_pager);
                    topBannerView.prevButton = (Button) bannerLayout.findViewById(R.id.move_left_button);
                    topBannerView.nextButton = (Button) bannerLayout.findViewById(R.id.move_right_button);
                    TopUtils.fitImageToScreenWidth(topBannerView.context.getApplicationContext(), topBannerView.viewPager, 161.0F, 360.0F);
                    if (item != null && topBannerView.context instanceof FragmentActivity) {
                        topBannerView.activity = (FragmentActivity) topBannerView.context;
                        FragmentManager fragmentManager = topBannerView.activity.getSupportFragmentManager();
                        topBannerView.adapter = new TopBannerAdapter(fragmentManager, item, topBannerView.storeTopView.hasData);
                        // Example: 4 contents give an offscreen limit of 4 and a start item of
                        // 4*500 = 2000. That is banner 0, since 2000 mod 4 is 0, which matches the
                        // radio button checked below.
                        int size = item.contents.size();
                        topBannerView.viewPager.setOffscreenPageLimit(size);
                        topBannerView.viewPager.setAdapter(topBannerView.adapter);
                        // 左右どちらにも十分スクロールできるよう中間付近から開始する
                        topBannerView.viewPager.setCurrentItem(size * 500, false);
                        topBannerView.viewPager.setOnPageChangeListener(new TopBannerPageChangeListener(topBannerView, size));
                        topBannerView.radioGroup = new RadioGroup(topBannerView.context.getApplicationContext());
                        topBannerView.radioGroup.setOrientation(LinearLayout.HORIZONTAL);
                        topBannerView.radioGroup.setGravity(Gravity.CENTER);
                        for (int i = 0; i < item.contents.size(); i++) {
                            RadioButton radioButton = new RadioButton(topBannerView.context.getApplicationContext());
                            // Each radio button carries its banner index as its tag.
                            radioButton.setTag(Integer.valueOf(i));
                            radioButton.setOnClickListener(new TopBannerRadioClickListener(topBannerView));
                            StateListDrawable drawable = new StateListDrawable();
                            // A state list whose only drawable is null removes the default radio
                            // graphic; the look comes from the background selector.
                            drawable.addState(new int[0], null);
                            radioButton.setButtonDrawable(drawable);
                            radioButton.setBackgroundResource(R.drawable.selector_top_banner_style_button);
                            topBannerView.radioGroup.addView(radioButton);
                            topBannerView.radioButtons.add(radioButton);
                        }
                        if (topBannerView.radioButtons.size() > 0) {
                            topBannerView.radioButtons.get(0).setChecked(true);
                        }
                        radioLayout.addView(topBannerView.radioGroup);
                        topBannerView.prevButton.setOnClickListener(new TopBannerPrevClickListener(topBannerView));
                        topBannerView.nextButton.setOnClickListener(new TopBannerNextClickListener(topBannerView));
                    }
                    // The whole banner block is registered as a middle effect view.
                    topBannerView.storeTopView.addEffectView(bannerLayout, enumViewPosition.middle);
                    parentLayout.addView(bannerLayout);
                } else if (item.sectionId.equals(sectionTypes[1])) {
                    // Sub-type index 0 is not matched here; indexes 1 to 5 select the menu,
                    // banner, chapter bar, chapter tab and meter.
                    if (item.title.equals(sectionSubTypes[1])) {
                        BottomMenuView menuView = new BottomMenuView(context, this);
                        topLayout.addView(menuView.createView());
                    } else if (item.title.equals(sectionSubTypes[2])) {
                        BannerView bannerView = new BannerView(context, this);
                        topLayout.addView(bannerView.buildView(item));
                    } else if (item.title.equals(sectionSubTypes[3])) {

                        // ChapterBarView
                        topLayout.addView(chapterbarView);

                        if (chapterbarView != null) {
                            chapterbarView.setVisibleAdstir(item.visible);
                        }

                        // setChapterTabAdapter reads these works, so the chapter-bar section must
                        // come before the chapter-tab section for the tab to see the new list.
                        workItems = item.works;

                    } else if (item.title.equals(sectionSubTypes[4])) {
                        // CHAP Tab View: スクロール中の場合は後で設定する
                        if (chapterTabView != null && chapterTabView.scrolling) {
                            // chapterTabPending records that the adapter still needs building.
                            chapterTabPending = true;
                        } else {
                            setChapterTabAdapter();
                        }
                    } else if (item.title.equals(sectionSubTypes[5])) {
                        // チャクラメータ
                        if (chakraMeterView == null) {
                            // The meter view is created once and reused across rebuilds.
                            chakraMeterView = new ChakraMeterView(getContext());
                        }
                        topLayout.addView(chakraMeterView);

                    }
                } else if (item.sectionId.equals(sectionTypes[2])) {
                    BannerView bannerView = new BannerView(context, this);
                    topLayout.addView(bannerView.buildView(item));
                } else if (item.sectionId.equals(sectionTypes[3])) {
                    // セクション「DailyEpisodeGrid」
                    dailyEpisodeGridView = new DailyEpisodeGridView(context, this, databaseManager, purchaseContentsManager, syncManager, fileManager, downloadServiceManager, downloadManager);
                    // The grid is built inline: its container is inflated and titled from the
                    // section, and its two buttons are scaled, registered as effect views and
                    // given tap handlers.
                    LinearLayout parentLayout = topLayout;
                    DailyEpisodeGridView gridView = dailyEpisodeGridView;
                    gridView.container = (LinearLayout) gridView.inflater.inflate(R.layout.daily_episode_grid_view, null);
                    gridView.section = item;
                    if (gridView.container != null) {
                        if (gridView.section != null) {
                            TopUtils.bindSectionTitle(gridView.section, gridView.container, gridView.topView);
                        }
                        gridView.notFreeButton = (ImageView) gridView.container.findViewById(R.id.not_free_episode);
                        gridView.seriesChangeButton = (ImageView) gridView.container.findViewById(R.id.change_product);
                        TopUtils.fitImageToScreenWidth(gridView.context.getApplicationContext(), gridView.notFreeButton, 95.0F, 304.0F);
                        TopUtils.fitImageToScreenWidth(gridView.context.getApplicationContext(), gridView.seriesChangeButton, 35.0F, 304.0F);
                        gridView.topView.addEffectView(gridView.notFreeButton, enumViewPosition.middle);
                        gridView.topView.addEffectView(gridView.seriesChangeButton, enumViewPosition.middle);
                        gridView.notFreeButton.setOnClickListener(new SeriesOpenClickListener(gridView));
                        gridView.seriesChangeButton.setOnClickListener(new SeriesChangeClickListener(gridView));
                    }
                    parentLayout.addView(gridView.container);

                    // Records the account state so pauseView can detect later changes.
                    hasDailyEpisodeItems = accountManager.getAccount() != null;
                    if (dailyEpisodeItems != null) {
                        // 取得済みのデイリーエピソードを反映する
                        dailyEpisodeGridView.bindEpisodes(dailyEpisodeItems);
                    }

                } else if (item.sectionId.equals(sectionTypes[5])) {
                    // Reward sections only update preferences and add no view.
                    updateAdstirRewardFlag(item);
                    adstirFlagUpdated = true;
                } else if (item.sectionId.equals(sectionTypes[6])) {
                    updateCaRewardFlag(item);
                    caFlagUpdated = true;
                } else if (item.sectionId.equals(sectionTypes[4])) {
                    ScrollBannerView scrollBannerView = new ScrollBannerView(getContext());
                    scrollBannerView.bindSection(item);

                    topLayout.addView(scrollBannerView);
                }
            }

            // 該当するセクションがない場合も広告の表示状態を更新する
            if (!adstirFlagUpdated) {
                // A null item turns the flag ON unless it is already ON.
                updateAdstirRewardFlag(null);
            }
            if (!caFlagUpdated) {
                updateCaRewardFlag(null);
            }

            rootLayout.setVisibility(View.VISIBLE);

            // One-shot: the listener removes itself on the first layout, and because
            // chapterSelectionNeeded is then cleared, the starting chapter is picked only once per
            // view.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!chapterSelectionNeeded) {
                        return;
                    }
                    chapterSelectionNeeded = false;
                    if (databaseManager != null) {
                        // ライブラリが既にある場合は、最後に読んだ話を表示する
                        if (databaseManager.getAlreadyReadContentIds().size() > 0) {

                            // With read history, the last read content is searched among the
                            // labels that setChapterTabAdapter collected: the altLabel list when
                            // isTopChildAttached is true, the label list otherwise.
                            List<String> chapterArray;
                            if (isTopChildAttached()) {
                                chapterArray = SLIM_CONFIG.ignoredStrings;
                            } else {
                                chapterArray = SLIM_CONFIG.allowedStrings;
                            }
                            LastReadContentInfo lastReadContentInfo = databaseManager.getLastReadContentByIds(chapterArray.toArray(new String[0]));
                            // With no match the method ends without scrolling.
                            if (lastReadContentInfo != null) {
                                ChapterUtils.setIndex(getChapterIndexFor(lastReadContentInfo));
                                chapterTabView.scrollToChapter(getChapterIndex(ChapterUtils.getIndex()));
                                return;
                            }
                        } else { // ライブラリが無い場合は、最後に読んだ無料話を表示する
                            // Without history, the last free order number is used. Values above
                            // 700 are reduced by 700, so 705 becomes 5, and 0 or less selects
                            // nothing.
                            int orderNumber = PBApplication.getLastFreeOrder();
                            if (orderNumber > 0) {
                                if (orderNumber > 700)
                                    orderNumber -= 700;
                                ChapterUtils.setIndex(orderNumber);
                                chapterTabView.scrollToChapter(getChapterIndex(orderNumber));
                            }
                        }
                    }
                }
            });
        }

        // Ends the pull-to-refresh indicator after the rebuild.
        if (refreshCallback != null) {
            mainHandler.post(refreshCallback);
            refreshCallback = null;
        }

        // Cleared only after the rebuild, so a new load cannot start while views are being
        // replaced.
        loadingInProgress = false;

        // After a reload started by the periodic check or the fallback, daily episodes are
        // refreshed: from stored data when the load used local XML, from the server otherwise.
        if (reloadPending && mainActivity != null) {
            mainActivity.setDailyEpisodeUpdateInfo(dailyEpisodeListener);

            if (hasData) {
                mainActivity.notifyDailyEpisodeData();
            } else {
                mainActivity.requestGetDailyEpisodeSetting(false);
            }
        }
        reloadPending = false;
    }

    /**
     * Points the chapter tab and pager at workItems. After the first chapter selection, the
     * starting tab comes from the stored hen item; otherwise it is 0.
     */
    public void setChapterTabAdapter() {
        chapterTabIndex = 0;
        if (!chapterSelectionNeeded) {
            HenItem henItem = ChapterUtils.getHenItem();
            if (henItem != null) {
                int firstIndex = ChapterDataUtil.findHenPositionByTitles(workItems, henItem.subtitle, henItem.title, chapterbarView.monoColorEnabled);
                // Example: a hen position of 4 selects tab 3, while 0 or a negative result keeps
                // tab 0.
                if (firstIndex > 0) {
                    chapterTabIndex = firstIndex - 1;
                }

            }
        }

        // The tab adapter is updated before the null and zero-count checks, so it also receives
        // null or empty works.
        if (chapterTabView != null) {
            chapterTabView.setChapterTabAdapter(workItems, chapterbarView.monoColorEnabled, chapterTabIndex);
        }

        if (workItems == null) {
            return;
        }

        chapterCount = ChapterDataUtil.countHenItems(workItems, chapterbarView.monoColorEnabled);

        // With no chapters, the label lists and the pager keep their previous state, and the
        // divisions below never see a zero count.
        if (chapterCount == 0) return;
        // The static SLIM_CONFIG lists are rebuilt from the works: altLabel values go to
        // ignoredStrings and label values to allowedStrings, for the chapter selection step to
        // read.
        SLIM_CONFIG.ignoredStrings.clear();
        SLIM_CONFIG.allowedStrings.clear();
        for (WorkItem item : workItems) {
            if (WorkItem.isNotBlank(item.altLabel)) {
                SLIM_CONFIG.ignoredStrings.add(item.altLabel);
            }
            if (WorkItem.isNotBlank(item.label)) {
                SLIM_CONFIG.allowedStrings.add(item.label);
            }
        }
        // 無限スクロールのため中間付近のページから開始する
        if (chapterViewPager.getAdapter() == null) {
            // The first build creates the adapter from the activity's support fragment manager, so
            // the context must be an AppCompatActivity.
            ChapterAdapter chapterAdapter = new ChapterAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager(), chapterbarView, appBarLayout, StoreTopView.this);
            chapterAdapter.setWorkItems(workItems);
            chapterViewPager.setAdapter(chapterAdapter);
            chapterViewPager.setVisibility(VISIBLE);
            // Example: 7 chapters and tab 3 give 2500000/7 = 357142, times 7 = 2499994, plus 3 =
            // 2499997, which is page 3 modulo 7 and far from both ends.
            chapterViewPager.setCurrentItem(2500000 / chapterCount * chapterCount + chapterTabIndex, false);
            chapterViewPager.setOffscreenPageLimit(1);
            // The tab view is linked to the pager only once, together with the first adapter.
            chapterTabView.setViewPager(chapterViewPager);
        } else {
            // Later rebuilds reuse the adapter and only swap its items and position.
            ChapterAdapter chapterAdapter = (ChapterAdapter) chapterViewPager.getAdapter();
            chapterAdapter.setWorkItems(workItems);
            chapterViewPager.setCurrentItem(2500000 / chapterCount * chapterCount + chapterTabIndex, false);
        }
    }

    /**
     * Removes every installed pre-draw listener and marks each set as having none; it is called on
     * scroll end, on touch, on detach and when a scroll burst ends.
     */
    final void getTopChildView() {
        for (EffectViewSet set : effectViewSets) {
            final View view = set.view;
            final ViewTreeObserver.OnPreDrawListener preDrawListener = set.preDrawListener;
            if (preDrawListener != null) {
                view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                set.preDrawListener = null;
            }
        }
    }

    /**
     * True when there is no chapter bar or its monoColorEnabled flag is set; it selects the label
     * list and the index lookup mode.
     */
    public final boolean isTopChildAttached() {
        return chapterbarView == null || chapterbarView.monoColorEnabled;
    }

    /**
     * CA リワード広告の表示状態を更新する
     * 既に ON の場合は何もしない
     *
     * @param item セクション情報
     */
    private void updateCaRewardFlag(SectionItem item) {

        // Once the flag is stored as ON, this method never changes it.
        final String rewardOn = databaseManager.getStringPreference("key_ca_reward_on");
        if (rewardOn != null && rewardOn.equals("ON")) {
            return;
        } else if (item == null) {
            databaseManager.putStringPreference("key_ca_reward_on", "ON");
            return;
        } else if (item.displayOrder == 0) {
            // A displayOrder of 0 turns the flag ON at once.
            databaseManager.putStringPreference("key_ca_reward_on", "ON");
            return;
        }

        final String appLaunchCountStr = databaseManager.getStringPreference("key_app_launch_count");
        if (appLaunchCountStr == null || appLaunchCountStr.isEmpty()) {
            // 起動回数が無い場合は広告の表示状態をOFFにする
            databaseManager.putStringPreference("key_ca_reward_on", "OFF");
            return;
        }

        // Example: a displayOrder of 3 with a stored launch count of "2" writes OFF, and "3" or
        // more writes ON. A non-numeric count makes parseInt throw NumberFormatException.
        if (Integer.parseInt(appLaunchCountStr) >= item.displayOrder) {
            // 起動回数が指定値に達したら広告の表示状態をONにする
            databaseManager.putStringPreference("key_ca_reward_on", "ON");
        } else {
            databaseManager.putStringPreference("key_ca_reward_on", "OFF");
        }
    }

    /**
     * Adstir リワード広告の表示状態を更新する
     * 既に ON の場合は何もしない
     *
     * @param item セクション情報
     */
    private void updateAdstirRewardFlag(SectionItem item) {

        // Applies the same rules as updateCaRewardFlag, to key_adstir_reward_on.
        final String rewardOn = databaseManager.getStringPreference("key_adstir_reward_on");
        if (rewardOn != null && rewardOn.equals("ON")) {
            return;
        } else if (item == null) {
            databaseManager.putStringPreference("key_adstir_reward_on", "ON");
            return;
        } else if (item.displayOrder == 0) {
            databaseManager.putStringPreference("key_adstir_reward_on", "ON");
            return;
        }

        final String appLaunchCountStr = databaseManager.getStringPreference("key_app_launch_count");
        if (appLaunchCountStr == null || appLaunchCountStr.isEmpty()) {
            // 起動回数が無い場合は広告の表示状態をOFFにする
            databaseManager.putStringPreference("key_adstir_reward_on", "OFF");
            return;
        }

        // Example: a displayOrder of 5 and a count of "5" write ON.
        if (Integer.parseInt(appLaunchCountStr) >= item.displayOrder) {
            // 起動回数が指定値に達したら広告の表示状態をONにする
            databaseManager.putStringPreference("key_adstir_reward_on", "ON");
        } else {
            databaseManager.putStringPreference("key_adstir_reward_on", "OFF");
        }
    }

    /**
     * Maps an order number to a chapter page index through ChapterDataUtil, using
     * isTopChildAttached as the lookup mode.
     */
    private int getChapterIndex(int orderNumber) {
        return ChapterDataUtil.findPageIndex(workItems, orderNumber, isTopChildAttached());
    }

    /**
     * Finds the chapter position of a last-read work id and content id, using the same lookup
     * mode.
     */
    private int getChapterIndexFor(LastReadContentInfo lastReadContentInfo) {
        return ChapterDataUtil.findProductPosition(workItems, lastReadContentInfo.workId, lastReadContentInfo.contentId, isTopChildAttached());
    }

}
