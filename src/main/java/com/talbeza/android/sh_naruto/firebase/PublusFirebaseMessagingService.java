/*
 * Receives FCM push messages and hands accepted ones to PublusJobService through
 * FirebaseJobDispatcher, which posts the notification. Whether a message is accepted depends on
 * two on/off flags that saveNotificationSettings copies into the "FCM_PROCESS" preferences, on its
 * collapse key and on the payload fields it carries. The token path runs separately. fetchFcmToken
 * starts GetFirebaseInstanceIdTask, which gets the token off the main thread, saves it under
 * "FCM_TOKEN" and, when allowed, passes it to ConnectRegisteringIdObtainedFromFCM for server
 * registration. A static field holds the running task until its result arrives.
 */
package com.talbeza.android.sh_naruto.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PublusFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Maps each accepted collapse key to its notification id; onMessageReceived uses the keys as
     * the list of accepted types, and PublusJobService looks up the id here.
     */
    public static final HashMap<String, Integer> notificationIds;

    static {
        notificationIds = new HashMap<String, Integer>();
        notificationIds.put("new_pub_notification", R.id.gcm_collaplse_key_type1);
        notificationIds.put("other_no1_notification", R.id.gcm_collaplse_key_type2);
        notificationIds.put("other_no2_notification", R.id.gcm_collaplse_key_type3);
        notificationIds.put("contents_notification", R.id.gcm_collaplse_key_type4);
    }

    /**
     * Copies the sequel-update flag and the general notification flag from PublisPreferenceManager
     * into "FCM_PROCESS", where onMessageReceived reads them; until this runs both read as 0 and
     * every message is dropped. The stored values must be Integer objects or the casts throw.
     */
    public static void saveNotificationSettings(Context context) {
        SharedPreferences fcmPreference = context.getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = fcmPreference.edit();
        // 即時配信(続巻更新通知)の設定を保存
        editor.putInt(context.getString(R.string.setting_key_gcm_sequel), (Integer)PublisPreferenceManager.getInstance().getValue(R.string.setting_key_gcm_sequel));
        // 通知の設定を保存
        editor.putInt(context.getString(R.string.setting_key_gcm), (Integer)PublisPreferenceManager.getInstance().getValue(R.string.setting_key_gcm));
        editor.apply();
    }

    /**
     * Resets the force-fetch flag before starting the token task on the shared thread pool.
     */
    public static void fetchFcmToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("IS_FORCE_GET_FCM_TOKEN", false);
        editor.apply();

        firebaseTokenTask = new GetFirebaseInstanceIdTask(context);
        firebaseTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private static GetFirebaseInstanceIdTask firebaseTokenTask = null;

    /**
     * Delegates unchanged to ConnectRegisteringIdObtainedFromFCM.
     */
    public static void registerDeviceToken(final Context context, final MGAccountManager accountManager, final MGDatabaseManager databaseManager, final String userId, final String token) {
        ConnectRegisteringIdObtainedFromFCM.registerDeviceToken(context, accountManager, databaseManager, userId, token);
    }

    @Override
    public final void onMessageReceived(final RemoteMessage message) {

        // The data payload holds the message's String values, without the keys that FCM itself
        // uses ("google.*", "gcm.*", "from", "message_type" and "collapse_key").
        Map<String, String> data = message.getData();
        // A null collapse key counts as a general notification; here it is checked against the
        // general flag, and it is rejected further down anyway.
        String collapseKey = message.getCollapseKey();
        boolean isContentsNotification;
        if(collapseKey==null) {
            isContentsNotification = false;
        } else {
            isContentsNotification = collapseKey.equals("contents_notification");
        }
        SharedPreferences fcmPreference = this.getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE);
        // A missing setting reads as 0, which counts as off.
        int settingGcm = 0;
        if (isContentsNotification) {
            // 即時配信(続巻更新通知)のフラグを取得
            settingGcm = fcmPreference.getInt(this.getString(R.string.setting_key_gcm_sequel), 0);
        } else {
            // 通知のフラグを取得
            settingGcm = fcmPreference.getInt(this.getString(R.string.setting_key_gcm), 0);
        }
        // 通知の設定がoffの場合は受理しない
        if(settingGcm == 0) {
            return;
        }

        String message1 = data.get("message");
        String title = data.get("title");
        String url = data.get("url");
        String largeIconUrl = data.get("large_icon_url");
        String pictureUrl = data.get("picture_url");
        String msgOfSequelId = data.get("sequel_id");

        // A message is accepted only if it has a "message" value and a known collapse key, and,
        // for contents_notification, also a sequel_id; e.g. contents_notification with a message
        // but no sequel_id is dropped, while new_pub_notification with a message passes. title and
        // the URLs may be null.
        boolean isValidCollapseKey = (collapseKey!= null && notificationIds.containsKey(collapseKey));
        boolean isValidContentsNotification = (isContentsNotification && msgOfSequelId!=null);

        if(message1 == null || !(isValidCollapseKey) || !(!isContentsNotification || isValidContentsNotification)) {
            return;
        }
        // jobDispatcherを使用して通知の処理を行う
        Bundle notificationInfo = new Bundle();
        notificationInfo.putString("message", message1);
        notificationInfo.putString("title", title);
        notificationInfo.putString("url", url);
        notificationInfo.putString("large_icon_url", largeIconUrl);
        notificationInfo.putString("picture_url", pictureUrl);
        notificationInfo.putString("collapse_key", collapseKey);

        // sequel_id is only checked above and is not put in the job extras; mustSchedule throws
        // instead of returning a status when scheduling fails.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job.Builder jobBuilder = dispatcher.newJobBuilder().setService(PublusJobService.class);
        jobBuilder.setTag("JOB_SERVISE_TAG");
        jobBuilder.setExtras(notificationInfo);
        Job jobToSend = jobBuilder.build();
        dispatcher.mustSchedule(jobToSend);

    }

    /**
     * Treated as a trigger to fetch and register the FCM token again.
     */
    @Override
    public final void onDeletedMessages() {
        // FCMトークンを再取得する
        this.fetchFcmToken(this.getApplicationContext());
    }

    /**
     * Raw AsyncTask: the background step returns the token string or null, and the result step
     * saves and registers it on the main thread.
     */
    static class GetFirebaseInstanceIdTask extends AsyncTask {

        private Context context;

        GetFirebaseInstanceIdTask(Context _context) {
            context = _context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchToken();
        }

        @Override
        public void onPostExecute(Object params) {
            String result = (String) params;
            // A null result means the token fetch failed with IOException; nothing is saved and
            // the static slot is freed for the next fetch.
            if(result == null) {
                firebaseTokenTask = null;
                return;
            }
            final String _firebaseRegisteringID = result;
            firebaseTokenTask = null;
            Context _context = this.context;

            SharedPreferences sharePref = _context.getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharePref.edit();
            // Saved before registration; ConnectRegisteringIdObtainedFromFCM removes it again only
            // after the server answers 200.
            editor.putString("FCM_TOKEN", _firebaseRegisteringID);
            editor.apply();

            String _deviceID = context.getSharedPreferences("KEY_DEVICE_ID", Context.MODE_PRIVATE).getString("KEY_DEVICE_ID", null);
            // Registration runs only above Android P or when a device id is stored under
            // "KEY_DEVICE_ID"; otherwise the token is just saved.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P || (_deviceID!=null )) {
                PBApplication application = null;
                if (context instanceof PBApplication) {
                    application = (PBApplication) context;
                } else if (context instanceof Activity) {
                    application = (PBApplication) ((Activity) context).getApplication();
                } else {
                    // Contexts that are neither the PBApplication nor an Activity cannot reach the
                    // managers, so registration is skipped and the saved token stays.
                    return;
                }
                MGDatabaseManager databaseManager = application.getDatabaseManager();
                MGAccountManager accountManager = application.getAccountManager();
                String userId = application.getDeviceId_2();

                PublusFirebaseMessagingService.registerDeviceToken(context, accountManager, databaseManager, userId, _firebaseRegisteringID);
            }
        }

        /**
         * Blocking call suited only to the background thread; returns null when getToken throws
         * IOException.
         */
        private static String fetchToken() {
            String registration = null;
            try {
                FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                String myFCMToken = instanceID.getToken(SLIM_CONFIG.gcmSenderId, "FCM");
                registration = myFCMToken;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return registration;
        }
    }
}
