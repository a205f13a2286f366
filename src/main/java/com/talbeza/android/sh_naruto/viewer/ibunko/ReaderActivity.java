package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.util.ShareUtils;
import com.talbeza.android.util.ViewUtil;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_naruto.viewer.common.ContentToDummyActivity;
import com.talbeza.android.sh_naruto.viewer.common.EndFunction;
import com.talbeza.android.sh_naruto.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_naruto.viewer.common.IndexDialog;
import com.talbeza.android.sh_naruto.viewer.common.IndexFragment;
import com.talbeza.android.sh_naruto.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.sh_naruto.viewer.ibunko.amoad.DFPAdsContainerView;
import com.talbeza.android.sh_naruto.viewer.ibunko.container.PublisFixedLayoutEpubContainer;
import com.talbeza.android.sh_naruto.viewer.ibunko.epub.EpubPageSwitcherDialog;
import com.talbeza.android.sh_naruto.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.android.sh_naruto.viewer.magazine.MGFragmentStubMenu;
import com.talbeza.android.sh_naruto.viewer.magazine.MGOnListenerControlReadStory;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.bookreader.AdvertisementDeployment;
import com.talbeza.bookreader.AdvertisementViewProvider;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.Configuration;
import com.talbeza.bookreader.EndOfBookListener;
import com.talbeza.bookreader.PageChangeListener;
import com.talbeza.bookreader.container.PageProgressionDirection;
import com.talbeza.bookreader.ResultCallback;
import com.talbeza.bookreader.TapEventListener;
import com.talbeza.bookreader.ViewerError;
import com.talbeza.bookreader.ViewerErrorListener;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.EpubNavigationItem;
import com.talbeza.bookreader.container.EpubNavigationList;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.FixedLayoutEpubZipContainer;
import com.talbeza.bookreader.container.NavigationItem;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.openintents.filemanager.util.FileUtils;

/**
 * The EPUB and text reader. It drives a BookPageView over a container of the book (a decrypted
 * local EPUB, or the files of a streamed book that are fetched as the pages need them), and
 * holds the menus: table of contents, thumbnail page switcher, bookmarks, settings, the
 * previous/next story buttons and the end-of-book flow.
 */
