package jp.welvimex.android.mars.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jp.welvimex.android.mars.core.android.widget.OverScroller;
import jp.welvimex.android.mars.core.selection.SelectionBounds;
import jp.welvimex.android.mars.core.selection.SelectionHandleDirection;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;
import jp.welvimex.android.mars.core.util.MarsLog;
import jp.welvimex.android.mars.core.util.Size;

/**
 * Each instance builds its own ViewerCore, MarsCompositor, MarsScroller and CurlController in the
 * constructor, and all of them are handed the same core. The tap, block-request and state-listener
 * dispatches check that they run on the main looper and throw IllegalStateException otherwise.
 */
public class MarsView extends SurfaceView {

    /**
     * Callbacks for handling page manipulation events.
     */
    public interface PageManipulationCompleteListener {
        /**
         * Called when page scrolling is complete.
         *
         * @param pageStatuses Information about the pages displayed.
         */
        void onScrollComplete(@NonNull List<PageStatus> pageStatuses);

        /**
         * Called when zooming is complete.
         *
         * @param pageStatuses Information about the pages displayed.
         */
        void onZoomComplete(@NonNull List<PageStatus> pageStatuses);
    }

    /**
     * Callbacks for pinch gestures, each receiving the current scale.
     */
    public interface PinchGestureListener {
        /**
         * Receives the fit scale captured before the pinch changes anything; it is not called when
         * onScaleBegin declines the gesture.
         */
        void onPinchBegin(float scale);

        /**
         * Called only after a clamped scale that differs from the current one has been applied,
         * with the resulting fit scale.
         */
        void onPinch(float scale);

        /**
         * Called from onScaleEnd right after the page manipulation notifier has had its chance to
         * report the zoom.
         */
        void onPinchEnd(float scale);
    }

    /**
     * Listener for messages sent from JavaScript.
     */
    public interface JavaScriptMessageListener {
        /**
         * The id is the error code given to the core feedback callback onErrorWithCode, and the
         * argument is forwarded unchanged.
         */
        void onReceivedJavaScriptMessage(int id, @NonNull String argument);
    }

    /**
     * Called when the page scrollable status changes.
     *
     * @see #setPageScrollableStateListener
     */
    public interface PageScrollableStateListener {
        /**
         * Fired from onReceiveReadingPositionId only when the reported page CFI differs from the
         * stored one; each flag is true when the center spread, fitted at scale 1, is larger than
         * the view on that axis.
         */
        void onPageScrollableStateChanged(@NonNull String focusingCfi,
                                          boolean verticallyScrollable,
                                          boolean horizontallyScrollable);
    }

    /**
     * Receiver for possible empty text.
     */
    public interface TextReceiveListener {
        /**
         * Called when text has been taken properly.
         *
         * @param multiPageText Text displayed on two pages.
         */
        void onGotText(@NonNull String multiPageText);

        /**
         * Called when text cannot be taken.
         */
        void onFailGettingText();
    }

    /**
     * Callback for handling tap events.
     */
    public interface TapEventListener {
        /**
         * Tap type enumeration.
         */
        enum TapType {
            /** Single tap. */
            SINGLE_TAP,

            /** Double tap. */
            DOUBLE_TAP
        }

        /**
         * Tap target type enumeration.
         */
        enum TargetType {
            /** Not a target. */
            NONE,

            /** Marker. */
            MARKER,

            /** Image. */
            IMAGE,

            /** Video. */
            VIDEO,

            /** Internal link. */
            INTERNAL_LINK,

            /** External link. */
            EXTERNAL_LINK,

            /** Unknown target. */
            UNKNOWN
        }

        /**
         * Tap event class.
         */
        class TapEvent {
            /**
             * Type of tap.
             */
            public final TapType type;

            /**
             * The x-coordinate of the tap.
             */
            public final float x;

            /**
             * The y-coordinate of the tap.
             */
            public final float y;

            /**
             * Flag reported with the tap; always {@code true} for link, media and marker targets.
             */
            public final boolean fromUserTap;

            /**
             * Tap target type.
             */
            public final TargetType targetType;

            /**
             * The target URI,
             * or {@code null} if the target type does not refer to a URI.
             */
            public final Uri uri;

            /**
             * The marker ID,
             * or {@code null} if the target type is not a marker.
             */
            public final String markerId;

            /**
             * Used for taps with no link or marker target: fromUserTap carries the core's success
             * flag, and both uri and markerId stay null.
             */
            TapEvent(@NonNull TapType type,
                     float x,
                     float y,
                     boolean fromUserTap,
                     @NonNull TargetType targetType) {
                this(type, x, y, fromUserTap, targetType, null, null);
            }

            /**
             * Used for link and media targets: fromUserTap is fixed to true and markerId stays
             * null.
             */
            TapEvent(@NonNull TapType type,
                     float x,
                     float y,
                     @NonNull TargetType targetType,
                     @NonNull Uri uri) {
                this(type, x, y, true, targetType, uri, null);
            }

            /**
             * Used for marker targets: fromUserTap is fixed to true and uri stays null.
             */
            TapEvent(@NonNull TapType type,
                     float x,
                     float y,
                     @NonNull TargetType targetType,
                     @NonNull String markerId) {
                this(type, x, y, true, targetType, null, markerId);
            }

            private TapEvent(@NonNull TapType type,
                             float x,
                             float y,
                             boolean fromUserTap,
                             @NonNull TargetType targetType,
                             @Nullable Uri uri,
                             @Nullable String markerId) {
                this.type = type;
                this.x = x;
                this.y = y;
                this.fromUserTap = fromUserTap;
                this.targetType = targetType;
                this.uri = uri;
                this.markerId = markerId;
            }
        }

        /**
         * Called when a tap event occurs.
         *
         * @param event Tap event.
         */
        void onTap(@NonNull TapEvent event);
    }

    /**
     * The listener that listens to the gesture with selection.
     *
     * @see #setTouchEventWithSelectingListener
     */
    public interface TouchEventWithSelectingListener {
        /**
         * Called when a touch screen motion event with selection occurs.
         *
         * @param focusedPoint A point which is focused (x, y)
         * @param action       The action code of the event.
         * @see MotionEvent#getAction
         */
        boolean onTouchEventWithSelecting(@NonNull PointF focusedPoint, int action);
    }

    /**
     * Callback for text selection events.
     *
     * @see #setSelectionEventListener
     */
    public interface SelectionEventListener {
        /**
         * Called when the selection bounds have changed.
         *
         * @param boundsParams Parameters for region of selection.
         */
        void onSelectionChanged(@NonNull SelectionBoundsParams boundsParams);

        /**
         * Called when the selection has started.
         */
        void onSelectionStarted();

        /**
         * Called when the selection has ended.
         *
         * @param selectedText Text of selection
         */
        void onSelectionFinished(@NonNull String selectedText);
    }

    /**
     * Callbacks for drawing.
     *
     * @see #setOnDrawListener
     */
    public interface OnDrawListener {
        /**
         * Called on the UI thread when the page has been drawn.
         */
        void onPageDrawFinished();

        /**
         * Called on the UI thread when the page could not be drawn.
         */
        void onPageDrawMiss();
    }

    /**
     * Callbacks for page layout state.
     *
     * @see #setOnAnalysisListener
     */
    public interface OnAnalysisListener {
        /**
         * Root structure is being analyzed.
         * <p>
         * Called on the UI thread.
         *
         * @param isFirstLayout Whether an initial layout.
         */
        void onAnalysisStarted(boolean isFirstLayout);

        /**
         * When root structure has been analyzed.
         * <p>
         * Called on the UI thread.
         *
         * @param success Whether analyzed successfully.
         */
        void onAnalysisFinished(boolean success);
    }

    /**
     * Callbacks for page exchange.
     *
     * @see #setOnRequestMovingBlockListener
     */
    public interface OnRequestMovingBlockListener {
        /**
         * Some action requires to move the leading block.
         * <p>
         * Called on the UI thread.
         */
        void onRequestLeadingBlock(boolean byTransition);

        /**
         * Some action requires to move the trailing block.
         * <p>
         * Called on the UI thread.
         */
        void onRequestTrailingBlock(boolean byTransition);
    }

    /**
     * Callbacks for page layout changes.
     *
     * @see #setOnPageChangedListener
     */
    public interface OnPageChangedListener {
        /**
         * currentPage comes straight from the core, while firstPage and secondPage are normalized
         * so any negative index arrives as -1; the two flags are the negations of isLeadingEnd and
         * isTrailingEnd.
         */
        void onPageChanged(int currentPage, int firstPage, int secondPage,
                           boolean hasPreviousBlock,
                           boolean hasNextBlock);
    }

    /**
     * The class represents the positional relation between a screen and a page.
     */
    public static class PageStatus {
        /**
         * Index of the page.
         */
        public final int pageIndex;

        /**
         * The rectangle of the page fitted to the screen.
         */
        private final RectF drawingArea;

        /**
         * Rectangles indicating the percentage of the page against the screen.
         */
        public final RectF displayedArea;

        /**
         * Converts the page rectangle, given in view pixels, into its visible part expressed as
         * percentages of the page itself. For a view 1080 wide and a drawing area from left -200
         * to right 1300, w is 1500, l is 200 and r is 1500 - 220 = 1280, so displayedArea runs
         * horizontally from 13.3 to 85.3. A page lying fully inside the view gives 0 to 100 on
         * both axes.
         */
        PageStatus(int pageIndex, int width, int height, @NonNull RectF drawingArea) {
            this.pageIndex = pageIndex;
            this.drawingArea = drawingArea;

            float w = drawingArea.width();
            float h = drawingArea.height();
            // l and t measure how far the page overhangs the left and top view edges; a page that
            // starts inside the view contributes 0.
            float l = drawingArea.left < 0 ? -drawingArea.left : 0;
            float t = drawingArea.top < 0 ? -drawingArea.top : 0;
            // r and b are the page-relative positions of the right and bottom view edges, reduced
            // by any overhang beyond width or height.
            float r = drawingArea.right > width
                ? w - (drawingArea.right - width)
                : w;
            float b = drawingArea.bottom > height
                ? h - (drawingArea.bottom - height)
                : h;

            // The divisions are done in float, so a drawing area of zero width or height yields
            // NaN or infinite percentages instead of an exception.
            displayedArea = new RectF(l / w * 100, t / h * 100, r / w * 100, b / h * 100);
        }

        @NonNull
        @Override
        public String toString() {
            return "PageStatus("
                + "pageIndex=" + pageIndex
                + ", drawingArea=" + drawingArea
                + ", displayedArea=" + displayedArea
                + ")";
        }
    }

    /**
     * Provider for video poster images of broken videos.
     *
     * @see #setDefaultVideoPosterProvider
     */
    public interface DefaultVideoPosterProvider {
        /**
         * Stream for video poster images.
         *
         * @return InputStream for video poster images,
         *         or null if poster images isn't available.
         */
        @Nullable
        InputStream getDefaultVideoPosterStream();

        /**
         * MIME type for video poster images.
         *
         * @return Mime type,
         *         or null if mime type isn't known.
         */
        @Nullable
        String getDefaultVideoPosterMimeType();
    }

    /**
     * An object that contains the parameters of
     * the selection region.
     *
     * @see SelectionEventListener#onSelectionChanged
     */
    public static class SelectionBoundsParams {
        @NonNull
        public final Rect startRect;
        @NonNull
        public final Rect endRect;

        @NonNull
        public final SelectionHandleDirection startDirection;
        @NonNull
        public final SelectionHandleDirection endDirection;

        /**
         * Passed through from the core's selection range, or from the previous bounds when
         * onScrollEnded rescales them.
         */
        public final boolean reversed;

        SelectionBoundsParams(@NonNull Rect startRect,
                              @NonNull Rect endRect,
                              @NonNull SelectionHandleDirection startDirection,
                              @NonNull SelectionHandleDirection endDirection,
                              boolean reversed) {
            this.startRect = startRect;
            this.endRect = endRect;
            this.startDirection = startDirection;
            this.endDirection = endDirection;
            this.reversed = reversed;
        }
    }

    /**
     * MarsView pushes these style values to the core only when applyContentViewStyle runs, which
     * also happens once at the end of the constructor. Changing a field alone has no visible
     * effect until that call.
     */
    public static class ContentViewStyle {
        public boolean contentStroke;
        public int pageSpacing;
        /**
         * Package-private with no setter in this class; its default 0 is passed to setFontScale as
         * is.
         */
        int fontScale;
        public String customStyle;
        public boolean headerVisible;
        public boolean footerVisible;
        /**
         * The header font size and font name also serve the footer when applyContentViewStyle
         * builds PageHeaderSettings.
         */
        public float headerFontSize;
        public String headerFontName;

        /**
         * Code outside the package can change it only through setFontFamily, which rejects null.
         */
        FontFamily fontFamily = FontFamily.DEFAULT;
        /**
         * The default -1 is handed to setLineHeight unchanged; this class attaches no meaning or
         * check to it.
         */
        public float lineHeight = -1;
        /**
         * ContentColor fields go to the core through setColor, while the plain int colors below
         * are packed ARGB values sent through setColorValue.
         */
        public ContentColor textColor = ContentColor.NONE;
        public ContentColor backgroundColor = ContentColor.NONE;
        public ContentColor accentColor = ContentColor.NONE;
        public ContentColor highlightColor = ContentColor.NONE;
        public int markerColor = Color.argb(255, 255, 255, 255);
        public int selectionColor = Color.argb(255, 30, 144, 255);
        public int selectionHandleColor = Color.argb(255, 255, 255, 255);
        /**
         * The four margins are sent together through setMargins in the order top, bottom, left,
         * right.
         */
        public int marginTop = 24;
        public int marginBottom = 24;
        public int marginLeft = 10;
        public int marginRight = 10;
        public int searchTextColor = Color.argb(255, 255, 255, 255);
        public int searchHighlightColor = Color.argb(255, 255, 255, 0);
        public int focusTextColor = Color.argb(255, 255, 255, 255);
        public int focusHighlightColor = Color.argb(255, 255, 255, 0);
        /**
         * Passed to setTextZoom unchanged.
         */
        public int textZoom = 20;


        /**
         * Package-private, so only code in this package can create a style; MarsView creates one
         * and exposes it as contentViewStyle.
         */
        ContentViewStyle() {
        }

        public final void setFontFamily(@NonNull FontFamily fontFamily) throws NullPointerException {
            if (fontFamily == null) {
                throw new NullPointerException();
            }
            this.fontFamily = fontFamily;
        }
    }

    /**
     * Initial reference to an opened book.
     */
    public static class InitialReference {
        /**
         * Reference type enumeration.
         */
        public enum Type {
            /** Unspecified. */
            UNSPECIFIED,

            /** CFI. */
            CFI,

            /** ACS position. */
            ACS_POSITION,

            /** Character index. */
            CHAR_INDEX,

            /** CSS selector. */
            CSS_SELECTOR
        }

