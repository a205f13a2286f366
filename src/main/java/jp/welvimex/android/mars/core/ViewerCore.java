package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;
import jp.welvimex.android.mars.core.util.Size;

/**
 * The Java side of the reflowable renderer. Settings and input are written as byte commands into
 * {@link #commandBuffer} and handed to the native core by {@link #executeCommands()}; the core
 * answers in a shared state buffer (page count, current page, ends, ...) that the getters read,
 * and by calling back {@link #onNativeEvent}.
 *
 * <p>Commands (first byte): 2 frame, 8-13 touch down/move/up, 14/15 single/double tap, 25
 * initial reference, 26 go to CFI, 27 go to CSS selector, 28 release a navigation request, 31/32
 * search, 33/34/53/62 content colours, 36/37 selection, 39 text for a range, 41 remove marker,
 * 45-50/52 colour values, 57 media policy, 58/59 JavaScript, 60 page-count caches, 61 counting
 * finished; and for this renderer: 70 flip left, 71 flip right, 72 compose, 73 compose to page,
 * 74 snap, 75 landscape mode, 76 margins, 77 font settings, 78 custom style, 79 page header,
 * 80-83 page-number requests by CFI / ACS position / char index / URI, 84 add marker,
 * 85 font family name, 86 go to URI, 87 start search, 88 end search, 89 go to ACS position.</p>
 */
public class ViewerCore {
    static {
        System.loadLibrary("marscore");
    }

    /** Supplies the poster image of videos without one. */
    public interface ViewerClient {
        @Nullable
        InputStream getDefaultVideoPosterStream();

        @Nullable
        String getDefaultVideoPosterMimeType();
    }

    /** Listeners of requests answered later, by request id. */
    public static final class RequestRegistry<T> {
        private final SparseArray<T> requests = new SparseArray<>();
        private int nextId = 1;

        public synchronized int add(@NonNull T listener) {
            int id = nextId++;
            requests.put(id, listener);
            return id;
        }

        @Nullable
        public synchronized T remove(int id) {
            T listener = requests.get(id);
            requests.remove(id);
            return listener;
        }

        public synchronized void clear() {
            requests.clear();
        }
    }

    /** Geometry and flags of a page slot: 0 before, 1 the current spread, 2 after. */
    static final class PageState {
        /** 8: the slot holds a page; 4: that page is not reflowable. */
        int flags;
        final Rect bounds = new Rect();
        float scale = 1.0f;
        /** The page's rendition orientation (0 auto, 2 portrait, 3 landscape). */
        int orientation;
        /** The page's fit code (0 none, 1 default, 2 height, 3 width, 4 whichever fits). */
        int fitType;
        @Nullable Compositor compositor;
    }

    // Indexes of the state buffer the native core writes.
    static final int STATE_READY = 0;
    static final int STATE_STAGE = 1;
    static final int STATE_PAGE_COUNT = 2;
    static final int STATE_CURRENT_PAGE = 3;
    static final int STATE_FIRST_PAGE = 4;
    static final int STATE_SECOND_PAGE = 5;
    static final int STATE_FIRST_PAGE_ID = 6;
    static final int STATE_FIRST_PAGE_OFFSET = 7;
    static final int STATE_SECOND_PAGE_ID = 8;
    static final int STATE_SECOND_PAGE_OFFSET = 9;
    static final int STATE_TEXT_COUNT = 10;
    static final int STATE_LEADING_END = 11;
    static final int STATE_TRAILING_END = 12;
    static final int STATE_RTL = 13;
    static final int STATE_HORIZONTAL_WRITING = 14;
    static final int STATE_SPREAD = 15;
    static final int STATE_SEARCH_MATCH_COUNT = 16;
    static final int STATE_SEARCH_FOCUS_PAGE = 17;
    static final int STATE_SIZE = 18;

