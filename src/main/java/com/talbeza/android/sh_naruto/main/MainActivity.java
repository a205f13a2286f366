/*
 * MainActivity is the app's top screen. It shows a randomly chosen splash image and starts
 * authentication, then runs a chain of startup steps through MainDialogManager requests: tutorial,
 * moving content-list data to a new database, FCM token, EULA, the latest viewed content, bonus
 * coins and daily-episode series selection. After the tutorial step the main layout is inflated
 * over the splash; its first layout pass hides the splash and starts the remaining steps. At
 * runtime the activity observes the network connection, the download service and the contents
 * manager, shows their error dialogs and refreshes the coin balance, the unread-news badge and the
 * daily-episode list. Store screens opened from URIs are laid over the pager as one sub view at a
 * time and are closed with the back key.
 */
package com.talbeza.android.sh_naruto.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talbeza.android.sh_naruto.BrowserStarter;
import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.bookshelf.ShelfActivity;
import com.talbeza.android.sh_naruto.coin.CoinAdstirVideo;
import com.talbeza.android.sh_naruto.coin.CoinBonusEventTools;
import com.talbeza.android.sh_naruto.coin.CoinInfoView;
import com.talbeza.android.sh_naruto.common.ChapterUtils;
import com.talbeza.android.sh_naruto.common.CoinHistory;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.DailyEpisodeSeriesInfo;
import com.talbeza.android.sh_naruto.common.DailyEpisodeSettingInfo;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRights;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.connect.DailyEpisodeConnect;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.debug_window.DebugWindow;
import com.talbeza.android.sh_naruto.debug_window.DebugWindowServise;
import com.talbeza.android.sh_naruto.episode.DailyEpisodeSelectActivity;
import com.talbeza.android.sh_naruto.episode.EpisodeViewerStarter;
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;
import com.talbeza.android.sh_naruto.firebase.PublusFirebaseMessagingService;
import com.talbeza.android.sh_naruto.main.MainDialogConfig.MainDialogType;
import com.talbeza.android.sh_naruto.mypage.MyPageActivity;
import com.talbeza.android.sh_naruto.news.NewsListActivity;
import com.talbeza.android.sh_naruto.news.NewsPvListView;
import com.talbeza.android.sh_naruto.news.RSSItemCache;
import com.talbeza.android.sh_naruto.news.RssNotification;
import com.talbeza.android.sh_naruto.pagerview.PagerFragment;
import com.talbeza.android.sh_naruto.pagerview.PagerView;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.preference.SettingDownloadTargetActivity;
import com.talbeza.android.sh_naruto.promotion.PublisEnhancedCreateJsonAd;
import com.talbeza.android.sh_naruto.store.ContentsDetailView;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.store.topscreen.TopUtils;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.DebugUtils;
import com.talbeza.android.sh_naruto.util.DownloadErrDialogUtils;
import com.talbeza.android.sh_naruto.util.EulaTools;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.util.TutorialTools;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.MGFiveAds;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ViewUtil;
import com.talbeza.android.widget.AddAndRemoveViewCatchableFrameLayout;
import com.talbeza.android.widget.OnLayoutCatchableLoopViewPager;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * トップ画面
 *
 */
public class MainActivity extends AppCompatActivity implements Observer {

    private static final String LOGTAG = "MainActivity::";

    /**
     * Preference key checked by the daily-episode setting listener: a missing value or "true"
     * means the daily-series analytics dimension has not been sent yet, and after sending it the
     * key is set to "false".
     */
    private static final String APP_DATA_KEY_FIRST_TIME_START = "FIRST_TIME_START_APP";

    // スプラッシュ画面の表示時間
    private static final int SPLASH_TIME = 2000;

    private static final int SYNC_CHECK_DELAY = 1000;

    /**
     * Cap for the unread-news badge: more unread items than this show the text "99" together with
     * the plus icon, so 150 unread items read as "99+".
     */
    private static final int MAX_UNREAD_NUM = 99;

    // 毎話ナルト WORK_TOKEN 名
    private static final String MAINICHI_HANAYORIDANGO_MONO = "MAINICHI_HANAYORIDANGO_MONO";
    /**
     * Work tokens compared against mDbmgr.getDailyEpisodeWorkIdToken(), both when choosing the
     * extra first-episode id in getDailyEpisodeCidList and when choosing the header logo.
     */
    private static final String MAINICHI_HANAYORIDANGO_COLOR = "MAINICHI_HANAYORIDANGO_COLOR";
    private static final String MAINICHI_CATSTREET_MONO = "MAINICHI_CATSTREET_MONO";
    private static final String MAINICHI_CATSTREET_COLOR = "MAINICHI_CATSTREET_COLOR";
    private static final String MAINICHI_MATSURISPECIAL_MONO = "MAINICHI_MATSURISPECIAL_MONO";
    private static final String MAINICHI_MATSURISPECIAL_COLOR = "MAINICHI_MATSURISPECIAL_COLOR";
    private static final String MAINICHI_HANANOCHIHARE_MONO = "MAINICHI_HANANOCHIHARE_MONO";
    private static final String MAINICHI_HANANOCHIHARE_COLOR = "MAINICHI_HANANOCHIHARE_COLOR";
    /**
     * These two constants carry the IBARANOKANMURI names but hold NARUTO_V2 token values; the
     * COLOR value is the same string getWorkIdToken returns in its default case.
     */
    private static final String MAINICHI_IBARANOKANMURI_MONO = "NARUTO_V2_MONO";
    private static final String MAINICHI_IBARANOKANMURI_COLOR = "NARUTO_V2_COLOR";

    private static final String MAINICHI_TORATOOOKAMI_MONO = "MAINICHI_TORATOOOKAMI_MONO";
    private static final String MAINICHI_TORATOOOKAMI_COLOR = "MAINICHI_TORATOOOKAMI_COLOR";

    /**
     * Paid first-episode content ids: getDailyEpisodeCidList appends one of these when the current
     * downloadable list lacks the free first-episode id of the same series.
     */
    private static final String HANAYORIDANGO_MONO_FIRST_EPISODE_CID = "SHSA_XM07PAY001000101_57";
    private static final String HANAYORIDANGO_COLOR_FIRST_EPISODE_CID = "SHSA_XM07PAY002000101_57";
    private static final String CATSTREET_MONO_FIRST_EPISODE_CID = "SHSA_XM07PAY003000101_57";
    private static final String CATSTREET_COLOR_FIRST_EPISODE_CID = "SHSA_XM07PAY004000101_57";
    private static final String MATSURISPECIAL_MONO_FIRST_EPISODE_CID = "SHSA_XM07PAY006000101_57";
    private static final String MATSURISPECIAL_COLOR_FIRST_EPISODE_CID = "SHSA_XM07PAY007000101_57";
    private static final String IBARANOKANMURI_MONO_FIRST_EPISODE_CID = "SHSA_XM07PAY008000101_57";

    private static final String TORATOOOKAMI_MONO_FIRST_EPISODE_CID = "SHSA_XM07PAY005000101_57";

    /**
     * Free first-episode content ids, used only as the membership test in getDailyEpisodeCidList;
     * the id that gets appended is the paid one above.
     */
    private static final String MAINICHI_HANAYORIDANGO_MONO_FIRST_EPISODE_CID = "SHSA_XM07FREE01000101_57";
    private static final String MAINICHI_HANAYORIDANGO_COLOR_FIRST_EPISODE_CID = "SHSA_XM07FREE02000101_57";
    private static final String MAINICHI_CATSTREET_MONO_FIRST_EPISODE_CID = "SHSA_XM07FREE03000101_57";
    private static final String MAINICHI_CATSTREET_COLOR_FIRST_EPISODE_CID = "SHSA_XM07FREE04000101_57";
    private static final String MAINICHI_TORATOOOKAMI_MONO_FIRST_EPISODE_CID = "SHSA_XM07FREE05000101_57";
    private static final String MAINICHI_MATSURISPECIAL_MONO_FIRST_EPISODE_CID = "SHSA_XM07FREE06000101_57";
    private static final String MAINICHI_MATSURISPECIAL_COLOR_FIRST_EPISODE_CID = "SHSA_XM07FREE07000101_57";
    private static final String MAINICHI_IBARANOKANMURI_MONO_FIRST_EPISODE_CID = "SHSA_XM07FREE08000101_57";

    /**
     * Request code that onActivityResult treats as the return from the overlay-permission settings
     * screen opened for the debug window.
     */
    public static final int OVERLAY_PERMISSION_REQUEST_CODE = 1;

    /**
     * The store screen currently laid over the pager, or null when none is shown;
     * buildAndAddStoreScreen removes the previous one before adding a new one, so at most one
     * exists at a time.
     */
    private View mSubView = null;
    /**
     * Frame that holds the pager area and receives sub views; sub views are added at the end of
     * its child list so they draw over the existing children.
     */
    private AddAndRemoveViewCatchableFrameLayout mParentViewForSubView = null;
    /**
     * Child count of the sub view frame taken before any sub view is added, the baseline
     * isShownSubView compares against.
     */
    private int mParentViewForSubViewInitialChildCount = 0;

    /**
     * Handler for URI actions; registered with UriAction in onStart and removed in onStop, so it
     * is active only while the activity is visible.
     */
    private ExtendUriAction mUriActionExtendInterface = null;

    /**
     * Process-wide flag that keeps a second store screen from being built while one is still
     * animating in; true means a new screen may be created.
     */
    private static boolean sIsUnLockCreateNewScreen = true;

    /**
     * Test-and-set: the first caller gets true and takes the lock, every later caller gets false
     * until releaseLockCreateNewScreen runs. For example, two quick taps both reach
     * buildAndAddStoreScreen, but only the first builds a screen.
     */
    public static boolean getLockCreateNewScreen() {
        if(sIsUnLockCreateNewScreen) {
            sIsUnLockCreateNewScreen = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the end of the sub view's show animation, which lets the next
     * buildAndAddStoreScreen call proceed.
     */
    public static void releaseLockCreateNewScreen() {
        sIsUnLockCreateNewScreen = true;
    }

    /**
     * Starts true so touches are swallowed until the first onResume; finishSplash also checks it
     * and defers the pending URI action while paused.
     */
    private boolean mIsPausing = true; 


    private DownloadErrDialogUtils mDownloadErrDialogUtils = null;


    /**
     * Set by the first back press when nothing is left to close; any other key, touch or trackball
     * event clears it, so only two back presses in a row finish the activity.
     */
    private boolean mIsPressedFirstBack = false;

    /**
     * Milliseconds between applying the initial preference values and showing the completion
     * toast.
     */
    private static final long DELAY_TIME_NOTIFY_COMPLETE_INITIALIZE_PREFERENCE = 300;

    private MainDrawerAdapter mMainDrawerAdapter = null;

    /**
     * Kept so dismissInitializePreferenceDialog can close an open reset dialog before a new one is
     * shown.
     */
    private AlertDialog mInitializePreferenceDialog = null;

    private final RssNotification mRssNotification = new RssNotification();


    CoinManager mCoinManager;
    private View mCoinBalance = null;
    private TextView mCoinBalanceValue = null;
    /**
     * Length thresholds for the balance text: up to 4 characters uses the normal size, 5 or 6 the
     * small size, and 7 or more the smallest size.
     */
    private static final int COIN_BALANCE_LENGTH_THRESHOLD_A_LITTLE_LONG = 6;
    private static final int COIN_BALANCE_LENGTH_THRESHOLD_NORMAL = 4;

    private CoinInfoView mCoinInfoView = null;

    private EpisodeViewerStarter mEpisodeViewerStarter;

    public EpisodeViewerStarter getEpisodeViewerStarter() {
        return mEpisodeViewerStarter;
    }

    private PpvManager mPpvManager;

    /**
     * Observer waiting for the database move to finish; held in a field so destroy_2 can detach it
     * from mCmgr if the activity ends first.
     */
    private Observer mContentListDataMovedToNewDBObserver = null;

    /**
     * Drawer listener whose only work is refreshing the coin info view each time the drawer opens.
     */
    private final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) { }

        @Override
        public void onDrawerStateChanged(int newState) { }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Nothing is done without a coin info view; a missing coin manager is logged and the
            // refresh is skipped.
            if(mCoinInfoView != null) {
                CoinInfoView coinInfoView = mCoinInfoView;
                CoinManager coinManager = mCoinManager;
                if(coinManager == null) {
                    Log.e("PUBLIS", "CoinInfoView::updateCoinInfo() coinManager is null");
                    return;
                }
                // The view receives the activity's coin manager only if it has none, then loads
                // without forcing a server access.
                if(coinInfoView.coinManager == null) {
                    coinInfoView.coinManager = coinManager;
                }
                coinInfoView.loadCoinInfo(false);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) { }
    };




    private ProgressBar mConnectingProgress = null;

    /**
     * Public entry for other screens; forwards the flag to setCoinBalanceValueText, whose result
     * arrives later through mGetCoinInfoListener.
     */
    public void loadCoinInfo(boolean isServerAccess) {
        setCoinBalanceValueText(isServerAccess);
    }

    private AlertDialog mConnectionErrorDialog = null;
    /**
     * Remembered so showFirstDailyEpisodeSettingDialog does not open a second series dialog while
     * one is already showing.
     */
    private AlertDialog mSelectSeriesDialog = null;
    /**
     * Series offered for first selection, filled when the series response carries ranking -39 and
     * passed to DailyEpisodeSelectActivity as a Serializable extra.
     */
    private List<DailyEpisodeSeriesInfo> mDailyEpisodeSeriesInfoList = new ArrayList<>();

    /**
     * Makes destroy_2 run only once; it is called from onPause when finishing and again from
     * onDestroy.
     */
    private boolean mNeedToDestroy = true;

    private AsyncTask<ArrayList<ContentsInfo>, Void, Boolean> mCheckObsoleteContentTask = null;

    /**
     * Preference key holding the comma-joined list of obsolete formats that have already been
     * checked against the stored contents.
     */
    private static final String CHECKED_OBSOLETE_FORMAT_LIST_KEY = "CHECKED_OBSOLETE_FORMAT_LIST";

    private MGFileManager mFlmgr;

    MGPurchaseContentsManager mCmgr;
    private MGDownloadManager mDlmgr;
    private MGDownloadServiceManager mDlsmgr;
    private MGDatabaseManager mDbmgr;
    private MGDialogManager mDlgmgr;
    private MGTaskManager mTskmgr;
    private MGAccountManager mAccmgr;
    private SyncManager mSyncManager;


    private NetworkConnection mNetworkConnection = null;
    private String mDeviceId = null;

    /**
     * Created with the activity on the main thread, so every Runnable posted through it runs on
     * the main thread.
     */
    Handler mHandler = new Handler();

    private MainPagerFragmentAdapter mPagerAdapter = null;
    private MainActivityLoopViewPager mLoopViewPager = null;

    private View mMainHeaderView;
    /**
     * Header height measured in finishSplash; initTitleBarScroll uses it as the lower bound for
     * the title bar offset.
     */
    private int mMainHeaderHeight = 0;
    /**
     * Ensures the pager is enlarged by the header height only once, even if finishSplash runs
     * again.
     */
    private boolean mViewExtened = false;
    /**
     * True while a sub view's show animation runs; back key handling is ignored during that time.
     */
    private boolean mIsInAnimationToShowSubView = false;

    /**
     * Time the splash was shown, or 0 when the splash is disabled;
     * requestFinishSplashAndShowEulaIfNecessary subtracts it to keep the splash up for
     * SPLASH_TIME.
     */
    private long mSplashViewStart;
    private View mSplashView;

    /**
     * Inflated only in initMainView, so it is null during the splash; many methods check it before
     * touching views.
     */
    private LinearLayout mMainView;

    private static final int TITLEBAR_SHOW = 0;
    private static final Boolean TITLEBAR_STATE_SHOW = true;
    private static final Boolean TITLEBAR_STATE_HIDE = false;

    /**
     * Set by startAuth and cleared in onAuthResult, so an AUTH_RESULT notification ends the splash
     * wait only once.
     */
    private boolean mWaitAuthReply = false;

    private View mDrawerMenu = null;
    private DrawerLayout mDrawerLayout = null;
    private ListView mDrawerList = null;

    /**
     * Sentinel animation id that tells buildAndAddStoreScreen to use the slide transition instead
     * of an animation resource.
     */
    private static final int USE_DEFAULT_ANIMATION_ID = -1;

    

    /**
     * True while content-list data still has to be moved or the mover is working; the move dialog
     * waits until both are false.
     */
    private boolean needShowMovingContentListDataToNewDBDialog() {
        return mCmgr.needMoveContentListData || mCmgr.contentListDataMover.isMoving();
    }

