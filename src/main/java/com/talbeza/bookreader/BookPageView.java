/*
 * Hosts one of two book engines and puts one page-viewing API over them. openBook first destroys
 * any current book. It then builds a MarsView for reflowable EPUB containers or a BookView for
 * fixed-layout containers, and most public methods branch on whichever of mMarsView and mCgvView
 * is set. Settings held in mConfiguration and in fields such as zoom limit, animation type and
 * duration are pushed into each engine view when it is created and again when they change, so they
 * carry over to the next book. The inner listener classes turn engine callbacks into this view's
 * own listener calls, with page numbers starting at 1 and INVALID_PAGE_NUMBER for failures.
 * Queries either answer at once, wait for MarsView viewer-state events, or are queued until
 * OnAnalysisListenerNotifier reports the end of analysis, while reflowable commands are written
 * into the engine's command buffer and then executed.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.AbstractFixedLayoutContainer;
import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.PageProgressionDirection;
import com.talbeza.bookreader.container.cfi.CfiParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.chogazo.core.BlankPageData;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.BookPager;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.LoadExecutor;
import jp.welvimex.android.chogazo.core.Page;
import jp.welvimex.android.chogazo.core.Sheet;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.mars.core.BitmapReceiver;
import jp.welvimex.android.mars.core.BookmarkReceiver;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.FontAssignment;
import jp.welvimex.android.mars.core.GutterMode;
import jp.welvimex.android.mars.core.Marker;
import jp.welvimex.android.mars.core.MarsCompositor;
import jp.welvimex.android.mars.core.MarsInitParams;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.MediaPlaybackPolicy;
import jp.welvimex.android.mars.core.NavErrorHandler;
import jp.welvimex.android.mars.core.OpfErrorHandler;
import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.PageCountsCacheChangeListener;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SelectionManager;
import jp.welvimex.android.mars.core.SimpleViewerStateListener;
import jp.welvimex.android.mars.core.ViewerCore;
import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;
import jp.welvimex.android.ramen.Dispatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 書籍ページを表示するビュー。
 * リフロー形式の書籍はMarsView、固定レイアウトの書籍はBookViewを内包して表示する。
 */
public class BookPageView extends FrameLayout {

    /**
     * 対象文字列を検索する際のオプション
     *
     * @see #startSearch(String, int, Set, ResultCallback)
     */
    public enum SearchOption {
        /** 大文字・小文字を区別せずに検索 */
        IGNORE_CASE,
        /** 折り返し検索 */
        WRAP,
    }

    /**
     * ページのめくり表示タイプ
     */
    public enum PageAnimationType {
        /**
         * カールアニメーション
         * <p>ページめくりをカールのようなアニメーションで行います。</p>
         */
        CURL,
        /**
         * スライドアニメーション
         * <p>画面にページの絵をスライドさせて表示します。</p>
         */
        SLIDE,
        /**
         * スクロールアニメーション
         * <p>本文をスクロールさせて表示します。</p>
         */
        SCROLL,
    }

    /**
     * 音声・動画の再生停止タイミングの設定。
     *
     * @see #setAudioPlayingType(MediaPlayingType)
     * @see #setVideoPlayingType(MediaPlayingType)
     */
    public enum MediaPlayingType {
        /** ページが変わったときに再生を停止します。 */
        PAUSE_ON_PAGE_CHANGE,
        /** ファイルが変わったときに再生を停止します。 */
        PAUSE_ON_FILE_CHANGE
    }

    /** 解析完了時に実行する処理を保持する。 */
    private final Set<Runnable> mReservationsAfterAnalyzing = Collections.newSetFromMap(new ConcurrentHashMap<Runnable, Boolean>());
    /** 現ページ変更通知リスナ実装 */
    private final OnPageChangedListenerImpl mOnPageChangedListenerImpl = new OnPageChangedListenerImpl();
    /** 解析リスナ実装 */
    private final OnAnalysisListenerImpl mOnAnalysisListenerImpl = new OnAnalysisListenerImpl();
    /** BookViewの表示段階の変化リスナ実装 */
    private final ViewerStageChangeListenerImpl mViewerStageChangeListenerImpl = new ViewerStageChangeListenerImpl();
    /** 解析開始・終了の通知を重複なく行うためのオブジェクト */
    private final OnAnalysisListenerNotifier mOnAnalysisListenerNotifier = new OnAnalysisListenerNotifier();
    /** コンテンツエラーリスナ実装 */
    private final ViewerErrorListenerImpl mViewerErrorListenerImpl = new ViewerErrorListenerImpl();
    /** コンテンツエラーリスナ実装 */
    private final OnErrorListenerImpl mOnErrorListenerImpl = new OnErrorListenerImpl();
    /** Marsに渡されるMediaPlaybackPolicy。 */
    private final MediaPlaybackPolicy mMediaPlaybackPolicy = new MediaPlaybackPolicy();
    /** pageCountsキャッシュ通知リスナ実装 */
    private final PageCountsCacheChangeListenerImpl mCacheListenerImpl = new PageCountsCacheChangeListenerImpl();
    /** OPFファイルエラーハンドラ実装 */
    private final OpfErrorHandlerImpl mOpfErrorHandler = new OpfErrorHandlerImpl();
    /** NAV文書エラーハンドラ実装 */
    private final NavErrorHandlerImpl mNavErrorHandler = new NavErrorHandlerImpl();
    /** 検索中にフォーカスが変化した時に通知するリスナ */
    private final ArrayList<SearchFocusChangeListener> mSearchFocusChangeListenerList = new ArrayList<>();
    /** ページ参照をページ番号に変換するリスナ */
    private final PageNumberConverter mPageNumberConverter = new PageNumberConverter();
    /** 選択範囲の始端の位置 */
    @NonNull private final RectF mStartSelectionPosition = new RectF();
    /** 選択範囲の終端の位置 */
    @NonNull private final RectF mEndSelectionPosition = new RectF();
    /** ハンドルドラッグ中の選択範囲の始点 */
    @NonNull private final PointF mStartSelectionPoint = new PointF();
    /** ハンドルドラッグ中の選択範囲の終点 */
    @NonNull private final PointF mEndSelectionPoint = new PointF();
    /** 検索終了時に通知するリスナ */
    @NonNull private final SearchStateListener mSearchStateListener = new SearchStateListener();
    /** ハンドルがドラッグされているかどうかのフラグ */
    private boolean mIsDraggingStartHandle = false;
    /**
     * Both drag flags are set on ACTION_DOWN from the two handle hit tests and cleared by any
     * action other than down or move. If both hit, the start handle wins during ACTION_MOVE.
     */
    private boolean mIsDraggingEndHandle = false;

    /** 直近のマルチタッチイベントのMotionEvent */
    @Nullable
    private MotionEvent mLastMultiTouchEvent;

    /** リフロー表示時に使用するビュー */
    @Nullable
    private MarsView mMarsView;
    /** 固定レイアウト表示時に使用するビュー */
    @Nullable
    private BookView mCgvView;

    /** ページ変更通知リスナ */
    private PageChangeListener mPageChangeListener;
    /** 本の先頭・末尾到達通知リスナ */
    private EndOfBookListener mEndOfBookListener;
    /** 描画イベントリスナ */
    private DrawListener mDrawListener;
    /** タップ・ロングタップ・ダブルタップリスナ */
    private TapEventListener mTapEventListener;
    /** スクロールリスナ */
    private ScrollListener mScrollListener;
    /** カスタムビューイベントリスナ */
    private CustomViewListener mCustomViewListener;
    /** ピンチイン・ピンチアウトイベントリスナ */
    private ScaleListener mScaleListener;
    /** 解析開始・終了通知リスナ */
    private AnalysisListener mAnalysisListener;
    /** カスタムビューでの動画再生を扱うプロキシ */
    @Nullable
    private VideoViewProxy mVideoViewProxy;
    /** 動画のデフォルトのポスター画像を提供するオブジェクト */
    private VideoPosterProvider mDefaultVideoPosterProvider;
    /** コンテンツエラーが発生した際に通知するリスナ */
    private ViewerErrorListener mViewerErrorListener;
    /** スクロールインジケータを表示するビュー */
    @NonNull
    private ScrollIndicatorView mScrollIndicatorView;
    /** 本の表示に関する設定値を取得、設定できるオブジェクト */
    private final Configuration mConfiguration = new Configuration();
    /** 現在のページ送りアニメーションタイプ */
    private PageAnimationType mPageAnimationType = PageAnimationType.SLIDE;
    /** JavaScriptMessageListenerの実装 (外部プレイヤー経由のAV制御のみ提供) */
    private JavaScriptMessageListenerImpl mJavaScriptMessageListener = new JavaScriptMessageListenerImpl();
    /** 音声の再生停止タイミング */
    private MediaPlayingType mAudioPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    /** 動画の再生停止タイミング */
    private MediaPlayingType mVideoPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;

    /** 最大のズーム倍率: 4 */
    private static final float DEFAULT_MAX_CLAMPED_SCALE = 4.0f;
    /** 現在の最大ズーム倍率の設定 */
    private float mMaxClampedScale = DEFAULT_MAX_CLAMPED_SCALE;
    /** ページめくりアニメーション時間 (ミリ秒): 250 */
    private static final int DEFAULT_DURATION = 250;
    /** 現在のページめくりアニメーション時間の設定 */
    private int mSlideAnimationDuration = DEFAULT_DURATION;
    /** 画面端へのフリックでページ送り/戻しを行うか否かのフラグ; 初期状態はOFF */
    private boolean mFlickSwitchingEnabled = false;
    /** ページめくり時の現在のズーム倍率を維持するフラグ */
    private boolean mKeepScale = false;
    private float mZoomScale = 1.0f;

    /** ページ数キャッシュ */
    @Nullable
    private String mCacheForCurrentBook = null;
    /** 書籍読み込み時に読み込むためのページ数キャッシュ。読み込んでいない状態はnullとする */
    @Nullable
    private String mCacheForNextOpen = null;
    /** 広告のDeploymentリストを保持しているマネージャ */
    @Nullable
    private AdvertisementManager mAdvertisementManager = null;
    /** 広告を表示するためのViewProvider */
    @Nullable
    private AdvertisementViewProvider mAdvertisementViewProvider = null;
    /** ファイルスクランブルキー */
    private int mFileScrambleKey = 0;
    /** ファイルスクランブルリスナ */
    private FileScrambleListener mFileScrambleListener;
    /** ハイライトのデータを保持しているオブジェクト */
    @NonNull
    private TextHighlightSet mTextHighlightSet = new TextHighlightSet();
    /** 外部プレイヤーイベントリスナ (外部プレイヤー経由のAV制御のみ提供) */
    @Nullable
    private ExternalMediaPlayerListener mExternalMediaPlayerListener;
    /** [android-only] 動画のローディング表示 View */
    @Nullable
    private View mVideoLoadingView = null;
    /** 外部プレイヤーの有効・無効 (OPF内のメタデータに依存) */
    private boolean mIsEnableMediaPlayerByMetaData = false;

    /**
     * Overlay child that draws the two selection handles. It is created in initBookPageView before
     * the default handles, which are bound to it.
     */
    @Nullable
    private SelectionHandleView mSelectionHandleView;
    /**
     * Non-null only while a selection with distinct start and end rectangles exists.
     * onSelectionChanged sets it, and onSelectionFinished clears it. While it is null,
     * TouchEventWithSelectingListenerImpl ignores touches.
     */
    @Nullable
    private SelectionHandleParameters mStartSelectionParameters;
    /**
     * Paired with mStartSelectionParameters and set and cleared together with it, built from
     * mEndSelectionPosition.
     */
    @Nullable
    private SelectionHandleParameters mEndSelectionParameters;
    /**
     * Never null after construction, because the setter stores a default handle bound to
     * mSelectionHandleView whenever it is given null.
     */
    @Nullable
    private SelectionHandle mStartSelectionHandle;
    /**
     * Same rule as the start handle: the setter replaces null with a default END handle.
     */
    @Nullable
    private SelectionHandle mEndSelectionHandle;
    /** 選択イベントのリスナ */
    @Nullable private SelectionListener mSelectionListener;

    private static final String CHAR_INDEX_PREFIX = "char-index(";
    /** ブラウザのデフォルトのフォントサイズ (px) */
    private static final int DEFAULT_FONT_SIZE_PX = 16;

    private static final String DEFAULT_STYLESHEET_IMG_SVG = "img, svg { max-width: 100vw !important; max-height: 100vh !important; }";
    private static final String DEFAULT_STYLESHEET_BODY = "body { margin: 0; }";
    private static final String DEFAULT_STYLESHEET_HTML = "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }";
    private static final String DEFAULT_STYLESHEET_PRE = "pre { white-space: pre-wrap; word-break: break-all; }";
    private static final String DEFAULT_STYLESHEET_BORDER_INITIAL = "input[type=\"range\" i] { border-width: initial; }";
    private static final String DEFAULT_STYLESHEET_BORDER_1PX = "textarea, input[type=\"color\" i], select, hr { border-width: 1px; }";
    private static final String DEFAULT_STYLESHEET_BORDER_2PX = "fieldset, input, iframe { border-width: 2px; }";
    private static final String DEFAULT_STYLESHEET_RT = "rt { user-select:none; }";
    private static final String DEFAULT_STYLESHEET_ALL = "* { border-width: initial; outline-width: initial; }";
    /**
     * The defaults are joined in this fixed order, and updateMarsConfiguration appends the user
     * stylesheet after them, so user rules come later in the text than every default rule.
     */
    private static final String DEFAULT_USER_STYLESHEET = DEFAULT_STYLESHEET_IMG_SVG
                                                        + DEFAULT_STYLESHEET_BODY
                                                        + DEFAULT_STYLESHEET_HTML
                                                        + DEFAULT_STYLESHEET_PRE
                                                        + DEFAULT_STYLESHEET_RT
                                                        + DEFAULT_STYLESHEET_ALL
                                                        + DEFAULT_STYLESHEET_BORDER_2PX
                                                        + DEFAULT_STYLESHEET_BORDER_1PX
                                                        + DEFAULT_STYLESHEET_BORDER_INITIAL;

    /** ページ番号が取得できない場合に返される無効なページ番号 */
    private static final int INVALID_PAGE_NUMBER = -1;

    /** フェードイン時間: 300ms */
    private static final int INDICATOR_FADE_IN_MILLIS = 300;
    /** フェードアウト時間: 1 s.*/
    private static final int INDICATOR_FADE_OUT_MILLIS = 1000;
    /** フェードイン後継続する時間: 3 s.*/
    private static final int INDICATOR_VISIBLE_MILLIS = 3000;

    /**
     * PageAreaをページ番号順でソートするComparator
     */
    private static final PageAreaComparator PAGEAREA_COMPARATOR = new PageAreaComparator();

    /**
     * Both constructors run the same initialisation, so a view inflated from XML and one built in
     * code start with identical overlay children and indicators.
     */
    public BookPageView(@NonNull Context context) {
        super(context);
        initBookPageView(context);
    }

