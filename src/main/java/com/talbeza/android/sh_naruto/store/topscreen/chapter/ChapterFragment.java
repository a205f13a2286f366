/*
 * Shows one page of a paged chapter list: the episodes of the chapter at index, in either the mono
 * or the color edition, with an ad row, a reading-status image and a chapter bar shared with the
 * other pages. When the page becomes visible it recomputes its index from the pager position
 * modulo the chapter count, binds the chapter bar's click callbacks to itself, requests an ad and
 * asks the shared LoadingDataServer singleton for its contents. The server answers through a
 * callback that filters the items, may reverse them, and caches them per edition. The callback
 * then feeds the adapter and refreshes the read counters, the status image and the scroll
 * position. Loading needs the view to exist, so a visibility hint that arrives before a context is
 * attached sets needReload, and initView runs the deferred work. ChapterUtils carries state shared
 * across screens (selected hen, pending target index, enabled and locked flags), which this page
 * reads and resets.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.ChapterUtils;
import com.talbeza.android.sh_naruto.common.LastReadContentInfo;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.store.model.AdstirItem;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.store.topscreen.ChapterbarView;
import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.ProductItem;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.talbeza.android.sh_naruto.util.CoverUtils;
import com.jalreza.nativead.AdstirNativeAd;
import com.jalreza.nativead.AdstirNativeAdListener;
import com.jalreza.nativead.AdstirNativeAdResponse;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages built through the parameterised constructor receive their collaborators directly; a page
 * created through the empty constructor starts with them null, and many call sites check for null.
 */
@SuppressLint("ValidFragment")
public class ChapterFragment extends Fragment {
    /**
     * Chapter item for this page, looked up in mWorkItems at index for the current edition; its
     * imageUrl fills imgReadingStatus, and it is published to ChapterUtils when the page becomes
     * visible.
     */
    private HenItem mCurrentHen;
    private ProgressBar mProgressBar;
    private TextView tvErrorLoad;
    private RecyclerView recyclerView;
    private AppBarLayout mAppBarLayout;
    private ChapterbarView mChapterbarView;
    private ImageView imgReadingStatus;
    private EpisodeListAdapter mEpisodeListAdapter;
    LinearLayoutManager layoutManager;
    private ReadingChapter mReadingChapter;
    private MGDatabaseManager mDbmgr;
    /**
     * Last successfully loaded items for each edition, kept apart so that a failed load or a
     * show-read toggle can redisplay the right edition; each successful load replaces the list
     * object rather than mutating it.
     */
    private List<MGLightContentsListItem> mChapterItems = new ArrayList<>();
    private List<MGLightContentsListItem> mChapterItemsMono = new ArrayList<>();
    /**
     * Edition flag: true selects the mono list and mono products. It is seeded from the chapter
     * bar and flipped by the bar's mono/color button or by a stored preference in
     * updateDataMonoColor.
     */
    private boolean isMono = true;
    /**
     * needReload defers loading until initView. isAscOrder is compared with the bar's pendingFlag
     * to decide whether to reverse, and it is never reassigned here. isShowChapterView goes false
     * when the app bar's bottom is exactly 100 dp. isVisibleToUser mirrors the last visibility
     * hint and gates ads, scrolling and counters.
     */
    private boolean needReload = false, isAscOrder = false, isShowChapterView = true, isVisibleToUser = false;
    private List<WorkItem> mWorkItems;
    /**
     * index is this page's zero-based chapter, and the server is asked for page index + 1.
     * mPositionInPager is the raw pager position, which can exceed the chapter count, so index is
     * realigned as position modulo count.
     */
    private int index, mPositionInPager;
    private StoreTopView mStoreTopView;
    private AdstirItem mAdstirItem;
    private AdstirNativeAd mNativead;
    private AdstirNativeAdResponse mAdstirNativeAdResponse;
    private View rootView;
    private AppBarLayout.OnOffsetChangedListener mOffsetChangedListener;

    public ChapterFragment() {
    }