        /**
         * type decides which field carries the position: value for CFI and ACS_POSITION, charIndex
         * for CHAR_INDEX, and none for UNSPECIFIED.
         */
        Type type;
        private String value;
        CharIndexContainer charIndex;
        CssSelectorContainer cssSelector;

        /**
         * Throws NullPointerException for references that carry no string, which for the factories
         * below are the UNSPECIFIED and CHAR_INDEX ones.
         */
        @NonNull
        public final String getValue() {
            if (value != null) {
                return value;
            } else {
                throw new NullPointerException();
            }
        }

        /**
         * Checks that the payload fits the type: UNSPECIFIED must have neither value nor
         * charIndex, CFI and ACS_POSITION need a value, CHAR_INDEX needs a charIndex, and
         * CSS_SELECTOR or any other type is rejected with IllegalArgumentException. The
         * constructor leaves cssSelector null.
         */
        private InitialReference(@NonNull Type type,
                                 @Nullable String value,
                                 @Nullable CharIndexContainer charIndex) {
            switch (type) {
                case UNSPECIFIED:
                    if (value != null || charIndex != null) {
                        throw new IllegalArgumentException();
                    }
                    break;
                case CFI:
                case ACS_POSITION:
                    if (value == null) {
                        throw new IllegalArgumentException();
                    }
                    break;
                case CHAR_INDEX:
                    if (charIndex == null) {
                        throw new IllegalArgumentException();
                    }
                    break;
                case CSS_SELECTOR:
                    throw new IllegalArgumentException();
                default:
                    throw new IllegalArgumentException();
            }

            this.type = type;
            this.value = value;
            this.charIndex = charIndex;
            cssSelector = null;
        }

        /**
         * Returns an initial reference without a specified position.
         *
         * @return An initial reference.
         */
        @NonNull
        public static InitialReference createUnspecified() {
            return new InitialReference(Type.UNSPECIFIED, null, null);
        }

        /**
         * Returns an initial reference that opens the book at the page specified in the CFI.
         *
         * @param cfi CFI to open the book.
         * @return An initial reference.
         */
        @NonNull
        public static InitialReference createCfi(@NonNull String cfi) {
            return new InitialReference(Type.CFI, cfi, null);
        }

        /**
         * Returns an initial reference that opens the book at the page specified in the ACS position.
         *
         * @param acsPosition ACS position to open the book.
         * @return An initial reference.
         */
        @NonNull
        public static InitialReference createAcsPosition(@NonNull String acsPosition) {
            return new InitialReference(Type.ACS_POSITION, acsPosition, null);
        }

        /**
         * Returns an initial reference that opens the book at the page at the character index.
         *
         * @param charIndex Character index to open the book.
         * @return An initial reference.
         */
        @NonNull
        public static InitialReference createCharIndex(@NonNull CharIndexContainer charIndex) {
            return new InitialReference(Type.CHAR_INDEX, null, charIndex);
        }
    }

    /**
     * Container for character indices.
     *
     * @see InitialReference#createCharIndex
     * @see CssSelectorContainer
     */
    public static class CharIndexContainer {
        public final int startIndex;
        public final int endIndex;

        /**
         * Both indices are stored as given, with no ordering or range check here;
         * applyInitialReference passes them to the core in the order start, end.
         */
        public CharIndexContainer(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
    }

    /**
     * Pairs a page index with a CSS selector. applyInitialReference hands both to
     * setInitialReferenceCssSelector, and the core reports a reading position in this form through
     * onReceiveReadingPositionId.
     */
    public static class CssSelectorContainer {
        final int pageIndex;
        final String selector;

        public CssSelectorContainer(int pageIndex, @NonNull String selector) {
            this.pageIndex = pageIndex;
            this.selector = selector;
        }
    }

    /**
     * Holds the single tap that has been sent to the core and is waiting for feedback;
     * pendingTapParams refers to it until one of the InternalFeedbackListener callbacks answers
     * the tap and clears it.
     */
    static class TapParams {
        final TapEventListener.TapType type;
        final float x;
        final float y;
        final float toolSize;
        final TapEventListener listener;

        /**
         * Set by the feedback callback that answers the tap; while it is false, executeTap refuses
         * new taps.
         */
        boolean handled;

        TapParams(@NonNull TapEventListener.TapType type,
                  float x,
                  float y,
                  float toolSize,
                  @NonNull TapEventListener listener) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.toolSize = toolSize;
            this.listener = listener;

            handled = false;
        }
    }

    /**
     * Snapshot taken when a pinch begins, so every later step of that pinch scales relative to the
     * same focus point and starting scale.
     */
    public static class ZoomBeginData {
        public final float focusX;
        public final float focusY;
        final float initialScale;
        final float offsetX;
        final float offsetY;

        /**
         * The offsets record where the scroll start lies relative to the focus point, measured
         * from the position at which the spread would be centered. Example: with view width 1000
         * and a fitted spread width of 800 at the current scale, the centered x is 100; with
         * startX -50 and focusX 600, offsetX is -50 - (600 - 100) = -550. A spread at least as
         * wide as the view uses 0 as its centered position.
         */
        public ZoomBeginData(float focusX,
                             float focusY,
                             @NonNull MarsScroller marsScroller) {
            this.focusX = focusX;
            this.focusY = focusY;

            initialScale = marsScroller.getFitScale();
            final float scale = marsScroller.getFitScale();

            final SpreadFitType type = marsScroller.getCenterFitType();
            final Size size = marsScroller.getCenterSize(1f);
            // The spread size at scale 1, multiplied by the current fit scale and truncated to int
            // pixels.
            final int baseSpreadWidth =
                (int) (marsScroller.fitWidth(type, size) * scale);
            final int baseSpreadHeight =
                (int) (marsScroller.fitHeight(type, size) * scale);

            final PointF centerPos = new PointF(
                baseSpreadWidth < marsScroller.viewWidth
                    ? (marsScroller.viewWidth - baseSpreadWidth) / 2f
                    : 0,
                baseSpreadHeight < marsScroller.viewHeight
                    ? (marsScroller.viewHeight - baseSpreadHeight) / 2f
                    : 0
            );

            centerPos.set(marsScroller.getStartX() - (focusX - centerPos.x),
                marsScroller.getStartY() - (focusY - centerPos.y));

            offsetX = centerPos.x;
            offsetY = centerPos.y;
        }
    }

    /**
     * Bound to the main looper so the delayed render request in VsyncAction runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single reusable instance; vsyncPending keeps it from being posted twice for one frame.
     */
    private final Runnable vsyncAction = new VsyncAction();
    /**
     * Incremented before use, so the first tap sent to the core has id 1.
     */
    private final AtomicInteger tapIdCounter = new AtomicInteger();

    public final SelectionManager selectionManager = new SelectionManager();
    public final ReadingPositionManager readingPositionManager = new ReadingPositionManager();
    public final PageManipulationCompleteNotifier pageManipulationCompleteNotifier =
        new PageManipulationCompleteNotifier();
    private final PageChangedNotifier pageChangedNotifier = new PageChangedNotifier();

    private final InternalRenderer renderer = new InternalRenderer();

    /**
     * Holds requests made before the book has loaded. openBook's load callback drains it once, and
     * later calls bypass it because viewerReady is then true.
     */
    @NonNull
    public final ArrayList<Runnable> pendingRunnables = new ArrayList<>();

    public final ViewerCore viewerCore;
    public final MarsCompositor compositor;
    public final ContentViewStyle contentViewStyle;
    public final MarsScroller scroller;
    public final CurlController curlController;

    private final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleGestureDetector;

    @Nullable
    private GestureDetector externalGestureDetector;

    @Nullable
    private PageScrollableStateListener pageScrollableStateListener;
    /**
     * At most one tap is outstanding at a time; see executeTap.
     */
    @Nullable
    private TapParams pendingTapParams;
    @Nullable
    private JavaScriptMessageListener javaScriptMessageListener;
    @Nullable
    private OnRequestMovingBlockListener movingBlockListener;
    @Nullable
    private OnDrawListener drawListener;
    @Nullable
    private OnAnalysisListener analysisListener;
    @Nullable
    private OnPageChangedListener pageChangedListener;
    /**
     * One slot only: a later deferred action replaces an earlier one that has not run yet, and the
     * replaced one is never run.
     */
    @Nullable
    private Runnable pendingAction;
    @Nullable
    private PageManipulationCompleteListener pageManipulationCompleteListener;
    @Nullable
    private PinchGestureListener pinchGestureListener;

    /**
     * Cleared by every touch event, every computeScroll step, abortScroll, and any applyZoom whose
     * target had to be clamped.
     */
    @Nullable
    public ZoomBeginData zoomBeginData;

    /**
     * True from the moment vsyncAction is posted until it runs.
     */
    private boolean vsyncPending;
    /**
     * True while a one-second delayed render request is scheduled, so at most one is pending at a
     * time.
     */
    private boolean delayedRefreshPending = false;
    private boolean scrollEnabled = true;
    private boolean scrollAnimationEnabled = true;
    /**
     * True while computeScroll keeps moving the content; its return to false is what triggers
     * runPendingAction.
     */
    private boolean scrollAnimating = false;
    /**
     * Duration in milliseconds that scrollToOffset uses for every slide, spring-back included.
     */
    private int slideAnimationDuration = 250;
    /**
     * Upper bound applied in onScale; the lower bound there is fixed at 1.
     */
    public float maxScale = 4;
    /**
     * Armed when the book loads, so that the first core error, if it reports an invalid CFI,
     * reopens the book at its start. It is cleared by that first error or when the core leaves the
     * LOADING stage.
     */
    boolean invalidCfiPending = false;
    /**
     * Set once the book has loaded; until then setMarkers and the page-number requests are queued
     * in pendingRunnables.
     */
    public boolean viewerReady = false;

    @Nullable
    private DefaultVideoPosterProvider defaultVideoPosterProvider = null;

    public MarsView(Context context) {
        this(context, null);
    }

    public MarsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order of steps matters: the core must exist before the compositor, renderer and scroller
     * that use it, and applyContentViewStyle runs last because it needs contentViewStyle and,
     * through stopScrolling, the scroller and curl controller.
     */
    public MarsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // From here on the application context, not the view's own, is handed to the core, the
        // gesture detectors, the scroller and the curl controller.
        context = context.getApplicationContext();

        viewerCore = new ViewerCore(context);
        compositor = new MarsCompositor(viewerCore);

