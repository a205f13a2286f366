/*
 * Wires the Mintegral rewarded-video SDK into the interstitial mediation flow: a static init step
 * validates the OS version and manifest, reads the app ID and API key from the spot parameters,
 * and sets the shared init status. Then fetch checks that the SDK classes are present, runs the
 * SDK's own one-time setup on a background thread, and calls load. load starts the handler's load
 * and a polling thread that waits for the video to be ready. The listener callbacks and the poller
 * both report the load result, but markLoadReported lets only the first one report. show plays a
 * ready video, and the listener passes start, finish, reward and close events back to the base
 * adapter.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.jalreza.common.AdstirErrorNumber;
import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;

import java.util.ArrayList;
import java.util.Map;

public class Mobvista extends AdapterBase {
    protected static final String NAME = "Mobvista";
    private final static String REWARDED_VIDEO_CALLBACK_URL = "https://vr.reward-host.example/video/reward/callback/mobvista_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
    private static final String adUnitIdParamStr = "adUnitID";
    /**
     * Static and shared by every instance; init replaces it with an empty array on unsupported
     * Android versions, so getAllowedTypes then offers no ad types.
     */
    private static String[] allowedTypes = {"vrm", "instl"};
    private static boolean isMobvistaInited = false;
    /**
     * 0 means init has not run, 1 means init was accepted (setInitExec), and 2 means
     * setInitAlready was called; fetch refuses to work only while it is 0.
     */
    private static int initStatus = 0;
    private static String AppId;
    private static String apiKey;
    private int spot_no;
    private MTGRewardVideoHandler mMvRewardVideoHandler;
    /**
     * Written by the listener callbacks and the polling thread, which run on different threads, so
     * it is volatile and changed only through markLoadReported, except for the reset in load.
     */
    private volatile boolean isLoadReported = false;
    /**
     * Together with THREAD_SLEEP_TIME this gives the poller a budget of 15 checks one second
     * apart, so about 15 seconds before it reports a timeout.
     */
    private final int MAX_CHECK_COUNT = 15;
    private final int THREAD_SLEEP_TIME = 1 * 1000;

    @Override
    public void resume(Activity activity) {

    }

    @Override
    public void pause() {

    }

    @Override
    protected String[] getAllowedTypes() {
        return allowedTypes;
    }

    public static int getInitStatus(){
        return initStatus;
    }

    /**
     * Creates the handler only once per adapter. Later calls reuse it even if a different ad unit
     * ID is passed, until destroy sets it back to null.
     */
    private MTGRewardVideoHandler getMvRewardVideoHandler(Activity activity, String adUnitId) {
        if (mMvRewardVideoHandler == null) {
            mMvRewardVideoHandler = new MTGRewardVideoHandler(activity, adUnitId);
        }
        return mMvRewardVideoHandler;
    }
    @Override
    protected String getRewardedVideoCallbackUrl() {
        // A system property of the host's own name points the callback elsewhere (host[:port]); "sh_naruto.scheme" sets
        // the scheme.
        return REWARDED_VIDEO_CALLBACK_URL.replace("https://vr.reward-host.example", System.getProperty("sh_naruto.scheme", "https") + "://" + System.getProperty("vr.reward-host.example", "vr.reward-host.example"));
    }

    /**
     * Returns "" when the key is absent. If the key is present but maps to null, it returns null,
     * which is why load checks for both.
     */
    private String getadUnitId() {
        Map<String, String> parameters = getParameters();
        if (!parameters.containsKey(adUnitIdParamStr)) {
            return "";
        }
        return parameters.get(adUnitIdParamStr);
    }

    @Override
    protected String getSdkKey() {
        return getadUnitId();
    }

    /**
     * Runs once for all configs before any fetch. On success it only sets initStatus to 1; the SDK
     * itself is set up later, inside fetch.
     */
    public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
        // The Spot requires Android 4.1 or higher and is not supported on Android 9 or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            allowedTypes = new String[] {};
            return;
        }

        Context context = activity.getApplicationContext();

        if (!AndroidManifest.hasActivities(context, "com.mintegral.msdk.activity.MTGCommonActivity") ||
                !AndroidManifest.hasActivities(context, "com.mintegral.msdk.reward.player.MTGRewardVideoActivity")) {
            Log.e("There has no definition of the Mobvista's activities in AndroidManifest.xml. Please check the manual.");
            return;
        }
        ArrayList<AdstirInterstitialConfig> myConfigs = getAvailableConfigs(configs, NAME, allowedTypes);
        // Do not initialize in case there are not avaialable config.
        if (myConfigs.size() == 0) {
            Log.d("Skipping initialization of " + NAME);
            return;
        }
        try {
            // Scans every config and spot whose class name is "Mobvista". Each spot overwrites
            // AppId and apiKey, so the last such spot decides the credentials used by the SDK
            // setup in fetch.
            for (AdstirInterstitialConfig config : configs) {
                if (config.getClassName().equals("Mobvista")) {
                    for (AdstirInterstitialSpot spot : config.getSpots()) {
                        AdstirInterstitialParam param = spot.getParam();
                        param.getParameter(adUnitIdParamStr);
                        AppId = param.getParameter("appID");
                        apiKey = param.getParameter("apiKey");
                    }
                }
            }
            // A repeated init call after status 1 or 2 returns here and leaves the credentials
            // just read in place.
            if (getInitStatus() == 1 || getInitStatus() == 2){
                Log.d("Skipping initialization of " + NAME);
                Log.d("initialization status is " + getInitStatus());
                return;
            }
        } catch (Exception e){
            Log.e(e);
        }

        // This line is also reached after an exception has been caught and logged above, so
        // initStatus still becomes 1 in that case.
        Log.d("Initialization of " + NAME + " is successful");
        setInitExec();

    }
    static public void setInitExec(){
        // mobvista をすでに初期化処理を開始済みかのフラグを初期化
        initStatus = 1;
    }
    static public void setInitAlready(){
        // mobvista の初期化処理が終了済みフラグ
        initStatus = 2;
    }

    @Override
    public void destroy() {
        mMvRewardVideoHandler = null;
        rewardVideoListener = null;
    }

    @Override
    public void fetch(final int spot_no) {
        // Guards against fetch being called before init has set a nonzero status.
        if (getInitStatus() == 0){
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.DidNotInitialize));
            return;
        }

        // Probes for the SDK classes the video player needs, so that a missing library becomes an
        // Internal failure here rather than a crash during load or show.
        try {
            Class.forName("com.mintegral.msdk.reward.player.MTGRewardVideoActivity");
            Class.forName("com.mintegral.msdk.mtgjscommon.windvane.WindVaneWebView");
            Class.forName("com.mintegral.msdk.widget.MTGImageView");
            Class.forName("com.mintegral.msdk.playercommon.PlayerView");
            Class.forName("com.mintegral.msdk.videocommon.download.NetStateOnReceive");
            Class.forName("com.mintegral.msdk.video.module.MintegralVideoView");

        }catch (ClassNotFoundException cle){
            Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
            return;
        }catch (NoClassDefFoundError noe){
            Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
            return;
        }
        catch (Throwable e){
            Log.e(e);
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
            return ;
        }
        // Stored in the instance because load, the poller, the listener and show all report
        // against this number, not their own argument.
        this.spot_no = spot_no;

        if (!isMobvistaInited){

            // The SDK setup runs on a new thread that has its own Looper. The class lock, together
            // with the second check of isMobvistaInited inside it, makes sure that concurrent
            // fetches call sdk.init only once per process.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Looper.prepare();
                        synchronized (Mobvista.class) {
                            if (!isMobvistaInited) {
                                MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                                Map<String, String> map_sdk = sdk.getMTGConfigurationMap(AppId, apiKey);
                                sdk.init(map_sdk, activity);
                                isMobvistaInited = true;
                            }
                        }
                        load();
                        // Keeps this thread's message loop running after load returns, for the SDK
                        // work started on it; loop blocks until the Looper is quit.
                        Looper.loop();
                    }catch (NoClassDefFoundError noe){
                        Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
                        onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
                    }
                }
            }).start();
        }else{
            load();
        }
    }

    /**
     * Synchronized test-and-set: the first caller after a reset gets true and may report load or
     * failure; every later caller gets false. This stops onLoad and onFailed from both firing for
     * one load.
     */
    private synchronized boolean markLoadReported() {
        if (isLoadReported) {
            return false;
        }
        isLoadReported = true;
        return true;
    }

    private void load(){
        if (getadUnitId() == null || getadUnitId().isEmpty()){
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
            return ;
        }
        try{
            mMvRewardVideoHandler = getMvRewardVideoHandler(activity, getadUnitId());
            // The reset must come before load() so that callbacks from this load can report. It
            // must also come before the poller starts, or the poller could see a stale true and
            // stay silent.
            isLoadReported = false;
            mMvRewardVideoHandler.setRewardVideoListener(rewardVideoListener);
            mMvRewardVideoHandler.load();
        }catch (NoClassDefFoundError noe){
            Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
            return ;
        } catch (Throwable e){
            Log.e(e);
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
            return ;
        }

        // This poller backs up the listener. If the load callback never arrives, isReady is
        // checked once a second; a null handler means destroy ran, and then the poller exits
        // without reporting anything.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                int count = 0;
                // Poll until the video is ready or the check count runs out
                while (count < MAX_CHECK_COUNT) {
                    MTGRewardVideoHandler handler = mMvRewardVideoHandler;
                    if (handler == null) {
                        return;
                    }
                    if (handler.isReady()) {
                        if (markLoadReported()) {
                            onLoad(spot_no);
                        }
                        return;
                    } else{
                        count++;
                        try {
                            Thread.sleep(THREAD_SLEEP_TIME);
                            continue;
                        } catch (NullPointerException npe){
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupted sleep still counts as a check, because count was
                            // already incremented, so interrupts cannot extend the 15-check
                            // budget.
                            continue;
                        } catch (Throwable e){
                            Log.e(e);
                        }
                        // Reached only when the sleep throws something other than an interrupt;
                        // this reports Internal and breaks, and the timeout report below then
                        // finds the flag already set.
                        if (markLoadReported()) {
                            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
                        }
                        break;
                    }
                }
                // Reached after all 15 checks fail, so roughly 15 seconds with no ready video
                // reports Timeout, unless a listener callback has already reported.
                if (markLoadReported()) {
                    onFailed(spot_no, getErrorCode(AdstirErrorNumber.Timeout));
                }
                Looper.myLooper().quit();
            }
        }).start();
    }

    @Override
    public boolean show(int spot_no) {
        String adUnitId = getadUnitId();
        boolean isReady;
        try{
            // If fetch never created a handler, this throws, the Throwable catch takes it, and
            // show ends with FailedToPlayback below.
            isReady = mMvRewardVideoHandler.isReady();
            if(!isReady){
                onStartFailed(this.spot_no, getErrorCode(AdstirErrorNumber.FailedToPlayback));
                return false;
            }
            mMvRewardVideoHandler.show(adUnitId);
            return true;
        }catch (NoClassDefFoundError noe){
            Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
        } catch (Throwable e){
            Log.e(e);
        }
        onStartFailed(this.spot_no, getErrorCode(AdstirErrorNumber.FailedToPlayback));
        return false;
    }

    private RewardVideoListener rewardVideoListener = new RewardVideoListener() {
        @Override
        public void onVideoLoadSuccess(String placementId) {
            if (markLoadReported()) {
                onLoad(spot_no);
            }
        }

        @Override
        public void onVideoLoadFail(String arg) {
            // A load failure from the SDK is reported as NoFill. A ready video seen by the poller
            // first would already have reported onLoad, and then this report is skipped.
            if (markLoadReported()) {
                onFailed(spot_no, getErrorCode(AdstirErrorNumber.NoFill));
            }
        }

        @Override
        public void onAdShow() {
            onStart();
        }

        // The order of events is finished with status SHOWN, then either the reward callback
        // thread plus onReward (for a complete view) or onRewardCanceled, and close last.
        @Override
        public void onAdClose(boolean isCompleteView, String RewardName, float RewardAmount) {
            AdstirVideoRewardResult result = new AdstirVideoRewardResult();
            result.setStatus(AdstirVideoRewardResult.Status.SHOWN);
            onFinished(result);
            if (isCompleteView){
                getRewardCallbackThread().start();
                onReward();
            }else{
                onRewardCanceled();
            }
            onClose();
        }

        @Override
        public void onShowFail(String s) {
            onStartFailed(spot_no, getErrorCode(AdstirErrorNumber.FailedToPlayback));
        }

        @Override
        public void onVideoAdClicked(String arg) {
        }

        @Override
        public void onVideoComplete(String arg) {

        }

        @Override
        public void onEndcardShow(String s) {

        }

        @Override
        public void onLoadSuccess(String s) {

        }
    };
}