    // Events the native core reports through onNativeEvent.
    static final int EVENT_BOOK_LOADED = 1;
    static final int EVENT_ERROR = 2;
    static final int EVENT_PAGE_NUMBER = 3;
    static final int EVENT_TEXT = 4;
    static final int EVENT_COUNTING_FINISHED = 5;
    /** The reading position: value is the page id (offset 0), text the page's CFI. */
    static final int EVENT_READING_POSITION = 6;
    /** The display was resized and the pages laid out again. */
    static final int EVENT_SPREAD_STATE_RESET = 7;

    @Nullable public Long nativeHandle;
    @Nullable public ByteBuffer commandBuffer;
    @Nullable Renderer renderer;
    @Nullable public GraphicsContext graphicsContext;
    int displayWidth;
    int displayHeight;
    int firstPageId;
    int firstPageOffset;
    int secondPageId;
    int secondPageOffset;
    /** The book's page progression, set when it loads; null until then. */
    @Nullable public PageProgression pageProgression;
    final SparseIntArray requestStates = new SparseIntArray();
    public final RequestRegistry<Object> textRequests = new RequestRegistry<>();
    /** Page-number requests not yet released (command 28), by id, with the reference asked. */
    public final Map<Integer, String> navigationRequests = new ConcurrentHashMap<>();

    public final List<ViewerFeedbackListener> feedbackListeners = new CopyOnWriteArrayList<>();
    public final List<ViewerBlockingTaskListener> blockingTaskListeners = new CopyOnWriteArrayList<>();
    public final List<ViewerSpreadStateListener> spreadStateListeners = new CopyOnWriteArrayList<>();
    public final List<ViewerVsyncRequestListener> vsyncRequestListeners = new CopyOnWriteArrayList<>();
    private final List<ViewerStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<ViewerErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    @Nullable PageCountsCacheChangeListener pageCountsCacheChangeListener;
    @Nullable OpfErrorHandler opfErrorHandler;
    @Nullable NavErrorHandler navErrorHandler;

    final PageState[] pageStates = {new PageState(), new PageState(), new PageState()};
    /** Scale of the page textures against the display. */
    float textureScale = 1.0f;

    private final IntBuffer state;
    private final int[] lastState = new int[STATE_SIZE];
    private boolean bookLoaded;
    /** True while a flip runs, whose page change shifts the slots instead of laying them out anew. */
    private boolean flipping;

    public ViewerCore(@NonNull Context context) {
        ByteBuffer stateBuffer = ByteBuffer.allocateDirect(STATE_SIZE * 4).order(ByteOrder.nativeOrder());
        state = stateBuffer.asIntBuffer();
        commandBuffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
        nativeHandle = nativeCreateContext(stateBuffer);
    }

    // ---- natives ----

    private native long nativeCreateContext(@NonNull ByteBuffer stateBuffer);

    private native void nativeExecuteCommands(long handle, @NonNull ByteBuffer commands, int length);

    public native void nativeOpenContainerViaApi(long handle, @NonNull FileProvider fileProvider, int scrambleKey,
                                                 int rootFileIndex, int progression, int nonLinearSpineItemMode);

    public native void nativeCapturePage(long handle, int pageIndex, int height, int width, @NonNull BitmapReceiver receiver);

    public native void nativeSetChromiumParams(@NonNull MarsInitParams params);

    public native void nativeDestroyContext(long handle);

    native void nativeAttachDisplay(long handle, @NonNull Surface surface);

    native void nativeResizeDisplay(long handle, int width, int height);

    native void nativeDetachDisplay(long handle);

    native void nativeSetViewerClient(long handle, @NonNull ViewerClient client);

    // ---- command buffer ----

