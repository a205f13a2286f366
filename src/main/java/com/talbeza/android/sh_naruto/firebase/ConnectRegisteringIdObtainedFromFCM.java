/*
 * Sends the device's FCM token to the server for a given user on a low-priority background thread.
 * A static volatile flag drops new calls while one registration is under way. A 401 reply starts
 * re-authentication and, if it succeeds, runs this same registration again. A 200 reply removes
 * the saved token from the "FCM_TOKEN" preferences, so a token still stored there means
 * registration has not yet succeeded.
 */
package com.talbeza.android.sh_naruto.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;

/**
 * FCMトークンをサーバーへ登録する
 */
public class ConnectRegisteringIdObtainedFromFCM {

    /**
     * Base URL; the request URL is this plus the user id plus "/register_gcm", e.g. user id "abc"
     * gives usersPath + "abc/register_gcm".
     */
    private static final String usersPath = SLIM.buildHttpsUrl("api4app/v1/users/");
    /**
     * Volatile so that the reset done on the worker thread is seen by callers on other threads.
     */
    private static volatile boolean registering = false;

    public static void registerDeviceToken(final Context context, final MGAccountManager accountManager, final MGDatabaseManager databaseManager, final String userId, final String token) {

        // Calls made while a registration is running, or with a null manager or user id, return at
        // once with nothing queued.
        if (registering == true || accountManager == null || databaseManager == null || userId == null) {
            return;
        }
        registering = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                MGConnectionManager.MGResponse response;

                // An empty user id makes no request; a local response carrying errorCode "100"
                // stands in for the server reply.
                if (userId.length() == 0) {
                    response = new MGConnectionManager.MGResponse();
                    response.errorCode = "" + 100;
                } else {
                    StringBuilder urlStrBuilder = new StringBuilder(usersPath);
                    urlStrBuilder.append(userId);
                    urlStrBuilder.append("/register_gcm");
                    // The token is appended as the GCM_TOKEN parameter after the common web API
                    // parameters.
                    String param = GeneralWebApiParamCreater.createParams(12, "SHXM04A", "2.1.6", null, null, null);
                    param += "&GCM_TOKEN=" + token;
                    response = MGConnectionManager.connectWithRetry(urlStrBuilder.toString(), param, true, 3, 2000L);
                }
                // Cleared before the response is examined so that the retry started after
                // re-authentication is not rejected by the in-progress check.
                registering = false;
                if (response == null) {
                    return;
                }
                final int httpRes = response.statusCode;
                if (httpRes != 200) {
                    // Only 401 triggers re-authentication with the stored account and password;
                    // every other non-200 status ends the attempt with nothing saved or retried.
                    if (httpRes == 401) {
                        // 認証エラーにて失敗の場合再認証をキック
                        accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(),
                                new MGAccountManager.AccountManagerAuthListener() {
                                    @Override
                                    public boolean onAuthError(final int statusCode, final String text) {
                                        return false;
                                    }

                                    @Override
                                    public void onAuthResult(final boolean success, final int expires, final String imagePath) {
                                        if (success) {
                                            ConnectRegisteringIdObtainedFromFCM.registerDeviceToken(context, accountManager, databaseManager, userId, token);
                                        }
                                    }
                                }
                        );
                    }
                    return;
                }
                // Putting null for a SharedPreferences key removes it, which marks the saved token
                // as registered.
                SharedPreferences sharePref = context.getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharePref.edit();
                editor.putString("FCM_TOKEN", null);
                editor.apply();
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