    /**
     * The offset listener is attached at once, so appBarLayout must be non-null here. The edition
     * comes from the chapter bar when one is given, otherwise it stays mono.
     */
    public ChapterFragment(int currentPagerPosition, int index, ChapterbarView chapterbarView, AppBarLayout appBarLayout, StoreTopView topView,
                           List<WorkItem> workItems) {
        this.index = index;
        this.mChapterbarView = chapterbarView;
        this.mAppBarLayout = appBarLayout;
        offsetChangedListenerChapterView();
        this.mPositionInPager = currentPagerPosition;
        this.mWorkItems = workItems;
        this.mStoreTopView = topView;
        if (mChapterbarView != null) {
            isMono = mChapterbarView.monoColorEnabled;
        }
        mCurrentHen = ChapterDataUtil.getHenItemAt(mWorkItems, index, isMono);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
        // chapterCount stays 0 without a top view, which skips the realignment below and avoids a
        // modulo by zero.
        int chapterCount = 0;
        if (mStoreTopView != null) {
            chapterCount = mStoreTopView.chapterCount;
        }
        // The chapter count changes when the edition switches, so the stored index may no longer
        // match the position; for example, position 7 with 5 chapters realigns the page to index 2
        // and looks up that hen again.
        if (chapterCount != 0 && index != mPositionInPager % chapterCount) {
            // Old rows are cleared only while the page is hiding; a page being shown keeps its
            // previous rows until the reload answers.
            if (!isVisibleToUser && mEpisodeListAdapter != null) {
                mEpisodeListAdapter.addData(new ArrayList<>(), null);
            }
            if (imgReadingStatus != null) {
                imgReadingStatus.setImageBitmap(null);
            }
            index = mPositionInPager % chapterCount;
            // The hen is looked up for the bar's current edition rather than this page's isMono.
            mCurrentHen = ChapterDataUtil.getHenItemAt(mWorkItems, index, mChapterbarView.monoColorEnabled);
            loadFinishReadingImage();
        }
        if (isVisibleToUser) {
            // The selection is published before the context check, so the shared hen is current
            // even when loading is deferred.
            ChapterUtils.setHenItem(mCurrentHen);
            // Without a context there is no server, ad client or view yet, so the work is
            // deferred; initView sees needReload and runs the same three calls once.
            if (getContext() == null) {
                needReload = true;
                return;
            }
            updateEventClickChapterBar();
            loadAdstirNativeAd();
            reloadServer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chapter_fragment, container, false);
        // Listens for the local RESET_TOP_SCREEN broadcast handled by mMessageReceiver; the
        // receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("RESET_TOP_SCREEN"));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On the first creation the adapter does not exist yet, so this only sets the empty
        // placeholder item. That still makes mAdstirItem non-null, which adds the one-row offset
        // in scrollToLastStatus before any real ad arrives.
        addAdstirNone();
        initView();
    }

    private void initView() {
        recyclerView = rootView.findViewById(R.id.rcv_episode);
        mProgressBar = rootView.findViewById(R.id.progress_bar_episode);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter must exist before initData attaches its click handler and before the
        // deferred reload below feeds it.
        mEpisodeListAdapter = new EpisodeListAdapter(getContext());
        mEpisodeListAdapter.setLastFreeOrder(getLastFreeOrder());
        recyclerView.setAdapter(mEpisodeListAdapter);
        imgReadingStatus = rootView.findViewById(R.id.img_reading_status);
        tvErrorLoad = rootView.findViewById(R.id.tv_error);
        // The calls run in a fixed order: the status image, then the scroll listener, then the
        // database and click handler. Only after these does the optional deferred load run,
        // because reloadServer uses tvErrorLoad and the callbacks use the adapter.
        loadFinishReadingImage();
        checkNextAndPrevious();
        initData();
        if (needReload) {
            needReload = false;
            updateEventClickChapterBar();
            reloadServer();
            loadAdstirNativeAd();
        }
    }

