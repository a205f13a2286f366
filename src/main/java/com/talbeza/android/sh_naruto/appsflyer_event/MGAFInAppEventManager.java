package com.talbeza.android.sh_naruto.appsflyer_event;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.a;
import com.appsflyer.f;
import com.appsflyer.j;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps AppsFlyer tracking in one shared instance. initialize must run before any tracking call
 * that sets the first-time flag, because that path reads databaseManager.
 */
public class MGAFInAppEventManager {

    /**********************
     Data
     **********************/

    private static volatile MGAFInAppEventManager instance = null;

    /**
     * Set only in initialize. A null value means initialize has not run yet.
     */
    private static MGDatabaseManager databaseManager;

    /**
     * Replaced on every getInstance call, so all tracking uses the context from the latest caller.
     */
    public Context appContext;

    // 初期化
    public static void initialize(Activity activity) {
        // Runs the whole setup once per process. Later calls return at once because
        // databaseManager is already set.
        if (databaseManager == null) {
            databaseManager = ((PBApplication) activity.getApplication()).getDatabaseManager();
            AppsFlyerLib.a();
            AppsFlyerLib.b("JPY");
            AppsFlyerLib appsFlyerLib = AppsFlyerLib.a();
            Application application = activity.getApplication();
            j.a().a("startTracking", "YOUR_APPSFLYER_DEV_KEY");
            a.a("Build Number: 302");
            AppsFlyerLib.a("AppsFlyerKey", "YOUR_APPSFLYER_DEV_KEY");
            a.e("YOUR_APPSFLYER_DEV_KEY");
            // This block runs only while appsFlyerLib.d is unset, so it cannot run twice even if
            // initialize gets past the outer guard again.
            if (appsFlyerLib.d == null) {
                AppsFlyerProperties properties = AppsFlyerProperties.a();
                Context applicationContext = application.getApplicationContext();
                // Saved properties are loaded only once. properties.e becomes true only after a
                // full parse.
                if (!properties.e) {
                    String savedProperties = applicationContext.getSharedPreferences("appsflyer-data", 0)
                            .getString("savedProperties", null);
                    if (savedProperties != null) {
                        a.b("Loading properties..");
                        try {
                            JSONObject object = new JSONObject(savedProperties);
                            Iterator<String> keys = object.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Keys already set in memory win over the saved copy, so values
                                // set earlier in this run are kept.
                                if (properties.a.get(key) == null) {
                                    properties.a.put(key, object.getString(key));
                                }
                            }
                            properties.e = true;
                        } catch (JSONException e) {
                            a.a(e);
                        }
                        a.b("Done loading properties: " + properties.e);
                    }
                }
                // On API 14 and above, launches are tracked through the registered callbacks.
                // Older devices send the launch report right here instead.
                if (Build.VERSION.SDK_INT >= 14) {
                    f.a(application);
                    appsFlyerLib.d = new a(appsFlyerLib);
                    f.a().a_4 = appsFlyerLib.d;
                } else {
                    a.c("SDK<14 call trackAppLaunch manually");
                    appsFlyerLib.b(application.getApplicationContext(), null, null);
                }
            }
            // GCM registration is requested only when a project number is known and no token is
            // saved yet.
            if (AppsFlyerProperties.a().a("gcmToken") == null && AppsFlyerProperties.a().a("gcmProjectNumber") != null) {
                a.c("Found a 'Google Project Number' without token. Registering on GCM to get token..");
                appsFlyerLib.a(application.getApplicationContext());
            }
            AppsFlyerLib.a();
            activity.getApplicationContext();
            // deep linkリスナー
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                public void a(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                    }
                }

                public void b(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                    }
                }
            };
            j.a().a("registerConversionListener");
            AppsFlyerLib.a(conversionListener);
        }
    }

    /**
     * Creates the instance on first use. The context passed in is kept for later tracking calls.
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
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("content_id", contentId);
        // Adds first_time = 1 only on the first call for this event name, and 0 after that.
        setFirstTimeFlag(eventName, eventValue);
        AppsFlyerLib.a().a(appContext, eventName, eventValue);
    }

    /**
     *
     * Check event happen first time
     *
     * @param eventName
     */
    public static void setFirstTimeFlag(String eventName, Map<String, Object> eventValue) {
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
        // The event name is its own preference key and value. The first lookup returns null,
        // stores the name, and reports true. Every later lookup finds it and reports false.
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
        // If either the name or the value is null, the event is still sent, but with no values at
        // all.
        if (paramName == null || paramValue == null) {
            AppsFlyerLib.a().a(appContext, eventName, null);
            return;
        }

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(paramName, paramValue);
        AppsFlyerLib.a().a(appContext, eventName, eventValue);

    }

    /**
     *
     * @param paramName
     * @param paramValue
     */
    public final void trackEventWithIntParam(String eventName, String paramName,
                                             int paramValue) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // paramValue is boxed to an Integer. HashMap also accepts a null paramName as a key.
        eventValue.put(paramName, paramValue);

        AppsFlyerLib.a().a(appContext, eventName, eventValue);
    }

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
