/*
 * Sends analytics events through the AppsFlyer SDK and can tag an event with whether its name is
 * being reported for the first time on this install. initialize runs the SDK setup once: it sets
 * the currency to JPY, registers a conversion listener and starts tracking. It also keeps the
 * application's database manager, and the first-time check reads from it, so initialize must run
 * before setFirstTimeFlag or trackContentEvent is called. getInstance returns one shared instance
 * whose context is replaced on every call, and the tracking methods pass that context to the SDK.
 */
package com.talbeza.android.sh_naruto.appsflyer_event;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class MGAFInAppEventManager {

    /**********************
     Data
     **********************/

    private static volatile MGAFInAppEventManager instance = null;

    /**
     * Also acts as the setup guard in initialize: while it is null, the SDK has not been set up.
     */
    private static MGDatabaseManager databaseManager;

    public Context appContext;

    // 初期化
    public static void initialize(Activity activity) {
        // Once the manager is set, later calls skip the whole block, so the listener is registered
        // and tracking is started only on the first call.
        if (databaseManager == null) {
            databaseManager = ((PBApplication) activity.getApplication()).getDatabaseManager();
            AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
            appsFlyerLib.setCurrencyCode("JPY");
            Application application = activity.getApplication();
            // deep linkリスナー
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                    }
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                    }
                }
            };
            appsFlyerLib.init("YOUR_APPSFLYER_DEV_KEY", conversionListener, application.getApplicationContext());
            appsFlyerLib.startTracking(application, "YOUR_APPSFLYER_DEV_KEY");
        }
    }

    /**
     * Creates the instance on the first call. Every call overwrites appContext with the given
     * context, so events are sent with the context of the most recent caller.
     */
    public static MGAFInAppEventManager getInstance(Context context) {
        if (instance == null) {
            instance = new MGAFInAppEventManager();
        }
        instance.appContext = context;
        return instance;
    }


    /**
     * Initializer
     */
    private MGAFInAppEventManager() {
    }

    /**
     * Tracks an event with a content id and the first-time flag.
     * @param eventName
     * @param contentId
     */
    public final void trackContentEvent(String eventName, String contentId) {
        // The value map holds content_id plus the first_time flag. For example, contentId "A1" on
        // the event's first occurrence gives {content_id=A1, first_time=1}.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("content_id", contentId);
        setFirstTimeFlag(eventName, eventValue);
        AppsFlyerLib.getInstance().trackEvent(appContext, eventName, eventValue);
    }

    /**
     *
     * Check event happen first time
     *
     * @param eventName
     */
    public static void setFirstTimeFlag(String eventName, Map<String, Object> eventValue) {
        // The flag is 1 only on the first call for a given eventName and 0 after that. The check
        // records the name as a side effect, so two calls for the same event put 1 and then 0.
        if (isFirstTimeEvent(eventName)) {
            eventValue.put(MGAFInAppEventParameterName.FIRST_TIME_FLAG, 1);
        } else {
            eventValue.put(MGAFInAppEventParameterName.FIRST_TIME_FLAG, 0);
        }

    }

    /**
     *
     * Returns true the first time an event name is seen and records it.
     *
     * @param eventName
     * @return
     */
    private static boolean isFirstTimeEvent(String eventName) {
        // A null stored preference means the name was never recorded. Storing the name under its
        // own key marks it as seen, so the next lookup is non-null and returns false.
        if (databaseManager.getStringPreference(eventName) == null) {
            databaseManager.putStringPreference(eventName, eventName);
            return true;
        }
        return false;
    }

    /**
     *
     * @param paramName
     * @param paramValue
     */
    public final void trackEventWithParam(String eventName, String paramName,
                                          String paramValue) {
        // If either the name or the value is missing, the event is still sent, with no value map
        // rather than a map holding a null.
        if (paramName == null || paramValue == null) {
            AppsFlyerLib.getInstance().trackEvent(appContext, eventName, null);
            return;
        }

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(paramName, paramValue);
        AppsFlyerLib.getInstance().trackEvent(appContext, eventName, eventValue);

    }

    /**
     *
     * @param paramName
     * @param paramValue
     */
    public final void trackEventWithIntParam(String eventName, String paramName,
                                             int paramValue) {
        // The int is boxed into the map as an Integer, so the SDK receives a number rather than a
        // string.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(paramName, paramValue);

        AppsFlyerLib.getInstance().trackEvent(appContext, eventName, eventValue);
    }

    /**
     * Adds the first_time key to the SDK's parameter-name constants, so callers can use one
     * interface for both standard and custom keys.
     */
    public static interface MGAFInAppEventParameterName extends
            AFInAppEventParameterName {

        /*
         * key:FIRST_TIME_FLAG, int
         * value 0 / 1
         */
        static final String FIRST_TIME_FLAG = "first_time";
    }

    public static interface MGAFInAppEventType {
    }

}
