/*
 * Gathers OS, hardware, locale, screen, network, carrier and app details from the platform as
 * strings or small integer codes, and manages the advertising ID. fetchAdvertisingId checks a
 * saved timestamp in the "NorvavexAdsLibrary" preferences. When no time is saved or the timeout
 * has passed, it starts an AdvertisingIdTask, which queries Google Play services off the main
 * thread. Back on the main thread, the task stores the ID Base64-encoded, along with the
 * tracking-limit flag and the fetch time, and then calls back. getIdfa and isIdfaLimited read
 * those stored values back.
 */
package com.norvavex.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.adsdk.web.UserAgentProvider;
import com.adsdk.log.Logger;
import com.adsdk.util.AdHelper;
import com.adsdk.util.PrefsUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;

/**
 * 端末およびアプリケーションの情報を取得します。
 */
public class DeviceInfo {

    /**
     * Refresh interval for the advertising ID, in milliseconds; fetchAdvertisingId sets it back to
     * 60000 on every call before comparing.
     */
    private static int idfaTimeoutMillis = 60000;

    /**
     * Func: OS・端末情報をまとめた文字列を取得します。
     *
     * @return OS・端末情報
     */
    public static String getSystemInfo() {
        // Fields are joined with "/", but no separator follows "Android", so release "13" yields
        // "Android13/brand/model/manufacturer/product/display".
        StringBuilder builder = new StringBuilder();
        builder.append("Android");
        builder.append(Build.VERSION.RELEASE).append("/");
        builder.append(Build.BRAND).append("/");
        builder.append(Build.MODEL).append("/");
        builder.append(Build.MANUFACTURER).append("/");
        builder.append(Build.PRODUCT).append("/");
        builder.append(Build.DISPLAY);
        String info = builder.toString();

        return info;
    }

    /**
     * Func: Osのバージョンを取得します。
     *
     * @return Osのバージョン
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Func: 機種名を取得します。
     *
     * @return 機種名
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Func: 機種メーカー名を取得します。
     *
     * @return 機種メーカー名
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Func: 言語設定を取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return 言語設定
     */
    public static String getLanguage(Context context) {
        if (context == null) {
            return null;
        }

        // Only the language part of the configuration's primary locale is returned, e.g. "ja" for
        // a ja_JP locale.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return language;
    }

    /**
     * Func: 画面のレイアウトサイズを取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return ラージ以上: 5, それ以外: 4, コンテキストなし: 0
     */
    public static int getScreenSizeCategory(Context context) {
        if (context == null) {
            return 0;
        }

        // Masking screenLayout keeps only the size bits; the size constants rise from small to
        // xlarge, so large and xlarge give 5 and small or normal keep 4.
        int sizeCategory = 4;
        Configuration config = context.getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            sizeCategory = 5;
        }