public class ReaderActivity extends CustomActivity implements FileSystemContainerUtils.NotifyDownloadTargetInterface,
        EpubBookMarkDialog.EpubBookMarkDialogInterface, DFPAdsContainerView.AdsViewTapListener {
    public static final String showLoadingDialogAction = "com.talbeza.android.sh_naruto.ReaderActivity.SHOW_LOADING_DIALOG";
    public static final String dismissLoadingDialogAction = "com.talbeza.android.sh_naruto.ReaderActivity.DISMISS_LOADING_DIALOG";
    public static final String closeActivityAction = "com.talbeza.android.sh_naruto.ReaderActivity.CLOSE_ACTIVITY";
    static final String endFunctionAction = "com.talbeza.android.sh_naruto.ReaderActivity.END_FUNCTION";

    static final int MSG_END_DIALOG = 5;
    static final int MSG_SETTINGS_CHANGED = 10;
    static final int MSG_AD_SWIPED_NEXT = 26;
    static final int MSG_AD_SWIPED_PREVIOUS = 27;
    static final int REQUEST_BOOKMARK = 5;
    static final int REQUEST_SETTINGS = 38;

    Container container = null;
    public BookPageView pageView = null;
    public MGOnlineContentsListItem contentsItem = null;
    public final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_END_DIALOG:
                    showEndDialog();
                    break;
                case MSG_SETTINGS_CHANGED:
                    applySettings();
                    break;
                case MSG_AD_SWIPED_NEXT:
                    pageView.goNextPage(null);
                    break;
                case MSG_AD_SWIPED_PREVIOUS:
                    pageView.goPreviousPage(null);
                    break;
                default:
                    break;
            }
        }
    };
    MGPurchaseContentsManager purchaseContentsManager = null;
    MGFileManager fileManager = null;
    MGDatabaseManager databaseManager = null;
    String licenseCode = null;
    final List<String> pendingContentIds = new ArrayList<String>();
    public EndFunction endFunction = null;
    EndFunctionUtils endFunctionUtils = null;
    MGFragmentStubMenu stubMenuFragment = null;
    View nextButton = null;
    View beforeButton = null;
    DrawerLayout drawerLayout = null;
    AlertDialog alertDialog = null;
    boolean hasAdCampaign = false;
    boolean hasNextContent = false;
    boolean hasBeforeContent = false;
    boolean isPpvContent = false;
    boolean isPendingEndDialog = false;
    boolean isLastPage = false;

    private String contentId = null;
    private boolean isStreaming = false;
    private boolean isLookInside = false;
    private BookInfoUtils.FileMode fileMode = BookInfoUtils.FileMode.FILEMODE_EPUB;
    private PageProgressionDirection pageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
    private boolean pageViewReady = false;
    private int defaultSlideDuration = -1;
    private View menuView = null;
    private ProgressDialog loadingDialog = null;
    private PageSwitcherDialogInterface pageSwitcherDialog = null;
    private final Runnable hideMenuRunnable = new Runnable() {
        @Override
        public void run() {
            hideMenu();
        }
    };
    // HTTP fetches of a streamed book's files run one after another at the lowest priority.
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // Priority 1 is Thread.MIN_PRIORITY, so worker threads run at the lowest priority.
            thread.setPriority(1);
            return thread;
        }
    });

    public static IntentFilter createActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(showLoadingDialogAction);
        filter.addAction(dismissLoadingDialogAction);
        filter.addAction(closeActivityAction);
        filter.addAction(endFunctionAction);
        return filter;
    }

    public static boolean isEndFunctionAction(Intent intent) {
        return endFunctionAction.equals(intent.getAction());
    }

    public static boolean shouldClose(Intent intent) {
        return closeActivityAction.equals(intent.getAction()) || isEndFunctionAction(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_activity);
        PBApplication app = (PBApplication) getApplication();
        purchaseContentsManager = app.getContentsManager();
        fileManager = app.getFileManager();
        databaseManager = app.getDatabaseManager();
        // The reader is in front: the purchase dialogs of its end of book are shown on it.
        ActivitySettingUtils.addActivity(this);

        Intent intent = getIntent();
        contentId = intent.getStringExtra("CONTENT_ID");
        isStreaming = intent.getBooleanExtra("IsStreaming", false);
        isLookInside = intent.getBooleanExtra("isLookInside", false);
        isPpvContent = intent.getBooleanExtra("IS_PPV_CONTENT", false);
        String rawPath = intent.getStringExtra("RAW_FILE_FULLPATH");
        if (contentId == null) {
            Log.e("PUBLIS", "ReaderActivity:onCreate() CONTENT_ID is null");
            finish();
            return;
        }
        Config.getInstance().setIfChanged("CurrentContentId", contentId);
        Config.getInstance().setIfChanged("CurrentContentTitle", intent.getStringExtra("CONTENT_TITLE"));
        contentsItem = MGContentsManager.getOnlineItem(contentId);

        pageView = (BookPageView) findViewById(R.id.reader_page_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.reader_drawer_layout);
        menuView = findViewById(R.id.reader_menu);
        nextButton = findViewById(R.id.reader_next_button);
        beforeButton = findViewById(R.id.reader_before_button);
        setupMenuButtons();

        pageView.setPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageChanged(PageChangeListener.PageChangeEvent e) {
                isLastPage = e.containsLastPage();
                saveReadingPosition();
            }
        });
        pageView.setEndOfBookListener(new EndOfBookListener() {
            @Override
            public void onStartOfBook(boolean isLeft) {
            }

            @Override
            public void onEndOfBook(boolean isRight) {
                isLastPage = true;
                messageHandler.sendEmptyMessage(MSG_END_DIALOG);
            }
        });
        pageView.setTapEventListener(new TapEventListener() {
            @Override
            public void onSingleTap(TapEventListener.TapEvent tapEvent) {
                onPageTapped(tapEvent);
            }

            @Override
            public void onDoubleTap(TapEventListener.TapEvent tapEvent) {
            }

            @Override
            public void onLongPress(TapEventListener.TapEvent tapEvent) {
            }
        });

        // In-book ad pages of a PPV content show the DFP ad given by the starter; a swipe on
        // them turns the page through messages 26 and 27.
        final String dfpTopId = intent.getStringExtra("INTENT_GOOGLE_DFP_TOP_ID");
        if (isPpvContent && dfpTopId != null) {
            pageView.setAdvertisementViewProvider(new AdvertisementViewProvider() {
                @Override
                public View getAdvertisementView(AdvertisementDeployment advertisement, int width, int height) {
                    return new DFPAdsContainerView(ReaderActivity.this, messageHandler, dfpTopId, ReaderActivity.this, contentsItem, pageView);
                }
            });
        }

        try {
            container = openContainer(rawPath);
        } catch (IOException e) {
            Log.e("PUBLIS", "ReaderActivity:onCreate() cannot open the book: " + e.getMessage());
        }
        if (container == null) {
            showOpenError();
            return;
        }
        // A book the renderer cannot read is reported as the one no container opens; a saved position
        // outside the book only opens it at its start.
        pageView.setViewerErrorListener(new ViewerErrorListener() {
            @Override
            public void onError(ViewerError viewerError) {
                if (viewerError.errorType != ViewerError.ErrorType.INVALID_CFI) {
                    showOpenError();
                }
            }
        });
        pageView.openBook(container, startPosition());
        applySettings();
        pageView.requestPageProgressionDirection(new ResultCallback<PageProgressionDirection>() {
            @Override
            public void accept(@Nullable PageProgressionDirection direction) {
                if (direction != null) {
                    pageDirection = direction;
                }
                pageViewReady = true;
            }
        });
        if (contentsItem != null && !isLookInside) {
            prepareEndFunction(app);
        }
        if (isPpvContent && contentsItem != null) {
            Bundle args = new Bundle();
            args.putBoolean("BD_KEY_PPVCONTENT", true);
            args.putString("BD_KEY_PPVCONTENT_ID", contentId);
            args.putBoolean("BD_KEY_BEFORE_CONTENT", hasBeforeContent);
            args.putBoolean("BD_KEY_NEXT_CONTENT", hasNextContent);
            args.putString("BD_KEY_WORK_ID", contentsItem.getDetailText());
            stubMenuFragment = MGFragmentStubMenu.newInstance(args);
            stubMenuFragment.readStoryListener = createReadStoryListener();
            getFragmentManager().beginTransaction().replace(R.id.reader_stub_menu, stubMenuFragment).commitAllowingStateLoss();
        }
        // A local file (opened from the file browser) has no content item to wait for: it gets one of its own,
        // named after the file, with the EPUB format code (5; a text file is read as the book it is wrapped in),
        // for the contents and bookmark menus.
        if (rawPath != null) {
            ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
            contentsItem = new MGLightContentsListItem(contentId, new File(rawPath).getName(), null, null, null, 0, null, null, null, 0, null, 0, null, null, null,
                    false, true, 5, null, null, null, null, null, 0, false, null, databaseManager,
                    lock.readLock(), lock.writeLock(), null, false, null, null);
            postShowIndicator();
            return;
        }
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            int mRetryCount = 0;

            /**
             * Waits for the content item, then shows the tap zones. With no item after three retries of
             * 2000 ms the reader finishes.
             */
            @Override
            public void run() {
                if (ReaderActivity.this.contentsItem != null) {
                    ReaderActivity.this.postShowIndicator();
                } else {
                    this.mRetryCount++;
                    if (this.mRetryCount > 3) {
                        Log.w("PUBLIS", "ReaderActivity:dismissLoadingDialogIfNecessary() mCurrentItem is null.");
                        ReaderActivity.this.finish();
                        return;
                    }
                    // The same instance is reposted, so mRetryCount carries over between runs.
                    h.postDelayed(this, 2000L);
                }
            }
        });
    }

    private void showOpenError() {
        MGDialogManager.showSingleBtnAlertSimple(this, getString(R.string.reader_open_error), getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListener() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
    }

    /**
     * Local EPUBs are decrypted into tmp/ and read as a zip, as are text files, wrapped there as a one-chapter
     * book; streamed books read file by file.
     */
    private Container openContainer(String rawPath) throws IOException {
        if (rawPath != null) {
            if (FileUtils.getFileType(rawPath) == 1) {
                return new ReflowableEpubZipContainer(ReaderUtils.wrapTextAsEpub(rawPath));
            }
            return new ReflowableEpubZipContainer(rawPath);
        }
        if (contentsItem == null) {
            return null;
        }
        PBApplication app = (PBApplication) getApplication();
        fileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.volumeNumber);
        String cryptKey = app.getDeviceId_2();
        String fallbackKey = app.getOldDeviceId();
        ContentCheckUtil.ContentCheckUtilForViewer checker = new ContentCheckUtil.ContentCheckUtilForViewer(this, fileManager, purchaseContentsManager, contentId);
        switch (fileMode) {
            case FILEMODE_EPUB: {
                String outPath = ReaderUtils.getFullPath2(contentId, fileManager, purchaseContentsManager, cryptKey, fallbackKey, fileMode);
                ReaderUtils.decryptEpubFile(outPath, contentId, cryptKey, fallbackKey, fileMode);
                return new ReflowableEpubZipContainer(outPath);
            }
            case FILEMODE_AOZORA:
            case FILEMODE_MOJIMONO:
                return new ReflowableEpubZipContainer(ReaderUtils.wrapTextAsEpub(ReaderUtils.getFullPath2(contentId, fileManager, purchaseContentsManager, cryptKey, fallbackKey, fileMode)));
            case FILEMODE_EPUB_FIXEDLAYOUT:
            case FILEMODE_EPUB_EACH_ENC:
            case FILEMODE_EPUB_OMF:
            case FILEMODE_EPUB_TEXT_FIXEDLAYOUT:
            case FILEMODE_EPUB3:
            case FILEMODE_EPUB_JPEG_OMF:
            case FILEMODE_EPUB_JPEG_FIXEDLAYOUT:
                if (isStreaming || fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_EACH_ENC || fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB3) {
                    return new PublisFixedLayoutEpubContainer(purchaseContentsManager, fileManager, cryptKey, fallbackKey, fileMode, contentId, this, checker);
                }
                return new FixedLayoutEpubZipContainer(new File(ReaderUtils.getFullPath2(contentId, fileManager, purchaseContentsManager, cryptKey, fallbackKey, fileMode)));
            default:
                Log.e("PUBLIS", "ReaderActivity: unsupported file mode " + fileMode);
                return null;
        }
    }

    /** START_INDEX names a page reference; otherwise the saved reading position is used. */
    private Uri startPosition() {
        String startIndex = getIntent().getStringExtra("START_INDEX");
        if (startIndex != null) {
            return Uri.parse(startIndex);
        }
        MGDatabaseManager.ResumePageData data = ViewerUtil.loadResumePageData(databaseManager, isLookInside, contentId);
        if (data != null && data.pageRef != null) {
            return Uri.parse(data.pageRef);
        }
        return null;
    }

    private void saveReadingPosition() {
        pageView.requestPageReference(new ResultCallback<Uri>() {
            @Override
            public void accept(@Nullable Uri uri) {
                if (uri != null) {
                    ViewerUtil.saveResumePageData(databaseManager, isLookInside, contentId,
                            new MGDatabaseManager.ResumePageData(getCurrentPageNumber(), 0, 0, 0, uri.toString()));
                }
            }
        });
    }

    private void prepareEndFunction(PBApplication app) {
        endFunctionUtils = new EndFunctionUtils(this, contentId, purchaseContentsManager, fileManager, app.getDeviceId_2(), app.getOldDeviceId(),
                new ContentCheckUtil.ContentCheckUtilForViewer(this, fileManager, purchaseContentsManager, contentId));
        endFunctionUtils.prepareFinishedListener = new EndFunctionUtils.OnPrepareFinishedListener() {
            @Override
            public final void onFinished(final boolean success, final String nextContentId) {
                // The work is posted to messageHandler so that the view changes run on that handler's
                // thread. success and nextContentId are captured as finals.
                ReaderActivity.this.messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ReaderActivity.this.isPpvContent) {
                            // hasAdCampaign is set first and acts as a once-only guard. It is cleared
                            // again if either neighbour is already purchased, which lets this block run on
                            // a later call.
                            if (!ReaderActivity.this.hasAdCampaign && ReaderActivity.this.endFunctionUtils.prepared) {
                                ReaderActivity.this.hasAdCampaign = true;
                                // A null next ID counts as empty and hides the next button (4 is
                                // INVISIBLE).
                                String nextId = ReaderActivity.this.endFunctionUtils.nextContentId != null ? ReaderActivity.this.endFunctionUtils.nextContentId : "";
                                if (nextId.equals("")) {
                                    ReaderActivity.this.nextButton.setVisibility(4);
                                } else {
                                    // A purchased next item cancels the campaign. An unpurchased one marks
                                    // next content as available.
                                    boolean isPurchased = MGPurchaseContentsManager.getOnlineItem(nextId) != null;
                                    if (isPurchased) {
                                        ReaderActivity.this.hasAdCampaign = false;
                                    } else {
                                        ReaderActivity.this.hasNextContent = true;
                                        if (ReaderActivity.this.stubMenuFragment != null) {
                                            ReaderActivity.this.stubMenuFragment.setNextEnabled(ReaderActivity.this.hasNextContent);
                                        }
                                    }
                                }
                                String[] authorNames = ReaderActivity.this.contentsItem.getAuthorNames();
                                // Only the first author name is looked up. An empty array or an empty
                                // first name hides the before button.
                                if (authorNames.length > 0 && !authorNames[0].equals("")) {
                                    boolean isPurchased2 = MGPurchaseContentsManager.getOnlineItem(authorNames[0]) != null;
                                    if (isPurchased2) {
                                        ReaderActivity.this.hasAdCampaign = false;
                                    } else {
                                        ReaderActivity.this.hasBeforeContent = true;
                                        if (ReaderActivity.this.stubMenuFragment != null) {
                                            ReaderActivity.this.stubMenuFragment.setPreviousEnabled(ReaderActivity.this.hasBeforeContent);
                                        }
                                    }
                                } else {
                                    ReaderActivity.this.beforeButton.setVisibility(4);
                                }
                                // pendingIds is cleared only when neither lookup found a purchase.
                                if (ReaderActivity.this.hasAdCampaign) {
                                    ReaderActivity.this.purchaseContentsManager.pendingIds = null;
                                }
                                // The listeners are installed whichever buttons ended up visible.
                                ReaderActivity.this.nextButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // This mirrors the before button: it moves forward for right page direction and backward
                                        // otherwise.
                                        if (ReaderActivity.this.isPageDirectionRight()) {
                                            ReaderActivity.moveForward(ReaderActivity.this, ReaderActivity.this.contentsItem.getContentsId());
                                        } else {
                                            ReaderActivity.moveBackward(ReaderActivity.this, ReaderActivity.this.contentsItem.getContentsId());
                                        }
                                    }
                                });
                                ReaderActivity.this.beforeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // This mirrors the next button: it moves backward for right page direction and forward
                                        // otherwise.
                                        if (ReaderActivity.this.isPageDirectionRight()) {
                                            ReaderActivity.moveBackward(ReaderActivity.this, ReaderActivity.this.contentsItem.getContentsId());
                                        } else {
                                            ReaderActivity.moveForward(ReaderActivity.this, ReaderActivity.this.contentsItem.getContentsId());
                                        }
                                    }
                                });
                            }
                            // On success, the returned string replaces the next content's ID.
                            if (ReaderActivity.this.endFunction != null && success && nextContentId != null) {
                                EndFunction function = ReaderActivity.this.endFunction;
                                if (function.nextContent != null) {
                                    function.nextContent.contentId = nextContentId;
                                }
                            }
                        }
                        // This runs for all content. A deferred end dialog is released, and MSG_END_DIALOG is
                        // sent only if the reader is still on the last page.
                        if (!ReaderActivity.this.isPendingEndDialog) {
                            return;
                        }
                        ReaderActivity.this.isPendingEndDialog = false;
                        if (ReaderActivity.this.isLastPage) {
                            Message m = new Message();
                            m.what = MSG_END_DIALOG;
                            ReaderActivity.this.messageHandler.sendMessage(m);
                        }
                    }
                });
            }
        };
        endFunctionUtils.prepareNextContent();
    }

    /** At the last page: offers the next content once it is prepared, or waits for it. */
    private void showEndDialog() {
        if (endFunctionUtils == null) {
            return;
        }
        if (!endFunctionUtils.prepared) {
            isPendingEndDialog = true;
            return;
        }
        String nextId = endFunctionUtils.nextContentId;
        if (nextId == null || nextId.equals("")) {
            return;
        }
        if (endFunction == null) {
            endFunction = new EndFunction(this, contentId, nextId);
        }
        endFunction.showNextContentDialog(false);
    }

    private void setupMenuButtons() {
        findViewById(R.id.reader_menu_index).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIndex();
            }
        });
        findViewById(R.id.reader_menu_page_switcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageSwitcher();
            }
        });
        findViewById(R.id.reader_menu_bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBookMarks();
            }
        });
        findViewById(R.id.reader_menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
    }

    /** The left and right thirds of the page turn it; the middle shows or hides the menu. */
    private void onPageTapped(TapEventListener.TapEvent tapEvent) {
        if (tapEvent.getTargetType() == TapEventListener.TargetType.EXTERNAL_LINK && tapEvent.getUri() != null) {
            checkUri(tapEvent.getUri().toString());
            return;
        }
        if (tapEvent.getTargetType() == TapEventListener.TargetType.INTERNAL_LINK && tapEvent.getUri() != null) {
            showLinkWarning(tapEvent.getUri());
            return;
        }
        int width = pageView.getWidth();
        float x = tapEvent.getX();
        if (x < width / 3f) {
            turnPage(true);
        } else if (x > width * 2f / 3f) {
            turnPage(false);
        } else if (isMainMenuShown()) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /** Right-to-left books go forward on a left tap. */
    public final void turnPage(boolean left) {
        hidePopupMenu();
        boolean forward = (pageDirection == PageProgressionDirection.RIGHT_TO_LEFT) == left;
        if (forward) {
            pageView.goNextPage(null);
        } else {
            pageView.goPreviousPage(null);
        }
    }

    public final String getContentId() {
        return contentId;
    }

    public final boolean isPageDirectionRight() {
        return pageDirection == PageProgressionDirection.RIGHT_TO_LEFT;
    }

    public final boolean isPageViewReady() {
        return pageViewReady;
    }

    public final int getCurrentPageNumber() {
        int[] numbers = pageView.getCurrentPageNumbers();
        return (numbers == null || numbers.length == 0) ? -1 : numbers[0];
    }

    public final boolean isMainMenuShown() {
        return menuView.getVisibility() == View.VISIBLE;
    }

    public final boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(findViewById(R.id.reader_drawer));
    }

    public final void showMenu() {
        menuView.setVisibility(View.VISIBLE);
        scheduleHideMenu();
    }

    final void hideMenu() {
        messageHandler.removeCallbacks(hideMenuRunnable);
        menuView.setVisibility(View.GONE);
    }

    public final void scheduleHideMenu() {
        messageHandler.removeCallbacks(hideMenuRunnable);
        messageHandler.postDelayed(hideMenuRunnable, 5000L);
    }

    public final void hidePopupMenu() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /** Shows the tap zones briefly, fading out. */
    public final void postShowIndicator() {
        final ImageView indicator = (ImageView) findViewById(R.id.reader_tap_indicator);
        if (indicator == null) {
            return;
        }
        indicator.setVisibility(View.VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(1500L);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageView iv = indicator;
                // The view ends fully transparent and GONE (8) before it is released.
                iv.setAlpha(0.0f);
                iv.setVisibility(8);
                ViewUtil.releaseView(iv);
            }
        });
        indicator.startAnimation(fade);
    }

    public final IndexFragment.IndexListCreater createIndexListCreater() {
        return new IndexFragment.IndexListCreater() {
            @Override
            public final void fillList(final IndexFragment indexFragment, final List<BookMarkListItem> list) {
                EpubNavigationList[] navigationLists = ((EpubPublication) ReaderActivity.this.container.getPublication())
                        .getEpubNavigationLists();
                // With no navigation lists, the list stays untouched and no callbacks are registered.
                if (navigationLists.length == 0) {
                    return;
                }
                // Only the first navigation list is used.
                EpubNavigationItem[] items = navigationLists[0].getItems();
                // count is the number of items expected. A callback adds an item only when the page number
                // is non-null and not -1.
                final int count = items.length;
                int length = items.length;
                for (int i = 0; i < length; i++) {
                    final NavigationItem navigationItem = items[i];
                    // 各目次項目のページ番号を非同期に取得し、全件揃ったら選択状態を更新する
                    ReaderActivity.this.pageView.requestPageNumberAtReference(navigationItem.getUri(), new ResultCallback<Integer>() {
                        @Override
                        public void accept(@Nullable Integer pageNumber) {
                            if (pageNumber != null && pageNumber.intValue() != -1) {
                                BookMarkListItem item = new BookMarkListItem();
                                item.title = navigationItem.getCaption();
                                item.note = navigationItem.getUri().toString();
                                item.index = pageNumber;
                                list.add(item);
                                // The selection is refreshed only when every item has arrived. If any item
                                // resolves to null or -1, the size never reaches count and this never
                                // runs. Items are added in the order the callbacks arrive.
                                if (list.size() == count) {
                                    indexFragment.adapter.setSelectedPosition(indexFragment.selectedIndex);
                                    indexFragment.updateSelection(ReaderActivity.this.getCurrentPageNumber());
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    /** The table of contents: the drawer's fragment when there is one, else the dialog. */
    final void showIndex() {
        hideMenu();
        if (drawerLayout != null) {
            IndexFragment fragment = (IndexFragment) getFragmentManager().findFragmentById(R.id.reader_drawer);
            if (fragment == null) {
                fragment = new IndexFragment();
                getFragmentManager().beginTransaction().replace(R.id.reader_drawer, fragment).commitAllowingStateLoss();
            }
            fragment.adoptionListener = new IndexFragment.OnDoneIndexAdoptionListener() {
                @Override
                public final void onAdopted(BookMarkListItem clickedItem) {
                    // The drawer is closed only if it is open. The popup is hidden before jumping to the
                    // item's page.
                    if (ReaderActivity.this.isDrawerOpen()) {
                        ReaderActivity.this.drawerLayout.closeDrawers();
                    }
                    ReaderActivity.this.hidePopupMenu();
                    ReaderActivity.moveToBookMark(ReaderActivity.this, clickedItem);
                }
            };
            drawerLayout.openDrawer(findViewById(R.id.reader_drawer));
            return;
        }
        IndexDialog dialog = new IndexDialog(this, contentsItem, new IndexDialog.IndexListCreater() {
            @Override
            public final void fillList(List<BookMarkListItem> list) {
                EpubNavigationList[] navigationLists = ((EpubPublication) ReaderActivity.this.container.getPublication())
                        .getEpubNavigationLists();
                // With no navigation lists, the list stays empty.
                if (navigationLists.length == 0) {
                    return;
                }
                // Only the first list is used. Items are added in navigation order and get no page index,
                // unlike the asynchronous fragment version.
                EpubNavigationItem[] items = navigationLists[0].getItems();
                int length = items.length;
                for (int i = 0; i < length; i++) {
                    NavigationItem navigationItem = items[i];
                    BookMarkListItem item = new BookMarkListItem();
                    item.title = navigationItem.getCaption();
                    item.note = navigationItem.getUri().toString();
                    list.add(item);
                }
            }
        }, ((PBApplication) getApplication()).getSyncManager());
        dialog.adoptionListener = new IndexDialog.OnDoneIndexAdoptionListener() {
            @Override
            public final void onAdopted(BookMarkListItem clickedItem) {
                // Unlike the fragment listener, this does not close the drawer or hide the popup before
                // moving.
                ReaderActivity.moveToBookMark(ReaderActivity.this, clickedItem);
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, whatever its cause, is forwarded to the activity.
                ReaderActivity.onDialogDismissed(ReaderActivity.this);
            }
        });
        dialog.show();
    }

    final void showPageSwitcher() {
        hideMenu();
        pageSwitcherDialog = new EpubPageSwitcherDialog(this, pageView);
        pageSwitcherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ReaderActivity.onDialogDismissed(ReaderActivity.this);
            }
        });
        pageSwitcherDialog.show();
    }

    final void showBookMarks() {
        hideMenu();
        ArrayList<BookMarkListItem> bookMarks = new ArrayList<BookMarkListItem>();
        databaseManager.loadBookmarks(bookMarks, contentId);
        EpubBookMarkDialog.showBookMarkDialog(contentId, fileMode, BookInfoUtils.getCategory(contentsItem), bookMarks, this,
                purchaseContentsManager, databaseManager, ((PBApplication) getApplication()).getSyncManager());
        Intent intent = new Intent(this, EpubBookMarkDialog.class);
        startActivityForResult(intent, REQUEST_BOOKMARK);
    }

    final void showSettings() {
        hideMenu();
        SettingViewerActivity.setSourceActivity(this);
        Intent intent = new Intent(this, SettingViewerActivity.class);
        // Novels and local books get the text settings, fixed-layout books the comic ones.
        intent.putExtra("data", contentsItem == null ? R.xml.setting_viewer_epub_top
                : ReaderUtils.isTextBased(contentsItem) ? R.xml.setting_viewer_epub_novel_top : R.xml.setting_viewer_epub_fixedlayout_top);
        intent.putExtra("asDialog", true);
        intent.putExtra("FILE_MODE", fileMode);
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    /**
     * On open and on message 10 (the viewer settings changed): the page animation, the font size and
     * the font (stored 0 the book's own, 1 Mincho, 2 Gothic) are applied to the page view. -1 is "no
     * animation", a slide that takes no time.
     */
    private void applySettings() {
        pageView.getConfiguration().setFontSize((Integer) PublisPreferenceManager.getInstance().getValue(R.string.setting_key_fontsize_percent));
        int font = (Integer) PublisPreferenceManager.getInstance().getValue(R.string.setting_key_font);
        pageView.getConfiguration().setFontFace(font == 1 ? Configuration.FontFace.SERIF
                : font == 2 ? Configuration.FontFace.SANS_SERIF : Configuration.FontFace.AUTHOR);
        pageView.requestAnalysis();
        int animation = ReaderSettingsDlg.pageAnimationFromResId(ReaderSettingsDlg.savedPageAnimationResId());
        if (defaultSlideDuration < 0) {
            defaultSlideDuration = pageView.getSlideAnimationDuration();
        }
        pageView.setPageAnimationType(animation < 0 ? BookPageView.PageAnimationType.SLIDE : BookPageView.PageAnimationType.values()[animation]);
        pageView.setSlideAnimationDuration(animation < 0 ? 0 : defaultSlideDuration);
    }

    /** The bookmark dialog answers with RESULT_CANCELED carrying the page reference to open. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BOOKMARK && data != null && data.getStringExtra("PageReference") != null) {
            BookMarkListItem item = new BookMarkListItem();
            item.note = data.getStringExtra("PageReference");
            item.pageNumber = data.getIntExtra("PagePos", -1);
            moveToBookMark(this, item);
        }
    }

    @Override
    public BookMarkListItem getBookMark() {
        return null;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public BookMarkListItem findBookMarkItem(String uriString) {
        BookMarkListItem item = new BookMarkListItem();
        item.contentId = contentId;
        item.note = uriString;
        item.pageNumber = getCurrentPageNumber();
        item.timestamp = System.currentTimeMillis();
        return item;
    }

    @Override
    public void requestUriBookMark(ResultCallback<Uri> callback) {
        pageView.requestPageReference(callback);
    }

    @Override
    public void onTap() {
        hidePopupMenu();
        if (isMainMenuShown()) {
            scheduleHideMenu();
        } else {
            showMenu();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isDrawerOpen()) {
            drawerLayout.closeDrawers();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back from the coin store, the balance shown by the end-of-book flow is refreshed; files of a
     * streamed book that waited for the connection are asked for again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (endFunction != null) {
            endFunction.refreshCoinInfo();
        }
        List<String> pending;
        synchronized (pendingContentIds) {
            pending = new ArrayList<String>(pendingContentIds);
            pendingContentIds.clear();
        }
        for (String fileName : pending) {
            requestDownload(fileName);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
        if (pageView != null && container != null) {
            saveReadingPosition();
        }
    }

    @Override
    protected void onDestroy() {
        ActivitySettingUtils.removeActivity(this);
        // The rights of a PPV content that were kept as canceled are given back once it is closed.
        if (isPpvContent && contentId != null && contentId.equals(ViewerUtil.getCanceledPpvContentId(databaseManager))) {
            purchaseContentsManager.deletePpvRights(Integer.parseInt(ViewerUtil.getCanceledPpvRightsId(databaseManager)), new PpvManager.DeletePpvRightsListener() {
                /**
                 * Deletion is fire-and-forget. The response, including any error, is ignored.
                 */
                @Override
                public final void onPpvRightsDeleted(MGConnectionManager.MGResponse result) {
                    // 結果は使用しない
                }
            });
            ViewerUtil.clearCanceledPpv(databaseManager);
        }
        messageHandler.removeCallbacksAndMessages(null);
        downloadExecutor.shutdownNow();
        if (pageView != null) {
            pageView.destroy();
        }
        super.onDestroy();
    }

    // ----- streaming: the container asks for files that are not on the device yet -----

    @Override
    public void requestDownload(final String fileName) {
        downloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A null content ID stops here, before any start notification.
                String contentId = ReaderActivity.this.getContentId();
                if (contentId == null) {
                    Log.e("PUBLIS", "ReaderActivity:getContentsByHttpGet() contentId is null");
                    return;
                }
                ReaderActivity.onHttpGetStarted(ReaderActivity.this, contentId, fileName);
                String path = contentId + File.separatorChar + fileName;
                // The path is relative to fileManager, for example "abc" and "p1.jpg" give "abc/p1.jpg".
                if (MGFileManager.existsFile(path)) {
                    // 既にファイルがある場合は準備完了として通知する
                    ReaderActivity.onContentFileReady(ReaderActivity.this, contentId, fileName);
                } else {
                    // The license prefix is loaded once and cached on the activity. The download URL is
                    // the prefix followed by the file name.
                    if (ReaderActivity.this.licenseCode == null) {
                        //ライセンス取得
                        MGContentsManager.MGLicense lic = ReaderActivity.this.purchaseContentsManager
                                .loadLicenseForId(contentId, MGContentsManager.LoadLicenseSortMode.NONE);
                        ReaderActivity.this.licenseCode = lic.urlPrefix;
                    }
                    //ダウンロード
                    MGConnectionManager.MGResponse result = MGConnectionManager.connectGetToFile(
                            new StringBuilder(ReaderActivity.this.licenseCode).append(fileName).toString(), path, null, false,
                            true,
                            ReaderActivity.this.fileManager);
                    int errorCode;
                    // A null response maps to code -4.
                    if (result == null) {
                        errorCode = -4;
                    } else {
                        errorCode = MGConnectionManager.errorStringToCode(result.errorCode);
                    }
                    // A service error gets one retry, and the retry's code replaces the first.
                    if (MGConnectionManager.isServiceErrorCode(errorCode)) {
                        errorCode = ReaderActivity.retryFileDownload(ReaderActivity.this, path);
                    }
                    // Every code that is not retryable, success included, reports the file as ready.
                    if (!MGConnectionManager.isRetryableCode(errorCode)) {
                        ReaderActivity.onContentFileReady(ReaderActivity.this, contentId, fileName);
                    }
                    // A service error that persists ends here, after the ready notice, with no download
                    // events.
                    if (MGConnectionManager.isServiceErrorCode(errorCode)) {
                        return;
                    }
                    // コンテンツファイルダウンロードのイベントを通知する
                    ReaderActivity.onDownloadResult(ReaderActivity.this, contentId, fileName);
                    if (MGConnectionManager.isRetryableCode(errorCode)) {
                        // リトライ可能なエラーの場合、サーバーの状態に応じて保留リストへ登録するか、ダウンロードを再要求する
                        synchronized (ReaderActivity.this.pendingContentIds) {
                            // The lock keeps the contains-then-add on pendingContentIds atomic with
                            // respect to other threads.
                            if (MGConnectionManager.isOffline()) {
                                if (!ReaderActivity.this.pendingContentIds.contains(fileName)) {
                                    ReaderActivity.this.pendingContentIds.add(fileName);
                                }
                            } else {   // 接続できる場合はダウンロードを再要求する
                                ReaderActivity.this.requestDownload(fileName);
                            }
                        }
                    } else {
                        // This is reached for every code that is not retryable, after onContentFileReady
                        // has already been called.
                        ReaderActivity.onDownloadFailed(ReaderActivity.this, contentId, fileName);
                    }
                }
            }
        });
    }

    @Override
    public boolean isDownloaded(String targetId) {
        return MGFileManager.existsFile(contentId + File.separatorChar + targetId);
    }

    static void onHttpGetStarted(ReaderActivity ra, String cid, String file) {
        ra.sendBroadcast(new Intent(showLoadingDialogAction));
    }

    /** Tells the container that the file can be read now. */
    static void onContentFileReady(ReaderActivity ra, String cid, String file) {
        if (ra.container instanceof FileSystemContainerUtils.PublisFileSystemContainerInterface) {
            ((FileSystemContainerUtils.PublisFileSystemContainerInterface) ra.container)
                    .processNotifyDownload(FileSystemContainerUtils.DownloadNotifyType.FINISH_DOWNLOAD, file);
        }
    }

    static void onDownloadResult(ReaderActivity ra, String cid, String file) {
        ra.sendBroadcast(new Intent(dismissLoadingDialogAction));
    }

    static void onDownloadFailed(ReaderActivity ra, String cid, String file) {
        Log.e("PUBLIS", "ReaderActivity: download failed " + cid + "/" + file);
    }

    static int retryFileDownload(ReaderActivity ra, String path) {
        MGConnectionManager.MGResponse result = MGConnectionManager.connectGetToFile(
                ra.licenseCode + path.substring(path.indexOf(File.separatorChar) + 1), path, null, false, true, ra.fileManager);
        return result == null ? -4 : MGConnectionManager.errorStringToCode(result.errorCode);
    }

    // ----- moving in the book and between stories -----

    static void moveToBookMark(ReaderActivity ra, BookMarkListItem item) {
        if (item.note != null) {
            ra.pageView.goPageAtReference(Uri.parse(item.note), null);
        } else if (item.index > 0) {
            ra.pageView.goPageAtNumber(item.index, null);
        }
    }

    static void goToReferencePage(ReaderActivity ra, Uri uri) {
        ra.pageView.goPageAtReference(uri, null);
    }

    /** An in-book link: ask before leaving the current page. */
    final void showLinkWarning(final Uri uri) {
        alertDialog = MGDialogManager.showCancelableTwinBtnAlert(this, getString(R.string.reader_link_warning), getString(R.string.MGV_DLG_LABEL_OK), getString(R.string.MGV_DLG_LABEL_CANCEL), true, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
            @Override
            public final void onResult(boolean isTouchLeftBtn) {
                if (isTouchLeftBtn) {
                    ReaderActivity.goToReferencePage(ReaderActivity.this, uri);
                }
            }

            /**
             * Cancelling counts as a right-button press, so the reference page is not opened.
             */
            @Override
            public final void onCancel() {
                onResult(false);
            }
        });
    }

    /** An outside link: checked first, and opened after a warning when the app must close. */
    final void checkUri(final String uriString) {
        ExtensionSchemeUtils.checkUriAction(this, uriString, contentsItem, false, false, new ExtensionSchemeUtils.CheckUriActionListener() {
            @Override
            public final void onUriActionChecked(boolean canOpenUri, boolean needsUrlChangeCaution) {
                // When the URI cannot be opened, nothing happens and no dialog is shown.
                if (!canOpenUri) {
                    return;
                }
                if (!needsUrlChangeCaution) {
                    // 確認が不要な場合はそのままURIを開く
                    ReaderActivity.openUri(ReaderActivity.this, uriString);
                    return;
                }
                // 確認ダイアログを表示し、了承された場合にURIを開く
                ReaderActivity.showFinishWarningDialog(ReaderActivity.this, new MGDialogManager.TwinBtnAlertDlgListener() {
                    // This reads the outer fields, so the same URI string opens only after the left button
                    // is pressed.
                    @Override
                    public final void onResult(boolean isTouchLeftBtn) {
                        if (isTouchLeftBtn) {
                            ReaderActivity.openUri(ReaderActivity.this, uriString);
                        }
                    }
                });
            }
        });
    }

    static void showFinishWarningDialog(ReaderActivity ra, MGDialogManager.TwinBtnAlertDlgListener listener) {
        ra.alertDialog = MGDialogManager.showTwinBtnAlert(ra, ra.getString(R.string.reader_finish_warning), ra.getString(R.string.MGV_DLG_LABEL_OK), ra.getString(R.string.MGV_DLG_LABEL_CANCEL), listener);
    }

    static void openUri(final ReaderActivity ra, final String uriString) {
        ExtensionSchemeUtils.doUriAction(ra, uriString, new ExtensionSchemeUtils.DoUriActionListener() {
            @Override
            public final void onUriActionResult(boolean isContentUri, boolean usesExternalService, boolean postpone) {
                // Content URIs go to ContentToDummyActivity under the key "url", and this reader finishes.
                if (isContentUri) {
                    Bundle args = new Bundle();
                    args.putString("url", uriString);
                    Intent intent = new Intent(ra, ContentToDummyActivity.class);
                    intent.putExtras(args);
                    ra.startActivity(intent);
                    ra.finish();
                    return;
                }
                // External-service URIs keep the reader open. A postponed action also cancels any open
                // alert dialog.
                if (usesExternalService) {
                    if (postpone && ra.alertDialog != null) {
                        ra.alertDialog.cancel();
                    }
                    ExtensionSchemeUtils.canHandleUri(ra, uriString);
                    return;
                }
                // Any other URI is handed on, and the reader finishes.
                ExtensionSchemeUtils.canHandleUri(ra, uriString);
                ra.finish();
            }
        });
    }

    /** The chapter side menu of the stub fragment opens, closes and switches stories. */
    final MGOnListenerControlReadStory createReadStoryListener() {
        return new MGOnListenerControlReadStory() {
            /**
             * Opening a story moves forward when the page direction is right and backward otherwise.
             * Closing a story does the reverse.
             */
            @Override
            public final void onStoryOpened(String contentId) {
                ReaderActivity.this.hidePopupMenu();
                if (ReaderActivity.this.isPageDirectionRight()) {
                    ReaderActivity.moveForward(ReaderActivity.this, contentId);
                } else {
                    ReaderActivity.moveBackward(ReaderActivity.this, contentId);
                }
            }

            @Override
            public final void onStoryClosed(String contentId) {
                ReaderActivity.this.hidePopupMenu();
                if (ReaderActivity.this.isPageDirectionRight()) {
                    ReaderActivity.moveBackward(ReaderActivity.this, contentId);
                } else {
                    ReaderActivity.moveForward(ReaderActivity.this, contentId);
                }
            }

            @Override
            public final void onStoryChanged(String newContentId, String oldContentId) {
                ReaderActivity.this.hidePopupMenu();
                // Re-selecting the same story only hides the menu. newContentId must not be null, or the
                // equals call throws.
                if (!newContentId.equals(oldContentId)) {
                    ReaderActivity.handleStoryChanged(ReaderActivity.this, newContentId, oldContentId);
                }
            }
        };
    }

    static void moveForward(ReaderActivity ra, String cid) {
        openStory(ra, ra.endFunctionUtils != null ? ra.endFunctionUtils.nextContentId : null);
    }

    static void moveBackward(ReaderActivity ra, String cid) {
        String[] before = ra.contentsItem.getAuthorNames();
        openStory(ra, before.length > 0 ? before[0] : null);
    }

    /** The menu passes the story shown now first and the one picked second. */
    static void handleStoryChanged(ReaderActivity ra, String currentStoryId, String nextStoryId) {
        openStory(ra, nextStoryId);
    }

    /** Offers the story through the end-of-book flow, which buys it if needed and opens it. */
    private static void openStory(ReaderActivity ra, String cid) {
        if (cid == null || cid.equals("")) {
            return;
        }
        ra.endFunction = new EndFunction(ra, ra.contentId, cid);
        ra.endFunction.showNextContentDialog(false);
    }

    /**
     * Shows view when the story cid can be bought or read, swapping the buttons for left-to-right
     * books.
     */
    final void updateStoryButton(final String cid, final View view) {
        MGTaskManager.GetContentsListConnectionListener listener = new MGTaskManager.GetContentsListConnectionListener() {
            @Override
            public final void onContentsListAcquired(int existCode, String urlScheme) {
                // The views of a finishing activity are left untouched.
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(cid);
                // The button is hidden for an unknown, unavailable or purchase-locked item, or for a
                // hidden item without a subscription.
                if (item == null || !StoreUtils.isDisplayable(item) || StoreConfig.isPurchaseLocked(item) || (item.hiddenContent && !item.isPurchased())) {
                    view.setVisibility(View.INVISIBLE);
                    return;
                }
                // For right page direction the button just shows. Otherwise the code below may hide it and
                // reveal the other button with swapped artwork.
                if (ReaderActivity.this.isPageDirectionRight()) {
                    view.setVisibility(View.VISIBLE);
                    return;
                }
                // 前後のどちらかの漫画が無い場合はこのボタンを非表示にする
                if (!ReaderActivity.this.hasBeforeContent || !ReaderActivity.this.hasNextContent) {
                    view.setVisibility(View.INVISIBLE);
                }
                // ページ送り方向が逆の場合は反対側のボタンを表示し、画像を入れ替える
                if (ReaderActivity.this.nextButton == view) {
                    ReaderActivity.this.beforeButton.setVisibility(View.VISIBLE);
                    ReaderActivity.this.beforeButton.setBackgroundResource(R.drawable.btn_next_right);
                }
                if (ReaderActivity.this.beforeButton == view) {
                    ReaderActivity.this.nextButton.setVisibility(View.VISIBLE);
                    ReaderActivity.this.nextButton.setBackgroundResource(R.drawable.btn_before_right);
                }
            }
        };
        purchaseContentsManager.requestContentsList(cid, listener, false);
    }

    /** Share the page: 0 Twitter with the image, 1 Facebook, 2 LINE. */
    final void showShareDialog(final Context context, final String excerpt, final Bitmap image, final String facebookText) {
        alertDialog = new AlertDialog.Builder(this).setItems(new CharSequence[]{"Twitter", "Facebook", "LINE"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped list position. 0 shares the excerpt and image to Twitter, 1 shares
                // the Facebook text, and 2 shares the excerpt to LINE. Other positions do nothing.
                switch (which) {
                    case 0:
                        ShareUtils.shareToTwitter(context, excerpt, image);
                        return;
                    case 1:
                        ShareUtils.shareToFacebook(context, facebookText);
                        return;
                    case 2:
                        ShareUtils.shareToLine(context, excerpt);
                        return;
                    default:
                        return;
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancellations, such as a back press, are forwarded to the activity.
                ReaderActivity.onDialogCanceled(ReaderActivity.this);
            }
        }).create();
        alertDialog.show();
    }

    static void onDialogDismissed(ReaderActivity ra) {
        ra.pageSwitcherDialog = null;
        ra.scheduleHideMenu();
    }

    static void onDialogCanceled(ReaderActivity ra) {
        ra.alertDialog = null;
    }
}
