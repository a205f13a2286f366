/*
 * Shows the detail screen for one work: it fetches the work data by id, fills the header (cover,
 * title, description, color/monochrome switch, share text, footer banner), then puts one of two
 * child lists, episodes or volumes, into a single container. The current tab is not kept in a
 * field of its own but in which tab button is disabled: a disabled episode button means the
 * episode list is showing, so most handlers branch on episodeListButton.isEnabled(), where true
 * means the volume tab. One CustomScrollView serves both children: reaching the bottom loads their
 * next page, and scrolling refreshes visible covers and slides the footer. The sort,
 * from-beginning and continue buttons act directly on the current child's fields. Lifecycle order
 * matters: onAttach may abort, onCreateView builds the views and starts the request, and
 * onActivityCreated supplies databaseManager, which the continue-button code needs.
 */
package com.talbeza.android.sh_naruto.series;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.LastReadContentInfo;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_naruto.episode.SeriesSelectFragment;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;
import com.talbeza.android.sh_naruto.util.ShareUtils;
import com.talbeza.android.util.ScreenUtils;
import com.google.common.base.Strings;

public class SeriesScreenFragment extends Fragment {
    /**
     * Tags used when a child list is added to or replaces the content of
     * episode_and_volume_container; each fragment always goes in under its own tag.
     */
    private static final String episodeFragmentTag = SeriesSelectFragment.class.getSimpleName();
    private static final String volumeFragmentTag  = SeriesVolumeFragment.class.getSimpleName();
    
    /**
     * The work id argument is compared with these by exact, case-sensitive equals in onCreateView;
     * a match sets isColorVariantWork, which stops LoadSeriesImageTask from resizing the cover
     * view to the bitmap's aspect ratio.
     */
    private static final String[] colorAndMonoWorkIds = {
        "NARUTO_V2_COLOR",
        "NARUTO_V2_MONO",
        "MAINICHI_TORATOOOKAMI_COLOR",
        "MAINICHI_TORATOOOKAMI_MONO",
        "MAINICHI_CATSTREET_COLOR",
        "MAINICHI_CATSTREET_MONO",
        "MAINICHI_MATSURISPECIAL_COLOR",
        "MAINICHI_MATSURISPECIAL_MONO",
        "MAINICHI_HANAYORIDANGO_COLOR",
        "MAINICHI_HANAYORIDANGO_MONO"
    };

    /* ボリュームタブのFragment */
    SeriesVolumeFragment volumeFragment;
    
    /**
     * Single scroll container for both child lists; its bottom and scroll callbacks are routed to
     * whichever child is current.
     */
    CustomScrollView scrollView;
    View rootView = null; 
    private ImageView coverImage = null;
    private String workId;
    private String shareText;
    Button volumeListButton;
    private Button episodeListButton;
    private LinearLayout continueLayout;
    private Button shareButton;

    private MGDatabaseManager databaseManager;

    private boolean isColorVariantWork = false;

    private SeriesEpisodeFragment episodeFragment = null;
    private View whiteOverlay = null;

    /**
     * Set in onAttach when the hosting activity reports it is not yet created; onActivityCreated
     * and onCreateView check it and return early, so nothing is built for a fragment that is being
     * removed.
     */
    private boolean isFinishing = false;

    /**
     * Scroll position at the last cover-image refresh; onScroll refreshes again only after moving
     * 30 px or more away from it, and toggleTabs resets it to 0.
     */
    private int lastScrollY = 0;

    /**
     * Written in setLayout as the negation of showListFrom1st, the same value given to the episode
     * list's descending flag.
     */
    private boolean isAscending = true;
    /**
     * Enabled state of episodeListButton seen by the last bottom-of-scroll callback; a mismatch
     * means the tab has changed since then.
     */
    private boolean lastEnabledState = true;

    /**
     * エピソードタブを表示するかどうか
     */
    private boolean isEpisodeTabShown = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activityが初期化済みでない場合は、このFragmentを削除してActivityを終了する。
        boolean isCreated = ((SeriesScreenActivity)getActivity()).isCreated;
        // Besides removing itself and finishing the activity, the fragment sets isFinishing so the
        // following lifecycle callbacks skip all setup.
        if (!isCreated) {
            getFragmentManager().beginTransaction().remove(this).commit();
            getActivity().finish();
            isFinishing = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isFinishing) {
            return;
        }