        return sizeCategory;
    }

    /**
     * Func: User-Agentを取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return User-Agent
     */
    public static String getUserAgent(Context context) {
        if (context == null) {
            return "";
        }

        String ua = UserAgentProvider.getUserAgent(context);
        return ua;
    }

    /**
     * Func: ネットワークタイプを取得します。現在、WIFIか携帯電話網のみ判断します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return WIFI: 2, 携帯電話網: 3, その他: 0
     */
    public static int getNetworkType(Context context) {
        // A null result yields 0, and so does any type other than Wi-Fi or mobile, such as
        // ethernet.
        NetworkInfo activeNetworkInfo = AdHelper.getActiveNetworkInfo(context);
        if (activeNetworkInfo == null) {
            return 0;
        }

        int nType = 0;
        int netType = activeNetworkInfo.getType();
        if (netType == ConnectivityManager.TYPE_WIFI) {
            nType = 2;
        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
            nType = 3;
        }

        return nType;
    }

    /**
     * Func: キャリア名を取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return キャリア名
     */
    public static String getCarrierName(Context context) {
        if (context == null) {
            return "";
        }

        TelephonyManager telephonyManager;
        try {
            // Any exception while obtaining the telephony service returns an empty string.
            telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            return "";
        }

        // getSimOperator gives the SIM's MCC and MNC as digits; null becomes "" because a string
        // switch on null would throw.
        String carrier = telephonyManager.getSimOperator();
        if (carrier == null) {
            carrier = "";
        }

        String carrierFiltered = "";
        // The listed codes collapse into one of three carrier labels; any other code, including
        // "", is returned unchanged.
        switch (carrier) {
            case "44010":
                carrierFiltered = "DOCOMO";
                break;
            case "44000":
            case "44020":
            case "44021":
            case "44101":
                carrierFiltered = "SOFTBANK";
                break;
            case "44050":
            case "44051":
            case "44052":
            case "44053":
            case "44054":
            case "44070":
            case "44071":
            case "44072":
            case "44073":
            case "44074":
            case "44075":
            case "44076":
                carrierFiltered = "KDDI";
                break;
            default:
                carrierFiltered = carrier;
                break;
        }

        return carrierFiltered;
    }

    /**
     * Func: アプリケーションのバージョンを取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return アプリケーションのバージョン
     */
    public static String getAppVersionName(Context context) {
        // Stays "" when the lookup fails; a null context throws inside the try and lands in the
        // generic catch, and a package whose versionName is null returns null.
        String version_name = "";
        PackageInfo pi;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            version_name = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }

        return version_name;
    }

    /**
     * Func: アプリケーション名を取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return アプリケーション名
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }

        // The "app_name" string resource is looked up by name in the app's own package; 0 means it
        // does not exist, so "" is returned.
        int resID = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        if (resID != 0) {
            try {
                String appName = context.getResources().getString(resID);
                return appName;
            } catch (Resources.NotFoundException e) {
            }
        }

        return "";
    }

    /**
     * Func: パッケージ名を取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return パッケージ名
     */
    public static String getPackageName(Context context) {
        if (context != null) {
            return context.getPackageName();
        }

        return "";
    }

    /**
     * Func: KindleFireか否かを取得します。
     *
     * @return KindleFire: trueを返却します
     */
    public static boolean isKindleFire() {
        // Both conditions must hold: the exact manufacturer string and either the exact model name
        // or a model starting with "KF"; all comparisons are case-sensitive.
        if ((Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")))) {
            return true;
        }
        return false;
    }

    /**
     * Func: 保存済みの広告IDを取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return 広告ID
     */
    public static String getIdfa(Context context) {
        String idfa = "";

        // The stored value was Base64-encoded by AdvertisingIdTask, so it is decoded here; missing
        // preferences or a missing key give "".
        SharedPreferences settings = PrefsUtil.getPreferences(context, "NorvavexAdsLibrary");
        if (settings == null) {
            return idfa;
        }

        idfa = AdHelper.decodeBase64(settings.getString("idfa", ""));
        return idfa;
    }

    /**
     * Func: 広告トラッキング制限の設定を取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @return idfa_limit
     */
    public static boolean isIdfaLimited(Context context) {
        // Reads the flag written by AdvertisingIdTask alongside the ID.
        boolean b = PrefsUtil.getBoolean(context, "NorvavexAdsLibrary", "idfa_limit");
        return b;
    }

    /**
     * Func: 広告IDを取得します。前回の取得から一定時間が経過していれば再取得します。
     *
     * @param context 必須：アプリケーションのコンテキスト
     * @param callback 必須：コールバック
     */
    public static void fetchAdvertisingId(Context context, AdvertisingIdCallback callback) {
        idfaTimeoutMillis = 60000;
        SharedPreferences settings = PrefsUtil.getPreferences(context, "NorvavexAdsLibrary");
        long nowTimeMillis = new Date().getTime();

        boolean isUpdate = false;
        if (settings != null) {
            // -1 marks that no ID fetch has ever been saved, which forces a refresh.
            long saveTimeMillis = settings.getLong("idfa_time", -1);
            if (saveTimeMillis == -1) {
                isUpdate = true;
            } else {
                // Example: saved at 1,000,000 ms, now 1,059,999 gives 59,999 < 60,000 and no
                // refresh; at 1,060,000 the difference reaches the timeout and a refresh starts.
                if (idfaTimeoutMillis <= nowTimeMillis - saveTimeMillis) {
                    isUpdate = true;
                }
            }
        } else {
            isUpdate = true;
        }

        if (isUpdate) {
            // executeOnExecutor runs the task on the parallel pool from API 11 onward, so other
            // queued tasks do not wait behind the blocking lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AdvertisingIdTask(context, nowTimeMillis, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new AdvertisingIdTask(context, nowTimeMillis, callback).execute();
            }
        } else {
            // settings is non-null here because null forces an update; within the interval the
            // callback gets an empty ID and the stored limit flag.
            callback.onResult("", settings.getBoolean("idfa_limit", false));
        }
    }

    public static String getPlatformName() {
        return "Android";
    }

    public static interface AdvertisingIdCallback {
        public void onResult(String idfa, boolean idfaLimit);
    }

    /**
     * Fields filled in doInBackground are read in onPostExecute; AsyncTask hands results from the
     * worker thread to the main thread in that order.
     */
    static class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {
        Context context;
        AdvertisingIdCallback callback;
        long timeMillis;
        /**
         * Stays null unless the lookup succeeds, and limitAdTracking then stays false.
         */
        String advertisingId = null;
        boolean limitAdTracking;

        AdvertisingIdTask(Context context, long timeMillis, AdvertisingIdCallback callback) {
            this.context = context;
            this.timeMillis = timeMillis;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            AdvertisingIdClient.Info info;

            try {
                // This is a blocking call, so it runs here off the main thread;
                // NoClassDefFoundError is caught separately because an Error is not an Exception,
                // as happens when the Play services classes are absent at runtime.
                info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (NoClassDefFoundError e) {
                Logger.logError();
                return null;
            } catch (Exception e) {
                Logger.logError();
                return null;
            }

            if (info == null) {
                return null;
            }

            advertisingId = info.getId();
            limitAdTracking = info.isLimitAdTrackingEnabled();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a non-empty ID is saved, so after a failure the timestamp is left unchanged and
            // the next fetch retries; NO_WRAP keeps the encoded text free of line breaks.
            if (AdHelper.isNotEmpty(advertisingId)) {
                String sv = new String(Base64.encode(advertisingId.getBytes(), Base64.NO_WRAP));
                PrefsUtil.putString(context, "NorvavexAdsLibrary", "idfa", sv);
                PrefsUtil.putBoolean(context, "NorvavexAdsLibrary", "idfa_limit", limitAdTracking);
                PrefsUtil.putLong(context, "NorvavexAdsLibrary", "idfa_time", timeMillis);
            }

            // On failure the callback receives a null ID and false.
            if (callback != null) {
                callback.onResult(advertisingId, limitAdTracking);
            }
        }
    }
}
