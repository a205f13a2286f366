/*
 * Opens one content, given by the intent, in a page viewer. onCreate wires the managers, views,
 * menus, download observers and end-of-book preparation, then shows the start page. Streamed books
 * park a requested page in StreamingDataInfo and show it when a download finishes. Taps are mapped
 * onto the current page's layer items, which open links, browsers or video activities, play sounds
 * or show the text panel. onPause saves the resume page. onDestroy undoes the receiver and
 * observer registrations, but only when onCreate got as far as the views.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObservable;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.LastReadContentInfo;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_naruto.viewer.common.EndFunction;
import com.talbeza.android.sh_naruto.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.widget.PopupOptionMenu;
import com.talbeza.android.util.ScreenUtils;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The image manga and magazine viewer. Pages are decoded from the content's files (downloaded, or
 * streamed while reading) and shown through MgvGLSurfaceView; ViewMenu holds the bars and seek
 * bar, ViewerOptionMenu the bookmark, page list, rotation, settings and tweet actions.
 */
public class MGViewerActivity extends CustomActivity {
    /**
     * Comes from the intent's "CONTENT_ID" extra. It prefixes the paths of layer targets (video,
     * subtitle, sound) and keys the bookmarks and the resume data.
     */
    public String contentId = null;
    String currentContentsId = null;
    /** True for the placeholder viewer that only hosts an end page. */
    public boolean isDummy = false;
    /**
     * From the "isLookInside" extra. It switches the page manager to its dummy cover, skips
     * end-of-book preparation and PPV recording, and selects the resume data slot.
     */
    boolean isLookInside = false;
    /**
     * Set in onCreate to true for a streamed book, or when the content is not fully downloaded.
     * For example, IsStreaming true gives true even for downloaded content.
     */
    boolean downloadInProgress = false;
    boolean downloading = false;
    /**
     * While this is true, dispatchTouchEvent keeps touches away from the page handler.
     */
    boolean textViewShown = false;
    /**
     * Cleared just before a layer item starts another activity. It is set again when a result
     * comes back or when the other-app broadcast arrives.
     */
    boolean shouldRestoreState = true;

    public MGPurchaseContentsManager contentsManager = null;
    MGDownloadManager downloadManager = null;
    MGDatabaseManager databaseManager = null;
    MGFileManager fileManager = null;
    SyncManager syncManager = null;
    /** Download progress notices of the download service. */
    MGDownloadServiceManager downloadNotifier = null;
    /** Tells the menu once the whole content is on the device. */
    final DataSetObservable downloadedDataSet = new DataSetObservable();

    MGPageManager pageManager = null;
    MGViewManager viewManager = null;
    MgvGLSurfaceView glSurfaceView = null;
    MGLayerView overlayView = null;
    View overlay = null;
    MGSlideControlView slideControlView = null;
    MGSoundManager soundManager = null;
    /** The pending wait for a streamed page, cancelled when a link leaves the viewer. */
    StreamingObserver cancellable = null;
    /**
     * The one observer this activity reuses. cancellable points at it only while a page is
     * awaited.
     */
    StreamingObserver streamingObserver = null;
    StreamingDataInfo streamingDataInfo = null;
    /** Spins while a streamed page is awaited. */
    MGLoadingView loadingView = null;

    private ImageView pageImageView = null;
    private MGNativeTouchHandler touchHandler = null;
    private ViewerOptionMenu optionMenu = null;
    /** Holds the chapter side menu, opened by the bar's menu button. */
    private DrawerLayout drawerLayout = null;
    private ContentCheckUtil.ContentCheckUtilForViewer contentChecker = null;
    /** The end layer's next content, prepared when the book opens and offered past its last page. */
    EndFunctionUtils endFunctionUtils = null;
    /**
     * Set when showEndDialog runs before the next content is prepared. The prepare listener then
     * shows the dialog and clears this flag.
     */
    boolean isPendingEndDialog = false;
    private MGViewerActivityDownloadObserver downloadObserver = null;
    /**
     * Read once from the display metrics in onCreate. The view size getters fall back to these
     * values, and isSinglePageMode compares them.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /** The page a streamed book waits for, and since when. */
    public static class StreamingDataInfo {
        /**
         * -1 means no page is awaited. onDownloadFinished ignores any finished download while the
         * value is negative.
         */
        public int waitingPage = -1;
        public long requestedAt = 0;
    }