        // databaseManager is only available from here on, after onCreateView, so
        // getLastReadContent and updateContinueButton can run from onResume or a tap, but not
        // during view creation.
        databaseManager = ((SeriesScreenActivity)getActivity()).databaseManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isFinishing) {
            return null;
        }

        // The arguments must hold a non-null KEY_WORK_ID_TOKEN, since equals is called on it
        // below; the same bundle is then given to both child fragments.
        Bundle bundle = getArguments();
        workId = bundle.getString("KEY_WORK_ID_TOKEN");
        for (String aWorkId : colorAndMonoWorkIds) {
            if (workId.equals(aWorkId)) {
                isColorVariantWork = true;
                break;
            }
        }
        // Both children are made once per view, so switching tabs reuses the same instances and
        // keeps their descending flags.
        episodeFragment = new SeriesEpisodeFragment();
        volumeFragment = new SeriesVolumeFragment();
        episodeFragment.setArguments(bundle);
        volumeFragment.setArguments(bundle);

        rootView = inflater.inflate(R.layout.series_screen, container, false);

        coverImage = (ImageView)rootView.findViewById(R.id.image);

        scrollView = (CustomScrollView) rootView.findViewById(R.id.base_scroll_view);
        whiteOverlay = rootView.findViewById(R.id.series_screen_white);
        // The listener consumes every event, so nothing beneath the overlay can be touched while
        // it shows; it is hidden only after work data loads successfully and stays in place when
        // loading fails.
        whiteOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Reaching the bottom loads the next page of the current list; a true
        // episodeListButton.isEnabled() means the volume tab is showing.
        scrollView.setScrollToBottomListener(new CustomScrollView.ScrollToBottomListener() {
            @Override
            public final void onScrollToBottom() {
                boolean episode = episodeListButton.isEnabled();

                // タブが切り替わった直後は読み込まない
                if (lastEnabledState != episode) {
                    // Storing the new state means the next bottom-reach on the same tab does load.
                    lastEnabledState = episode;
                    return;
                }

                if (episode) {
                    SeriesVolumeFragment fragment = volumeFragment;
                    if (fragment.adapter != null && fragment.volumeView != null) {
                        // 読み込み済みのページ数(1ページ50件)
                        double count = fragment.adapter.getCount();
                        // The list loads 50 items per page, so the item count rounds up to pages.
                        // Example: 120 items is 3 pages, and page 4 is requested only if the
                        // volume count reported by the server needs more than 3 pages.
                        int loadedPages = (int) Math.ceil(count / 50.0);
                        if (loadedPages < (int) Math.ceil(fragment.firstVolumeNumber / 50.0)) {
                            fragment.loadVolumes(true, loadedPages + 1);
                        }
                    }
                } else {
                    // The episode list pages itself through loadNextPage, with no page-count check
                    // here.
                    episodeFragment.loadNextPage();
                }
            }
        });

        scrollView.setScrollListener(new CustomScrollView.ScrollListener() {
            private final int footerAnimDuration = 200; // footer用のアニメーション時間(ms)
            private final int footerHideDelay = 50; // footer位置補正までの待ち時間(ms)
            private final View footerView = rootView.findViewById(R.id.footer);
            // Last clamped footer offset, from 0 (fully shown) up to the footer's measured height
            // (pushed fully below).
            private int footerTranslation = 0;
            // Debounces hideRunnable: each scroll event removes the pending run and posts it
            // again, so it runs only once scrolling pauses for footerHideDelay ms.
            private Handler hideHandler = new Handler();

            @Override
            public final void onScroll(int scrollY, int oldScrollY) {
                // Cover refresh is throttled to moves of 30 px or more from lastScrollY; each
                // refresh walks all cover views of the current adapter and lets its static helper
                // decide per view from the adapter's visible rect and size.
                if (Math.abs(scrollY - lastScrollY) >= 30) {
                    if (episodeListButton.isEnabled()) {
                        SeriesVolumeFragment fragment = volumeFragment;
                        if (fragment.adapter != null) {
                            SeriesVolumeAdapter adapter = fragment.adapter;
                            for (CoverImageView view : adapter.coverImages) {
                                SeriesVolumeAdapter.updateCoverImage(view, adapter.screenRect, adapter.coverWidth);
                            }
                        }
                    } else {
                        SeriesEpisodeFragment fragment = episodeFragment;
                        if (fragment.adapter != null) {
                            SeriesEpisodeAdapter adapter = fragment.adapter;
                            for (CoverImageView view : adapter.coverImages) {
                                SeriesEpisodeAdapter.loadVisibleImage(view, adapter.visibleRect, adapter.imageHeight);
                            }
                        }
                    }

                    lastScrollY = scrollY;
                }

                int dy = scrollY - oldScrollY;
                // footer用
                if (footerView.getVisibility() == View.VISIBLE) {
                    int footerHeight = footerView.getMeasuredHeight();
                    // The footer moves half as far as the content: scrolling down 40 px adds 20,
                    // and integer division drops odd halves, so dy 41 adds 20 and dy -1 adds 0;
                    // with a 120 px footer, 110 plus 20 is clamped to 120.
                    footerTranslation = (int)(footerView.getTranslationY() + dy / 2);
                    if (footerTranslation > footerHeight) { // 画面下よりも下まではスライドしない
                        footerTranslation = footerHeight;
                    } else if (footerTranslation < 0) { // 画面上よりも上まではスライドしない
                        footerTranslation = 0;
                    }
                    footerView.setTranslationY(footerTranslation);
                    hideHandler.removeCallbacks(hideRunnable);
                    hideHandler.postDelayed(hideRunnable, footerHideDelay);
                }
            }

            // footer用のrunnable
            Runnable hideRunnable = new Runnable() {
                @Override
                public void run() {
                    int footerHeight = footerView.getMeasuredHeight();
                    // With a 120 px footer, an offset of 40 snaps back to 0, 60 or 100 slides down
                    // to 120, and exactly 0 or 120 is left as it is.
                    if (footerTranslation > 0 && footerTranslation < footerHeight / 2) {
                        // 半分より開いていれば開いた状態に戻す
                        footerView.animate().cancel();
                        footerView.animate().translationY(0).setDuration(footerAnimDuration);
                    } else if (footerHeight / 2 <= footerTranslation && footerTranslation < footerHeight) {
                        // 半分以上閉じていれば閉じた状態にする
                        footerView.animate().cancel();
                        footerView.animate().translationY(footerHeight).setDuration(footerAnimDuration);
                    }
                }
            };
        });

        // The first tab comes from KEY_IS_PUSHED_EPISODE_TAB, which Bundle.getBoolean reads as
        // false when absent, so the volume tab is the default.
        isEpisodeTabShown = bundle.getBoolean("KEY_IS_PUSHED_EPISODE_TAB");
        // The only place the first child fragment is added is this listener, so no list appears
        // until the work data arrives.
        new WorksInfoConnect().requestGetWorkData(workId, new WorksInfoConnect.GetWorkDataListener() {
            @Override
            public final void onWorkDataLoaded(WorksInfo.WorkData workData) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    //画面終了中は以降の処理をしない
                    return;
                }
                if (workData == null) { // データ取得失敗
                    hideProgressBar();
                    showConnectError();
                    return;
                }

                // setLayout runs before either child is added, so it can set both children's
                // descending flags before their first load.
                setLayout(workData);

                // 解析用
                AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("series", "[" + workId + "]" + workData.title, null);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // The episode button is disabled first as the episode-tab state; for the volume
                // tab, toggleTabs then flips it to episode enabled and volume disabled, and the
                // volume list is added instead.
                episodeListButton.setEnabled(false);
                if (isEpisodeTabShown) {
                    // エピソードタブを選択する
                    transaction.add(R.id.episode_and_volume_container, episodeFragment, episodeFragmentTag);
                } else {
                    // ボリュームタブを選択する
                    toggleTabs();
                    transaction.add(R.id.episode_and_volume_container, volumeFragment, volumeFragmentTag);
                }
                // The tab opened is no switch: the first scroll to the bottom loads its next page.
                lastEnabledState = episodeListButton.isEnabled();
                transaction.commit();

                // The progress bar and white overlay are removed only after the child transaction
                // is committed.
                hideProgressBar();
                hideWhiteOverlay();
            }

            @Override
            public final void onWorkDataFailed() {
                hideProgressBar();
                showConnectError();
            }
        });

        episodeListButton = (Button) rootView.findViewById(R.id.episode_list);
        volumeListButton = (Button) rootView.findViewById(R.id.volume_list);
        shareButton = (Button) rootView.findViewById(R.id.series_share);

        episodeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab click updates isEpisodeTabShown and the button states before
                // updateContinueButton and updateSortIcon, because both read the new tab from
                // them.
                isEpisodeTabShown = true;
                toggleTabs();
                updateContinueButton();
                updateSortIcon();

                // フォーカスするエピソードを-1にしておく。
                Bundle fragmentArgs = episodeFragment.getArguments();
                fragmentArgs.putInt("KEY_FOCUSED_EPISODE", -1);
                // The changed focus value is set on the episode list's arguments before
                // replaceTabFragment puts that list back in the container.
                episodeFragment.setArguments(fragmentArgs);
                replaceTabFragment(episodeFragment, episodeFragmentTag);
            }
        });

        volumeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEpisodeTabShown = false;
                toggleTabs();
                updateContinueButton();
                updateSortIcon();
                replaceTabFragment(volumeFragment, volumeFragmentTag);
            }
        });

        ImageButton back; // 「戻る」ボタン
        back = (ImageButton)rootView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back simply delegates to the activity's own back handling.
                getActivity().onBackPressed();
            }
        });

        LinearLayout sort = (LinearLayout) rootView.findViewById(R.id.sort_contents);
        sort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sort flips descending on the current child; once its adapter and list view
                // exist, the list is also cleared and reloaded from page 1, otherwise only the
                // flag changes.
                if (episodeListButton.isEnabled()) {
                    SeriesVolumeFragment fragment = volumeFragment;
                    fragment.descending = !fragment.descending;
                    if (fragment.adapter != null && fragment.volumeView != null) {
                        // 一覧をクリアして1ページ目から読み直す
                        fragment.adapter.clear();
                        ViewGroup.LayoutParams layoutParams = fragment.volumeView.getLayoutParams();
                        // The list height is set to 0 and loadGeneration is bumped before page 1 is
                        // fetched again in the new order.
                        layoutParams.height = 0;
                        fragment.volumeView.setLayoutParams(layoutParams);
                        fragment.loadGeneration++;
                        fragment.loadVolumes(false, 1);
                    }
                } else {
                    SeriesEpisodeFragment fragment = episodeFragment;
                    fragment.descending = !fragment.descending;
                    if (fragment.adapter != null && fragment.episodeView != null) {
                        // 一覧をクリアして1ページ目から読み直す
                        fragment.adapter.clear();
                        ViewGroup.LayoutParams layoutParams = fragment.episodeView.getLayoutParams();
                        layoutParams.height = 0;
                        fragment.episodeView.setLayoutParams(layoutParams);
                        // Mirrors the volume branch, bumping loadRequestId before the list is
                        // requested again from page 1.
                        fragment.loadRequestId++;
                        fragment.loadEpisodes(false, 1, 50);
                    }
                }
                // The icon is updated after the flag flips, so it shows the new order.
                updateSortIcon();
            }
        });

        // 先頭から読む
        LinearLayout from_beginning = (LinearLayout) rootView.findViewById(R.id.from_beginning);
        from_beginning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A progress dialog still showing on the current child turns a repeated tap into a
                // log line and return; otherwise the new dialog is stored on that child before its
                // request starts.
                if (episodeListButton.isEnabled()) {
                    SeriesVolumeFragment fragment = volumeFragment;
                    if (fragment.dialog != null && fragment.dialog.isShowing()) {
                        Log.e("PUBLIS", "SeriesVolumeFragment::startViewerFromBeginning() progress dialog is showing.");
                        return;
                    }
                    fragment.dialog = MGDialogManager.createProgressDialog(fragment.getActivity());
                    fragment.dialog.show();
                    fragment.fetchVolumes(false, 1, 1, fragment.new StartFromBeginningCallback());
                } else {
                    SeriesEpisodeFragment fragment = episodeFragment;
                    if (fragment.dialog != null && fragment.dialog.isShowing()) {
                        Log.e("PUBLIS", "SeriesEpisodeFragment::startViewerFromBeginning() progress dialog is showing.");
                        return;
                    }
                    fragment.dialog = MGDialogManager.createProgressDialog(fragment.getActivity());
                    fragment.dialog.show();
                    fragment.requestEpisodes(false, 1, 1, fragment.new StartFromBeginningCallback());
                }
            }
        });

        // 両Fragment共通の「続きから読む」ボタン
        continueLayout = (LinearLayout) rootView.findViewById(R.id.from_continue);
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True here means the volume tab is showing.
                boolean episode = episodeListButton.isEnabled();

                LastReadContentInfo info = getLastReadContent();
                // With no last-read record for the current tab's content kind, the button is
                // disabled and nothing opens.
                if (info == null) {
                    Log.e("PUBLIS", "SeriesScreenFragment:: LastReadContentInfo is null.");
                    continueLayout.setEnabled(false);
                    return;
                }

                // 表示しているタブに応じて処理を分ける
                if (episode) {
                    SeriesVolumeFragment fragment = volumeFragment;
                    String contentId = info.contentId;
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                    // Unlike the episode branch, an item that MGContentsManager does not return is
                    // not fetched here; the tap only logs.
                    if (item == null) {
                        Log.e("PUBLIS", "SeriesVolumeFragment::startViewerFromContinuation() item is null.");
                        return;
                    }
                    // When the last-read content is an episode with a parent content id, that
                    // parent item is fetched from the server instead of opening contentId
                    // directly. Only one such fetch may run at a time.
                    if (info.contentKind == SeriesScreenActivity.ContentKind.EPISODE.value && item.hasParentId()) {
                        if (fragment.getItemTask != null) {
                            Log.e("PUBLIS", "SeriesVolumeFragment::prepareToStartViewer() mDoTask is exist.");
                            return;
                        }
                        MGPurchaseContentsManager purchaseManager = ((SeriesScreenActivity) fragment.getActivity()).contentsManager;
                        fragment.getItemTask = new GetItemFromServerTask(fragment.getActivity(), item.getParentId(), purchaseManager,
                                fragment.new StartFromContinuationCallback(item));
                        fragment.getItemTask.execute(new Void[0]);
                        return;
                    }
                    fragment.startViewer(contentId, 0);
                } else {
                    SeriesEpisodeFragment fragment = episodeFragment;
                    String contentId = info.contentId;
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                    if (item == null) {
                        // 手元にない場合はサーバから取得する
                        fragment.itemTask = new GetItemFromServerTask(fragment.getActivity(), contentId, fragment.purchaseManager,
                                fragment.new StartFromContinuationCallback());
                        fragment.itemTask.execute(new Void[0]);
                        return;
                    }
                    fragment.startViewer(item);
                }
            }
        });

        // 「共有」ボタン
        shareButton.setOnClickListener(shareClickListener);

        return rootView;
    }

    /**
     * The share text is shareText, a newline, then the store link, or the link alone when
     * shareText is null or empty; the cover is attached only when its drawable is a
     * BitmapDrawable, otherwise bitmap stays null.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String appStoreLink = getString(R.string.share_app_store_url);
            String text = Strings.isNullOrEmpty(shareText) ? appStoreLink : shareText + "\n" + appStoreLink;
            Drawable drawable = coverImage.getDrawable();
            Bitmap bitmap = null;
            if (drawable != null && (drawable instanceof BitmapDrawable)) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
            showShareDialog(text, appStoreLink, bitmap);
        }
    };

    @Override
    public void onDestroyView() {
        // The bitmap stored under hadanan_image_data by LoadSeriesImageTask is recycled and both
        // tag and drawable are cleared; the child fragments are dropped too, and new ones are made
        // in the next onCreateView.
        super.onDestroyView();
        if (coverImage != null) {
            Bitmap bitmap = (Bitmap)coverImage.getTag(R.id.hadanan_image_data);
            if (bitmap != null) {
                bitmap.recycle();
                coverImage.setTag(R.id.hadanan_image_data, null);
            }
            coverImage.setImageDrawable(null);
        }
        episodeFragment = null;
        volumeFragment = null;
    }

    /**
     * 「続きから読む」ボタンの有効・無効状態を更新する
     */
    private void updateContinueButton() {
        // The button is enabled only when a last-read record exists and the episode tab is
        // showing; the disabled look is half alpha (128 of 255) with silver text.
        LastReadContentInfo info = getLastReadContent();
        boolean enabled = (info != null && isEpisodeTabShown);
        ImageView icon = (ImageView) rootView.findViewById(R.id.continuation_image);
        TextView text = (TextView) rootView.findViewById(R.id.continuation_text);
        if (enabled) {
            icon.setImageAlpha(255);
            text.setTextColor(getResources().getColor(R.color.naruto_store_detail_button_text_color));
        } else {
            icon.setImageAlpha(128);
            text.setTextColor(getResources().getColor(R.color.silver_gray));
        }
        continueLayout.setEnabled(enabled);
    }

    private void updateSortIcon() {
        boolean desc;
        // A enabled volume button means the episode tab is current, so the episode list's flag
        // decides the icon; otherwise the volume list's does.
        if (volumeListButton.isEnabled()) {
            desc = episodeFragment.descending;
        } else {
            desc = volumeFragment.descending;
        }
        ImageView sort = (ImageView)rootView.findViewById(R.id.series_sort);
        if (desc) {
            sort.setImageDrawable(getResources().getDrawable(R.drawable.naruto_series_sort_new));
        } else {
            sort.setImageDrawable(getResources().getDrawable(R.drawable.naruto_series_sort_old));
        }
    }

    private LastReadContentInfo getLastReadContent() {
        // 表示しているタブに応じてコンテンツ種別を決める
        int kind = volumeListButton.isEnabled() ? SeriesScreenActivity.ContentKind.EPISODE.value : SeriesScreenActivity.ContentKind.VOLUME.value;

        return databaseManager.getLastReadContent(workId, kind);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so the button matches the stored last-read record each time the
        // screen returns to the front.
        updateContinueButton();
    }

    /**
     * 指定オフセットからスクロール表示する
     * @param offset イメージとヘッダの下端からのスクロール量
     */
    public final void scrollToOffset(final int offset) {
        // レイアウトが済むのを待ってからスクロール開始
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Heights are read inside the posted runnable, after the pending layout; with
                // image 600 px, header 120 px and offset 40, the view scrolls to y 760.
                int imageHeight = rootView.findViewById(R.id.image).getHeight();
                int headerHeight = rootView.findViewById(R.id.header_container).getHeight();
                // イメージ高さ、ヘッダ高さを加算したところからのスクロール量を指定する
                scrollView.scrollTo(0, imageHeight + headerHeight + offset);
            }
        });
    }

    private void hideProgressBar() {
        ProgressBar bar = (ProgressBar)rootView.findViewById(R.id.series_screen_progressbar);
        bar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#febb0b"), PorterDuff.Mode.SRC_ATOP);
        bar.setVisibility(View.GONE);
    }

    private void showConnectError() {
        TextView text = (TextView)rootView.findViewById(R.id.series_screen_error);
        text.setText(R.string.connect_error_msg);
        // Nothing in this class hides the error text again once shown.
        text.setVisibility(View.VISIBLE);
    }

    private void hideWhiteOverlay() {
        whiteOverlay.setVisibility(View.GONE);
    }

    /**
     * Loads the cover into coverImage; onPostExecute hands the result to showBitmap, which ignores
     * null, and the bitmap is kept in the view's tag so onDestroyView can recycle it.
     */
    class LoadSeriesImageTask extends LoadImageTask {
        private ImageView imageView2;
        private int imageWidth;
        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }
        public LoadSeriesImageTask(ImageView imageView, int width) {
            super(imageView, null, null);
            imageView2 = imageView;
            imageWidth = width;
        }
        @Override
        protected final void showBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            if (!isColorVariantWork) {
                ViewGroup.LayoutParams params = imageView2.getLayoutParams();
                params.width = imageWidth;
                // Multiplying before dividing keeps the aspect ratio in integer math: a 1080 px
                // screen and a 600x400 bitmap give 1080 * 400 / 600 = 720 px high.
                params.height = imageWidth * bitmap.getHeight() / bitmap.getWidth();
                imageView2.setLayoutParams(params);
            }
            imageView2.setImageBitmap(bitmap);
            imageView2.setTag(R.id.hadanan_image_data, bitmap);
        }
    }

    private void setLayout(WorksInfo.WorkData workData) {
        // Each header part below is set only when its field is non-null, leaving the layout's
        // default in place otherwise.
        if (workData == null || getActivity() == null) {
            // error
            Log.e("PUBLIS", "SeriesScreenFragment::setLayout() workData is null.");
            return;
        }

        //////////////////////////////
        // ヘッダ部分
        LoadSeriesImageTask task;

        // サムネイルイメージをセットする
        if (workData.imageUrl != null) {
            int screenWidth = ScreenUtils.getScreenWidth(getActivity());
            task = new LoadSeriesImageTask(coverImage, screenWidth);
            task.execute(workData.imageUrl);
        }

        // タイトル
        if (workData.title != null) {
            // ヘッダタイトル
            TextView top_title = (TextView)rootView.findViewById(R.id.episode_and_volume_top_title);
            top_title.setText(workData.title);
        }

        // 説明文
        if(workData.description != null){
            TextView description = (TextView)rootView.findViewById(R.id.description);
            String text = workData.description;
            // 最初のタグを取り除く
            int startIndex = text.indexOf('<');
            // Only the first <...> pair is removed: "a<br>b<i>c" becomes "ab<i>c"; the '>' search
            // starts at the '<', and the text is unchanged when either character is missing.
            int endIndex = text.indexOf('>', startIndex);
            if (startIndex >= 0 && endIndex >= 0) {
                text = text.substring(0, startIndex) + text.substring(endIndex + 1, text.length());
            }
            description.setText(text);
        }

        // ソートアイコン
        isAscending = !workData.showListFrom1st;
        // The episode list starts descending exactly when showListFrom1st is false, while the
        // volume list always starts not descending.
        episodeFragment.descending = isAscending;
        volumeFragment.descending = false;
        updateSortIcon();

        // 切り替え先のワークID(カラー版またはモノクロ版)
        String workIdWillTo = null;

        // カラー・モノクロ変更ボタン
        ImageButton changeColorButton = (ImageButton)rootView.findViewById(R.id.series_change_color);
        // The color token wins when both are set; with neither, the button keeps its layout
        // visibility and gets no listener.
        if (workData.colorWorkIdToken != null) {
            // カラー版がある場合
            changeColorButton.setVisibility(View.VISIBLE);
            changeColorButton.setBackground(getResources().getDrawable(R.drawable.naruto_series_change_color));
            workIdWillTo = workData.colorWorkIdToken;
        } else if (workData.monochromeWorkIdToken != null) {
            // モノクロ版がある場合
            changeColorButton.setVisibility(View.VISIBLE);
            changeColorButton.setBackground(getResources().getDrawable(R.drawable.naruto_series_change_monochrome));
            workIdWillTo = workData.monochromeWorkIdToken;
        }

        if (workIdWillTo != null) {
            // This local copy shadows the workId field, so the listener opens the other variant
            // rather than the current work.
            final String workId = workIdWillTo;
            changeColorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    {
                        // 自分自身を削除して:Fragment削除
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        // This fragment is removed first; the activity then shows the target work,
                        // getting the volume button's enabled state (true while the episode tab
                        // shows) as shouldOpenVolume, and -1.
                        ft.remove(SeriesScreenFragment.this);
                        ft.commit();

                        // 現在のタブ状態を引き継いで切り替え先を表示する
                        boolean shouldOpenVolume = volumeListButton.isEnabled();

                        SeriesScreenActivity activity = (SeriesScreenActivity)getActivity();
                        activity.showSeriesFragment(workId, shouldOpenVolume, -1);
                    }
                }
            });
        }

        // シェアテキスト
        shareText = workData.shareString;

        // フッター WebView
        String footer_url = workData.bottomBannerUrl;
        // TextUtils.isEmpty treats null and "" alike, so the second branch only sees a non-empty
        // URL; an empty one hides only the WebView, not the footer layout.
        if(TextUtils.isEmpty(footer_url)) {
            WebView footer_view = (WebView) rootView.findViewById(R.id.footer_view);
            footer_view.setVisibility(View.GONE);
        }
        else if(footer_url != null) {
            LinearLayout footer = (LinearLayout)rootView.findViewById(R.id.footer);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            ViewGroup.LayoutParams params = footer.getLayoutParams();
            params.width = size.x;
            // The banner is 60/360 of the screen width, with the integer division done first: 1080
            // px gives 3 * 60 = 180, 720 gives 120, and 1000 also gives 2 * 60 = 120.
            params.height = size.x / 360 * 60;
            footer.setLayoutParams(params);

            footer.setVisibility(View.VISIBLE);

            final WebView footer_view = (WebView) rootView.findViewById(R.id.footer_view);

            footer_view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link in the banner is handed to ExtensionSchemeUtils.canHandleUri, its
                    // result unused, and returning true keeps the WebView from loading the link
                    // itself.
                    ExtensionSchemeUtils.canHandleUri(getActivity(), url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // エラーが発生した場合は非表示にする。
                    footer_view.setVisibility(View.GONE);
                }
            });

            footer_view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Move events are consumed so the banner cannot be dragged, while taps and
                    // other events still reach the WebView.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
            // Together these lay the page out at its own viewport width and zoom it out to fit the
            // WebView.
            footer_view.getSettings().setUseWideViewPort(true);
            footer_view.getSettings().setLoadWithOverviewMode(true);

            footer_view.loadUrl(footer_url);
        }
    }

    // エピソード一覧ボタンとボリューム一覧ボタンの状態を切り替える
    // どちらかを非活性化(押下できなくする)、他方を活性化する
    private void toggleTabs() {
        // The disabled button marks the current tab and gets white text; the other is enabled with
        // the border color.
        if (episodeListButton.isEnabled()) {
            episodeListButton.setTextColor(getResources().getColor(R.color.white));
            episodeListButton.setEnabled(false);
            volumeListButton.setTextColor(getResources().getColor(R.color.naruto_store_detail_border_color));
            volumeListButton.setEnabled(true);
        } else {
            episodeListButton.setTextColor(getResources().getColor(R.color.naruto_store_detail_border_color));
            episodeListButton.setEnabled(true);
            volumeListButton.setTextColor(getResources().getColor(R.color.white));
            volumeListButton.setEnabled(false);
        }

        // With lastScrollY back at 0, the next scroll at y 30 or more refreshes the new list's
        // covers.
        lastScrollY = 0;
    }

    private void replaceTabFragment(Fragment fragment, String tag) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace removes whatever child is in the container and adds the given one under its tag.
        transaction.replace(R.id.episode_and_volume_container, fragment, tag);
        transaction.commit();
    }

    /**
     * SNSに共有用のダイアログを表示する。
     * @param shareText
     * @param linkText
     * @param bitmap シェア対象のbitmapデータ
     */
    private void showShareDialog(final String shareText, final String linkText,final Bitmap bitmap) {
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // タイトルを設定する
        TextView dialogTitle = new TextView(activity);
        dialogTitle.setText(getString(R.string.series_share_dialog_title_text));
        dialogTitle.setTextColor(getResources().getColor(R.color.default_listview_divider));
        dialogTitle.setPadding(50, 30, 0, 30);
        builder.setCustomTitle(dialogTitle);

        builder.setItems(R.array.default_share_sns, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indices follow R.array.default_share_sns: 0 sends the text and bitmap (possibly
                // null) to Twitter, 1 sends only the link to Facebook, 2 sends the text to LINE;
                // any other index does nothing.
                switch (which) {
                    case 0:
                        // ツイートする
                        ShareUtils.shareToTwitter(activity, shareText, bitmap);
                        break;
                    case 1:
                        // FBでシェア
                        ShareUtils.shareToFacebook(activity, linkText);
                        break;
                    case 2:
                        // LINEでシェア
                        ShareUtils.shareToLine(activity, shareText);
                        break;
                }
            }
        });
        AlertDialog dialog = builder.show();


        // 区切り線の色を指定
        View divider = dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null));
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.clear));

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)divider.getLayoutParams();
            // The platform title divider is made transparent and 1 px high when the dialog has a
            // view with that id.
            layoutParams.height = 1;
            divider.setLayoutParams(layoutParams);
        }

        MGDialogManager.setBackKeyListener(dialog);

        MGDialogManager.registerDialogContext(dialog, activity);
    }
}