    /** Throws unless called on the main thread. */
    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ViewerCore must be used on the main thread");
        }
    }

    /** Throws once the native context is destroyed. */
    public final void checkAlive() {
        checkThread();
        if (nativeHandle == null || commandBuffer == null) {
            throw new IllegalStateException("ViewerCore is destroyed");
        }
    }

    /**
     * Doubles the command buffer after an overflow; the buffer keeps the commands before position,
     * so a partly written command can be written again from there.
     */
    public final void expandCommandBuffer(int position) {
        ByteBuffer old = commandBuffer;
        ByteBuffer bigger = ByteBuffer.allocateDirect(old.capacity() * 2).order(ByteOrder.nativeOrder());
        old.position(0);
        old.limit(position);
        bigger.put(old);
        commandBuffer = bigger;
    }

    /** Writes a string as its UTF-8 length and bytes. */
    public static void putString(@NonNull ByteBuffer buffer, @Nullable String s) {
        byte[] bytes = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    /** Writes the pointers of a touch event: count, then id, x and y of each. */
    public final void putMotionEvent(@NonNull MotionEvent event) {
        int count = event.getPointerCount();
        commandBuffer.putLong(event.getEventTime());
        commandBuffer.putInt(count);
        for (int i = 0; i < count; i++) {
            commandBuffer.putInt(event.getPointerId(i));
            commandBuffer.putFloat(event.getX(i));
            commandBuffer.putFloat(event.getY(i));
        }
    }

    private void put(byte command, @Nullable int... values) {
        checkAlive();
        int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put(command);
                if (values != null) {
                    for (int value : values) {
                        commandBuffer.putInt(value);
                    }
                }
                return;
            } catch (java.nio.BufferOverflowException e) {
                expandCommandBuffer(position);
            }
        }
    }

    private void putWithString(byte command, int value, @Nullable String s) {
        checkAlive();
        int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put(command);
                commandBuffer.putInt(value);
                putString(commandBuffer, s);
                return;
            } catch (java.nio.BufferOverflowException e) {
                expandCommandBuffer(position);
            }
        }
    }

    /**
     * Hands the written commands to the native core, then tells the listeners what changed. Once
     * the core is destroyed there is nothing to hand over, and a late frame does nothing.
     */
    public final void executeCommands() {
        checkThread();
        if (nativeHandle == null || commandBuffer == null) {
            return;
        }
        int length = commandBuffer.position();
        // The commands move to their own buffer first, so listeners that the core calls back
        // can write and execute new commands without running these twice.
        ByteBuffer commands = ByteBuffer.allocateDirect(Math.max(length, 1)).order(ByteOrder.nativeOrder());
        commandBuffer.flip();
        commands.put(commandBuffer);
        commandBuffer.clear();
        nativeExecuteCommands(nativeHandle, commands, length);
        readState();
    }

    private void readState() {
        boolean changed = false;
        boolean firstPageChanged = state.get(STATE_FIRST_PAGE) != lastState[STATE_FIRST_PAGE]
                || state.get(STATE_STAGE) != lastState[STATE_STAGE];
        for (int i = 0; i < STATE_SIZE; i++) {
            int value = state.get(i);
            if (value != lastState[i]) {
                lastState[i] = value;
                changed = true;
            }
        }
        firstPageId = state.get(STATE_FIRST_PAGE_ID);
        firstPageOffset = state.get(STATE_FIRST_PAGE_OFFSET);
        secondPageId = state.get(STATE_SECOND_PAGE_ID);
        secondPageOffset = state.get(STATE_SECOND_PAGE_OFFSET);
        if (changed && firstPageChanged && !flipping) {
            // Another page is shown: the spreads are laid out from scratch.
            updateLayout();
            for (ViewerSpreadStateListener listener : spreadStateListeners) {
                listener.onSpreadStateChanged();
            }
        }
        if (changed) {
            for (ViewerStateListener listener : stateListeners) {
                listener.onChangeViewerStates();
            }
            for (ViewerFeedbackListener listener : feedbackListeners) {
                listener.onStateChanged(true);
            }
        }
    }

    /** Called by the native core (on the main thread) for events of the open book. */
    @UsedByNative
    private void onNativeEvent(int event, int value, @Nullable String text) {
        readState();
        switch (event) {
            case EVENT_BOOK_LOADED:
                if (!bookLoaded) {
                    bookLoaded = true;
                    pageProgression = isSpreadRightToLeft() ? PageProgression.RIGHT_TO_LEFT : PageProgression.LEFT_TO_RIGHT;
                    for (ViewerStateListener listener : stateListeners) {
                        listener.onLoadBook();
                    }
                }
                break;
            case EVENT_PAGE_NUMBER:
                // The id comes as text; the page index (or -2 for a reference not in the book) as value.
                if (text != null) {
                    for (ViewerStateListener listener : stateListeners) {
                        listener.onUpdateNavigationPoint(Integer.parseInt(text), value);
                    }
                }
                break;
            case EVENT_TEXT: {
                // The request id comes as value; no text means it could not be had.
                Object receiver = textRequests.remove(value);
                if (receiver instanceof TextReceiver) {
                    if (text != null) {
                        ((TextReceiver) receiver).onGotText(text);
                    } else {
                        ((TextReceiver) receiver).onFailGettingText();
                    }
                }
                break;
            }
            case EVENT_SPREAD_STATE_RESET:
                updateLayout();
                for (ViewerSpreadStateListener listener : spreadStateListeners) {
                    listener.onSpreadStateReset();
                }
                break;
            case EVENT_READING_POSITION:
                if (text != null) {
                    for (ViewerStateListener listener : stateListeners) {
                        listener.onReceiveReadingPositionId(value, 0, text, "",
                                new MarsView.CssSelectorContainer(value, ""));
                    }
                }
                break;
            case EVENT_ERROR:
                for (ViewerErrorListener listener : errorListeners) {
                    listener.onError(new ViewerError(ViewerError.ErrorCodeType.fromCode(value)));
                }
                break;
            default:
                break;
        }
    }

    /** Called once the book is loaded and the initial reference applied. */
    public final void onBookLoaded() {
        bookLoaded = true;
        readState();
        // The next frame carries the commands written on load (the initial reference).
        requestRender();
    }

    public final void requestRender() {
        for (ViewerVsyncRequestListener listener : vsyncRequestListeners) {
            listener.onVsyncRequested();
        }
    }

    // ---- listeners ----

    public final void addStateListener(@NonNull ViewerStateListener listener) {
        stateListeners.add(listener);
    }

    public final void removeStateListener(@NonNull ViewerStateListener listener) {
        stateListeners.remove(listener);
    }

    public final void addErrorListener(@NonNull ViewerErrorListener listener) {
        errorListeners.add(listener);
    }

    /** Drops every listener, as the native context goes away. */
    public final void clearListeners() {
        stateListeners.clear();
        errorListeners.clear();
        feedbackListeners.clear();
        blockingTaskListeners.clear();
        spreadStateListeners.clear();
        vsyncRequestListeners.clear();
    }

    // ---- settings ----

    public final void initializeSettings() {
        setLandscapeMode(0);
        setMargins(24, 24, 10, 10);
    }

    public final void setContentStroke(boolean stroke) {
        put((byte) 77, 0, stroke ? 1 : 0);
    }

    public final void setFontScale(float scale) {
        put((byte) 77, 1, Float.floatToIntBits(scale));
    }

    public final void setFontFamily(@NonNull FontFamily family) {
        put((byte) 77, 2, family.ordinal());
    }

    public final void setTextZoom(int zoom) {
        put((byte) 77, 3, zoom);
    }

    public final void setLineHeight(float lineHeight) {
        put((byte) 77, 4, Float.floatToIntBits(lineHeight));
    }

    /** Sets the font family name used for a generic family. */
    public final void setFontFamilyName(@NonNull FontAssignment assignment, @Nullable String name) {
        putWithString((byte) 85, assignment.ordinal(), name);
    }

    /** Sets a content colour slot (33 text, 34 accent, 53 background, 62 highlight). */
    public final void setColor(byte slot, @NonNull ContentColor color) {
        put(slot, color.specified ? 1 : 0, color.toColor());
    }

    /** Sets a colour value slot (45-50, 52) to an ARGB colour. */
    public final void setColorValue(byte slot, int argb) {
        put(slot, argb);
    }

    public final void setMargins(int top, int bottom, int left, int right) {
        put((byte) 76, top, bottom, left, right);
    }

    /** 0 portrait (one page), 1 landscape (a spread of two). */
    public final void setLandscapeMode(int mode) {
        put((byte) 75, mode);
    }

    public final void setCustomStyle(@Nullable String css) {
        putWithString((byte) 78, 0, css);
    }

    public final void setPageHeaderSettings(@NonNull PageHeaderSettings settings) {
        put((byte) 79, settings.headerVisible ? 1 : 0, settings.footerVisible ? 1 : 0,
                Float.floatToIntBits(settings.headerFontSize), settings.headerColor);
    }

    /** Asks the core to store the current layout settings with the page-count caches. */
    public final void cacheSettings() {
        put((byte) 61);
    }

    /** Lays the book out again with the current settings. */
    public final void compose() {
        put((byte) 72);
    }

    /** Jumps at once, as the flips do: MarsView.moveToPage sends nothing after it. */
    public final void composeToPage(int pageIndex) {
        put((byte) 73, pageIndex);
        executeCommands();
    }

    /** Settles on the nearest page. */
    public final void snap() {
        put((byte) 74);
    }

    public final void flippingLeft() {
        flipping = true;
        put((byte) 70);
        executeCommands();
        flipping = false;
        shiftPages(false);
    }

    public final void flippingRight() {
        flipping = true;
        put((byte) 71);
        executeCommands();
        flipping = false;
        shiftPages(true);
    }

    /**
     * After a flip the neighbour that came in is the current spread: the slots shift by one, the
     * emptied slot waits to be laid out again, and the spread state is reset.
     */
    private void shiftPages(boolean toRight) {
        Rect[] bounds = {pageStates[0].bounds, pageStates[1].bounds, pageStates[2].bounds};
        if (toRight) {
            bounds[0].set(bounds[1]);
            bounds[1].set(bounds[2]);
            bounds[2].setEmpty();
        } else {
            bounds[2].set(bounds[1]);
            bounds[1].set(bounds[0]);
            bounds[0].setEmpty();
        }
        updateLayout();
        for (ViewerSpreadStateListener listener : spreadStateListeners) {
            listener.onSpreadStateReset();
        }
    }

    /** isLeadingEnd() and isTrailingEnd() hold while pages lie before and after the spread. */
    public final boolean canFlippingLeft() {
        return isSpreadRightToLeft() ? isTrailingEnd() : isLeadingEnd();
    }

    public final boolean canFlippingRight() {
        return isSpreadRightToLeft() ? isLeadingEnd() : isTrailingEnd();
    }

    public final void setInitialReferenceCssSelector(int pageIndex, @NonNull String selector, boolean snap) {
        checkAlive();
        int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 27);
                commandBuffer.put((byte) (snap ? 1 : 0));
                commandBuffer.putInt(pageIndex);
                commandBuffer.putInt(0);
                putString(commandBuffer, selector);
                return;
            } catch (java.nio.BufferOverflowException e) {
                expandCommandBuffer(position);
            }
        }
    }

    /** Command 25 with type 2 (char index), as MarsView writes type 1 (CFI) and 3 (ACS). */
    public final void setInitialReferenceCharIndexes(int spineIndex, int charIndex, boolean snap) {
        checkAlive();
        int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 2);
                commandBuffer.putInt(spineIndex);
                commandBuffer.putInt(charIndex);
                commandBuffer.put((byte) (snap ? 1 : 0));
                return;
            } catch (java.nio.BufferOverflowException e) {
                expandCommandBuffer(position);
            }
        }
    }

    /** Moves to an ACS position. */
    public final void moveToAcsPosition(@NonNull String acsPosition) {
        putWithString((byte) 89, 0, acsPosition);
    }

    /** Moves to a URI relative to the package document (a spine item, with or without fragment). */
    public final void moveToUri(@NonNull String relativeUri) {
        putWithString((byte) 86, 0, relativeUri);
    }

    /** Starts a search; the match count and the focused match come in the state buffer. */
    public final void startSearch(@NonNull String query, boolean caseSensitive, boolean wrap) {
        putWithString((byte) 87, (caseSensitive ? 1 : 0) | (wrap ? 2 : 0), query);
    }

    /** Writes page-count caches (command 60 after its count): settings, user style and pages of each. */
    public static void putPageCountCaches(@NonNull ByteBuffer buffer, @NonNull PageCountCache[] caches) {
        for (PageCountCache cache : caches) {
            buffer.putInt(cache.pageWidth);
            buffer.putInt(cache.pageHeight);
            buffer.putInt(cache.spreadGap);
            buffer.putInt(cache.screenOrientation.ordinal());
            buffer.putInt(cache.twoPageSpread ? 1 : 0);
            buffer.putInt(cache.synthesisType.ordinal());
            buffer.putInt(cache.fontSize);
            buffer.putInt(cache.fontFamily.ordinal());
            buffer.putFloat(cache.lineHeight);
            buffer.putInt(cache.usingRuby ? 1 : 0);
            buffer.putInt(cache.marginTop);
            buffer.putInt(cache.marginBottom);
            buffer.putInt(cache.marginLeft);
            buffer.putInt(cache.marginRight);
            putString(buffer, cache.userStyle);
            buffer.putInt(cache.pages.length);
            for (int page : cache.pages) {
                buffer.putInt(page);
            }
        }
    }

    public final void addMarkers(@NonNull List<Marker> markers) {
        for (Marker marker : markers) {
            putWithString((byte) 84, marker.color.toColor(), marker.text);
        }
    }

    /** Asks the page number of a CFI; answered by id. */
    public final void addEntry(int id, @NonNull String cfi) {
        navigationRequests.put(id, cfi);
        putWithString((byte) 80, id, cfi);
    }

    /** Asks the page number of an ACS position; answered by id. */
    public final void updateEntry(int id, @NonNull String acsPosition) {
        navigationRequests.put(id, acsPosition);
        putWithString((byte) 81, id, acsPosition);
    }

    /** Asks the page number of a character index of a spine item; answered by id. */
    public final void updateEntryRange(int id, int spineIndex, int charIndex) {
        navigationRequests.put(id, spineIndex + ":" + charIndex);
        put((byte) 82, id, spineIndex, charIndex);
    }

    /** Asks the page number of a URI; answered by id. */
    public final void removeEntry(int id, @NonNull String uri) {
        navigationRequests.put(id, uri);
        putWithString((byte) 83, id, uri);
    }

    // ---- state ----

    public final boolean isReady() {
        return state.get(STATE_READY) != 0;
    }

    @NonNull
    public final ViewerProcessingStage getProcessingStage() {
        return ViewerProcessingStage.values()[state.get(STATE_STAGE)];
    }

    public final int getTotalPageCount() {
        return state.get(STATE_PAGE_COUNT);
    }

    public final int getCurrentPageIndex() {
        return state.get(STATE_CURRENT_PAGE);
    }

    public final int getFirstPageIndex() {
        return state.get(STATE_FIRST_PAGE);
    }

    public final int getSecondPageIndex() {
        return state.get(STATE_SECOND_PAGE);
    }

    public final int getTextCount() {
        return state.get(STATE_TEXT_COUNT);
    }

    public final boolean isLeadingEnd() {
        return state.get(STATE_LEADING_END) != 0;
    }

    public final boolean isTrailingEnd() {
        return state.get(STATE_TRAILING_END) != 0;
    }

    public final int getSearchMatchCount() {
        return state.get(STATE_SEARCH_MATCH_COUNT);
    }

    /** The page index of the focused search match, or -1. */
    public final int getSearchFocusPageIndex() {
        return state.get(STATE_SEARCH_FOCUS_PAGE);
    }

    public final boolean isSpreadRightToLeft() {
        return state.get(STATE_RTL) != 0;
    }

    public final boolean isHorizontalWriting() {
        return state.get(STATE_HORIZONTAL_WRITING) != 0;
    }

    /** The page spread of the first page of the current spread. */
    @NonNull
    public final PageSpread getFirstPageSpread() {
        return state.get(STATE_SPREAD) != 0 ? PageSpread.PAGE_SPREAD_LEFT : PageSpread.PAGE_SPREAD_ANY;
    }

    /** The page spread of the second page of the current spread. */
    @NonNull
    public final PageSpread getSecondPageSpread() {
        return state.get(STATE_SPREAD) != 0 ? PageSpread.PAGE_SPREAD_RIGHT : PageSpread.PAGE_SPREAD_ANY;
    }

    /** The area of page slot (0 first, 1 second) of the spread on the display. */
    @NonNull
    public final Rect getSpreadRect(int slot) {
        boolean spread = state.get(STATE_SPREAD) != 0;
        if (!spread) {
            return new Rect(0, 0, displayWidth, displayHeight);
        }
        int half = displayWidth / 2;
        boolean left = (slot == 0) != isSpreadRightToLeft();
        return left ? new Rect(0, 0, half, displayHeight) : new Rect(half, 0, displayWidth, displayHeight);
    }

    // ---- page geometry (slots 0, 1, 2) ----

    final void setPageBounds(int slot, int left, int top, int right, int bottom) {
        pageStates[slot].bounds.set(left, top, right, bottom);
    }

    final void offsetPage(int slot, int dx, int dy) {
        pageStates[slot].bounds.offset(dx, dy);
    }

    @NonNull
    final Rect getPageRect(int slot) {
        return new Rect(pageStates[slot].bounds);
    }

    final int getPageWidth(int slot) {
        return pageStates[slot].bounds.width();
    }

    final int getCenterLeft() {
        return pageStates[1].bounds.left;
    }

    final int getCenterTop() {
        return pageStates[1].bounds.top;
    }

    final int getCenterHeight() {
        return pageStates[1].bounds.height();
    }

    final float getPageScale(int slot) {
        return pageStates[slot].scale;
    }

    /** A reflowable page is laid out to the view, so its size is the view's at that scale. */
    @NonNull
    final Size getPageSize(int slot, float scale, int viewWidth, int viewHeight) {
        return new Size(Math.round(viewWidth * scale), Math.round(viewHeight * scale));
    }

    final int getPageOrientation(int slot) {
        return pageStates[slot].orientation;
    }

    final int getPageFitType(int slot) {
        return pageStates[slot].fitType;
    }

    /** Marks which slots hold a page, from the current page and the ends, and asks for a frame. */
    final void updateLayout() {
        boolean loaded = getTotalPageCount() > 0;
        pageStates[0].flags = loaded && canFlippingLeft() ? 8 : 0;
        pageStates[1].flags = loaded ? 8 : 0;
        pageStates[2].flags = loaded && canFlippingRight() ? 8 : 0;
    }

    /** Detaches the slot from its compositor. */
    final void resetPage(int slot) {
        pageStates[slot].compositor = null;
    }

    /** A compositor that the primary or secondary texture draws from; it holds the slots attached to it. */
    @NonNull
    final Compositor createCompositor(final boolean primary) {
        return new Compositor() {
            @Override
            public void requestRender() {
                ViewerCore.this.requestRender();
            }

            @Override
            public void setPageIndex(int index) {
                pageStates[index].compositor = this;
                ViewerCore.this.requestRender();
            }

            @Override
            public void release() {
                for (PageState pageState : pageStates) {
                    if (pageState.compositor == this) {
                        pageState.compositor = null;
                    }
                }
            }
        };
    }
}