    /**
     * Does nothing while the page is hidden or the bar has ads switched off. The ad client is
     * created once per fragment and reused, and each call requests a new ad.
     */
    private void loadAdstirNativeAd() {
        if (!isVisibleToUser || (mChapterbarView != null && !mChapterbarView.adstirVisible)) {
            return;
        }
        if (mNativead == null) {
            mNativead = new AdstirNativeAd(getActivity(), getString(R.string.media_id), getResources().getInteger(R.integer.frame));
            mNativead.setListener(new AdstirNativeAdListener() {
                @Override
                public void onReceive(final AdstirNativeAdResponse response) {
                    // The listener can fire after the fragment is detached; without an activity
                    // there is no UI thread to post to, so the response is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // The fields and the adapter are touched only on the UI thread, whichever
                    // thread delivers the response.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdstirNativeAdResponse = response;
                            mAdstirItem = new AdstirItem(response.getTitle(),
                                    response.getDescription(), response.getIcon());
                            if (mEpisodeListAdapter != null) {
                                mEpisodeListAdapter.updateAdstir(mAdstirItem);
                            }
                        }
                    });
                    // The impression is reported as soon as the response arrives, whether or not
                    // the ad row is on screen.
                    response.impression();
                }

                @Override
                public void onFailed() {

                }
            });
        }
        mNativead.getAd();
    }

    private void addAdstirNone() {
        // Empty placeholder used until a real ad response replaces it.
        mAdstirItem = new AdstirItem("", "", "");
        if (mEpisodeListAdapter != null) {
            mEpisodeListAdapter.addAdstir(mAdstirItem);
        }
    }

    /**
     * The server is one shared instance, and this overwrites its page, edition, callback and
     * timer, so the page that called last owns the callback. pageIndex and mono are captured now,
     * and tvErrorLoad is used unguarded, so initView must already have run.
     */
    private void reloadServer() {
        if (mWorkItems == null) return;
        showProgressBar();
        tvErrorLoad.setVisibility(View.GONE);
        final LoadingDataServer server = LoadingDataServer.getInstance(getContext());
        final int pageIndex = index + 1;
        final List<WorkItem> workItems = this.mWorkItems;
        final boolean mono = this.isMono;
        LoadingDataServer.LoadingCallBack loadingCallback = new LoadingDataServer.LoadingCallBack() {
            @Override
            public void onLoaded(List<MGLightContentsListItem> contents, int pageIndex) {
                // Drops stale answers: if page 3 was requested but this fragment has since moved
                // to index 4 (page 5), the result is ignored.
                if (ChapterFragment.this.index + 1 != pageIndex) return;
                hideProgressBar();
                List<MGLightContentsListItem> tempChapterItems = new ArrayList<>();
                // Filtering uses the current mWorkItems and index; the guard above ensures that
                // index still matches the answered page.
                tempChapterItems.addAll(ChapterDataUtil.filterContents(contents, mWorkItems, index, mono));
                // Since isAscOrder stays false, the list is reversed exactly when the bar's
                // pendingFlag is true.
                if (mChapterbarView != null && isAscOrder != mChapterbarView.pendingFlag) {
                    Collections.reverse(tempChapterItems);
                }
                // The result is cached under the edition that was requested, even if isMono has
                // flipped since.
                if (mono) {
                    mChapterItemsMono = tempChapterItems;
                } else {
                    mChapterItems = tempChapterItems;
                }
                mEpisodeListAdapter.setMonoColor(mono);
                mEpisodeListAdapter.addData(tempChapterItems, mAdstirItem);
                mEpisodeListAdapter.setVisibleAdstirItem(mChapterbarView != null ? mChapterbarView.adstirVisible : false);
                updateViewReadingStatus();
                updateCompleteReading();
                // Scrolling comes last so that it works on the rows just bound.
                scrollToLastStatus(tempChapterItems);
            }

            @Override
            public void onLoadFailed() {
                hideProgressBar();
                // Failure uses the current isMono, not the captured one, and redisplays that
                // edition's cached list; the error text appears only when nothing is cached for
                // it.
                if (isMono) {
                    mEpisodeListAdapter.setMonoColor(isMono);
                    mEpisodeListAdapter.addData(mChapterItemsMono, mAdstirItem);
                    if (mChapterItemsMono.size() == 0) {
                        tvErrorLoad.setVisibility(View.VISIBLE);
                    }
                } else {
                    mEpisodeListAdapter.setMonoColor(isMono);
                    mEpisodeListAdapter.addData(mChapterItems, mAdstirItem);
                    if (mChapterItems.size() == 0) {
                        tvErrorLoad.setVisibility(View.VISIBLE);
                    }
                }
                updateViewReadingStatus();
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Also called directly below to report whether a prefetch is about to start.
                mChapterbarView.setEnableMonoColorBtn(isLoading, isLoading);
            }
        };
        // lastReadId is the fallback start id that readingContinue reads; it is cleared when the
        // requested edition differs from the server's previous one.
        if (server.isPrimary != mono) {
            server.lastReadId = "";
        }
        server.pageIndex = pageIndex;
        server.lastPage = pageIndex;
        server.isPrimary = mono;
        server.loadingCallback = loadingCallback;
        server.step = -1;
        // A previous cache timer is cancelled before a new one starts, so the server keeps at most
        // one timer from this path.
        if (server.cacheTimer != null) {
            server.cacheTimer.cancel();
        }
        server.cacheTimer = server.new CacheTimer();
        server.cacheTimer.start();
        server.loadPage(server.pageIndex, mono, workItems);
        // Next page handler
        final int lastPage = server.lastPage - 1;
        // isColorPage is just !mono, so the hen below is looked up in the same edition that was
        // requested, at lastPage - 1.
        final boolean isColorPage = !mono;
        HenItem henItem = ChapterDataUtil.getHenItemAt(workItems, lastPage, !isColorPage);
        // With no hen, or no products in this edition, the page reports that it is not loading and
        // skips the prefetch.
        if (henItem == null || (isColorPage ? !henItem.hasColorProducts() : !henItem.hasMonoProducts())) {
            server.loadingCallback.onLoadingChanged(false);
            return;
        }
        server.loadingCallback.onLoadingChanged(true);
        // key is the hen's position by subtitle, and it indexes the server's per-edition cache.
        int key = ChapterDataUtil.findHenPositionBySubtitle(workItems, henItem, isColorPage);
        if (server.getCache(isColorPage).get(key) == null) {
            // An unfinished earlier prefetch is cancelled before the new one starts, so this path
            // keeps only the newest one running.
            if (server.prefetchTask != null && !server.prefetchTask.isCancelled()) {
                server.prefetchTask.cancel(true);
            }
            server.prefetchTask = server.new PrefetchTask(isColorPage, workItems, key);
            server.prefetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Finds the row of the product at ChapterUtils.getIndex() by comparing its productId with each
     * item's contents id. For example, a match on the third item gives 2; no product or no match
     * gives 0, which is the top of the list.
     */
    private int getPositionScroll(List<MGLightContentsListItem> items) {
        ProductItem productItemNew = ChapterDataUtil.getProductItemAt(mWorkItems, ChapterUtils.getIndex(), isMono);
        int positionScroll = 0;
        if (productItemNew != null) {
            for (int k = 0; k < items.size(); k++) {
                if (productItemNew.productId.equals(items.get(k).getContentsId())) {
                    positionScroll = k;
                    break;
                }
            }
        }
        return positionScroll;
    }


    /**
     * Writes a record only when the application's last free order is positive, no last-read record
     * exists for the chosen book id with 0 as the second argument, and the item carries extraInfo.
     * An existing record is therefore never overwritten.
     */
    private void saveLastContentWhenMigration(MGLightContentsListItem lightContentsListItem) {
        if (mDbmgr == null) return;
        if (PBApplication.getLastFreeOrder() > 0) {
            String BOOK_ID = isMono ? "NARUTO_V2_COLOR" : "WORK_0000000000000225";
            LastReadContentInfo itemLast = mDbmgr.getLastReadContent(BOOK_ID, 0);
            if (itemLast == null && lightContentsListItem != null && !TextUtils.isEmpty(lightContentsListItem.extraInfo)) {
                LastReadContentInfo vItem = new LastReadContentInfo(BOOK_ID, 0, lightContentsListItem.getContentsId(), false, lightContentsListItem.extraInfo);
                mDbmgr.saveLastReadContent(vItem);
            }
        }
    }

    /**
     * Acts on a pending target set elsewhere: ChapterUtils index > 0 and the bar's read switch
     * checked. Callers run it after a load, or from updateCompleteReading when the target belongs
     * to this page.
     */
    private void scrollToLastStatus(List<MGLightContentsListItem> items) {
        if (!isVisibleToUser || mChapterbarView == null) return;
        if (ChapterUtils.getIndex() > 0 && mChapterbarView.isReadSwitchChecked()) {
            // Scroll to last status
            if (mAppBarLayout != null && ChapterUtils.isEnabled()) {
                mAppBarLayout.setExpanded(false);
            }
            // A target on another page returns early without clearing the index, so the page that
            // owns it can still consume it.
            if (index + 1 != ChapterDataUtil.findPageIndex(mWorkItems, ChapterUtils.getIndex(), isMono)) {
                return;
            }
            int positionScroll = getPositionScroll(items);
            saveLastContentWhenMigration(items.isEmpty() ? null : items.get(positionScroll));
            // Shifts by one row for the ad item whenever mAdstirItem is set, including the empty
            // placeholder.
            if (mAdstirItem != null) positionScroll += 1;
            if (ChapterUtils.isEnabled()) {
                ChapterUtils.setEnabled(true);
                layoutManager.scrollToPositionWithOffset(positionScroll, 0);
            }
        }
        // Reached on every path except the early returns, so a target is used at most once, and it
        // is discarded when the read switch is off.
        ChapterUtils.setIndex(0);
    }

    /**
     * True when the pending target belongs to a different page; callers negate it.
     */
    private boolean isScrollToLastStatus() {
        return ChapterDataUtil.findPageIndex(mWorkItems, ChapterUtils.getIndex(), isMono) != index + 1;
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Every page shares one chapter bar, and each call replaces the bar's listener, so bar clicks
     * go to the page that most recently became visible or ran its deferred reload.
     */
    private void updateEventClickChapterBar() {
        if (mChapterbarView == null) return;
        isMono = mChapterbarView.monoColorEnabled;
        mChapterbarView.setmOnClickChapterBar(new ChapterbarView.OnClickChapterBar() {
            @Override
            public void onBookmarkClick() {
                readingContinue();
            }

            @Override
            public void onMonochromeClick() { // Mono/color
                // The button is disabled for the switch and re-enabled at the end, after the
                // reload has been started.
                mChapterbarView.setEnableMonoColorBtn(false, true);
                isMono = !isMono;
                mChapterbarView.setMono(isMono);
                String labelGoogleAnalytic = isMono ? "color" : "mono";
                sendGoogleAnalyticClickChapterBar("list_action", "switch_color", null, labelGoogleAnalytic);
                StoreTopView storeTopView = mStoreTopView;
                // Position of the current hen in the new edition minus one, handed to the tab view
                // to reselect the same chapter; a hen found at position 4 selects tab 3.
                int currentIndex = ChapterDataUtil.findHenPositionBySubtitle(mWorkItems, mCurrentHen, isMono) - 1;
                // Mono and color can have different chapter counts, so the count is recomputed
                // before the same realignment as in setUserVisibleHint.
                storeTopView.chapterCount = ChapterDataUtil.countHenItems(storeTopView.workItems, storeTopView.chapterbarView.monoColorEnabled);
                if (storeTopView.chapterTabView != null) {
                    storeTopView.chapterTabView.setChapterTabAdapter(storeTopView.workItems, storeTopView.chapterbarView.monoColorEnabled, currentIndex);
                }
                int chapterCount = mStoreTopView.chapterCount;
                if (chapterCount != 0 && index != mPositionInPager % chapterCount) {
                    if (mEpisodeListAdapter != null) {
                        mEpisodeListAdapter.addData(new ArrayList<>(), null);
                    }
                    if (imgReadingStatus != null) {
                        imgReadingStatus.setImageBitmap(null);
                    }
                    index = mPositionInPager % chapterCount;
                    mCurrentHen = ChapterDataUtil.getHenItemAt(mWorkItems, index, mChapterbarView.monoColorEnabled);
                    loadFinishReadingImage();
                }
                // isMono has already flipped, so the reload requests the new edition, and a
                // failure shows that edition's cache.
                reloadServer();
                updateViewReadingStatus();
                mChapterbarView.setEnableMonoColorBtn(true, true);
            }

            @Override
            public void onPreviousClick() { // Item前
                smoothScrollNextAndPrevious(-1);
            }

            @Override
            public void onNextClick() { // Item後
                smoothScrollNextAndPrevious(1);
            }

            @Override
            public void onChakuraChargeClick() {
                sendGoogleAnalyticClickChapterBar("get_coin", "move_to_charge_view",
                        null, null);
                Intent intent = new Intent(getContext(), CoinPurchaseActivity.class);
                getContext().startActivity(intent);
            }

            @Override
            public void onShowReadChanged(boolean isSelected) {
                imgReadingStatus.setVisibility(View.GONE);
                if (isSelected) {
                    if (isMono) {
                        mEpisodeListAdapter.setMonoColor(isMono);
                        mEpisodeListAdapter.addData(mChapterItemsMono, mAdstirItem);
                    } else {
                        mEpisodeListAdapter.setMonoColor(isMono);
                        mEpisodeListAdapter.addData(mChapterItems, mAdstirItem);
                    }
                } else {
                    setViewReadingStatus();
                }
            }

            @Override
            public void onAdstirVisibilityChanged(boolean isSelected) {
                if (mEpisodeListAdapter != null) {
                    mEpisodeListAdapter.setVisibleAdstirItem(isSelected);
                    loadAdstirNativeAd();
                }
            }
        });
        // Refreshes the bar for this page right after taking it over.
        updateViewNextAndPrevious();
        updateViewReadingStatus();
        updateCompleteReading();
    }

    /**
     * Resumes reading from the most recent last-read record among the edition's id list. A record
     * with no next id that sits on its work's last product offers the neighbouring work in a
     * dialog; any other record resumes at nextContentId. With no record, reading starts at the
     * server's lastReadId, using the list's first id as the third argument.
     */
    private void readingContinue() {
        if (mDbmgr == null || mReadingChapter == null) return;
        List<String> stringList = isMono ? SLIM_CONFIG.ignoredStrings : SLIM_CONFIG.allowedStrings;
        String[] ids = stringList.toArray(new String[0]);
        LastReadContentInfo item = mDbmgr.getLastReadContentByIds(ids);
        if (item != null) {
            if (TextUtils.isEmpty(item.nextContentId) && ChapterDataUtil.isLastProductId(mWorkItems, item.workId, item.contentId, isMono)) {
                final String[] titles = new String[2];
                ChapterDataUtil.fillNeighbouringWork(mWorkItems, item.workId, isMono, titles);
                // If either neighbouring slot stays empty, no dialog is shown and nothing starts.
                if (TextUtils.isEmpty(titles[0]) || TextUtils.isEmpty(titles[1])) {
                    return;
                }
                MGDialogManager.showTwinBtnAlert(getContext(), getString(R.string.dialog_read_next_work_message),
                        getString(R.string.dialog_read_next_work_btn_read),
                        getString(R.string.dialog_cancel),
                    new MGDialogManager.TwinBtnAlertDlgListener() {
                        @Override
                        public void onResult(boolean isPositiveButton) {
                            if (isPositiveButton) {
                                // isOffline is true only for the duration of the startReading
                                // call, then reset.
                                mReadingChapter.isOffline = true;
                                mReadingChapter.startReading(titles[1],
                                        isMono, titles[0]);
                                mReadingChapter.isOffline = false;
                            }
                        }
                    });
            } else {
                mReadingChapter.isOffline = true;
                mReadingChapter.startReading(item.nextContentId, isMono, item.workId);
                mReadingChapter.isOffline = false;
            }
        } else {
            String startUrl = LoadingDataServer.getInstance(getContext()).lastReadId;
            if (TextUtils.isEmpty(startUrl) || stringList.isEmpty()) {
                return;
            }
            mReadingChapter.isOffline = true;
            mReadingChapter.startReading(startUrl, isMono, stringList.get(0));
            mReadingChapter.isOffline = false;
        }
    }

    private void updateViewReadingStatus() {
        // Hides the image when both caches are empty, the bar is missing or its read switch is
        // checked; otherwise the adapter's reading status decides.
        if (!(mChapterItems.size() > 0 || mChapterItemsMono.size() > 0) || mChapterbarView == null
                || mChapterbarView.isReadSwitchChecked()) {
            hideStatus();
        } else {
            setViewReadingStatus();
        }
    }

    private void setViewReadingStatus() {
        // An error message takes precedence over the status image.
        if (mEpisodeListAdapter == null || !mEpisodeListAdapter.isReadingStatus() || tvErrorLoad.getVisibility() == View.VISIBLE) {
            hideStatus();
        } else {
            showStatus();
        }
    }

    private void showStatus() {
        // The app bar collapses only when the image changes from hidden to visible, so repeated
        // calls do not collapse it again.
        if (imgReadingStatus != null && imgReadingStatus.getVisibility() != View.VISIBLE) {
            imgReadingStatus.setVisibility(View.VISIBLE);
            mAppBarLayout.setExpanded(false);
        }
    }

    private void hideStatus() {
        if (imgReadingStatus != null && imgReadingStatus.getVisibility() != View.GONE) {
            imgReadingStatus.setVisibility(View.GONE);
        }
    }

    private void offsetChangedListenerChapterView() {
        mOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
               // Offset 0 means the app bar is fully expanded. isShowChapterView goes false only
               // at an exact 100.0 dp bottom, and updateViewNextAndPrevious then reports
               // TOP_CHAPTER instead of TOP.
               if (verticalOffset == 0 && mChapterbarView != null)  mChapterbarView.setChapterStatus(ChapterbarView.StatusChapter.TOP_ALL);
               if (CoverUtils.pxToDp(appBarLayout.getBottom(), getContext()) == 100.0) {
                   isShowChapterView = false;
                   return;
               }
               isShowChapterView = true;
            }
        };
        mAppBarLayout.addOnOffsetChangedListener(mOffsetChangedListener);
    }

    /**
     * positon is the direction, +1 or -1. When the last row is visible, the scroll is the first
     * child's height times the visible span: height 200, rows 3 to 7, direction -1 gives -800 px.
     * Otherwise it scrolls one dyScroll step.
     */
    private void smoothScrollNextAndPrevious(int positon) {
        if (layoutManager == null || layoutManager.getChildAt(0) == null ||
                mAppBarLayout == null) return;
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        if (lastVisibleItem == recyclerView.getAdapter().getItemCount() - 1) {
            int height = layoutManager.getChildAt(0).getHeight();
            recyclerView.smoothScrollBy(0, height * positon * (lastVisibleItem - firstVisibleItem));
        } else {
            recyclerView.smoothScrollBy(0, dyScroll() * positon);
        }
        // The app bar expands only when scrolling back from the top row; every other step
        // collapses it.
        if (positon < 0 && firstVisibleItem == 0) {
            mAppBarLayout.setExpanded(true);
        } else {
            mAppBarLayout.setExpanded(false);
        }
    }

    private void checkNextAndPrevious() {
        if (recyclerView == null) return;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Keeps the bar's top/center/bottom state in sync on every scroll.
                updateViewNextAndPrevious();
            }
        });
    }

    private void updateViewNextAndPrevious() {
        if (layoutManager == null || mChapterbarView == null) return;

        int firstCompleteVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastCompleteVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

        // Needs lastCompleteVisiblePosition > 0, so a single-row list reports TOP rather than
        // OTHER.
        if (recyclerView.getAdapter().getItemCount() <= 0 ||
                (firstCompleteVisiblePosition == 0 && lastCompleteVisiblePosition > 0
                && lastCompleteVisiblePosition == recyclerView.getAdapter().getItemCount() - 1)) { // no data or all items visible
            mChapterbarView.setChapterStatus(ChapterbarView.StatusChapter.OTHER);
        } else if (firstCompleteVisiblePosition == 0) {
            mChapterbarView.setChapterStatus(ChapterbarView.StatusChapter.TOP);
            if (!isShowChapterView) {
                mChapterbarView.setChapterStatus(ChapterbarView.StatusChapter.TOP_CHAPTER);
            }
        } else if (lastCompleteVisiblePosition == recyclerView.getAdapter().getItemCount() - 1) { // last position
            mChapterbarView.setChapterStatus(ChapterbarView.StatusChapter.BOTTOM);
        } else {
            mChapterbarView.setChapterStatus(ChapterbarView.StatusChapter.CENTER);
        }
    }

    private int dyScroll() {
        // bottomChapterView is the y cutoff below the app bar. The loop returns the y of the last
        // child whose predecessor... rather, the y of the child just before the first one past the
        // cutoff: children at 0, 300, 600, 950 with a cutoff of 900 give 600.
        int bottomChapterView = rootView.getHeight() - mAppBarLayout.getBottom();
        int dy = -1;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            if (layoutManager.getChildAt(i).getY() > bottomChapterView) {
                if (i > 0) {
                    dy = (int) layoutManager.getChildAt(i - 1).getY();
                    break;
                }
            }
        }
        // Stays -1 when no child below the first is past the cutoff, so a step moves only 1 px
        // against the requested direction.
        return dy;
    }

    private void initData() {
        this.mReadingChapter = new ReadingChapter(getActivity());
        this.mDbmgr = ((PBApplication) getContext().getApplicationContext()).getDatabaseManager();
        mEpisodeListAdapter.setOnClickItem(new EpisodeListAdapter.OnClickItem() {
            @Override
            public void onItemClick(MGLightContentsListItem item, int type) {
                // Type 0 is the ad row: it forwards the click when an ad response exists and
                // otherwise does nothing. Other types open the item with the work label found at
                // page index + 1.
                if (type == 0 && mAdstirNativeAdResponse != null) { // Adstir
                    mAdstirNativeAdResponse.click();
                    return;
                }
                if (item != null && type != 0) {
                    String tag = ChapterDataUtil.getWorkLabel(isMono,
                            ChapterDataUtil.findWorkAtIndex(mWorkItems, index + 1, isMono));
                    mReadingChapter.startReading(item.getContentsId(), isMono, tag);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes read marks, applies a pending edition change, then updates the status image
        // and counters.
        reloadItem();
        updateDataMonoColor();
        updateViewReadingStatus();
        updateCompleteReading();
    }

    private void reloadItem() {
        if (mEpisodeListAdapter != null && mDbmgr != null) {
            // Read ids are fetched again because reading elsewhere may have added some since the
            // last resume.
            mEpisodeListAdapter.setAlreadyReadList(mDbmgr.getAlreadyReadContentIds());
            mEpisodeListAdapter.notifyDataSetChanged();
        }
    }

    private int getLastFreeOrder() {
        return PBApplication.getLastFreeOrder();
    }

    private void updateDataMonoColor() {
        // Runs once per lock: clears the shared lock, then takes the edition from the "MONO_COLOR"
        // preference, where the exact string "true" means mono.
        if (!ChapterUtils.isLocked() || !isVisibleToUser) return;
        ChapterUtils.setLocked(false);
        isMono = mDbmgr.getStringPreference("MONO_COLOR")
                .equals("true");
        mChapterbarView.setMono(isMono);
        reloadServer();
    }

    private void updateCompleteReading() {
        if (!isVisibleToUser || mChapterbarView == null) return;
        if (mDbmgr != null) {
            // Counts are passed as strings, read first and total second; without a database the
            // read count is "0".
            mChapterbarView.updateChapterCount(getNumberReadingChapter() + "", getNumberAllChapter() + "");
        } else {
            mChapterbarView.updateChapterCount("0", getNumberAllChapter() + "");
        }
        // When the pending target belongs to this page and the current edition has cached items,
        // the scroll is tried without waiting for a load.
        if (!isScrollToLastStatus() && isMono && mChapterItemsMono.size() > 0) {
            scrollToLastStatus(mChapterItemsMono);
            return;
        }
        if (!isScrollToLastStatus() && !isMono && mChapterItems.size() > 0) {
            scrollToLastStatus(mChapterItems);
            return;
        }
    }

    /**
     * Counts the current edition's items that are free (when lastFreeOrder > 0) or already read.
     * The else-if counts each item once: 10 items, 3 free and 2 of the rest read gives 5.
     */
    private int getNumberReadingChapter() {
        List<MGLightContentsListItem> items = new ArrayList<>();
        List<MGLightContentsListItem> data;
        if (isMono) {
            data = mChapterItemsMono;
        } else {
            data = mChapterItems;
        }
        int numberChapterReading = 0;
        int lastFreeOrder = getLastFreeOrder();
        ArrayList<String> listId = mDbmgr.getAlreadyReadContentIds();
        for (int i = 0; i < data.size(); i++) {
            if (lastFreeOrder > 0 && ReadingChapter.isFreeChapter(lastFreeOrder, data.get(i).order, isMono)) {
                numberChapterReading++;
            } else if (listId.contains(data.get(i).getContentsId())) {
                numberChapterReading++;
            }
        }
        return numberChapterReading;
    }


    private int getNumberAllChapter() {
        return isMono ? mChapterItemsMono.size() : mChapterItems.size();
    }

    @Override
    public void onDestroy() {
       // Releases the ad client, detaches the offset listener and unregisters the reset receiver
       // before the base teardown.
       if (mNativead != null) mNativead.destroy();
       if (mAppBarLayout != null) mAppBarLayout.removeOnOffsetChangedListener(mOffsetChangedListener);
       LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
       super.onDestroy();
    }

    private void loadFinishReadingImage() {
        if (imgReadingStatus == null || getContext() == null) {
            return;
        }
        // url is null when there is no current hen.
        String url = mCurrentHen != null ? mCurrentHen.imageUrl : null;
        Glide.with(getContext())
                .load(url)
                .dontAnimate()
                .into(imgReadingStatus);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the visible page reacts to a reset, which avoids parallel reloads through the
            // shared server.
            if (!isVisibleToUser || context == null || getActivity() == null) {
                return;
            }
            if (intent.getBooleanExtra("RESET_TOP_SCREEN", false)) {
                // Clearing the server cache first makes the reload fetch fresh data rather than
                // reuse cached pages.
                LoadingDataServer.getInstance(getContext()).clearCache();
                reloadServer();
                loadAdstirNativeAd();
            }
        }
    };

    private void sendGoogleAnalyticClickChapterBar(String category, String action, String label, String value) {
        // value goes in the third position and label in the fourth, the reverse of this method's
        // parameter order.
        AnalyticsConfig.getAnalyticsAction().sendEvent(category, action, value, label, null, null);
    }

}