        // Replace the renderer, handing an existing graphics context over to the new one.
        ViewerCore.checkThread();
        // The old renderer is released and the new one initialized only if a graphics context
        // already exists; otherwise initialization waits for surfaceCreated.
        boolean hasGraphicsContext = viewerCore.graphicsContext != null;
        if (viewerCore.renderer != null && hasGraphicsContext) {
            viewerCore.renderer.release();
        }
        viewerCore.renderer = renderer;
        if (viewerCore.renderer != null && hasGraphicsContext) {
            viewerCore.renderer.initialize();
            viewerCore.requestRender();
        }
        // The callbacks read scroller and curlController when they fire. Those fields are assigned
        // further down in this constructor, so the callbacks depend on surface events arriving
        // after construction has finished.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                ViewerCore core = viewerCore;
                Surface surface = holder.getSurface();
                core.checkAlive();
                core.nativeAttachDisplay(core.nativeHandle, surface);
                // Initialization runs only if attaching the display has left the core with a
                // graphics context.
                if (core.renderer != null && core.graphicsContext != null) {
                    core.renderer.initialize();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Besides the new size, pendingReset is set, and it makes the scale and drag
                // handlers ignore input until the scroller clears it.
                scroller.viewWidth = width;
                scroller.viewHeight = height;
                scroller.pendingReset = true;

                // All four curl meshes need the new view size to map page geometry onto the
                // surface.
                CurlController controller = curlController;
                controller.width = width;
                controller.height = height;
                controller.flatMesh.setViewSize(width, height);
                controller.leftMesh.setViewSize(width, height);
                controller.rightMesh.setViewSize(width, height);
                controller.curlMesh.setViewSize(width, height);

                ViewerCore core = viewerCore;
                core.checkAlive();
                core.displayWidth = width;
                core.displayHeight = height;
                // The core learns the new size before a render is requested, so the next frame
                // uses it.
                core.nativeResizeDisplay(core.nativeHandle, width, height);
                viewerCore.requestRender();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                ViewerCore core = viewerCore;
                // With no native handle there is no display to detach, and the renderer is left
                // untouched.
                if (core.nativeHandle != null) {
                    // The meshes are released while the graphics context still exists, before the
                    // display is detached.
                    if (core.renderer != null && core.graphicsContext != null) {
                        core.renderer.release();
                    }
                    core.nativeDetachDisplay(core.nativeHandle);
                    // Clearing the context makes the later initialize and release checks in this
                    // class skip until a new surface is attached.
                    core.graphicsContext = null;
                }
            }
        });

        // The tap callbacks of InternalGestureListener only consume events; taps reach the core
        // through dispatchTap instead.
        gestureDetector = new GestureDetector(context, new InternalGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new InternalScaleGestureListener());
        contentViewStyle = new ContentViewStyle();
        scroller = new MarsScroller(context, viewerCore, contentViewStyle);
        // The scroller reports scroll start and end back to this view through this listener.
        scroller.scrollerSpreadStateListener = new InternalScrollerSpreadStateListener();
        curlController = new CurlController(context, viewerCore, new InternalCurlEventListener());
        // Listeners and the viewer client are in place before the first applyContentViewStyle call
        // sends commands to the core.
        viewerCore.addStateListener(new InternalStateListener());
        viewerCore.feedbackListeners.add(new InternalFeedbackListener());
        viewerCore.blockingTaskListeners.add(new InternalBlockingTaskListener());
        viewerCore.spreadStateListeners.add(new InternalSpreadStateListener());
        viewerCore.vsyncRequestListeners.add(new InternalVsyncRequestListener());
        viewerCore.addErrorListener(new InternalErrorListener());
        viewerCore.initializeSettings();
        viewerCore.nativeSetViewerClient(viewerCore.nativeHandle, new InternalViewerClient());

        // Pushes the default style; it throws IllegalStateException if the configuration
        // orientation is neither portrait nor landscape.
        applyContentViewStyle();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Without a native handle no command can be written, so the event is consumed and nothing
        // else happens.
        if (viewerCore.nativeHandle == null) {
            return true;
        }
        // Any touch drops the public zoom anchor.
        zoomBeginData = null;

        boolean shouldAbort = false;
        // While a selection is active, this state machine decides once per gesture whether the
        // selection handles own the touch. On ACTION_DOWN the selection manager is asked whether a
        // handle was hit: HIT sends the whole gesture to the manager and consumes it, and NOT_HIT
        // lets taps through but consumes moves so the page does not scroll. ACTION_UP and
        // ACTION_CANCEL return the state to UNDECIDED for the next gesture.
        if (selectionManager.selecting) {
            int action = event.getAction();
            switch (selectionManager.handleHitsState) {
                case UNDECIDED:
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (selectionManager.onTouchEvent(event)) {
                            selectionManager.handleHitsState = SelectionManager.HandleHitsState.HIT;
                            shouldAbort = true;
                            break;
                        }
                        // A DOWN that misses the handles is not a move, so it continues to the
                        // core and the gesture detectors.
                        selectionManager.handleHitsState = SelectionManager.HandleHitsState.NOT_HIT;
                    }
                    shouldAbort = action == MotionEvent.ACTION_MOVE;
                    break;
                case HIT:
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        selectionManager.handleHitsState = SelectionManager.HandleHitsState.UNDECIDED;
                    }
                    // The manager still receives the final UP or CANCEL after the state has been
                    // reset.
                    selectionManager.onTouchEvent(event);
                    shouldAbort = true;
                    break;
                case NOT_HIT:
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        selectionManager.handleHitsState = SelectionManager.HandleHitsState.UNDECIDED;
                    }
                    shouldAbort = action == MotionEvent.ACTION_MOVE;
                    break;
                default:
                    shouldAbort = action == MotionEvent.ACTION_MOVE;
                    break;
            }
        }

        // Consumed events reach neither the core nor any gesture detector.
        if (shouldAbort) {
            return true;
        }

        // Send the touch to the core before the gestures are processed.
        ViewerCore core = viewerCore;
        core.checkAlive();
        // The starting position is kept so that, on overflow, expandCommandBuffer can restore it
        // and grow the buffer. The loop then writes the complete command again, so the core never
        // receives a partial command.
        int position = core.commandBuffer.position();
        preTouch:
        while (true) {
            try {
                byte command;
                // The masked action makes secondary-pointer downs and ups map like the primary
                // ones. Any other action, CANCEL included, writes nothing and leaves the loop
                // through its label.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        command = 8;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        command = 12;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        command = 10;
                        break;
                    default:
                        break preTouch;
                }
                core.commandBuffer.put(command);
                core.putMotionEvent(event);
            } catch (BufferOverflowException e) {
                core.expandCommandBuffer(position);
                continue;
            }
            break;
        }

        // A new touch stops a running slide or fling at once. Lifting the finger springs back only
        // when no slide or fling is running.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                abortScroll();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scroller.scroller.isFinished()) {
                    springBack();
                }
                break;
        }

        // touching holds back the manipulation-complete report while a finger is down; on release
        // the report is sent only if no slide, fling or curl is still running.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pageManipulationCompleteNotifier.touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pageManipulationCompleteNotifier.touching = false;
                pageManipulationCompleteNotifier.dispatchCompleteIfIdle();
                break;
        }

        // The scale detector sees every event so it can notice a second finger; the curl and
        // gesture detectors are skipped while a pinch is in progress.
        scaleGestureDetector.onTouchEvent(event);

        if (!scaleGestureDetector.isInProgress()) {
            CurlController controller = curlController;
            // Curl gestures need a sized surface and are ignored while a curl animation plays.
            if (controller.width > 0 && controller.height > 0 && !controller.isAnimating()) {
                controller.gestureDetector.detector.onTouchEvent(event);
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    CurlController.CurlGestureDetector curlGesture = controller.gestureDetector;
                    PhysicalDirection direction = null;
                    // On release, a running curl either completes in its drag direction or
                    // reverses. With scrollDirection LEFT, a positive velocity.x keeps LEFT, and a
                    // negative or zero one switches to RIGHT. With RIGHT, a negative velocity.x
                    // keeps RIGHT, and a positive or zero one switches to LEFT.
                    if (curlGesture.isCurling()) {
                        boolean keepsDirection = !(curlGesture.isCurling()
                            && (curlGesture.scrollDirection != PhysicalDirection.LEFT || !(curlGesture.velocity.x > 0.0F))
                            && (curlGesture.scrollDirection != PhysicalDirection.RIGHT || !(curlGesture.velocity.x < 0.0F)));
                        if (keepsDirection) {
                            direction = curlGesture.scrollDirection;
                        } else if (curlGesture.scrollDirection == PhysicalDirection.LEFT) {
                            direction = PhysicalDirection.RIGHT;
                        } else {
                            direction = PhysicalDirection.LEFT;
                        }
                    }
                    // The second argument tells startCurl whether the final direction matches the
                    // drag direction.
                    if (direction != null) {
                        controller.startCurl(direction,
                            direction == controller.gestureDetector.scrollDirection,
                            CurlController.EventType.TOUCH_CANCEL);
                    }
                }
            }
            gestureDetector.onTouchEvent(event);
        }

        // Send the touch to the core after the gestures are processed.
        core = viewerCore;
        core.checkAlive();
        // A fresh position is taken, because the first command and anything written since are
        // already in the buffer.
        position = core.commandBuffer.position();
        postTouch:
        while (true) {
            try {
                byte command;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        command = 9;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        command = 13;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        command = 11;
                        break;
                    default:
                        break postTouch;
                }
                core.commandBuffer.put(command);
                core.putMotionEvent(event);
            } catch (BufferOverflowException e) {
                core.expandCommandBuffer(position);
                continue;
            }
            break;
        }
        // Both touch commands, and anything queued between them, are executed in one batch.
        viewerCore.executeCommands();

        // A detector set with setGestureDetector sees only events that passed the selection
        // filter, after the core has processed them.
        GestureDetector detector = externalGestureDetector;
        if (detector != null) {
            detector.onTouchEvent(event);
        }
        // Every event is reported as consumed, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    /**
     * Steps MarsScroller's OverScroller by one frame and feeds the movement into the scroller;
     * when nothing is scrolling, it advances the curl instead.
     */
    @Override
    public void computeScroll() {
        zoomBeginData = null;

        // Positions from before the step are kept so the step's movement can be passed on as a
        // difference.
        int previousX = OverScroller.SplineOverScroller.currentPosition(scroller.scroller.scrollerX);
        int previousY = OverScroller.SplineOverScroller.currentPosition(scroller.scroller.scrollerY);
        OverScroller overScroller = scroller.scroller;
        boolean computed;
        if (overScroller.isFinished()) {
            computed = false;
        } else {
            // 0: scroll mode, 1: fling mode.
            switch (overScroller.mode) {
                case 0: {
                    // Scroll mode interpolates both axes using the x axis's start time and
                    // duration; once the duration has elapsed, the animation is aborted instead of
                    // stepped.
                    long elapsed = AnimationUtils.currentAnimationTimeMillis()
                        - OverScroller.SplineOverScroller.startTime(overScroller.scrollerX);
                    int duration = OverScroller.SplineOverScroller.duration(overScroller.scrollerX);
                    if (elapsed < duration) {
                        // Example: 125 ms into a 250 ms slide passes 0.5 to the interpolator, and
                        // its output drives both axes.
                        float interpolation = overScroller.interpolator.getInterpolation((float) elapsed / duration);
                        overScroller.scrollerX.updateScroll(interpolation);
                        overScroller.scrollerY.updateScroll(interpolation);
                        break;
                    }
                    overScroller.abortAnimation();
                    break;
                }
                // In fling mode each axis is handled on its own: it finishes when its update
                // reports no more motion and it cannot continue into a further phase.
                case 1:
                    if (!OverScroller.SplineOverScroller.isFinished(overScroller.scrollerX)
                        && !overScroller.scrollerX.update()
                        && !overScroller.scrollerX.continueWhenFinished()) {
                        overScroller.scrollerX.finish();
                    }
                    if (!OverScroller.SplineOverScroller.isFinished(overScroller.scrollerY)
                        && !overScroller.scrollerY.update()
                        && !overScroller.scrollerY.continueWhenFinished()) {
                        overScroller.scrollerY.finish();
                    }
                    break;
                default:
                    break;
            }
            // A step counts as computed whenever the scroller was running on entry, even if this
            // step finished it, so the final movement is still applied.
            computed = true;
        }

        boolean scrolled;
        if (computed) {
            // The delta is the previous position minus the new one: moving from 100 to 60 passes
            // 40.
            scroller.scrollBy(
                previousX - OverScroller.SplineOverScroller.currentPosition(scroller.scroller.scrollerX),
                previousY - OverScroller.SplineOverScroller.currentPosition(scroller.scroller.scrollerY));
            scroller.updateBounds();
            scrolled = true;
        } else {
            scrolled = false;
        }

        // While steps keep coming, another animation frame is requested. The first call after the
        // scroller finishes clears scrollAnimating and runs the deferred action. The curl
        // animation advances only when no slide is involved.
        if (scrolled) {
            scrollAnimating = true;
            postInvalidateOnAnimation();
        } else if (scrollAnimating) {
            scrollAnimating = false;
            runPendingAction();
        } else if (curlController.animate()) {
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Views wider than tall curl in CENTER mode; all others, square ones included, curl in
        // EDGE mode.
        curlController.setMode(w > h
            ? CurlController.CurlMode.CENTER
            : CurlController.CurlMode.EDGE
        );
    }

    /**
     * Sets whether scrolling is enabled.
     *
     * @param scrollEnabled Whether scrolling is enabled.
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        // Checked only by the drag and fling handlers; scrollInDirection and the other API calls
        // still move pages.
        this.scrollEnabled = scrollEnabled;
    }

    /**
     * Sets whether smooth scrolling is enabled.
     *
     * @param scrollAnimationEnabled Whether smooth scrolling is enabled.
     * @see #setPageTransitionAnimation
     */
    public void setScrollAnimationEnabled(boolean scrollAnimationEnabled) {
        this.scrollAnimationEnabled = scrollAnimationEnabled;
    }

    /**
     * Sets a duration for sliding animations.
     *
     * @param duration Animation duration in milliseconds.
     * @see #setScrollAnimationEnabled
     * @see #setPageTransitionAnimation
     */
    public void setSlideAnimationDuration(@IntRange(from = 0) int duration) {
        // No upper bound is checked, and 0 is passed on to startScrollAnimation as is.
        slideAnimationDuration = duration;
    }

    /**
     * Applies the new scale, then moves the content relative to the snapshot in data so the point
     * under the pinch focus follows the focus. The stored offsets are multiplied by newScale /
     * initialScale: with offsetX -550, a scale going from 1 to 2, startX -50 after the zoom and
     * focus 600, nextX is -50 - (-1100 + 600) = 450. Each coordinate is clamped to the scroller's
     * range before it is passed to scrollBy.
     */
    public final void applyZoom(@NonNull ZoomBeginData data,
                                float currentFocusX,
                                float currentFocusY,
                                float newScale) {
        scroller.applyZoom(newScale);
        float ratio = newScale / data.initialScale;
        float nextX = scroller.getStartX() - ((data.offsetX * ratio) + currentFocusX);
        float nextY = scroller.getStartY() - ((data.offsetY * ratio) + currentFocusY);

        float clampedX = scroller.clampHorizontal(nextX);
        float clampedY = scroller.clampVertical(nextY);
        // If clamping changed either coordinate, the public anchor is dropped.
        if (nextX != clampedX || nextY != clampedY) {
            zoomBeginData = null;
        }

        // The clamped values are truncated to int pixels.
        scroller.scrollBy((int) clampedX, (int) clampedY);
        scroller.updateBounds();
    }

    /**
     * Sets the maximum scale factor for zooming.
     *
     * @param maxScale The maximum scale factor.
     */
    public void setMaxScale(@FloatRange(from = 1f) float maxScale) {
        // NaN also fails this comparison, so it is rejected along with values below 1.
        if (maxScale >= 1f) {
            this.maxScale = maxScale;
        } else {
            throw new IllegalArgumentException("scale=" + maxScale);
        }
    }

    /**
     * Sets whether the current scale is kept.
     *
     * @param keep {@code true} to keep the scale.
     */
    public void setKeepScale(boolean keep) {
        // The flag changes how the current page is laid out, so that page is moved to again; -1
        // means no page is shown yet, and then nothing moves.
        scroller.zoomEnabled = keep;

        int currentPageIndex = viewerCore.getCurrentPageIndex();

        if (currentPageIndex != -1) {
            moveToPage(currentPageIndex);
        }
    }

    /**
     * Sets markers.
     *
     * @param markers Markers to set.
     */
    public void setMarkers(@NonNull final ArrayList<Marker> markers) {
        // Before the book has loaded the call is queued. The queued Runnable holds a reference to
        // the same list, so the core receives the list's contents as they are when the Runnable
        // runs.
        if (viewerReady) {
            viewerCore.addMarkers(markers);
            viewerCore.executeCommands();
        } else {
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    viewerCore.addMarkers(markers);
                    viewerCore.executeCommands();
                }
            });
        }
    }

    /**
     * Sends a tap to the core; returns {@code false} while a previous tap is still unanswered.
     */
    @UiThread
    private boolean executeTap(@NonNull TapEventListener.TapType type,
                               float x,
                               float y,
                               @FloatRange(from = 0) float toolSize,
                               @NonNull TapEventListener listener) throws IllegalStateException {
        // Throws IllegalStateException off the UI thread before any state changes.
        assertMainThread();

        // Until a feedback callback has answered the previous tap, every new tap is refused and
        // false is returned.
        if (pendingTapParams != null && !pendingTapParams.handled) {
            return false;
        }
        pendingTapParams = new TapParams(type,
            x,
            y,
            toolSize,
            listener);

        if (pendingTapParams.type == TapEventListener.TapType.SINGLE_TAP) {
            float tapX = pendingTapParams.x;
            float tapY = pendingTapParams.y;
            float tapSize = pendingTapParams.toolSize;
            // Single and double taps write the same layout: a command byte, the int id, then three
            // floats for x, y and tool size. Only the command byte differs.
            int tapId = tapIdCounter.incrementAndGet();
            ViewerCore core = viewerCore;
            core.checkAlive();
            int position = core.commandBuffer.position();
            while (true) {
                try {
                    core.commandBuffer.put((byte) 14);
                    core.commandBuffer.putInt(tapId);
                    core.commandBuffer.putFloat(tapX);
                    core.commandBuffer.putFloat(tapY);
                    core.commandBuffer.putFloat(tapSize);
                } catch (BufferOverflowException e) {
                    core.expandCommandBuffer(position);
                    continue;
                }
                break;
            }
            // Executing at once lets the core answer through the feedback listener, which works
            // out the tap target.
            viewerCore.executeCommands();
            return true;
        }
        if (pendingTapParams.type == TapEventListener.TapType.DOUBLE_TAP) {
            float tapX = pendingTapParams.x;
            float tapY = pendingTapParams.y;
            float tapSize = pendingTapParams.toolSize;
            int tapId = tapIdCounter.incrementAndGet();
            ViewerCore core = viewerCore;
            core.checkAlive();
            int position = core.commandBuffer.position();
            while (true) {
                try {
                    core.commandBuffer.put((byte) 15);
                    core.commandBuffer.putInt(tapId);
                    core.commandBuffer.putFloat(tapX);
                    core.commandBuffer.putFloat(tapY);
                    core.commandBuffer.putFloat(tapSize);
                } catch (BufferOverflowException e) {
                    core.expandCommandBuffer(position);
                    continue;
                }
                break;
            }
            viewerCore.executeCommands();
            return true;
        }
        return true;
    }

    @UiThread
    public final boolean dispatchTap(@NonNull final TapEventListener.TapType type,
                                     @NonNull final MotionEvent event,
                                     @NonNull final TapEventListener listener)
        throws IllegalStateException {

        // Tool size is the geometric mean of the touch ellipse axes: 16 and 9 give 12, and an axis
        // reported as 0 gives 0.
        float toolSize = (float) Math.sqrt(event.getToolMajor() * event.getToolMinor());
        return executeTap(type,
            event.getX(),
            event.getY(),
            toolSize,
            listener);
    }

    /**
     * Compares loopers, so any code running on the main thread passes.
     */
    private static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be invoked from the ui thread.");
        }
    }

    /**
     * Sends every field of contentViewStyle to the core and composes again; callers change the
     * public fields first and then call this.
     */
    public final void applyContentViewStyle() {
        // Any running slide or curl is stopped first, because the content is about to be laid out
        // again.
        stopScrolling();

        viewerCore.setContentStroke(contentViewStyle.contentStroke);
        viewerCore.setFontScale(contentViewStyle.fontScale);
        viewerCore.setFontFamily(contentViewStyle.fontFamily);
        viewerCore.setTextZoom(contentViewStyle.textZoom);
        viewerCore.setLineHeight(contentViewStyle.lineHeight);
        // The byte argument picks which color slot the core sets.
        viewerCore.setColor((byte) 33, contentViewStyle.textColor);
        viewerCore.setColor((byte) 53, contentViewStyle.backgroundColor);
        viewerCore.setColor((byte) 34, contentViewStyle.accentColor);
        viewerCore.setColorValue((byte) 52, contentViewStyle.selectionHandleColor);
        viewerCore.setColor((byte) 62, contentViewStyle.highlightColor);
        viewerCore.setColorValue((byte) 46, contentViewStyle.markerColor);
        viewerCore.setColorValue((byte) 45, contentViewStyle.selectionColor);
        int marginTop = contentViewStyle.marginTop;
        int marginBottom = contentViewStyle.marginBottom;
        int marginLeft = contentViewStyle.marginLeft;
        int marginRight = contentViewStyle.marginRight;
        viewerCore.setMargins(marginTop, marginBottom, marginLeft, marginRight);
        viewerCore.setColorValue((byte) 47, contentViewStyle.searchTextColor);
        viewerCore.setColorValue((byte) 48, contentViewStyle.searchHighlightColor);
        viewerCore.setColorValue((byte) 49, contentViewStyle.focusHighlightColor);
        viewerCore.setColorValue((byte) 50, contentViewStyle.focusTextColor);
        // The landscape mode follows the device configuration, not this view's width and height;
        // an undefined orientation throws IllegalStateException.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                viewerCore.setLandscapeMode(0);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                viewerCore.setLandscapeMode(1);
                break;
            default:
                throw new IllegalStateException();
        }
        viewerCore.setCustomStyle(contentViewStyle.customStyle);
        // Header and footer share size, font and color, and the color is textColor when it is
        // specified, otherwise ContentColor.BLACK.
        PageHeaderSettings settings = new PageHeaderSettings();
        settings.headerVisible = contentViewStyle.headerVisible;
        settings.footerVisible = contentViewStyle.footerVisible;
        settings.headerFontSize = contentViewStyle.headerFontSize;
        settings.footerFontSize = contentViewStyle.headerFontSize;
        settings.headerColor = (contentViewStyle.textColor.specified
            ? contentViewStyle.textColor
            : ContentColor.BLACK).toColor();
        settings.footerColor = settings.headerColor;
        settings.headerFontName = contentViewStyle.headerFontName;
        settings.footerFontName = contentViewStyle.headerFontName;
        viewerCore.setPageHeaderSettings(settings);

        // Every setting above is only queued; cacheSettings and compose are queued after them, and
        // executeCommands sends the whole batch.
        viewerCore.cacheSettings();
        viewerCore.compose();
        viewerCore.executeCommands();
    }

    /**
     * Sets page scroll to vertical scroll.
     *
     * @param isEnabled Whether vertical scroll is enabled.
     */
    public void setVerticalScroll(boolean isEnabled) {
        // The flag is stored as scroller.horizontal; in the code below, true makes paging,
        // spring-back and block requests work along the y axis. The current page is then laid out
        // again.
        scroller.horizontal = isEnabled;

        int currentPageIndex = viewerCore.getCurrentPageIndex();

        if (currentPageIndex != -1) {
            moveToPage(currentPageIndex);
        }
    }

    /**
     * Sets screen orientation.
     *
     * @param screenOrientation Screen orientation.
     *                           See {@link ScreenOrientation}.
     */
    public void setScreenOrientation(@NonNull ScreenOrientation screenOrientation) {
        scroller.orientation = screenOrientation;
        // Changing orientation also resets the default fit type to CENTER before the layout is
        // redone.
        scroller.defaultFitType = SpreadFitType.CENTER;

        int currentPageIndex = viewerCore.getCurrentPageIndex();

        if (currentPageIndex != -1) {
            moveToPage(currentPageIndex);
        }
    }

    public void setGutterMode(@NonNull GutterMode gutterMode) {
        MarsCompositor compositor = this.compositor;
        compositor.gutterMode = gutterMode;
        // updateRects recomputes the compositor's rectangles at once with the new mode.
        compositor.updateRects();
    }

    @Nullable
    public final List<Integer> getCurrentPageIndices() {
        int primaryIndex = getFirstPageIndex();
        int secondaryIndex = getSecondPageIndex();

        // Returns null rather than an empty list when no page is shown; otherwise one or two
        // indices, with the first page before the second.
        if (primaryIndex < 0 && secondaryIndex < 0) {
            return null;
        }

        List<Integer> indices = new ArrayList<>(2);
        if (primaryIndex >= 0) {
            indices.add(primaryIndex);
        }
        if (secondaryIndex >= 0) {
            indices.add(secondaryIndex);
        }

        return indices;
    }

    public final int getFirstPageIndex() {
        int index = viewerCore.getFirstPageIndex();

        // Any negative core value, the -3 end marker included, is reported as -1.
        return index >= 0 ? index : -1;
    }

    public final int getSecondPageIndex() {
        int index = viewerCore.getSecondPageIndex();

        return index >= 0 ? index : -1;
    }

    public final boolean tryScrollInDirection(@NonNull PhysicalDirection physicalDirection,
                                              @Nullable Runnable action) {

        boolean tryable;
        // While a slide, fling or curl is running, the action runs at once, nothing moves, and the
        // caller gets false.
        if (isBusy()) {
            if (action != null) {
                action.run();
            }
            tryable = false;
        } else {
            tryable = scrollInDirection(physicalDirection, action);
        }

        return tryable;
    }

    /**
     * Runs the action now or keeps it for runPendingAction; a null action is ignored in both
     * cases.
     */
    private void runOrDefer(boolean actionPending, @Nullable Runnable action) {
        if (action == null) {
            return;
        }
        if (actionPending) {
            pendingAction = action;
        } else {
            action.run();
        }
    }

    /**
     * Moves to the page by index.
     *
     * @param pageIndex Page index.
     */
    public final void moveToPage(int pageIndex) {
        stopScrolling();

        // Moving to the page already shown only lays the spreads out again; any other index makes
        // the core compose that page.
        if (pageIndex == viewerCore.getCurrentPageIndex()) {
            scroller.layoutSpreads();
            return;
        }
        viewerCore.composeToPage(pageIndex);
    }

    public final boolean isBusy() {
        // Busy while the OverScroller has not finished or a curl animation is running.
        return !scroller.scroller.isFinished() || curlController.isAnimating();
    }

    /**
     * Stops scrolling and curling.
     */
    public final void stopScrolling() {
        // Ends the slide or fling and resets a running curl; pendingAction is not run here.
        abortScroll();

        if (curlController.isAnimating()) {
            curlController.reset();
        }
    }

    private void abortScroll() {
        zoomBeginData = null;

        // The check avoids aborting an animation that has already finished.
        if (!scroller.scroller.isFinished()) {
            scroller.scroller.abortAnimation();
        }
    }

    /**
     * Sets a page transition animation.
     *
     * @param animation Page transition animation.
     * @see PageTransitionAnimation
     */
    public void setPageTransitionAnimation(@NonNull PageTransitionAnimation animation) {
        if (animation == null) {
            throw new IllegalArgumentException("animation is null");
        }
        scroller.transitionAnimation = animation;
    }

    /**
     * Snaps scrolling to the nearest page.
     */
    public final void snapToNearestPage() {
        // Does nothing until the core reports ready.
        if (!viewerCore.isReady()) {
            return;
        }
        viewerCore.snap();
        viewerCore.executeCommands();
    }

    /**
     * Writes one command holding the start point and then the end point, each as two floats, and
     * executes it.
     */
    public void setSelection(@NonNull PointF selectionStart, @NonNull PointF selectionEnd) {
        ViewerCore core = viewerCore;
        core.checkAlive();
        int position = core.commandBuffer.position();
        while (true) {
            try {
                core.commandBuffer.put((byte) 36);
                core.commandBuffer.putFloat(selectionStart.x);
                core.commandBuffer.putFloat(selectionStart.y);
                core.commandBuffer.putFloat(selectionEnd.x);
                core.commandBuffer.putFloat(selectionEnd.y);
            } catch (BufferOverflowException e) {
                core.expandCommandBuffer(position);
                continue;
            }
            break;
        }
        viewerCore.executeCommands();
    }

    /**
     * Sets a listener that is called when page scrolling or zooming is complete.
     *
     * @see PageManipulationCompleteListener
     */
    public void setPageManipulationCompleteListener(
        @Nullable PageManipulationCompleteListener listener) {

        pageManipulationCompleteListener = listener;
        // reset sets lastScale to 0, so the first report to a new listener is onZoomComplete
        // unless the fit scale is 0.
        pageManipulationCompleteNotifier.reset();
    }

    /**
     * Sets a listener for pinch gestures.
     */
    public void setPinchGestureListener(@Nullable PinchGestureListener listener) {
        pinchGestureListener = listener;
    }

    public final void requestReadingPosition(@NonNull BookmarkReceiver<String> receiver) {
        // The receiver is answered at once when the last reading position belongs to a shown page;
        // otherwise it is answered when a later change makes the position valid.
        readingPositionManager.addBookmarkReceiver(receiver);
    }

    /**
     * Sets the JavaScript to be injected into HTML content.
     *
     * @param js JavaScript to inject.
     */
    public void setInjectingJavaScript(@NonNull String js) {
        ViewerCore core = viewerCore;
        core.checkAlive();
        int position = core.commandBuffer.position();
        while (true) {
            try {
                // The script follows the command byte, written as a string through
                // ViewerCore.putString.
                core.commandBuffer.put((byte) 58);
                ViewerCore.putString(core.commandBuffer, js);
            } catch (BufferOverflowException e) {
                core.expandCommandBuffer(position);
                continue;
            }
            break;
        }
        viewerCore.executeCommands();
    }

    /**
     * Turns a page in a physical direction. When the scroller cannot move that way, the action
     * runs at once and false is returned, and the listener may be asked for the neighboring block
     * unless the core is already at that end. Otherwise the turn is done either as a curl or as a
     * slide to the offset chosen below.
     */
    private boolean scrollInDirection(@NonNull PhysicalDirection physicalDirection,
                                      @Nullable Runnable action) {

        int nextScrollX;
        int nextScrollY;
        switch (physicalDirection) {
            case UP:
                // UP and DOWN request blocks only when scroller.horizontal is true, the mode in
                // which pages turn along the y axis.
                if (!scroller.canTurnBackward()) {
                    runOrDefer(false, action);
                    if (scroller.horizontal && !viewerCore.isLeadingEnd()) {
                        requestLeadingBlock(false);
                    }
                    return false;
                }
                nextScrollX = scroller.getStartX();
                // Slide targets lie one view plus one page spacing beyond the ends of the scroll
                // range: with viewHeight 1920 and pageSpacing 16, UP slides to y 1936 and DOWN to
                // getMinVerticalScroll() - 1936.
                nextScrollY = scroller.viewHeight + contentViewStyle.pageSpacing;
                break;
            case DOWN:
                if (!scroller.canTurnForward()) {
                    runOrDefer(false, action);
                    if (scroller.horizontal && !viewerCore.isTrailingEnd()) {
                        requestTrailingBlock(false);
                    }
                    return false;
                }
                nextScrollX = scroller.getStartX();
                nextScrollY = scroller.getMinVerticalScroll() - scroller.viewHeight - contentViewStyle.pageSpacing;
                break;
            case LEFT:
                if (!scroller.canSlidePrevious()) {
                    runOrDefer(false, action);
                    // For LEFT and RIGHT the block side depends on the reading direction: left is
                    // the leading side in left-to-right spreads and the trailing side in
                    // right-to-left ones, and right is the reverse. These requests pass false
                    // because they come from an API turn, not from a fling.
                    if (!scroller.horizontal && !viewerCore.isSpreadRightToLeft() && !viewerCore.isLeadingEnd()) {
                        requestLeadingBlock(false);
                    } else if (!scroller.horizontal && viewerCore.isSpreadRightToLeft()
                        && !viewerCore.isTrailingEnd()) {
                        requestTrailingBlock(false);
                    }
                    return false;
                }
                nextScrollX = scroller.viewWidth + contentViewStyle.pageSpacing;
                nextScrollY = scroller.getStartY();
                break;
            case RIGHT:
                if (!scroller.canSlideForward()) {
                    runOrDefer(false, action);
                    if (!scroller.horizontal && viewerCore.isSpreadRightToLeft() && !viewerCore.isLeadingEnd()) {
                        requestLeadingBlock(false);
                    } else if (!scroller.horizontal && !viewerCore.isSpreadRightToLeft()
                        && !viewerCore.isTrailingEnd()) {
                        requestTrailingBlock(false);
                    }
                    return false;
                }
                nextScrollX = scroller.getMinHorizontalScroll() - scroller.viewWidth - contentViewStyle.pageSpacing;
                nextScrollY = scroller.getStartY();
                break;
            default:
                throw new IllegalArgumentException();
        }

        // In curl mode the action waits only if curlByApi started a curl. onCurlCancelled then runs
        // it.
        if (scroller.isCurlIdle()) {
            boolean result = curlController.curlByApi(physicalDirection);
            runOrDefer(result, action);
            return result;
        } else {
            runOrDefer(true, action);
            scrollToOffset(nextScrollX, nextScrollY);
            return true;
        }
    }


    /**
     * Slides over slideAnimationDuration; postInvalidateOnAnimation starts the computeScroll steps
     * that move the content.
     */
    private void scrollToOffset(int nextX, int nextY) {
        scroller.startScrollAnimation(nextX, nextY, slideAnimationDuration);
        postInvalidateOnAnimation();
    }

    private void requestLeadingBlock(boolean byTransition) {
        // Throws IllegalStateException off the UI thread even when no listener is set.
        assertMainThread();

        OnRequestMovingBlockListener listener = movingBlockListener;
        if (listener != null) {
            listener.onRequestLeadingBlock(byTransition);
        }
    }

    private void requestTrailingBlock(boolean byTransition) {
        assertMainThread();

        OnRequestMovingBlockListener listener = movingBlockListener;
        if (listener != null) {
            listener.onRequestTrailingBlock(byTransition);
        }
    }

    /**
     * Scrolls back when the content has been pulled past either end.
     */
    private void springBack() {
        // The scroll range on the paging axis runs from the minimum scroll up to 0, and a position
        // outside it slides back to the nearer end. With a minimum of -2000, startY 120 slides to
        // 0 and startY -2100 slides to -2000, while a position inside the range leaves nothing to
        // do.
        if (scroller.horizontal) {
            int startX = scroller.getStartX();
            int startY = scroller.getStartY();
            if (startY > 0) {
                scrollToOffset(startX, 0);
                return;
            }
            int minScrollY = scroller.getMinVerticalScroll();
            if (startY < minScrollY) {
                scrollToOffset(startX, minScrollY);
            }
            return;
        }
        // When scroller.horizontal is false, only x is checked, by the same rule.
        int startX = scroller.getStartX();
        int startY = scroller.getStartY();
        if (startX > 0) {
            scrollToOffset(0, startY);
            return;
        }
        int minScrollX = scroller.getMinHorizontalScroll();
        if (startX < minScrollX) {
            scrollToOffset(minScrollX, startY);
        }
    }

    private void runPendingAction() {
        // The slot is cleared before running, so the action can defer a new one without losing it.
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.run();
        }
        // Runs even when no action was pending, so every finished slide or cancelled curl can
        // report completion.
        pageManipulationCompleteNotifier.dispatchCompleteIfIdle();
    }

    /**
     * Sets the listener for handling error in OPF.
     *
     * @param opfErrorHandler Error handler or null to unset.
     */
    public void setOpfErrorHandler(@Nullable OpfErrorHandler opfErrorHandler) {
        viewerCore.opfErrorHandler = opfErrorHandler;
    }

    /**
     * Sets the listener for handling error in NAV.
     *
     * @param navErrorHandler Error handler or null to unset.
     */
    public void setNavErrorHandler(@Nullable NavErrorHandler navErrorHandler) {
        viewerCore.navErrorHandler = navErrorHandler;
    }

    /**
     * Writes the command that places the book at the reference; UNSPECIFIED becomes a CSS
     * selector reference at page 0.
     */
    private void applyInitialReference(@NonNull InitialReference reference, boolean immediateSnap) {
        // Only writes the command; callers decide when to execute it. CFI and ACS_POSITION share
        // one layout (a command byte, a type byte, the string and a snap flag byte) and differ
        // only in the type byte.
        switch (reference.type) {
            case UNSPECIFIED:
                viewerCore.setInitialReferenceCssSelector(0, "", immediateSnap);
                break;
            case CFI: {
                ViewerCore core = viewerCore;
                String value = reference.getValue();
                core.checkAlive();
                int position = core.commandBuffer.position();
                while (true) {
                    try {
                        // Unlike most writers in this class, this loop breaks inside the try;
                        // after an overflow it repeats and writes the full command again.
                        core.commandBuffer.put((byte) 25);
                        core.commandBuffer.put((byte) 1);
                        ViewerCore.putString(core.commandBuffer, value);
                        core.commandBuffer.put(immediateSnap ? (byte) 1 : (byte) 0);
                        break;
                    } catch (BufferOverflowException e) {
                        core.expandCommandBuffer(position);
                    }
                }
                break;
            }
            case ACS_POSITION: {
                ViewerCore core = viewerCore;
                String value = reference.getValue();
                core.checkAlive();
                int position = core.commandBuffer.position();
                while (true) {
                    try {
                        core.commandBuffer.put((byte) 25);
                        core.commandBuffer.put((byte) 3);
                        ViewerCore.putString(core.commandBuffer, value);
                        core.commandBuffer.put(immediateSnap ? (byte) 1 : (byte) 0);
                        break;
                    } catch (BufferOverflowException e) {
                        core.expandCommandBuffer(position);
                    }
                }
                break;
            }
            // The null checks turn a malformed reference into a NullPointerException instead of a
            // command.
            case CHAR_INDEX:
                if (reference.charIndex != null) {
                    viewerCore.setInitialReferenceCharIndexes(
                        reference.charIndex.startIndex,
                        reference.charIndex.endIndex,
                        immediateSnap);
                } else {
                    throw new NullPointerException();
                }
                break;
            case CSS_SELECTOR:
                if (reference.cssSelector != null) {
                    viewerCore.setInitialReferenceCssSelector(
                        reference.cssSelector.pageIndex,
                        reference.cssSelector.selector,
                        immediateSnap);
                } else {
                    throw new NullPointerException();
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Opens a book through the file provider. Once it is loaded, the initial reference is applied
     * (an invalid CFI then falls back to the start, see InternalErrorListener) and the calls queued
     * in pendingRunnables run.
     */
    public final void openBook(@NonNull FileProvider fileProvider,
                               int fileScrambleKey,
                               int rootFileIndex,
                               int progression,
                               int nonLinearSpineItemMode,
                               @NonNull final InitialReference reference) {
        // The listener is registered before the container is opened so it cannot miss the load
        // callback, and it removes itself so its steps run once per openBook call.
        addViewerStateListener(new SimpleViewerStateListener() {
            @Override
            public void onLoadBook() {
                // Armed before the reference is applied, so an error for an invalid CFI can reach
                // InternalErrorListener's fallback.
                invalidCfiPending = true;
                removeViewerStateListener(this);
                applyInitialReference(reference, false);
                viewerCore.onBookLoaded();
                // From here on requests go to the core at once instead of waiting in
                // pendingRunnables.
                viewerReady = true;
                runPendingAction();
                // The queue is copied and cleared before running; calls that the runnables make go
                // to the core directly, since viewerReady is already true.
                ArrayList<Runnable> runnables = new ArrayList<>(pendingRunnables);
                pendingRunnables.clear();
                for (Runnable runnable : runnables) {
                    runnable.run();
                }
            }
        });
        viewerCore.checkAlive();
        viewerCore.nativeOpenContainerViaApi(viewerCore.nativeHandle, fileProvider, fileScrambleKey,
            rootFileIndex, progression, nonLinearSpineItemMode);
    }

    /**
     * Asks the page number of a CFI; the answer comes to onUpdateNavigationPoint with the id.
     * Before the viewer is ready the request waits in pendingRunnables.
     */
    public final void requestPageNumberAtCfi(final int id, @NonNull final String cfi) {
        // Queued runnables capture id and cfi, and they run in the order they were added once the
        // book has loaded.
        if (!viewerReady) {
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    viewerCore.addEntry(id, cfi);
                }
            });
            return;
        }
        viewerCore.addEntry(id, cfi);
    }

    /** As {@link #requestPageNumberAtCfi}, for an ACS position. */
    public final void requestPageNumberAtAcsPosition(final int id, @NonNull final String acsPosition) {
        if (!viewerReady) {
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    viewerCore.updateEntry(id, acsPosition);
                }
            });
            return;
        }
        viewerCore.updateEntry(id, acsPosition);
    }

    /** As {@link #requestPageNumberAtCfi}, for a character index of a spine item. */
    public final void requestPageNumberAtCharIndex(final int id, final int spineIndex, final int charIndex) {
        if (!viewerReady) {
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    viewerCore.updateEntryRange(id, spineIndex, charIndex);
                }
            });
            return;
        }
        viewerCore.updateEntryRange(id, spineIndex, charIndex);
    }

    /** As {@link #requestPageNumberAtCfi}, for a URI relative to the package document. */
    public final void requestPageNumberAtUri(final int id, @NonNull final String relativeUri) {
        if (!viewerReady) {
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    viewerCore.removeEntry(id, relativeUri);
                }
            });
            return;
        }
        viewerCore.removeEntry(id, relativeUri);
    }

    /**
     * Asks the text of a CFI range; the listener hears it, or hears that it cannot be had.
     */
    public final void requestTextForRange(@NonNull String cfi, @NonNull final TextReceiveListener listener) {
        // Forwards both text results unchanged to the listener.
        TextReceiver receiver = new TextReceiver() {
            @Override
            public final void onGotText(String text) {
                listener.onGotText(text);
            }

            @Override
            public final void onFailGettingText() {
                listener.onFailGettingText();
            }
        };
        ViewerCore core = viewerCore;
        core.checkAlive();
        // The returned id ties the core's later answer to this receiver.
        int requestId = core.textRequests.add(receiver);
        int position = core.commandBuffer.position();
        while (true) {
            try {
                // Layout: command byte, int request id, then the CFI string.
                core.commandBuffer.put((byte) 39);
                core.commandBuffer.putInt(requestId);
                ViewerCore.putString(core.commandBuffer, cfi);
            } catch (BufferOverflowException e) {
                core.expandCommandBuffer(position);
                continue;
            }
            // This writer executes inside the loop and returns from there instead of breaking out.
            core.executeCommands();
            return;
        }
    }

    /**
     * Ends the current search: the core drops its matches and their highlights.
     */
    public final void clearSearch() {
        ViewerCore core = viewerCore;
        core.checkAlive();
        int position = core.commandBuffer.position();
        while (true) {
            try {
                // A single command byte with no arguments.
                core.commandBuffer.put((byte) 88);
            } catch (BufferOverflowException e) {
                core.expandCommandBuffer(position);
                continue;
            }
            break;
        }
        core.executeCommands();
    }

    /**
     * Adds a listener for viewer state changes.
     *
     * @param viewerStateListener Listener to add.
     * @see #removeViewerStateListener
     */
    public final void addViewerStateListener(@NonNull ViewerStateListener viewerStateListener) {
        viewerCore.addStateListener(viewerStateListener);
    }

    /**
     * Removes a listener for viewer state changes.
     *
     * @param viewerStateListener Listener to remove.
     */
    public final void removeViewerStateListener(
        @NonNull ViewerStateListener viewerStateListener) {

        viewerCore.removeStateListener(viewerStateListener);
    }

    /**
     * The detector receives events only after the core and the internal detectors have; null
     * removes it.
     */
    public void setGestureDetector(@Nullable GestureDetector gestureDetector) {
        externalGestureDetector = gestureDetector;
    }

    /**
     * Sets a listener to determine when the page layout is moving.
     *
     * @param listener Listener to determine when the page layout is moving.
     *                 If {@code null} is set, this listener is disabled.
     */
    public void setOnRequestMovingBlockListener(
        @Nullable OnRequestMovingBlockListener listener) {

        movingBlockListener = listener;
    }

    /**
     * Sets a listener to detect the start and finish of page structure analysis.
     *
     * @param listener Listener to detect the start and finish of page structure analysis.
     *                 If {@code null} is set, this listener is disabled.
     */
    public void setOnAnalysisListener(@Nullable OnAnalysisListener listener) {
        analysisListener = listener;
    }

    /**
     * Sets a listener to draw contents.
     *
     * @param listener Listener to draw contents.
     *                 If {@code null} is set, this listener is disabled.
     * @see OnDrawListener
     */
    public void setOnDrawListener(@Nullable OnDrawListener listener) {
        drawListener = listener;
    }

    /**
     * Sets a listener for page index changes.
     *
     * @param listener Listener for page index changed.
     */
    public void setOnPageChangedListener(@Nullable OnPageChangedListener listener) {
        pageChangedListener = listener;
    }

    /**
     * Sets a listener to change the scrollable status.
     *
     * @param listener Listener to change the scrollable status.
     *                 If {@code null} is set, this listener is disabled.
     * @see PageScrollableStateListener
     */
    public void setPageScrollableStateListener(
        @Nullable PageScrollableStateListener listener) {

        pageScrollableStateListener = listener;
    }

    public void setSelectionEventListener(@Nullable SelectionEventListener listener) {
        selectionManager.eventListener = listener;
    }

    public void setTouchEventWithSelectingListener(
        @Nullable TouchEventWithSelectingListener listener) {
        selectionManager.touchListener = listener;
    }

    public void setMediaPlaybackPolicy(@NonNull MediaPlaybackPolicy policy) {
        ViewerCore core = viewerCore;
        core.checkAlive();
        int position = core.commandBuffer.position();
        // Each policy is folded into one byte with the bit values 1 for video, 2 for audio and 4
        // for animation, so video and animation without audio give 5. The autoplay flags are built
        // the same way.
        int playbackFlags = policy.videoEnabled ? 1 : 0;
        if (policy.audioEnabled) {
            playbackFlags = (byte) (playbackFlags | 2);
        }
        if (policy.animationEnabled) {
            playbackFlags = (byte) (playbackFlags | 4);
        }
        int autoplayFlags = policy.videoAutoplay ? 1 : 0;
        if (policy.audioAutoplay) {
            autoplayFlags = (byte) (autoplayFlags | 2);
        }
        if (policy.animationAutoplay) {
            autoplayFlags = (byte) (autoplayFlags | 4);
        }
        // Layout: command byte, playback flag byte, autoplay flag byte.
        while (true) {
            try {
                core.commandBuffer.put((byte) 57);
                core.commandBuffer.put((byte) playbackFlags);
                core.commandBuffer.put((byte) autoplayFlags);
            } catch (BufferOverflowException e) {
                core.expandCommandBuffer(position);
                continue;
            }
            break;
        }
        viewerCore.executeCommands();
    }

    public void setPageCountsCacheChangeListener(@Nullable PageCountsCacheChangeListener listener) {
        viewerCore.pageCountsCacheChangeListener = listener;
    }

    /**
     * Sets a provider for video poster images of broken video URLs.
     *
     * @param provider Provider of video poster image or {@code null} to unregister.
     */
    public void setDefaultVideoPosterProvider(@Nullable DefaultVideoPosterProvider provider) {
        defaultVideoPosterProvider = provider;
    }

    /**
     * Sets a listener for handling JavaScript interaction.
     *
     * @param listener Listener to set, {@code null} unsets the listener.
     */
    public void setJavaScriptMessageListener(@Nullable JavaScriptMessageListener listener) {
        javaScriptMessageListener = listener;
    }

    /**
     * Runs once per requested frame: sends a single-byte command to the core and executes it, then
     * makes sure a render request follows about a second later.
     */
    private class VsyncAction implements Runnable {
        @Override
        public void run() {
            // Cleared first, so a vsync requested while the commands execute can post the next
            // frame.
            vsyncPending = false;
            ViewerCore core = viewerCore;
            // Skipped when the core has no command buffer; executeCommands still runs.
            if (core.commandBuffer != null) {
                int position = core.commandBuffer.position();
                while (true) {
                    try {
                        core.commandBuffer.put((byte) 2);
                        break;
                    } catch (BufferOverflowException e) {
                        core.expandCommandBuffer(position);
                    }
                }
            }
            viewerCore.executeCommands();
            // At most one delayed render is scheduled at a time, because the flag clears only when
            // the delayed task runs. With frames requested continuously for three seconds, renders
            // follow at about 1, 2 and 3 seconds.
            if (!delayedRefreshPending) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewerCore.requestRender();
                        viewerCore.executeCommands();
                        delayedRefreshPending = false;
                    }
                }, 1000);
                delayedRefreshPending = true;
            }
        }
    }

    /**
     * Connects scroller events to completion reports, curl attachment, selection handle positions
     * and compositor zoom.
     */
    class InternalScrollerSpreadStateListener implements ScrollerSpreadStateListener {
        @Override
        public final void onScrollStarted() {
            MarsLog.trace();
            // Reports completion for the current page state as soon as a new scroll starts.
            pageManipulationCompleteNotifier.dispatchComplete();
        }

        @Override
        public final void onScrollEnded() {
            // While a curl is running, the attach state is left alone. onCurlCancelled sets it.
            if (!curlController.isAnimating()) {
                compositor.setCurlAttach(scroller.isCurlIdle());
            }

            // Move the selection along with the spread.
            SelectionManager manager = selectionManager;
            // The handles are mapped from the old spread rectangle to the new one, scaled by the
            // width ratio on both axes. With an old rect at left 0, top 0, width 1000 and a new
            // one at left 100, top 50, width 2000, the ratio is 2, and a start handle at 300,400
            // sized 20x40 becomes 700,850 to 740,930.
            Rect rect = viewerCore.getSpreadRect(1);
            Rect previousRect = manager.rect;
            manager.rect = rect;
            if (previousRect != null && manager.bounds != null) {
                Rect startRect = manager.bounds.startRect;
                Rect endRect = manager.bounds.endRect;
                float ratio = (float) rect.width() / previousRect.width();
                int startLeft = (int) (rect.left + (startRect.left - previousRect.left) * ratio);
                int startTop = (int) (rect.top + (startRect.top - previousRect.top) * ratio);
                int startRight = (int) (startLeft + startRect.width() * ratio);
                int startBottom = (int) (startTop + startRect.height() * ratio);
                int endLeft = (int) (rect.left + (endRect.left - previousRect.left) * ratio);
                int endTop = (int) (rect.top + (endRect.top - previousRect.top) * ratio);
                int endRight = (int) (endLeft + endRect.width() * ratio);
                int endBottom = (int) (endTop + endRect.height() * ratio);
                String text = manager.text;
                SelectionBoundsParams params;
                params = new SelectionBoundsParams(new Rect(startLeft, startTop, startRight, startBottom),
                    new Rect(endLeft, endTop, endRight, endBottom),
                    manager.bounds.startDirection,
                    manager.bounds.endDirection,
                    manager.bounds.reversed);
                // Restarting the selection with the same text publishes the moved bounds.
                manager.startSelection(text, params);
            }

            // The compositor's zoom and rectangles follow the scale reached by the scroll.
            MarsCompositor compositor = MarsView.this.compositor;
            compositor.zoom = scroller.getFitScale();
            compositor.updateRects();
        }
    }

    /**
     * Lets CurlController ask whether a curl may start and which content it turns to, and tells
     * this view about the curl's progress.
     */
    class InternalCurlEventListener implements CurlController.CurlEventListener {
        @Override
        public final boolean shouldStartCurl(@NonNull PhysicalDirection direction,
                                             @NonNull CurlController.EventType eventType) {

            final boolean isLeft = direction == PhysicalDirection.LEFT;
            final boolean isRight = direction == PhysicalDirection.RIGHT;

            // In curl mode, a fling toward an end first asks for the neighboring block when the
            // core is not at that end. In a left-to-right spread LEFT points to the leading end
            // and RIGHT to the trailing one; right-to-left spreads reverse this.
            if (scroller.isCurlIdle() && eventType == CurlController.EventType.FLING) {
                if (!viewerCore.isLeadingEnd()
                    && (isLeft && !viewerCore.isSpreadRightToLeft()
                    || isRight && viewerCore.isSpreadRightToLeft())) {

                    requestLeadingBlock(true);
                } else if (!viewerCore.isTrailingEnd()
                    && (isLeft && viewerCore.isSpreadRightToLeft()
                    || isRight && !viewerCore.isSpreadRightToLeft())) {

                    requestTrailingBlock(true);
                }
            }

            // A curl starts only in curl mode, only for LEFT or RIGHT, and only if the scroller
            // can move to the previous or next spread that way; the spreads are laid out before
            // true is returned.
            if (scroller.isCurlIdle() && (isLeft || isRight)
                && (!isLeft || scroller.canSlidePrevious())
                && (!isRight || scroller.canSlideForward())) {

                scroller.layoutSpreads();
                return true;
            }

            return false;
        }

        @Override
        public final void onCurlUpdated() {
            viewerCore.requestRender();
            viewerCore.executeCommands();
        }

        @Override
        public final void onCurlCancelled() {
            // Restores the attach state, layout and bounds, then runs the action that
            // scrollInDirection deferred when curlByApi started the curl.
            compositor.setCurlAttach(scroller.isCurlIdle());
            scroller.layoutPages();
            scroller.updateBounds();
            runPendingAction();
        }

        @Override
        public final void onCurlStarted() {
            postInvalidateOnAnimation();
        }

        @Override
        public final void onAttach(@NonNull MarsCompositor.AttachMode mode) {
            compositor.setAttachMode(mode);
        }

        @Override
        public final boolean canStartCurl(@NonNull PhysicalDirection direction) {
            // Asking also performs the flip in the core when it is possible, so true means the
            // next content has been loaded. UP or DOWN is rejected with IllegalArgumentException.
            boolean nextLoaded = false;

            switch (direction) {
                case LEFT:
                    if (viewerCore.canFlippingLeft()) {
                        viewerCore.flippingLeft();
                        nextLoaded = true;
                    }
                    break;
                case RIGHT:
                    if (viewerCore.canFlippingRight()) {
                        viewerCore.flippingRight();
                        nextLoaded = true;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("direction=" + direction);
            }

            return nextLoaded;
        }
    }

    class InternalSpreadStateListener implements ViewerSpreadStateListener {
        @Override
        public final void onSpreadStateReset() {
            MarsLog.trace();
            // A reset snaps the scroller to a page; a change only lays the spreads out again.
            scroller.snapToPage();
        }

        @Override
        public final void onSpreadStateChanged() {
            MarsLog.trace();
            scroller.layoutSpreads();
        }
    }

    class InternalBlockingTaskListener implements ViewerBlockingTaskListener {
        @Override
        public final void onBlockingTaskStarted() {
            MarsLog.trace();
            // The spreads are laid out while the core runs a blocking task, and the scroller snaps
            // to a page when the task ends.
            scroller.layoutSpreads();
        }

        @Override
        public final void onBlockingTaskFinished() {
            MarsLog.trace();
            scroller.snapToPage();
        }
    }

    class InternalVsyncRequestListener implements ViewerVsyncRequestListener {
        @Override
        public final void onVsyncRequested() {
            // Coalesces requests: however many arrive before the next animation frame, vsyncAction
            // runs once.
            if (!vsyncPending) {
                postOnAnimation(vsyncAction);
                vsyncPending = true;
            }
        }
    }

    /**
     * Binds the curl meshes to the core's graphics context and chooses which page texture each
     * mesh shows.
     */
    class InternalRenderer implements Renderer {
        @Override
        public final void initialize() {
            // Called only when a graphics context exists; every mesh is bound to it.
            GraphicsContext context = viewerCore.graphicsContext;
            CurlController controller = curlController;
            controller.flatMesh.initialize(context);
            controller.leftMesh.initialize(context);
            controller.rightMesh.initialize(context);
            controller.curlMesh.initialize(context);
        }

        @Override
        public final void release() {
            CurlController controller = curlController;
            controller.flatMesh.release();
            controller.leftMesh.release();
            controller.rightMesh.release();
            controller.curlMesh.release();
        }

        @Override
        public final void render(@NonNull GraphicsContext context) {
            CurlController controller = curlController;
            TextureContext primaryContext = compositor.primaryContext;
            TextureContext secondaryContext = compositor.secondaryContext;
            // render only assigns textures and issues no draw call itself. In CENTER mode the flat
            // mesh shows one page of the spread and a side mesh the other: primary on the flat
            // mesh and secondary on the right mesh for right-to-left spreads, and secondary on the
            // flat mesh and primary on the left mesh otherwise.
            if (controller.curlMode == CurlController.CurlMode.CENTER) {
                if (controller.viewer.isSpreadRightToLeft()) {
                    controller.flatMesh.setTextures(primaryContext, null);
                    controller.setTextures(controller.rightMesh, secondaryContext, null);
                } else {
                    controller.flatMesh.setTextures(secondaryContext, null);
                    controller.setTextures(controller.leftMesh, primaryContext, null);
                }

                // The curling mesh gets both pages, secondary then primary for a LEFT layout and
                // primary then secondary for RIGHT; any other layout leaves its textures
                // unchanged.
                switch (controller.curlMesh.layout) {
                    case LEFT:
                        controller.setTextures(controller.curlMesh, secondaryContext, primaryContext);
                        return;
                    case RIGHT:
                        controller.setTextures(controller.curlMesh, primaryContext, secondaryContext);
                        return;
                    default:
                        return;
                }
            }
            // In EDGE mode the flat mesh shows one page and the curl mesh gets the other as its
            // only texture, the pair depending on reading direction.
            if (controller.viewer.isSpreadRightToLeft()) {
                controller.flatMesh.setTextures(primaryContext, null);
                controller.setTextures(controller.curlMesh, secondaryContext, null);
                return;
            }
            controller.flatMesh.setTextures(secondaryContext, null);
            controller.setTextures(controller.curlMesh, primaryContext, null);
        }
    }

    /**
     * Drives pinch zoom: onScaleBegin captures a ZoomBeginData, each scale step clamps and applies
     * a new scale through applyZoom, and onScaleEnd reports completion.
     */
    class InternalScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Anchor for the current pinch, replaced on each accepted onScaleBegin.
         */
        private ZoomBeginData pendingZoomData;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // No pinch starts while the scroller is waiting for a size reset.
            if (scroller.pendingReset == true) {
                return false;
            }

            int horizontalOffset = scroller.getHorizontalOffset();
            int verticalOffset = scroller.getVerticalOffset();
            // A pinch is refused when the content is more than 30 px off its resting offset on
            // either axis or a curl is more than 20 percent done; smaller offsets are scrolled
            // away before the anchor is captured.
            if (Math.abs(horizontalOffset) > 30
                || Math.abs(verticalOffset) > 30
                || curlController.getProgress() > 0.2f) {
                return false;
            }

            scroller.scrollBy(horizontalOffset, verticalOffset);
            pendingZoomData = new ZoomBeginData(detector.getFocusX(),
                detector.getFocusY(),
                scroller);

            PinchGestureListener listener = pinchGestureListener;
            if (listener != null) {
                listener.onPinchBegin(scroller.getFitScale());
            }

            // Every accepted pinch resets the curl controller.
            curlController.reset();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true while waiting for the reset discards this step's factor, since
            // ScaleGestureDetector starts its next factor from the current span once onScale
            // returns true.
            if (scroller.pendingReset == true) {
                return true;
            }

            final float initialScale = scroller.getFitScale();
            // The detector's factor is relative to the previous accepted step, so it multiplies
            // the current fit scale. With fit scale 2, factor 2.5 and maxScale 4, the result 5 is
            // clamped to 4; results below 1 are raised to 1.
            float newScale = detector.getScaleFactor() * initialScale;
            if (newScale > maxScale) {
                newScale = maxScale;
            } else if (newScale < 1f) {
                newScale = 1f;
            }
            // An unchanged scale, such as pushing further at a limit, moves nothing and sends no
            // onPinch.
            if (newScale == initialScale) {
                return true;
            }

            applyZoom(pendingZoomData, detector.getFocusX(), detector.getFocusY(), newScale);

            PinchGestureListener listener = pinchGestureListener;
            if (listener != null) {
                listener.onPinch(scroller.getFitScale());
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // A scale that has changed since the last report makes this an onZoomComplete.
            pageManipulationCompleteNotifier.dispatchComplete();

            PinchGestureListener listener = pinchGestureListener;
            if (listener != null) {
                listener.onPinchEnd(scroller.getFitScale());
            }
        }
    }

    /**
     * Turns drags and flings into page movement; the tap callbacks below only consume events.
     */
    class InternalGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1,
                                MotionEvent e2,
                                float distanceX,
                                float distanceY) {
            // Both guards consume the drag without moving anything.
            if (scroller.pendingReset) {
                return true;
            }

            if (!scrollEnabled) {
                return true;
            }

            // distanceX and distanceY are the previous minus the current finger position, so the
            // reversed values point the way the finger moved.
            final float reversedX = -distanceX;
            final float reversedY = -distanceY;
            float scrollX = 0f;
            float scrollY;
            // When the scroller reports that the content can move freely in the finger's
            // direction, both axes move within the clamped range.
            if (scroller.canFling(reversedX, reversedY)) {
                scrollX = scroller.clampHorizontal(distanceX);
                scrollY = scroller.clampVertical(distanceY);
            } else {
                // Outside the curl mode, the content may only be pulled at either end.
                boolean terminal = false;
                // When scroller.isCurlIdle() is true, terminal stays false and the drag returns
                // without moving, leaving it to the curl detector. Otherwise a drag along the
                // paging axis continues only if the position has room on that side of the range or
                // a page can be turned that way.
                if (!scroller.isCurlIdle()) {
                    if (scroller.horizontal) {
                        int startY = scroller.getStartY();
                        if (reversedY > 0 && (startY < 0 || scroller.canTurnBackward())
                            || reversedY < 0 && (startY > scroller.getMinVerticalScroll()
                            || scroller.canTurnForward())) {
                            terminal = true;
                        }
                    } else {
                        int startX = scroller.getStartX();
                        if (reversedX > 0 && (startX < 0 || scroller.canSlidePrevious())
                            || reversedX < 0 && (startX > scroller.getMinHorizontalScroll()
                            || scroller.canSlideForward())) {
                            terminal = true;
                        }
                    }
                }
                if (!terminal) {
                    return true;
                }

                // A drag that would carry the offset across 0 is cut to end exactly at 0: an
                // offset of 30 with a distance of 50 would give -20, so the distance becomes 30.
                int currentScrollOffset = scroller.getScrollOffset();
                int nextScrollOffset;
                if (scroller.horizontal) {
                    nextScrollOffset = currentScrollOffset - (int) distanceY;
                } else {
                    nextScrollOffset = currentScrollOffset - (int) distanceX;
                }
                if (scroller.horizontal) {
                    if (currentScrollOffset > 0 && nextScrollOffset < 0
                        || currentScrollOffset < 0 && nextScrollOffset > 0) {
                        distanceY = currentScrollOffset;
                    }

                    // At the start of the range with no page before, the step becomes startY when
                    // the position after moving by the distance would lie above 0. startY -10 with
                    // distance -30 gives 20, so the step is -10; startY -50 gives -20, so the full
                    // -30 is used.
                    if (distanceY < 0 && !scroller.canTurnBackward()) {
                        scrollY = scroller.getStartY();
                        if (!(scrollY - distanceY > 0)) {
                            scrollY = distanceY;
                        }
                    } else if (distanceY > 0 && !scroller.canTurnForward()) {
                        // At the far end with no next page, the step is cut to startY -
                        // minScrollY, the amount that leaves the position exactly at the minimum:
                        // startY -1990, minimum -2000 and distance 30 give a step of 10.
                        int startY = scroller.getStartY();
                        int minScrollY = scroller.getMinVerticalScroll();
                        if (startY - distanceY < minScrollY) {
                            scrollY = startY - minScrollY;
                        } else {
                            scrollY = distanceY;
                        }
                    } else {
                        scrollY = distanceY;
                    }
                } else {
                    if (currentScrollOffset > 0 && nextScrollOffset < 0
                        || currentScrollOffset < 0 && nextScrollOffset > 0) {
                        distanceX = currentScrollOffset;
                    }

                    // The x axis follows the same rules when scroller.horizontal is false, and y
                    // does not move then.
                    if (distanceX < 0 && !scroller.canSlidePrevious()) {
                        scrollX = scroller.getStartX();
                        if (!(scrollX - distanceX > 0)) {
                            scrollX = distanceX;
                        }
                    } else if (distanceX > 0 && !scroller.canSlideForward()) {
                        int startX = scroller.getStartX();
                        int minScrollX = scroller.getMinHorizontalScroll();
                        if (startX - distanceX < minScrollX) {
                            scrollX = startX - minScrollX;
                        } else {
                            scrollX = distanceX;
                        }
                    } else {
                        scrollX = distanceX;
                    }
                    scrollY = 0f;
                }
            }

            // Steps are truncated to int pixels before scrolling.
            scroller.scrollBy((int) scrollX, (int) scrollY);
            scroller.updateBounds();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (scroller.pendingReset) {
                return true;
            }

            if (!scrollEnabled) {
                return true;
            }

            // Flings are ignored during a curl animation and in curl mode, where the curl detector
            // handles them.
            if (curlController.isAnimating() || scroller.isCurlIdle()) {
                return true;
            }

            // A free fling runs on the OverScroller over the range from the minimum scroll up to 0
            // on each axis.
            if (scroller.canFling(velocityX, velocityY)) {
                OverScroller overScroller = scroller.scroller;
                int startX = scroller.getStartX();
                int startY = scroller.getStartY();
                int flingVelocityX = (int) velocityX;
                int flingVelocityY = (int) velocityY;
                int minScrollX = scroller.getMinHorizontalScroll();
                int minScrollY = scroller.getMinVerticalScroll();
                // Accelerate a fling in the same direction as the running one.
                if (overScroller.flywheel && !overScroller.isFinished()) {
                    float oldVelocityX = OverScroller.SplineOverScroller.currentVelocity(overScroller.scrollerX);
                    float oldVelocityY = OverScroller.SplineOverScroller.currentVelocity(overScroller.scrollerY);
                    float newVelocityX = flingVelocityX;
                    // The velocities are summed only when both axes keep their sign: a running 800
                    // plus a new 1200 gives 2000.
                    if (Math.signum(newVelocityX) == Math.signum(oldVelocityX)) {
                        float newVelocityY = flingVelocityY;
                        if (Math.signum(newVelocityY) == Math.signum(oldVelocityY)) {
                            flingVelocityX = (int) (newVelocityX + oldVelocityX);
                            flingVelocityY = (int) (newVelocityY + oldVelocityY);
                        }
                    }
                }
                // Mode 1 makes computeScroll step this as a fling.
                overScroller.mode = 1;
                overScroller.scrollerX.fling(startX, flingVelocityX, minScrollX, 0, 0);
                overScroller.scrollerY.fling(startY, flingVelocityY, minScrollY, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            // When isDirectionDominant declines, the fling is consumed with no movement.
            if (!scroller.isDirectionDominant(velocityX, velocityY)) {
                return true;
            }

            // A fling along the paging axis: if the content is pulled partway past an end,
            // flinging in the direction of the pull turns the page, and any other fling springs
            // back. At rest at either end, a fling toward the leading or trailing side asks for
            // that block when the core is not at it, and otherwise turns the page.
            if (scroller.horizontal) {
                int startY = scroller.getStartY();
                int minScrollY = scroller.getMinVerticalScroll();

                if (startY != 0 && startY != minScrollY) {
                    if (startY > 0 && velocityY > 0) {
                        scrollInDirection(PhysicalDirection.UP, null);
                    } else if (startY < 0 && velocityY < 0) {
                        scrollInDirection(PhysicalDirection.DOWN, null);
                    } else {
                        springBack();
                    }
                } else if (!viewerCore.isLeadingEnd() && velocityY > 0) {
                    requestLeadingBlock(true);
                } else if (!viewerCore.isTrailingEnd() && velocityY < 0) {
                    requestTrailingBlock(true);
                } else if (velocityY > 0) {
                    scrollInDirection(PhysicalDirection.UP, null);
                } else if (velocityY < 0) {
                    scrollInDirection(PhysicalDirection.DOWN, null);
                }
            } else {
                // The x axis follows the same pattern, with the leading and trailing sides swapped
                // for right-to-left spreads.
                int startX = scroller.getStartX();
                int minScrollX = scroller.getMinHorizontalScroll();

                if (startX != 0 && startX != minScrollX) {
                    if (startX > 0 && velocityX > 0) {
                        scrollInDirection(PhysicalDirection.LEFT, null);
                    } else if (startX < 0 && velocityX < 0) {
                        scrollInDirection(PhysicalDirection.RIGHT, null);
                    } else {
                        springBack();
                    }
                } else if (!viewerCore.isLeadingEnd()
                    && (velocityX > 0 && !viewerCore.isSpreadRightToLeft()
                    || velocityX < 0 && viewerCore.isSpreadRightToLeft())) {

                    requestLeadingBlock(true);
                } else if (!viewerCore.isTrailingEnd()
                    && (velocityX > 0 && viewerCore.isSpreadRightToLeft()
                    || velocityX < 0 && !viewerCore.isSpreadRightToLeft())) {

                    requestTrailingBlock(true);
                } else if (velocityX > 0) {
                    scrollInDirection(PhysicalDirection.LEFT, null);
                } else if (velocityX < 0) {
                    scrollInDirection(PhysicalDirection.RIGHT, null);
                }
            }

            return true;
        }

        /**
         * The tap callbacks consume the event and nothing more; taps reach the core only through
         * dispatchTap.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }
    }

    /**
     * Answers the outstanding tap in pendingTapParams with a target type matching the core
     * callback, and passes selection updates and coded messages on.
     */
    class InternalFeedbackListener implements ViewerFeedbackListener {

        @Override
        public final void onLink(String markerId) {
            // Feedback that arrives with no outstanding tap is ignored.
            TapParams params = pendingTapParams;
            if (params == null) {
                return;
            }
            TapEventListener listener = params.listener;
            // Marker and plain-tap answers are delivered only if the tap is not handled yet; every
            // answering callback clears pendingTapParams so the next tap is accepted.
            if (!params.handled) {
                params.handled = true;
                listener.onTap(
                    new TapEventListener.TapEvent(params.type,
                        params.x,
                        params.y,
                        TapEventListener.TargetType.MARKER,
                        markerId)
                );
            }
            pendingTapParams = null;
        }

        @Override
        public final void onWarning(String uri) {
            TapParams params = pendingTapParams;
            if (params == null) {
                return;
            }
            TapEventListener listener = params.listener;
            params.handled = true;
            // External links are reported with the core's string parsed as a Uri.
            listener.onTap(new TapEventListener.TapEvent(params.type,
                params.x,
                params.y,
                TapEventListener.TargetType.EXTERNAL_LINK,
                Uri.parse(uri)));
            pendingTapParams = null;
        }

        @Override
        public final void onMessage(String uri) {
            TapParams params = pendingTapParams;
            if (params == null) {
                return;
            }
            TapEventListener listener = params.listener;
            params.handled = true;
            listener.onTap(new TapEventListener.TapEvent(params.type,
                params.x,
                params.y,
                TapEventListener.TargetType.INTERNAL_LINK,
                Uri.parse(uri)));
            pendingTapParams = null;
        }

        @Override
        public final void onNavigate(String uri) {
            TapParams params = pendingTapParams;
            if (params == null) {
                return;
            }
            TapEventListener listener = params.listener;
            params.handled = true;
            // The target type comes from the extension: video MIME types become VIDEO, image types
            // IMAGE, and anything else, an unknown type included, UNKNOWN. A webm extension that
            // MimeTypeMap does not know is treated as video/webm.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
            String mimeType;
            if (!MimeTypeMap.getSingleton().hasExtension(extension)
                && "webm".equals(extension)) {

                mimeType = "video/webm";
            } else {
                mimeType =
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
            }
            (new Object[1])[0] = mimeType;
            MarsLog.debug();
            if (mimeType != null && mimeType.startsWith("video")) {
                listener.onTap(new TapEventListener.TapEvent(params.type,
                    params.x,
                    params.y,
                    TapEventListener.TargetType.VIDEO,
                    Uri.parse(uri)));
            } else if (mimeType != null && mimeType.startsWith("image")) {
                listener.onTap(new TapEventListener.TapEvent(params.type,
                    params.x,
                    params.y,
                    TapEventListener.TargetType.IMAGE,
                    Uri.parse(uri)));
            } else {
                listener.onTap(new TapEventListener.TapEvent(params.type,
                    params.x,
                    params.y,
                    TapEventListener.TargetType.UNKNOWN,
                    Uri.parse(uri)));
            }
            pendingTapParams = null;
        }

        @Override
        public final void onStateChanged(boolean success) {
            TapParams params = pendingTapParams;
            if (params == null) {
                return;
            }
            TapEventListener listener = params.listener;
            if (!params.handled) {
                params.handled = true;
                // fromUserTap carries the core's success flag for a tap without a target.
                listener.onTap(
                    new TapEventListener.TapEvent(
                        params.type,
                        params.x,
                        params.y,
                        success,
                        TapEventListener.TargetType.NONE)
                );
            }
            pendingTapParams = null;
        }

        @Override
        public final void onSelectionBounds(@NonNull String text, @NonNull SelectionBounds selectionBounds) {
            // A range selection cancels any curl and starts or updates the selection with the
            // core's rectangles and handle directions.
            if (selectionBounds.kind == SelectionBounds.Kind.RANGE) {
                curlController.reset();
                selectionManager.startSelection(text, new SelectionBoundsParams(
                    selectionBounds.getRange().start.rect,
                    selectionBounds.getRange().end.rect,
                    selectionBounds.getRange().start.direction,
                    selectionBounds.getRange().end.direction,
                    selectionBounds.getRange().reversed)
                );
                return;
            }
            if (selectionBounds.kind == SelectionBounds.Kind.COLLAPSED) {
                SelectionManager manager = selectionManager;
                // A collapsed selection ends the current one unless a handle is being dragged, no
                // selection is active, or no text was selected. selecting is cleared before the
                // listener runs, so the listener already sees the selection as finished.
                if (manager.handleHitsState != SelectionManager.HandleHitsState.HIT
                    && manager.selecting
                    && manager.text != null) {

                    manager.bounds = null;
                    String selectedText = manager.text;
                    SelectionManager.ensureUiThread();
                    SelectionEventListener listener = manager.eventListener;
                    manager.selecting = false;
                    if (listener != null) {
                        listener.onSelectionFinished(selectedText);
                    }
                    manager.text = null;
                }
                return;
            }
            // Any other kind sends the stored selection back to the core, using the centers of the
            // start and end handle rectangles as points.
            SelectionBoundsParams params = selectionManager.bounds;
            if (params != null) {
                Rect startRect = params.startRect;
                Rect endRect = params.endRect;
                setSelection(new PointF(startRect.exactCenterX(),
                        startRect.exactCenterY()),
                    new PointF(endRect.exactCenterX(),
                        endRect.exactCenterY()));
            }
        }

        @Override
        public final void onErrorWithCode(int errorCode, @NonNull String argument) {
            // Coded errors are passed on unchanged as script messages.
            JavaScriptMessageListener listener = javaScriptMessageListener;
            if (listener != null) {
                listener.onReceivedJavaScriptMessage(errorCode, argument);
            }
        }
    }

    class InternalErrorListener implements ViewerErrorListener {
        @Override
        public void onError(@NonNull ViewerError viewerError) {
            // Only the first error after a book load is examined, and only an invalid CFI makes
            // the book open at its start with an immediate snap, executed right away.
            if (invalidCfiPending) {
                invalidCfiPending = false;
                if (viewerError.errorCodeType == ViewerError.ErrorCodeType.INVALID_CFI) {
                    final InitialReference reference;
                    reference = InitialReference.createUnspecified();
                    final boolean immediateSnap = true;

                    applyInitialReference(reference, immediateSnap);
                    viewerCore.executeCommands();
                }
            }
        }
    }

    class InternalViewerClient implements ViewerCore.ViewerClient {
        @Override
        public InputStream getDefaultVideoPosterStream() {
            // Without a provider the core gets null for both the stream and the MIME type.
            DefaultVideoPosterProvider provider = defaultVideoPosterProvider;
            return provider == null
                ? null
                : provider.getDefaultVideoPosterStream();
        }

        @Override
        public String getDefaultVideoPosterMimeType() {
            DefaultVideoPosterProvider provider = defaultVideoPosterProvider;
            return provider == null
                ? null
                : provider.getDefaultVideoPosterMimeType();
        }
    }

    /**
     * Compares each core state with the previous one and turns the differences into analysis, draw
     * and page-change events.
     */
    class InternalStateListener implements ViewerStateListener {

        /**
         * The previous values start as not ready, no text and BLANK, so the first stage other than
         * BLANK counts as the start of an analysis.
         */
        boolean previousReady = false;
        int previousCount = 0;
        ViewerProcessingStage previousStage = ViewerProcessingStage.BLANK;

        @Override
        public void onCriticalFailure() {
            // A critical failure resets count and stage, so the next state is seen as a fresh
            // start; previousReady is kept.
            previousCount = 0;
            previousStage = ViewerProcessingStage.BLANK;

            assertMainThread();
            OnAnalysisListener listener = analysisListener;
            if (listener != null) {
                listener.onAnalysisFinished(false);
            }
        }

        @Override
        public void onChangeViewerStates() {
            final boolean previousReady = this.previousReady;
            final boolean newReady = viewerCore.isReady();
            final int previousCount = this.previousCount;
            final int newCount = viewerCore.getTextCount();
            final ViewerProcessingStage previousStage = this.previousStage;
            final ViewerProcessingStage newStage = viewerCore.getProcessingStage();
            // Analysis starts when the stage leaves BLANK or the text count drops to 0, and it
            // finishes when the count rises from 0; if both hold in one update, only the start is
            // reported.
            final boolean analyzeStart
                = newStage != ViewerProcessingStage.BLANK
                && previousStage == ViewerProcessingStage.BLANK
                || newCount == 0
                && previousCount > 0;
            final boolean analyzeFinish
                = newCount > 0
                && previousCount == 0;
            // Leaving COUNTING sends a single-byte command to the core.
            final boolean countingFinished
                = newStage != ViewerProcessingStage.COUNTING
                && previousStage == ViewerProcessingStage.COUNTING;
            // Once loading is over, an invalid CFI error no longer triggers the fallback.
            if (newStage != ViewerProcessingStage.LOADING
                && previousStage == ViewerProcessingStage.LOADING) {
                invalidCfiPending = false;
            }

            if (analyzeStart) {
                selectionManager.handleHitsState = SelectionManager.HandleHitsState.UNDECIDED;

                // The flag given to the listener is the inverse of scroller.pendingReset.
                final boolean initialLayout = !scroller.pendingReset;

                assertMainThread();
                OnAnalysisListener listener = analysisListener;
                if (listener != null) {
                    listener.onAnalysisStarted(initialLayout);
                }
            } else if (analyzeFinish) {
                assertMainThread();
                OnAnalysisListener listener = analysisListener;
                if (listener != null) {
                    listener.onAnalysisFinished(true);
                }
            }
            if (countingFinished) {
                ViewerCore core = viewerCore;
                core.checkAlive();
                int position = core.commandBuffer.position();
                while (true) {
                    try {
                        core.commandBuffer.put((byte) 61);
                    } catch (BufferOverflowException e) {
                        core.expandCommandBuffer(position);
                        continue;
                    }
                    break;
                }
                viewerCore.executeCommands();
            }

            // Draw events fire when the ready state changes, or when the stage changes while
            // either side is INTERNAL_BUSY or the previous stage is BLANK. The event is a finish
            // when the core is ready and not INTERNAL_BUSY, and a miss otherwise.
            if (previousReady != newReady
                || (((previousStage == ViewerProcessingStage.INTERNAL_BUSY
                || newStage == ViewerProcessingStage.INTERNAL_BUSY)
                || previousStage == ViewerProcessingStage.BLANK)
                && previousStage != newStage)) {

                if (newReady && newStage != ViewerProcessingStage.INTERNAL_BUSY) {
                    assertMainThread();
                    OnDrawListener listener = drawListener;
                    if (listener != null) {
                        listener.onPageDrawFinished();
                    }
                } else {
                    assertMainThread();
                    OnDrawListener listener = drawListener;
                    if (listener != null) {
                        listener.onPageDrawMiss();
                    }
                }
            }

            final PageChangedNotifier notifier = pageChangedNotifier;

            final int currentPageIndex = viewerCore.getCurrentPageIndex();
            final int firstPageIndex = viewerCore.getFirstPageIndex();
            final int secondPageIndex = viewerCore.getSecondPageIndex();

            ViewerCore core = viewerCore;
            core.checkAlive();
            // The ids and offsets of both shown pages identify the displayed area, and only a
            // different area can count as a page change.
            final int firstPageId = core.firstPageId;
            core.checkAlive();
            final int firstPageOffset = core.firstPageOffset;
            core.checkAlive();
            final int secondPageId = core.secondPageId;
            core.checkAlive();
            final int secondPageOffset = core.secondPageOffset;
            boolean isSameArea =
                (firstPageId == notifier.lastFirstPageId)
                    && (firstPageOffset == notifier.lastFirstPageOffset)
                    && (secondPageId == notifier.lastSecondPageId)
                    && (secondPageOffset == notifier.lastSecondPageOffset);
            boolean pageChanged = false;
            // Without horizontal writing, a page change is a move to COUNTING from FORMATTING, a
            // move to IDLE from INTERNAL_BUSY, or reaching the end. With horizontal writing it
            // needs a COUNTING or IDLE stage, no end marker, and indices that differ from the last
            // recorded ones.
            if (!isSameArea) {
                // -3 marks the end of the book.
                final boolean isSpecialEnd =
                    firstPageIndex == -3
                        || secondPageIndex == -3;

                if (!viewerCore.isHorizontalWriting()) {
                    pageChanged = newStage == ViewerProcessingStage.COUNTING
                        && previousStage == ViewerProcessingStage.FORMATTING
                        || newStage == ViewerProcessingStage.IDLE
                        && previousStage == ViewerProcessingStage.INTERNAL_BUSY
                        || isSpecialEnd;
                } else {
                    pageChanged = !isSpecialEnd
                        && (newStage == ViewerProcessingStage.COUNTING
                        || newStage == ViewerProcessingStage.IDLE)
                        && (firstPageIndex != notifier.lastFirstPageIndex
                        || secondPageIndex != notifier.lastSecondPageIndex);
                }
            }
            // With horizontal writing the indices are recorded on every COUNTING or IDLE update
            // away from the end, even when no change is reported.
            if (viewerCore.isHorizontalWriting()
                && firstPageIndex != -3
                && secondPageIndex != -3
                && (newStage == ViewerProcessingStage.COUNTING
                || newStage == ViewerProcessingStage.IDLE)) {

                notifier.lastFirstPageIndex = firstPageIndex;
                notifier.lastSecondPageIndex = secondPageIndex;
            }

            // On a change the new area is stored both in the notifier and in the reading position
            // manager, waiting bookmark receivers are answered if the position is valid, and the
            // listener is told.
            if (pageChanged) {
                notifier.lastFirstPageId = firstPageId;
                notifier.lastFirstPageOffset = firstPageOffset;
                notifier.lastSecondPageId = secondPageId;
                notifier.lastSecondPageOffset = secondPageOffset;

                final ReadingPositionManager manager = readingPositionManager;
                manager.firstPageId = firstPageId;
                manager.firstPageOffset = firstPageOffset;
                manager.secondPageId = secondPageId;
                manager.secondPageOffset = secondPageOffset;
                manager.onBookmarkChanged();

                assertMainThread();
                OnPageChangedListener listener = pageChangedListener;
                if (listener != null) {
                    listener.onPageChanged(currentPageIndex,
                        getFirstPageIndex(),
                        getSecondPageIndex(),
                        !viewerCore.isLeadingEnd(),
                        !viewerCore.isTrailingEnd());
                }
            }

            // Stored last, so every comparison above uses the values from the previous call.
            this.previousReady = newReady;
            this.previousCount = newCount;
            this.previousStage = newStage;
        }

        @Override
        public void onUpdateNavigationPoint(int id, int pageIndex) {
        }

        @Override
        public void onChangeSearchMatchFocus() {
        }

        @Override
        public void onChangeSearchMatchCount() {
        }

        @Override
        public void onSearchFinished() {
        }

        @Override
        public void onSearchReachedToEnd() {
        }

        @Override
        public void onLoadBook() {
            // Right-to-left spreads curl left to right by default, and all others right to left.
            curlController.defaultDirection = viewerCore.isSpreadRightToLeft()
                ? CurlController.CurlDirection.LEFT_TO_RIGHT
                : CurlController.CurlDirection.RIGHT_TO_LEFT;
        }

        @Override
        public void onProfileChanged() {
            compositor.updateRects();
        }

        @Override
        public void onReceiveReadingPositionId(int readingPageId,
                                               int readingPageOffset,
                                               @NonNull String pageCfi,
                                               @NonNull String acsPosition,
                                               @NonNull CssSelectorContainer cssSelector) {
            // Scrollable state is sent only when a listener is set and the reported page CFI
            // differs from the stored one, which is updated just below.
            if (pageScrollableStateListener != null
                && !pageCfi.equals(readingPositionManager.currentCfi)) {

                final PageScrollableStateListener listener = pageScrollableStateListener;

                final int centerHeight = scroller.fitHeight(
                    scroller.getCenterFitType(),
                    scroller.getCenterSize(1f));
                // Example: a center spread fitted 2400 pixels high in a view 1920 high is
                // vertically scrollable.
                final boolean verticallyScrollable = centerHeight > scroller.viewHeight;

                final int centerWidth = scroller.fitWidth(
                    scroller.getCenterFitType(),
                    scroller.getCenterSize(1f));
                final boolean horizontallyScrollable = centerWidth > scroller.viewWidth;

                listener.onPageScrollableStateChanged(pageCfi,
                    verticallyScrollable,
                    horizontallyScrollable);

            }

            // The position is stored after the scrollable check, and then the bookmark receivers
            // are answered if it matches a shown page.
            final ReadingPositionManager manager = readingPositionManager;

            manager.readingPageId = readingPageId;
            manager.readingPageOffset = readingPageOffset;
            manager.currentCfi = pageCfi;
            manager.currentAcsPosition = acsPosition;
            manager.currentCssSelector = cssSelector;
            manager.onBookmarkChanged();
        }
    }

    /**
     * Keeps the last reading position reported by the core together with the ids of the shown
     * pages, and answers bookmark receivers once the two agree.
     */
    public class ReadingPositionManager {
        /**
         * Concurrent sets, so receivers can be added from other threads while a delivery copies
         * the set.
         */
        @NonNull
        private final Set<BookmarkReceiver<String>> pendingBookmarkReceivers =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Receivers in this public set get the ACS position rather than the CFI, each of them
         * once.
         */
        @NonNull
        public final Set<BookmarkReceiver<String>> stringBookmarkReceivers =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
        @NonNull
        private final Set<BookmarkReceiver<CssSelectorContainer>> cssSelectorReceivers =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

        String currentCfi = null;
        public String currentAcsPosition = null;
        CssSelectorContainer currentCssSelector = null;
        /**
         * -1 marks a value not yet reported, and isBookmarkValid needs both reading values to be
         * set.
         */
        int readingPageId = -1, readingPageOffset = -1;
        int firstPageId = -1, firstPageOffset = -1;
        int secondPageId = -1, secondPageOffset = -1;

        final void addBookmarkReceiver(@NonNull BookmarkReceiver<String> receiver) {
            if (isBookmarkValid()) {
                receiver.onBookmarkReturned(currentCfi);
            } else {
                pendingBookmarkReceivers.add(receiver);
            }
        }

        /**
         * Each set is copied and cleared before delivery, so each receiver is answered once and
         * receivers added during a callback are not called from this loop.
         */
        final void onBookmarkChanged() {
            if (!isBookmarkValid()) {
                return;
            }

            if (!pendingBookmarkReceivers.isEmpty()) {
                ArrayList<BookmarkReceiver<String>> copy =
                    new ArrayList<>(pendingBookmarkReceivers);
                pendingBookmarkReceivers.clear();
                for (BookmarkReceiver<String> receiver : copy) {
                    receiver.onBookmarkReturned(currentCfi);
                }
            }

            if (!stringBookmarkReceivers.isEmpty()) {
                ArrayList<BookmarkReceiver<String>> copy =
                    new ArrayList<>(stringBookmarkReceivers);
                stringBookmarkReceivers.clear();
                for (BookmarkReceiver<String> receiver : copy) {
                    receiver.onBookmarkReturned(currentAcsPosition);
                }
            }

            if (!cssSelectorReceivers.isEmpty()) {
                ArrayList<BookmarkReceiver<CssSelectorContainer>> copy =
                    new ArrayList<>(cssSelectorReceivers);
                cssSelectorReceivers.clear();
                for (BookmarkReceiver<CssSelectorContainer> receiver : copy) {
                    receiver.onBookmarkReturned(currentCssSelector);
                }
            }
        }

        /**
         * Whether the received reading position belongs to one of the displayed pages.
         */
        public final boolean isBookmarkValid() {
            // Example: a reading page with id 7 and offset 0 is valid while the first or the
            // second shown page has id 7 and offset 0.
            return readingPageId != -1 && readingPageOffset != -1
                && (readingPageId == firstPageId && readingPageOffset == firstPageOffset
                || readingPageId == secondPageId && readingPageOffset == secondPageOffset);
        }
    }

    /**
     * Reports to the page manipulation listener when a scroll or zoom has ended, leaving out
     * repeats of the same state.
     */
    public class PageManipulationCompleteNotifier {

        /**
         * True from a touch going down until it goes up or is cancelled.
         */
        boolean touching;
        private List<PageStatus> lastPageStatuses;
        private float lastScale;

        private PageManipulationCompleteNotifier() {
            reset();
        }

        final void dispatchCompleteIfIdle() {
            if (!touching && !isBusy()) {
                dispatchComplete();
            }
        }

        private void reset() {
            lastPageStatuses = null;
            lastScale = 0;
        }

        /**
         * Without a listener nothing is recorded either. A scale change is reported as
         * onZoomComplete; otherwise a change in any page index or displayed area is reported as
         * onScrollComplete. The statuses and scale are then remembered for the next comparison.
         */
        public final void dispatchComplete() {
            final PageManipulationCompleteListener listener =
                pageManipulationCompleteListener;

            if (listener != null) {
                final List<PageStatus> pageStatuses = scroller.getPageStatuses();
                final float zoom = scroller.getFitScale();
                if (zoom != lastScale) {
                    listener.onZoomComplete(pageStatuses);
                } else if (!isSameStatus(pageStatuses, lastPageStatuses)) {
                    listener.onScrollComplete(pageStatuses);
                }
                lastPageStatuses = pageStatuses;
                lastScale = zoom;
            }
        }

        /**
         * The lists are compared in order, so the same pages in a different order count as
         * different.
         */
        private static boolean isSameStatus(@NonNull List<PageStatus> statuses,
                                            @NonNull List<PageStatus> otherStatuses) {

            if (statuses.size() != otherStatuses.size()) {
                return false;
            }

            for (int i = 0, size = statuses.size(); i < size; i++) {
                PageStatus status = statuses.get(i);
                PageStatus otherStatus = otherStatuses.get(i);
                if (status.pageIndex != otherStatus.pageIndex
                    || !status.displayedArea.equals(otherStatus.displayedArea)) {

                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Last values compared by InternalStateListener; -1 marks nothing recorded yet.
     */
    class PageChangedNotifier {
        int lastFirstPageIndex = -1;
        int lastSecondPageIndex = -1;
        int lastFirstPageId = -1;
        int lastFirstPageOffset = -1;
        int lastSecondPageId = -1;
        int lastSecondPageOffset = -1;
    }

    /**
     * Stored in scroller.transitionAnimation by setPageTransitionAnimation.
     */
    public enum PageTransitionAnimation {
        /** It curls. */
        CURL,

        /** It slides. */
        SLIDE
    }
}
