/*
 * Adapts Nend's video ad SDK to the AdapterBase lifecycle for the "instl" and "vrm" types. The
 * static init only marks the adapter as initializing, and only when some config could use it.
 * fetch checks the API level, the required manifest activities and free space off the main thread,
 * then load reads spotID and apiKey from the remote parameters, creates or reuses the SDK object
 * for the current type and starts loading. One of two listener objects forwards load, failure,
 * start, reward and close events to the base class. A background watcher reports a load if the
 * SDK's isLoaded turns true with no callback, or a timeout after about fifteen seconds of polling.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.jalreza.common.AdstirErrorCode;
import com.jalreza.common.AdstirErrorNumber;
import com.jalreza.common.AndroidManifest;
import com.jalreza.common.StringUtil;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialErrorCode;
import com.jalreza.videoreward.AdstirVideoRewardErrorCode;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.util.ArrayList;
import java.util.Map;

import net.nend.android.NendAdInterstitialVideo;
import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdVideo;
import net.nend.android.NendAdVideoListener;

// Nend SDKにより広告表示
public class Nend extends AdapterBase {
    // アダプターの名前
    private static final String NAME = "Nend";
    
    // 許可されているtypeの文字列配列
    private static String[] allowedTypes = {"instl", "vrm"};

    // この広告アダプターがアプリに含まれているかどうかのフラグ
    private static boolean isAllowed = true;

    // 初期化の状態フラグ
    private static int initStatus = 0; // 0: Init前, 1: Init中, 2: Init済
    
    // 動画報酬のコールバックURI
    private static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.mediation.example/video/reward/callback/nend_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
    
    // リモート設定で使う
    private static final String apiKeyParamStr = "apiKey";
    private static final String spotIDParamStr = "spotID";
    
    /**
     * Created by load on the first "vrm" fetch and reused by later loads until destroy releases it
     * and sets it to null.
     */
    private NendAdRewardedVideo mNendAdRewardedVideo;
    private NendAdInterstitialVideo mNendAdInterstitialVideo;
    /**
     * Set by fetch and read by load and both listeners when they report, so a later fetch changes
     * the spot number that later callbacks report.
     */
    private int spot_no;
    // リスナーからロード結果が通知されたかどうか
    private volatile boolean loadReported = false;

    //エラー判定のループ用
    private final int MAX_CHECK_COUNT = 15;
    /**
     * With MAX_CHECK_COUNT at 15, the load watcher polls up to 15 times with a 1000 ms sleep after
     * each pass, about 15 seconds in all, before it considers a timeout.
     */
    private final int THREAD_SLEEP_TIME = 1000;
    
    // 報酬型動画広告のリスナー
    private NendAdRewardedListener rewardedListener = new NendAdRewardedListener() {
        
        // Cleared on each successful load and set by onRewarded, so onCompleted can tell whether
        // the ad loaded last was rewarded.
        private boolean get_reward = false;
        
        @Override
        public void onLoaded(NendAdVideo nendAdVideo) {
            // Set before forwarding, so the watcher thread started by load stops at its next check
            // instead of polling on to a timeout.
            loadReported = true;
            Nend.this.onLoad(spot_no);
            get_reward = false;
        }
 
        @Override
        public void onFailedToLoad(NendAdVideo nendAdVideo, int errorCode) {
            loadReported = true;
            // Converts Nend's numeric code into the framework's error type for this adapter's
            // type; the message is only logged at debug level before the failure is reported.
            AdstirErrorCode adstirErrorCode = getAdstirErrorCode(errorCode);
            com.jalreza.common.Log.d(adstirErrorCode.getMessage());
            Nend.this.onFailed(spot_no, adstirErrorCode);
        }
        

        @Override
        public void onFailedToPlay(NendAdVideo nendAdVideo) {
            // A playback failure is always reported as a start failure with FailedToPlayback,
            // whatever the SDK's reason.
            Nend.this.onStartFailed(spot_no, getErrorCode(AdstirErrorNumber.FailedToPlayback));
        }
 
        @Override
        public void onShown(NendAdVideo nendAdVideo) {
            // For the rewarded type the start is signalled when the ad is shown; the interstitial
            // listener signals it from onStarted instead.
            Nend.this.onStart();
        }
 
        @Override
        public void onClosed(NendAdVideo nendAdVideo) {
            Nend.this.onClose();
        }
        
        @Override
        public void onInformationClicked(NendAdVideo nendAdVideo) {
 
        }
 
        @Override
        public void onAdClicked(NendAdVideo nendAdVideo) {
 
        }
 
        @Override
        public void onStarted(NendAdVideo nendAdVideo) {
 
        }
 
        @Override
        public void onStopped(NendAdVideo nendAdVideo) {
 
        }
 
        @Override
        public void onCompleted(NendAdVideo nendAdVideo) {
 
            // 報酬を受け取っていない場合は報酬をキャンセルする
            if(!get_reward) {
                Nend.this.onRewardCanceled();
            }
        	// The finished event goes out whether or not a reward was granted, after any cancel
        	// notice sent just above.
        	Nend.this.onFinished(new AdstirVideoRewardResult());
        }
        
 
        @Override
        public void onRewarded(NendAdVideo nendAdVideo, NendAdRewardItem nendAdRewardItem) {
            // The reward callback thread starts before onReward reaches the base class and before
            // get_reward is set, so a later onCompleted sees the reward as granted.
            Thread rewardApi = Nend.this.getRewardCallbackThread(); // 報酬コールバック用のスレッドを使う。
            rewardApi.start();
            Nend.this.onReward();
            get_reward = true;
        }
    };
    
    // 動画広告のリスナー
    private NendAdVideoListener interstitialListener = new NendAdVideoListener() {
 
        @Override
        public void onLoaded(NendAdVideo nendAdVideo) {
            loadReported = true;
            Nend.this.onLoad(spot_no);
        }
 
        @Override
        public void onFailedToLoad(NendAdVideo nendAdVideo, int errorCode) {
            loadReported = true;
            AdstirErrorCode adstirErrorCode = getAdstirErrorCode(errorCode);
            com.jalreza.common.Log.d(adstirErrorCode.getMessage());
            Nend.this.onFailed(spot_no, adstirErrorCode);
        }
         
        @Override
        public void onFailedToPlay(NendAdVideo nendAdVideo) {
            Nend.this.onStartFailed(spot_no, getErrorCode(AdstirErrorNumber.FailedToPlayback));
        }
 
        @Override
        public void onShown(NendAdVideo nendAdVideo) {
             
        }
 
        @Override
        public void onClosed(NendAdVideo nendAdVideo) {
            // For the interstitial type the finished event, with an empty result, is sent on close
            // and before the close event; there is no reward or cancel step.
            Nend.this.onFinished(new AdstirVideoRewardResult());
            Nend.this.onClose();
        }
        
        @Override
        public void onInformationClicked(NendAdVideo nendAdVideo) {
 
        }
 
        @Override
        public void onAdClicked(NendAdVideo nendAdVideo) {
 
        }
 
        @Override
        public void onStarted(NendAdVideo nendAdVideo) {
            Nend.this.onStart();
        }
 
        @Override
        public void onStopped(NendAdVideo nendAdVideo) {
 
        }
 
        @Override
        public void onCompleted(NendAdVideo nendAdVideo) {
             
        }
    };
    
    // エラーコードをAdstirのエラーコードに変換
    private AdstirErrorCode getAdstirErrorCode(final int code) {
        // Each code starts as UnKnown with a generic message and only some cases change the error
        // number, so 400 and 603 keep UnKnown but get their own message.
        AdstirErrorNumber error_number = AdstirErrorNumber.UnKnown;
        String message = "Unknown Error";
        switch (code) {
            case 204:
                message = "no ads found";
                error_number = AdstirErrorNumber.NoFill;
                break;
            case 400:
                message = "Illegal Request";
                break;
            case 601:
                message = "Ads Download failure";
                error_number = AdstirErrorNumber.NoFill;
                break;
            case 600:
                message = "Nend Inner SDK Error";
                error_number = AdstirErrorNumber.Internal;
                break;
            case 603:
                message = "Invalid Network";
                break;
            default:
                // Example: code 503 matches no case and falls in 500 to 599, giving "Server Error"
                // with Internal; code 700 stays "Unknown Error" with UnKnown.
                if(500 <= code && code <=599) {
                    //500番代は全てサーバーエラー
                    message = "Server Error";
                    error_number = AdstirErrorNumber.Internal;
                }
        }

        // Copied into final locals so the anonymous AdstirErrorCode classes below can capture
        // them.
        final AdstirErrorNumber errorNumber = error_number;
        final String errorMessage = message;
        // The adapter type picks the numbering: "instl" resolves the number by name through
        // AdstirInterstitialErrorCode, any other type through AdstirVideoRewardErrorCode, and the
        // lookup happens each time getIntCode is called.
        if(getType().equals("instl")) {
            return new AdstirErrorCode() {
                @Override
                public String getMessage() {
                    return errorMessage;
                }

                @Override
                public int getIntCode() {
                    return AdstirInterstitialErrorCode.valueOf(errorNumber.toString()).getIntCode();
                }
            };
        } else {
            return new AdstirErrorCode() {
                @Override
                public String getMessage() {
                    return errorMessage;
                }

                @Override
                public int getIntCode() {
                    return AdstirVideoRewardErrorCode.valueOf(errorNumber.toString()).getIntCode();
                }
            };
        }
    }
        
    // リモート設定からapiKeyを取得
    private String getApiKey() {
        Map<String, String> params = getParameters();
        // Returns an empty string rather than null when the key is absent; load checks both values
        // with StringUtil.isEmpty before using them.
        if (!params.containsKey(apiKeyParamStr)) {
            return "";
        }
        return params.get(apiKeyParamStr);
    }
    
    // 初期化の状態を取得
    public static int getInitStatus() {
        return initStatus;
    }
    
    // リモート設定からspotIDを取得
    private String getSpotId() {
        Map<String, String> params = getParameters();
        if (!params.containsKey(spotIDParamStr)) {
            return "";
        }
        return params.get(spotIDParamStr);
    }
    
    //広告アダプターの初期化
    public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
        // Below API level 14 the allowed type list is emptied and init returns; fetch and show
        // apply the same level check on their own.
        if(Build.VERSION.SDK_INT < 14) {
            allowedTypes = new String[0];
            return;
        }

        //現在のアダプターを使う可能性があるconfigを抽出
        ArrayList<AdstirInterstitialConfig> avairableConfigs = getAvailableConfigs(configs, NAME, allowedTypes);

        if(avairableConfigs.size() == 0 ) {
            // 現在のアダプターを使う可能性のあるconfigがない場合、初期化を行わない
            com.jalreza.common.Log.d("Skipping initialization of " + NAME);
            return;
        } else if (getInitStatus() == 1 || getInitStatus() == 2 ){
            // init開始済み、完了済みの場合には初期化しない
            com.jalreza.common.Log.d("Skipping initialization of " + NAME);
            com.jalreza.common.Log.d("initialization status is " + getInitStatus());
            return;
        }

        // init開始のステータスをセット
        setInitExec();

        // init only sets status 1 and makes no SDK call; status 2 is set only by setInitAlready,
        // and a later init while the status is 1 or 2 returns early.
        com.jalreza.common.Log.d("Initialization of Nend is " + "successful");
    }
    
    // この広告アダプターがアプリに含まれているかどうかを返す
    public static boolean isAllowedAdapter() {
        return isAllowed;
    }
    
    private void load() {         
        final String spotId = getSpotId();
        final String apiKey = getApiKey();

        // Both remote parameters are required, and a spotID that is not an integer is rejected the
        // same way: "12a" makes Integer.valueOf throw and reports InvalidSpot.
        if(StringUtil.isEmpty(spotId) || StringUtil.isEmpty(apiKey)) {
            Nend.this.onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
            return;
        }
        int applyId;
        try {
            applyId = Integer.valueOf(spotId);
        } catch (NumberFormatException e) {
            Nend.this.onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
            return;
        }
        
        // Cleared before the load starts, so only a callback for this load, not an earlier one,
        // stops the watcher.
        loadReported = false;
        try {
            if(getType().equals("vrm")) {
                // The SDK object and its listener are built once per adapter instance and reused
                // on reload, so a changed spotID or apiKey takes effect only after destroy has
                // released the object.
                if (mNendAdRewardedVideo == null) {
                    mNendAdRewardedVideo = new NendAdRewardedVideo(activity, applyId, apiKey);
                    mNendAdRewardedVideo.setAdListener(rewardedListener);
                }
                mNendAdRewardedVideo.loadAd();
            } else if(getType().equals("instl")) {
                if (mNendAdInterstitialVideo == null) {
                    mNendAdInterstitialVideo = new NendAdInterstitialVideo(activity, applyId, apiKey);
                    mNendAdInterstitialVideo.setAdListener(interstitialListener);
                }
                mNendAdInterstitialVideo.loadAd();
            } else {
                // A type other than "vrm" or "instl" fails here and no SDK load is started.
                Nend.this.onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
            }

        } catch (Exception e) {
            // Exceptions from building or loading the SDK object are logged and reported as an
            // Internal failure instead of propagating.
            com.jalreza.common.Log.e(e);
            Nend.this.onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is caught before Error so a missing Nend library gets its own
            // log hint; both paths report Internal.
            com.jalreza.common.Log.e("Please check the document for Nend");
            Nend.this.onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
        } catch (Error e) {
            com.jalreza.common.Log.e(e);
            Nend.this.onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
        }
                                            
        /*** エラーが出ない場合を監視する処理 ***/
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < MAX_CHECK_COUNT; i++) {
                    // Each pass first checks whether a listener has already reported, then asks
                    // the SDK whether the ad is loaded, which covers a load that finished without
                    // a callback.
                    if(loadReported) {
                        return;
                    }
                    if(getType().equals("vrm")) {
                        // The field is read into a local once per pass, so if destroy has set it
                        // to null the watcher simply stops.
                        NendAdRewardedVideo rewardedVideo = mNendAdRewardedVideo;
                        if(rewardedVideo == null) {
                            return;
                        }
                        if(rewardedVideo.isLoaded()) {
                            Nend.this.onLoad(spot_no);
                            return;
                        }
                    } else if(getType().equals("instl")) {
                        NendAdInterstitialVideo interstitialVideo = mNendAdInterstitialVideo;
                        if(interstitialVideo == null) {
                            return;
                        }
                        if(interstitialVideo.isLoaded()) {
                            Nend.this.onLoad(spot_no);
                            return;
                        }
                    }

                    //指定の時間待つ
                    try {
                        // An interrupt is only printed and the loop goes on, so the watcher still
                        // makes all 15 checks.
                        Thread.sleep(THREAD_SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                //全ての試行で失敗した場合はタイムアウトにする
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!loadReported) {
                            Nend.this.onFailed(spot_no, getErrorCode(AdstirErrorNumber.Timeout));
                        }
                    }
                });
            }
        }).start();
    }
    
    private void releaseRewardVideoInstance() {
        if (mNendAdRewardedVideo != null) {
            // The field is set to null after releaseAd so the next load builds a new SDK object
            // from the current parameters.
            mNendAdRewardedVideo.releaseAd();
            mNendAdRewardedVideo = null;
        }
    }
    
    private void releaseInterstitialVideoInstance() {
        if (mNendAdInterstitialVideo != null) {
            mNendAdInterstitialVideo.releaseAd();
            mNendAdInterstitialVideo = null;
        }
    }

    // 初期化のステータスを初期化済に変更
    public static void setInitAlready() {
        initStatus = 2;
    }

    // 初期化のステータスを処理中に変更
    public static void setInitExec() {
        initStatus = 1;
    }
    
    // 全般
    @Override
    public void destroy() {
        // Releases the objects of both types, whichever type this adapter has.
        releaseRewardVideoInstance();
        releaseInterstitialVideoInstance();
    }

    @Override
    public void fetch(int spotNo) {
        this.spot_no = spotNo;

        // Devices below API level 14 report NoFill without checking the manifest or loading.
        if(Build.VERSION.SDK_INT < 14) {
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.NoFill));
            return;
        }

        Context context = activity.getApplicationContext();
        // AndroidManifestに定義が存在しない場合エラーとする
        if(!AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.interstitial.NendAdInterstitialActivity")
                || !AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.fullboard.NendAdFullBoardActivity")
                || !AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.video.NendAdInterstitialVideoActivity")
                || !AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.video.NendAdRewardedVideoActivity"))
        {
            com.jalreza.common.Log.e("There has no definition of the Nend's activity in AndroidManifest.xml. Please check the manual.");
            // All four Nend activities must be declared in the manifest; if any one is missing the
            // spot fails with Internal before any SDK object is built.
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
            return;
        }

        // hasFreeSpace runs on a background thread, while onPostExecute, and so load and the
        // creation of the SDK objects, runs on the UI thread.
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... voids) {
                return hasFreeSpace();
            }

            @Override
            protected void onPostExecute(Boolean hasValue) {
                super.onPostExecute(hasValue);

                // A false result fails the spot with Internal and no load is started.
                if(!hasValue) {
                    onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
                    return;
                }

                load();
            }
        }.execute();
    }

    @Override
    protected String[] getAllowedTypes() {
        return allowedTypes;
    }
    
    /**
     * Only the leading scheme and host of the template are replaced; the path and the query with
     * its placeholders are returned unchanged.
     */
    @Override
    protected String getRewardedVideoCallbackUrl() {
        // A system property of the host's own name points the callback elsewhere (host[:port]); "sh_naruto.scheme" sets
        // the scheme.
        return REWARDED_VIDEO_CALLBACK_URL.replace("https://vr.mediation.example", System.getProperty("sh_naruto.scheme", "https") + "://" + System.getProperty("vr.mediation.example", "vr.mediation.example"));
    }
    
    @Override
    protected String getSdkKey() {
        // The SDK key is an empty string; the Nend credentials used by this adapter come from the
        // apiKey and spotID parameters read in load.
        return "";
    }
    
    @Override
    public void pause() {
        
    }
    
    @Override
    public void resume(Activity activity) {
        
    }
    
    @Override
    public boolean show(int spotNo) {

        // The same API level check as in fetch, reported as NoFill with the spotNo passed in
        // rather than the stored spot_no.
        if(Build.VERSION.SDK_INT < 14) {
            onFailed(spotNo, getErrorCode(AdstirErrorNumber.NoFill));
            return false;
        }

        try {
            // Any type other than "vrm" is treated as the interstitial type here, unlike load,
            // which rejects types it does not know.
            if(getType().equals("vrm")) {
                if (mNendAdRewardedVideo != null && mNendAdRewardedVideo.isLoaded()) {
                	mNendAdRewardedVideo.showAd(activity);
                    return true;
                }
            } else {
                if (mNendAdInterstitialVideo != null && mNendAdInterstitialVideo.isLoaded()) {
                	mNendAdInterstitialVideo.showAd(activity);
                    return true;
                }
            }
        } catch (Exception e) {
            com.jalreza.common.Log.e(e);
        }
        // An ad that is missing, not yet loaded, or whose showAd throws ends here with a
        // FailedToPlayback start failure and a false return.
        onStartFailed(spotNo, getErrorCode(AdstirErrorNumber.FailedToPlayback));
        return false;
    }
}