    /**
     * Initialize
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Managers are fetched from the application before any listener, dialog request or
        // observer below can use them.
        super.onCreate(savedInstanceState);

        if (DebugUtils.isEnabled()) {
            startDebugWindow();
        }

        // Ads, status bar colour and managers are set up before the splash is shown.
        MGFiveAds.initialize(this);

        setColorStatusBar();

        PBApplication application = (PBApplication)getApplication();

        mDbmgr = application.getDatabaseManager();
        mFlmgr = application.getFileManager();
        mCmgr = application.getContentsManager();
        mDlmgr = application.getDownloadManager();
        mDlsmgr = application.getDownloadServiceManager();
        mNetworkConnection = application.getNetworkConnection();
        mTskmgr = application.getTaskManager();
        mSyncManager = application.getSyncManager();
        mAccmgr = application.getAccountManager();
        mDeviceId = application.getDeviceId_2();

        mCoinManager = application.getCoinManager();
        mPpvManager = application.getPpvManager();

        mEpisodeViewerStarter = new EpisodeViewerStarter(this);

        // Crashlytics is started explicitly enabled through Fabric.
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Kit[]{new Crashlytics.Builder().core(core).build()});

        MGAFInAppEventManager.initialize(this);

        // Picks up any URI handed to the main screen; it is executed later by
        // requestExecuteUriAction, after the main view is visible and the EULA accepted.
        setActionUri();

        // The URI action handler receives the same manager instances the activity uses.
        mUriActionExtendInterface = new ExtendUriAction(this);
        mUriActionExtendInterface.setManagers(mCmgr, mDbmgr, mDlmgr, mDlsmgr, mFlmgr, mAccmgr, mSyncManager,
                mCoinManager);
        // Store links on the top screen are carried out by MainActivity itself.
        mUriActionExtendInterface.extendActionInterface = new ExtendActionHandler(this);

        // Listener through which URI actions open the viewer or record the last viewed content.
        mUriActionExtendInterface.listener =
                new ExtendUriAction.ExtendUriActionListener() {
                    @Override
                    public void onStartViewerRequested(String contentId,
                                                       int openedPage, String workId)
                    {
                        // openedPage and workId are not used; the viewer is started from the
                        // online item cached for the content id.
                        requestStartViewer(MGContentsManager.getOnlineItem(contentId), contentId);
                    }

                    @Override
                    public void checkLatestViewedContentDialog
                            (boolean ppvIntroductionFlag, String contentId)
                    {
                        // Only when the PPV introduction flag is set: a null or empty id clears
                        // both the last viewed id and the canceled PPV record, otherwise the id is
                        // saved as last viewed.
                        if(ppvIntroductionFlag) {
                            if(contentId == null || contentId.equals("")) {
                                ViewerUtil.clearLastViewedContentId(mDbmgr);
                                ViewerUtil.clearCanceledPpv(mDbmgr);
                            } else {
                                ViewerUtil.saveLastViewedContentId(mDbmgr, contentId);
                            }
                        }
                    }
                };

        // The splash view is inflated even when disabled, so later code can hide and release it in
        // either case.
        mSplashView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.splash, null);
        Resources resources = getResources();
        // A resource flag decides whether the splash is shown at all.
        if(resources.getBoolean(R.bool.enable_start_splash_screen)) {
            setContentView(mSplashView);
            mSplashView.setVisibility(View.VISIBLE);
            // nextInt(4) returns 0 to 3, so each of the four splash images has the same chance.
            Random random = new Random();
            int randomSplash = random.nextInt(4);
            switch(randomSplash) {
                case 0:
                    ((ImageView)mSplashView).setImageResource(R.drawable.splash_f);
                    // The chosen drawable id is also passed to MGDialogManager.setVersionCode.
                    MGDialogManager.setVersionCode(R.drawable.splash_f);
                    break;
                case 1:
                    ((ImageView)mSplashView).setImageResource(R.drawable.splash_g);
                    MGDialogManager.setVersionCode(R.drawable.splash_g);
                    break;
                case 2:
                    ((ImageView)mSplashView).setImageResource(R.drawable.splash_h);
                    MGDialogManager.setVersionCode(R.drawable.splash_h);
                    break;
                case 3:
                    ((ImageView)mSplashView).setImageResource(R.drawable.splash_i);
                    MGDialogManager.setVersionCode(R.drawable.splash_i);
                    break;
                default:
                    break;
            }
            // Start time of the splash; together with SPLASH_TIME it sets how long the splash
            // stays after authentication.
            mSplashViewStart = System.currentTimeMillis();
        }
        else {
            // With no splash the start time is 0, so the computed wait is negative and is clamped
            // to no wait.
            mSplashView.setVisibility(View.GONE);
            mSplashViewStart = 0;
        }

        // Launch counter stored as a string preference: missing or empty counts as 0, so a stored
        // "4" becomes "5".
        String launchCountValue = mDbmgr.getStringPreference("key_app_launch_count");
        int launchCount = (launchCountValue == null || launchCountValue.isEmpty()) ? 0 : Integer.parseInt(launchCountValue);
        launchCount++;
        mDbmgr.putStringPreference("key_app_launch_count", String.valueOf(launchCount));

        // The startup dialogs are requested from MainDialogManager, which calls each onShow; every
        // callback here ends its step by calling setDialogRequestable with false or by skipping
        // it.
        MainDialogManager mdmgr = MainDialogManager.getInstance();
        mdmgr.requestShowDialog(MainDialogType.TUTORIAL,
                new MainDialogManager.ShowDialogInterface() {
                    @Override
                    public final void onShow() {
                        showTutorial();
                    }
                }
        );

        // Shows a spinner while content-list data is moved to the new database; when nothing is to
        // be moved, the step is marked done at once.
        MainDialogManager.getInstance().requestShowDialog(MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB,
                new MainDialogManager.ShowDialogInterface() {
                    @Override
                    public final void onShow() {
                        if(!needShowMovingContentListDataToNewDBDialog()) {
                            MainDialogManager.getInstance().setDialogRequestable(MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB, false);
                        } else {
                            final String text = getString(R.string.moving_content_list_data_to_new_db);
                            // The progress dialog is not cancelable, so the user waits for the
                            // move to finish.
                            final ProgressDialog loader = MGDialogManager.createCancelableProgressDialog(MainActivity.this, text, false, null);
                            loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            loader.show();
                            // Checks again after 500 ms; a move that ended in the meantime closes
                            // the spinner without an observer.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // An activity that is finishing skips the check and leaves the
                                    // spinner alone.
                                    if(isFinishing()) {
                                        return;
                                    }
                                    if(!needShowMovingContentListDataToNewDBDialog()) {
                                        loader.dismiss();
                                        MainDialogManager.getInstance().setDialogRequestable(MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB, false);
                                    } else {
                                        // wait until the contents manager reports that moving has finished
                                        mContentListDataMovedToNewDBObserver = new Observer() {
                                            @Override
                                            public void update(Observable observable, Object data) {
                                                // A finishing activity detaches this observer and
                                                // clears the field so destroy_2 does not try again.
                                                if(isFinishing()) {
                                                    mCmgr.deleteObserver(this);
                                                    mContentListDataMovedToNewDBObserver = null;
                                                    return;
                                                }
                                                // mCmgr notifies several kinds of events; only the
                                                // MOVE_CONTENT_LIST_DATA_TO_NEW_DB notification ends
                                                // the wait.
                                                if(!(data instanceof ObserverNotificationInfo)) {
                                                    return;
                                                }
                                                if(((ObserverNotificationInfo)data).observerType != ObserverNotificationInfo.ObserverType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB_OBSERVER) {
                                                    return;
                                                }
                                                // The observer removes itself before closing the
                                                // spinner, so a later notification cannot dismiss
                                                // the spinner twice.
                                                mCmgr.deleteObserver(this);
                                                mContentListDataMovedToNewDBObserver = null;
                                                loader.dismiss();
                                                MainDialogManager.getInstance().setDialogRequestable(MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB, false);
                                            }
                                        };
                                        mCmgr.addObserver(mContentListDataMovedToNewDBObserver);
                                    }
                                }
                            }, 500);
                        }
                    }
                }
        );

        // FCM step: saves the notification settings, then either forces a new token fetch or
        // registers the stored token with the server.
        MainDialogManager.getInstance().requestShowDialog(MainDialogType.FCM_TOKEN,
                new MainDialogManager.ShowDialogInterface() {
                    @Override
                    public final void onShow() {
                        PublusFirebaseMessagingService.saveNotificationSettings(MainActivity.this);
                        SharedPreferences fcmTokenSetting = getSharedPreferences("FCM_TOKEN", MODE_PRIVATE);
                        boolean isForceGetFcmToken = fcmTokenSetting.getBoolean("IS_FORCE_GET_FCM_TOKEN", false);
                        // On the forced branch only fetchFcmToken is called; the step is marked
                        // done here only on the other branch.
                        if(isForceGetFcmToken) {
                            PublusFirebaseMessagingService.fetchFcmToken(MainActivity.this);
                        } else {
                            // A null stored token skips registration, but the step is still marked
                            // done.
                            String fcmToken = fcmTokenSetting.getString("FCM_TOKEN", null);
                            if(fcmToken != null) {
                                PublusFirebaseMessagingService.registerDeviceToken(MainActivity.this, mAccmgr, mDbmgr, mDeviceId, fcmToken);
                            }
                            MainDialogManager.getInstance().setDialogRequestable(MainDialogType.FCM_TOKEN, false);
                        }
                    }
                }
        );


        // The RSS cache is reset, then watches the network for this device id and reports changes
        // to mRssObserver, which updates the badge and notification dialogs.
        RSSItemCache.reset();
        RSSItemCache.observeNetwork(mDeviceId, this);
        RSSItemCache.addCacheObserver(mRssObserver);

        // The activity observes these three sources through update(), which casts every
        // notification to ObserverNotificationInfo; destroy_2 detaches all three.
        mNetworkConnection.addObserver(this);
        mDlsmgr.addObserver(this);
        mCmgr.addObserver(this);
        // Registers this activity with ActivitySettingUtils.
        ActivitySettingUtils.setMainActivity(this);

        // A WeakReference does not keep the activity reachable, so the billing manager's reference
        // does not hold the finished activity in memory.
        application.getBillingManager().sessionActivityRef = new WeakReference<>(this); 

        mDownloadErrDialogUtils = new DownloadErrDialogUtils();
        // Receiver for the storage-state intents handled in CustomReceiver; unregistered in
        // destroy_2.
        mUnmountedReceiver = new CustomReceiver();
        registerReceiver(mUnmountedReceiver, MGFileManager.getStateIntentFilter());

        // Reset so destroy_2 performs its cleanup once for this instance.
        mNeedToDestroy = true;

        // Without a storage directory, authentication and the daily-series analytics below are not
        // started here.
        if(!MGFileManager.hasStorageDirectory()) {
            return;
        }

        // Authentication decides when the splash ends, through onAuthResult.
        startAuth();

        // Sends the stored daily-series token as an analytics custom dimension when one is stored.
        if(mDbmgr.getDailyEpisodeWorkIdToken() != null){
            AnalyticsConfig.getAnalyticsAction().sendCustomDimension(AnalyticsConfig.CustomDimensionIndex.DAILY_SERIES_ID.index, mDbmgr.getDailyEpisodeWorkIdToken());
        }
    }

    /**
     * Below API 23 no permission is needed; otherwise the user is asked to allow drawing over
     * other apps, and refusing or cancelling turns debug mode off.
     */
    private void startDebugWindow() {
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
            showDebugWindow();
            return;
        }

