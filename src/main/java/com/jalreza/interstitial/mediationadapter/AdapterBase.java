/*
 * Shared base for ad-network adapters. Subclasses supply the allowed spot types, the SDK key, the
 * reward callback URL template and the fetch, show and lifecycle calls. This class keeps the
 * listener, activity, chosen type and server response, and forwards the subclass's events to the
 * listener. A fetch raises a loading flag, and only the first onLoad or onFailed after it reaches
 * the listener. Rewarded-video callbacks are signed and written to a private file as tab-separated
 * retry-count/URL lines, then replayed by hitStoredTrackUrl, which writes failed URLs back with a
 * higher count. Every read-and-rewrite of that file runs under one static lock, and that lock and
 * the advertiser ID are shared by every adapter instance.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.jalreza.common.AdstirErrorCode;
import com.jalreza.common.AdstirErrorNumber;
import com.jalreza.common.Http;
import com.jalreza.common.Network;
import com.jalreza.common.Sha1;
import com.jalreza.common.StringUtil;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.interstitial.AdstirInterstitialErrorCode;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.interstitial.AdstirVideoAds;
import com.jalreza.videoreward.AdstirVideoRewardErrorCode;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class AdapterBase
{
    /**
     * Guards the stored callback file: hitStoredTrackUrl and clearSpecifiedUrl hold it for their
     * whole read-and-rewrite. appendTrackUrl takes no lock itself, so callers such as the reward
     * thread wrap their call in it. Being static, it serializes file access across all adapter
     * instances in the process.
     */
    private static final Object ADSTIR_REWARD_TRACK_URL_FILELOCK = new Object();

    // Reward callbacks go only over this scheme; "sh_naruto.scheme" sets it, as for the hosts (default https).
    private static final String REWARD_CALLBACK_SCHEME = System.getProperty("sh_naruto.scheme", "https");

    /**
     * Private app file holding pending reward callbacks, one per line as "<retry count>\t<url>\n";
     * a new callback enters with count 0.
     */
    protected static final String ADSTIR_REWARD_STORE_URL_FILEMAME = "adstir_reward_store_url.dat";
    public static final int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_UNINITIALIZED = 0;
    public static final int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_EXEC =  1;
    public static final int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_ALREADY =  2;
    public static final int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_ERR =  99;

    /**
     * Static and keyed by an int, so one map is shared by every adapter of every subclass.
     */
    @SuppressLint("UseSparseArrays")
    protected static HashMap<Integer, Boolean> initialized = new HashMap<Integer, Boolean>();

    protected static SparseArray<AdapterBase> instances = new SparseArray<AdapterBase>();
    protected Activity activity;

    protected AdapterListener listener;

    private String type;

    /**
     * Static, so setAdId on any adapter changes what getAdId returns on all of them, including the
     * ID placed in reward callback URLs.
     */
    protected static String adid;

    private Map<String, String> param = null;

    /**
     * Server response whose spot ID, nid, currency and amount go into the reward callback; while
     * it is null no callback is built.
     */
    private AdstirInterstitialDistResponse distResponse;
    /**
     * Set by fetch(Activity, ...) and cleared by the first onLoad or onFailed, so at most one of
     * those reaches the listener per fetch; later load or fail events are dropped until the next
     * fetch.
     */
    private Boolean isLoading = false;

    /**
     * get ad classes
     */
    protected abstract String[] getAllowedTypes();

    protected abstract String getSdkKey();

    /**
     * whether this type can be used
     *
     * @param types
     *            the allowed types by adspot
     * @param className
     *            type to check
     * @return whether can be used
     */
    public static boolean isAllowedType(String[] types, String className) {
        return inArray(types, className);
    }

    private static boolean inArray(String[] array, String query) {
        return Arrays.asList(array).contains(query);
    }

    /**
     * initialize sdk
     */
    public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
        throw new UnsupportedOperationException();

    }

    // フィードバックURLをファイルに追記
    protected static void appendTrackUrl(Context context, String url) {
        FileOutputStream fos = null;
        PrintWriter writer = null;
        try {
            // Text is written as given with no newline added, so callers pass complete lines;
            // MODE_APPEND creates the file if absent and otherwise appends. Errors are swallowed,
            // so a failed append loses the text without notice.
            fos = context.openFileOutput(ADSTIR_REWARD_STORE_URL_FILEMAME, Context.MODE_PRIVATE | Context.MODE_APPEND);
            writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.print(url);
            writer.flush();
        } catch (Exception e) {
        }
        finally {
            try {
                if(fos != null) fos.close();
                if(writer != null) writer.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Both rewrite paths replace the file by deleting it and then appending the kept lines.
     */
    private static void clearStoredTrackUrl(Context context){
        context.deleteFile(ADSTIR_REWARD_STORE_URL_FILEMAME);
    }

    protected static void clearSpecifiedUrl(Context context, String url) {
        synchronized(ADSTIR_REWARD_TRACK_URL_FILELOCK) {
        FileInputStream fis = null;
        try {
            StringBuilder newUrls = new StringBuilder();
            fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String strLine = "";
            while((strLine = reader.readLine()) != null) {
                String[] splited = strLine.split("\t");
                String storedUrl = splited[1];
                int retryCount;
                try {
                    retryCount = Integer.parseInt(splited[0]);
                } catch (NumberFormatException e) {
                    continue;
                }
                // find specified url
                if(storedUrl.equals(url)) {
                    continue;
                }
                if(storedUrl.startsWith(REWARD_CALLBACK_SCHEME)) {
                    newUrls.append(retryCount).append("\t").append(storedUrl).append("\n");
                }
            }
            if(newUrls.length() > 0) {
                synchronized(ADSTIR_REWARD_TRACK_URL_FILELOCK) {
                    clearStoredTrackUrl(context);
                    appendTrackUrl(context, newUrls.toString());
                }
            } else {
                clearStoredTrackUrl(context);
            }
        } catch (Exception e) {
        } finally {
            try {
                if(fis != null) fis.close();
            } catch (Exception e) {
            }
        }
        }
    }

    /**
     * Retries every stored callback once per call. Each line's count is raised by one, and lines
     * past the limit or outside REWARD_CALLBACK_SCHEME are dropped. Only URLs whose request fails
     * are written back with the new count, so successful ones leave the file.
     */
    public static void hitStoredTrackUrl(Context context){
        // Offline, it returns before touching the file, so no counts are raised and nothing is
        // dropped.
        if(!Network.isConnected(context)) {
            return;
        }
        synchronized(ADSTIR_REWARD_TRACK_URL_FILELOCK) {
            FileInputStream fis = null;
            StringBuilder newUrls = new StringBuilder();
            try {
                fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String strLine = "";
                String ua = Http.getUA(context);
                while((strLine = reader.readLine()) != null){
                    String[] splited = strLine.split("\t");
                    String storedUrl = splited[1];
                    int retryCount;
                    try {
                        retryCount = Integer.parseInt(splited[0]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // A line stored with count 0 is tried as 1; one stored with 10 is tried as 11
                    // and, on failure, kept as 11. The next pass makes it 12 and drops it, so each
                    // URL gets at most 11 requests.
                    retryCount++;
                    // skip urls already retried more than 10 times
                    if(retryCount > 11 || !storedUrl.startsWith(REWARD_CALLBACK_SCHEME))
                        continue;

                    // A null result counts as a failure and the line is kept. All requests run
                    // while the lock is held, so other file users wait for the whole pass.
                    if(Http.getHttp(storedUrl, 10, ua) == null) {
                        newUrls.append(retryCount).append("\t").append(storedUrl).append("\n");
                    }
                }
                // After the delete-then-append, the file holds exactly the failed lines, or no
                // file remains when every line succeeded or was dropped.
                if(newUrls.length() > 0) {
                    clearStoredTrackUrl(context);
                    appendTrackUrl(context, newUrls.toString());
                } else {
                    clearStoredTrackUrl(context);
                }
            }
            catch (Exception e) { }
            finally {
                try {
                    if(fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * set ad class type to use
     *
     * @param type
     *            type
     * @return whether type is allowed
     */
    public boolean setType(String type) {
        // A rejected type leaves the previous type in place; getErrorCode needs a type set, since
        // it calls compareTo on it.
        if (inArray(getAllowedTypes(), type)) {
            this.type = type;
            return true;
        }
        return false;
    }

    /**
     * get used ad class type
     *
     * @return used ad class type
     */
    public String getType() {
        return type;
    }

    /**
     * get ad classes to be used
     *
     * @param adspot
     *            adspot configuration obtained from Ad server
     * @param commonClassName
     *            full class name
     * @param allowedTypes
     *            allowd classes
     * @return list of used adspot
     */
    protected static ArrayList<AdstirInterstitialConfig> getAvailableConfigs(
            ArrayList<AdstirInterstitialConfig> adspot,
            String commonClassName, String [] allowedTypes) {
        // search available spot
        ArrayList<AdstirInterstitialSpot> availableSpot = new ArrayList<AdstirInterstitialSpot>();
        // Collects spots of allowed types from every config whose class name matches, so several
        // matching configs merge into one.
        for (AdstirInterstitialConfig pub : adspot) {
            if (pub.getClassName().equals(commonClassName)) {
                // in spot
                for (AdstirInterstitialSpot spot : pub.getSpots()) {
                    if (isAllowedType(allowedTypes,
                            spot.getType())) {
                        // spot found
                        availableSpot.add(spot);
                    }
                }
            }
        }
        ArrayList<AdstirInterstitialConfig> ret = new ArrayList<AdstirInterstitialConfig>();
        // The result is either empty or holds one new config named commonClassName. Example:
        // configs A (spots instl, video) and B (spot instl), both named commonClassName, with
        // allowed types {instl}, give one config holding A's instl spot and then B's.
        if (availableSpot.size() > 0) {
            AdstirInterstitialConfig config = new AdstirInterstitialConfig();
            config.setClassName(commonClassName);
            for (int i = 0; i < availableSpot.size(); i++) {
                config.addSpot(availableSpot.get(i));
            }
            ret.add(config);
        }
        return ret;
    }

    /**
     * get advertiserId
     *
     * @return advertiserId
     */
    public String getAdId()
    {
        return AdapterBase.adid;
    }

    /***
     * set advertiserId
     */
    public void setAdId(String advertiserId)
    {
        AdapterBase.adid = advertiserId;
    }

    /**
     * fetch ad
     */
    public void fetch(final Activity activity, final AdapterListener listener, int tagId)
    {
        // Listener and activity are stored before the subclass fetch runs, since its callbacks and
        // hasFreeSpace use them; isLoading is raised so the coming onLoad or onFailed is
        // delivered.
        this.listener = listener;
        this.activity = activity;
        this.isLoading = true;
        fetch(tagId);
    }

    /**
     * fetch ad for the tag
     */
    public abstract void fetch(int tagId);

    public abstract boolean show(int tagId);

    public abstract void resume(Activity activity);

    public abstract void pause();

    public abstract void destroy();

    /**
     * Clearing the listener first means callbacks raised during or after destroy are dropped.
     */
    public void destoryImple() {
        this.listener = null;
        this.destroy();
    }

    protected void onLoad(int tagId) {
        if (this.listener != null && this.isLoading) {
            this.isLoading = false;
            this.listener.onLoad(tagId);
        }
    }

    /**
     * Unlike onLoad and onFailed, this and the other show-time callbacks ignore isLoading and are
     * forwarded whenever a listener is set.
     */
    protected void onClose() {
        if(this.listener != null) {
            this.listener.onClose();
        }
    }

    protected void onStart() {
        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    protected void onStartFailed(int startFailedType, AdstirErrorCode errorCode) {
        if (this.listener != null) {
            this.listener.onStartFailed(startFailedType, errorCode);
        }
    }

    protected void onFinished(AdstirVideoRewardResult rewardResult) {
        if (this.listener != null) {
            this.listener.onFinished(rewardResult);
        }
    }

    protected void onClicked() {
        if (this.listener != null) {
            this.listener.onClicked();
        }
    }

    protected void onFailed(int tagId, AdstirErrorCode errorCode) {
        if (this.listener != null && this.isLoading) {
            this.isLoading = false;
            this.listener.onFailed(tagId, errorCode);
        }
    }

    protected boolean hasFreeSpace() {
        // Uses the activity stored by fetch, so a fetch must come first; the threshold is one MiB,
        // 1048576 bytes, and exactly that much free space returns false.
        File filesDir = activity.getFilesDir();
        long mb1 = 1024 * 1024;
        return filesDir.getFreeSpace() > mb1;
    }

    protected void onReward() {
        if (this.listener != null) {
            this.listener.onReward();
        }
    }

    protected void onRewardCanceled() {
        if (this.listener != null) {
            this.listener.onRewardCanceled();
        }

    }

    protected AdstirErrorCode getErrorCode(AdstirErrorNumber code) {
        AdstirErrorCode errCode;

        // Type "instl" looks the number up by its string form among the interstitial codes; any
        // other type uses the video reward codes.
        if (0 == getType().compareTo("instl")) {
            errCode = AdstirInterstitialErrorCode.valueOf(code.toString());
        }
        else {
            errCode = AdstirVideoRewardErrorCode.valueOf(code.toString());
        }

        return errCode;
    }

    /**
     * Wraps the caller's message together with the code number of the matching family. The type is
     * read once here, so a later setType doesn't change the family, while the number is looked up
     * anew on each getIntCode call.
     */
    protected AdstirErrorCode getErrorCode(final AdstirErrorNumber code, final String errMessage) {
        AdstirErrorCode instance;

        if (0 == getType().compareTo("instl")) {
            instance = new AdstirErrorCode() {
                @Override
                public String getMessage() {
                    return errMessage;
                }

                @Override
                public int getIntCode() {
                    return AdstirInterstitialErrorCode.valueOf(code.toString()).getIntCode();
                }
            };
        }
        else {
            instance = new AdstirErrorCode() {
                @Override
                public String getMessage() {
                    return errMessage;
                }

                @Override
                public int getIntCode() {
                    return AdstirVideoRewardErrorCode.valueOf(code.toString()).getIntCode();
                }
            };
        }

        return instance;
    }

    public Map<String, String> getParameters() {
        return param;
    }

    public void setParameters(Map<String, String> m) {
        this.param = m;
    }

    public AdstirInterstitialDistResponse getDistResponse() {
        return distResponse;
    }

    public void setDistResponse(AdstirInterstitialDistResponse distResponse) {
        this.distResponse = distResponse;
    }

    protected abstract String getRewardedVideoCallbackUrl();

    /**
     * Returns an unstarted thread for the caller to start; activity must already be set, since run
     * reads its application context.
     */
    protected Thread getRewardCallbackThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Http.getUA(activity.getApplicationContext());

                String uuid = UUID.randomUUID().toString();
                AdstirInterstitialDistResponse response = getDistResponse();
                // Without a server response or a media user ID no callback is built and the thread
                // ends at once.
                if(response != null && !StringUtil.isEmpty(AdstirVideoAds.getMediaUserID())) {
                    try {
                        // The signature covers the values before URL encoding, concatenated in
                        // this order, while the URL below carries the encoded forms.
                        String signature = Sha1.generate(""
                                + response.getSpId()
                                + response.getNid()
                                + uuid
                                + response.getCurrency()
                                + response.getAmount()
                                + AdstirVideoAds.getMediaUserID()
                        );
                        // Arguments go in a fixed order: spot ID, nid, user ID, ad ID, uuid,
                        // currency, amount and signature. The subclass template must take them in
                        // that order. The ad ID is the static one and is not part of the
                        // signature.
                        String url = String.format(
                                Locale.getDefault()
                                , getRewardedVideoCallbackUrl()
                                , response.getSpId()
                                , response.getNid()
                                , URLEncoder.encode(AdstirVideoAds.getMediaUserID(), "UTF-8")
                                , getAdId()
                                , uuid
                                , URLEncoder.encode(response.getCurrency(), "UTF-8")
                                , URLEncoder.encode(response.getAmount(), "UTF-8")
                                , signature
                        );

                        // Stored with count 0 before any request, so the callback survives even if
                        // this thread stops; the first hitStoredTrackUrl pass then sends it.
                        String urls = "0\t" + url + "\n";
                        synchronized(ADSTIR_REWARD_TRACK_URL_FILELOCK) {
                            AdapterBase.appendTrackUrl(activity.getApplicationContext(), urls);
                        }
                        // Ten passes a minute apart, about ten minutes in all. Each pass retries
                        // every stored URL, including ones left by earlier threads, and an
                        // interrupted sleep just starts the next pass sooner.
                        for(int i = 0; i < 10; i++) {
                            AdapterBase.hitStoredTrackUrl(activity.getApplicationContext());
                            try {
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                            }
                        }
                    } catch (final Exception ex) {
                    }
                }
            }
        });
    }
}