    public BookPageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initBookPageView(context);
    }

    /**
     * Runs once per instance. The overlay views added here are later joined by the engine view at
     * child index 0, so the engine always sits beneath the handles and the scroll indicator.
     */
    private void initBookPageView(@NonNull Context context) {
        mSelectionHandleView = new SelectionHandleView(context);
        addView(mSelectionHandleView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Passing null installs the default start and end handles. This must come after
        // mSelectionHandleView exists because the defaults draw into it.
        setStartSelectionHandle(null);
        setEndSelectionHandle(null);

        // The indicator drawables are stored in the configuration first. updateCommonConfiguration
        // later copies them into mScrollIndicatorView, which is created on the next lines.
        mConfiguration.setVerticalScrollIndicator(getDefaultVerticalScrollIndicator());
        mConfiguration.setHorizontalScrollIndicator(getDefaultHorizontalScrollIndicator());
        mScrollIndicatorView = new ScrollIndicatorView(context);
        addView(mScrollIndicatorView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    /**
     * A size change alters the landscape test, spread mode and layout, so ads are dropped and
     * settings are reapplied. The relayout flag passed on is false, unlike the public
     * requestAnalysis().
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mScrollIndicatorView.setViewSize(w, h);
        // The advertisement manager exists only after a successful setAdvertisementDeployments
        // call.
        if (mAdvertisementManager != null) {
            // 表示が変わるため、広告のビューはすべて取り除く
            mAdvertisementManager.removeAllAdvertisementViews();
        }
        // サイズが変わったので再解析を行う
        requestAnalysis(false);
    }


    /** 固定レイアウト表示時、表示を一時停止する。 */
    public void onStop() {
        // Only the fixed-layout engine is paused, and the reflowable view receives no call here;
        // onStart mirrors this with onResume.
        if (mCgvView != null) {
            mCgvView.onPause();
        }
    }

    /** 固定レイアウト表示時、表示を再開する。 */
    public void onStart() {
        if (mCgvView != null) {
            mCgvView.onResume();
        }
    }

    /** 表示中のビューや関連する状態を破棄する */
    public void destroy() {
        // Teardown order: the video proxy, ad views and the saved multi-touch event are released
        // first, then both engine views, then the bookkeeping state. Callers such as openBook rely
        // on every book-bound field being back to its empty state afterwards.
        if (mVideoViewProxy != null) {
            mVideoViewProxy.destroy();
            mVideoViewProxy = null;
        }
        if (mAdvertisementManager != null) {
            mAdvertisementManager.removeAllAdvertisementViews();
        }
        if (mLastMultiTouchEvent != null) {
            mLastMultiTouchEvent.recycle();
            mLastMultiTouchEvent = null;
        }

        // At most one of the two views exists, and each destroy method does nothing when its field
        // is already null, so calling both is harmless.
        destroyMarsView();
        destroyCgvView();

        // Queued after-analysis work and page-change history belong to the old book and are
        // discarded rather than run.
        mReservationsAfterAnalyzing.clear();
        mOnPageChangedListenerImpl.clearAll();
        mScrollIndicatorView.forgetSheetIds();
        mSearchFocusChangeListenerList.clear();
        mCacheForCurrentBook = null;
        // init answers every pending page-number request with -1 before clearing, so callers
        // waiting on the old book are not left hanging.
        mPageNumberConverter.init();
    }

    @NonNull
    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * 表示する書籍を開く。
     *
     * <p>解析の開始・終了は{@link AnalysisListener}に通知される。
     * containerがnullの場合は現在の書籍を破棄するのみで、何も表示しない。</p>
     *
     * @param container 表示する書籍のコンテナ
     * @param position  最初に表示する位置。nullの場合は先頭から表示する
     */
    public void openBook(@Nullable Container container, @Nullable Uri position) {
        // Must run on the main thread, otherwise IllegalStateException is thrown before any state
        // is touched.
        throwIfNotOnMainThread();
        // The previous book is always torn down first, even when container is null, which makes
        // openBook(null, null) a way to close the current book.
        destroy();

        if (container == null) {
            return;
        }

        // Resets the analysing flag so the start notification below is delivered even if a
        // previous book stopped mid-analysis.
        mOnAnalysisListenerNotifier.init();
        // Cleared before the container is inspected because initMarsView reads it, through
        // setJavaScriptResources, to decide whether external-player scripts are injected.
        mIsEnableMediaPlayerByMetaData = false;
        if (container instanceof AbstractReflowableEpubContainer) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(true);
            AbstractReflowableEpubContainer reflowableEpubContainer = (AbstractReflowableEpubContainer) container;

            // A negative root file index means there is nothing to open. Analysis is reported as
            // started and then finished with failure, and no MarsView is created.
            int rootFileIndex = reflowableEpubContainer.getRootFileIndex();
            if (rootFileIndex < 0) {
                mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(false);
                return;
            }

            // Only the first "mediaplayer" meta value counts, compared case-insensitively. For
            // example "External" enables the player, while an empty list leaves it disabled.
            if (reflowableEpubContainer.getPublication() != null) {
                final List<String> list = reflowableEpubContainer.getPublication().getAccessMetaProperties("mediaplayer");
                if (list != null && !list.isEmpty()) {
                    // mediaplayer="external"の場合のみ外部プレイヤーが有効になる
                    mIsEnableMediaPlayerByMetaData = list.get(0).equalsIgnoreCase("external");
                }
            }

            // The proxy is created per book and reads the loading view lazily through the
            // provider, so a loading view set after openBook is still used.
            mVideoViewProxy = new VideoViewProxy(getContext(), reflowableEpubContainer);
            mVideoViewProxy.setCustomViewListener(mCustomViewListener);
            mVideoViewProxy.setLoadingViewProvider(new VideoViewProxy.LoadingViewProvider() {
                @Override
                public View getVideoLoadingProgressView() {
                    return mVideoLoadingView;
                }
            });

            // Defaults to left-to-right, and any container direction other than RIGHT_TO_LEFT,
            // such as TOP_TO_BOTTOM, also maps to LEFT_TO_RIGHT.
            PageProgression direction = PageProgression.LEFT_TO_RIGHT;
            if (reflowableEpubContainer.getDefaultPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT) {
                direction = PageProgression.RIGHT_TO_LEFT;
            }

            // An unparsable position does not abort opening. The book opens at an unspecified
            // position, and the ViewerError is handed to the error listener if one is set.
            MarsView.InitialReference initialReference;
            if (position != null) {
                try {
                    initialReference = PageReference.newMarsReference(position).toInitialReference();
                } catch (ViewerError e) {
                    initialReference = MarsView.InitialReference.createUnspecified();
                    if (mViewerErrorListener != null) {
                        mViewerErrorListener.onError(e);
                    }
                }
            } else {
                initialReference = MarsView.InitialReference.createUnspecified();
            }

            // initMarsView must run before marsView.openBook because it feeds the saved page-count
            // cache into the engine, which loadPageCountsCache requires to happen before the book
            // is read.
            MarsView marsView = initMarsView();
            FileProvider fileProvider = reflowableEpubContainer.asFileProvider(getFileScrambleListener());
            int fileScrambleKey = getFileScrambleKey();
            int nonLinearSpineItemMode = reflowableEpubContainer.getNonLinearSpineItemMode().ordinal();
            int progression = direction.ordinal();
            // Enum ordinals are passed as raw ints, so the order of PageProgression and of the
            // non-linear spine item mode enum is part of the contract with the engine.
            marsView.openBook(fileProvider, fileScrambleKey, rootFileIndex, progression,
                    nonLinearSpineItemMode, initialReference);
        } else if (container instanceof AbstractFixedLayoutContainer) {
            // The fixed-layout overload normalises the position first. A null or unnormalisable
            // position opens the book at its beginning.
            openBook((AbstractFixedLayoutContainer) container, UriUtils.normalizeUri(position));
        } else {
            // Any container type other than the two abstract bases is rejected after destroy has
            // already run, so the view is left empty.
            throw new ClassCastException();
        }
    }

    /**
     * Splits each packed ARGB highlight colour into channels. For example 0x80FF0000 becomes alpha
     * 128, red 255, green 0, blue 0, and id and range are copied unchanged.
     */
    @NonNull
    private ArrayList<Marker> convertMarkers(@NonNull List<TextHighlight> input) {
        ArrayList<Marker> markers = new ArrayList<>(input.size());
        for( TextHighlight in : input){
            markers.add(new Marker(in.id, in.range, ContentColor.of(
                    Color.alpha(in.color), Color.red(in.color), Color.green(in.color), Color.blue(in.color))));
        }
        return markers;
    }

    /**
     * Analysis is reported as started here and finished by ViewerStageChangeListenerImpl when the
     * BookView reaches READY. If getBook throws, it is finished with failure instead and no view
     * is created.
     */
    private void openBook(@NonNull AbstractFixedLayoutContainer container, @Nullable Uri position) {
        mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(true);
        Book book;
        try {
            book = container.getBook();
        } catch (CgvError e) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(false);
            return;
        }
        // プレビューページ数が本のページ数より少ない場合、プレビューページ数分だけ表示する
        if (mConfiguration.getContentsPreviewPageCount() > 0 && mConfiguration.getContentsPreviewPageCount() < book.getPageCount()) {
            book.setReadingRange(0, mConfiguration.getContentsPreviewPageCount());
        } else {
            // Worked cases: preview count 10 with 100 pages gives range 0 to 10. Preview 0 with
            // 100 pages and a deployment at position -2 gives 0 to 99. A single-page book always
            // gives 0 to 1, whatever the advertisement settings.
            if (book.getPageCount() > 1) {
                // 先頭前の広告が設定されている場合は、最終ページを読書範囲から外す
                boolean hasDeployment = mAdvertisementManager != null && mAdvertisementManager.getAdvertisement(-2) != null;
                if (hasDeployment) {
                    book.setReadingRange(0, book.getPageCount() - 1);
                } else {
                    book.setReadingRange(0, book.getPageCount());
                }
            } else {
                book.setReadingRange(0, book.getPageCount());
            }
        }
        // The default sheet layout must be set on the book before setContent, so the first layout
        // already uses it.
        updateDefaultLayout(book);
        // A position is converted to the engine's location string. When no position is given,
        // setContent starts at the beginning.
        if (position != null) {
            String cfi = UriUtils.convertCgvUri(position);
            initCgvView().setContent(book, cfi);
        } else {
            initCgvView().setContent(book);
        }
    }

    /**
     * The public entry passes true as the relayout flag. onSizeChanged passes false.
     */
    public void requestAnalysis() {
        requestAnalysis(true);
    }

    /**
     * 設定を反映し、固定レイアウト表示時は書籍の再解析を行う。
     */
    private void requestAnalysis(boolean used) {
        // All three updaters run every time, and each returns early when its view is absent, so
        // only the active engine is reconfigured.
        updateCommonConfiguration();
        updateMarsConfiguration();
        updateCgvConfiguration();
        // Only the fixed-layout path raises the start notification here. The reflowable engine
        // reports its own analysis through OnAnalysisListenerImpl.
        if (mCgvView != null) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(used);
            // Reloading the sheet items and signalling loaded sheets rebuilds pagination with the
            // new settings. With no pager yet, there is nothing to rebuild.
            BookPager pager = mCgvView.pager;
            if (pager != null) {
                pager.reloadSheetItems();
                pager.onSheetsLoaded(true);
            }
        }
    }

    /**
     * Reflects the notifier's flag, which is true from a start notification until the matching
     * finish notification.
     */
    public boolean isAnalyzing() {
        return mOnAnalysisListenerNotifier.isAnalyzing();
    }


    /**
     * ページ数のキャッシュデータを取得する。
     *
     * @return キャッシュの文字列データ
     */
    @Nullable
    public String getCacheData() {
        // While a book is open, the cache reported by the engine is preferred. Otherwise a cache
        // handed to loadCacheData but not yet consumed is returned, and null when neither exists.
        if (mCacheForCurrentBook != null) {
            return mCacheForCurrentBook;
        } else {
            return mCacheForNextOpen;
        }
    }

    /**
     * 次に書籍を開く時に読み込むためのキャッシュデータを設定する。
     *
     * @param cacheData キャッシュの文字列データ
     */
    public void loadCacheData(@NonNull String cacheData) {
        // Stored only. It is consumed by loadPageCountsCache during the next initMarsView, and
        // fixed-layout books never read it.
        mCacheForNextOpen = cacheData;
    }


    /**
     * mCacheForNextOpenをMarsViewに渡す。
     * MarsViewの初期化後、Book読み込み前に呼ばれるべき。
     */
    private void loadPageCountsCache() {
        // Without a MarsView, or with nothing pending, the pending cache stays where it is for a
        // later open.
        if (mMarsView == null || mCacheForNextOpen == null) {
            return;
        }

        // A cache whose version is not applicable, or that fails to decode, is not sent to the
        // engine but is still moved to mCacheForCurrentBook below.
        if (CacheDecoder.hasApplicableCacheVersion(mCacheForNextOpen)) {
            PageCountCache[] cache = CacheDecoder.decode(mCacheForNextOpen);
            if (cache != null) {
                MarsView marsView = mMarsView;
                ViewerCore viewerCore = marsView.viewerCore;
                viewerCore.checkAlive();
                int position = viewerCore.commandBuffer.position();
                // Each viewer command is written at the current buffer position saved before its
                // first byte. When a write overflows, that saved position is handed back to expandCommandBuffer and
                // the whole command is written again from its first byte, so no half-written
                // command is left behind. The loop ends only after the complete command has gone
                // in without an overflow. The same pattern recurs in completedMediaPlay,
                // goPageAtReference, endSelection, requestTextForRange, removeTextHighlights,
                // searchNext, searchPrevious and PageNumberConverter.
                while (true) {
                    try {
                        viewerCore.commandBuffer.put((byte) 60);
                        viewerCore.commandBuffer.putInt(cache.length);
                        ViewerCore.putPageCountCaches(viewerCore.commandBuffer, cache);
                    } catch (BufferOverflowException e) {
                        // バッファが足りない場合は書き込み位置を戻して再試行する
                        viewerCore.expandCommandBuffer(position);
                        continue;
                    }
                    marsView.viewerCore.executeCommands();
                    break;
                }
            }
        }
        // The pending cache becomes the current one and is cleared, so it is applied to only one
        // book. The engine's cache listener may later overwrite it.
        mCacheForCurrentBook = mCacheForNextOpen;
        mCacheForNextOpen = null;
    }

    /**
     * 本の読み込み・表示でエラーが発生した際に通知するリスナを取得する。
     *
     * @return コンテントエラー通知リスナ
     */
    @Nullable
    public ViewerErrorListener getViewerErrorListener() {
        return mViewerErrorListener;
    }

    /**
     * 本の読み込み・表示でエラーが発生した際に通知するリスナを設定する。
     *
     * @param viewerErrorListener コンテントエラー通知リスナ
     */
    public void setViewerErrorListener(@Nullable ViewerErrorListener viewerErrorListener) {
        this.mViewerErrorListener = viewerErrorListener;
    }

    /**
     * 本の解析状態の通知を受け取るリスナを取得する。
     *
     * @return 本の解析通知リスナ
     */
    @Nullable
    public AnalysisListener getAnalysisListener() {
        return mAnalysisListener;
    }

    /**
     * 本の解析状態の通知を受け取るリスナを設定する。
     *
     * @param analysisListener 本の解析通知リスナ
     */
    public void setAnalysisListener(@Nullable AnalysisListener analysisListener) {
        mAnalysisListener = analysisListener;
    }

    /**
     * 現在表示中のページ番号を取得する。
     * 見開きの場合、見開きの左と右両方のページ番号を返す。
     * 表示中のビューがまだ無い場合など、取得できない場合はnullを返す。
     *
     * @return 現在表示中のページ番号 (1始まり) の配列
     */
    @Nullable
    public int[] getCurrentPageNumbers() {
        // Indices come back as 0-based and are turned into sorted 1-based numbers. For example
        // indices [5, 4] give [5, 6].
        int[] result = null;
        if (mMarsView != null) {
            List<Integer> indexes = mMarsView.getCurrentPageIndices();
            result = indexes != null ? convertPageNumbersFromIndexes(indexes) : null;
        } else if (mCgvView != null) {
            // While a fixed-layout book is being analysed, its visible indices are not reported
            // and null is returned.
            if (isAnalyzing()) {
                return null;
            }

            List<Integer> indexes = mCgvView.getVisiblePageIndexes();
            result = indexes != null ? convertPageNumbersFromIndexes(indexes) : null;
        }
        return result;
    }

    /**
     * 現在表示中のページ番号を取得する。
     * 取得できるようになるまで待ってからコールバックを呼ぶ。
     *
     * @param callback 取得した現在表示中のページ番号を返すコールバック
     */
    public void requestCurrentPageNumbers(@NonNull final ResultCallback<int[]> callback) {
        // If the engine already has pages on screen, the callback runs at once. Otherwise a
        // one-shot viewer-state listener waits until page indices become available.
        if (mMarsView != null) {
            int[] positions = getCurrentPageNumbers();
            if (positions != null && positions.length > 0) {
                callback.accept(positions);
                return;
            }

            // On critical failure the callback receives null. Each state change is checked, and
            // the listener removes itself only after delivering a non-null result.
            mMarsView.addViewerStateListener(new SimpleViewerStateListener() {
                @Override
                public void onCriticalFailure() {
                    if (mMarsView != null) {
                        mMarsView.removeViewerStateListener(this);
                    }
                    callback.accept(null);
                }

                @Override
                public void onChangeViewerStates() {
                    List<Integer> indexes = mMarsView.getCurrentPageIndices();
                    if (indexes != null) {
                        int[] pages = convertPageNumbersFromIndexes(indexes);
                        callback.accept(pages);
                        mMarsView.removeViewerStateListener(this);
                    }
                }
            });
        } else {
            // For fixed layout, or when no view exists, the answer waits until analysis finishes,
            // using the queue drained by notifyOnAnalysisFinishedIfNeeded.
            if (isAnalyzing()) {
                mReservationsAfterAnalyzing.add(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(getCurrentPageNumbers());
                    }
                });
            } else {
                callback.accept(getCurrentPageNumbers());
            }
        }
    }

    /**
     * 広告ページを除いたページ番号を取得する。
     *
     * @param pageNumber 広告ページを含むページ番号
     * @return 広告ページを除いたページ番号。指定したページが存在しない場合や広告ページの場合はINVALID_PAGE_NUMBER
     */
    public int getPageNumberWithoutAdvertisement(int pageNumber) {
        // Out-of-range numbers are rejected first. When no book is open getTotalPageCount returns
        // -1, so every page number fails here.
        if (pageNumber <= 0 || pageNumber > getTotalPageCount()) {
            return INVALID_PAGE_NUMBER;
        }
        // Without an open fixed-layout book or an advertisement manager, the number passes through
        // unchanged.
        if (mCgvView != null && mAdvertisementManager != null) {
            int result = INVALID_PAGE_NUMBER;
            BookView bookView = mCgvView;
            int index = pageNumber - 1;
            BookPager pager = bookView.pager;
            if (pager != null) {
                List<SheetItem> sheetItems = pager.sheetItems;
                // Worked case: sheet items [A, empty, B, C] with page number 3 gives index 2,
                // which is not empty. One non-empty item, A, precedes it, so 2 is returned. Page
                // number 2 hits the empty item and yields INVALID_PAGE_NUMBER.
                if (index >= 0 && index < sheetItems.size()) {
                    if (sheetItems.get(index).isEmpty()) {
                        result = -2;
                    } else {
                        result = 0;
                        for (int i = 0; i < index; i++) {
                            if (!sheetItems.get(i).isEmpty()) {
                                result++;
                            }
                        }
                    }
                }
            }
            if (result < 0) {
                return INVALID_PAGE_NUMBER;
            } else {
                return result + 1;
            }
        }
        return pageNumber;
    }

    /**
     * 総ページ数を取得する。
     *
     * @return 総ページ数。取得できない場合はINVALID_PAGE_NUMBER
     */
    public int getTotalPageCount() {
        // The reflowable count is used only once it is positive, and the fixed-layout count
        // likewise. A count of 0 reports INVALID_PAGE_NUMBER.
        if (mMarsView != null && mMarsView.viewerCore.getTotalPageCount() > 0) {
            return mMarsView.viewerCore.getTotalPageCount();
        } else if (mCgvView != null && mCgvView.getPageCount() > 0) {
            return mCgvView.getPageCount();
        }
        return INVALID_PAGE_NUMBER;
    }

    /**
     * 総ページ数を取得する。
     * 取得できるようになるまで待ってからコールバックを呼ぶ。
     *
     * @param callback 総ページ数を返すコールバック
     */
    public void requestTotalPageCount(@NonNull final ResultCallback<Integer> callback) {
        // Answers immediately if the reflowable engine already knows the count. Otherwise it waits
        // for the first state change with a positive count, or reports INVALID_PAGE_NUMBER on
        // critical failure.
        if (mMarsView != null) {
            if (mMarsView.viewerCore.getTotalPageCount() > 0) {
                // すでに本の読み込みが終わっている場合
                callback.accept(mMarsView.viewerCore.getTotalPageCount());
                return;
            }

            mMarsView.addViewerStateListener(new SimpleViewerStateListener() {
                @Override
                public void onCriticalFailure() {
                    if (mMarsView != null) {
                        mMarsView.removeViewerStateListener(this);
                    }
                    callback.accept(INVALID_PAGE_NUMBER);
                }

                @Override
                public void onChangeViewerStates() {
                    if (mMarsView.viewerCore.getTotalPageCount() > 0) {
                        callback.accept(mMarsView.viewerCore.getTotalPageCount());
                        mMarsView.removeViewerStateListener(this);
                    }
                }
            });
        } else {
            // The fixed-layout count is not waited for. A count that is not yet positive is
            // reported as INVALID_PAGE_NUMBER at once.
            if (mCgvView != null && mCgvView.getPageCount() > 0) {
                callback.accept(mCgvView.getPageCount());
            } else {
                callback.accept(INVALID_PAGE_NUMBER);
            }
        }
    }

    /**
     * 広告ページを除いた総ページ数を取得する。
     *
     * @return 広告ページを除いた総ページ数
     */
    public int getPageCountWithoutAdvertisement() {
        // Uses the book's own page count, which excludes inserted blank ad pages, whereas
        // getTotalPageCount counts them.
        if (mCgvView == null || mAdvertisementManager == null) {
            return getTotalPageCount();
        } else {
            int result = mCgvView.getBookPageCount();
            return result <= 0 ? INVALID_PAGE_NUMBER : result;
        }
    }

    /**
     * 指定した方向の隣のページへ移動する。
     *
     * @param direction 画面に対する上下左右の方向
     * @return 移動した場合true
     */
    public boolean goNeighborPage(@NonNull PhysicalDirection direction,
                                  @Nullable ResultCallback<Void> callback) {
        // Each physical direction goes straight to the reflowable engine's directional scroll. The
        // callback, if any, is wrapped to run when the animation ends.
        if (mMarsView != null) {
            switch (direction) {
                case UP:
                    return mMarsView.tryScrollInDirection(
                            jp.welvimex.android.mars.core.PhysicalDirection.UP,
                            createScrollAnimationCallback(callback)
                    );
                case DOWN:
                    return mMarsView.tryScrollInDirection(
                            jp.welvimex.android.mars.core.PhysicalDirection.DOWN,
                            createScrollAnimationCallback(callback)
                    );
                case LEFT:
                    return mMarsView.tryScrollInDirection(
                            jp.welvimex.android.mars.core.PhysicalDirection.LEFT,
                            createScrollAnimationCallback(callback)
                    );
                case RIGHT:
                    return mMarsView.tryScrollInDirection(
                            jp.welvimex.android.mars.core.PhysicalDirection.RIGHT,
                            createScrollAnimationCallback(callback));
                default:
                    break;
            }
        } else {
            if (mCgvView != null) {
                // In vertical mode only UP and DOWN move, going to the previous and next page. In
                // horizontal mode only LEFT and RIGHT move, and the other two directions fall
                // through to the failure path below.
                boolean vertical = mCgvView.vertical;
                if (direction == PhysicalDirection.UP && vertical) {
                    return mCgvView.turnPage(false, createScrollAnimationCallback(callback));
                } else if (direction == PhysicalDirection.DOWN && vertical) {
                    return mCgvView.turnPage(true, createScrollAnimationCallback(callback));
                } else if (direction == PhysicalDirection.LEFT && !vertical) {
                    // With no pager yet, the completion callback is run right away and false is
                    // returned, so callers still get notified.
                    BookView bookView = mCgvView;
                    Runnable runnable = createScrollAnimationCallback(callback);
                    BookPager pager = bookView.pager;
                    if (pager == null) {
                        if (runnable != null) {
                            runnable.run();
                        }
                        return false;
                    }
                    // LEFT turns forward when the pager is right-to-left and backward otherwise,
                    // matching how pages are laid out on screen.
                    return bookView.turnPage(pager.rtl, runnable);
                } else if (direction == PhysicalDirection.RIGHT && !vertical) {
                    BookView bookView = mCgvView;
                    Runnable runnable = createScrollAnimationCallback(callback);
                    BookPager pager = bookView.pager;
                    if (pager == null) {
                        if (runnable != null) {
                            runnable.run();
                        }
                        return false;
                    }
                    // RIGHT is the mirror of LEFT: it turns forward for left-to-right books.
                    return bookView.turnPage(!pager.rtl, runnable);
                }
            }
        }

        // Reached when nothing moved, including when no book is open. The callback is still run
        // with null.
        accept(callback, null);
        return false;
    }

    /**
     * 次のページに移動する。
     *
     * @return 移動した場合true
     */
    public boolean goNextPage(@Nullable ResultCallback<Void> callback) {
        // Forward maps to DOWN when the scroller reports horizontal, to LEFT for right-to-left
        // spreads, and to RIGHT otherwise. goPreviousPage uses the opposite directions.
        if (mMarsView != null) {
            MarsView marsView = mMarsView;
            Runnable runnable = createScrollAnimationCallback(callback);
            if (marsView.scroller.horizontal) {
                return marsView.tryScrollInDirection(jp.welvimex.android.mars.core.PhysicalDirection.DOWN, runnable);
            }
            if (marsView.viewerCore.isSpreadRightToLeft()) {
                return marsView.tryScrollInDirection(jp.welvimex.android.mars.core.PhysicalDirection.LEFT, runnable);
            }
            return marsView.tryScrollInDirection(jp.welvimex.android.mars.core.PhysicalDirection.RIGHT, runnable);
        } else if (mCgvView != null) {
            return mCgvView.turnPage(true, createScrollAnimationCallback(callback));
        }

        return false;
    }

    /**
     * 前のページに移動する
     *
     * @return 移動した場合true
     */
    public boolean goPreviousPage(@Nullable ResultCallback<Void> callback) {
        if (mMarsView != null) {
            MarsView marsView = mMarsView;
            Runnable runnable = createScrollAnimationCallback(callback);
            if (marsView.scroller.horizontal) {
                return marsView.tryScrollInDirection(jp.welvimex.android.mars.core.PhysicalDirection.UP, runnable);
            }
            if (marsView.viewerCore.isSpreadRightToLeft()) {
                return marsView.tryScrollInDirection(jp.welvimex.android.mars.core.PhysicalDirection.RIGHT, runnable);
            }
            return marsView.tryScrollInDirection(jp.welvimex.android.mars.core.PhysicalDirection.LEFT, runnable);
        } else if (mCgvView != null) {
            return mCgvView.turnPage(false, createScrollAnimationCallback(callback));
        }

        return false;
    }

    /**
     * ページ移動のアニメーション終了時にコールバックを呼ぶRunnableを作成する。
     */
    private Runnable createScrollAnimationCallback(@Nullable final ResultCallback<Void> callback) {
        // A null callback yields a null Runnable, which the engines receive as "no completion
        // action".
        if (callback == null) {
            return null;
        }

        return new Runnable() {
            @Override
            public void run() {
                callback.accept(null);
            }
        };
    }

    /**
     * 書籍の指定したページに遷移する
     *
     * @param pageNumber 指定するページ番号 (1始まり)
     */
    public void goPageAtNumber(@IntRange(from = 1) int pageNumber,
                               @Nullable ResultCallback<Boolean> callback) {
        // Validates the number against the total, which also rejects every request when no book is
        // open because the total is then -1.
        int pageCount = getTotalPageCount();
        if (pageCount == INVALID_PAGE_NUMBER || pageNumber <= 0 || pageNumber > pageCount) {
            accept(callback, false);
            return;
        }

        // The engine index is 0-based, so page number 1 becomes index 0. Only the fixed-layout
        // branch reports success to the callback here.
        if (mMarsView != null) {
            mMarsView.moveToPage(pageNumber - 1);
        } else if (mCgvView != null) {
            mCgvView.moveToPage(pageNumber - 1);
            accept(callback, true);
        }
    }

    /**
     * 現在のページのACSブックマークを取得する。
     *
     * @param callback 取得したブックマークを返すコールバック
     */
    public void requestAcsBookmark(@NonNull final ResultCallback<Uri> callback) {
        // The reflowable bookmark arrives asynchronously. A null bookmark is passed on as null
        // instead of being parsed.
        if (mMarsView != null) {
            mMarsView.requestReadingPosition(new BookmarkReceiver<String>() {
                @Override
                public void onBookmarkReturned(String bookmark) {
                    if (bookmark == null) {
                        callback.accept(null);
                        return;
                    }
                    callback.accept(Uri.parse(bookmark));
                }
            });
            return;
        }
        // For fixed layout, the location of the current page index is used. When it has none, the
        // final fallback delivers null.
        if (mCgvView != null) {
            int pageIndex = mCgvView.getCurrentPageIndex();
            String bookmark = mCgvView.getPageLocation(pageIndex);
            if (bookmark != null) {
                callback.accept(Uri.parse(bookmark));
                return;
            }
        }
        callback.accept(null);
    }

    /**
     * 現在表示中の各ページのACSブックマークを取得する。
     *
     * @param callback 取得したブックマークの配列を返すコールバック
     */
    public void requestAcsBookmarks(@NonNull final ResultCallback<Uri[]> callback) {
        // The reflowable engine gives one bookmark, repeated once per occupied spread slot.
        if (mMarsView != null) {
            mMarsView.requestReadingPosition(new BookmarkReceiver<String>() {
                @Override
                public void onBookmarkReturned(String bookmark) {
                    // 表示中のページ数だけ同じブックマークを返す
                    int count;
                    // The count is 0 to 2: one for each spread slot not equal to PAGE_SPREAD_ANY.
                    // If the bookmark is null, the array still has that length but holds nulls.
                    if (mMarsView.viewerCore.getFirstPageSpread() != PageSpread.PAGE_SPREAD_ANY) {
                        count = 1;
                    } else {
                        count = 0;
                    }
                    if (mMarsView.viewerCore.getSecondPageSpread() != PageSpread.PAGE_SPREAD_ANY) {
                        count++;
                    }
                    Uri[] uris = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        if (bookmark != null) {
                            uris[i] = Uri.parse(bookmark);
                        }
                    }
                    callback.accept(uris);
                }
            });
            return;
        }
        // Each visible fixed-layout page gets its own location. Pages without one leave a null
        // entry.
        if (mCgvView != null) {
            List<Integer> indexes = mCgvView.getVisiblePageIndexes();
            // Sorting in place puts the URIs in ascending page order, whatever order the engine
            // listed the visible pages in.
            Collections.sort(indexes);
            int size = indexes.size();
            Uri[] uris = new Uri[size];
            for (int i = 0; i < size; i++) {
                String bookmark = mCgvView.getPageLocation(indexes.get(i).intValue());
                if (bookmark != null) {
                    uris[i] = Uri.parse(bookmark);
                }
            }
            callback.accept(uris);
            return;
        }
        callback.accept(null);
    }

    @Nullable
    public TapEventListener getTapEventListener() {
        return mTapEventListener;
    }

    public void setTapEventListener(@Nullable TapEventListener tapEventListener) {
        mTapEventListener = tapEventListener;
    }

    @NonNull
    public MediaPlayingType getAudioPlayingType() {
        return mAudioPlayingType;
    }

    public void setAudioPlayingType(@NonNull MediaPlayingType audioPlayingType) {
        // The policy is pushed only on an actual change. initMarsView also pushes it, so a value
        // set before opening a book still takes effect.
        if (audioPlayingType != mAudioPlayingType) {
            mAudioPlayingType = audioPlayingType;
            updateMediaPlaybackPolicy();
        }
    }

    @NonNull
    public MediaPlayingType getVideoPlayingType() {
        return mVideoPlayingType;
    }

    public void setVideoPlayingType(@NonNull MediaPlayingType videoPlayingType) {
        if (videoPlayingType != mVideoPlayingType) {
            mVideoPlayingType = videoPlayingType;
            updateMediaPlaybackPolicy();
        }
    }

    /**
     * 外部プレイヤーでの再生が完了したことをコンテンツに通知する。
     *
     * @param mediaId {@link ExternalMediaPlayerListener}に通知されたID
     * @param uri     再生したメディアのURI
     */
    public void completedMediaPlay(String mediaId, Uri uri) {
        // Does nothing without a reflowable engine. mediaId must have the form produced by
        // JavaScriptMessageListenerImpl, for example "3-7", which gives source id 3 and play id 7.
        if (mMarsView != null && mJavaScriptMessageListener != null) {
            try {
                // A missing part, as in "3", or a non-numeric part, as in "3-x", surfaces as
                // IllegalArgumentException through the catch blocks below.
                String[] ids = mediaId.split("-");
                int sourceId = Integer.parseInt(ids[0]);
                int playId = Integer.parseInt(ids[1]);
                // Locale.US keeps the play id written with ASCII digits in the script, for example
                // completedMediaPlay(7).
                String script = String.format(Locale.US, "_PUBLUS_READER.completedMediaPlay(%d);",
                        Integer.valueOf(playId));
                MarsView marsView = mMarsView;
                ViewerCore viewerCore = marsView.viewerCore;
                viewerCore.checkAlive();
                int position = viewerCore.commandBuffer.position();
                while (true) {
                    try {
                        viewerCore.commandBuffer.put((byte) 59);
                        viewerCore.commandBuffer.putInt(sourceId);
                        ViewerCore.putString(viewerCore.commandBuffer, script);
                    } catch (BufferOverflowException e) {
                        viewerCore.expandCommandBuffer(position);
                        continue;
                    }
                    marsView.viewerCore.executeCommands();
                    return;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new IllegalArgumentException(e);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @NonNull
    public PageAnimationType getPageAnimationType() {
        return mPageAnimationType;
    }

    public void setPageAnimationType(@NonNull PageAnimationType pageAnimationType) {
        mPageAnimationType = pageAnimationType;
        applyPageAnimationType();
    }

    /**
     * Each engine supports only some animation types. Reflowable maps CURL to CURL and both SLIDE
     * and SCROLL to SLIDE. Fixed layout maps SCROLL to SCROLL and both CURL and SLIDE to SLIDE.
     * Both init methods call this, so the choice survives a change of book.
     */
    private void applyPageAnimationType() {
        if (mMarsView != null) {
            switch (mPageAnimationType) {
                case CURL:
                    mMarsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.CURL);
                    return;
                default:
                    mMarsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.SLIDE);
                    return;
            }
        }
        if (mCgvView != null) {
            switch (mPageAnimationType) {
                case SCROLL:
                    mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SCROLL);
                    return;
                default:
                    mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SLIDE);
                    break;
            }
        }
    }

    /**
     * 指定したページ参照の位置に移動する
     *
     * @param reference 移動先のページ参照。{@link PageReference}を使用してURIを作成すること。
     */
    public void goPageAtReference(@NonNull Uri reference,
                                  @Nullable ResultCallback<Boolean> callback) {
        // Reflowable references are parsed by type. An unparsable reference reports false, while
        // each successful type writes its move command without calling the callback here.
        if (mMarsView != null) {
            PageReference pageReference;
            try {
                pageReference = PageReference.newMarsReference(reference);
            } catch (ViewerError e) {
                accept(callback, false);
                return;
            }
            switch (pageReference.getUriType()) {
                case CFI: {
                    MarsView marsView = mMarsView;
                    String cfi = pageReference.getReference();
                    // Every branch stops any running scroll before the move, so an unfinished
                    // animation does not fight the jump.
                    marsView.stopScrolling();
                    ViewerCore viewerCore = marsView.viewerCore;
                    viewerCore.checkAlive();
                    // An empty CFI is rejected with IllegalArgumentException before anything is
                    // written to the command buffer.
                    if (cfi.isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                    int position = viewerCore.commandBuffer.position();
                    while (true) {
                        try {
                            viewerCore.commandBuffer.put((byte) 26);
                            viewerCore.commandBuffer.put((byte) 1);
                            ViewerCore.putString(viewerCore.commandBuffer, cfi);
                        } catch (BufferOverflowException e) {
                            viewerCore.expandCommandBuffer(position);
                            continue;
                        }
                        marsView.viewerCore.executeCommands();
                        return;
                    }
                }
                // An ACS position is handed to the engine's own move and executed immediately.
                case ACS_POSITION: {
                    MarsView marsView = mMarsView;
                    String acsPosition = pageReference.getReference();
                    marsView.stopScrolling();
                    marsView.viewerCore.moveToAcsPosition(acsPosition);
                    marsView.viewerCore.executeCommands();
                    return;
                }
                // A char-index reference carries a spine item index and a character count, both
                // passed through unchanged.
                case CHAR_INDEX: {
                    MarsView marsView = mMarsView;
                    int spineIndex = pageReference.getSpineIndex();
                    int charCount = pageReference.getCharCount();
                    marsView.stopScrolling();
                    marsView.viewerCore.setInitialReferenceCharIndexes(spineIndex, charCount, true);
                    marsView.viewerCore.executeCommands();
                    return;
                }
                // A URI reference is resolved relative to the book by the engine.
                case URI: {
                    MarsView marsView = mMarsView;
                    String relativeUri = pageReference.getReference();
                    marsView.stopScrolling();
                    marsView.viewerCore.moveToUri(relativeUri);
                    marsView.viewerCore.executeCommands();
                    return;
                }
                // Any other reference type is reported as failure without moving.
                default:
                    accept(callback, false);
                    return;
            }
        } else if (mCgvView != null) {
            // A negative index means the reference was not found, and the page is left unchanged.
            final int pageIndex = getPageIndexAtCgvReference(reference);
            if (pageIndex >= 0) {
                mCgvView.moveToPage(pageIndex);
                accept(callback, true);
            } else {
                accept(callback, false);
            }
        } else {
            accept(callback, false);
        }
    }

    /**
     * 現在のページの参照 (epubcfi) を取得する。
     *
     * @param callback 取得したページ参照を返すコールバック。取得できない場合はnull
     */
    public void requestPageReference(@NonNull final ResultCallback<Uri> callback) {
        // The engine's reading position becomes a fragment URI only when it is an epubcfi. For
        // example "epubcfi(/6/4)" becomes "#epubcfi(/6/4)", and any other form gives null.
        if (mMarsView != null) {
            MarsView marsView = mMarsView;
            BookmarkReceiver<String> receiver = new BookmarkReceiver<String>() {
                @Override
                public void onBookmarkReturned(String receivedAcsPosition) {
                    if (receivedAcsPosition != null && receivedAcsPosition.startsWith("epubcfi")) {
                        receivedAcsPosition = "#" + receivedAcsPosition;
                        callback.accept(Uri.parse(receivedAcsPosition));
                    } else {
                        callback.accept(null);
                    }
                }
            };
            marsView.requestReadingPosition(receiver);
        } else if (mCgvView != null) {
            // The fixed-layout CFI comes from the sheet item at the current page. With no pager,
            // item or CFI, the result is null.
            final BookView view = mCgvView;
            final int pageIndex = mCgvView.getCurrentPageIndex();
            final BookPager pager = view.pager;
            String location = null;
            if (pager != null) {
                Cfi cfi = null;
                SheetItem sheetItem = pager.getSheetItem(pageIndex);
                if (sheetItem != null) {
                    cfi = sheetItem.item.getCfi();
                }
                if (cfi != null) {
                    location = cfi.getLocation();
                }
            }

            // Unlike the reflowable branch, a fixed-layout location not starting with epubcfi is
            // still returned, parsed as it is.
            if (location != null && location.startsWith("epubcfi")) {
                location = "#" + location;
            }
            callback.accept(location != null ? Uri.parse(location) : null);
        } else {
            callback.accept(null);
        }
    }

    /**
     * 指定したページ参照の位置にあるページ番号を取得する。
     * 見つからない場合はINVALID_PAGE_NUMBERを返す。
     *
     * @param reference ページ参照
     * @param callback  取得したページ番号を返すコールバック
     */
    public void requestPageNumberAtReference(@NonNull final Uri reference, @NonNull final ResultCallback<Integer> callback) {
        // Reflowable lookups are asynchronous through PageNumberConverter. Fixed-layout lookups
        // are synchronous and add 1 to a found index.
        if (mMarsView != null) {
            mPageNumberConverter.request(reference, callback);
        } else if (mCgvView != null) {
            final int pageIndex = getPageIndexAtCgvReference(reference);
            final int pageNumber = pageIndex >= 0 ? pageIndex + 1 : INVALID_PAGE_NUMBER;
            callback.accept(pageNumber);
        } else {
            callback.accept(INVALID_PAGE_NUMBER);
        }
    }

    /**
     * 現在選択している範囲のEpubcfiを取得する。
     *
     * @return Epubcfiの範囲を表すEpubcfiリンクハッシュ
     */
    @Nullable
    public Uri getSelectionRange() {
        // Only the reflowable engine supports selection, so fixed layout always yields null.
        String epubcfi = null;
        if (mMarsView != null) {
            epubcfi = mMarsView.selectionManager.text;
        }
        // A collapsed selection, one that is a point rather than a range, yields null.
        if (epubcfi != null && CfiParser.hasRange(epubcfi)) {
            epubcfi = "#" + epubcfi;
            return Uri.parse(epubcfi);
        }
        return null;
    }

    /**
     * ページめくりアニメーション時間を取得する。
     *
     * @return アニメーション時間 (ミリ秒)。
     */
    public int getSlideAnimationDuration() {
        return mSlideAnimationDuration;
    }

    /**
     * ページめくりアニメーション時間を設定する。
     *
     * @param time アニメーション時間 (ミリ秒)
     */
    public void setSlideAnimationDuration(@IntRange(from = 0) int time) {
        // Stored first so that an engine view created later also receives the duration in its init
        // method.
        mSlideAnimationDuration = time;

        if (mMarsView != null) {
            mMarsView.setSlideAnimationDuration(time);
        } else if (mCgvView != null) {
            mCgvView.setSlideAnimationDuration(time);
        }
    }

    /**
     * 「画面端へのフリックでページ送り/戻し」設定を取得する。
     * @return 画面端へのフリックでページ送り/戻しを行う: true, 行わない: false
     */
    public boolean isFlickSwitchingEnabled() {
        return mFlickSwitchingEnabled;
    }

    /**
     * 「画面端へのフリックでページ送り/戻し」設定を変更する。
     * @param enabled 画面端へのフリックでページ送り/戻しを行う: true, 行わない: false
     */
    public void setFlickSwitchingEnabled(boolean enabled) {
        mFlickSwitchingEnabled = enabled;
    }

    /**
     * 本の読み進め方向を取得する。
     *
     * @param callback 本の読み進め方向を返すコールバック
     */
    public void requestPageProgressionDirection(@NonNull final ResultCallback<PageProgressionDirection> callback) {
        // When the reflowable scroller reports horizontal, the result is TOP_TO_BOTTOM regardless
        // of the book's direction.
        if (mMarsView != null) {
            // A progression that is neither LTR nor RTL, for example null before the book has
            // loaded, falls through to the listener that waits for onLoadBook.
            if (mMarsView.scroller.horizontal) {
                callback.accept(PageProgressionDirection.TOP_TO_BOTTOM);
                return;
            }
            PageProgression progression = mMarsView.viewerCore.pageProgression;
            if (progression == PageProgression.LEFT_TO_RIGHT) {
                callback.accept(PageProgressionDirection.LEFT_TO_RIGHT);
                return;
            } else if (progression == PageProgression.RIGHT_TO_LEFT) {
                callback.accept(PageProgressionDirection.RIGHT_TO_LEFT);
                return;
            }

            // 読み進め方向が未確定の場合は本の読み込みを待つ
            mMarsView.addViewerStateListener(new SimpleViewerStateListener() {
                @Override
                public void onCriticalFailure() {
                    if (mMarsView != null) {
                        mMarsView.removeViewerStateListener(this);
                    }
                    callback.accept(null);
                }

                @Override
                public void onLoadBook() {
                    if (mMarsView.scroller.horizontal) {
                        callback.accept(PageProgressionDirection.TOP_TO_BOTTOM);
                        return;
                    }
                    PageProgression progression = mMarsView.viewerCore.pageProgression;
                    // The listener stays registered until a non-null progression is seen. Anything
                    // other than LEFT_TO_RIGHT is reported as RIGHT_TO_LEFT.
                    if (progression != null) {
                        mMarsView.removeViewerStateListener(this);
                        if (progression == PageProgression.LEFT_TO_RIGHT) {
                            callback.accept(PageProgressionDirection.LEFT_TO_RIGHT);
                        } else {
                            callback.accept(PageProgressionDirection.RIGHT_TO_LEFT);
                        }
                    }

                }
            });
        } else if (mCgvView != null) {
            // Fixed-layout books report their direction synchronously. A value outside the three
            // cases leaves the callback uncalled.
            switch (mCgvView.getProgressionDirection()) {
                case LEFT_TO_RIGHT:
                    callback.accept(PageProgressionDirection.LEFT_TO_RIGHT);
                    return;
                case RIGHT_TO_LEFT:
                    callback.accept(PageProgressionDirection.RIGHT_TO_LEFT);
                    return;
                case TOP_TO_BOTTOM:
                    callback.accept(PageProgressionDirection.TOP_TO_BOTTOM);
                    break;
                default:
                    break;
            }
        } else {
            callback.accept(null);
        }
    }

    /**
     * ページ変更通知リスナを取得する。
     *
     * @return ページ変更通知リスナ
     */
    @Nullable
    public PageChangeListener getPageChangeListener() {
        return mPageChangeListener;
    }

    /**
     * ページ変更通知リスナを設定する。
     *
     * @param pageChangeListener ページ変更通知リスナ
     */
    public void setPageChangeListener(@Nullable PageChangeListener pageChangeListener) {
        mPageChangeListener = pageChangeListener;
    }

    /**
     * スクロールリスナを取得する。
     *
     * @return スクロールリスナ
     */
    @Nullable
    public ScrollListener getScrollListener() {
        return mScrollListener;
    }

    /**
     * スクロールリスナを設定する。
     *
     * @param listener スクロールリスナ
     */
    public void setScrollListener(@Nullable ScrollListener listener) {
        mScrollListener = listener;
    }

    /**
     * 本の先頭・末尾到達通知リスナを取得する。
     *
     * @return 本の先頭・末尾到達通知リスナ
     */
    @NonNull
    public EndOfBookListener getEndOfBookListener() {
        return mEndOfBookListener;
    }

    /**
     * 本の先頭・末尾到達通知リスナを設定する。
     *
     * @param endOfBookListener 本の先頭・末尾到達通知リスナ
     */
    public void setEndOfBookListener(@Nullable EndOfBookListener endOfBookListener) {
        mEndOfBookListener = endOfBookListener;
    }

    /**
     * 描画イベントリスナを取得する。
     *
     * @return 描画イベントリスナ
     */
    @Nullable
    public DrawListener getDrawListener() {
        return mDrawListener;
    }

    /**
     * 描画イベントリスナを設定する。
     *
     * @param drawListener 描画イベントリスナ
     */
    public void setDrawListener(@Nullable DrawListener drawListener) {
        mDrawListener = drawListener;
    }

    /**
     * カスタムビューイベントのリスナを取得する。
     *
     * @return カスタムビューイベントリスナ
     */
    @Nullable
    public CustomViewListener getCustomViewListener() {
        return mCustomViewListener;
    }

    /**
     * カスタムビューイベントのリスナを設定する。
     *
     * @param listener カスタムビューイベントリスナ
     */
    public void setCustomViewListener(@Nullable CustomViewListener listener) {
        // Also pushed into the live video proxy, because openBook passed the old listener to it.
        mCustomViewListener = listener;
        if (mVideoViewProxy != null) {
            mVideoViewProxy.setCustomViewListener(listener);
        }
    }


    /**
     * (動画用) ローディング中に表示するViewを取得する。
     *
     * @return ローディングView
     */
    @Nullable
    public View getVideoLoadingProgressView() {
        return mVideoLoadingView;
    }

    /**
     * (動画用) ローディング中に表示するViewを設定する。
     *
     * @param loadingView 動画再生の初期化時に表示するローディングView
     */
    public void setVideoLoadingProgressView(@Nullable View loadingView) {
        mVideoLoadingView = loadingView;
    }

    @Nullable
    public VideoPosterProvider getDefaultVideoPosterProvider() {
        return mDefaultVideoPosterProvider;
    }

    /**
     * 動画のデフォルトのポスター画像を返すインターフェースをセットする。
     *
     * @param provider 動画のデフォルトのポスター画像を返すインターフェース
     */
    public void setDefaultVideoPosterProvider(@Nullable VideoPosterProvider provider) {
        mDefaultVideoPosterProvider = provider;
    }

    /**
     * 倍率を設定する。
     * 200%の場合は2.0を設定する。
     *
     * @param factor 表示倍率
     * @param localFocusRatio ズームの焦点。nullならばビューの中央
     */
    public void setScale(@FloatRange(from = 1) float factor, @Nullable PointF localFocusRatio) {
        // Without a focus point, the view centre is used. For a 1080 by 1920 view that is (540,
        // 960).
        float focusX = (localFocusRatio != null) ? localFocusRatio.x : getWidth() / 2.0f;
        float focusY = (localFocusRatio != null) ? localFocusRatio.y : getHeight() / 2.0f;

        if (mMarsView != null) {

            MarsView marsView = mMarsView;
            // Zoom is refused while a scroll reset is pending, the scroller is offset, or a curl
            // is in progress, so it cannot interfere with a page turn.
            if (marsView.scroller.pendingReset || marsView.scroller.getScrollOffset() != 0 || marsView.curlController.getProgress() != 0.0f) {
                return;
            }

            // 倍率を範囲内に制限
            if (factor < 1.0f) {
                factor = 1.0f;
            } else if (factor > marsView.maxScale) {
                factor = marsView.maxScale;
            }

            // Zoom start data is reused while the focus is unchanged, so repeated calls at the
            // same focus scale from the same origin instead of compounding.
            if (marsView.zoomBeginData == null
                    || marsView.zoomBeginData.focusX != focusX
                    || marsView.zoomBeginData.focusY != focusY) {
                // 前回と違う焦点でのズームの場合は開始情報を作り直す
                marsView.zoomBeginData = new MarsView.ZoomBeginData(focusX, focusY, marsView.scroller);
            }

            // applyZoom receives the view centre, and the focus travels inside zoomBeginData. For
            // example factor 0.5 is first clamped to 1.0, and 6.0 with maxScale 4 becomes 4.0.
            float viewCenterX = marsView.scroller.viewWidth / 2.0f;
            float viewCenterY = marsView.scroller.viewHeight / 2.0f;
            marsView.applyZoom(marsView.zoomBeginData, viewCenterX, viewCenterY, factor);
            // Completion is dispatched so that scroll and scale listeners receive the new page
            // areas just as after a gesture.
            marsView.pageManipulationCompleteNotifier.dispatchComplete();

        } else if (mCgvView != null) {
            // The fixed-layout engine takes the focus and factor directly.
            mCgvView.zoomTo(focusX, focusY, factor, false);
        }
    }

    /**
     * ビューの中央を焦点として倍率を設定する。
     *
     * @param factor 表示倍率
     */
    public void setScale(@FloatRange(from = 1) float factor) {
        setScale(factor, null);
    }

    /**
     * 現在の倍率を取得する。
     * 100%の場合は1.0を返す。
     *
     * @return 現在の表示倍率
     */
    public float getScale() {
        // Returns 1.0 when no book is open. For reflowable books the scroller's fit scale is
        // reported.
        if (mMarsView != null) {
            return mMarsView.scroller.getFitScale();
        } else if(mCgvView != null) {
            return mCgvView.getScale();
        } else {
            return 1.0f;
        }
    }

    /**
     * ページめくり時の現在のズーム倍率を維持する設定の有効・無効を取得する。
     *
     * @return 現在のズーム倍率を維持する: true, ページサイズでリセットする: false
     */
    public boolean getKeepScale() {
        return mKeepScale;
    }

    /**
     * ページめくり時の現在のズーム倍率を維持する設定の有効・無効を設定する。
     *
     * @param enabled 現在のズーム倍率を維持する: true, ページサイズでリセットする: false
     */
    public void setKeepScale(boolean enabled) {
        // Stored so that a view created for the next book starts with the same setting.
        mKeepScale = enabled;
        if (mMarsView != null) {
            mMarsView.setKeepScale(enabled);
        } else if(mCgvView != null) {
            mCgvView.setKeepScale(enabled);
        }
    }

    /**
     * 最大ズーム倍率を取得する。
     *
     * @return 最大ズーム倍率
     */
    public float getMaxClampedScale() {
        return mMaxClampedScale;
    }

    /**
     * 最大ズーム倍率を設定する。
     *
     * @param maxClampedScale 最大ズーム倍率
     */
    public void setMaxClampedScale(@FloatRange(from = 1) float maxClampedScale) {
        // Like other view settings, it is stored for future views and also applied to the current
        // one.
        mMaxClampedScale = maxClampedScale;
        if (mMarsView != null) {
            mMarsView.setMaxScale(maxClampedScale);
        } else if(mCgvView != null){
            mCgvView.setMaxScale(maxClampedScale);
        }
    }

    /**
     * 拡大・縮小イベント処理中か否かを判定する。
     *
     * @return 拡大・縮小イベント処理中の場合: true, それ以外: false
     */
    public boolean isPinching() {
        // Reports whether the active engine's scale gesture detector has a pinch in progress, and
        // false without an engine.
        if (mMarsView != null) {
            return mMarsView.scaleGestureDetector.isInProgress();
        } else if(mCgvView != null) {
            return mCgvView.scaleGestureDetector.isInProgress();
        }
        return false;
    }

    /**
     * 拡大・縮小イベントのリスナを取得する。
     *
     * @return 拡大・縮小イベントのリスナ
     */
    @Nullable
    public ScaleListener getScaleListener() {
        return mScaleListener;
    }

    /**
     * 拡大・縮小イベントのリスナを設定する。
     *
     * @param scaleListener 拡大・縮小イベントのリスナ
     */
    public void setScaleListener(@Nullable ScaleListener scaleListener) {
        mScaleListener = scaleListener;
    }

    /**
     * [android-only]ページのサムネイル画像を作成する。
     *
     * @param pageNumber 画像化する対象のページ番号
     * @param callback   作成した画像を返すコールバック。作成できない場合はnull
     */
    public void requestPageThumbnailAtNumber(@IntRange(from = 1) int pageNumber, @IntRange(from = 1)int height,
                                             @IntRange(from = 1) int width, @NonNull final ResultCallback<Bitmap> callback) {
        // Rejects out-of-range pages and non-positive sizes before touching an engine. With no
        // book the total is -1, so every request returns null.
        int pageCount = getTotalPageCount();
        if (pageNumber <= 0 || pageNumber > pageCount || height <= 0 || width <= 0) {
            callback.accept(null);
            return;
        }

        if (mMarsView != null) {
            MarsView marsView = mMarsView;
            int pageIndex = pageNumber - 1;
            BitmapReceiver receiver = new BitmapReceiver() {
                @Override
                public void onBitmapCreated(Bitmap bitmap) {
                    callback.accept(bitmap);
                }
            };
            // Parameters are checked again against the engine's own count. A zero count throws
            // IllegalStateException, and bad values throw IllegalArgumentException.
            ViewerCore viewerCore = marsView.viewerCore;
            viewerCore.checkAlive();
            ViewerCore.checkThread();
            int totalPageCount = viewerCore.getTotalPageCount();
            if (totalPageCount == 0) {
                throw new IllegalStateException();
            }
            if (pageIndex < 0 || totalPageCount <= pageIndex || height <= 0 || width <= 0) {
                throw new IllegalArgumentException();
            }
            // Height comes before width in both engine calls, matching this method's own parameter
            // order. The bitmap arrives later through the receiver.
            viewerCore.nativeCapturePage(viewerCore.nativeHandle, pageIndex, height, width, receiver);
        } else if (mCgvView != null){
            mCgvView.requestPageThumbnail(pageNumber - 1, height, width, new LoadExecutor.ResultCallback<Bitmap>() {
                @Override
                public void accept(@Nullable Bitmap item) {
                    callback.accept(item);
                }
            });
        } else {
            callback.accept(null);
        }
    }

    /**
     * 選択中であるか否かを返す。
     *
     * @return 選択中の場合: true, それ以外: false
     */
    public boolean isSelecting() {
        // Only the reflowable engine tracks selection, so fixed-layout books always report false.
        if (mMarsView == null) return false;

        return mMarsView.selectionManager.selecting;
    }

    /**
     * 指定した座標から選択を開始する。
     */
    public void startSelection(float x, float y) {
        // A new selection is not started over an existing one.
        if (isSelecting()) {
            return; //選択中である場合は何もしない。
        }
        // Start and end are the same point, giving a collapsed selection that the user then
        // extends by dragging a handle.
        final PointF localFocusRatio = new PointF(x, y);
        if (mMarsView != null) {
            MarsView marsView = mMarsView;
            marsView.setSelection(localFocusRatio, localFocusRatio);
        }
    }

    /**
     * 選択処理を終了する。
     */
    public void endSelection() {
        // Does nothing without an active selection.
        if (mMarsView == null || !isSelecting()) {
            return;
        }

        MarsView marsView = mMarsView;
        // The handle hit state is reset before the finish command, so the next touch decides
        // afresh which handle it grabs.
        marsView.selectionManager.handleHitsState = SelectionManager.HandleHitsState.UNDECIDED;
        ViewerCore viewerCore = marsView.viewerCore;
        viewerCore.checkAlive();
        int position = viewerCore.commandBuffer.position();
        while (true) {
            try {
                viewerCore.commandBuffer.put((byte) 37);
            } catch (BufferOverflowException e) {
                viewerCore.expandCommandBuffer(position);
                continue;
            }
            marsView.viewerCore.executeCommands();
            return;
        }
    }

    /**
     * 選択イベントが発生した時の処理を行うリスナを取得する。
     *
     * @return 選択イベントのリスナ
     */
    @Nullable
    public SelectionListener getSelectionListener() {
        return mSelectionListener;
    }

    /**
     * 選択イベントが発生した時の処理を行うリスナを登録する。
     *
     * @param selectionListener 選択イベントのリスナ
     */
    public void setSelectionListener(@Nullable SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    /**
     * 指定範囲のテキストを取得する。
     *
     * @param locator テキストを取得したい範囲を表すEpubcfiリンクハッシュ ("#"始まり)
     * @param callback テキスト取得後に呼ばれるコールバック
     */
    public void requestTextForRange(@NonNull Uri locator, @NonNull final ResultCallback<String> callback) {
        // Only fragment locators are accepted. "#epubcfi(...)" is processed, and a locator without
        // the leading "#" gets null.
        if (!locator.toString().startsWith("#")) {
            callback.accept(null);
            return;
        }

        //#を削除する。
        String epubcfi = locator.toString().substring(1);

        if (mMarsView != null) {
            MarsView marsView = mMarsView;
            // The CFI is stripped of assertions and its range rearranged before the engine sees
            // it. Text or failure returns asynchronously through the listener.
            epubcfi = CfiParser.rearrangeCfiRange(CfiParser.removeAssertion(epubcfi));
            MarsView.TextReceiveListener listener = new MarsView.TextReceiveListener() {
                @Override
                public void onGotText(@NonNull String text) {
                    callback.accept(text);
                }

                @Override
                public void onFailGettingText() {
                    callback.accept(null);
                }
            };
            marsView.requestTextForRange(epubcfi, listener);
        } else {
            callback.accept(null);
        }
    }

    /**
     * 範囲選択時に始端のハンドルを描画する方法を設定する。
     * nullを指定した場合はデフォルトの実装を使用する。
     */
    public void setStartSelectionHandle(@Nullable SelectionHandle handle) {
        // Null selects the default START handle drawn into mSelectionHandleView.
        if (handle == null) {
            mStartSelectionHandle =
                    new DefaultSelectionHandle(
                            mSelectionHandleView,
                            DefaultSelectionHandle.Type.START);
            return;
        }

        mStartSelectionHandle = handle;
    }

    @Nullable
    public SelectionHandle getStartSelectionHandle() {
        return mStartSelectionHandle;
    }

    /**
     * 範囲選択時に終端のハンドルを描画する方法を設定する。
     * nullを指定した場合はデフォルトの実装を使用する。
     */
    public void setEndSelectionHandle(@Nullable SelectionHandle handle) {
        if (handle == null) {
            mEndSelectionHandle =
                    new DefaultSelectionHandle(
                            mSelectionHandleView,
                            DefaultSelectionHandle.Type.END);
            return;
        }

        mEndSelectionHandle = handle;
    }

    @Nullable
    public SelectionHandle getEndSelectionHandle() {
        return mEndSelectionHandle;
    }


    //-----------------------------
    // 以下はBookPageView内部で使用されるメソッド、クラスの実装
    //-----------------------------

    /**
     * MarsViewを生成して初期化する。
     */
    @NonNull
    private MarsView initMarsView() {
        // Builds and wires a reflowable engine view. The order matters: fonts are set before
        // anything else, configuration and scripts before the book opens, and the page-count cache
        // last, just before openBook runs.
        mMarsView = new MarsView(getContext());
        MarsView marsView = mMarsView;
        // フォントのパラメータを初期化
        MarsInitParams.Builder builder = new MarsInitParams.Builder();
        // The configured standard, serif and sans-serif families are passed to the engine's
        // initial parameters. The remaining families take the builder's defaults.
        builder.standardFontFamily = mConfiguration.getStandardFontFamily();
        builder.serifFontFamily = mConfiguration.getSerifFontFamily();
        builder.sansSerifFontFamily = mConfiguration.getSansSerifFontFamily();
        MarsInitParams params = new MarsInitParams(builder);
        marsView.viewerCore.nativeSetChromiumParams(params);
        ViewerCore viewerCore = marsView.viewerCore;
        // Each font slot is registered by name, then the queued commands are executed at once so
        // fonts are in place before any content loads.
        viewerCore.setFontFamilyName(FontAssignment.STANDARD, params.standardFontFamily);
        viewerCore.setFontFamilyName(FontAssignment.SANS_SERIF, params.sansSerifFontFamily);
        viewerCore.setFontFamilyName(FontAssignment.SERIF, params.serifFontFamily);
        viewerCore.setFontFamilyName(FontAssignment.CURSIVE, params.cursiveFontFamily);
        viewerCore.setFontFamilyName(FontAssignment.FANTASY, params.fantasyFontFamily);
        viewerCore.setFontFamilyName(FontAssignment.FIXED, params.fixedFontFamily);
        viewerCore.executeCommands();
        // viewerReady is reset to false here. While it stays false, PageNumberConverter queues its requests
        // in pendingRunnables instead of sending them.
        marsView.viewerReady = false;

        // Index 0 puts the engine beneath the selection handle and scroll indicator overlays.
        addView(mMarsView, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Fields that persist across books are reapplied to the new view here.
        mMarsView.setMaxScale(mMaxClampedScale);
        mMarsView.setSlideAnimationDuration(mSlideAnimationDuration);
        mMarsView.setGestureDetector(new GestureDetector(
                getContext().getApplicationContext(),
                new GestureListenerImpl()));

        // Each listener bridges an engine event to this view's listener fields. Those fields are
        // read when the event fires, so later setter calls take effect without rewiring.
        mMarsView.setOnRequestMovingBlockListener(new OnRequestMovingBlockListenerImpl());
        mMarsView.setOnAnalysisListener(mOnAnalysisListenerImpl);
        mMarsView.viewerCore.addErrorListener(mViewerErrorListenerImpl);
        mMarsView.setOnDrawListener(new OnDrawListenerImpl());
        mMarsView.setSelectionEventListener(new SelectionEventListenerImpl());
        mMarsView.setOnPageChangedListener(mOnPageChangedListenerImpl);
        mMarsView.setTouchEventWithSelectingListener(new TouchEventWithSelectingListenerImpl());
        mMarsView.setDefaultVideoPosterProvider(new DefaultVideoPosterProviderImpl());
        mMarsView.setKeepScale(mKeepScale);
        mMarsView.setPageScrollableStateListener(new PageScrollableStateListenerImpl());
        mMarsView.setPinchGestureListener(new OnScaleListenerImpl());
        mMarsView.setPageManipulationCompleteListener(new OnMarsPageManipulationCompleteListenerImpl());
        // The playback policy must be set on the new view. updateMediaPlaybackPolicy returns early
        // while mMarsView is null, so it can only run after the assignment above.
        updateMediaPlaybackPolicy();
        mMarsView.setPageCountsCacheChangeListener(mCacheListenerImpl);
        mMarsView.setOpfErrorHandler(mOpfErrorHandler);
        mMarsView.setNavErrorHandler(mNavErrorHandler);
        // Both long-lived listeners are registered per view, so search completion and page-number
        // lookups reach this object for every book.
        mMarsView.addViewerStateListener(mSearchStateListener);
        mMarsView.addViewerStateListener(mPageNumberConverter);

        // Highlights loaded earlier through setTextHighlightData become engine markers as soon as
        // the view exists. An empty set sends nothing.
        ArrayList<TextHighlight> highlights = mTextHighlightSet.toTextHighlights();
        if (!highlights.isEmpty()) {
            mMarsView.setMarkers(convertMarkers(highlights));
        }

        applyPageAnimationType();

        // Configuration is applied before the book is opened, so the first layout already uses it.
        updateCommonConfiguration();
        updateMarsConfiguration();
        // Script injection depends on mIsEnableMediaPlayerByMetaData, which openBook sets before
        // calling here.
        setJavaScriptResources();
        // Must stay last and run before the caller's openBook, as loadPageCountsCache requires.
        loadPageCountsCache();

        return mMarsView;
    }

    /**
     * BookViewを生成して初期化する。
     */
    @NonNull
    private BookView initCgvView() {
        // Builds and wires a fixed-layout engine view. The caller sets the book content only after
        // this returns, so every setting and the blank-page data are already present.
        mCgvView = new BookView(getContext());
        addView(mCgvView, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // The zoom limit, keep-scale flag and animation duration carry over from earlier settings
        // or books.
        mCgvView.setMaxScale(mMaxClampedScale);
        mCgvView.setKeepScale(this.mKeepScale);
        mCgvView.setSlideAnimationDuration(mSlideAnimationDuration);
        mCgvView.setTapEventListener(new TapEventListenerImpl());
        mCgvView.setOnDrawListener(new OnDrawListenerImpl());
        mCgvView.setOnPageChangedListener(mOnPageChangedListenerImpl);
        mCgvView.setOnAccessScrollListener(new OnAccessScrollListenerImpl());
        mCgvView.setOnErrorListener(mOnErrorListenerImpl);
        mCgvView.setPinchGestureListener(new OnScaleListenerImpl());
        mCgvView.setPageManipulationCompleteListener(new OnCgvPageManipulationCompleteListenerImpl());

        // 広告ページは空白ページとして挿入するため、広告情報を渡す
        if(mAdvertisementManager != null) {
            // Deployments become blank pages before content is set, so pagination includes them
            // from the start.
            BlankPageData[] blankPageData = convertToCgvBlankPageData(mAdvertisementManager.getAdvertisementDeployments());
            mCgvView.setBlankPageData(blankPageData);
        }
        mCgvView.setOnDrawingAreaChangedListener(new OnDrawingAreaChangedListenerImpl());
        mCgvView.setViewerStageChangeListener(mViewerStageChangeListenerImpl);
        // Applies the stored animation type and the configuration to the new view, in the same
        // order as initMarsView.
        applyPageAnimationType();
        updateCommonConfiguration();
        updateCgvConfiguration();

        return mCgvView;
    }

    /**
     * 音声・動画の再生停止タイミングの設定値をMarsViewに反映する。
     */
    private void updateMediaPlaybackPolicy() {
        // Only the reflowable engine has a playback policy. Fixed-layout books ignore these
        // settings.
        if (mMarsView == null) return;

        // Audio or video is enabled unless its type is PAUSE_ON_FILE_CHANGE, and autoplay and
        // animation are always turned on.
        mMediaPlaybackPolicy.audioEnabled = (mAudioPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE);
        mMediaPlaybackPolicy.audioAutoplay = true;
        mMediaPlaybackPolicy.animationAutoplay = true;
        mMediaPlaybackPolicy.videoEnabled = (mVideoPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE);
        mMediaPlaybackPolicy.videoAutoplay = true;
        mMediaPlaybackPolicy.animationEnabled = true;

        mMarsView.setMediaPlaybackPolicy(mMediaPlaybackPolicy);
    }

    /** 表示形式にかかわらず適用される設定を更新する */
    private void updateCommonConfiguration() {
        // These indicator settings apply to both engines, because the indicator is an overlay
        // owned by this view.
        mScrollIndicatorView.setVerticalScrollIndicator(mConfiguration.getVerticalScrollIndicator());
        mScrollIndicatorView.setHorizontalScrollIndicator(mConfiguration.getHorizontalScrollIndicator());
    }


    /** リフロー形式の表示で適用される設定を更新する */
    private void updateMarsConfiguration() {
        // Copies every reflowable-relevant setting into the view's content style and applies it
        // once at the end with applyContentViewStyle.
        if (mMarsView == null) return;

        MarsView.ContentViewStyle style = mMarsView.contentViewStyle;

        // 本文文字色の設定
        ContentColor textColor = ContentColor.NONE;
        // A color value of 0 (fully transparent black) means "not set" and keeps the
        // ContentColor.NONE default, so transparent black cannot be chosen as a text, link or
        // background color.
        if(this.mConfiguration.getForegroundColor() != 0) {
            int configForegroundColor = this.mConfiguration.getForegroundColor();
            textColor = ContentColor.of(
                    Color.alpha(configForegroundColor),
                    Color.red(configForegroundColor),
                    Color.green(configForegroundColor),
                    Color.blue(configForegroundColor));
        }
        // Stays ContentColor.NONE when the configuration holds 0. The link and background colours
        // below follow the same rule.
        style.textColor = textColor;

        // リンク文字色の設定
        ContentColor linkColor = ContentColor.NONE;
        if(this.mConfiguration.getLinkForegroundColor() != 0) {
            final int configLinkForegroundColor = mConfiguration.getLinkForegroundColor();
            linkColor = ContentColor.of(
                Color.alpha(configLinkForegroundColor),
                Color.red(configLinkForegroundColor),
                Color.green(configLinkForegroundColor),
                Color.blue(configLinkForegroundColor));
        }
        style.accentColor = linkColor;

        // 本文背景色の設定
        ContentColor backgroundColor = ContentColor.NONE;
        if(this.mConfiguration.getBackgroundColor() != 0) {
            int configBackgroundColor = this.mConfiguration.getBackgroundColor();
            backgroundColor = ContentColor.of(
                    Color.alpha(configBackgroundColor),
                    Color.red(configBackgroundColor),
                    Color.green(configBackgroundColor),
                    Color.blue(configBackgroundColor));
        }
        style.backgroundColor = backgroundColor;
        // The highlight colour follows the background colour, including NONE when no background is
        // set.
        style.highlightColor = backgroundColor;
        // Selection colours are passed as configured, without the zero check used for text
        // colours.
        style.selectionColor = mConfiguration.getSelectionBackgroundColor();
        style.selectionHandleColor = mConfiguration.getSelectionForegroundColor();

        // 設定値 (%) をブラウザのデフォルト文字サイズ16pxに掛ける
        style.textZoom = Math.max(Math.round(mConfiguration.getFontSize() * DEFAULT_FONT_SIZE_PX / 100f), 1);

        // For textZoom above: font size 150 gives round(150 * 16 / 100) = 24, and size 3 gives
        // 0.48, which rounds to 0 and is raised to the minimum of 1.
        style.lineHeight = mConfiguration.getLineHeight();

        // Each margin must be non-negative. A negative value throws IllegalArgumentException, and
        // style fields set before it have already been changed.
        int paddingTop = mConfiguration.getMargin().top;
        if(paddingTop < 0){
            throw new IllegalArgumentException("Invalid Value marginTop=" + paddingTop);
        } else {
            style.marginTop = paddingTop;
        }

        int paddingBottom = mConfiguration.getMargin().bottom;
        if(paddingBottom < 0){
            throw new IllegalArgumentException("Invalid Value marginBottom=" + paddingBottom);
        } else {
            style.marginBottom = paddingBottom;
        }

        int paddingLeft = mConfiguration.getMargin().left;
        if(paddingLeft < 0){
            throw new IllegalArgumentException("Invalid Value marginLeft=" + paddingLeft);
        } else {
            style.marginLeft = paddingLeft;
        }

        int paddingRight = mConfiguration.getMargin().right;
        if(paddingRight < 0){
            throw new IllegalArgumentException("Invalid Value marginRight=" + paddingRight);
        } else {
            style.marginRight = paddingRight;
        }

        // 見開き表示の設定
        switch (mConfiguration.getLandscapeSyntheticSpread()) {
            case SINGLE:
            case SINGLE_SCROLLABLE:
                style.contentStroke = false;
                break;
            default:
                // 横画面のときのみ見開き表示する
                style.contentStroke = isLandscape();
                break;
        }

        style.pageSpacing = mConfiguration.getInterpageSpace();

        // 検索結果のハイライト色
        style.focusHighlightColor = mConfiguration.getSearchHitFocusedBackgroundColor();
        style.focusTextColor = mConfiguration.getSearchHitFocusedForegroundColor();
        style.searchHighlightColor = mConfiguration.getSearchHitUnfocusedBackgroundColor();
        style.searchTextColor = mConfiguration.getSearchHitUnfocusedForegroundColor();

        // 余白部分の色には不透明な色のみ指定できる
        int configRGB = mConfiguration.getBlankSpaceColor();
        // The top byte is the alpha. 0xFF000000 passes with 255, while 0x80FFFFFF gives 128 and
        // throws.
        if (configRGB >>> 24 < 255) {
            throw new IllegalArgumentException();
        }
        style.markerColor = configRGB;

        // Defaults come first and user rules are appended after them.
        style.customStyle = DEFAULT_USER_STYLESHEET + mConfiguration.getUserStyleSheet();

        // Only SANS_SERIF and SERIF are mapped. Every other face uses FontFamily.DEFAULT.
        switch (mConfiguration.getFontFace()) {
            case SANS_SERIF:
                style.setFontFamily(FontFamily.SANS_SERIF);
                break;
            case SERIF:
                style.setFontFamily(FontFamily.SERIF);
                break;

            default:
                style.setFontFamily(FontFamily.DEFAULT);
                break;
        }

        // The footer is shown only when the header is shown and page numbers are enabled, so
        // hiding the header also hides page numbers.
        style.headerVisible = mConfiguration.getShowsHeader();
        // ヘッダーを表示しない場合は、ページ番号も表示しない
        if (mConfiguration.getShowsHeader() ) {
            style.footerVisible = mConfiguration.getShowsPageNumber();
        } else {
            style.footerVisible = false;
        }
        // ヘッダーのフォントが指定されていない場合は、標準フォントを使う
        String headerFontFamily = mConfiguration.getHeaderFontFamily();
        // An empty header family falls back to the standard font family.
        if (headerFontFamily.isEmpty()) {
            style.headerFontName = mConfiguration.getStandardFontFamily();
        } else {
            style.headerFontName = headerFontFamily;
        }

        // The header size depends on the top margin set above. See calculateHeaderTextSize.
        style.headerFontSize = calculateHeaderTextSize();

        // Vertical scrolling is enabled when pages are aligned on the vertical axis.
        mMarsView.setVerticalScroll(mConfiguration.getPageAlignmentDirection() == Axis.VERTICAL);

        // Orientation follows the view's own shape rather than the device. A square view counts as
        // portrait.
        mMarsView.setScreenOrientation(isLandscape() ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);

        // DEPEND_ON_CONTENT and any unlisted mode both show the gutter only when both pages are
        // reflowable.
        switch(mConfiguration.getGutterDisplayMode()) {
            case VISIBLE:
                mMarsView.setGutterMode(GutterMode.SHOW);
                break;
            case DEPEND_ON_CONTENT:
                mMarsView.setGutterMode(GutterMode.SHOW_IF_BOTH_REFLOWABLE);
                break;
            case INVISIBLE:
                mMarsView.setGutterMode(GutterMode.NONE);
                break;
            default:
                mMarsView.setGutterMode(GutterMode.SHOW_IF_BOTH_REFLOWABLE);
                break;
        }

        // Nothing above takes effect in the engine until this call.
        mMarsView.applyContentViewStyle();
    }

    /**
     * `assets/publus_reader` 配下の外部プレイヤーのスクリプトを読み込み、
     * {@code prefix} の後ろに付け加えた文字列を返す。
     */
    @NonNull
    private String prepareScripts(@NonNull StringBuilder prefix) {
        // Lines are re-joined with '\n' whatever the asset's original line endings were.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    getContext().getAssets().open("publus_reader/external_player.js")));
            String line;
            while ((line = reader.readLine()) != null) {
                prefix.append(line);
                prefix.append('\n');
            }
            // The prefix builder is extended in place, so the returned string is the prefix
            // followed by the script.
            return prefix.toString();
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked RuntimeException, which
            // propagates out of initMarsView.
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 外部プレイヤーの使用設定に応じて、コンテンツに注入するスクリプトを設定する。
     */
    private void setJavaScriptResources() {
        // Scripts are injected only when audio or video uses the external player. Otherwise no
        // listener or script is set.
        boolean useExternalAudioPlayer = isUsingExternalPlayer(mConfiguration.getAudioPlayerType());
        boolean useExternalVideoPlayer = isUsingExternalPlayer(mConfiguration.getVideoPlayerType());
        if (!useExternalAudioPlayer && !useExternalVideoPlayer) {
            return;
        }

        // With both media types the prefix ends in "_PUBLUS_READER.mediaTypes = ['audio',
        // 'video'];", and with audio only it ends in "['audio']".
        StringBuilder sb = new StringBuilder();
        sb.append("var _PUBLUS_READER = {};");
        sb.append("\n");
        sb.append("_PUBLUS_READER.mediaTypes = [");
        if (useExternalAudioPlayer) sb.append("'audio'");
        if (useExternalVideoPlayer) {
            if (useExternalAudioPlayer) sb.append(", ");
            sb.append("'video'");
        }
        // The array line ends with the platform line separator, while the first line uses "\n".
        sb.append("];").append(System.getProperty("line.separator"));

        sb = new StringBuilder(prepareScripts(sb));

        // The listener is registered along with the script, so messages the script posts reach
        // JavaScriptMessageListenerImpl.
        mMarsView.setJavaScriptMessageListener(mJavaScriptMessageListener);
        mMarsView.setInjectingJavaScript(sb.toString());
    }

    /**
     * EXTERNAL_ALWAYS always counts as external. DEPEND_ON_CONTENTS counts only when the book's
     * metadata asked for the external player.
     */
    private boolean isUsingExternalPlayer(@NonNull Configuration.MediaPlayerType type) {
        return  (type == Configuration.MediaPlayerType.EXTERNAL_ALWAYS) ||
                (type == Configuration.MediaPlayerType.DEPEND_ON_CONTENTS && mIsEnableMediaPlayerByMetaData);
    }

    /** 固定レイアウトの表示で適用される設定を更新する */
    private void updateCgvConfiguration() {
        // Copies fixed-layout settings into the BookView. Unlike updateMarsConfiguration, nothing
        // here throws on bad values.
        if (mCgvView == null) return;

        // The default layout is reapplied to the loaded book, and skipped when there is no pager
        // yet.
        updateDefaultLayout(mCgvView.pager != null ? mCgvView.pager.book : null);
        // SINGLE always shows single pages fitted to the centre. SINGLE_SCROLLABLE does the same
        // but fits width in landscape. Any other mode shows spreads only in landscape.
        switch(mConfiguration.getLandscapeSyntheticSpread()) {
            case SINGLE:
                mCgvView.setLayoutMode(false, BookView.ScaleType.FIT_CENTER);
                break;
            case SINGLE_SCROLLABLE:
                mCgvView.setLayoutMode(false, isLandscape() ? BookView.ScaleType.FIT_WIDTH : BookView.ScaleType.FIT_CENTER);
                break;
            default:
                mCgvView.setLayoutMode(isLandscape(), BookView.ScaleType.FIT_CENTER);
                break;
        }
        mCgvView.setVerticalScroll(mConfiguration.getPageAlignmentDirection() == Axis.VERTICAL);
        mCgvView.setPageGap(mConfiguration.getInterpageSpace());
        // 本文以外にあたるエリア（ページ間の隙間など）の色を設定する
        mCgvView.setBackgroundColor(mConfiguration.getBlankSpaceColor());
        // 本文の背景色を設定する
        mCgvView.setPageLayoutAreaBackgroundColor(mConfiguration.getBackgroundColor());
        // ノド
        mCgvView.setGutterScale(Configuration.GutterDisplayMode.VISIBLE == mConfiguration.getGutterDisplayMode() ? 1.0f : 0.0f);
        // 読み込みエラー時に表示する画像
        Bitmap loadingImage = mConfiguration.getLoadingImage();
        // Error images and the listener flag are switched together. OnErrorListenerImpl draws
        // image slot 0 only when enabled, so the two must agree.
        if (loadingImage != null) {
            mCgvView.setErrorImages(new Bitmap[] { loadingImage });
            mOnErrorListenerImpl.setErrorImageEnabled(true);
        } else {
            mCgvView.setErrorImages(null);
            mOnErrorListenerImpl.setErrorImageEnabled(false);
        }
    }

    /**
     * A null book, as when no pager exists, is skipped.
     */
    private void updateDefaultLayout(@Nullable final Book book) {
        if (book == null) return;

        switch (mConfiguration.getDefaultPageLayout()) {
            case LEFT:
                book.setDefaultLayout(SheetLayout.LEFT);
                break;
            case RIGHT:
                book.setDefaultLayout(SheetLayout.RIGHT);
                break;
            case CENTER:
                book.setDefaultLayout(SheetLayout.CENTER);
                break;
            // DEFAULT clears any default layout by passing null. Unlisted values leave the book
            // unchanged.
            case DEFAULT:
                book.setDefaultLayout(null);
                break;
            default:
                break;
        }
    }

    /**
     * 固定レイアウト表示時に、現在のページをページ変更通知リスナに通知する。
     */
    private void notifyCgvPageChanged() {
        // Builds a page-change event for the fixed layout from the engine's current and visible
        // pages. Nothing is sent while the visible list is null.
        if (mCgvView == null) return;

        int pageIndex = mCgvView.getCurrentPageIndex();
        List<Integer> indexes = mCgvView.getVisiblePageIndexes();
        if (indexes == null) {
            return;
        }
        // First and last are judged by the current index alone. With 10 pages, index 0 is first
        // and index 9 is last.
        final boolean isFirstPage = pageIndex == 0;
        final boolean isLastPage = pageIndex == mCgvView.getPageCount() - 1;
        mOnPageChangedListenerImpl.onPageChanged(pageIndex, indexes, isFirstPage, isLastPage);
    }

    /**
     * Stops scrolling, releases both compositors and the native context, drops the handle,
     * graphics context and command buffer, clears engine listeners, then removes the view.
     */
    private void destroyMarsView() {
        if (mMarsView != null) {
            MarsView marsView = mMarsView;
            marsView.stopScrolling();
            MarsCompositor compositor = marsView.compositor;
            compositor.primaryCompositor.release();
            compositor.secondaryCompositor.release();

            ViewerCore viewerCore = marsView.viewerCore;
            viewerCore.checkAlive();
            // After the native context is destroyed, the fields pointing to it are nulled.
            viewerCore.nativeDestroyContext(viewerCore.nativeHandle);
            viewerCore.nativeHandle = null;
            viewerCore.graphicsContext = null;
            viewerCore.commandBuffer = null;
            viewerCore.clearListeners();
            marsView.viewerReady = false;

            // The field is cleared last so engine callbacks fired during teardown still see the
            // view.
            removeView(mMarsView);
            mMarsView = null;
        }
    }

    /**
     * Pauses rendering, quits every worker dispatcher and drops queued work before releasing, so
     * no queued load touches released resources.
     */
    private void destroyCgvView() {
        if (mCgvView != null) {
            mCgvView.onPause();
            BookView bookView = mCgvView;
            LoadExecutor executor = bookView.workerThread;
            for (Dispatcher dispatcher : executor.dispatchers) {
                if (dispatcher != null) {
                    dispatcher.quit();
                }
            }
            executor.queue.clear();
            bookView.release();

            removeView(mCgvView);
            mCgvView = null;
        }
    }

    /**
     * Converts 0-based indices to 1-based numbers sorted ascending. An empty list gives an empty
     * array.
     */
    @NonNull
    private int[] convertPageNumbersFromIndexes(@NonNull List<Integer> indexes) {
        final int[] pageNumbers = new int[indexes.size()];
        for (int i = 0, size = indexes.size(); i < size; i++) {
            pageNumbers[i] = indexes.get(i) + 1;
        }
        Arrays.sort(pageNumbers);
        return pageNumbers;
    }

    /**
     * 指定されたページ参照をページインデックスに変換する。
     * BookViewが使用されていない場合、もしくは変換できない場合はINVALID_PAGE_NUMBERとなる
     * @param reference 変換対象のページ参照
     * @return 変換結果のインデックス
     */
    private int getPageIndexAtCgvReference(@NonNull Uri reference) {
        // Fixed-layout only. Without a BookView the result is INVALID_PAGE_NUMBER.
        if (mCgvView != null) {
            // Char-index references map directly to a page index. For example start index 4 in a
            // 10-page book gives 4, and 10 gives INVALID_PAGE_NUMBER.
            MarsView.CharIndexContainer charIndex = UriUtils.convertToCharIndexContainer(reference.toString());
            if (charIndex != null) {
                int index = charIndex.startIndex;
                return (index >= 0 && index < mCgvView.getBookPageCount()) ? index : INVALID_PAGE_NUMBER;
            } else {
                // Other references are normalised. One that cannot be normalised yields
                // INVALID_PAGE_NUMBER.
                reference = UriUtils.normalizeUri(reference);
                if (reference != null) {
                    String cfi = UriUtils.convertCgvUri(reference);
                    final BookView view = mCgvView;
                    if (cfi == null) {
                        throw new IllegalArgumentException("cfi is null");
                    }
                    BookPager pager = view.pager;
                    // Lookup is by location first. Only when that returns -1 is the same string
                    // tried as a CFI.
                    int pageIndex = pager == null ? -1 : pager.getPageIndexByLocation(cfi);
                    if (pageIndex == -1) {
                        if (cfi == null) {
                            throw new IllegalArgumentException("location is null");
                        }
                        // The result may still be -1, which callers treat as not found.
                        BookPager locationPager = mCgvView.pager;
                        pageIndex = locationPager == null ? -1 : locationPager.getPageIndexByCfi(cfi);
                    }
                    return pageIndex;
                }
            }
        }
        return INVALID_PAGE_NUMBER;
    }

    /**
     * ビューが横長かを確認する。
     *
     * @return 横幅が縦幅を超えている場合、true
     */
    private boolean isLandscape() {
        // Width strictly greater than height, so a square view is portrait.
        return getWidth() > getHeight();
    }

    /**
     * ヘッダのフォントサイズを計算する。
     * 設定値が負の場合は上余白の半分、それ以外は上余白の9割を上限とした設定値とする。
     *
     * @return ヘッダのフォントサイズ
     */
    private float calculateHeaderTextSize() {
        // With top margin 40: a negative setting gives 40 * 0.5 = 20, a setting of 50 is capped at
        // 40 * 0.9 = 36, and 30 stays 30.
        float headerTextSize = mConfiguration.getHeaderTextSize();
        float maxHeaderTextSize = mConfiguration.getMargin().top * 0.9f;
        boolean useDefaultSize = headerTextSize < 0f;
        return useDefaultSize ? mConfiguration.getMargin().top * 0.5f : Math.min(headerTextSize, maxHeaderTextSize);

    }

    /**
     * Compares the current thread's looper with the main looper. A thread without a looper also
     * fails.
     */
    private static void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("BookPageView must be invoked from the main thread.");
        }
    }

    /**
     * Lets optional callbacks be invoked without null checks at each call site.
     */
    private static <T> void accept(@Nullable ResultCallback<T> callback, @Nullable T result) {
        if (callback != null) {
            callback.accept(result);
        }
    }

    /**
     * ファイルスクランブルキーを設定する
     *
     * @param key スクランブルキー
     */
    public void setFileScrambleKey(int key) {
        // Read only when a reflowable book is opened, so changing it does not affect the book
        // already shown.
        mFileScrambleKey = key;
    }

    public int getFileScrambleKey() {
        return mFileScrambleKey;
    }

    /**
     * ファイルスクランブルリスナを設定する。
     */
    public void setFileScrambleListener(@Nullable FileScrambleListener fileScrambleListener) {
        mFileScrambleListener = fileScrambleListener;
    }

    @Nullable
    public FileScrambleListener getFileScrambleListener() {
        return mFileScrambleListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children handle the event first, and the extra handling below runs after that.
        boolean result = super.dispatchTouchEvent(event);
        // Any event with two or more pointers is copied, because the system may recycle the
        // original. OnScaleListenerImpl reads touch points from this copy.
        if (event.getPointerCount() >= 2) {
            // ピンチイベントの通知に使うタッチ座標を保持しておく
            if (mLastMultiTouchEvent != null) {
                mLastMultiTouchEvent.recycle();
                mLastMultiTouchEvent = null;
            }
            // The previous copy is recycled above, so at most one copy is held.
            mLastMultiTouchEvent = MotionEvent.obtain(event);
        }
        // 移動イベントが処理されなかった場合は、タッチ開始イベントとして送り直す
        if (!result && event.getAction() == MotionEvent.ACTION_MOVE) {
            // The copy is turned into ACTION_DOWN and dispatched so a child that ignored the move
            // receives a fresh gesture start. The copy is recycled right after.
            MotionEvent newEvent = MotionEvent.obtain(event);
            newEvent.setAction(MotionEvent.ACTION_DOWN);
            super.dispatchTouchEvent(newEvent);
            newEvent.recycle();
        }
        return result;
    }

    /**
     * 広告の配置情報を設定する。
     *
     * @param deploymentsJson 広告の配置情報のJSON文字列
     * @return 読み込みに成功した場合true
     */
    public boolean setAdvertisementDeployments(@Nullable String deploymentsJson) {
        // A new manager replaces any existing one on every call, so old deployments never carry
        // over.
        if (mAdvertisementManager != null) {
            mAdvertisementManager = null;
        }
        // The manager is created with this view before loading. If the JSON fails to load it is
        // discarded, leaving no manager and false returned.
        mAdvertisementManager = new AdvertisementManager(this);
        if (mAdvertisementManager.loadAdvertisementDeployments(deploymentsJson)) {
            return true;
        } else {
            mAdvertisementManager = null;
            return false;
        }
    }

    @NonNull
    public AdvertisementDeployment[] getAdvertisementDeployments() {
        // Returns an empty array instead of null when no deployments are loaded.
        if (mAdvertisementManager == null) {
            return new AdvertisementDeployment[0];
        } else {
            return mAdvertisementManager.getAdvertisementDeployments();
        }
    }

    /**
     * 広告のViewを提供するオブジェクトを設定する。
     *
     * @param advertisementViewProvider 広告のViewを提供するオブジェクト
     */
    public void setAdvertisementViewProvider(@Nullable AdvertisementViewProvider advertisementViewProvider) {
        mAdvertisementViewProvider = advertisementViewProvider;
    }

    @Nullable
    public AdvertisementViewProvider getAdvertisementViewProvider() {
        return mAdvertisementViewProvider;
    }

    /**
     * 広告の配置情報をBookViewで利用できる空白ページの情報に変換する。
     * 先頭前の広告 (afterPage == -2) は最初の1件のみ先頭に入れる。
     */
    @Nullable
    private BlankPageData[] convertToCgvBlankPageData(@Nullable AdvertisementDeployment[] advertisementDeployments) {
        // A null input yields null, which the BookView receives as its blank-page data.
        if (advertisementDeployments == null) {
            return null;
        }

        ArrayList<BlankPageData> list = new ArrayList<>();
        boolean existsFirstBlank = false;
        for (AdvertisementDeployment deployment : advertisementDeployments) {
            // Positions above -2 shift down by one. For example afterPage 5 becomes 4 and
            // afterPage 0 becomes -1.
            if (deployment.afterPage > -2) {
                list.add(new BlankPageData("advertisement-" + deployment.id, deployment.afterPage - 1));
            } else if (deployment.afterPage == -2 && !existsFirstBlank) {
                // A deployment at exactly -2 is inserted at the front, and any further ones at -2
                // are ignored. Deployments below -2 produce no page at all.
                list.add(0, new BlankPageData("advertisement-" + deployment.id, -2));
                existsFirstBlank = true;
            }
        }

        return list.toArray(new BlankPageData[0]);
    }

    /**
     * ハイライト表示する文字列範囲をセットする。すでにセットされている場合は置き換える。
     * JSONとして不正な場合は何もしない。
     *
     * @param src 文字列範囲を記述したJSON文字列
     */
    public void setTextHighlightData(@NonNull String src) {
        // The set is replaced only after parsing succeeds. On a parse error the previous
        // highlights stay.
        try {
            JSONArray array = new JSONArray(src);
            mTextHighlightSet = new TextHighlightSet(array);
        } catch (JSONException e) {
            // 不正なデータは無視する
        }
    }

    /**
     * ハイライトのデータを文字列化する。
     *
     * @return JSON文字列
     */
    @NonNull
    public String getTextHighlightData() {
        // Serialises the current set, including texts filled in by addTextHighlights.
        return mTextHighlightSet.toString();
    }

    /**
     * 指定したハイライトを追加する。
     *
     * @param highlights 追加するハイライト
     * @param callback 処理完了後に呼ばれるコールバック。引数が true の場合は全て成功。
     */
    public void addTextHighlights(@NonNull final TextHighlight[] highlights,
                                  @Nullable final ResultCallback<Boolean> callback) {
        // Without a reflowable book, highlights cannot be added and the callback receives false.
        if (mMarsView == null) {
            if (callback != null) {
                callback.accept(false);
            }
            return;
        }

        // The arrays are shared by all callbacks. Each slot is filled by its own request, and
        // count[0] tracks how many have answered.
        final String[] texts = new String[highlights.length];
        final int[] count = {0};
        final boolean[] error = {false};
        for (int i = 0; i < highlights.length; i++) {
            Uri uri = Uri.parse("#" + highlights[i].range);
            final int idx = i;
            // Each range is fetched as "#" plus the range. A failed fetch stores an empty text and
            // marks the batch as failed.
            requestTextForRange(uri, new ResultCallback<String>() {
                @Override
                public void accept(@Nullable String item) {
                    if (item != null) {
                        texts[idx] = item;
                    } else {
                        texts[idx] = "";
                        error[0] = true;
                    }
                    // The highlights are stored only after the last fetch returns, in their
                    // original order with their texts. The callback gets true only if every fetch
                    // succeeded.
                    count[0]++;
                    if (count[0] == highlights.length) {
                        // すべてのテキストを取得してからハイライトを登録する
                        for (int i = 0; i < highlights.length; i++) {
                            mTextHighlightSet.addHighlight(highlights[i], texts[i]);
                        }
                        if (callback != null) {
                            callback.accept(!error[0]);
                        }
                    }
                }
            });
        }
        // Markers are sent to the engine at once, before the text fetches complete.
        ArrayList<Marker> markers = convertMarkers(Arrays.asList(highlights));
        mMarsView.setMarkers(markers);
    }


    /**
     * 指定IDのハイライトの削除を行う。
     *
     * @param ids ハイライトのID群
     * @param callback 処理完了後に呼ばれるコールバック。引数が true の場合は全て成功。
     */
    public void removeTextHighlights(@NonNull final String[] ids,
                                     @Nullable final ResultCallback<Boolean> callback) {
        // Without a reflowable book, removal is reported as success.
        if (mMarsView == null) {
            if (callback != null) {
                callback.accept(true);
            }
            return;
        }

        // A null id makes the result false, but the other ids are still removed.
        boolean result = true;
        for (String id : ids) {
            if (id == null) {
                result = false;
            } else {
                // Each id is removed from the stored set and sent to the engine as its own
                // command.
                mTextHighlightSet.removeHighlight(id);
                MarsView marsView = mMarsView;
                ViewerCore viewerCore = marsView.viewerCore;
                viewerCore.checkAlive();
                int position = viewerCore.commandBuffer.position();
                while (true) {
                    try {
                        viewerCore.commandBuffer.put((byte) 41);
                        ViewerCore.putString(viewerCore.commandBuffer, id);
                    } catch (BufferOverflowException e) {
                        viewerCore.expandCommandBuffer(position);
                        continue;
                    }
                    marsView.viewerCore.executeCommands();
                    break;
                }
            }
        }
        if (callback != null) {
            callback.accept(result);
        }
    }

    /**
     * 指定した文字列の検索を開始する。
     * ハイライトを解除するには{@link BookPageView#endSearch()}を用いる。
     *
     * @param query 検索対象の文字列
     * @param limit 検索件数の上限 (未使用)
     * @param options {@link SearchOption}の指定
     * @param callback 検索終了時に呼び出される
     */
    public void startSearch( @NonNull String query,
                             int limit,
                             @NonNull Set<SearchOption> options,
                             @NonNull final ResultCallback<SearchResult> callback) {
        // Any earlier search is cleared first. Pending start or focus callbacks receive ERROR
        // before the new callback is registered.
        if (mMarsView != null) {
            mMarsView.clearSearch();
            clearSearchListeners();

            setStartSearchCallback(callback);

            MarsView marsView = mMarsView;
            // Case sensitivity is the inverse of IGNORE_CASE, and wrapping is on only with WRAP.
            // limit is not passed to the engine.
            boolean caseSensitive = !options.contains(SearchOption.IGNORE_CASE);
            boolean wrapSearchOption = options.contains(SearchOption.WRAP);
            if (query == null) {
                throw new NullPointerException();
            }

            // Scrolling is stopped before the search begins. The result arrives through
            // SearchStateListener.onSearchFinished.
            marsView.stopScrolling();
            marsView.viewerCore.startSearch(query, caseSensitive, wrapSearchOption);
            marsView.viewerCore.executeCommands();
        } else {
            // Without a reflowable book, ERROR with page 0 is reported at once.
            callback.accept(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * 次の検索結果へ移動する。
     *
     * @param callback 見つかった場合、見つからなかった場合のそれぞれで呼び出される
     */
    public void searchNext(@NonNull ResultCallback<SearchResult> callback) {
        if (mMarsView != null) {
            // The one-shot listener is registered before the command runs, so the focus change it
            // triggers is not missed. searchPrevious does the same.
            addSearchFocusChangeListener(callback);
            MarsView marsView = mMarsView;
            marsView.stopScrolling();
            ViewerCore viewerCore = marsView.viewerCore;
            viewerCore.checkAlive();
            int position = viewerCore.commandBuffer.position();
            while (true) {
                try {
                    viewerCore.commandBuffer.put((byte) 32);
                } catch (BufferOverflowException e) {
                    viewerCore.expandCommandBuffer(position);
                    continue;
                }
                marsView.viewerCore.executeCommands();
                return;
            }
        } else {
            callback.accept(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * 前の検索結果へ移動する。
     *
     * @param callback 見つかった場合、見つからなかった場合のそれぞれで呼び出される
     */
    public void searchPrevious(@NonNull ResultCallback<SearchResult> callback) {
        if (mMarsView != null) {
            addSearchFocusChangeListener(callback);
            MarsView marsView = mMarsView;
            marsView.stopScrolling();
            ViewerCore viewerCore = marsView.viewerCore;
            viewerCore.checkAlive();
            int position = viewerCore.commandBuffer.position();
            while (true) {
                try {
                    viewerCore.commandBuffer.put((byte) 31);
                } catch (BufferOverflowException e) {
                    viewerCore.expandCommandBuffer(position);
                    continue;
                }
                marsView.viewerCore.executeCommands();
                return;
            }
        } else {
            callback.accept(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * 検索を終了する。
     */
    public void endSearch() {
        // Clears engine highlights and reports ERROR to any callbacks still waiting.
        if (mMarsView != null) {
            mMarsView.clearSearch();
            clearSearchListeners();
        }
    }

    /**
     * 待機中の検索コールバックにエラーを通知し、すべて解除する。
     */
    private void clearSearchListeners() {
        // Passing null makes setSearchCallback report ERROR to a pending start callback.
        mSearchStateListener.setSearchCallback(null);
        // 通知中にリストが変更されても影響しないよう、コピーしてからクリアする
        List<SearchFocusChangeListener> tempList = new ArrayList<>(mSearchFocusChangeListenerList);
        mSearchFocusChangeListenerList.clear();
        for (SearchFocusChangeListener listener : tempList) {
            listener.notifyFocusChangeError();
        }
    }


    /** 動画をカスタムビューにて再生する */
    public void playWithCustomView(@NonNull Uri uri) {
        // Does nothing without a proxy, which exists only for reflowable books.
        if (mVideoViewProxy != null) {
            mVideoViewProxy.play(uri.toString());
        }
    }

    /**
     * メディアプレイヤーで再生するための絶対URIを取得する。
     *
     * @param mediaSrc 音声や動画のURI
     * @return 絶対URI。取得できない場合はnull
     */
    @Nullable
    public Uri getUriForMediaPlayer(@NonNull Uri mediaSrc) {
        if (mVideoViewProxy == null) {
            return null;
        }
        // The media source is resolved against the book by the proxy. A source that cannot be
        // resolved gives null.
        URI uri = mVideoViewProxy.getAbsolutizedUri(mediaSrc.toString());
        if (uri == null) {
            return null;
        }
        return Uri.parse(uri.toString());
    }

    /**
     * The callback is stored only while a reflowable book is open. startSearch checks that before
     * calling.
     */
    private void setStartSearchCallback(@NonNull ResultCallback<SearchResult> callback) {
        if (mMarsView == null) {
            return;
        }

        mSearchStateListener.setSearchCallback(callback);
    }

    private void addSearchFocusChangeListener(@NonNull ResultCallback<SearchResult> callback) {
        if (mMarsView == null) {
            return;
        }
        SearchFocusChangeListener viewerListener
                = new SearchFocusChangeListener(callback);
        // The listener is kept in the list so clearSearchListeners can reach it, and it is also
        // registered with the engine so it hears search events.
        mSearchFocusChangeListenerList.add(viewerListener);
        mMarsView.addViewerStateListener(viewerListener);
    }

    private Drawable getDefaultHorizontalScrollIndicator() {
        // The drawable is wrapped with fade timings of 300 ms in, 3000 ms visible and 1000 ms out,
        // the same as the vertical indicator.
        Drawable indicatorA = getResources().getDrawable(R.drawable.viewer_scroll_h_a);

        return new FadeInFadeOutDrawable(indicatorA, 0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
    }

    private Drawable getDefaultVerticalScrollIndicator() {
        Drawable indicatorA = getResources().getDrawable(R.drawable.viewer_scroll_v_a);

        return new FadeInFadeOutDrawable(indicatorA, 0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
    }

    /**
     * ファイルのダウンロード完了時に、該当するページを再読み込みする。
     *
     * @param path ダウンロードが完了したファイルのパス
     */
    public void onDownloadFinished(@NonNull String path) {
        // Fixed-layout only. Reflowable books ignore downloads.
        if (mCgvView == null) return;

        BookView view = mCgvView;
        BookPager pager = view.pager;
        if (pager != null) {
            // While sizes are still loading, the view is only rescrolled to the current page.
            if (pager.isSizeLoading()) {
                pager.scrollToCurrentPage();
            } else {
                final String fileUrl = path;
                // A sheet is released when either of its two page slots matches the path, and in
                // scroll mode it is rebuilt right away.
                for (Sheet sheet : pager.sheets) {
                    if (BookPager.matchesPage(sheet.getPageItem(0), fileUrl) || BookPager.matchesPage(sheet.getPageItem(1), fileUrl)) {
                        sheet.release();
                        if (pager.view.isScrollMode()) {
                            pager.updateSheet(sheet, true);
                        }
                    }
                }
            }

            // A redraw is requested in both cases.
            view.requestRender();
        }
    }

    /**
     * 外部プレイヤーイベントリスナを設定する。
     *
     * @param listener 外部プレイヤーイベントリスナ (外部プレイヤー経由のAV制御のみ提供)
     */
    public void setExternalMediaPlayerListener(@Nullable ExternalMediaPlayerListener listener) {
        // Messages reach this listener only when scripts were injected because the external player
        // is in use.
        mExternalMediaPlayerListener = listener;
    }

    @Nullable
    public ExternalMediaPlayerListener getExternalMediaPlayerListener() {
        return mExternalMediaPlayerListener;
    }

    /**
     * 常にnullを返す。
     */
    @Nullable
    public LinkAreaHighlightViewProvider getLinkAreaHighlightViewProvider() {
        return null;
    }

    /**
     * 何もしない。
     */
    public void setLinkAreaHighlightViewProvider(@Nullable LinkAreaHighlightViewProvider provider) {
    }

    @Nullable
    public ContentMessageListener getMessageListener() {
        return null;
    }

    /**
     * 何もしない。
     */
    public void postMessage(String message) {
    }

    public void setMessageListener(@Nullable ContentMessageListener listener) {
    }

    /**
     * Each cache update from the engine is encoded and becomes what getCacheData returns.
     */
    class PageCountsCacheChangeListenerImpl implements PageCountsCacheChangeListener {

        private PageCountsCacheChangeListenerImpl() {}

        @Override
        public void onCacheChanged(@NonNull PageCountCache[] cacheList) {
            mCacheForCurrentBook = CacheEncoder.encode(cacheList);
        }
    }

    /** MarsViewの解析開始・終了を通知する */
    class OnAnalysisListenerImpl implements MarsView.OnAnalysisListener {

        private OnAnalysisListenerImpl() {}

        @Override
        public void onAnalysisStarted(boolean relayout) {
            // Analysis start is relayed through the notifier, which drops repeats while analysis
            // is already running.
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(relayout);
        }

        @Override
        public void onAnalysisFinished(boolean success) {
            // A failed analysis destroys the book before the finish notification. The notifier's
            // state is not reset by destroy, so the failure is still reported once.
            if (!success) {
                // 解析に失敗した場合は破棄する
                destroy();
            }
            mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(success);
        }
    }

    /**
     * Keeps start and finish notifications paired: start is sent only when not analysing, and
     * finish only when analysing. This matters because openBook, requestAnalysis and both engines
     * raise them.
     */
    class OnAnalysisListenerNotifier {
        /**
         * Reset by init when a book is opened, not by destroy.
         */
        private boolean mIsAnalyzing = false;

        private OnAnalysisListenerNotifier() {}

        private void init() {
            mIsAnalyzing = false;
        }

        /** 解析中でなければ解析開始を通知する */
        private void notifyOnAnalysisStartedIfNeeded(boolean relayout) {
            // A second start while analysing is ignored, so only the first relayout flag reaches
            // the listener.
            if (!mIsAnalyzing) {
                mIsAnalyzing = true;
                if (mAnalysisListener != null) {
                    mAnalysisListener.onAnalysisStarted(relayout);
                }
            }
        }

        /** 解析中であれば解析終了を通知し、予約された処理を実行する */
        private void notifyOnAnalysisFinishedIfNeeded(boolean success) {
            // Queued work runs only once, at the first finish after a start, and after the
            // listener has been told.
            if (mIsAnalyzing) {
                mIsAnalyzing = false;
                if (mAnalysisListener != null) {
                    mAnalysisListener.onAnalysisFinished(success);
                }

                if (!mReservationsAfterAnalyzing.isEmpty()) {
                    // The queue is copied and cleared before running, so work queued during a run
                    // waits for the next analysis.
                    ArrayList<Runnable> copied = new ArrayList<>(mReservationsAfterAnalyzing);
                    mReservationsAfterAnalyzing.clear();
                    for (Runnable reservation : copied) {
                        reservation.run();
                    }
                }
            }
        }

        private boolean isAnalyzing() {
            return mIsAnalyzing;
        }
    }

    /** BookViewの表示段階に応じて解析開始・終了を通知する */
    class ViewerStageChangeListenerImpl implements BookView.ViewerStageChangeListener {

        private ViewerStageChangeListenerImpl() {}

        @Override
        public void onStageChanged(@NonNull BookView.ViewerStage stage) {
            if (mCgvView == null) return;

            // LAYOUT starts analysis without relayout, ARRANGING changes nothing, and READY
            // finishes it successfully and then reports the current page.
            switch (stage) {
                case LAYOUT:
                    mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(false);
                    return;
                case ARRANGING:
                    return;
                case READY:
                    mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(true);
                    notifyCgvPageChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * MarsViewのエラーをViewerErrorListenerに通知する
     */
    class ViewerErrorListenerImpl implements jp.welvimex.android.mars.core.ViewerErrorListener {

        private ViewerErrorListenerImpl() {}

        @Override
        public void onError(@NonNull jp.welvimex.android.mars.core.ViewerError error) {
            if (mViewerErrorListener == null) {
                return;
            }

            // The engine error is mapped to this view's error type and wrapped together with the
            // original.
            ViewerError.ErrorType type = ViewerError.ErrorType.valueOf(error);
            ViewerError viewerError = new ViewerError(type, error);
            mViewerErrorListener.onError(viewerError);
        }
    }

    /**
     * BookViewの読み込みエラー時にエラー画像を表示する
     */
    class OnErrorListenerImpl implements BookView.OnErrorListener {
        /**
         * Set by updateCgvConfiguration to match whether an error image was supplied.
         */
        private boolean mErrorImageEnabled;

        private OnErrorListenerImpl() {}

        @Override
        public void onError(@NonNull CgvError error, int pageIndex) {
            if (mCgvView == null) return;

            // Only load errors are handled, and only when an error image exists. The page then
            // shows image slot 0.
            if (error instanceof LoadError) {
                if (mErrorImageEnabled) {
                    mCgvView.setErrorImage(pageIndex, 0);
                }
            }
        }

        void setErrorImageEnabled(boolean enabled) {
            mErrorImageEnabled = enabled;
        }
    }

    /**
     * ページ変更通知リスナの呼び出しを行う。
     */
    class OnPageChangedListenerImpl implements BookView.OnPageChangedListener, MarsView.OnPageChangedListener {

        /** 前回ページ変更を通知したときのページ */
        private int mOldPageIndex;
        /**
         * The sorted 1-based page numbers from the last notification. Repeat suppression is
         * applied only in the list-based overload.
         */
        private int[] mOldPageIndexes;
        /** 前回ページ変更を通知した時刻 */
        private long mOldCurrentTime;

        private OnPageChangedListenerImpl() {
            clearAll();
        }

        @Override
        public void onPageChanged(int pageIndex, int leftPageIndex, int rightPageIndex,
                                  boolean isFirstPage, boolean isLastPage) {
            // The spread-based overload notifies on every call, with no duplicate check.
            final long currentTime = System.currentTimeMillis();
            if (mPageChangeListener != null) {
                PageChangeListener.PageChangeEvent event = new PageChangeListener.PageChangeEvent(
                        getNotificationOldPageIndex(),
                        pageIndex != INVALID_PAGE_NUMBER ? pageIndex + 1 : INVALID_PAGE_NUMBER,
                        getNotificationStayTime(currentTime),
                        isFirstPage, isLastPage, false);
                mPageChangeListener.onPageChanged(event);
            }
            // The new page and time become the baseline for the next event's old page and stay
            // time.
            mOldPageIndex = pageIndex;
            mOldCurrentTime = currentTime;
        }

        @Override
        public void onPageChanged(int pageIndex, @NonNull List<Integer> pageIndexes,
                                  boolean isFirstPage, boolean isLastPage) {
            // Visible pages are compared as sorted 1-based numbers. The event is skipped when both
            // the current index and that list are unchanged.
            int[] indexes = convertPageNumbersFromIndexes(pageIndexes);
            // 表示中のページが変わっていない場合は通知しない
            if (pageIndex == mOldPageIndex && Arrays.equals(mOldPageIndexes, indexes)) {
                return;
            }

            // For example, a previous notification at 1000 ms and this one at 4500 ms give a stay
            // time of 3500.
            final long currentTime = System.currentTimeMillis();
            if (mPageChangeListener != null) {
                PageChangeListener.PageChangeEvent event = new PageChangeListener.PageChangeEvent(
                        getNotificationOldPageIndex(),
                        pageIndex + 1,
                        getNotificationStayTime(currentTime), isFirstPage, isLastPage, false);
                mPageChangeListener.onPageChanged(event);
            }
            mOldPageIndex = pageIndex;
            mOldPageIndexes = indexes;
            mOldCurrentTime = currentTime;
        }

        @Override
        public void onMoveToBeforeFirstPage(@NonNull BookView.ProgressionDirection progressionDirection ,
                                            boolean isLeftEnd) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onStartOfBook(isLeftEnd);
            }
        }

        @Override
        public void onMoveToAfterLastPage(@NonNull BookView.ProgressionDirection progressionDirection ,
                                          boolean isRightEnd) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onEndOfBook(isRightEnd);
            }
        }

        /**
         * Called on construction and by destroy, so the first event of a new book reports old page
         * and stay time as not yet known.
         */
        void clearAll() {
            mOldPageIndex = INVALID_PAGE_NUMBER;
            mOldPageIndexes = null;
            mOldCurrentTime = -1L;
        }

        /** 前回のページ番号 (1始まり)。未通知の場合はINVALID_PAGE_NUMBER */
        int getNotificationOldPageIndex() {
            // Stored indices are 0-based. For example 4 is reported as page 5.
            if (mOldPageIndex != INVALID_PAGE_NUMBER) {
                return mOldPageIndex + 1;
            }
            return INVALID_PAGE_NUMBER;
        }

        /** 前回の通知からの経過時間 (ミリ秒)。未通知の場合は-1 */
        int getNotificationStayTime(long currentTime) {
            // The elapsed time is narrowed to int. -1 marks that nothing has been notified yet.
            if (mOldCurrentTime != -1L) {
                return (int)(currentTime - mOldCurrentTime);
            }
            return -1;
        }
    }

    /**
     * 先頭・末尾到達通知を行う。
     */
    class OnRequestMovingBlockListenerImpl implements MarsView.OnRequestMovingBlockListener {

        private OnRequestMovingBlockListenerImpl() {}

        /**
         * Reflowable boundary requests go to the same end-of-book listener as the fixed-layout
         * edge events.
         */
        @Override
        public void onRequestLeadingBlock(boolean blockIsLeftTerminal) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onStartOfBook(blockIsLeftTerminal);
            }
        }

        @Override
        public void onRequestTrailingBlock(boolean blockIsRightTerminal) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onEndOfBook(blockIsRightTerminal);
            }
        }
    }


    /**
     * 固定レイアウト表示時のタップ関連のイベントリスナ通知を行う。
     */
    class TapEventListenerImpl implements BookView.TapEventListener {

        private TapEventListenerImpl() {}

        @Override
        public void onSingleTapConfirmed(@NonNull MotionEvent motionEvent) {
            if (mTapEventListener == null) return;

            mTapEventListener.onSingleTap(convertTapEvent(motionEvent.getX(), motionEvent.getY()));
        }

        @Override
        public void onLongPress(@NonNull MotionEvent motionEvent) {
            if (mTapEventListener == null) return;

            TapEventListener.TapEvent tapEvent = new TapEventListener.TapEvent(
                motionEvent.getX(),
                motionEvent.getY(),
                TapEventListener.TargetType.NONE);
            mTapEventListener.onLongPress(tapEvent);
        }

        @Override
        public void onDoubleTap(@NonNull MotionEvent motionEvent) {
            if (mTapEventListener == null) return;

            mTapEventListener.onDoubleTap(convertTapEvent(motionEvent.getX(), motionEvent.getY()));
        }

        /**
         * Link hits take priority. Only when no link is found is the tap checked for an image.
         * Taps on nothing report NONE with no URI.
         */
        @NonNull
        private TapEventListener.TapEvent convertTapEvent(final float x, final float y) {
            TapEventListener.TargetType targetType = TapEventListener.TargetType.NONE;

            ClickableMap.HitTestResult result = null;
            // リンクの検出を優先する。
            if (mCgvView != null) {
                BookPager pager = mCgvView.pager;
                if (pager != null) {
                    // Only sheet slot 1 is hit-tested for links.
                    Sheet sheet = pager.sheets[1];
                    int pageIndex = sheet.getPageAt(x, y);
                    // The link map is consulted only when the tapped page index is valid and the
                    // sheet's page image for that index is null.
                    if (pageIndex != -1 && sheet.getPageImage(pageIndex) == null) {
                        SheetItem item = pager.getSheetItem(pageIndex);
                        if (item != null) {
                            ClickableMap map = item.item.getClickableMap();
                            if (map != null) {
                                // タップ位置をページ内の座標に変換する
                                PointF point = null;
                                if (sheet.allPagesLoaded) {
                                    for (Page page : sheet.pages) {
                                        if (page.hasIndex(pageIndex)) {
                                            // The tap is mapped into page coordinates by removing
                                            // the layer offset and dividing by zoom times scale.
                                            // With x = 300, layer x = 100, zoom 2 and scale 1,
                                            // that gives 100.
                                            float scale = page.getZoom(false) * page.scale;
                                            float m = (x - page.layer.position.x) / scale;
                                            float n = (y - page.layer.position.y) / scale;
                                            point = new PointF(m, n);
                                            break;
                                        }
                                    }
                                }

                                // No point is found unless all pages of the sheet are loaded, so
                                // taps on a loading sheet are not hit-tested.
                                if (point != null) {
                                    result = map.hitTest(point);
                                }
                            }
                        }
                    }
                }

            }

            Uri uri = null;
            if (result != null) {
                // リンクがタップされた場合
                if (result.name != null) {
                    // A named hit is an internal link and takes precedence over a hit URI, which
                    // becomes an external link.
                    targetType = TapEventListener.TargetType.INTERNAL_LINK;
                    uri = Uri.parse(result.name);
                } else if (result.uri != null) {
                    targetType = TapEventListener.TargetType.EXTERNAL_LINK;
                    uri = result.uri;
                }
            } else {
                // イメージがタップされた場合
                BookView.PageStatus status = null;
                if (mCgvView != null) {
                    BookPager pager = mCgvView.pager;
                    if (pager != null) {
                        status = pager.getPageStatusAt(x, y);
                    }
                }
                // The tap counts as an image only when the page status under it has imageType -1,
                // and its key becomes the URI.
                if (status != null && status.imageType == -1) {
                    targetType = TapEventListener.TargetType.IMAGE;
                    uri = Uri.parse(status.key);
                }
            }

            return new TapEventListener.TapEvent(x, y, targetType, false, uri, null);
        }
    }

    class OnCgvPageManipulationCompleteListenerImpl implements BookView.PageManipulationCompleteListener {

        private OnCgvPageManipulationCompleteListenerImpl() {}

        @Override
        public void onScrollComplete(@NonNull List<BookView.PageStatus> statusList) {
            if (mScrollListener == null) return;
            mScrollListener.onPageScrolled(convertToPageAreas(statusList));
        }

        @Override
        public void onZoomComplete(@NonNull List<BookView.PageStatus> statusList) {
            if (mScaleListener == null) return;
            mScaleListener.onScaleChanged(convertToPageAreas(statusList));
        }

        /**
         * Page indices become 1-based numbers with a copy of each unzoomed rectangle, sorted by
         * page number.
         */
        private PageArea[] convertToPageAreas(List<BookView.PageStatus> statusList) {
            PageArea[] pageAreas = new PageArea[statusList.size()];
            for (int i = 0; i < statusList.size(); i++) {
                BookView.PageStatus status = statusList.get(i);
                PageArea pageArea = new PageArea(status.index + 1, new RectF(status.unzoomedBounds));
                pageAreas[i] = pageArea;
            }
            Arrays.sort(pageAreas, PAGEAREA_COMPARATOR);
            return pageAreas;
        }
    }

    class OnMarsPageManipulationCompleteListenerImpl implements MarsView.PageManipulationCompleteListener {

        private OnMarsPageManipulationCompleteListenerImpl() {}

        @Override
        public void onScrollComplete(@NonNull List<MarsView.PageStatus> statusList) {
            if (mScrollListener == null) return;
            mScrollListener.onPageScrolled(convertToPageAreas(statusList));
        }

        @Override
        public void onZoomComplete(@NonNull List<MarsView.PageStatus> statusList) {
            if (mScaleListener == null) return;
            mScaleListener.onScaleChanged(convertToPageAreas(statusList));
        }

        @NonNull
        private PageArea[] convertToPageAreas(@NonNull List<MarsView.PageStatus> statusList) {
            PageArea[] pageAreas = new PageArea[statusList.size()];
            for (int i = 0; i < statusList.size(); i++) {
                MarsView.PageStatus status = statusList.get(i);
                // Same conversion for reflowable pages, taking the displayed area instead.
                PageArea pageArea = new PageArea(status.pageIndex + 1, new RectF(status.displayedArea));
                pageAreas[i] = pageArea;
            }
            Arrays.sort(pageAreas, PAGEAREA_COMPARATOR);
            return pageAreas;
        }
    }

    /**
     * 広告ページの表示状態が変わった時に広告のビューを更新する
     */
    class OnDrawingAreaChangedListenerImpl implements BookView.OnDrawingAreaChangedListener {

        private OnDrawingAreaChangedListenerImpl() {}

        @Override
        public void onDrawingAreaChanged(@NonNull final List<BookView.PageStatus> statuses) {
            // The update is posted to the main looper, so ad views are changed on the UI thread
            // whichever thread reported the change.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateAdvertisementPages(statuses);
                }
            });
        }

        /**
         * 表示中のページの情報を広告マネージャに渡す。表示中のページが無い場合は広告のビューをすべて取り除く。
         *
         * @param statusList BookView内で管理しているページの状態のリスト
         */
        private void updateAdvertisementPages(@NonNull List<BookView.PageStatus> statusList) {
            // Nothing is updated unless a fixed-layout book, a deployment manager and a view
            // provider all exist.
            if (mCgvView == null || mAdvertisementManager == null || mAdvertisementViewProvider == null) {
                return;
            }

            List<BookView.PageStatus> invisibleRemovedList = new ArrayList<>();
            for (BookView.PageStatus pageStatus : statusList) {
                // Only statuses flagged empty, the blank pages reserved for ads, are passed on.
                // With none in the list, all ad views are removed.
                if (pageStatus.empty){
                    // 画面に表示されているもののみリストに入れる
                    invisibleRemovedList.add(pageStatus);
                }
            }
            if (invisibleRemovedList.size() == 0) {
                mAdvertisementManager.removeAllAdvertisementViews();
                return;
            }

            mAdvertisementManager.updateAdvertisementPages(mAdvertisementViewProvider, invisibleRemovedList);
        }
    }

    /**
     * コンテンツのJavaScriptからのメッセージを外部プレイヤーイベントとして通知する
     */
    class JavaScriptMessageListenerImpl implements MarsView.JavaScriptMessageListener {

        private JavaScriptMessageListenerImpl() {}

        @Override
        public void onReceivedJavaScriptMessage(int sourceId, @NonNull String message) {
            parseExternalMediaPlayerMessage(sourceId, message);
        }

        private void parseExternalMediaPlayerMessage(int sourceId, @NonNull String message) {
            // Messages are ignored without a listener. Malformed JSON or a missing field is
            // swallowed by the catch below.
            if (mExternalMediaPlayerListener == null) {
                return;
            }
            try {
                JSONObject object = new JSONObject(message);
                String type = object.getString("type");
                // The play id sent to the listener joins the source id and the script's id, for
                // example source 3 and playId "7" give "3-7". completedMediaPlay parses that same
                // form.
                String playId = sourceId + "-" + object.getString("playId");
                switch (type) {
                    case "play": {
                        // The first "/" of the source path is removed, so a path of /OEBPS/a.mp3
                        // becomes OEBPS/a.mp3.
                        String path = Uri.parse(object.getString("src")).getPath().replaceFirst("/", "");
                        mExternalMediaPlayerListener.onMediaPlay(playId, Uri.parse(path));
                        break;
                    }
                    case "pause": {
                        String path = Uri.parse(object.getString("src")).getPath().replaceFirst("/", "");
                        mExternalMediaPlayerListener.onMediaPause(playId, Uri.parse(path));
                        break;
                    }
                    // The time is read as a double and narrowed to float. Unknown message types
                    // are ignored.
                    case "setCurrentTime": {
                        float time = (float) object.getDouble("time");
                        mExternalMediaPlayerListener.onMediaSetCurrentTime(playId, time);
                        break;
                    }
                    default:
                        break;
                }
            } catch (JSONException e) {
                // 不正なメッセージは無視する
            }
        }
    }

    static class PageAreaComparator implements Comparator<PageArea> {

        private PageAreaComparator() {}

        @Override
        public int compare(PageArea lhs, PageArea rhs) {
            // Orders page areas by ascending page number.
            return lhs.getPageNumber() - rhs.getPageNumber();
        }
    }

    class GestureListenerImpl extends GestureDetector.SimpleOnGestureListener {

        private GestureListenerImpl() {}

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mMarsView == null) {
                return false;
            }

            // Taps go to the engine, which reports what was hit through the callback. Only results
            // of the matching tap type reach mTapEventListener.
            mMarsView.dispatchTap(MarsView.TapEventListener.TapType.SINGLE_TAP, e,
                    new MarsView.TapEventListener() {
                        @Override
                        public void onTap(@NonNull MarsView.TapEventListener.TapEvent tapEvent) {
                            if (mTapEventListener == null
                                    || tapEvent.type != MarsView.TapEventListener.TapType.SINGLE_TAP) {
                                return;
                            }

                            TapEventListener.TapEvent event = convertTapEvent(tapEvent);
                            mTapEventListener.onSingleTap(event);
                        }
                    });
            // Returning true claims the tap even though the listener is called later.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mMarsView == null) {
                return false;
            }

            mMarsView.dispatchTap(MarsView.TapEventListener.TapType.DOUBLE_TAP, e,
                    new MarsView.TapEventListener() {
                        @Override
                        public void onTap(@NonNull MarsView.TapEventListener.TapEvent tapEvent) {
                            if (mTapEventListener == null
                                    || tapEvent.type != MarsView.TapEventListener.TapType.DOUBLE_TAP) {
                                return;
                            }

                            TapEventListener.TapEvent event = convertTapEvent(tapEvent);
                            mTapEventListener.onDoubleTap(event);
                        }
                    });
            return true;
        }

        /**
         * Long presses are reported directly with the raw coordinates and no target, without
         * asking the engine.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (mTapEventListener == null) return;

            TapEventListener.TapEvent result = new TapEventListener.TapEvent(
                    e.getX(),
                    e.getY(),
                    TapEventListener.TargetType.NONE);

            mTapEventListener.onLongPress(result);
        }

        @NonNull
        private TapEventListener.TapEvent convertTapEvent(@NonNull MarsView.TapEventListener.TapEvent e) {
            // Maps engine targets to public ones. MARKER becomes HIGHLIGHT, and UNKNOWN becomes
            // NONE. An unlisted target throws IllegalArgumentException.
            float x = e.x;
            float y = e.y;
            TapEventListener.TargetType targetType;
            boolean internal;
            switch (e.targetType) {
                case NONE:
                    targetType = TapEventListener.TargetType.NONE;
                    // The internal flag is copied from fromUserTap only for NONE. Every other
                    // target reports false.
                    internal = e.fromUserTap;
                    break;
                case MARKER:
                    targetType = TapEventListener.TargetType.HIGHLIGHT;
                    internal = false;
                    break;
                case IMAGE:
                    targetType = TapEventListener.TargetType.IMAGE;
                    internal = false;
                    break;
                case VIDEO:
                    targetType = TapEventListener.TargetType.VIDEO;
                    internal = false;
                    break;
                case INTERNAL_LINK:
                    targetType = TapEventListener.TargetType.INTERNAL_LINK;
                    internal = false;
                    break;
                case EXTERNAL_LINK:
                    targetType = TapEventListener.TargetType.EXTERNAL_LINK;
                    internal = false;
                    break;
                case UNKNOWN:
                    targetType = TapEventListener.TargetType.NONE;
                    internal = false;
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            Uri uri = null;
            String markerId = null;
            // URI and marker id are passed on only for a real target, so NONE and UNKNOWN taps
            // carry neither.
            if (targetType != TapEventListener.TargetType.NONE) {
                uri = e.uri;
                markerId = e.markerId;
            }

            return new TapEventListener.TapEvent(x, y, targetType, internal, uri, markerId);
        }
    }

    class TouchEventWithSelectingListenerImpl implements MarsView.TouchEventWithSelectingListener {

        private TouchEventWithSelectingListenerImpl() {}

        @Override
        public boolean onTouchEventWithSelecting(@NonNull PointF point, int action) {
            // ハンドルのドラッグ中でもタッチ開始でもない場合、または選択範囲が無い場合は処理しない
            if (!mIsDraggingStartHandle && !mIsDraggingEndHandle && action != MotionEvent.ACTION_DOWN
                    || mStartSelectionParameters == null
                    || mEndSelectionParameters == null) {
                return false;
            }

            // Only ACTION_DOWN and ACTION_MOVE are consumed. Any other action ends the drag and
            // returns false.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The handle rectangles are refreshed from the current parameters before
                    // hit-testing, so the drag starts from the handles as drawn.
                    mStartSelectionPosition.set(mStartSelectionParameters.getCharacterPosition());
                    mEndSelectionPosition.set(mEndSelectionParameters.getCharacterPosition());

                    // タッチ位置がどちらのハンドル上にあるかを判定する
                    mIsDraggingStartHandle =
                            mStartSelectionHandle != null
                                    && mStartSelectionHandle.hitTest(point, mStartSelectionParameters);
                    mIsDraggingEndHandle =
                            mEndSelectionHandle != null
                                    && mEndSelectionHandle.hitTest(point, mEndSelectionParameters);

                    // The dragged end follows the finger, and the other end is pinned to the
                    // centre of its character rectangle. A touch that hits neither handle is not
                    // consumed.
                    if (mIsDraggingStartHandle || mIsDraggingEndHandle) {
                        // ドラッグするハンドル側の端をタッチ位置に、反対側の端を現在の位置にする
                        if (mIsDraggingStartHandle) {
                            mStartSelectionPoint.set(point);
                            mEndSelectionPoint.set(
                                    mEndSelectionPosition.centerX(),
                                    mEndSelectionPosition.centerY());
                        } else {
                            mStartSelectionPoint.set(
                                    mStartSelectionPosition.centerX(),
                                    mStartSelectionPosition.centerY());
                            mEndSelectionPoint.set(point);
                        }
                    } else {
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Each move resends the whole selection, the moving end at the finger and the
                    // other end fixed, and records the new point.
                    if (mIsDraggingStartHandle) {
                        mMarsView.setSelection(point, mEndSelectionPoint);
                        mStartSelectionPoint.set(point);
                    } else {
                        mMarsView.setSelection(mStartSelectionPoint, point);
                        mEndSelectionPoint.set(point);
                    }
                    break;

                default:
                    // Both drag flags are cleared together, so the next gesture must hit a handle
                    // again on ACTION_DOWN.
                    mIsDraggingStartHandle = mIsDraggingEndHandle = false;
                    return false;
            }
            return true;
        }
    }

    /**
     * One instance type serves both engines, and draw events are forwarded only when a draw
     * listener is set.
     */
    class OnDrawListenerImpl implements BookView.OnDrawListener, MarsView.OnDrawListener {

        private OnDrawListenerImpl() {}

        @Override
        public void onPageDrawFinished() {
            if (mDrawListener != null) {
                mDrawListener.onPageDrawFinished();
            }
        }

        @Override
        public void onPageDrawMiss() {
            if (mDrawListener != null) {
                mDrawListener.onPageDrawMiss();
            }
        }
    }

    /**
     * The provider field is read on each call, so a provider set after the book opened is still
     * used. Without a provider, both methods return null.
     */
    class DefaultVideoPosterProviderImpl implements MarsView.DefaultVideoPosterProvider {

        private DefaultVideoPosterProviderImpl() {}

        @Override
        @Nullable
        public InputStream getDefaultVideoPosterStream() {
            VideoPosterProvider provider = mDefaultVideoPosterProvider;
            return provider == null ? null : provider.getVideoPosterStream();
        }

        @Nullable
        @Override
        public String getDefaultVideoPosterMimeType() {
            VideoPosterProvider provider = mDefaultVideoPosterProvider;
            return provider == null ? null : provider.getVideoPosterMimeType();
        }
    }

    /**
     * 選択イベントに応じて選択ハンドルを描画し、SelectionListenerに通知する
     */
    class SelectionEventListenerImpl implements MarsView.SelectionEventListener{

        private SelectionEventListenerImpl() {}

        @Override
        public void onSelectionStarted() {
            if (mSelectionListener != null) {
                mSelectionListener.onSelectionStarted();
            }
        }

        @Override
        public void onSelectionChanged(@NonNull MarsView.SelectionBoundsParams params) {
            // With reversed set, the start rectangle is taken as the start. Otherwise the two
            // rectangles are swapped.
            if (params.reversed) {
                mStartSelectionPosition.set(params.startRect);
                mEndSelectionPosition.set(params.endRect);
            } else {
                mStartSelectionPosition.set(params.endRect);
                mEndSelectionPosition.set(params.startRect);
            }

            // 選択範囲がある場合のみハンドルを描画する
            if (!params.startRect.equals(params.endRect)) {
                // New parameter objects wrap the shared rectangles.
                // TouchEventWithSelectingListenerImpl uses them to hit-test handles.
                mStartSelectionParameters = new SelectionHandleParameters(mStartSelectionPosition);
                mEndSelectionParameters = new SelectionHandleParameters(mEndSelectionPosition);
                mSelectionHandleView.drawHandle(
                        mStartSelectionHandle,
                        mStartSelectionParameters,
                        mEndSelectionHandle,
                        mEndSelectionParameters);
            } else {
                mSelectionHandleView.clearHandle();
            }

            if (mSelectionListener != null) {
                mSelectionListener.onSelectionChanged();
            }
        }

        @Override
        public void onSelectionFinished(@NonNull String range) {
            if (mSelectionListener != null) {
                // A finished selection without a range, such as a single point, is reported as
                // null.
                mSelectionListener.onSelectionFinished(!CfiParser.hasRange(range) ? null : range);
            }

            // Handles are cleared and parameters dropped, which also disables handle dragging
            // until the next selection.
            mSelectionHandleView.clearHandle();
            mStartSelectionParameters = null;
            mEndSelectionParameters = null;
        }
    }

    class OnAccessScrollListenerImpl implements BookView.OnAccessScrollListener {

        private OnAccessScrollListenerImpl() {}

        @Override
        public void onPageShown(@NonNull String sheetId, boolean beforeScrollable, boolean afterScrollable) {
            // Both engines feed the same sheet status into the scroll indicator.
            mScrollIndicatorView.setSheetStatus(sheetId, beforeScrollable, afterScrollable);
        }
    }

    class PageScrollableStateListenerImpl implements MarsView.PageScrollableStateListener {

        private PageScrollableStateListenerImpl() {}

        @Override
        public void onPageScrollableStateChanged(@NonNull String sheetId, boolean beforeScrollable, boolean afterScrollable) {
            mScrollIndicatorView.setSheetStatus(sheetId, beforeScrollable, afterScrollable);
        }
    }

    class OnScaleListenerImpl implements BookView.PinchGestureListener, MarsView.PinchGestureListener {

        private OnScaleListenerImpl() {}

        @Override
        public void onPinchBegin(float scaleFactor) {
            // Begin and end events are sent only when a multi-touch copy exists, and they carry
            // its touch points. onPinch always sends null points.
            if (mScaleListener == null || mLastMultiTouchEvent == null) return;

            mScaleListener.onPinchBegin(new ScaleListener.PinchEvent(scaleFactor, createTouchPoints(mLastMultiTouchEvent)));
        }

        @Override
        public void onPinch(float scaleFactor) {
            if (mScaleListener == null) return;

            mScaleListener.onPinch(new ScaleListener.PinchEvent(scaleFactor, null));
        }

        @Override
        public void onPinchEnd(float scaleFactor) {
            if (mScaleListener == null || mLastMultiTouchEvent == null) return;

            mScaleListener.onPinchEnd(new ScaleListener.PinchEvent(scaleFactor, createTouchPoints(mLastMultiTouchEvent)));
        }

        @NonNull
        private PointF[] createTouchPoints(@NonNull MotionEvent e) {
            // One point per pointer of the saved event, in pointer order.
            PointF[] points = new PointF[e.getPointerCount()];
            for (int i = 0; i < e.getPointerCount(); i++) {
                points[i] = new PointF(e.getX(i), e.getY(i));
            }
            return points;
        }
    }

    class NavErrorHandlerImpl implements NavErrorHandler {

        private NavErrorHandlerImpl() {}

        /**
         * Every navigation-document error callback returns true, the same answer for each kind of
         * problem.
         */
        @Override
        public boolean onNamelessItemExists() {
            return true;
        }

        @Override
        public boolean onEmptyItemExists() {
            return true;
        }

        @Override
        public boolean onTocNotFound() {
            return true;
        }

        @Override
        public boolean onNoListAfterHeading() {
            return true;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists() {
            return true;
        }

        @Override
        public boolean onUnrecognizedChildElement() {
            return true;
        }

        @Override
        public boolean onUnexpectedXhtmlNamespace() {
            return true;
        }

        @Override
        public boolean onAElementWithoutHrefExists() {
            return true;
        }
    }

    class OpfErrorHandlerImpl implements OpfErrorHandler {

        private OpfErrorHandlerImpl() {}

        /**
         * Every package-document error callback returns true, the same answer for each kind of
         * problem.
         */
        @Override
        public boolean onUniqueIdentifierNotFound() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotSpecified() {
            return true;
        }

        @Override
        public boolean onItemResourceNotFound() {
            return true;
        }

        @Override
        public boolean onItemMediaTypeNotSpecified() {
            return true;
        }

        @Override
        public boolean onItemrefToNonExistentItem() {
            return true;
        }

        @Override
        public boolean onInvalidMetadataViewportValue() {
            return true;
        }
    }

    /**
     * 検索終了時にstartSearchのコールバックへ結果を通知する
     */
    class SearchStateListener extends SimpleViewerStateListener {
        /**
         * The one pending startSearch callback. It is cleared before being invoked, so each
         * callback fires at most once.
         */
        ResultCallback<SearchResult> mCallback;

        private SearchStateListener() {}

        @Override
        public void onSearchFinished() {
            if (mMarsView == null) {
                return;
            }
            // The status follows the match count: a positive count is FOUND, 0 is NOT_FOUND, and a
            // negative count is ERROR. The page is always INVALID_PAGE_NUMBER.
            if (mCallback != null) {
                ResultCallback<SearchResult> tmpCallback = mCallback;
                mCallback = null;
                int highlightCount = mMarsView.viewerCore.getSearchMatchCount();
                if (highlightCount > 0) {
                    tmpCallback.accept(
                            new SearchResult(SearchResult.Status.FOUND, INVALID_PAGE_NUMBER));
                } else if (highlightCount == 0) {
                    tmpCallback.accept(
                            new SearchResult(SearchResult.Status.NOT_FOUND, INVALID_PAGE_NUMBER));
                } else {
                    tmpCallback.accept(
                            new SearchResult(SearchResult.Status.ERROR, INVALID_PAGE_NUMBER));
                }
            }
        }

        void setSearchCallback(@Nullable ResultCallback<SearchResult> callback) {
            // A callback still pending is sent ERROR before being replaced, so no caller is left
            // waiting.
            notifySearchErrorIfNeeded();
            mCallback = callback;
        }

        /** 待機中のコールバックがあればエラーを通知する */
        private void notifySearchErrorIfNeeded() {
            if (mCallback == null) {
                return;
            }
            ResultCallback<SearchResult> tmpCallback = mCallback;
            mCallback = null;
            tmpCallback.accept(
                    new SearchResult(SearchResult.Status.ERROR, INVALID_PAGE_NUMBER));
        }
    }

    /**
     * searchNext/searchPreviousの結果を一度だけ通知するリスナ。
     * 通知後は自身を登録解除する。
     */
    class SearchFocusChangeListener extends SimpleViewerStateListener {

        /**
         * One instance serves one searchNext or searchPrevious call.
         */
        final ResultCallback<SearchResult> mCallback;

        SearchFocusChangeListener(@NonNull ResultCallback<SearchResult> callback) {
            mCallback = callback;
        }


        @Override
        public void onSearchFinished() {
            sendSearchResult();
        }


        @Override
        public void onChangeSearchMatchFocus() {
            sendSearchResult();
        }


        @Override
        public void onSearchReachedToEnd() {
            if (mMarsView == null) {
                return;
            }

            // Reaching the end detaches the listener and reports NOT_FOUND.
            mSearchFocusChangeListenerList.remove(this);
            mMarsView.removeViewerStateListener(this);
            mCallback.accept(new SearchResult(SearchResult.Status.NOT_FOUND, INVALID_PAGE_NUMBER));
        }


        private void sendSearchResult() {
            if (mMarsView == null) {
                return;
            }

            // The listener detaches itself before answering, so it responds to only one event.
            mSearchFocusChangeListenerList.remove(this);
            mMarsView.removeViewerStateListener(this);
            int highlightCount = mMarsView.viewerCore.getSearchMatchCount();
            if (highlightCount > 0) {
                // フォーカス中の検索結果のページ番号を返す
                int focusHighlightPage = INVALID_PAGE_NUMBER;
                // A focus page index of -1 stays INVALID_PAGE_NUMBER, and any other index is
                // reported as 1-based.
                if (mMarsView.viewerCore.getSearchFocusPageIndex() != -1) {
                    focusHighlightPage = mMarsView.viewerCore.getSearchFocusPageIndex() + 1;
                }
                mCallback.accept(new SearchResult(SearchResult.Status.FOUND, focusHighlightPage));
            } else if (highlightCount == 0) {
                mCallback.accept(new SearchResult(SearchResult.Status.NOT_FOUND, INVALID_PAGE_NUMBER));
            } else {
                mCallback.accept(new SearchResult(SearchResult.Status.ERROR, INVALID_PAGE_NUMBER));
            }
        }


        void notifyFocusChangeError() {
            if (mMarsView == null) {
                return;
            }
            // Removed only from the engine here, because clearSearchListeners has already emptied
            // the list before calling.
            mMarsView.removeViewerStateListener(this);
            mCallback.accept(new SearchResult(SearchResult.Status.ERROR, INVALID_PAGE_NUMBER));
        }
    }

    /**
     * ページ参照からページ番号を非同期に取得する。
     * リクエストごとにIDを振り、MarsViewからの通知時に対応するコールバックを呼ぶ。
     */
    class PageNumberConverter extends SimpleViewerStateListener {
        /**
         * The engine sends this page index for a reference that cannot be resolved. It is answered
         * as UNDETERMINED.
         */
        private static final int INVALID_URI_ERROR = -2;
        /**
         * Its value -1 equals INVALID_PAGE_NUMBER, so callers see the same "not found" value
         * either way.
         */
        private static final int UNDETERMINED = -1;

        /** idとcallbackの組を格納する配列 */
        private final SparseArray<ResultCallback<Integer>> mCallbackArray
                = new SparseArray<>();

        /**
         * Request ids start at 0 and increase by one per request. init resets them to 0 when a
         * book is destroyed.
         */
        private int mId = 0;

        private PageNumberConverter() {}

        /** 待機中のすべてのコールバックにUNDETERMINEDを通知してクリアする */
        private void init() {
            // Callers still waiting when the book closes get UNDETERMINED.
            mId = 0;

            if (mCallbackArray.size() == 0) {
                return;
            }

            // 通知中に配列が変更されても影響しないよう、コピーしてからクリアする
            SparseArray<ResultCallback<Integer>> tmpArray = mCallbackArray.clone();
            mCallbackArray.clear();
            for (int i = 0; i < tmpArray.size(); i++) {
                ResultCallback<Integer> callback = tmpArray.valueAt(i);
                callback.accept(UNDETERMINED);
            }

        }

        private void request(@NonNull final Uri reference,
                             @NonNull final ResultCallback<Integer> callback) {
            // Without a reflowable book, or with an unparsable reference, UNDETERMINED is returned
            // at once and no id is used.
            if (mMarsView == null) {
                callback.accept(UNDETERMINED);
                return;
            }

            PageReference pageReference;
            try {
                pageReference = PageReference.newMarsReference(reference);
            } catch (ViewerError e) {
                callback.accept(UNDETERMINED);
                return;
            }
            // The id is reserved and the callback stored before the request is sent. The engine
            // later quotes this id in onUpdateNavigationPoint.
            final int id = mId++;
            mCallbackArray.put(id, callback);
            // MarsViewの準備ができていない場合は、準備後に実行するよう登録する
            switch (pageReference.getUriType()) {
                case CFI: {
                    MarsView view = mMarsView;
                    String cfi = pageReference.getReference();
                    // While viewerReady is false the request is queued instead of being sent now.
                    view.requestPageNumberAtCfi(id, cfi);
                    return;
                }
                case ACS_POSITION: {
                    MarsView view = mMarsView;
                    String acsPosition = pageReference.getReference();
                    view.requestPageNumberAtAcsPosition(id, acsPosition);
                    return;
                }
                case CHAR_INDEX: {
                    MarsView view = mMarsView;
                    int spineIndex = pageReference.getSpineIndex();
                    int charCount = pageReference.getCharCount();
                    view.requestPageNumberAtCharIndex(id, spineIndex, charCount);
                    return;
                }
                case URI: {
                    MarsView view = mMarsView;
                    String relativeUri = pageReference.getReference();
                    view.requestPageNumberAtUri(id, relativeUri);
                    return;
                }
                default:
                    // For an unsupported reference type, the reserved id is released and
                    // UNDETERMINED is returned.
                    mCallbackArray.remove(id);
                    callback.accept(UNDETERMINED);
                    return;
            }
        }

        @Override
        public void onUpdateNavigationPoint(int id, int pageIndex) {
            // ページが未確定の場合は次の通知を待つ
            if (mMarsView == null
                    || pageIndex == UNDETERMINED) {
                return;
            }
            // An id without a stored callback, for example one cleared by init, is ignored.
            ResultCallback<Integer> callback = mCallbackArray.get(id);
            if (callback == null) {
                return;
            }
            // The callback is removed before it is answered, so each request is answered once.
            mCallbackArray.remove(id);

            // For an unresolvable reference, the id is also dropped from the engine's pending
            // requests.
            if (pageIndex == INVALID_URI_ERROR) {
                mMarsView.viewerCore.navigationRequests.remove(Integer.valueOf(id));
                callback.accept(UNDETERMINED);
            } else {
                final ViewerCore viewerCore = mMarsView.viewerCore;
                // The id must still be registered in navigationRequests. An id that is missing there throws
                // IllegalStateException.
                if (!viewerCore.navigationRequests.containsKey(id)) {
                    throw new IllegalStateException();
                }
                viewerCore.navigationRequests.remove(Integer.valueOf(id));

                // A command with the id is written to the engine's buffer, then the callback
                // receives the 1-based page. For example index 11 is reported as page 12.
                int offset = viewerCore.commandBuffer.position();
                while (true) {
                    try {
                        viewerCore.commandBuffer.put((byte) 28);
                        viewerCore.commandBuffer.putInt(id);
                    } catch (BufferOverflowException e) {
                        viewerCore.expandCommandBuffer(offset);
                        continue;
                    }
                    callback.accept(pageIndex + 1);
                    return;
                }
            }
        }
    }
}
