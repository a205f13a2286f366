package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.util.ShareUtils;
import com.talbeza.android.sh_naruto.viewer.common.SettingViewerActivity;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The image viewer's page surface. Drawing belongs to the native mgv renderer, which is a stand-in
 * here; the page state (current page, display mode, scale) is kept in Java, and the page image is
 * decoded and handed to the activity's page view.
 */
public class MgvGLSurfaceView extends GLSurfaceView {
    /** Held while the pages are rebuilt, so no frame is drawn from half-built state. */
    public static final ReentrantLock renderLock = new ReentrantLock();

    final ReentrantLock stateLock = new ReentrantLock();
    MGViewerActivity activity;
    GLHandler glHandler;
    UiHandler uiHandler;
    final MgvRenderer renderer = new MgvRenderer();
    final PageAnimator animator = new PageAnimator();
    OnDialogClosedListener listener = null;
    /** 0: one page, 1: two pages side by side. */
    int displayMode = 0;
    int currentPage = 0;

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    /** Page turns are immediate in the stand-in renderer, so nothing is ever animating. */
    static final class PageAnimator {
        boolean animating = false;

        boolean isAnimating() {
            return animating;
        }
    }

    /** The renderer's commands: zoom (24 while scaling, 25 at its end), mode and scroll. */
    final class MgvRenderer {
        int mode = 0;
        int scrollX = 0;
        int scrollY = 0;

        void setMode(int mode) {
            this.mode = mode;
        }

        void sendCommand(int command, int value) {
            switch (command) {
                case 24:
                    MGNativeManager.setWidePaneScaling(value);
                    break;
                case 25:
                    MGNativeManager.finishWidePaneScaling(value);
                    break;
                default:
                    break;
            }
        }

        void scrollTo(int x, int y, int duration) {
            scrollX = x;
            scrollY = y;
        }
    }

    /** Posts to the UI thread; message 14 refreshes the activity's controls. */
    final class UiHandler extends Handler {
        UiHandler() {
            super(Looper.getMainLooper());
        }

