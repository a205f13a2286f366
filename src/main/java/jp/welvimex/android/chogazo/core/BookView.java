/*
 * Draws a book's sheets with OpenGL ES 1 on a render-on-demand surface, and turns touch input into
 * drags, flings, pinches and taps. A BookPager held in the pager field owns the layout and
 * loading. This view feeds the pager the view size, scroll and zoom moves, and its mode settings,
 * then calls requestRender after each change. The pager calls back through the package-private
 * hooks so that the view can redraw and pass page changes, load states and stages on to the
 * listeners. Page-turn slides and drag settling run through one Scroller, and zooms go through
 * applyZoomAt, which keeps the focus point fixed on screen.
 */
package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.ViewUtils;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.Size;

/**
 * The fixed-layout reading view: draws the sheets of a {@link Book} with OpenGL ES 1 through a
 * {@link BookPager}, turns pages by slide animation or scrolls them continuously, zooms, and
 * reports page changes, taps, errors and drawing state to its listeners.
 */
public class BookView extends GLSurfaceView {

    public enum ScaleType {
        FIT_CENTER,
        FIT_WIDTH,
        FIT_HEIGHT
    }

    public enum ViewerStage {
        LAYOUT,
        ARRANGING,
        READY
    }

    /**
     * The direction reported for edges and page changes: TOP_TO_BOTTOM whenever vertical is set,
     * otherwise from the pager's rtl flag.
     */
    public enum ProgressionDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        TOP_TO_BOTTOM
    }

    public enum PageTransitionAnimation {
        SLIDE,
        SCROLL
    }

    /**
     * Where a page is shown: its key and index, the type of the image shown instead of it (-1 for
     * its own image), its natural size, its bounds on the view and those bounds at zoom 1.
     */
    public static class PageStatus {
        public final String key;
        public final int index;
        public final int imageType;
        public final Size viewSize;
        public final Size displaySize;
        public final RectF bounds;
        public final RectF unzoomedBounds;
        /**
         * Passed in by the caller; this class does not derive it from the other fields.
         */
        public final boolean empty;

        public PageStatus(@NonNull String key, int index, int imageType, @NonNull Size viewSize,
                          @NonNull Size displaySize, @NonNull RectF bounds, boolean empty) {
            this.key = key;
            this.index = index;
            this.imageType = imageType;
            this.viewSize = viewSize;
            this.displaySize = displaySize;
            this.bounds = bounds;
            this.empty = empty;
            // Taken after bounds and displaySize are set, because getScale reads them.
            float scale = getScale();
            // Divides each edge by the current scale to give the zoom-1 rectangle: a page of
            // natural width 300 shown 600 wide has scale 2, so a left edge of 100 becomes 50.
            this.unzoomedBounds = new RectF(bounds.left / scale, bounds.top / scale,
                    bounds.right / scale, bounds.bottom / scale);
        }

        /** The scale of the page: its width on the view over its natural width. */
        public final float getScale() {
            // A zero or negative natural width gives scale 1, so the division for unzoomedBounds
            // never divides by zero.
            return displaySize.width > 0 ? bounds.width() / displaySize.width : 1f;
        }
    }

    /** A coloured rectangle over a page, in the page's coordinates. */
    public static class Highlight {
        public final int pageIndex;
        public final int imageType;
        public final RectF rect;
        public final int color;

        public Highlight(int pageIndex, int imageType, @NonNull RectF rect, int color) {
            this.pageIndex = pageIndex;
            this.imageType = imageType;
            this.rect = rect;
            this.color = color;
        }
    }

    public interface TapEventListener {
        void onSingleTapConfirmed(@NonNull MotionEvent event);

        void onLongPress(@NonNull MotionEvent event);

        void onDoubleTap(@NonNull MotionEvent event);
    }

    public interface OnDrawListener {
        void onPageDrawFinished();

        void onPageDrawMiss();
    }

    public interface OnPageChangedListener {
        void onPageChanged(int pageIndex, @NonNull List<Integer> pageIndexes, boolean isFirstPage, boolean isLastPage);

        void onMoveToBeforeFirstPage(@NonNull ProgressionDirection direction, boolean isLeftEnd);

        void onMoveToAfterLastPage(@NonNull ProgressionDirection direction, boolean isRightEnd);
    }

    public interface OnAccessScrollListener {
        void onPageShown(@NonNull String sheetId, boolean beforeScrollable, boolean afterScrollable);
    }

    public interface OnErrorListener {
        void onError(@NonNull CgvError error, int pageIndex);
    }

    public interface PinchGestureListener {
        void onPinchBegin(float scaleFactor);

        void onPinch(float scaleFactor);

        void onPinchEnd(float scaleFactor);
    }

    public interface PageManipulationCompleteListener {
        void onScrollComplete(@NonNull List<PageStatus> statusList);

        void onZoomComplete(@NonNull List<PageStatus> statusList);
    }

    public interface OnDrawingAreaChangedListener {
        void onDrawingAreaChanged(@NonNull List<PageStatus> statuses);
    }

    public interface ViewerStageChangeListener {
        void onStageChanged(@NonNull ViewerStage stage);
    }

    /** Reports moves of the drawn area. */
    final class FrameNotifier {
        final void notifyFrameChanged() {
            // Does nothing when there is no listener or no book, so callers can fire it after
            // every move without checks.
            if (onDrawingAreaChangedListener != null && pager != null) {
                onDrawingAreaChangedListener.onDrawingAreaChanged(pager.getVisiblePageStatuses());
            }
        }
    }

    /** Reports the end of a zoom. */
    final class ZoomNotifier {
        final void notifyZoomFinished() {
            // Sends the visible page statuses as they stand once the zoom has been applied.
            if (pageManipulationCompleteListener != null && pager != null) {
                pageManipulationCompleteListener.onZoomComplete(pager.getVisiblePageStatuses());
            }
        }
    }

    /**
     * Moves the pager's scroll position to a target over a duration, one step per animation
     * frame.
     */
    final class Scroller implements Runnable {
        /**
         * Uses the default factor, so the curve is 1-(1-t)^2 and the motion slows toward the
         * target.
         */
        private final DecelerateInterpolator interpolator = new DecelerateInterpolator();
        private float fromX;
        private float fromY;
        private float toX;
        private float toY;
        /**
         * In SystemClock.uptimeMillis time, matching the clock that run reads.
         */
        private long startTime;
        private long duration;
        private boolean running;
        @Nullable
        private Runnable onFinished;

        final void start(float x, float y, long durationMillis, @Nullable Runnable finished) {
            // Cancels any slide already running, which also drops that slide's finish callback.
            abort();
            // Starts from the pager's present scroll position, so a slide that begins mid-drag
            // continues from where the finger left it.
            fromX = pager.scrollX;
            fromY = pager.scrollY;
            toX = x;
            toY = y;
            duration = Math.max(0, durationMillis);
            startTime = SystemClock.uptimeMillis();
            onFinished = finished;
            running = true;
            // Applies the first step at once instead of waiting for the next frame.
            run();
        }

        final boolean isRunning() {
            return running;
        }

        /** Stops where it is; the finish callback is not run. */
        final void abort() {
            running = false;
            onFinished = null;
            // Also drops any queued frame step, so a posted run cannot resume the slide.
            removeCallbacks(this);
        }

        @Override
        public void run() {
            if (!running || pager == null) {
                return;
            }
            // Measures from the start time on every frame, so a late frame jumps ahead instead of
            // slowing the whole slide.
            long elapsed = SystemClock.uptimeMillis() - startTime;
            // A zero duration gives t = 1 and finishes in this call. With a duration of 300 and
            // 150 elapsed, t is 0.5, f is 0.75, and a move from x 0 to 400 gives 300.
            float t = duration == 0 ? 1f : Math.min(1f, (float) elapsed / duration);
            float f = interpolator.getInterpolation(t);
            float x = fromX + (toX - fromX) * f;
            float y = fromY + (toY - fromY) * f;
            // Passes the gap between the current scroll and this frame's point, recomputed from
            // the start and target each frame rather than added up.
            pager.scrollBy(pager.scrollX - x, pager.scrollY - y);
            requestRender();
            frameNotifier.notifyFrameChanged();
            if (t >= 1f) {
                // Clears the running state and the stored callback before calling anything out, so
                // a callback that starts a new slide keeps its own state.
                running = false;
                Runnable finished = onFinished;
                onFinished = null;
                // Tells the completion listener first, then the caller's callback.
                onScrollFinished();
                if (finished != null) {
                    finished.run();
                }
            } else {
                // Schedules the next step for the next animation frame until t reaches 1.
                ViewUtils.postOnAnimation(BookView.this, this);
            }
        }
    }

    /**
     * The lower bound for every zoom, which is the unzoomed fit. setMaxScale keeps maxScale at or
     * above it.
     */
    private static final float MIN_SCALE = 1f;

    /**
     * Replaced by setContent and nulled by release. Renderer code copies it to a local before use,
     * so a swap during a frame does not split the frame between two books.
     */
    @Nullable public BookPager pager;
    public final GlHandler glHandler;
    public final LoadExecutor workerThread = new LoadExecutor();
    @Nullable BlankPageData[] blankPages;
    int backgroundColor;
    int sheetSpacing;
    public boolean vertical;
    boolean verticalScroll;
    boolean keepScale;
    final Scroller scroller = new Scroller();
    @Nullable LoadIndicator loadIndicator;
    @Nullable Shadow shadow;
    @Nullable Gutter gutter;
    @Nullable OnErrorListener onErrorListener;
    final FrameNotifier frameNotifier = new FrameNotifier();
    final ZoomNotifier zoomNotifier = new ZoomNotifier();
    public final ScaleGestureDetector scaleGestureDetector;

    private final GestureDetector gestureDetector;
    /**
     * Drives animated zooms for zoomTo. It is cancelled on release.
     */
    private final ZoomAnimation zoomAnimation = new ZoomAnimation(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the RGB parts are used; the GL clear always uses alpha 1.
     */
    private int clearColor = Color.BLACK;
    private boolean spreadMode;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private PageTransitionAnimation pageTransitionAnimation = PageTransitionAnimation.SLIDE;
    private float maxScale = 4f;
    /**
     * In milliseconds, used for both page turns and drag settling.
     */
    private long slideAnimationDuration = 300;
    private boolean flickSwitching = true;
    @Nullable private Image[] errorImages;
    private float pinchStartScale = 1f;
    /**
     * Set by onScroll and cleared on each down and by a fling. It tells onTouchEvent whether a
     * released drag must settle onto a sheet.
     */
    private boolean dragged;

    @Nullable private TapEventListener tapEventListener;
    @Nullable private OnDrawListener onDrawListener;
    @Nullable private OnPageChangedListener onPageChangedListener;
    @Nullable private OnAccessScrollListener onAccessScrollListener;
    @Nullable private PinchGestureListener pinchGestureListener;
    @Nullable private PageManipulationCompleteListener pageManipulationCompleteListener;
    @Nullable private OnDrawingAreaChangedListener onDrawingAreaChangedListener;
    @Nullable private ViewerStageChangeListener viewerStageChangeListener;

    public BookView(@NonNull Context context) {
        super(context);
        // Created before setRenderer because the renderer's callbacks use it.
        glHandler = new GlHandler(this);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Turns off depth testing, turns on alpha blending and enables 2D textures.
                gl.glDisable(GL10.GL_DEPTH_TEST);
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                // Marks the surface ready after the GL state is set.
                glHandler.setSurfaceReady(true);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                gl.glViewport(0, 0, width, height);
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glLoadIdentity();
                // Top and bottom are swapped so the origin is top-left with y downward, matching
                // view pixel coordinates.
                gl.glOrthof(0, width, height, 0, -1, 1);
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Runs the GL tasks queued through glHandler before clearing, so textures they
                // upload can be drawn in this frame.
                glHandler.runPending(gl);
                gl.glClearColor(Color.red(clearColor) / 255f, Color.green(clearColor) / 255f,
                        Color.blue(clearColor) / 255f, 1f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                BookPager current = pager;
                if (current != null) {
                    current.drawSheets(gl);
                }
            }
        });
        // Called after setRenderer, as GLSurfaceView requires. Frames are drawn only on
        // requestRender, which is why every change in this class asks for one.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (scroller.isRunning()) {
                    // A running turn completes at once, so its callback still runs.
                    scroller.startTime = 0;
                    // Setting startTime to 0 makes this run measure elapsed time from zero, so it
                    // lands on the target and fires the completion callbacks before abort would
                    // drop them.
                    scroller.run();
                }
                stopScrolling();
                dragged = false;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapEventListener != null) {
                    tapEventListener.onSingleTapConfirmed(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (tapEventListener != null) {
                    tapEventListener.onDoubleTap(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (tapEventListener != null) {
                    tapEventListener.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored until the pager is ready and while a pinch is active, so the
                // two gestures do not move the sheets at the same time.
                if (pager == null || !pager.isReady() || scaleGestureDetector.isInProgress()) {
                    return false;
                }
                dragged = true;
                // The GestureDetector distances point against the finger's motion, so they are
                // negated for canFlip. A sheet that can flip follows the finger directly.
                // Otherwise the content scrolls, as it always does in scroll mode.
                if (!isScrollMode() && pager.canFlip(-distanceX, -distanceY)) {
                    pager.moveToPosition(pager.getMainSheetX() - distanceX, pager.getMainSheetY() - distanceY, true);
                    pager.updateFrames();
                } else {
                    pager.scrollBy(distanceX, distanceY);
                }
                requestRender();
                frameNotifier.notifyFrameChanged();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only flings mostly along the turn axis count, and only in slide mode with flick
                // switching on.
                if (pager == null || isScrollMode() || !flickSwitching || !isFlipGesture(velocityX, velocityY)) {
                    return false;
                }
                float velocity = vertical ? velocityY : velocityX;
                // A fling toward the left (or up) shows what lies to the right (or below).
                boolean towardRight = velocity < 0;
                // In a left-to-right book a leftward fling goes forward. With rtl set, a rightward
                // fling goes forward instead. Vertical books go forward on an upward fling.
                boolean forward = vertical ? towardRight : (towardRight != pager.rtl);
                // Cleared so that onTouchEvent does not settle the drag while the turn is running.
                dragged = false;
                turnPage(forward, null);
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Records the scale where the pinch began and reports it to the listener.
                pinchStartScale = getScale();
                if (pinchGestureListener != null) {
                    pinchGestureListener.onPinchBegin(pinchStartScale);
                }
                // Returning false while no book is ready tells ScaleGestureDetector to ignore the
                // rest of this pinch, though onPinchBegin has already fired.
                return pager != null && pager.isReady();
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the live scale by the step factor and clamps it: at 2 with a factor
                // of 1.5 it becomes 3, and a factor of 3 would give 6, clamped to maxScale (4 by
                // default).
                float scale = clampScale(getScale() * detector.getScaleFactor());
                applyZoomAt(detector.getFocusX(), detector.getFocusY(), scale);
                if (pinchGestureListener != null) {
                    pinchGestureListener.onPinch(scale);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (pinchGestureListener != null) {
                    pinchGestureListener.onPinchEnd(getScale());
                }
                // Completion is reported once per pinch, at the end, not on every step.
                zoomNotifier.notifyZoomFinished();
            }
        });
    }

    // ---- content ----

    public void setContent(@NonNull Book book) {
        setContent(book, null);
    }

    /**
     * Shows the book, starting at the page whose CFI matches cfi (or the first page).
     */
    public void setContent(@NonNull Book book, @Nullable String cfi) {
        // Stops and releases the previous book before building the new pager, so two pagers never
        // load at once.
        release();
        BookPager newPager = new BookPager(this, book);
        // The sheet items must exist before the CFI can be resolved to an index.
        newPager.reloadSheetItems();
        if (cfi != null) {
            int index = newPager.getPageIndexByCfi(cfi);
            // A CFI that matches no page gives a negative index, and the book then opens at the
            // pager's default page.
            if (index >= 0) {
                newPager.setPageIndex(index);
            }
        }
        // Assigned before startLoading and layoutPager because layoutPager reads the field.
        pager = newPager;
        newPager.startLoading();
        layoutPager();
    }

    /** Stops loading and drops the current book. */
    public void release() {
        // Animations are stopped before the pager is dropped, so no frame step reaches the
        // released pager.
        scroller.abort();
        zoomAnimation.cancel();
        BookPager old = pager;
        // Nulled before stopping the old pager, so gestures and frames arriving meanwhile see no
        // book.
        pager = null;
        if (old != null) {
            old.stopLoading();
            old.releaseResources();
        }
    }

    private void layoutPager() {
        BookPager current = pager;
        // Before the first measure the size is 0, so layout waits for onSizeChanged, which calls
        // this again.
        if (current == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        current.setViewSize(getWidth(), getHeight());
        // In scroll mode the view scrolls to the current page; in slide mode it lays the sheets
        // out around it.
        if (isScrollMode()) {
            current.scrollToCurrentPage();
        } else {
            current.onSheetsLoaded(false);
        }
        requestRender();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPager();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pager != null) {
            // Loading follows the surface lifecycle, stopping here and restarting in onResume.
            pager.stopLoading();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pager != null) {
            pager.startLoading();
        }
    }

    // ---- navigation ----

    /**
     * Turns to the next (forward) or previous sheet with the slide animation. At either end of
     * the book the page-changed listener hears of it instead.
     *
     * @return true when a turn started
     */
    public boolean turnPage(boolean forward, @Nullable final Runnable onFinished) {
        // When no book is ready, and at either end of the book, onFinished still runs at once, so
        // callers get their callback whether or not a turn happens.
        BookPager current = pager;
        if (current == null || !current.isReady()) {
            if (onFinished != null) {
                onFinished.run();
            }
            return false;
        }
        // Moves by one sheet, not one page. From sheet 0, a backward turn gives -1, which is
        // invalid and goes to notifyEdge.
        int target = current.getCurrentSheetIndex() + (forward ? 1 : -1);
        if (!current.isValidSheetIndex(target)) {
            notifyEdge(forward);
            if (onFinished != null) {
                onFinished.run();
            }
            return false;
        }
        scroller.start(current.getSheetX(target, true), current.getSheetY(target, true),
                slideAnimationDuration, onFinished);
        return true;
    }

    private void notifyEdge(boolean forward) {
        if (onPageChangedListener == null) {
            return;
        }
        ProgressionDirection direction = getProgressionDirection();
        if (forward) {
            // The end flag is false only for right-to-left books. Left-to-right and top-to-bottom
            // books report true.
            onPageChangedListener.onMoveToAfterLastPage(direction, direction != ProgressionDirection.RIGHT_TO_LEFT);
        } else {
            onPageChangedListener.onMoveToBeforeFirstPage(direction, direction != ProgressionDirection.RIGHT_TO_LEFT);
        }
    }

    /** Shows the page at the sheet-item index at once. */
    public void moveToPage(int index) {
        // Any running slide is cancelled without its callback.
        stopScrolling();
        if (pager != null) {
            // In scroll mode only the current page is set here; no sheet reload follows.
            pager.setCurrentPage(index);
            if (!isScrollMode()) {
                pager.onSheetsLoaded(false);
            }
        }
    }

    public int getCurrentPageIndex() {
        // Returns -1 while no book is set, like the other getters below.
        return pager != null ? pager.pageIndex : -1;
    }

    @NonNull
    public List<Integer> getVisiblePageIndexes() {
        // Returns a fresh empty list when there is no book, so callers never get null.
        return pager != null ? pager.getVisiblePageIndexes() : new java.util.ArrayList<Integer>();
    }

    /** The number of sheet items, blank pages included. */
    public int getPageCount() {
        return pager != null ? pager.getSheetItemCount() : -1;
    }

    /** The number of book pages, blank pages left out. */
    public int getBookPageCount() {
        return pager != null ? pager.getPageCount() : -1;
    }

    @Nullable
    public String getPageLocation(int index) {
        return pager != null ? pager.getPageLocation(index) : null;
    }

    @NonNull
    public ProgressionDirection getProgressionDirection() {
        if (vertical) {
            return ProgressionDirection.TOP_TO_BOTTOM;
        }
        return pager != null && pager.rtl ? ProgressionDirection.RIGHT_TO_LEFT : ProgressionDirection.LEFT_TO_RIGHT;
    }

    // ---- zoom ----

    public float getScale() {
        // Returns 1 until the main sheet has been laid out.
        return pager != null && pager.isMainSheetLayouted() ? pager.getMainSheetScale() : 1f;
    }

    /** Zooms to scale around (focusX, focusY), animated or at once. */
    public void zoomTo(float focusX, float focusY, float scale, boolean animated) {
        if (pager == null) {
            return;
        }
        float target = clampScale(scale);
        // Falls back to an immediate zoom when no animation is started.
        if (animated && zoomAnimation.startZoom(focusX, focusY, target)) {
            return;
        }
        applyZoomAt(focusX, focusY, target);
        zoomNotifier.notifyZoomFinished();
    }

    private void applyZoomAt(float focusX, float focusY, float scale) {
        BookPager current = pager;
        if (current == null || !current.isReady()) {
            return;
        }
        // The scale and position change together under BookPager.lock, so other code holding that
        // lock never sees one without the other.
        synchronized (BookPager.lock) {
            float before = current.getMainSheetScale();
            float x = current.getMainSheetX();
            float y = current.getMainSheetY();
            current.setZoom(scale);
            // Keeps the point under the focus still. With the focus at 500, the sheet at x 100 and
            // scale 1 going to 2, the ratio is 2 and the new x is 500 - 400*2 = -300, so the
            // content point still sits at 500.
            float ratio = before > 0 ? scale / before : 1f;
            current.moveToPosition(focusX - (focusX - x) * ratio, focusY - (focusY - y) * ratio, true);
            current.updateFrames();
        }
        requestRender();
        frameNotifier.notifyFrameChanged();
    }

    private float clampScale(float scale) {
        // Clamps to the range from 1 to maxScale.
        return Math.max(MIN_SCALE, Math.min(maxScale, scale));
    }

    // ---- thumbnails ----

    /**
     * Loads the image of the page at the sheet-item index, fitted within width x height, on the
     * worker threads; the callback runs on the main thread (null when it failed).
     */
    public void requestPageThumbnail(int index, final int height, final int width,
                                     @NonNull LoadExecutor.ResultCallback<Bitmap> callback) {
        final BookPager current = pager;
        final SheetItem sheetItem = current != null ? current.getSheetItem(index) : null;
        if (sheetItem == null) {
            // With no book or an index without a sheet item, the callback runs at once on the
            // calling thread with null, not on the main thread.
            callback.accept(null);
            return;
        }
        workerThread.enqueue(new LoadExecutor.LoadRequest<Bitmap>(mainHandler, callback) {
            @Override
            protected void execute() throws Throwable {
                if (sheetItem.isEmpty()) {
                    // Each side is raised to at least 1, since Bitmap.createBitmap rejects zero
                    // sizes. Blank pages get a white image at the requested size.
                    Bitmap blank = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
                    blank.eraseColor(Color.WHITE);
                    deliver(blank);
                    return;
                }
                // The loader is given width before height, while this method takes height first.
                deliver(current.book.getLoader().load(sheetItem.item.getKey(), width, height, false, this));
            }
        });
    }

    // ---- callbacks from the pager ----

    public final boolean isScrollMode() {
        return pageTransitionAnimation == PageTransitionAnimation.SCROLL;
    }

    final boolean isSpreadMode() {
        return spreadMode;
    }

    final boolean isLandscape() {
        return getWidth() > getHeight();
    }

    final boolean isContinuousSheet() {
        // Continuous sheets are used exactly when scroll mode is on.
        return isScrollMode();
    }

    @NonNull
    final ScaleType getScaleType() {
        return scaleType;
    }

    /** Whether a move mostly follows the page-turn axis. */
    final boolean isFlipGesture(float dx, float dy) {
        // Ties count as no flip: a move of 30 by 30 returns false.
        return vertical ? Math.abs(dy) > Math.abs(dx) : Math.abs(dx) > Math.abs(dy);
    }

    /** The index of the image among the error images, or -1 for the page's own image. */
    final int getImageType(@Nullable Image image) {
        if (image != null && errorImages != null) {
            for (int i = 0; i < errorImages.length; i++) {
                // Matched by identity. After setErrorImages replaces the array, images set earlier
                // no longer match and report -1.
                if (errorImages[i] == image) {
                    return i;
                }
            }
        }
        return -1;
    }

    final void notifyPageChanged() {
        BookPager current = pager;
        if (onPageChangedListener == null || current == null) {
            return;
        }
        List<Integer> indexes = current.getVisiblePageIndexes();
        int count = current.getSheetItemCount();
        // The first and last flags are set when index 0 or the last sheet-item index is visible.
        // With no items, count - 1 is -1 and the last flag stays false.
        onPageChangedListener.onPageChanged(current.pageIndex, indexes, indexes.contains(0), indexes.contains(count - 1));
    }

    final void onPageLoadStateChanged(boolean loaded) {
        if (onDrawListener == null) {
            return;
        }
        if (loaded) {
            onDrawListener.onPageDrawFinished();
        } else {
            onDrawListener.onPageDrawMiss();
        }
    }

    final void onSheetUpdated(boolean mainSheet) {
        requestRender();
        // Only main-sheet updates move the reported drawing area. Other sheets just redraw.
        if (mainSheet) {
            frameNotifier.notifyFrameChanged();
        }
    }

    final void onTileStateChanged() {
        requestRender();
    }

    final void onStageChanged(@NonNull ViewerStage stage) {
        if (viewerStageChangeListener != null) {
            viewerStageChangeListener.onStageChanged(stage);
        }
    }

    /** A page that scrolls inside its sheet (access-company scroll layout) is shown. */
    final void onScaleTypeChanged(@NonNull String location, @NonNull ScaleType type) {
        if (onAccessScrollListener != null) {
            // The first flag is always false. The second is true for FIT_WIDTH and FIT_HEIGHT.
            onAccessScrollListener.onPageShown(location, false, type != ScaleType.FIT_CENTER);
        }
    }

    final void stopScrolling() {
        scroller.abort();
    }

    private void onScrollFinished() {
        if (pageManipulationCompleteListener != null && pager != null) {
            pageManipulationCompleteListener.onScrollComplete(pager.getVisiblePageStatuses());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. The scale detector goes first so that onScroll can check
        // isInProgress for the same event.
        scaleGestureDetector.onTouchEvent(event);
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Settles only after a real drag in slide mode, and only when no turn or settle is already
        // running, such as one a fling started.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragged
                && !scroller.isRunning() && pager != null && pager.isReady() && !isScrollMode()) {
            // Settles on the sheet the drag ended on.
            dragged = false;
            int sheet = pager.getCurrentSheetIndex();
            // Slides back to the aligned position of whichever sheet the pager now treats as
            // current.
            scroller.start(pager.getSheetX(sheet, true), pager.getSheetY(sheet, true), slideAnimationDuration, null);
        }
        return handled || super.onTouchEvent(event);
    }

    // ---- settings ----

    public void setLayoutMode(boolean spread, @NonNull ScaleType type) {
        // Stored before the reload, so the reload and layout see the new mode.
        spreadMode = spread;
        scaleType = type;
        if (pager != null) {
            // The sheet items are rebuilt, then laid out again at the current size.
            pager.reloadSheetItems();
            layoutPager();
        }
    }

    public void setPageTransitionAnimation(@NonNull PageTransitionAnimation animation) {
        pageTransitionAnimation = animation;
        if (pager != null) {
            pager.reloadSheetItems();
            layoutPager();
        }
    }

    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;
        // Sets both the scroll flag and the flag that picks the page-turn axis.
        this.vertical = verticalScroll;
        layoutPager();
    }

    public void setKeepScale(boolean keepScale) {
        // Only stored here; changing it does not redraw.
        this.keepScale = keepScale;
    }

    public void setMaxScale(float maxScale) {
        // A value below 1 is raised to 1, so clampScale always has a non-empty range.
        this.maxScale = Math.max(MIN_SCALE, maxScale);
    }

    public void setSlideAnimationDuration(long duration) {
        // Not checked here; Scroller.start treats a negative duration as 0.
        slideAnimationDuration = duration;
    }

    public void setFlickSwitchingEnabled(boolean enabled) {
        flickSwitching = enabled;
    }

    public void setPageGap(int gap) {
        // Stored as the gap between sheets and laid out again right away.
        sheetSpacing = gap;
        layoutPager();
    }

    /** The colour behind the sheets. */
    @Override
    public void setBackgroundColor(int color) {
        // Does not call super. It only sets the GL clear colour behind the sheets.
        clearColor = color;
        requestRender();
    }

    /** The colour of the area a sheet lays its pages on. */
    public void setPageLayoutAreaBackgroundColor(int color) {
        backgroundColor = color;
        requestRender();
    }

    /** The width of the gutter shadow between the pages of a spread; 0 hides it. */
    public void setGutterScale(float scale) {
        // A zero or negative scale removes the gutter. Otherwise a new Gutter is built on every
        // call.
        gutter = scale > 0f ? new Gutter(getContext(), scale) : null;
        requestRender();
    }

    /** Pages that come between the book's pages (see {@link BlankPageData}); used by the next setContent. */
    public void setBlankPageData(@Nullable BlankPageData[] blankPageData) {
        // Only stored; sheets already built are not changed.
        blankPages = blankPageData;
    }

    /** Images shown in place of pages that failed to load; see {@link #setErrorImage}. */
    public void setErrorImages(@Nullable Bitmap[] bitmaps) {
        if (bitmaps == null) {
            errorImages = null;
            return;
        }
        // Wraps each bitmap in a new Image. These objects are what getImageType matches against.
        errorImages = new Image[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            errorImages[i] = new Image(bitmaps[i]);
        }
    }

    /** Shows error image imageIndex in place of the page at pageIndex. */
    public void setErrorImage(int pageIndex, int imageIndex) {
        // An out-of-range image index, missing error images or no book are ignored silently.
        if (pager != null && errorImages != null && imageIndex >= 0 && imageIndex < errorImages.length) {
            pager.setPageImage(pageIndex, errorImages[imageIndex]);
            requestRender();
        }
    }

    public void setTapEventListener(@Nullable TapEventListener listener) {
        tapEventListener = listener;
    }

    public void setOnDrawListener(@Nullable OnDrawListener listener) {
        onDrawListener = listener;
    }

    public void setOnPageChangedListener(@Nullable OnPageChangedListener listener) {
        onPageChangedListener = listener;
    }

    public void setOnAccessScrollListener(@Nullable OnAccessScrollListener listener) {
        onAccessScrollListener = listener;
    }

    public void setOnErrorListener(@Nullable OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setPinchGestureListener(@Nullable PinchGestureListener listener) {
        pinchGestureListener = listener;
    }

    public void setPageManipulationCompleteListener(@Nullable PageManipulationCompleteListener listener) {
        pageManipulationCompleteListener = listener;
    }

    public void setOnDrawingAreaChangedListener(@Nullable OnDrawingAreaChangedListener listener) {
        onDrawingAreaChangedListener = listener;
    }

    public void setViewerStageChangeListener(@Nullable ViewerStageChangeListener listener) {
        viewerStageChangeListener = listener;
    }
}