        // OK opens the overlay settings, and the result comes back in onActivityResult with
        // OVERLAY_PERMISSION_REQUEST_CODE.
        MGDialogManager.showCancelableTwinBtnAlert(this,
                "\u30c7\u30d0\u30c3\u30b0\u30a6\u30a3\u30f3\u30c9\u30a6\u3092\u8868\u793a\u3059\u308b\u5834\u5408\u306f\u3001\u4ed6\u306e\u30a2\u30d7\u30ea\u4e0a\u306b\u91cd\u306d\u3066\u63cf\u753b\u3059\u308b\u3053\u3068\u3092\u8a31\u53ef\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                getString(R.string.MGV_DLG_LABEL_OK),
                getString(R.string.MGV_DLG_LABEL_CANCEL),
                true, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {

                    @Override
                    public void onResult(boolean okButtonPressed) {
                        if (okButtonPressed) {
                            ExternalAppUtils.openOverlayPermissionSettings(MainActivity.this);
                        } else {
                            DebugUtils.setEnabled(false);
                        }
                    }

                    @Override
                    public void onCancel() {
                        onResult(false);
                    }
                }
        );
    }

    /**
     * Handles returns from the overlay permission screen and from the series selection activity.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A denied overlay permission disables debug mode and returns; a granted one shows the
        // debug window and falls through to the series check.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
                showDebugWindow();
            } else {
                DebugUtils.setEnabled(false);
                return;
            }
        }

        // The series selection activity is started with the SERIES_SELECT ordinal as request code.
        if(requestCode == DailyEpisodeSelectActivity.FragmentKind.SERIES_SELECT.ordinal()) {
            // Result code 2 reopens the first-series dialog and clears the reload flag; any other
            // result ends the SELECT_SERIES step.
            if(resultCode == 2) {
                mIsUpdateDailyEpisode = false;
                showFirstDailyEpisodeSettingDialog();
            } else {
                MainDialogManager.getInstance().setDialogRequestable(MainDialogType.SELECT_SERIES, false);
            }
        }
    }

    /**
     * Below API 26 the window is shown directly; from API 26 a service shows it.
     */
    private void showDebugWindow() {
        if (Build.VERSION.SDK_INT < 26) {
            DebugWindow.getInstance().show();
            return;
        }
        Intent intent = new Intent(this.getApplication(), DebugWindowServise.class);
        try {
            startService(intent);
        } catch (IllegalStateException e) {
            // From API 26, startService throws IllegalStateException when the app may not start a
            // background service; debug mode is then turned off.
            DebugUtils.setEnabled(false);
        }
    }

    /**
     * Marks that an auth reply is awaited; if the network connection is not busy, the reply is
     * treated as already received.
     */
    private void startAuth() {
        if(isFinishing()) {
            return;
        }
        mWaitAuthReply = true;
        if(!mNetworkConnection.isConnecting) {
            onAuthResult();
        }
    }

    /**
     * Keeps the splash up for at least SPLASH_TIME after it appeared, then runs the EULA check.
     */
    private void requestFinishSplashAndShowEulaIfNecessary() {
        if(isFinishing()) {
            return;
        }
        // Example: splash shown at 1000 ms and called at 1500 ms gives 1000 + 2000 - 1500 = 1500
        // ms; called at 3500 ms it gives -500, which is clamped to 0.
        long waitTime = mSplashViewStart + SPLASH_TIME - System.currentTimeMillis();
        if(waitTime < 0) {
            waitTime = 0;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishSplashAndShowEulaIfNecessary();
                if(isFinishing()) {
                    return;
                }
            }
        }, waitTime);
    }

    /**
     * Builds the main layout on top of the splash; the layout stays invisible until the pager's
     * first layout triggers finishSplash.
     */
    private void initMainView() {
        if(isFinishing()) {
            return;
        }
        // addContentView keeps the splash view already set with setContentView and adds the main
        // layout over it.
        mMainView = (LinearLayout)((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_activity, null);
        addContentView(mMainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Sets the header logo now that the main view exists; before this the call only logs.
        changeSelectedLogoForNavigationBar();


        // Progress bar shown during daily-episode requests, tinted with a fixed colour.
        mConnectingProgress = (ProgressBar)findViewById(R.id.main_progressbar);
        mConnectingProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#febb0b"), PorterDuff.Mode.SRC_ATOP);


        mLoopViewPager = (MainActivityLoopViewPager)mMainView.findViewById(R.id.main_pager);
        // The pager's first layout is the signal that the main view is ready to replace the
        // splash.
        mLoopViewPager.setOnLayoutListener(new OnLayoutCatchableLoopViewPager.OnLayoutListener() {
            @Override
            public final void onLayout(OnLayoutCatchableLoopViewPager pager) {
                // The listener removes itself, so finishSplash is scheduled only once.
                pager.setOnLayoutListener(null); 
                if (isFinishing()) {
                    return;
                }

                // Posted so finishSplash runs after the current layout pass, when the header and
                // pager sizes are known.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishSplash();
                    }
                });
            }
        });

        mParentViewForSubView =
                (AddAndRemoveViewCatchableFrameLayout)mMainView.findViewById(R.id.main_layout);
        // Taken before any sub view exists, as the baseline for isShownSubView.
        mParentViewForSubViewInitialChildCount = mParentViewForSubView.getChildCount(); 

        // The pager must exist before the drawer and buttons that work with it are set up.
        initializePagerView();
        initDrawerMenu();

        View newsBox = findViewById(R.id.main_news_box);
        newsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MainActivity.this, NewsListActivity.class);
                startActivity(intent);
            }
        });
        // The badge can only be set once its views are inflated.
        updateUnreadMessageNumber();

        View storeButton = findViewById(R.id.main_store);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store opens in the default browser without its header and with the extended
                // URI interface enabled.
                String storeUrl = getResources().getString(R.string.store_url);
                Bundle bundle = new Bundle();
                bundle.putBoolean("withoutHeader", true);
                bundle.putBoolean("useExtInterface", true);

                BrowserStarter.startDefaultBrowser(MainActivity.this, storeUrl, bundle);
            }
        });


        // The bookshelf button opens ShelfActivity.
        View shelfButton = findViewById(R.id.main_bookshelf);
        shelfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MainActivity.this, ShelfActivity.class);
                startActivity(intent);
            }
        });

        // Hidden until finishSplash makes it visible after the first layout.
        mMainView.setVisibility(View.INVISIBLE);

        mCoinBalance = mMainView.findViewById(R.id.top_page_coin_balance);
        mCoinBalanceValue = (TextView)mCoinBalance.findViewById(R.id.coin_balance_value);
        mCoinBalance.setVisibility(View.VISIBLE);
        // The first balance text is requested without forcing a server access.
        setCoinBalanceValueText(false);
        mCoinBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The balance view opens MyPageActivity with its own enter animation.
                Intent intent = new Intent(getApplicationContext(), MyPageActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.mypage_open_animation, R.anim.mypage_stay_animation);
            }
        });

    }

    /**
     * Creates the pager adapter with every manager and a scroll listener that fades the bookshelf
     * button out while a page scrolls and back in when it stops.
     */
    private void initializePagerView() {
        final PagerView.PagerScrollListener scrollListener = new PagerView.PagerScrollListener() {
            @Override
            public final void onScrollStarted() {
                hideBookshelfButtonIfNecessary();
            }

            @Override
            public final void onScrollEnded() {
                showBookshelfButtonIfNecessary();
            }
        };

        // The header view is looked up here because finishSplash and initTitleBarScroll move it
        // together with the pager.
        mMainHeaderView = findViewById(R.id.main_header);
        mPagerAdapter = new MainPagerFragmentAdapter(this, getSupportFragmentManager(),
                                                      mDlmgr, mDlsmgr, mDbmgr, mFlmgr, mCmgr,
                                                      mTskmgr, mAccmgr, mSyncManager, mCoinManager,
                                                      mNetworkConnection, mDeviceId, mParentViewForSubView,
                                                      MainConfig.pagerInfos, scrollListener);
        mLoopViewPager.setAdapter(mPagerAdapter);
        // Starts on the store top page.
        setPagerViewDefaultPosition();
    }


    /**
     * Returns the index of the first pager entry whose title matches, or -1. For example, with
     * entries [A, store_toolbar_top, C] the store title gives 1.
     */
    private int getPagerViewPosition(final int titleResId) {
        int result = 0;
        for (MainConfig.PagerInfo pagerInfo : MainConfig.pagerInfos) {
            if (pagerInfo.titleResId == titleResId) {
                return result;
            }
            result++;
        }
        return -1;
    }

    /**
     * Moves the pager to the store top page and makes it the selected fragment by hand, so the
     * page-leave and page-select callbacks run even without a scroll.
     */
    final void setPagerViewDefaultPosition() {
        if(mLoopViewPager == null) {
            Log.e("PUBLIS", "MainActivity::setPagerViewDefaultPosition mLoopViewPager is null");
            return;
        }

        // A configuration without the store title entry leaves the pager where it is.
        int position = getPagerViewPosition(R.string.store_toolbar_top);
        if (position == -1) {
            Log.e("PUBLIS", "MainActivity::setPagerViewDefaultPosition position is nothing");
            return;
        }

        // The pager moves even if the adapter check below fails.
        mLoopViewPager.setCurrentItem(position);

        // The fragment bookkeeping needs the adapter; without it only the pager position changes.
        if(mPagerAdapter == null) {
            Log.e("PUBLIS", "MainActivity::setPagerViewDefaultPosition mPagerAdapter is null");
            return;
        }

        MainPagerFragmentAdapter pagerAdapter = mPagerAdapter;
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // Nothing changes when the page is already selected, so its listener and callbacks are
            // not run twice.
            if (pagerAdapter.selectedPosition != position) {
                // leave the previously selected page before selecting the new one
                if (pagerAdapter.selectedPosition >= 0 && pagerAdapter.selectedPosition < pagerAdapter.getCount()) {
                    // The page being left loses the scroll listener, returns to its top and gets
                    // onPageLeave.
                    PagerFragment previousFragment = pagerAdapter.getFragment(pagerAdapter.selectedPosition);
                    if (previousFragment != null) {
                        previousFragment.setPagerScrollListener(null);
                        previousFragment.moveToTop();
                        previousFragment.onPageLeave();
                    }
                }
                // The new page gets the scroll listener and onPageSelect with its index.
                pagerAdapter.selectedPosition = position;
                PagerFragment selectedFragment = pagerAdapter.getFragment(position);
                if (selectedFragment != null) {
                    selectedFragment.setPagerScrollListener(pagerAdapter.scrollListener);
                    selectedFragment.onPageSelect(position);
                }
            }
            return;
        }
        Log.e("PUBLIS", "MainPagerFragmentAdapter:setSelectFragments invalid position : " + position);
    }

    /**
     * Connects the page's scrolling to the title bar: the page sends the wanted bar offset as
     * msg.what, and this handler moves the bar.
     */
    private void initTitleBarScroll(PagerFragment fragment) {
        StoreScreenBaseView mainView = (StoreScreenBaseView)fragment.getPagerView();
        // The handler is created on the main thread, so the bar animation runs there.
        mainView.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // keep the title bar between fully hidden and fully shown
                int translatedY;
                // Clamps the offset to the range -header height to 0. With a 150 px header, -200
                // becomes -150, 20 becomes 0 and -60 stays -60.
                if (msg.what <= -mMainHeaderHeight) {
                    translatedY = -mMainHeaderHeight;
                } else if (msg.what >= TITLEBAR_SHOW) {
                    translatedY = TITLEBAR_SHOW;
                } else {
                    translatedY = msg.what;
                }
                titleBarAnimation(translatedY);

            }
        });
        // The page learns the header height and whether the bar is currently hidden, judged by the
        // header's Y position.
        mainView.setTitlebarHeight(mMainHeaderHeight);
        if (mMainHeaderView.getY() < TITLEBAR_SHOW) {
            mainView.setTitlebarState(TITLEBAR_STATE_HIDE);
        } else {
            mainView.setTitlebarState(TITLEBAR_STATE_SHOW);
        }
    }

    /**
     * Moves the header and the pager by the same offset over 200 ms; the pager was made taller by
     * the header height in finishSplash, so no gap appears at the bottom.
     */
    private void titleBarAnimation(int translatedY) {
        mMainHeaderView.animate()
                       .translationY(translatedY)
                       .setDuration(200)
                       .alpha(1)
                       .start();

        mLoopViewPager.animate()
                      .translationY(translatedY)
                      .setDuration(200)
                      .alpha(1)
                      .start();
    }
    /**
     * Refreshes the news badge from the unread count in the RSS cache.
     */
    private void updateUnreadMessageNumber() {
        int unreadNum = RSSItemCache.countUnread();
        final TextView badgeNum = (TextView)findViewById(R.id.main_news_box_badge_view);
        final ImageView plusIcon = (ImageView)findViewById(R.id.main_news_box_plus_icon_view);
        // Before initMainView the badge view does not exist, so nothing is done.
        if(badgeNum == null) {
            return;
        }

        // Examples: 150 unread shows "99" with the plus icon, 5 shows "5" without it, and 0 hides
        // both.
        if(unreadNum > MAX_UNREAD_NUM) {
            badgeNum.setText("99");
            badgeNum.setVisibility(View.VISIBLE);
            plusIcon.setVisibility(View.VISIBLE);
        } else if (unreadNum > 0) {
            badgeNum.setText(String.valueOf(unreadNum));
            badgeNum.setVisibility(View.VISIBLE);
            plusIcon.setVisibility(View.INVISIBLE);
        } else {
            badgeNum.setVisibility(View.INVISIBLE);
            plusIcon.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Starts the activity named by a drawer item and copies its extras into the intent.
     */
    private void startActivityFromDrawerList(MainDrawerAdapter.ItemInfo item) {
        // An item without a target class is only logged.
        if (item.targetClass == null) {
            Log.e("PUBLIS", "MainActivity::tartActivityFromDrawerList(() target class is null.");
            return;
        }

        final Intent intent = new Intent(this, item.targetClass);
        Map<String, Object> extras = item.extras;
        if (extras != null) {
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                // Each String extra is also parsed as the intent's data URI and turns on
                // useExtInterface; with several String extras, the last one read sets the data.
                if(e.getValue() instanceof String) {
                    String url = (String)e.getValue();
                    intent.putExtra(e.getKey(), url);

                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    intent.putExtra("useExtInterface", true);
                } else if(e.getValue() instanceof Integer) {
                    intent.putExtra(e.getKey(), (int)e.getValue());
                } else if(e.getValue() instanceof Boolean) {
                    intent.putExtra(e.getKey(), (boolean)e.getValue());
                }
            }
        }

        startActivity(intent);
    }


    /**
     * The drawer lists the entries of xml/main_menu; an entry opens its screen or resets the
     * settings, and the menu button opens the drawer.
     */
    private void initDrawerMenu() {
        mDrawerLayout = (DrawerLayout) mMainView.findViewById(R.id.main_drawer_layout);
        ListView menuList = (ListView) mMainView.findViewById(R.id.main_drawer_menu);
        // Drawer entries are parsed from the menu XML.
        mMainDrawerAdapter = new MainDrawerAdapter(this, MainMenuXmlParser.parseItems(this));
        menuList.setAdapter(mMainDrawerAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position without an item is ignored; otherwise the drawer closes before the
                // entry's action starts.
                MainDrawerAdapter.ItemInfo item = (MainDrawerAdapter.ItemInfo) mMainDrawerAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                closeDrawerMenu();
                if (item.type == MainDrawerAdapter.ItemType.START_ACTIVITY) {
                    startActivityFromDrawerList(item);
                } else if (item.type == MainDrawerAdapter.ItemType.INITIALIZE_PREFERENCE) {
                    initializePreferenceFromDrawerList();
                }
            }
        });
        // The drawer listener refreshes the coin info view on each open.
        mDrawerLayout.addDrawerListener(mDrawerListener);
        mDrawerMenu = menuList;
        mMainView.findViewById(R.id.main_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawerMenu();
            }
        });
    }

    /**
     * Asks for confirmation before resetting the settings; only one such dialog is kept open.
     */
    private void initializePreferenceFromDrawerList() {
        dismissInitializePreferenceDialog();

        mInitializePreferenceDialog = MGDialogManager.showCancelableTwinBtnAlert(this,
                getString(R.string.setting_initsetting_message),
                getString(R.string.setting_initsetting_yes),
                getString(R.string.setting_initsetting_no),
                true,
                new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onResult(boolean okButtonPressed) {
                        // Choosing no, or cancelling, leaves the settings unchanged.
                        if (!okButtonPressed) {
                            return;
                        }

                        final PublisPreferenceManager preferenceManager = PublisPreferenceManager.getInstance();
                        // The toast appears after a short delay once the initial values are
                        // applied.
                        preferenceManager.applyInitialValues();

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.setting_initsetting_completed, Toast.LENGTH_SHORT)
                                     .show();
                            }
                        }, DELAY_TIME_NOTIFY_COMPLETE_INITIALIZE_PREFERENCE);
                    }

                    @Override
                    public void onCancel() { }
                }
        );
    }

    /**
     * Closes the reset dialog if it is showing; the field keeps the dismissed dialog.
     */
    final void dismissInitializePreferenceDialog() {
        if (mInitializePreferenceDialog == null) {
            return;
        }
        if (mInitializePreferenceDialog.isShowing()) {
            mInitializePreferenceDialog.dismiss();
        }
    }


    /**
     * Holds the state the button is heading to; it is set before the fade starts, so repeated
     * calls during a fade do nothing.
     */
    private boolean mIsBookshelfButtonShown = false;


    private View mBookshelfButton = null;


    private void initializeBookshelfButton(final LayoutInflater inflater, final ViewGroup root) {
        final View buttonLayout = inflater.inflate(R.layout.main_bookshelf_button, null, false);
        root.addView(buttonLayout);

        mBookshelfButton = buttonLayout.findViewById(R.id.main_bookshelf_button);
        mBookshelfButton.setVisibility(View.VISIBLE);
        mBookshelfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
        mIsBookshelfButtonShown = true;
    }


    /**
     * Fades the bookshelf button in unless it is already shown or was never created.
     */
    private void showBookshelfButtonIfNecessary() {
        if (mBookshelfButton == null) {
            Log.e("PUBLIS", "MainActivity::showBookshelfButtonIfNecessary bookshelf button has not been initialized.");
            return;
        }
        if (mIsBookshelfButtonShown) {
            return;
        }

        mIsBookshelfButtonShown = true;
        AnimationUtils.fadeIn(mBookshelfButton, 400, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button may have been cleared while the fade ran, so it is checked again
                // before being made visible.
                if (mBookshelfButton == null) {
                    return;
                }
                mBookshelfButton.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Fades the bookshelf button out and sets it to GONE when the fade ends.
     */
    private void hideBookshelfButtonIfNecessary() {
        if (mBookshelfButton == null) {
            Log.e("PUBLIS", "MainActivity::hideBookshelfButtonIfNecessary bookshelf button has not been initialized.");
            return;
        }
        if (!mIsBookshelfButtonShown) {
            return;
        }

        mIsBookshelfButtonShown = false;
        AnimationUtils.fadeOut(mBookshelfButton, 400, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mBookshelfButton == null) {
                    return;
                }
                mBookshelfButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * True when a back press has something to close: a sub view, a page that wants the key, or an
     * open drawer. False makes dispatchKeyEvent treat the press as an exit attempt.
     */
    private boolean checkBackKeyNeed() {
        if(mSubView != null) {
            return true;
        }
        if(mPagerAdapter == null) {
            return false;
        }
        PagerFragment currentFragment = mPagerAdapter.getCurrentFragment();
        if(currentFragment != null && currentFragment.checkBackKeyNeeded()) {
            return true;
        }
        if(isDrawerMenuOpened()) {
            return true;
        }
        return false;
    }

    /**
     * The checks cover the time before initMainView; the drawer layout and menu are both set in
     * initDrawerMenu.
     */
    private boolean isDrawerMenuOpened() {
        if(mMainView != null && mDrawerMenu != null) {
            return mDrawerLayout.isDrawerOpen(mDrawerMenu);
        }
        Log.e("PUBLIS", "MainActivity::isDrawerMenuOpened drawer menu has not been initialized yet.");
        return false;
    }

    /**
     * Returns true only when it asked the drawer to open.
     */
    private boolean openDrawerMenu() {
        if(isDrawerMenuOpened()) {
            return false;
        }
        if(mMainView != null && mDrawerMenu != null) {
            mDrawerLayout.openDrawer(mDrawerMenu);
            return true;
        }
        Log.e("PUBLIS", "MainActivity::openDrawerMenu drawer Menu has not been initialized yet.");
        return false;
    }

    /**
     * Returns true only when it closed an open drawer; onKeyDown uses this to consume the back
     * press.
     */
    final boolean closeDrawerMenu() {
        if(!isDrawerMenuOpened()) {
            return false;
        }
        if(mMainView != null && mDrawerMenu != null) {
            mDrawerLayout.closeDrawer(mDrawerMenu);
            return true;
        }
        Log.e("PUBLIS", "MainActivity::closeDrawerMenu drawer menu has not been initialized yet.");
        return false;
    }

    private void lockDrawerMenu() {
        if(mMainView != null && mDrawerMenu != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        Log.e("PUBLIS", "MainActivity::lockDrawerMenu drawer menu has not been initialized yet.");
    }

    private void unlockDrawerMenu() {
        if(mMainView != null && mDrawerMenu != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            return;
        }
        Log.e("PUBLIS", "MainActivity::unlockDrawerMenu drawer menu has not been initialized yet.");
    }

    private void setMainViewItemStatus(boolean enabled) {
        if(mMainView != null && mLoopViewPager != null) {
            findViewById(R.id.main_news_box).setEnabled(enabled);
            if(mCoinBalance != null) {
                mCoinBalance.setEnabled(enabled);
            }
            if(mBookshelfButton != null) {
                mBookshelfButton.setEnabled(enabled);
            }
            int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
            mLoopViewPager.setVisibility(visibility);
            return;
        }
        Log.e("PUBLIS", "MainActivity::setMainViewItemStatus main view item has not been initialized yet.");
    }

    /**
     * Back presses are ignored while a sub view is animating in.
     */
    private boolean canBackkeyEvent() {
        return !mIsInAnimationToShowSubView;
    }


    /**
     * Set when the series selection activity is started; the next onResume then reloads the
     * daily-episode list.
     */
    private boolean mIsUpdateDailyEpisode = false;

    public static boolean isReloadData = false;

    /**
     * Last bonus coin count (extraCoins) from the coin listener, -1 while unknown; the tutorial
     * observer reads it to decide on the install bonus dialog.
     */
    private int mRecoveryCoinNum = -1;


    /**
     * Receives every coin balance request: formats the total, picks the text size by length,
     * updates the chakra meter and may show the install bonus dialog.
     */
    private final CoinManager.GetCoinInfoListener mGetCoinInfoListener = new CoinManager.GetCoinInfoListener() {

        @Override
        public final void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
            // A null result resets the known bonus count and changes nothing on screen.
            if (coinInfo == null) {
                mRecoveryCoinNum = -1;
                Log.e("PUBLIS", "MainActivity::mGetCoinInfoListener onGetCoinInfo null");
                return;
            }
            if (isFinishing()) {
                return;
            }
            String coinValue;

            // Only an OK result with status code 0 counts as fresh data.
            if(response.result == CoinManager.CoinManagerResult.RESULT_OK &&
                    response.statusCode == 0 && coinInfo != null)
            {
                coinValue = StringUtils.formatInteger(coinInfo.getTotalCoinsWithExtra());
                // The bonus and purchased coin dimensions are sent once per activity instance.
                if(mNeedToSendFlower) {
                    String bonusFlower = String.valueOf(coinInfo.getOtherCoins());
                    String purchaseFlower = String.valueOf(coinInfo.getAvailableCoins());
                    AnalyticsConfig.getAnalyticsAction().sendCustomDimension(AnalyticsConfig.CustomDimensionIndex.BONUS_FLOWER.index, bonusFlower);
                    AnalyticsConfig.getAnalyticsAction().sendCustomDimension(AnalyticsConfig.CustomDimensionIndex.PURCHASE_FLOWER.index, purchaseFlower);
                    mNeedToSendFlower = false;
                }
            } else {
                // On failure, an empty coin cache shows the default text; otherwise the total from
                // the returned info is shown.
                if(CoinManager.CoinInfoCache.getCoinInfo(mCoinManager.coinInfoCache) == null) {
                    coinValue = getString(R.string.toppage_default_coin_value);
                } else {
                    coinValue = StringUtils.formatInteger(coinInfo.getTotalCoinsWithExtra());
                }
            }

            final Resources resources = getResources();
            float textSize;
            // Example: a 5-character value uses the small size and an 8-character value the
            // smallest.
            int coinLength = coinValue.length();
            if(coinLength <= COIN_BALANCE_LENGTH_THRESHOLD_NORMAL) {
                textSize = resources.getDimension(R.dimen.naruto_top_coin_balance_text_size);
            } else if (coinLength <= COIN_BALANCE_LENGTH_THRESHOLD_A_LITTLE_LONG) {
                textSize = resources.getDimension(R.dimen.naruto_top_coin_balance_text_size_small);
            } else {
                textSize = resources.getDimension(R.dimen.naruto_top_coin_balance_text_size_more_small);
            }
            mCoinBalanceValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mCoinBalanceValue.setText(coinValue);
            // The bonus coin count also drives the meter on the store top page.
            updateChakra(coinInfo.extraCoins);
            // The install bonus dialog appears only once the tutorial is no longer due, the bonus
            // count is at least 7 (the figure also put into the message) and the BOUNUS_COIN
            // preference is still empty; otherwise the count is kept for the tutorial observer.
            if(!TutorialTools.shouldShowTutorial(MainActivity.this, mDbmgr) && coinInfo.extraCoins >= 7 && TextUtils.isEmpty(mDbmgr.getStringPreference("BOUNUS_COIN"))) {
                String message = String.format(getString(R.string.events_get_coin_completion_initial_install_message), "7");
                CoinBonusEventTools.getInstance().showInstallEventGetBonusResultDialog(MainActivity.this, message, null);
            } else {
                mRecoveryCoinNum = coinInfo.extraCoins;
            }
        }
    };


    /**
     * Receiver of daily-episode updates, set through setDailyEpisodeUpdateInfo.
     */
    public interface GetDailyEpisodeItemListener extends EventListener {

        void onItemsLoaded(List<MGOnlineContentsListItem> items);

        void onSettingUpdated();
    }

    /**
     * Null until a receiver is set; notifyDailyEpisodeData does nothing while it is null.
     */
    private MainActivity.GetDailyEpisodeItemListener mGetDailyEpisodeItemListener;


    /**
     * Empty controller implementation, set in onResume and cleared in onPause.
     */
    private final PublisEnhancedCreateJsonAd.NetAdActionViewController.NetAdActionViewControllerInterface
            mNetAdActionViewControllerInterface =
            new PublisEnhancedCreateJsonAd.NetAdActionViewController.
                            NetAdActionViewControllerInterface() { };


    /**
     * On each RSS cache change, asks for the coin notification and the news notification dialogs,
     * then refreshes the badge.
     */
    private final Observer mRssObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            requestShowRssGetCoinNotificationDialog();
            requestShowRssNotificationDialog();
            updateUnreadMessageNumber();
        }
    };


    /**
     * Handles the back key before onKeyDown: with nothing left to close, the first press shows a
     * guard toast and a second press in a row finishes the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!checkBackKeyNeed()) {
                // the first back press only shows a guard message
                if (!mIsPressedFirstBack) {
                    // The key is consumed, so onKeyDown does not see this press.
                    mIsPressedFirstBack = true;
                    Toast.makeText(this, R.string.backkey_guard_message, Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    // The second consecutive press finishes the activity.
                    finish();
                    return true;
                }
            }
            // A press that has something to close resets the exit guard.
            mIsPressedFirstBack = false;
            // During the sub view animation the press is consumed without any action.
            if(!canBackkeyEvent()) {
                return true;
            }
        }
        // Any other key resets the exit guard.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) mIsPressedFirstBack = false;

        // Keys the activity does not consume are offered to the debug key handler.
        if (super.dispatchKeyEvent(event)) return true;
        
        return DebugUtils.handleKeyEvent(this, mCmgr, mNetworkConnection, event);
    }

    /**
     * Any touch resets the exit guard; while paused, touches are consumed and not dispatched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mIsPressedFirstBack = false;

        if(mIsPausing) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Trackball input also resets the exit guard.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        mIsPressedFirstBack = false;
        return super.dispatchTrackballEvent(ev);
    }

    /**
     * For the back key, closes in order: a running animation consumes it, then the sub view, then
     * the drawer, then the current page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(!canBackkeyEvent()) {
                    return true;
                }
                if(onBackKeyEventToSubView()) {
                    return true;
                }

                if(closeDrawerMenu()) {
                    return true;
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Back always returns true, so the default back handling never finishes the activity; only
        // the double press in dispatchKeyEvent does.
        if(mPagerAdapter == null) {
            return true;
        }
        PagerFragment mainActivityPager = mPagerAdapter.getCurrentFragment();
        if(mainActivityPager != null && mainActivityPager.onBackKey()) {
            return true;
        }

        return true; 
    }

    /**
     * A store screen with a stack of children pops its top child; any other sub view, or one with
     * nothing to pop, is removed entirely.
     */
    private boolean onBackKeyEventToSubView() {
        if(mSubView==null) {
            return false;
        }

        if(mSubView instanceof  StoreScreenBaseView) {
            StoreScreenBaseView subView = (StoreScreenBaseView)mSubView;
            if(subView.canPop()) {
                subView.popChildView();
                return true;
            }
        }
        removeSubView();
        return true;
    }

    /**
     * Pauses the activity's work: closes the end dialog, blocks touches, pauses sync and the
     * network, and clears the ad controller.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissEndApplicationDialog();

        mIsPausing = true;

        
        MainDialogManager.getInstance();

        // Sync is marked paused here and resumed in onResume.
        mSyncManager.paused = true;

        mNetworkConnection.pause();

        
        PublisEnhancedCreateJsonAd.NetAdActionViewController.setController(null);
        // A content detail screen is paused along with the activity.
        if(mSubView != null && mSubView instanceof ContentsDetailView) {
            ContentsDetailView contentsDetailView = (ContentsDetailView)mSubView;
            contentsDetailView.pauseView();
        }

        // When finishing, cleanup runs here, before onDestroy.
        if(isFinishing()) {
            destroy_2();
        }
    }

    /**
     * Refreshes state on return; the checks are ordered so that a storage error or memory error
     * stops the rest.
     */
    @Override
    public void onResume() {
        super.onResume();

        mIsPausing = false;

        // MainDialogManager is told the activity resumed.
        MainDialogManager.getInstance().onResume();

        changeSelectedLogoForNavigationBar();

        // After the series selection activity or in local mode, the daily-episode list is reloaded
        // and both flags are cleared.
        if(mIsUpdateDailyEpisode || TopUtils.isLocalMode()) {
            notifyDailyEpisodeData();
            mIsUpdateDailyEpisode = false;
            TopUtils.setLocalMode(false);
        }

        // A storage error or a storage setting request stops the rest of onResume.
        if(!prepareStorage()) return;

        // An out-of-memory state shows the end dialog and stops here.
        if(((PBApplication)getApplication()).isOutOfMemoryState()) {
            doOutOfMemoryStateEvent();
            return ;
        }

        // These run only after the splash has ended: the EULA check and the coin balance refresh.
        if(isMainViewVisible()) {
            showEulaIfNecessary();
            // The video-reward flag is consumed once.
            if(CoinAdstirVideo.needReloadCoin) {
                CoinAdstirVideo.needReloadCoin = false;
                setCoinBalanceValueText(true);
            } else {
                setCoinBalanceValueText(false);
            }
        }

        // Clears the current contents.
        mCmgr.setCurrentContents((ContentsInfo) null);

        mNetworkConnection.resume();

        mSyncManager.resume();

        // Registers the empty ad controller while resumed.
        PublisEnhancedCreateJsonAd.NetAdActionViewController.setController(mNetAdActionViewControllerInterface);

        // Once the EULA is accepted, authenticates again and reloads the content list on success;
        // auth errors are not handled here.
        if(!EulaTools.shouldShowEula(this, mDbmgr)) {
            mAccmgr.enqueueAuth(null, null, new MGAccountManager.AccountManagerAuthListener() {

                @Override
                public final void onAuthResult(boolean success, int errorCode, final String sessionId) {

                    if(!success) {
                        return;
                    }
                    mNetworkConnection.loadContents(false);
                }

                @Override
                public final boolean onAuthError(int errorCode, final String sessionId) {
                    return false;
                }
            });
        }

        // The badge can change while another screen is open.
        updateUnreadMessageNumber();

        // Fetches RSS only if it is not loaded yet, the device is online and no connection is
        // running.
        if (RSSItemCache.isLoaded() == false &&
            MGConnectionManager.isOffline() == false &&
            mNetworkConnection.isConnecting == false) {
            RSSItemCache.fetch(((PBApplication)getApplication()).getDeviceId_2(), this);
        }

        // A content detail screen resumes along with the activity.
        if(mSubView != null && mSubView instanceof ContentsDetailView) {
            ContentsDetailView contentsDetailView = (ContentsDetailView)mSubView;
            contentsDetailView.resumeView();
        }

        // Runs a URI that arrived while the activity was away, if the conditions in
        // requestExecuteUriAction hold.
        requestExecuteUriAction();

        // Passes null to switchDownloadingOrder.
        mDlmgr.switchDownloadingOrder(null);

        // Warns once per activity instance when the free size reported by MGFileManager is at or
        // below 500000.
        long freeSize = MGFileManager.getAvailableSize();
        if (freeSize <= 500000L
                && !mDisabledFreeSizeUnavailableDlg) {
            mDisabledFreeSizeUnavailableDlg = true;
            Log.e("PUBLIS", "MainActivity::" + "### SD free area is not enough. SD free size=" + freeSize);
            MGDialogManager.showCancelableSingleBtnAlert(this,
                    getString(R.string.sd_free_size_unavailable),
                    getString(R.string.dialog_ok),
                    true,
                    null
            );
        }

        // The debug flag is consumed once and reloads the top page content.
        if (DebugUtils.debugLogFlag) {
            DebugUtils.debugLogFlag = false;
            updateXml();
        }
    }

    /**
     * Registers the URI handler for as long as the activity is visible; onStop removes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(mSubView != null && mSubView instanceof ContentsDetailView) {
            ContentsDetailView contentsDetailView = (ContentsDetailView)mSubView;
            contentsDetailView.resumeView();
        }

        // Starts the network connection.
        mNetworkConnection.start();

        UriAction.addExtendInterface(mUriActionExtendInterface);

        // Lets the contents manager know the activity started.
        mCmgr.onActivityStart();

    }

    /**
     * Skips the first-install bonus step and then the sign-in bonus step in MainDialogManager.
     */
    private void startInstallEventForBonusCoinIfNecessary() {
        CoinBonusEventTools.getInstance();
        MainDialogManager.getInstance().requestSkipDialog(MainDialogType.COIN_FOR_FIRST_INSTALL);
        startLoginEventForBonusCoinIfNecessary();
    }

    private void startInstallEventForBonusCoin(final CoinBonusEventTools tools) {
        MainDialogManager.getInstance().requestShowDialog(MainDialogType.COIN_FOR_FIRST_INSTALL,
                new MainDialogManager.ShowDialogInterface() {
                    @Override
                    public final void onShow() {
                        tools.startCustomEventForBonusCoin(MainActivity.this, mCoinManager, "KtXh8LMjn9oEY2nFeU3", null, new CoinManager.NotificationForBonusCoinListener() {
                            @Override
                            public final void onBonusCoinResult(CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistoryList) {
                                if(isFinishing()) {
                                    return;
                                }
                                boolean isFailed;
                                if(response.result == CoinManager.CoinManagerResult.RESULT_FAILED_OFFLINE) {
                                    isFailed = true;
                                }
                                else {
                                    isFailed = false;
                                }
                                MainDialogManager.getInstance().setDialogRequestable(MainDialogType.COIN_FOR_FIRST_INSTALL, isFailed);
                                setCoinBalanceValueText(false);
                                if(isFailed) {
                                    startInstallEventForBonusCoin(tools);
                                } else {
                                    startLoginEventForBonusCoinIfNecessary();
                                }
                            }
                        });
                    }
                }
        );
    }

    private void startLoginEventForBonusCoinIfNecessary() {
        CoinBonusEventTools.getInstance();
        MainDialogManager.getInstance().requestSkipDialog(MainDialogType.COIN_FOR_SEQUENCE_SIGNIN);
    }

    private void startLoginEventForBonusCoin(final CoinBonusEventTools tools) {
        MainDialogManager.getInstance().requestShowDialog(MainDialogType.COIN_FOR_SEQUENCE_SIGNIN,
                new MainDialogManager.ShowDialogInterface() {
                    @Override
                    public final void onShow() {
                        tools.startLoginEventForBonusCoin(MainActivity.this, mCoinManager, mDbmgr, new CoinManager.NotificationForBonusCoinListener() {
                            @Override
                            public final void onBonusCoinResult(CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistoryList) {
                                if(isFinishing()) {
                                    return;
                                }
                                boolean isFailed = false;
                                if(response.result == CoinManager.CoinManagerResult.RESULT_FAILED_OFFLINE) {
                                    isFailed = true;
                                }
                                MainDialogManager.getInstance().setDialogRequestable(MainDialogType.COIN_FOR_SEQUENCE_SIGNIN, isFailed);
                                setCoinBalanceValueText(false);
                                if(isFailed) {
                                    startLoginEventForBonusCoin(tools);
                                }
                            }
                        });
                    }
                }
        );
    }

    @Override
    public void onStop() {
        // Removed before super.onStop, pairing with the registration in onStart.
        UriAction.removeExtendInterface(mUriActionExtendInterface);

        super.onStop();
    }

    /**
     * Releases everything the activity registered or started; it can be called from onPause and
     * from onDestroy but runs only once.
     */
    private void destroy_2() {
        if(!mNeedToDestroy) {
            return;
        }
        mNeedToDestroy = false;

        
        // Dialog statuses are reset so a new MainActivity starts the dialog chain from the
        // beginning.
        MainDialogManager dialogManager = MainDialogManager.getInstance();
        dialogManager.resetDialogStatuses();

        // Each task is cancelled without interrupting and its reference cleared.
        if(mTskmgr.authConnectionTask != null) {
            mTskmgr.authConnectionTask.cancel(false);
            mTskmgr.authConnectionTask = null;
        }
        if(mTskmgr.downloadConnectionTask != null) {
            mTskmgr.downloadConnectionTask.cancel(false);
            mTskmgr.downloadConnectionTask = null;
        }
        if(mTskmgr.loadJarContentsTask != null) {
            mTskmgr.loadJarContentsTask.cancel(false);
            mTskmgr.loadJarContentsTask = null;
        }

        // Cancels all contents-manager tasks.
        mCmgr.cancelAllTasks();

        // The network connection is detached and marked terminated under its lock.
        mNetworkConnection.deleteObserver(this);
        // stop the network connection
        synchronized(mNetworkConnection.terminateLock) {
            mNetworkConnection.isTerminated = true;
        }
        // Clears the connecting flag after termination.
        mNetworkConnection.isConnecting = false;
        mDlsmgr.deleteObserver(this);
        mCmgr.deleteObserver(this);

        // The database move observer may still be attached if the move never reported back.
        if(mContentListDataMovedToNewDBObserver != null) {
            mCmgr.deleteObserver(mContentListDataMovedToNewDBObserver);
            mContentListDataMovedToNewDBObserver = null;
        }

        // The RSS cache is reset and no longer reports to this activity.
        RSSItemCache.reset();
        RSSItemCache.removeCacheObserver(mRssObserver);

        // Clearing the field after unregistering keeps it from being unregistered twice, which
        // would throw IllegalArgumentException.
        if(mUnmountedReceiver != null) {
            unregisterReceiver(mUnmountedReceiver);
            mUnmountedReceiver = null;
        }

        // Sets the coin manager's request state to 0.
        if(mCoinManager != null) {
            mCoinManager.requestState = 0;
        }
        if(mDailyEpisodeReceiver != null) {
            unregisterReceiver(mDailyEpisodeReceiver);
            mDailyEpisodeReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // Disables ChapterUtils, then cleans up and resets the debug settings.
        ChapterUtils.setEnabled(false);
        destroy_2();
        DebugUtils.resetDebugSettings();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent may carry a new URI; it is run by the onResume that follows.
        setActionUri();
    }

    /**
     * Updates the storage state; false tells onResume to stop.
     */
    private boolean prepareStorage() {
        // Passes true to updateStorage.
        MGFileManager.StorageUpdateResult result = mFlmgr.updateStorage(true);
        if (result == MGFileManager.StorageUpdateResult.ERROR) {
            showEndApplicationDialog(R.string.end_application_because_fail_to_access_storage);
            return false;
        }

        // A setting request opens the download-target settings instead of continuing.
        if (result == MGFileManager.StorageUpdateResult.SETTING_REQUEST) {
            showSettingDownloadTarget(this);
            return false;
        }

        return true;
    }

    /**
     * The flags bring an existing settings activity to the front instead of stacking a new one.
     */
    private void showSettingDownloadTarget(Context context) {
        final Intent intent = new Intent(context, SettingDownloadTargetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Shows the storage message and finishes.
     */
    private void doUnmountedEvent() {
        Toast.makeText(this, R.string.MGV_DLG_MSG_STORAGENOTMOUNTED, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Whether confirmed or cancelled, the dialog resets the out-of-memory state, releases the
     * contents cache and finishes.
     */
    private void doOutOfMemoryStateEvent() {
        MGDialogManager.showCancelableSingleBtnAlert(this,
                getString(R.string.outofmemory_finish_message),
                getString(R.string.reader_ok),
                true,
                new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {

                    @Override
                    public final void onCancel() {
                        // Cancelling does the same as confirming.
                        onConfirm();
                    }

                    @Override
                    public final void onConfirm() {
                        ((PBApplication)getApplication()).resetOutOfMemoryState();
                        mCmgr.releaseCache();
                        finish();
                    }
                });
    }

    /**
     * Opens a system settings screen, defaulting to the general settings when no action is given.
     */
    private void startSettings(String action, Uri data) {
        if(action == null) {
            action = Settings.ACTION_SETTINGS;
        }
        boolean isFailedOpenSettings = false;

        Intent intent = new Intent();
        if(data != null) {
            intent.setData(data);
        }
        // The settings open in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // If no activity handles the action, it is retried with "com." in front, for example
        // "android.settings.X" becomes "com.android.settings.X"; a second failure is only printed.
        try {
            intent.setAction(action);
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            e.printStackTrace();
            isFailedOpenSettings = true;
        }

        // retry with the vendor-prefixed action
        if(isFailedOpenSettings) {
            try {
                intent.setAction("com." + action);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void doAdbEnabledEvent() {
        Toast.makeText(this, R.string.MGV_DLG_MSG_ERROR_ENABLED_ADB, Toast.LENGTH_LONG).show();
        startSettings(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, null);
        finish();
    }

    private void doScreenShotAppEnabledEvent(String packageName) {
        if (Build.VERSION.SDK_INT <= 8) {
            Toast.makeText(this, String.format(getString(R.string.MGV_DLG_MSG_ERROR_ENABLED_SCREENSHOTAPP), packageName), Toast.LENGTH_LONG).show();
            startSettings(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, null);
        } else {
            Toast.makeText(this, String.format(getString(R.string.MGV_DLG_MSG_ERROR_ENABLED_SCREENSHOTAPP), packageName), Toast.LENGTH_LONG).show();
            startSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                          Uri.parse("package:" + packageName));
        }
        finish();
    }

    /**
     * URI waiting to be executed; requestExecuteUriAction clears it after handing it on.
     */
    private Uri mStartUri = null;

    /**
     * Reads the URI handed to the main screen, if any.
     */
    private void setActionUri() {
        String uri = ExtensionSchemeUtils.takeRequestUriToMain(this);
        // Without a new URI, any pending one is kept.
        if(uri == null) {
            return;
        }
        mStartUri = Uri.parse(uri);
    }

    /**
     * Opens the content detail screen for one content id as the sub view.
     */
    final void showDetailView(String contentsId) {
        StoreViewBuilder.BuildViewInfo buildViewInfo =
                new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr,
                        mTskmgr, mNetworkConnection, mAccmgr, mSyncManager, mCoinManager);

        buildViewInfo.contentId = contentsId;
        buildAndAddStoreScreen(buildViewInfo, StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW);
    }


    /**
     * Opens the extended search result screen for the given search key and wording.
     */
    final void showSearchView(String searchWordUnderUTF8, String wording) {
        StoreViewBuilder.BuildViewInfo buildViewInfo =
                new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr,
                        mTskmgr, mNetworkConnection, mAccmgr, mSyncManager, mCoinManager);

        buildViewInfo.targetKey = searchWordUnderUTF8;
        buildViewInfo.wording = wording;

        buildAndAddStoreScreen(
                buildViewInfo, StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW
        );
    }


    /**
     * Opens the series list with tabs.
     */
    final void showSerialView() {
        StoreViewBuilder.BuildViewInfo buildViewInfo =
                new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr,
                        mTskmgr, mNetworkConnection, mAccmgr, mSyncManager, mCoinManager);

        buildAndAddStoreScreen(
                buildViewInfo, StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS
        );
    }


    final void showAuthorView() {
        StoreViewBuilder.BuildViewInfo buildViewInfo =
                new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr,
                        mTskmgr, mNetworkConnection, mAccmgr, mSyncManager, mCoinManager);

        buildAndAddStoreScreen(
                buildViewInfo, StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS
        );
    }
    
    /**
     * Opens a product list for a tag; an unknown tag group name is printed and nothing opens.
     */
    final void showTagView(String tagGroupName, String tagName, String wording) {
        
        SLIM_CONFIG.TagGroupType tagGroupType;
        try {
            tagGroupType = SLIM_CONFIG.TagGroupType.parseName(tagGroupName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ServerContentListLoader.SortOrder[] sortOrder =
                StoreConfig.tagSortOrders;
        // The STORE_FRONT tag "New", matched without case, uses the default sort orders; every
        // other tag uses the tag sort orders.
        if (tagGroupType.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT)
                && tagName.equalsIgnoreCase("New")) {
            sortOrder = StoreConfig.defaultSortOrders;
        }

        // The list is loaded for the tag group and tag with the chosen sort orders.
        ContentListLoadingParams params = new ContentListLoadingParams(tagGroupType, tagName, null, sortOrder);
        StoreProductListView.StoreProductListViewBuildInfo buildInfo =
                new StoreProductListView.StoreProductListViewBuildInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr,
                        mTskmgr, mNetworkConnection, mAccmgr, mSyncManager, mCoinManager, params);
        buildInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;

        buildInfo.targetKey = tagGroupType;
        buildInfo.wording = wording;
        buildAndAddStoreScreen(buildInfo, StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW);
    }


    /**
     * Opens the list of notified sequel contents for a content id, with the given back-button
     * wording.
     */
    final void showSequelView(String contentsId, String backButtonBodyForIOS) {
        StoreViewBuilder.BuildViewInfo buildViewInfo =
                new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr,
                        mTskmgr, mNetworkConnection, mAccmgr, mSyncManager, mCoinManager);

        buildViewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS;
        buildViewInfo.sequelContentsId = contentsId;
        buildViewInfo.wording = backButtonBodyForIOS;
        buildViewInfo.listKey = StoreUtils.createListKey(StoreConfig.getNoneTagGroupType(), StoreConfig.getNoneString());

        buildAndAddStoreScreen(buildViewInfo, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE);
    }


    /**
     * Opens the news list screen.
     */
    final void showNewsView() {
        StoreViewBuilder.BuildViewInfo buildViewInfo =
                new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr,
                        mTskmgr, mNetworkConnection, mAccmgr, mSyncManager, mCoinManager);

        buildViewInfo.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;

        buildAndAddStoreScreen(buildViewInfo, StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW);
    }

    /**
     * Uses the default slide transition.
     */
    private void buildAndAddStoreScreen(StoreViewBuilder.BuildViewInfo buildViewInfo, StoreConfig.StoreScreenType screenType) {
        buildAndAddStoreScreen(buildViewInfo, screenType, USE_DEFAULT_ANIMATION_ID);
    }

    /**
     * Replaces the sub view with a newly built store screen and animates it in.
     */
    private void buildAndAddStoreScreen(StoreViewBuilder.BuildViewInfo buildViewInfo, StoreConfig.StoreScreenType screenType, int animationId) {
        // If another screen is still animating in, the request is dropped.
        if(!getLockCreateNewScreen()) {
            return;
        }
        // The previous sub view is removed first, so only one exists.
        removeSubView();

        StoreViewBuilder viewBuilder = StoreViewBuilder.getInstance();
        final View newSubView = viewBuilder.createView(screenType, buildViewInfo);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        // Added as the last child at full size so it covers the pager area.
        mParentViewForSubView.addView(newSubView,
                                      mParentViewForSubView.getChildCount(),
                                      new FrameLayout.LayoutParams(
                                              FrameLayout.LayoutParams.MATCH_PARENT,
                                              FrameLayout.LayoutParams.MATCH_PARENT));
        mSubView = newSubView;
        // Invisible until the animation starts, so the new screen does not appear before it
        // animates.
        mSubView.setVisibility(View.INVISIBLE);

        Animation.AnimationListener listener =
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (mSubView != null) {
                            mSubView.setVisibility(View.VISIBLE);
                        }
                        // From here back presses are ignored until the animation ends.
                        mIsInAnimationToShowSubView = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(mSubView != null) {
                            mSubView.setVisibility(View.VISIBLE);
                        }
                        // The lock is released only when the show animation ends.
                        mIsInAnimationToShowSubView = false;
                        releaseLockCreateNewScreen();
                    }
                };

        if (animationId != USE_DEFAULT_ANIMATION_ID) {
            AnimationUtils.startAnimationRes(mSubView,
                                             animationId,
                                             listener);
        } else {
            // The slide moves from the frame's first child to the new sub view over 300 ms.
            AnimationUtils.slideTransition(
                    mParentViewForSubView.getChildAt(0),
                    mSubView,
                    300,
                    listener
            );
        }

        // bringToFront puts the new screen above the other children.
        newSubView.bringToFront();
    }

    /**
     * Removes the sub view and releases its image views so their images can be freed.
     */
    final void removeSubView() {
        if(mSubView == null) {
            return;
        }

        mParentViewForSubView.removeView(mSubView);
        if(mSubView instanceof ViewGroup) {
            ImageViewUtil.releaseImageViews((ViewGroup)mSubView);
        }
        mSubView = null;
    }

    /**
     * Returns the current pager page to its top.
     */
    final void removePagerSubView() {
        if(mPagerAdapter == null) {
            Log.e("PUBLIS", "MainActivity::removePagerSubView mPagerAdapter is null");
            return ;
        }
        final PagerFragment currentFragment = mPagerAdapter.getCurrentFragment();
        if(currentFragment == null) {
            Log.e("PUBLIS", "MainActivity::removePagerSubView fail to get current selected fragment");
            return ;
        }
        currentFragment.moveToTop();
    }

    private boolean isShownSubView() {
        if(mParentViewForSubView == null) {
            Log.e("PUBLIS", "MainActivity::isShownSubView mParentViewForSubView is null");
            return false;
        }

        return (mParentViewForSubView.getChildCount() > mParentViewForSubViewInitialChildCount);
    }

    /**
     * Executes the pending URI once the main view is visible and the EULA is accepted; it is
     * cleared after being handed on, so it runs once.
     */
    private void requestExecuteUriAction() {
        if(mStartUri == null) {
            return;
        }
        if(!isMainViewVisible()) {
            return;
        }
        if(EulaTools.shouldShowEula(this, mDbmgr)) {
            return;
        }

        ExtensionSchemeUtils.canHandleUri(this, mStartUri.toString());
        mStartUri = null;
    }

    private boolean mDisabledFreeSizeUnavailableDlg = false;

    /**
     * Ends the wait for authentication by scheduling the end of the splash.
     */
    private void onAuthResult() {

        requestFinishSplashAndShowEulaIfNecessary();

        mWaitAuthReply = false;

    }
    /**
     * Handles notifications from the network connection, download service and contents manager.
     */
    @Override
    public void update(Observable observable, Object data) {
        ObserverNotificationInfo info = (ObserverNotificationInfo)data;
        // Auth and content-update results show an error dialog.
        if (info.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER){
            if (info.networkConnectionInfo.notifyType
                    == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                // Error code -17 shows the version-up dialog; any other result goes to
                // showNetworkErrorDialog.
                if (info.networkConnectionInfo.errorCode == -17) {
                    requestShowApplicationVersionUpDialog();
                } else {
                    requestShowServerErrorDialog(info);
                }

                // Only the first auth result after startAuth ends the splash wait.
                if (mWaitAuthReply) {
                    onAuthResult();
                }
            } else if (info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT) {
                if (info.networkConnectionInfo.errorCode == -17) {
                    requestShowApplicationVersionUpDialog();
                } else {
                    requestShowServerErrorDialog(info);
                }
            } else if (info.networkConnectionInfo.notifyType ==
                    ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                // A new connection refreshes the coin balance.
                setCoinBalanceValueText(true);
            }
        }
        else if(info.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER){
            // A download notification is handed to the download error dialog utility.
            if(info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                requestShowDownloadErrorDialog(info);
            }
        }

    }

    /**
     * Builds the main view; its first layout then ends the splash.
     */
    private void requestFinishSplash() {
        if(isFinishing()) {
            return ;
        }
        initMainView();

    }

    /**
     * Replaces the splash with the main view and starts the steps that need it.
     */
    private void finishSplash() {
        if(isFinishing()) {
            return ;
        }
        // The splash view is released and dropped once hidden.
        if(mSplashView!=null) {
            mSplashView.setVisibility(View.GONE);
            ViewUtil.releaseView(mSplashView);
            mSplashView = null;
        }
        mMainView.setVisibility(View.VISIBLE);

        // The obsolete-content check runs once the main view is shown.
        checkObsoleteContent();

        // extend the pager under the title bar so that the bar can scroll away
        if(!mViewExtened) {
            // Example: with a 150 px header over a 1000 px pager, the pager becomes 1150 px tall
            // so the area under the bar stays filled when the bar scrolls away.
            mMainHeaderHeight = mMainHeaderView.getHeight(); 
            mLoopViewPager.setLayoutParams(
                    new LinearLayout.LayoutParams(mLoopViewPager.getWidth(), mLoopViewPager.getHeight() + mMainHeaderHeight));
            mViewExtened = true;
        }

        // Only the current page drives the title bar.
        PagerFragment currentPagerViewFragment = mPagerAdapter.getCurrentFragment();
        if(currentPagerViewFragment != null) {
            initTitleBarScroll(currentPagerViewFragment);
        }

        // A valid pending URI skips the latest-viewed-content dialog, so the URI's screen is not
        // covered by it.
        if (isRequestedExtendUriAction()) {
            MainDialogManager.getInstance().requestSkipDialog(MainDialogType.LATEST_VIEWED_CONTENT);
        } else {
            requestShowLatestViewedContentDialogIfNecessary();
        }

        // Starts the bonus coin steps and the daily-episode data.
        startInstallEventForBonusCoinIfNecessary();

        updateDailyEpisodeData();

        // While paused, the URI waits for onResume.
        if(mIsPausing) return;

        requestExecuteUriAction();

    }

    private boolean isMainViewVisible() {
        return (mMainView!=null && mMainView.getVisibility()==View.VISIBLE);
    }

    /**
     * Deletes stored contents whose format is obsolete; when nothing needs checking, the format
     * list is recorded and nothing is deleted.
     */
    private void checkObsoleteContent() {
        ArrayList<ContentsInfo> sortedContentsInfoList = new ArrayList<ContentsInfo>();
        // loadContentsInfos fills the list and returns the count.
        int contentsNum = mDbmgr.loadContentsInfos(sortedContentsInfoList, null);

        // The progress dialog stays up until the delete task ends.
        if(isNeedToDeleteObsoleteContent(contentsNum)) {

            mDlgmgr = new MGDialogManager(this);
            mDlgmgr.showProgress(null, getString(R.string.MSG_DLG_OLD_DATA_DELETING_ON_UPDATE), false);
        } else {
            saveObsoleteFormat();
            return;
        }

        // When background work is running, deletion is started later by the waiting observer.
        if (!checkBackgroundProcessConditionAndWait(sortedContentsInfoList)) {
            return;
        }

        deleteObsoleteContentAsync(sortedContentsInfoList);
    }

    /**
     * Decides whether the stored contents must be checked against the obsolete formats.
     */
    private boolean isNeedToDeleteObsoleteContent(int contentsNum) {
        String obsoleteFormatList = mDbmgr.getStringPreference(CHECKED_OBSOLETE_FORMAT_LIST_KEY);
        String[] obsoleteFormats = SLIM_CONFIG.nullableStrings;
        // No formats are configured when the first entry is null, and no check is needed without
        // contents.
        if(obsoleteFormats[0] == null || contentsNum == 0) {
            return false;
        }
        // Without a stored record, the check is needed.
        if(obsoleteFormatList == null) {
            return true;
        }
        String[] checkedObsoleteFormats = obsoleteFormatList.split(",", 0);
        if(checkedObsoleteFormats[0] == null) {
            return true;
        }
        // Each configured format must appear in the record string; for example the record "A,B,"
        // with formats {A, C} needs a check because C is absent.
        for(String obsoleteFormat : obsoleteFormats) {
            if(!obsoleteFormatList.contains(obsoleteFormat)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each obsolete format and each stored content, deletes the content whose license format
     * matches; runs on the AsyncTask background thread.
     */
    private boolean deleteObsoleteFormat(ArrayList<ContentsInfo> sortedContentsInfoList) {
        String[] obsoleteFormats = SLIM_CONFIG.nullableStrings;
        boolean isDeletedItem = false;
        
        for(String obsoleteFormat : obsoleteFormats) {
            for(ContentsInfo contentsInfo : sortedContentsInfoList) {
                // Contents without a license are logged and skipped.
                MGContentsManager.MGLicense license =
                        mCmgr.loadLicenseForId(contentsInfo.contentId, MGContentsManager.LoadLicenseSortMode.NONE);
                if(license == null) {
                    Log.e("PUBLIS", "## MainActivity::CheckFormatAndDeleteIfNeeded: skip process because license is null.");
                    continue;
                }
                String formatName = MGContentsManager.getContentFormatName(license.contentFormat);
                if(formatName.equals(obsoleteFormat)) {
                    
                    // The content's bookmarks are loaded and saved with type 2 before the content
                    // is deleted.
                    ArrayList<BookMarkListItem> blist = new ArrayList<BookMarkListItem>();
                    mDbmgr.loadBookmarks(blist, contentsInfo.contentId);
                    mDbmgr.saveBookmarks(2, blist);

                    
                    // Removes the database entry, the downloaded item and the files.
                    mDbmgr.deleteContentsInfo(contentsInfo.contentId);
                    mCmgr.removeDownloadedItem(contentsInfo.contentId);
                    MGFileManager.deleteRecursively(MGFileManager.getFilePathWithLookup(contentsInfo.contentId, false));
                    isDeletedItem = true;
                }
            }
        }
        // The record is saved even when nothing was deleted.
        saveObsoleteFormat();
        return isDeletedItem;
    
    }

    /**
     * Runs the deletion in the background, then closes the progress dialog, reports any deletion
     * and reloads the content list.
     */
    final void deleteObsoleteContentAsync(ArrayList<ContentsInfo> sortedContentsInfoList) {
        mCheckObsoleteContentTask = new AsyncTask<ArrayList<ContentsInfo>, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(ArrayList<ContentsInfo>... params) {
                return deleteObsoleteFormat(params[0]);
            }
            @Override
            protected void onPostExecute(Boolean isDeletedItem) {
                // mDlgmgr is the dialog manager created in checkObsoleteContent.
                mDlgmgr.dismissProgress();

                // The cache is cleared only when something was deleted.
                if(isDeletedItem){
                    showOldDataDeletedOnUpdateDialog();
                    MGPurchaseContentsManager.clearContentsCache();
                }

                // The content list is reloaded whether or not anything was deleted.
                startUpdateContentsList();
            }
        };
        mCheckObsoleteContentTask.execute(sortedContentsInfoList);
    }

    /**
     * Records the configured formats as checked, joined with a trailing comma; {X, Y} becomes
     * "X,Y,".
     */
    private void saveObsoleteFormat() {
        String[] obsoleteFormats = SLIM_CONFIG.nullableStrings;
        StringBuilder newObsoleteFormatList = new StringBuilder();
        for(int i=0;i<obsoleteFormats.length;++i) {
            newObsoleteFormatList.append(obsoleteFormats[i]).append(",");
        }
        mDbmgr.putStringPreference(CHECKED_OBSOLETE_FORMAT_LIST_KEY, newObsoleteFormatList.toString());
    }

    private void showOldDataDeletedOnUpdateDialog() {
        MGDialogManager.showSingleBtnAlertSimple(
                this,
                getString(R.string.MSG_DLG_OLD_DATA_DELETED_ON_UPDATE),
                getString(R.string.MGV_DLG_LABEL_OK),
                null);
    }

    /**
     * Cancels all syncs, contents tasks and downloads.
     */
    final void cancelBackgroundEvent() {
        
        mSyncManager.cancelAllSyncs();
        
        mCmgr.cancelAllTasks();
        
        mDlmgr.cancelAllDownloads();
    }

    /**
     * Adds one observer to all three sources that can report the end of background work.
     */
    private void addObserverWait(Observer observer) {
        mSyncManager.addObserver(observer);
        mCmgr.addObserver(observer);
        mDlsmgr.addObserver(observer);
    }

    /**
     * Removes the observer from all three sources.
     */
    final void deleteObserverWait(Observer observer) {
        mSyncManager.removeObserver(observer);
        mCmgr.deleteObserver(observer);
        mDlsmgr.deleteObserver(observer);
    }

    /**
     * Returns true when nothing runs in the background; otherwise cancels background work and
     * deletes the obsolete contents once idle, returning false.
     */
    private boolean checkBackgroundProcessConditionAndWait(final ArrayList<ContentsInfo> sortedContentsInfoList) {

        if (checkWaitCondition()) {
            return true;
        }

        // delete the obsolete contents once all background work has stopped
        final Observer observer = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                // Any notification from the three sources triggers a recheck; once idle the
                // observer removes itself and starts the deletion.
                if (checkWaitCondition()) {
                    deleteObserverWait(this);
                    deleteObsoleteContentAsync(sortedContentsInfoList);
                }
            }
        };

        addObserverWait(observer);
        // Cancellation is posted, then a second post forces a recheck, so the deletion can start
        // even if no notification follows the cancellation.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                cancelBackgroundEvent();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        observer.update(null, null);
                    }
                });
            }
        });
        // False tells the caller not to delete now.
        return false;
    }

    /**
     * True only when no content, user content list, shelf or download-all sync runs, no download
     * is pending and the contents are not updating.
     */
    final boolean checkWaitCondition() {
        
        if (mSyncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
            return false;
        }
        if (mSyncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)) {
            return false;
        }
        
        if (mSyncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
            return false;
        }
        
        if (mDlmgr.hasPendingRequests()) {
            return false;
        }
        if (mCmgr.isUpdatingContents()) {
            return false;
        }
        
        if (mSyncManager.isSyncing(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL)) {
            return false;
        }
        return true;
    }

    /**
     * Reloads the content list without forcing.
     */
    private void startUpdateContentsList() {

        mNetworkConnection.loadContents(false);

    }

    /**
     * When the EULA is needed, queues it; otherwise the EULA step is skipped.
     */
    private void showEulaIfNecessary() {
        MainDialogManager dmgr = MainDialogManager.getInstance();
        if(!isFinishing() && EulaTools.shouldShowEula(this, mDbmgr)) {
            dmgr.requestShowDialog(MainDialogType.EULA,
                    new MainDialogManager.ShowDialogInterface() {
                        @Override
                        public final void onShow() {
                            final EulaTools tools = EulaTools.getInstance();
                            // EulaTools reports acceptance as a Boolean; the observer removes
                            // itself on the first report.
                            tools.addObserver(new Observer() {
                                @Override
                                public void update(Observable observable, Object data) {
                                    tools.deleteObserver(this);
                                    MainDialogManager.getInstance().setDialogRequestable(MainDialogType.EULA, false);
                                    boolean result = (Boolean)data;

                                    // When the main view is already visible, nothing more is done
                                    // here.
                                    if(isMainViewVisible()) {
                                        return;
                                    }

                                    // Declining the EULA finishes the activity.
                                    if(!result) {
                                        finish();
                                        return;
                                    }

                                    // After acceptance, the pending URI and the Play version check
                                    // run on the next main loop turn.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestExecuteUriAction();
                                            checkGooglePlayVersionAndShowNeedToUpdateIfNecessary();
                                        }
                                    });
                                }
                            });
                            tools.showEula(MainActivity.this, mDbmgr);
                        }
                    }
            );
            return;
        }
        dmgr.requestSkipDialog(MainDialogType.EULA);
    }

    /**
     * Without a needed EULA, or while finishing, the step is skipped and the Play version is
     * checked before the main view appears.
     */
    private void finishSplashAndShowEulaIfNecessary() {
        if(isFinishing() || !EulaTools.shouldShowEula(this, mDbmgr)) {
            MainDialogManager.getInstance().requestSkipDialog(MainDialogType.EULA);
            if(!isMainViewVisible()) {
                checkGooglePlayVersionAndShowNeedToUpdateIfNecessary();
            }
            return;
        }

        showEulaIfNecessary();
    }

    /**
     * Shows the tutorial when it is due; otherwise ends the step and builds the main view if it is
     * not shown yet.
     */
    private void showTutorial() {
        if(isFinishing()) {
            return;
        }
        MainDialogManager dmgr = MainDialogManager.getInstance();
        if(!TutorialTools.shouldShowTutorial(this, mDbmgr)) {
            dmgr.setDialogRequestable(MainDialogType.TUTORIAL, false);
            if(!isMainViewVisible()) {
                requestFinishSplash();
            }
            return;
        }
        // The observer handles the tutorial's end result.
        final TutorialTools tutorialTools = TutorialTools.getInstance();
        tutorialTools.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {

                // Below 7 bonus coins, or with BOUNUS_COIN already set, the preference is set only
                // if the bonus count is known; otherwise the install bonus dialog is shown.
                if(mRecoveryCoinNum < 7 || !TextUtils.isEmpty(mDbmgr.getStringPreference("BOUNUS_COIN"))) {
                    if(mRecoveryCoinNum >= 0) {
                        mDbmgr.putStringPreference("BOUNUS_COIN", "true");
                    }

                } else {
                    String message;
                    message = String.format(getString(R.string.events_get_coin_completion_initial_install_message), "7");
                    CoinBonusEventTools.getInstance().showInstallEventGetBonusResultDialog(MainActivity.this, message, null);
                }

                // The observer removes itself and ends the tutorial step.
                tutorialTools.deleteObserver(this);
                MainDialogManager.getInstance().setDialogRequestable(MainDialogType.TUTORIAL, false);
                // A false result finishes the activity.
                boolean result = (Boolean)data;
                if(!result) {
                    finish();
                }
            }
        });
        // While the splash is up, the main view is built as soon as the tutorial dialog appears,
        // so it is ready behind the tutorial.
        tutorialTools.showTutorial(this, mDbmgr,
                (!isMainViewVisible()) ?
                new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            requestFinishSplash();
                        }
                    } :
                null
        );
    }

    /**
     * Builds the listener for the daily-episode setting request; UI work is posted with
     * runOnUiThread, while the database writes run on the thread that delivers the callback.
     */
    private void prepareGetDailyEpisodeSettingListener() {

        final MainDialogManager dmgr = MainDialogManager.getInstance();

        mGetDailyEpisodeSettingListener =
                new DailyEpisodeConnect.GetDailyEpisodeSettingListener() {
                    @Override
                    public final void onSuccess(final List<DailyEpisodeSettingInfo> dailyEpisodeSettingInfo) {

                        // The progress bar is hidden and the step ends on every success, even an
                        // empty one.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                            }
                        });

                        // An empty list leaves the stored settings unchanged.
                        if (dailyEpisodeSettingInfo.size() == 0) {
                            Log.w("PUBLIS", "MainActivity::prepareGetDailyEpisodeSettingListener() "
                                    + "onGetDailyEpisodeSetting() data size is 0.");
                            return;
                        }
                        // The setting table is replaced with the received entries.
                        mDbmgr.clearDailyEpisodeTable("DAILY_EPISODE_SETTING");
                        for (DailyEpisodeSettingInfo info : dailyEpisodeSettingInfo) {
                            mDbmgr.saveDailyEpisodeSetting(
                                    info.workIdToken,
                                    info.startDate,
                                    info.startVolume,
                                    info.state,
                                    info.currentDownloadableContents);
                        }
                        // The logo and the daily-episode list are refreshed on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                changeSelectedLogoForNavigationBar();
                                notifyDailyEpisodeData();
                            }
                        });

                        String flag = mDbmgr.getStringPreference(APP_DATA_KEY_FIRST_TIME_START);
                        // On first start, the first setting's work token is sent as the
                        // daily-series analytics dimension.
                        if(flag == null || flag.equals("true")) {
                            AnalyticsConfig.getAnalyticsAction().sendCustomDimension(AnalyticsConfig.CustomDimensionIndex.DAILY_SERIES_ID.index, dailyEpisodeSettingInfo.get(0).workIdToken);
                            mDbmgr.putStringPreference(APP_DATA_KEY_FIRST_TIME_START, "false");
                        }
                    }

                    @Override
                    public final void onError(final int errorCode) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dismissProgress();
                                String currentEpisode = mDbmgr.getCurrentDownloadableEpisode();
                                switch(errorCode) {
                                    // Error -24 shows the maintenance dialog, and the step ends
                                    // when it closes.
                                    case -24:
                                        MGDialogManager.showMaintenanceDialog(
                                                MainActivity.this, null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                                            }
                                        });
                                        break;
                                    // For -4, a retry dialog appears only when no episode is
                                    // stored yet; otherwise the stored data is kept and the step
                                    // ends.
                                    case -4:

                                        if(currentEpisode == null) {
                                            showRetryConnectionDialog();
                                        } else {
                                            dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                                        }
                                        break;
                                    // Other errors show a general failure message with the error
                                    // text, and the step ends when it closes.
                                    default:

                                        String errorString = MGConnectionManager.codeToErrorString(errorCode);
                                        MGDialogManager.showSingleBtnAlertSimple(
                                                MainActivity.this,
                                                String.format(getString(R.string.daily_episode_connection_general_failure),
                                                        errorString),
                                                getString(R.string.MGV_DLG_LABEL_OK),
                                                null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                                                    }
                                                });
                                        break;

                                }
                            }
                        });
                    }
                };
    }

    /**
     * A non-cancelable dialog whose OK marks the series step requestable again and repeats the
     * request.
     */
    private void showRetryConnectionDialog() {

        MainDialogManager dmgr = MainDialogManager.getInstance();

        MGDialogManager.showCancelableSingleBtnAlert(
                MainActivity.this,
                getString(R.string.daily_episode_connection_failed),
                getString(R.string.MGV_DLG_LABEL_OK),
                false,
                new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public final void onConfirm() {
                        MainDialogManager.getInstance().setDialogRequestable(MainDialogType.SELECT_SERIES, true);
                        requestGetDailyEpisodeSetting(false);

                    }

                    @Override
                    public final void onCancel() {}
                });
    }

    /**
     * Without a stored episode the settings are fetched from the server; otherwise the step is
     * skipped and the stored list is used.
     */
    private void updateDailyEpisodeData() {
        if(mDbmgr.getCurrentDownloadableEpisode() == null) {
            requestGetDailyEpisodeSetting(false);
        } else {
            MainDialogManager.getInstance().requestSkipDialog(MainDialogType.SELECT_SERIES);
            notifyDailyEpisodeData();
        }
    }

    // adds the paid first episode when the free first episode of the selected series is not in the list
    private ArrayList<String> getDailyEpisodeCidList() {
        // The stored list of current downloadable episodes.
        ArrayList<String> dailyEpisodeCidList = (ArrayList<String>)mDbmgr.getCurrentDownloadableEpisodes();
        // Without a stored work token an empty list is returned.
        String wordIdToken = mDbmgr.getDailyEpisodeWorkIdToken();
        if(wordIdToken == null) {
            Log.e("PUBLIS", "MainActivity::getDailyEpidodeCidList() work id is null.");
            return new ArrayList<>();
        }
        // Example: for MAINICHI_CATSTREET_MONO, a list without its free first episode id gets
        // CATSTREET_MONO_FIRST_EPISODE_CID appended; tokens without a branch here return the list
        // unchanged.
        if(wordIdToken.equals(MAINICHI_HANAYORIDANGO_MONO)) {
            if(!dailyEpisodeCidList.contains(MAINICHI_HANAYORIDANGO_MONO_FIRST_EPISODE_CID)) {
                dailyEpisodeCidList.add(HANAYORIDANGO_MONO_FIRST_EPISODE_CID);
            }

        } else if(wordIdToken.equals(MAINICHI_HANAYORIDANGO_COLOR)) {
            if (!dailyEpisodeCidList.contains(MAINICHI_HANAYORIDANGO_COLOR_FIRST_EPISODE_CID)) {
                dailyEpisodeCidList.add(HANAYORIDANGO_COLOR_FIRST_EPISODE_CID);
            }

        } else if(wordIdToken.equals(MAINICHI_CATSTREET_MONO)) {
            if (!dailyEpisodeCidList.contains(MAINICHI_CATSTREET_MONO_FIRST_EPISODE_CID)) {
                dailyEpisodeCidList.add(CATSTREET_MONO_FIRST_EPISODE_CID);
            }

        } else if(wordIdToken.equals(MAINICHI_CATSTREET_COLOR)) {
            if (!dailyEpisodeCidList.contains(MAINICHI_CATSTREET_COLOR_FIRST_EPISODE_CID)) {
                dailyEpisodeCidList.add(CATSTREET_COLOR_FIRST_EPISODE_CID);
            }

        } else if(wordIdToken.equals(MAINICHI_MATSURISPECIAL_MONO)) {
            if (!dailyEpisodeCidList.contains(MAINICHI_MATSURISPECIAL_MONO_FIRST_EPISODE_CID)) {
                dailyEpisodeCidList.add(MATSURISPECIAL_MONO_FIRST_EPISODE_CID);
            }

        } else if(wordIdToken.equals(MAINICHI_MATSURISPECIAL_COLOR)) {
            if (!dailyEpisodeCidList.contains(MAINICHI_MATSURISPECIAL_COLOR_FIRST_EPISODE_CID)) {
                dailyEpisodeCidList.add(MATSURISPECIAL_COLOR_FIRST_EPISODE_CID);
            }

        } else if(wordIdToken.equals(MAINICHI_IBARANOKANMURI_MONO)) {
            if (!dailyEpisodeCidList.contains(MAINICHI_IBARANOKANMURI_MONO_FIRST_EPISODE_CID)) {
                dailyEpisodeCidList.add(IBARANOKANMURI_MONO_FIRST_EPISODE_CID);
            }

        } else if(wordIdToken.equals(MAINICHI_TORATOOOKAMI_MONO)) {
            if (!dailyEpisodeCidList.contains(MAINICHI_TORATOOOKAMI_MONO_FIRST_EPISODE_CID)) {
                dailyEpisodeCidList.add(TORATOOOKAMI_MONO_FIRST_EPISODE_CID);
            }
        }
        return dailyEpisodeCidList;
    }

    /**
     * Loads the online items for the daily-episode ids in the background and hands them to the
     * listener on the main thread.
     */
    public void notifyDailyEpisodeData() {
        if(mGetDailyEpisodeItemListener == null) {
            return;
        }

        // The id list is built on the calling thread before the task starts.
        final ArrayList<String> dailyEpisodeCidList = getDailyEpisodeCidList();

        new AsyncTask<Void, Void, List<MGOnlineContentsListItem>>() {

            @Override
            protected void onPostExecute(List<MGOnlineContentsListItem> loadItems) {

                // The listener is checked again because it may have been cleared while the task
                // ran.
                if(mGetDailyEpisodeItemListener != null) {
                    mGetDailyEpisodeItemListener.onItemsLoaded(loadItems);
                }
            }

            @Override
            protected List<MGOnlineContentsListItem> doInBackground(Void... params) {
                // Runs at the lowest thread priority, and each item's status is updated before
                // delivery.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                ArrayList<MGOnlineContentsListItem> loadItems = mCmgr.getItemsByIds(dailyEpisodeCidList);
                for (MGOnlineContentsListItem loadItem : loadItems) {
                    mCmgr.updateItemStatus(loadItem, false, true);
                }
                return loadItems;
            }
        }.execute();
    }

    /**
     * Rebuilt on each setting request.
     */
    private DailyEpisodeConnect.GetDailyEpisodeSettingListener mGetDailyEpisodeSettingListener;

    /**
     * Unregistered in destroy_2 when set.
     */
    private BroadcastReceiver mDailyEpisodeReceiver;

    /**
     * Set until the first successful coin result sends the coin analytics.
     */
    private boolean mNeedToSendFlower = true;

    /**
     * Listener for the recommended-series setting.
     */
    private DailyEpisodeConnect.SetDailyEpisodeSettingListener mSetDailyEpisodeSettingListener;

    /**
     * Listener for the series list, passed together with the setting listener.
     */
    private DailyEpisodeConnect.GetDailyEpisodeSeriesListener mGetDailyEpisodeSeriesListener;

    /**
     * Builds the series list listener; the ranking value picks what happens with the received
     * series.
     */
    private void prepareGetDailyEpisodeSeriesListener(){

        final MainDialogManager mdmgr = MainDialogManager.getInstance();

        mGetDailyEpisodeSeriesListener =
                new DailyEpisodeConnect.GetDailyEpisodeSeriesListener() {
                    @Override
                    public final void onSuccess(final int ranking, final List<DailyEpisodeSeriesInfo> dailyEpisodeSeriesInfo) {


                        // The progress bar is hidden before the ranking is checked.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                            }
                        });

                        // An empty series list ends the step without storing anything.
                        if(dailyEpisodeSeriesInfo.size() == 0) {
                            Log.w("PUBLIS", "MainActivity::prepareGetDailyEpisodeSeriesListener() "
                                    + "onGetDailyEpisodeSeries() data size is 0.");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mdmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                                }
                            });
                            return;

                        } else if(ranking == 0) {
                            
                            // Ranking 0 ends the step and replaces the stored series.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mdmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                                }
                            });
                            mDbmgr.clearDailyEpisodeTable("DAILY_EPISODE_SERIES");
                            for(DailyEpisodeSeriesInfo info : dailyEpisodeSeriesInfo) {
                                mDbmgr.saveDailyEpisodeSeries(
                                        info.seriesId,
                                        info.workIdToken,
                                        info.title,
                                        info.totalEpisodes,
                                        info.imageUrl
                                );
                            }
                        } else if(ranking == -39) {
                            // no series is set yet: let the user choose the first one
                            mDbmgr.clearDailyEpisodeTable("DAILY_EPISODE_SETTING");
                            // Both daily-episode tables are emptied and the received series kept
                            // for the selection dialog.
                            mDbmgr.clearDailyEpisodeTable("DAILY_EPISODE_SERIES");
                            mDailyEpisodeSeriesInfoList.clear();
                            mDailyEpisodeSeriesInfoList.addAll(dailyEpisodeSeriesInfo);
                            showFirstDailyEpisodeSettingDialog();
                        } else {
                            // Any other ranking is logged and ends the step.
                            Log.w("PUBLIS", "MainActivity::prepareGetDailyEpisodeSeriesListener() "
                                    + "onGetDailyEpisodeSeries() invalid response: " + ranking);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mdmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                                }
                            });
                            
                        }
                    }

                    @Override
                    public final void onError() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                // A connection error shows a dialog whose OK ends the step.
                                showConnectionErrorDialog(false);
                            }
                        });
                    }
                };
    }

    /**
     * Runs on the main thread; opens the first-series dialog unless one is already showing, in
     * which case the step ends.
     */
    private void showFirstDailyEpisodeSettingDialog() {
        final MainDialogManager dmgr = MainDialogManager.getInstance();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSelectSeriesDialog != null && mSelectSeriesDialog.isShowing()) {
                    dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                } else {
                    String okButton = getString(R.string.select_first_series);
                    String cancelButton = getString(R.string.select_other_series);
                    String message = getString(R.string.read_first_episode);
                    mSelectSeriesDialog = MGDialogManager.showTwinBtnAlertWithImage(
                            MainActivity.this,
                            okButton,
                            cancelButton,
                            message,
                            new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                @Override
                                public final void onResult(final boolean okButtonPressed) {
                                    // The cancel button sets the recommended series.
                                    if (!okButtonPressed) {

                                        requestSetRecommendSeriesSetting();
                                    } else {
                                        // OK opens the series selection activity with the received
                                        // series; its result comes back in onActivityResult.
                                        Intent seriesSelectIntent =
                                                new Intent(MainActivity.this, DailyEpisodeSelectActivity.class);
                                        seriesSelectIntent.putExtra("KEY_ADD_FRAGMENT",
                                                DailyEpisodeSelectActivity.FragmentKind.SERIES_SELECT);

                                        seriesSelectIntent.putExtra("KEY_SERIES_INFO",
                                                (Serializable) mDailyEpisodeSeriesInfoList);
                                        startActivityForResult(seriesSelectIntent, DailyEpisodeSelectActivity.FragmentKind.SERIES_SELECT.ordinal());
                                        // The flag reloads the daily-episode list in the next
                                        // onResume.
                                        mIsUpdateDailyEpisode = true;
                                        AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("daily_episode_select", "daily_episode",
                                                "select_another_series", null, null, null, null);
                                    }
                                }

                                // Dismissing the dialog ends the step.
                                @Override
                                public final void onCancel() {
                                    dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Queues the series step: shows progress unless told not to, builds both listeners and
     * requests the settings.
     */
    public void requestGetDailyEpisodeSetting(final boolean withoutProgress) {

        final MainDialogManager dmgr = MainDialogManager.getInstance();

        dmgr.requestShowDialog(MainDialogType.SELECT_SERIES, new MainDialogManager.ShowDialogInterface() {
            @Override
            public final void onShow() {
                if (!withoutProgress) {
                    showProgress();
                }

                prepareGetDailyEpisodeSettingListener();
                prepareGetDailyEpisodeSeriesListener();

                DailyEpisodeConnect dailyEpisodeConnect = DailyEpisodeConnect.getInstance();
                dailyEpisodeConnect.requestGetDailyEpisodeSetting(mAccmgr, mDeviceId, mGetDailyEpisodeSettingListener, mGetDailyEpisodeSeriesListener);
            }
        });
    }

    private void requestSetRecommendSeriesSetting() {

        final MainDialogManager dmgr = MainDialogManager.getInstance();

        // Progress is shown while the fixed recommended series is set.
        showProgress();
        mSetDailyEpisodeSettingListener =
                new DailyEpisodeConnect.SetDailyEpisodeSettingListener() {
                    @Override
                    public final void onSuccess(final List<DailyEpisodeSettingInfo> dailyEpisodeSettingInfo) {


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                            }
                        });

                        // The preference is set even when the returned list is empty.
                        mDbmgr.putStringPreference("ALREADY_SET_DAILY_EPISODE",
                                Boolean.TRUE.toString()); 
                        if (dailyEpisodeSettingInfo.size() == 0) {
                            Log.w("PUBLIS", "MainActivity::requestSetRecommendSeriesSetting() "
                                    + "onSetDailyEpisodeSetting() data size is 0.");
                            return;
                        }
                        // The setting table is replaced, then the logo, listener and list are
                        // refreshed on the main thread.
                        mDbmgr.clearDailyEpisodeTable("DAILY_EPISODE_SETTING");
                        for (DailyEpisodeSettingInfo info : dailyEpisodeSettingInfo) {
                            mDbmgr.saveDailyEpisodeSetting(
                                    info.workIdToken,
                                    info.startDate,
                                    info.startVolume,
                                    info.state,
                                    info.currentDownloadableContents);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                changeSelectedLogoForNavigationBar();
                                if (mGetDailyEpisodeItemListener != null) {
                                    mGetDailyEpisodeItemListener.onSettingUpdated();
                                }
                                notifyDailyEpisodeData();
                            }
                        });
                    }

                    @Override
                    public final void onError(final int errorCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                switch (errorCode) {
                                    // Errors -4 and -5 show the connection error, whose OK reopens
                                    // the first-series dialog.
                                    case -4:
                                    case -5:
                                        showConnectionErrorDialog(true);
                                        break;
                                    // Errors -39 and -19 show their messages, and OK reopens the
                                    // first-series dialog.
                                    case -39:
                                        MGDialogManager.showSingleBtnAlertSimple(
                                                MainActivity.this,
                                                getString(R.string.invalid_episode_is_set),
                                                getString(R.string.MGV_DLG_LABEL_OK),
                                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                                    @Override
                                                    public final void onConfirm() {
                                                        showFirstDailyEpisodeSettingDialog();
                                                    }
                                                });
                                        break;
                                    case -19:
                                        MGDialogManager.showSingleBtnAlertSimple(
                                                MainActivity.this,
                                                getString(R.string.reached_limit_of_changing_series),
                                                getString(R.string.MGV_DLG_LABEL_OK),
                                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                                    @Override
                                                    public final void onConfirm() {
                                                        showFirstDailyEpisodeSettingDialog();
                                                    }
                                                });
                                        break;
                                    // Error -24 shows the maintenance dialog, and the step ends
                                    // when it closes.
                                    case -24:

                                        MGDialogManager.showMaintenanceDialog(
                                                MainActivity.this, null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                                            }
                                        });
                                        break;
                                    default:

                                        String errorString = MGConnectionManager.codeToErrorString(errorCode);
                                        MGDialogManager.showSingleBtnAlertSimple(
                                                MainActivity.this,
                                                String.format(getString(R.string.daily_episode_connection_general_failure),
                                                        errorString),
                                                getString(R.string.MGV_DLG_LABEL_OK),
                                                null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                                                    }
                                                });
                                        break;
                                }
                            }
                        });
                    }
                };

        // Requests the fixed token MAINICHI_HANAYORIDANGO_COLOR with the argument 1, and logs the
        // choice as an analytics event.
        DailyEpisodeConnect.getInstance().requestSetDailyEpisodeSetting(mAccmgr, mDeviceId, MAINICHI_HANAYORIDANGO_COLOR,
                1, mSetDailyEpisodeSettingListener);
        AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("daily_episode_select", "daily_episode",
                "select_default_daily_episode", MAINICHI_HANAYORIDANGO_COLOR, null,
                 null, null);
    }

    /**
     * The flag picks the OK action: reopen the first-series dialog, or end the step.
     */
    private void showConnectionErrorDialog(final boolean isFromSetRecommendTitle) {

        final MainDialogManager dmgr = MainDialogManager.getInstance();

        MGDialogManager.showSingleBtnAlertSimple(
                MainActivity.this,
                getString(R.string.connect_error_msg),
                getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public final void onConfirm() {
                        if (isFromSetRecommendTitle) {
                            showFirstDailyEpisodeSettingDialog();
                        } else {
                            dmgr.setDialogRequestable(MainDialogType.SELECT_SERIES, false);
                        }
                    }
                });
    }

    /**
     * Depends on initMainView having set the progress bar.
     */
    private void showProgress() {
        mConnectingProgress.setVisibility(View.VISIBLE);
    }

    private void dismissProgress() {
        mConnectingProgress.setVisibility(View.GONE);
    }

    /**
     * Sets the receiver of daily-episode updates; null stops updates.
     */
    public void setDailyEpisodeUpdateInfo(GetDailyEpisodeItemListener listener) {
        mGetDailyEpisodeItemListener = listener;
    }

    /**
     * Shows the version-up dialog.
     */
    private void requestShowApplicationVersionUpDialog() {
        MGDialogManager.showVersionUpDialog(
                this,
                null);
    }

    /**
     * Shows the network error dialog for the given connection info.
     */
    private void requestShowServerErrorDialog(final ObserverNotificationInfo info) {
        MGDialogManager.showNetworkErrorDialog(this, info.networkConnectionInfo);
    }

    /**
     * Posted to the main loop; the online item is looked up when the Runnable runs.
     */
    private void requestShowDownloadErrorDialog(final ObserverNotificationInfo info) {
        final Context activity = this;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MGOnlineContentsListItem mgOInfo = MGContentsManager.getOnlineItem(info.downloadingInfo.contentsId);
                mDownloadErrDialogUtils.handleDownloadingInfo(activity, info.downloadingInfo, mgOInfo);
            }
        });
    }

    /**
     * The open end-application dialog, if any; onPause closes it.
     */
    private Dialog mEndApplicationDialog = null;


    private void dismissEndApplicationDialog() {
        if(mEndApplicationDialog==null) {
            return;
        }
        mEndApplicationDialog.dismiss();
        mEndApplicationDialog = null;
    }

    private void showEndApplicationDialog(int textId) {
        showEndApplicationDialog(getString(textId));
    }

    /**
     * Only one end dialog at a time; OK finishes the activity.
     */
    private void showEndApplicationDialog(String message) {
        dismissEndApplicationDialog();
        mEndApplicationDialog = MGDialogManager.showSingleBtnAlertSimple(
                this,
                message,
                getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public final void onConfirm() {
                        finish();
                    }
                });
    }

    /**
     * True when a URI is pending and ExtensionSchemeUtils accepts it.
     */
    private boolean isRequestedExtendUriAction() {
        if(mStartUri == null) {
            return false;
        }
        return ExtensionSchemeUtils.isUriValid(this, mStartUri.toString());
    }

    /**
     * True when the content's directory exists and at least one file in it passes
     * ensureResolvedPath; a null id, a missing directory or a failed listing gives false.
     */
    private boolean existsContentFile(String contentId) {
        if(contentId == null) {
            return false;
        }

        String directoryPath = MGFileManager.getFilePathWithLookup(contentId, false);
        if(!MGFileManager.directoryExists(directoryPath)) {
            return false;
        }
        File[] contentFiles = new File(directoryPath).listFiles();
        if(contentFiles == null) {
            return false;
        }
        for(File file : contentFiles) {
            String path = file.getAbsolutePath();
            if(MGFileManager.ensureResolvedPath(path, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers to reopen the given content; any answer clears the stored last-viewed and
     * canceled-PPV records and ends the step.
     */
    private void showLatestViewedContentDialogIfNecessary(final MGOnlineContentsListItem contentsListItem, final boolean isCancelledRental) {
        final String contentId = contentsListItem.contentId;
        final boolean isContentLicensed = MGContentsManager.isLicensedOnline(contentId);

        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.show_latest_viewed_content));
        // The warning is added only for licensed, non-free content that has free-flag text and is
        // not a cancelled rental.
        if(isContentLicensed && !isCancelledRental && contentsListItem.getFreeFlagText() != null && !contentsListItem.isFree()) {
            text.append(getString(R.string.show_latest_viewed_content_warning));
        }
        String okButton = getString(R.string.dialog_ok);
        String cancelButton = getString(R.string.dialog_cancel);
        MGDialogManager.TwinBtnAlertDlgListener listener =
                new MGDialogManager.TwinBtnAlertDlgListener() { 
            @Override
            public final void onResult(boolean okButtonPressed) {
                // The canceled PPV rights id is read before the records are cleared, since it is
                // needed below.
                String cancelledPpvId =
                        ViewerUtil.getCanceledPpvRightsId(mDbmgr);

                
                ViewerUtil.clearLastViewedContentId(mDbmgr);
                ViewerUtil.clearCanceledPpv(mDbmgr);

                MainDialogManager.getInstance().setDialogRequestable(MainDialogType.LATEST_VIEWED_CONTENT, false);

                // Declining clears the rental record, and for licensed content deletes the PPV
                // rights when a rights id exists and it is not a rental, then deletes the
                // downloaded content.
                if (!okButtonPressed) {
                    // the user declined: drop the rights and the downloaded data of a licensed content
                    ViewerUtil.clearCancelledRentalPpvContentId(mDbmgr);
                    if (isContentLicensed) {
                        if (!isCancelledRental && cancelledPpvId != null) {
                            // Integer.valueOf throws NumberFormatException for a non-numeric
                            // stored id.
                            mPpvManager.deletePpvRights(
                                    Integer.valueOf(cancelledPpvId),
                                    new PpvManager.DeletePpvRightsListener() {
                                        @Override
                                        public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {

                                        }
                                    }
                            );
                        }
                        mCmgr.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {

                            @Override
                            public void onDeleted() {
                                mCmgr.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                                    @Override
                                    public void onDeleted() {
                                        
                                    }
                                });
                            }
                        });
                    }
                    return;
                }

                // Accepting hides advertisements, then opens the viewer.
                ViewerUtil.setAdvertisementHidden(mDbmgr, true);

                // Content that is unlicensed, a cancelled rental, without free-flag text or free
                // opens at once; otherwise PPV rights are fetched first and the viewer opens after
                // any response.
                if (!isContentLicensed || isCancelledRental || contentsListItem.getFreeFlagText() == null || contentsListItem.isFree()) {
                    startViewer(contentsListItem);
                } else {
                    mPpvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                        @Override
                        public void onPpvRightsReceived(MGConnectionManager.MGResponse response, PpvRights[] ppvRights) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startViewer(contentsListItem);
                                }
                            });
                        }
                    });
                }
            }
        };

        MGDialogManager.showTwinBtnAlert(this, text.toString(), okButton, cancelButton, listener);
    }

    /**
     * Picks the content to reopen: a cancelled rental first, then a canceled PPV content, then the
     * last viewed content.
     */
    private void requestShowLatestViewedContentDialogIfNecessary() {
        String latestViewedContentId = ViewerUtil.getLastViewedContentId(mDbmgr);
        String cancelledPpvId = ViewerUtil.getCanceledPpvContentId(mDbmgr);
        String cancelledRentalContentId = ViewerUtil.getCancelledRentalPpvContentId(mDbmgr);
        boolean isCancelledRental = false;
        final String contentId;
        if (cancelledRentalContentId != null) {
            isCancelledRental = true;
            contentId = cancelledRentalContentId;
        } else if (cancelledPpvId != null) {
            contentId = cancelledPpvId;
        } else if (latestViewedContentId != null) {
            contentId = latestViewedContentId;
        } else {
            contentId = null;
        }
        // Without a candidate the step is skipped.
        if(contentId == null) {
            MainDialogManager.getInstance().requestSkipDialog(MainDialogType.LATEST_VIEWED_CONTENT);
            return;
        }
        // When the files are gone, the step is skipped and all three records are cleared.
        if(!existsContentFile(contentId)) {
            MainDialogManager.getInstance().requestSkipDialog(MainDialogType.LATEST_VIEWED_CONTENT);
            ViewerUtil.clearLastViewedContentId(mDbmgr);
            ViewerUtil.clearCanceledPpv(mDbmgr);
            ViewerUtil.clearCancelledRentalPpvContentId(mDbmgr);
            return;
        }
        final boolean finalIsCancelledRental = isCancelledRental;
        // The dialog runs through MainDialogManager so it waits its turn.
        MainDialogManager.getInstance().requestShowDialog(MainDialogType.LATEST_VIEWED_CONTENT,
                new MainDialogManager.ShowDialogInterface() {
                    @Override
                    public final void onShow() {
                        // A cached item is used at once; non-free licensed content is checked with
                        // the PPV rights first.
                        final MGOnlineContentsListItem loadedItem = MGContentsManager.getOnlineItem(contentId);
                        if (loadedItem != null) {
                            if (!MGContentsManager.isLicensedOnline(contentId) || finalIsCancelledRental ||
                                    loadedItem.getFreeFlagText() == null || loadedItem.isFree()) {
                                showLatestViewedContentDialogIfNecessary(loadedItem, finalIsCancelledRental);
                            } else {
                                checkLicenseForPpvContent(loadedItem);
                            }
                            return;
                        }

                        // Fallback task that loads the item in the background.
                        final AsyncTask<Void, Void, MGOnlineContentsListItem> asyncTask =
                                new AsyncTask<Void, Void, MGOnlineContentsListItem>() {
                                    @Override
                                    protected void onPostExecute(MGOnlineContentsListItem loadItem) {
                                        // A cancelled task, a finishing activity or a missing item
                                        // ends the step without a dialog.
                                        if (isCancelled()) {
                                            MainDialogManager.getInstance().setDialogRequestable(MainDialogType.LATEST_VIEWED_CONTENT, false);
                                            return;
                                        }

                                        if (isFinishing()) {
                                            MainDialogManager.getInstance().setDialogRequestable(MainDialogType.LATEST_VIEWED_CONTENT, false);
                                            return;
                                        }
                                        dismissLoadingContentListProgressDialog();
                                        if (loadItem == null) {
                                            MainDialogManager.getInstance().setDialogRequestable(MainDialogType.LATEST_VIEWED_CONTENT, false);
                                            return;
                                        }

                                        if (!MGContentsManager.isLicensedOnline(contentId) || finalIsCancelledRental ||
                                                loadItem.getFreeFlagText() == null || loadItem.isFree()) {
                                            showLatestViewedContentDialogIfNecessary(loadItem, finalIsCancelledRental);
                                        } else {
                                            checkLicenseForPpvContent(loadItem);
                                        }
                                    }

                                    @Override
                                    protected MGOnlineContentsListItem doInBackground(Void... params) {
                                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                                        return MGContentsManager.getOnlineItem(contentId);
                                    }
                                };

                        // wait for the contents list when it is still being received
                        final Observer observer = new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                // Waits for a CONTENTS_LIST_RECEIVED notification marked complete;
                                // other notifications are ignored.
                                ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                                if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER ||
                                        info.contentsListReceivedInfo == null
                                        || info.contentsListReceivedInfo.complete == false) {
                                    return;
                                }
                                mCmgr.deleteObserver(this);
                                if (isFinishing()) {
                                    MainDialogManager.getInstance().setDialogRequestable(MainDialogType.LATEST_VIEWED_CONTENT, false);
                                    return;
                                }
                                // After the list arrives, a cached item is used directly;
                                // otherwise the background task runs.
                                final MGOnlineContentsListItem loadedItem = MGContentsManager.getOnlineItem(contentId);
                                if (loadedItem != null) {
                                    dismissLoadingContentListProgressDialog();
                                    if (!MGContentsManager.isLicensedOnline(contentId) || finalIsCancelledRental ||
                                            loadedItem.getFreeFlagText() == null || loadedItem.isFree()) {
                                        showLatestViewedContentDialogIfNecessary(loadedItem, finalIsCancelledRental);
                                    } else {
                                        checkLicenseForPpvContent(loadedItem);
                                    }
                                    return;
                                }
                                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        };

                        // Cancelling the loading dialog stops the task, detaches the observer and
                        // ends the step.
                        String text = getString(R.string.MSG_LOADING);
                        showLoadingContentListProgressDialog(text, true,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        asyncTask.cancel(true);
                                        mCmgr.deleteObserver(observer);
                                        mLoadingContentListProgressDialog = null;
                                        MainDialogManager.getInstance().setDialogRequestable(MainDialogType.LATEST_VIEWED_CONTENT, false);
                                    }
                                });
                        // While contents are updating, loading waits for the list; otherwise it
                        // starts at once.
                        if (mCmgr.isUpdatingContents()) {
                            mCmgr.addObserver(observer);
                        } else {
                            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
        );
    }


    /**
     * Fetches PPV rights; the dialog is shown only when the error maps to 0 and the first right is
     * for this content.
     */
    private void checkLicenseForPpvContent(final MGOnlineContentsListItem loadedItem) {
        mPpvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {

            @Override
            public void onPpvRightsReceived(final MGConnectionManager.MGResponse response, final PpvRights[] ppvRights) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MGConnectionManager.mapErrorStringToCode(response.errorCode) == 0 &&
                                ppvRights != null && ppvRights.length > 0 && loadedItem.contentId.equals(ppvRights[0].contentId)) {
                            
                            showLatestViewedContentDialogIfNecessary(loadedItem, false);
                        } else {
                            
                            // Otherwise the step ends, the records are cleared and the downloaded
                            // content is deleted.
                            MainDialogManager.getInstance().setDialogRequestable(MainDialogType.LATEST_VIEWED_CONTENT, false);
                            ViewerUtil.clearLastViewedContentId(mDbmgr);
                            ViewerUtil.clearCanceledPpv(mDbmgr);
                            mCmgr.deleteDownloadContents(loadedItem.contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {

                                @Override
                                public void onDeleted() {
                                    mCmgr.deleteDownloadContents(loadedItem.contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                                        @Override
                                        public void onDeleted() {
                                            
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Bundled items open with the episode viewer starter; others are opened through a
     * com-access-view URI with the content id.
     */
    private void startViewer(MGOnlineContentsListItem loadedItem) {
        if (loadedItem == null) {
            Log.e("PUBLIS", "MainActivity::startViewer() item is null.");
            return;
        }

        if(loadedItem.bundled) {
            mEpisodeViewerStarter.start(mDbmgr, mCmgr, mSyncManager, mFlmgr, mDlsmgr, mDlmgr, loadedItem, -1, null);
        } else {
            String uri = "com-access-view:///" + loadedItem.contentId;
            ExtensionSchemeUtils.canHandleUri(this, uri);
        }
    }

    private ProgressDialog mLoadingContentListProgressDialog = null;


    /**
     * Any open loading dialog is closed first, so only one is kept.
     */
    private void showLoadingContentListProgressDialog(final String text,
                                                      final boolean isCancelable,
                                                      final DialogInterface.OnCancelListener listener)
    {
        dismissLoadingContentListProgressDialog();

        mLoadingContentListProgressDialog =
                MGDialogManager.createCancelableProgressDialog(
                        this,
                        text,
                        isCancelable,
                        listener
                );
        mLoadingContentListProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingContentListProgressDialog.show();
    }

    /**
     * Closes and drops the loading dialog.
     */
    private void dismissLoadingContentListProgressDialog() {
        if (mLoadingContentListProgressDialog == null) {
            return;
        }
        mLoadingContentListProgressDialog.dismiss();
        mLoadingContentListProgressDialog = null;
    }

    /**
     * Runs the Play version check.
     */
    private void checkGooglePlayVersionAndShowNeedToUpdateIfNecessary() {
        ExternalAppUtils.checkGooglePlayVersion(this);
    }

    /**
     * Queues the RSS notification dialog, and the step ends when the dialog is dismissed.
     */
    private void requestShowRssNotificationDialog() {
        final MainDialogManager dmgr = MainDialogManager.getInstance();

        dmgr.requestShowDialog(MainDialogType.RSS_NOTIFICATION, new MainDialogManager.ShowDialogInterface() {
            @Override
            public final void onShow() {
                final Runnable onDismissed = new Runnable() {
                    @Override
                    public void run() {

                        dmgr.setDialogRequestable(MainDialogType.RSS_NOTIFICATION, false);
                    }
                };

                mRssNotification.showNotification(MainActivity.this, onDismissed);
            }
        });
    }

    /**
     * Queues the RSS coin notification; after it closes, the coin balance and badge refresh.
     */
    private void requestShowRssGetCoinNotificationDialog() {
        final MainDialogManager dmgr = MainDialogManager.getInstance();

        dmgr.requestShowDialog(MainDialogType.RSS_GET_COIN_NOTIFICATION, new MainDialogManager.ShowDialogInterface() {
            @Override
            public final void onShow() {
                final Runnable onDismissed = new Runnable() {
                    @Override
                    public void run() {

                        dmgr.setDialogRequestable(MainDialogType.RSS_GET_COIN_NOTIFICATION, false);

                        setCoinBalanceValueText(false);

                        updateUnreadMessageNumber();
                    }
                };

                mRssNotification.showCoinBonus(MainActivity.this, onDismissed);
            }
        });
    }

    /**
     * Sets the header logo from the stored work token; every branch, including null and unknown
     * tokens, sets the same drawable, and only the logging differs.
     */
    private void changeSelectedLogoForNavigationBar() {
        if(mMainView == null) {
            Log.e("PUBLIS", "MainActivity::changeSelectedLogoForNavigationBar() mMainView is null.");
            return;
        }

        ImageView navigationLogo = (ImageView)mMainView.findViewById(R.id.main_title);
        String wordIdToken = mDbmgr.getDailyEpisodeWorkIdToken();
        if(wordIdToken == null) {
            Log.e("PUBLIS", "MainActivity::changeSelectedLogoForNavigationBar() work id is null.");
            navigationLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_naruto));
            return;
        }

        if(wordIdToken.equals(MAINICHI_IBARANOKANMURI_COLOR) || wordIdToken.equals(MAINICHI_IBARANOKANMURI_MONO)) {
            navigationLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_naruto));
        } else if(wordIdToken.equals(MAINICHI_TORATOOOKAMI_COLOR) || wordIdToken.equals(MAINICHI_TORATOOOKAMI_MONO)) {
            navigationLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_naruto));
        } else if(wordIdToken.equals(MAINICHI_CATSTREET_COLOR) || wordIdToken.equals(MAINICHI_CATSTREET_MONO)) {
            navigationLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_naruto));
        } else if(wordIdToken.equals(MAINICHI_MATSURISPECIAL_COLOR) || wordIdToken.equals(MAINICHI_MATSURISPECIAL_MONO)) {
            navigationLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_naruto));
        } else if(wordIdToken.equals(MAINICHI_HANAYORIDANGO_COLOR) || wordIdToken.equals(MAINICHI_HANAYORIDANGO_MONO)) {
            navigationLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_naruto));
        } else if(wordIdToken.equals(MAINICHI_HANANOCHIHARE_COLOR) || wordIdToken.equals(MAINICHI_HANANOCHIHARE_MONO)){
            navigationLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_naruto));
        } else {
            Log.w("PUBLIS", "MainActivity::changeSelectedLogoForNavigationBar() work id is unknown.");
            navigationLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_naruto));
        }
    }

    /**
     * Storage error or finish requests show the unmounted message and finish; setting requests or
     * a bad removal open the download-target settings.
     */
    final class CustomReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR") ||
                    intent.getAction().equals("com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST")) {
                doUnmountedEvent();
            } else if (intent.getAction().equals("com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST") ||
                    intent.getAction().equals("com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_BAD_REMOVAL")) {
                showSettingDownloadTarget(context);
            }
        }
    }

    private BroadcastReceiver mUnmountedReceiver;


    /**
     * Starts the episode viewer for the item with -1 and the given content id.
     */
    public void requestStartViewer(MGOnlineContentsListItem loadedItem, String contentId) {
        mEpisodeViewerStarter.start(
                mDbmgr,
                mCmgr,
                mSyncManager,
                mFlmgr,
                mDlsmgr,
                mDlmgr,
                loadedItem,
                -1,
                contentId
        );
    }

    /**
     * From API 21, the status bar is drawn in the app's colour.
     */
    private void setColorStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        }
    }

    /**
     * Requests the coin balance, and the result arrives through mGetCoinInfoListener; both values
     * of fromServer lead to the same getCoinInfo call.
     */
    private void setCoinBalanceValueText(boolean fromServer) {
        if (mCoinBalanceValue == null) {
            return;
        }
        // Without a coin manager, the default text is shown in the normal size.
        if (mCoinManager == null) {
            Log.e("PUBLIS", "MainActivity::CoinManager is null.");
            mCoinBalanceValue
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimension(R.dimen.top_coin_balance_text_size));
            mCoinBalanceValue.setText(R.string.toppage_default_coin_value);
            return;
        }
        if (fromServer) {
            mCoinManager.getCoinInfo(mGetCoinInfoListener);
        } else {
            mCoinManager.getCoinInfo(mGetCoinInfoListener);
        }
    }

    /**
     * Only when the pager's first child is the store top page is its meter updated; negative
     * counts are ignored.
     */
    private void updateChakra(int extraCoin) {
        if(mLoopViewPager != null && mLoopViewPager.getChildAt(0) != null
                && mLoopViewPager.getChildAt(0) instanceof StoreTopView) {
            StoreTopView topView = (StoreTopView)mLoopViewPager.getChildAt(0);
            if(topView.chakraMeterView != null && extraCoin >= 0) {
                topView.chakraMeterView.setChakraMeterRight(extraCoin);
            }
        }
    }


    /**
     * Returns one of two fixed tokens, depending on whether the store top page is the first pager
     * child without its top child attached.
     */
    public String getWorkIdToken() {
        if(mLoopViewPager != null && mLoopViewPager.getChildAt(0) != null
                && mLoopViewPager.getChildAt(0) instanceof StoreTopView
                && !((StoreTopView)mLoopViewPager.getChildAt(0)).isTopChildAttached()) {
            return "WORK_0000000000000225";
        } else {
            return "NARUTO_V2_COLOR";
        }
    }

    /**
     * Reloads the store top page's content with null.
     */
    private void updateXml() {
        if(mLoopViewPager != null && mLoopViewPager.getChildAt(0) != null
                && mLoopViewPager.getChildAt(0) instanceof StoreTopView) {
            StoreTopView topView = (StoreTopView)mLoopViewPager.getChildAt(0);
            topView.loadContent((String) null);
        }
    }
}