        void sendViewerMessage(int what, int arg) {
            sendMessage(obtainMessage(what, arg, 0));
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 14 && !activity.isFinishing()) {
                activity.updateControls();
            }
        }
    }

    public MgvGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MgvGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof MGViewerActivity) {
            activity = (MGViewerActivity) context;
        }
        glHandler = new GLHandler(this);
        uiHandler = new UiHandler();
    }

    /** There is no GL thread (the renderer is a stand-in), so events run on the handler. */
    @Override
    public void queueEvent(Runnable r) {
        glHandler.post(r);
    }

    // No renderer is set, so GLSurfaceView has no GL thread to hand the surface events to.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public final int nativeGetDisplayMode() {
        return displayMode;
    }

    final int getPageCount() {
        return activity.pageManager.getTotalPageNum();
    }

    final void switchDisplayMode(int page) {
        displayMode = displayMode == 0 ? 1 : 0;
        currentPage = page;
        MGNativeManager.setViewMode(displayMode);
    }

    final void rebuildLayout() {
        renderer.setMode(displayMode);
    }

    final void reloadPages() {
        loadPage(currentPage);
    }

    final void refreshPages() {
        MGNativeManager.setCurrentPage(currentPage);
    }

    final void resetViewState() {
        renderer.scrollTo(0, 0, 0);
    }

    final void notifyModeChanged() {
        activity.viewManager.getViewMenu().seekToPage(convertPage(currentPage));
    }

    /**
     * The page (0-based, from the front) at seek bar position pos, as the binding counts the bar: a right-bound
     * book's from its last page (position 0 of 5 pages is page 4). The mapping is its own inverse, so it also gives
     * the position of a page.
     */
    final int convertPage(int pos) {
        return activity.pageManager.getConvertRealPage(pos, displayMode) - 1;
    }

    /** Reads page (0-based) and shows it; a missing file counts as not yet downloaded. */
    final boolean loadPage(int page) {
        String path = activity.contentsManager.getContentsFilePath(page, 1);
        if (path == null || !MGFileManager.existsFile(path)) {
            return false;
        }
        byte[] data;
        try {
            data = MGFileManager.readFileBytes(path);
        } catch (IOException e) {
            Log.e("PUBLIS", "MgvGLSurfaceView#loadPage " + e.getMessage());
            return false;
        }
        byte[] plain = MGNativeManager.decryptContent(data);
        Bitmap bitmap = BitmapFactory.decodeByteArray(plain != null ? plain : data, 0, (plain != null ? plain : data).length);
        currentPage = page;
        MGNativeManager.setCurrentPage(page);
        activity.showPageBitmap(bitmap);
        activity.loadPageLayer(page);
        return true;
    }

    /**
     * The viewer's event loop: touch messages (2 down, 3 move, 4 up), page events and the
     * menu commands.
     */
    public static class GLHandler extends Handler {
        static final int MSG_EVENT = 100;
        static final int MSG_POINT_EVENT = 101;

        final MgvGLSurfaceView surfaceView;
        String contentId;
        int downX, downY, upX, upY, moveX, moveY;

        GLHandler(MgvGLSurfaceView surfaceView) {
            super(Looper.getMainLooper());
            this.surfaceView = surfaceView;
        }

        final void clearMessage(int what) {
            removeMessages(what);
        }

        final void queueMessage(int what, long delay) {
            sendEmptyMessageDelayed(what, delay);
        }

        /** Page events: 26 next page, 27 previous page; 23 to 25 zoom start, change and end. */
        public final void sendEvent(int event, int value) {
            sendMessage(obtainMessage(MSG_EVENT, event, value));
        }

        final void postPointEvent(int x, int y, int type) {
            sendMessage(obtainMessage(MSG_POINT_EVENT, x, y, type));
        }

        final void closeSlideControl() {
            surfaceView.activity.slideControlView.hide(true);
        }

        /** page is the seek bar position (ViewMenu's drag, the page switcher's thumbnails). */
        final void jumpToPage(int page, boolean animated) {
            showPage(surfaceView.convertPage(page), animated);
        }

        /** page counts from the front (0-based); a page that is not on the device yet is shown later. */
        final void showPage(int page, boolean animated) {
            int total = surfaceView.getPageCount();
            if (page < 0 || (total > 0 && page >= total)) {
                if (page >= total) {
                    surfaceView.activity.showEndDialog();
                }
                return;
            }
            if (!surfaceView.loadPage(page)) {
                surfaceView.activity.waitForPage(page);
                return;
            }
            surfaceView.uiHandler.sendViewerMessage(14, page);
        }

        /** 38 opens the viewer settings. */
        final void navigate(int target, int arg) {
            if (target == 38) {
                MGViewerActivity activity = surfaceView.activity;
                SettingViewerActivity.setSourceActivity(activity);
                Intent intent = new Intent(activity, SettingViewerActivity.class);
                intent.putExtra("data", com.talbeza.android.sh_naruto.R.xml.setting_viewer_comic_top);
                intent.putExtra("asDialog", true);
                intent.putExtra("SHOW_SOUND_SETTINGS", true);
                activity.startActivityForResult(intent, 38);
            }
        }

        final void tweet(String text) {
            MGOnlineContentsListItem item = surfaceView.activity.getContentsItem();
            ShareUtils.shareToTwitter(surfaceView.activity, text != null ? text : (item != null ? item.getName() : ""), null);
        }

        /** The look-inside price button: buy (or get for free) the whole book. */
        final void startPurchase(boolean free, MGPurchaseContentsManager.PurchaseProcess process) {
            final MGViewerActivity activity = surfaceView.activity;
            MGOnlineContentsListItem item = activity.getContentsItem();
            if (item == null) {
                return;
            }
            StoreUtils.purchaseAndDownload(activity, item, activity.contentsManager, activity.databaseManager, activity.syncManager, null, free,
                    activity.fileManager, new StoreUtils.StartDownloadResultListener() {
                        @Override
                        public void onResult(int result, MGOnlineContentsListItem item) {
                            if (result != 0) {
                                MGDialogManager.showErrorCodeDialog(activity, result, null);
                            }
                        }
                    }, process);
        }

        final void nextPage() {
            int step = surfaceView.displayMode == 1 ? 2 : 1;
            showPage(surfaceView.currentPage + step, true);
        }

        final void previousPage() {
            int step = surfaceView.displayMode == 1 ? 2 : 1;
            showPage(Math.max(0, surfaceView.currentPage - step), true);
        }

        /** Right-bound books turn forward with a tap or swipe to the left. */
        private boolean isRightBound() {
            return surfaceView.activity.contentsManager.getCurrentContentsInfo() != null
                    && surfaceView.activity.contentsManager.getCurrentContentsInfo().bindingType == 1;
        }

        @Override
        public void handleMessage(Message msg) {
            MGViewerActivity activity = surfaceView.activity;
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 2:
                    moveX = downX;
                    moveY = downY;
                    break;
                case 3:
                    break;
                case 4: {
                    int dx = upX - downX;
                    int width = surfaceView.getWidth() > 0 ? surfaceView.getWidth() : activity.getScreenWidth();
                    boolean toLeft;
                    if (Math.abs(dx) <= width / 8 && activity.openLayerItemAt(upX, upY)) {
                        break;
                    }
                    if (Math.abs(dx) > width / 8) {
                        // a swipe
                        toLeft = dx < 0;
                    } else if (upX < width / 3) {
                        toLeft = false;
                    } else if (upX > width * 2 / 3) {
                        toLeft = true;
                    } else {
                        activity.viewManager.getViewMenu().toggleMenuVisibility();
                        break;
                    }
                    // toLeft: the finger went (or tapped) towards the left
                    if (toLeft != isRightBound()) {
                        nextPage();
                    } else {
                        previousPage();
                    }
                    break;
                }
                case MSG_EVENT:
                    switch (msg.arg1) {
                        case 26:
                            nextPage();
                            break;
                        case 27:
                            previousPage();
                            break;
                        case 23:
                            MGNativeManager.startWidePaneScaling(msg.arg2);
                            break;
                        case 24:
                            MGNativeManager.setWidePaneScaling(msg.arg2);
                            break;
                        case 25:
                            MGNativeManager.finishWidePaneScaling(msg.arg2);
                            break;
                        default:
                            break;
                    }
                    break;
                case MSG_POINT_EVENT:
                    surfaceView.renderer.scrollTo(msg.arg1, msg.arg2, 0);
                    break;
                default:
                    break;
            }
        }
    }
}