    /** Shows the awaited page once its file has arrived. */
    public class StreamingObserver {
        /**
         * Once cancel sets this, onDownloadFinished never shows a page again.
         */
        private boolean cancelled = false;

        /**
         * The page number is read on the calling thread. The waiting state is cleared on the UI
         * thread only if loadPage succeeds, so a page that still fails to load stays awaited with
         * the spinner showing.
         */
        public void onDownloadFinished() {
            if (cancelled || streamingDataInfo == null || streamingDataInfo.waitingPage < 0) {
                return;
            }
            final int page = streamingDataInfo.waitingPage;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && glSurfaceView.loadPage(page)) {
                        streamingDataInfo.waitingPage = -1;
                        cancellable = null;
                        loadingView.setInvisible();
                        updateControls();
                    }
                }
            });
        }

        /**
         * Also clears waitingPage, so a UI job that is already posted finds nothing to show. This
         * matters because that job checks only isFinishing and loadPage, not the flag.
         */
        public void cancel() {
            cancelled = true;
            if (streamingDataInfo != null) {
                streamingDataInfo.waitingPage = -1;
            }
        }
    }

    static final String ACTION_ONCHANGE_OTHER_APP = "com.talbeza.android.sh_naruto.ViewerUtil.ACTION_ONCHANGE_OTHER_APP";
    static final String ACTION_RESTART_RENDERING = "com.talbeza.android.sh_naruto.ViewerUtil.ACTION_RESTART_RENDERING";

    /** ViewerUtil's broadcasts: another app took the screen, or the pages must be drawn again. */
    private final BroadcastReceiver viewerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarting re-renders the pages. The other-app action only marks the state for
            // restoring.
            if (ACTION_RESTART_RENDERING.equals(intent.getAction())) {
                glSurfaceView.reloadPages();
            } else if (ACTION_ONCHANGE_OTHER_APP.equals(intent.getAction())) {
                shouldRestoreState = true;
            }
        }
    };

    /**
     * Order matters here. The managers are read from the application before MGSoundManager and the
     * content checker are built from them. setContentView comes before any findViewById, and the
     * view manager exists before its menu observers are registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PBApplication app = (PBApplication) getApplication();
        contentsManager = app.getContentsManager();
        downloadManager = app.getDownloadManager();
        databaseManager = app.getDatabaseManager();
        fileManager = app.getFileManager();
        syncManager = app.getSyncManager();
        downloadNotifier = app.getDownloadServiceManager();
        // The reader is in front: the purchase dialogs of its end of book are shown on it.
        ActivitySettingUtils.addActivity(this);

        Intent intent = getIntent();
        contentId = intent.getStringExtra("CONTENT_ID");
        currentContentsId = contentId;
        isLookInside = intent.getBooleanExtra("isLookInside", false);
        boolean isStreaming = intent.getBooleanExtra("IsStreaming", false);
        // A missing id, an unknown id or missing contents info ends the activity before any view
        // exists. Later code relies on getCurrentContentsInfo being non-null.
        if (contentId == null || !contentsManager.setCurrentContentsById(contentId) || contentsManager.getCurrentContentsInfo() == null) {
            Log.e("PUBLIS", "MGViewerActivity#onCreate no contents info for " + contentId);
            finish();
            return;
        }
        String title = intent.getStringExtra("CONTENT_TITLE");
        // The intent's title wins; otherwise the contents name is used.
        Config.getInstance().setIfChanged("CurrentContentTitle", title != null ? title : contentsManager.getCurrentContentsInfo().contentName);
        Config.getInstance().setIfChanged("CurrentContentId", contentId);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        setContentView(R.layout.mg_viewer);
        glSurfaceView = (MgvGLSurfaceView) findViewById(R.id.mg_surface_view);
        glSurfaceView.glHandler.contentId = contentId;
        pageImageView = (ImageView) findViewById(R.id.mg_page_image);
        overlayView = (MGLayerView) findViewById(R.id.mg_layer_view);
        overlay = findViewById(R.id.mg_overlay);
        slideControlView = new MGSlideControlView(this, findViewById(R.id.mg_slide_control));

        pageManager = new MGPageManager(this);
        ContentsInfo info = contentsManager.getCurrentContentsInfo();
        pageManager.contentsInfo = info;
        pageManager.coverType = info.coverType;
        pageManager.bindingType = info.bindingType;
        // The binding info is derived from the cover type and the binding type of the contents
        // info.
        pageManager.bindingInfo = MGPageManager.createBindingInfo(info.coverType, info.bindingType);
        pageManager.isLookInside = isLookInside;
        // A look-inside session asks for its look-inside type and sets a dummy cover at 0.
        if (isLookInside) {
            pageManager.lookInsideType = contentsManager.getLookInsideType();
            pageManager.setLookInsideDummyCover(0);
        }

        downloadInProgress = isStreaming || !downloadManager.isContentDownloaded(contentId);
        streamingDataInfo = new StreamingDataInfo();
        streamingObserver = new StreamingObserver();
        loadingView = new MGLoadingView(this);
        downloadObserver = new MGViewerActivityDownloadObserver(this);
        // Removed again in onDestroy.
        downloadNotifier.addObserver(downloadObserver);

        // The MGViewManager constructor stores itself in viewManager before it builds the text
        // panels. The menu's observers are optional, and observing records that the
        // downloaded-data observer was registered.
        viewManager = new MGViewManager(this, findViewById(R.id.mg_root));
        ViewMenu menu = viewManager.getViewMenu();
        if (menu.downloadObserver != null) {
            downloadNotifier.addObserver(menu.downloadObserver);
        }
        if (menu.downloadedObserver != null) {
            downloadedDataSet.registerObserver(menu.downloadedObserver);
            menu.observing = true;
        }
        optionMenu = new ViewerOptionMenu(this);
        optionMenu.popupMenu = (PopupOptionMenu) findViewById(R.id.popup_option_menu_area);
        optionMenu.popupMenu.setMenuActionListener(new ViewerOptionMenuListener(optionMenu));
        drawerLayout = (DrawerLayout) findViewById(R.id.mg_drawer_layout);
        // Swipes turn pages: the side menu opens only from its button.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Receives the touches that dispatchTouchEvent lets through.
        touchHandler = new MGNativeMultiTouchHandler(this);
        contentChecker = new ContentCheckUtil.ContentCheckUtilForViewer(this, fileManager, contentsManager, contentId);
        soundManager = new MGSoundManager(this);
        // End-of-book preparation runs only for a listed item outside look-inside. Preparation is
        // asynchronous, so a dialog requested earlier is shown from the listener once it finishes.
        if (getContentsItem() != null && !isLookInside) {
            endFunctionUtils = new EndFunctionUtils(this, contentId, contentsManager, fileManager, app.getDeviceId_2(), app.getOldDeviceId(), contentChecker);
            endFunctionUtils.prepareFinishedListener = new EndFunctionUtils.OnPrepareFinishedListener() {
                @Override
                public void onFinished(boolean fileReady, String nextContentId) {
                    if (isPendingEndDialog) {
                        isPendingEndDialog = false;
                        showEndDialog();
                    }
                }
            };
            endFunctionUtils.prepareNextContent();
        }

        // A PPV episode records its work id (the detail text) as last read with page 0. It then
        // installs the chapter stub menu and the button that opens the side drawer.
        if (intent.getBooleanExtra("IS_PPV_CONTENT", false)) {
            final MGOnlineContentsListItem item = getContentsItem();
            if (item != null && item.getDetailText() != null && !isLookInside) {
                // Recorded as MGWebViewer does: the series screen's Continue goes on from the episode opened last.
                databaseManager.saveLastReadContent(new LastReadContentInfo(item.getDetailText(), 0, contentId, false,
                        item.getKeywords().length > 0 ? item.getKeywords()[0] : null));
            }
            Bundle args = new Bundle();
            args.putBoolean("BD_KEY_PPVCONTENT", true);
            args.putString("BD_KEY_PPVCONTENT_ID", contentId);
            // The first author name serves as the previous content id and the first keyword as the
            // next one. The flags say whether each exists.
            args.putBoolean("BD_KEY_BEFORE_CONTENT", item != null && item.getAuthorNames().length > 0);
            args.putBoolean("BD_KEY_NEXT_CONTENT", item != null && item.getKeywords().length > 0);
            args.putString("BD_KEY_WORK_ID", item != null ? item.getDetailText() : null);
            MGFragmentStubMenu stubMenu = MGFragmentStubMenu.newInstance(args);
            stubMenu.readStoryListener = new MGOnListenerControlReadStory() {
                /** Next story: the item's next content is offered (bought if needed) and opened. */
                @Override
                public void onStoryOpened(String newStoryId) {
                    new EndFunction(MGViewerActivity.this, contentId, item.getKeywords()[0]).showNextContentDialog(false);
                }

                /** A story picked in the chapter menu is offered (bought if needed) and opened. */
                @Override
                public void onStoryChanged(String currentStoryId, String nextStoryId) {
                    if (nextStoryId != null && !nextStoryId.equals(currentStoryId)) {
                        new EndFunction(MGViewerActivity.this, contentId, nextStoryId).showNextContentDialog(false);
                    }
                }

                /** Previous story: the item's previous content, likewise. */
                @Override
                public void onStoryClosed(String closedStoryId) {
                    new EndFunction(MGViewerActivity.this, contentId, item.getAuthorNames()[0]).showNextContentDialog(false);
                }
            };
            // commitAllowingStateLoss lets the commit go ahead even if the activity state has
            // already been saved, instead of throwing.
            getFragmentManager().beginTransaction().replace(R.id.mg_stub_menu, stubMenu).commitAllowingStateLoss();
            findViewById(R.id.button_slide_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(GravityCompat.END);
                }
            });
        }

        // Unregistered in onDestroy, under the same glSurfaceView guard that holds only when this
        // line was reached.
        IntentFilter filter = new IntentFilter(ACTION_RESTART_RENDERING);
        filter.addAction(ACTION_ONCHANGE_OTHER_APP);
        registerReceiver(viewerReceiver, filter);

        // Without START_POS the value is -1, so the saved resume page is used, or 0 when there is
        // none. Math.max keeps a negative saved page at 0.
        int startPage = intent.getIntExtra("START_POS", -1);
        if (startPage < 0) {
            MGDatabaseManager.ResumePageData data = ViewerUtil.loadResumePageData(databaseManager, isLookInside, contentId);
            startPage = data != null ? data.page : 0;
        }
        glSurfaceView.glHandler.showPage(Math.max(0, startPage), false);
    }

    /**
     * Looked up again on each call from the contents list, so this can return null for an unlisted
     * id.
     */
    final MGOnlineContentsListItem getContentsItem() {
        return MGContentsManager.getOnlineItem(contentId);
    }

    final void showPageBitmap(Bitmap bitmap) {
        pageImageView.setImageBitmap(bitmap);
    }

    /** Past the last page: offers the next content once it is prepared, or waits for it, as ReaderActivity does. */
    final void showEndDialog() {
        // Nothing happens without end preparation. Before preparation finishes the request is
        // parked. After that, a null or empty next id shows nothing.
        if (endFunctionUtils == null) {
            return;
        }
        if (!endFunctionUtils.prepared) {
            isPendingEndDialog = true;
            return;
        }
        String nextId = endFunctionUtils.nextContentId;
        if (nextId != null && !nextId.equals("")) {
            new EndFunction(this, contentId, nextId).showNextContentDialog(false);
        }
    }

    /** The page is not on the device yet: it is shown once the streaming download brings it. */
    final void waitForPage(int page) {
        // The time of the request is stored with the page, and cancellable is set so that a link
        // can cancel the wait.
        streamingDataInfo.waitingPage = page;
        streamingDataInfo.requestedAt = System.currentTimeMillis();
        cancellable = streamingObserver;
        loadingView.setVisible();
    }

    /** Reads the layer of page (its link, sound, video and text areas); a page without one has none. */
    final void loadPageLayer(int page) {
        // Clearing first means that a page without a layer file, or with a broken one, shows no
        // areas left over from the previous page.
        overlayView.items.clear();
        String path = contentsManager.getContentsFilePath(page, 5);
        if (path != null && MGFileManager.existsFile(path)) {
            try {
                byte[] data = MGFileManager.readFileBytes(path);
                // A null result from decryption means the bytes are used as read. They are parsed
                // as the top layer, mode 0.
                byte[] plain = MGNativeManager.decryptContent(data);
                overlayView.items.addAll(MGLayerView.parseLayerItems(plain != null ? plain : data, 0));
            } catch (IOException e) {
                Log.e("PUBLIS", "MGViewerActivity#loadPageLayer " + e.getMessage());
            } catch (JSONException e) {
                Log.e("PUBLIS", "MGViewerActivity#loadPageLayer " + e.getMessage());
            }
        }
        // Refreshed even on failure, so the outlines always match the list.
        overlayView.refresh();
    }

    /** Runs the layer item under (x, y); false when the tap hits none. */
    final boolean openLayerItemAt(int x, int y) {
        // The ranges are half-open, and the first item in list order wins. For example, an item
        // with x=10 and width=20 takes x from 10 to 29; x=30 misses it.
        for (MGLayerView.MGLayerItem item : overlayView.items) {
            if (x >= item.x && x < item.x + item.width && y >= item.y && y < item.y + item.height) {
                openLayerItem(item);
                return true;
            }
        }
        return false;
    }

    /**
     * "link" opens a URL (an app link through the URI actions, a web page in the browser),
     * "minibrowser" the small browser, "video" and "inline_video" play a file of the content,
     * "sound" plays one, and "text" shows the page's text panel.
     */
    final void openLayerItem(MGLayerView.MGLayerItem item) {
        Intent intent;
        if ("link".equals(item.type) && item.url != null) {
            // The link event is posted to the GL handler before either kind of link is opened.
            glSurfaceView.glHandler.post(new SendLinkEventRunnable(glSurfaceView.glHandler, "link"));
            // A "com-access-" URL stays in the app through ExtensionSchemeUtils and does not reach
            // the browser.
            if (item.url.startsWith("com-access-")) {
                ExtensionSchemeUtils.doUriAction(this, item.url, new MGViewerActivityUriActionListener(this, item.url));
                return;
            }
            intent = new Intent(this, MGBrowserActivity.class);
            intent.putExtra("url", item.url);
        } else if ("minibrowser".equals(item.type) && item.url != null) {
            intent = new Intent(this, MGMiniBrowserActivity.class);
            intent.putExtra("url", item.url);
        } else if ("video".equals(item.type)) {
            intent = new Intent(this, MGVideoActivity.class);
            // The players hand the path to the native decryption and to VideoView: a full path.
            intent.putExtra("fname", MGFileManager.getFilePathWithLookup(contentId + File.separatorChar + item.target, false));
            if (item.message != null) {
                intent.putExtra("subtitle_fname", MGFileManager.getFilePathWithLookup(contentId + File.separatorChar + item.message, false));
            }
            intent.putExtra("playmode", 1);
        } else if ("inline_video".equals(item.type)) {
            intent = new Intent(this, MGInlineVideoActivity.class);
            intent.putExtra("fname", MGFileManager.getFilePathWithLookup(contentId + File.separatorChar + item.target, false));
            intent.putExtra("x_pos", item.x);
            intent.putExtra("y_pos", item.y);
            intent.putExtra("width", item.width);
            intent.putExtra("height", item.height);
            intent.putExtra("controllable", true);
        } else if ("sound".equals(item.type)) {
            // Only the file name is set, so the volume and start position keep MGSoundItem's
            // defaults.
            MGSoundItem sound = new MGSoundItem();
            sound.fileName = contentId + File.separatorChar + item.target;
            soundManager.play(sound);
            return;
        } else if ("text".equals(item.type)) {
            // Every text item opens the left panel on the current page, whichever area was tapped.
            MGWebView panel = viewManager.getLeftWebView();
            panel.loadPage(glSurfaceView.currentPage);
            panel.show();
            return;
        } else {
            return;
        }
        // Only the activity-launching branches get here; the other branches return earlier.
        shouldRestoreState = false;
        startActivityForResult(intent, 40);
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    public final int getViewWidth() {
        // Before layout the width is 0, so the screen size from onCreate is used instead.
        return glSurfaceView.getWidth() > 0 ? glSurfaceView.getWidth() : screenWidth;
    }

    public final int getViewHeight() {
        return glSurfaceView.getHeight() > 0 ? glSurfaceView.getHeight() : screenHeight;
    }

    /** Portrait screens show one page at a time. */
    public final boolean isSinglePageMode() {
        // Uses the size captured at creation. A square screen gives false, so it shows two pages.
        return screenHeight > screenWidth;
    }

    /** The file must pass the content check before it is shown. */
    public final boolean checkDrm(String fileName) {
        try {
            // A read failure during the check counts as a failed check.
            return contentChecker.checkContent(fileName);
        } catch (IOException e) {
            return false;
        }
    }

    /** Hands this content's bookmarks to the bookmark dialog before it opens. */
    public final void prepareBookmark() {
        ArrayList<BookMarkListItem> bookMarks = new ArrayList<BookMarkListItem>();
        databaseManager.loadBookmarks(bookMarks, contentId);
        // The closure builds each new bookmark from the page shown at the moment it is added, not
        // the page shown when prepareBookmark ran.
        BookMarkDialog.initialize(contentId, BookInfoUtils.FileMode.FILEMODE_MG, BookInfoUtils.getCategory(getContentsItem()), bookMarks,
                new BookMarkDialog.BookMarkDialogInterface() {
                    @Override
                    public BookMarkListItem getBookMark() {
                        BookMarkListItem item = new BookMarkListItem();
                        item.contentId = contentId;
                        item.chapter = glSurfaceView.currentPage;
                        // chapter holds the zero-based page and pageNumber the one-based page. For
                        // example, page 0 is stored as chapter 0, pageNumber 1.
                        item.pageNumber = glSurfaceView.currentPage + 1;
                        item.timestamp = System.currentTimeMillis();
                        return item;
                    }

                    @Override
                    public boolean canClose() {
                        return true;
                    }
                }, contentsManager, databaseManager, syncManager);
    }

    public final void onTapAreaAutoHide() {
        viewManager.getViewMenu().hideMainMenu();
    }

    /** Moves the seek bar and indicator to the current page's position on the bar. */
    public final void updateControls() {
        // convertPage turns the shown page index into the seek bar's position.
        viewManager.getViewMenu().seekToPage(glSurfaceView.convertPage(glSurfaceView.currentPage));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Page gestures are handled only with the main menu hidden, the text panel closed and the
        // drawer shut. viewManager is null when onCreate ended early. Views below still get every
        // event through super.
        if (viewManager != null && !viewManager.getViewMenu().isMainMenuShown() && !textViewShown
                && !drawerLayout.isDrawerOpen(GravityCompat.END)) {
            touchHandler.handleTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mg_viewer_option_menu, menu);
        optionMenu.menu = menu;
        return true;
    }

    /** Options opens (or closes) the reader's own popup menu with the menu's items; the platform menu stays closed. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ViewMenu viewMenu = viewManager.getViewMenu();
        if (viewMenu.isPopupMenuShown()) {
            viewMenu.switchPopupMenuView();
        } else {
            optionMenu.popupMenu.populate(menu, ScreenUtils.isRotationEnabled(this));
            viewMenu.popupMenuAnimator.showNext();
        }
        // Returning false keeps the platform menu closed; only the popup is toggled.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return optionMenu.handleOptionItem(item);
    }

    /** The bookmark dialog answers with RESULT_CANCELED carrying the page to open as "PageNo". */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity, including those started with request code 40, allows state
        // restoring again.
        shouldRestoreState = true;
        // Only request code 5 with a "PageNo" extra moves the viewer. A missing extra leaves the
        // page unchanged.
        if (requestCode == 5 && data != null && data.hasExtra("PageNo")) {
            glSurfaceView.glHandler.showPage(data.getIntExtra("PageNo", 0), false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The removal happens here when finishing, and again in onDestroy either way. The current
        // page is saved with the other resume fields zero or null.
        if (isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
        if (glSurfaceView != null) {
            ViewerUtil.saveResumePageData(databaseManager, isLookInside, contentId,
                    new MGDatabaseManager.ResumePageData(glSurfaceView.currentPage, 0, 0, 0, null));
        }
    }

    @Override
    protected void onDestroy() {
        ActivitySettingUtils.removeActivity(this);
        // glSurfaceView is null only when onCreate returned before setContentView. In that case
        // none of these registrations were made.
        if (glSurfaceView != null) {
            unregisterReceiver(viewerReceiver);
            downloadNotifier.deleteObserver(downloadObserver);
            ViewMenu menu = viewManager.getViewMenu();
            if (menu.downloadObserver != null) {
                downloadNotifier.deleteObserver(menu.downloadObserver);
            }
            // Stops a streamed page from being shown after the activity is gone.
            if (cancellable != null) {
                cancellable.cancel();
            }
            soundManager.release();
            // Drops work still posted to the GL handler, such as link events.
            glSurfaceView.glHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
