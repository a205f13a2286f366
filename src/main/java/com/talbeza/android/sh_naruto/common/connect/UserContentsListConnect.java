/*
 * Fetches the signed-in user's content list and reports the result through a listener passed with
 * each call. fetchUserContents makes the request on the calling thread through
 * requestUserContents. That method builds a form body from the device id, account, password, app
 * id and version, and posts it with connectWithRetry. A -5 result starts re-authentication, and
 * after a successful auth a new low-priority thread calls fetchUserContents again. retryCount
 * limits these re-auths and is cleared by any result other than -5, except when the limit is
 * reached.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.os.Build;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.io.UnsupportedEncodingException;

public class UserContentsListConnect {

    /**
     * Built once when the class loads and shared by every instance.
     */
    private static final String userContentsPath = SLIM.buildHttpsUrl("api4app/v1/users/my/user_contents/list");

    /**
     * Counts re-auths for consecutive -5 results. It is read and written both on the caller's
     * thread and on the retry threads.
     */
    private volatile int retryCount = 0;

    private final String deviceId;
    private final MGAccountManager accountManager;
    private final MGDatabaseManager databaseManager;

    public UserContentsListConnect(MGAccountManager accountManager, MGDatabaseManager databaseManager, String deviceId) {
        this.accountManager = accountManager;
        this.databaseManager = databaseManager;
        this.deviceId = deviceId;
    }

    /**
     * An empty deviceId returns error string "100" without making any network call.
     */
    private MGConnectionManager.MGResponse requestUserContents(String deviceId, String appId, String appVersion, String accountId, String accessToken) {
        if (deviceId.length() == 0) {
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.errorCode = "100";
            return response;
        }

        StringBuilder postParamsSb = null;
        try {
            postParamsSb = new StringBuilder();
            // DID, AID and AVER are appended as given. EMAIL and PIN are URL-encoded and left out
            // when null.
            postParamsSb.append("DID=").append(deviceId);
            if (accountId != null) {
                postParamsSb.append("&EMAIL=").append(StringUtils.encodeUrl(accountId));
            }
            if (accessToken != null) {
                postParamsSb.append("&PIN=").append(StringUtils.encodeUrl(accessToken));
            }
            postParamsSb.append("&AID=").append(appId)
                    .append("&AVER=").append(appVersion)
                    .append("&exclude_undeliverable_content=true");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return createErrorResponse();
        }

        // On API 23 and later, a device id that differs from the stored KEY_LAST_DEVICE_ID clears
        // cookies before the request, so cookies kept under the old id are not sent. The first run
        // only stores the id.
        if (Build.VERSION.SDK_INT >= 23) {
            String lastLoginDid = databaseManager.getStringPreference("KEY_LAST_DEVICE_ID");
            if (lastLoginDid == null) {
                // LastDeviceIdがない場合は端末IDの書き込みのみ行う
                databaseManager.putStringPreference("KEY_LAST_DEVICE_ID", deviceId);
            }  else if (!lastLoginDid.equals(deviceId)) {
                MGConnectionManager.clearCookies();

                // 端末IDをPreferenceに保存
                databaseManager.putStringPreference("KEY_LAST_DEVICE_ID", deviceId);
            }
        }
        MGConnectionManager.MGResponse response = MGConnectionManager.connectWithRetry(userContentsPath, postParamsSb.toString(), false, 0, 5000L);

        if (response == null) {
            return createErrorResponse();
        }
        return response;
    }

    private static MGConnectionManager.MGResponse createErrorResponse() {
        MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
        response.errorCode = "L08";
        return response;
    }

    public final void fetchUserContents(final MGTaskManager.GetUserDependedDataConnectionListener listener) {
        // Blocks the calling thread until the request finishes. The app id and version are fixed
        // strings, and the stored account and password are sent as EMAIL and PIN.
        MGConnectionManager.MGResponse response = requestUserContents(this.deviceId, "YOUR_APP_ID", "2.1.6", accountManager.getAccount(), accountManager.getPassword());
        int result = MGConnectionManager.errorStringToCode(response.errorCode);
        switch (result) {
            // Both 0 and 3 are delivered with the body and the raw error string, and both reset
            // the counter.
            case 0:
                // falls through
            case 3:
                retryCount = 0;
                listener.onUserDataAcquired(result, response.body, response.errorCode);
                break;
            case -5:
                // Counts 0 to 3 allow a re-auth, so the fifth -5 in a row is reported as -5 with
                // "L06". The counter is not reset here, so a later -5 is reported at once until a
                // 0, 3 or other result clears it.
                if (retryCount > 3) {
                    listener.onUserDataAcquired(-5, null, "L06");
                    break;
                } else {
                    retryCount++;
                    // onAuthError returns true for every error here, whereas the light-contents
                    // fetches return false.
                    accountManager.enqueueAuth(null, null, new MGAccountManager.AccountManagerAuthListener() {

                        @Override
                        public void onAuthResult(final boolean success, int errorCode, final String message) {
                            // The retry runs on its own thread, so fetchUserContents, which blocks
                            // on the network, does not run inside the auth callback.
                            Thread authThread = new Thread(new Runnable() {
                                public void run() {
                                    if (success) {
                                        fetchUserContents(listener);
                                    } else {
                                        int errorCode;
                                        // Auth message "010" is reported as -17 and any other
                                        // message as -5; in both cases the message is passed as
                                        // the third argument.
                                        if (message.equals("010")) {
                                            errorCode = -17;
                                        } else {
                                            errorCode = -5;
                                        }
                                        listener.onUserDataAcquired(errorCode, null, message);
                                    }
                                }
                            });
                            authThread.setPriority(Thread.MIN_PRIORITY);
                            authThread.start();
                        }

                        @Override
                        public boolean onAuthError(int errorCode, String message) {
                            return true;
                        }
                    });
                }
                break;
            default:
                retryCount = 0;
                // Every other code becomes -1 with "L08" and no body, so the listener never sees
                // the actual code.
                listener.onUserDataAcquired(-1, null, "L08");
                break;
        }
    }
}
