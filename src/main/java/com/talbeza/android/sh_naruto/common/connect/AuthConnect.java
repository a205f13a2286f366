/*
 * Builds the parameter string for an authentication request and sends it through
 * MGConnectionManager.connectWithRetry. A bit-flag value tells the parameter builder which
 * optional values are present. Type "ADD" selects the user-creation path, and any other type
 * selects the session path, which may also carry an MTIME value.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.NativeMethods;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;
import com.talbeza.android.util.MDUtils;

public class AuthConnect {
    public static MGConnectionManager.MGResponse connectAuth(String type, String encryptedLoginPassword, String loginPasswordIV, String encryptedSessionIdPassword, String sessionIdPasswordIV, String account, String mbAccount) {
        // An empty account returns error code "100" without any network call; a null account would
        // throw here.
        if (account.length() == 0) {
            MGConnectionManager.MGResponse mgResponse = new MGConnectionManager.MGResponse();
            mgResponse.errorCode = "100";
            return mgResponse;
        }
        // request parameter flags; extra bits are set for the optional values
        int FLAGS = 463;
        if (loginPasswordIV != null) {
            // 479 is 463 with bit 0x10 added. With both the IV and the encrypted password given,
            // the flags become 463 | 0x10 | 0x20 = 511.
            FLAGS = 479;
        }
        if (encryptedLoginPassword != null) {
            FLAGS = FLAGS | 0x20;
        }
        StringBuilder builder = new StringBuilder(GeneralWebApiParamCreater.createAuthParams(FLAGS, encryptedSessionIdPassword, sessionIdPasswordIV, account, loginPasswordIV, encryptedLoginPassword));
        if (mbAccount != null) {
            builder.append("&");
            builder.append("OLDDID=");
            builder.append(mbAccount);
            builder.append("&");
            builder.append("auth_token=");
            // The token is the SHA-1 signature of the account string followed by the old device
            // account, written as hex.
            String bTmp = account + mbAccount;
            byte[] authToken = NativeMethods.sha1Sign(bTmp.getBytes());
            if (authToken == null) {
                // Only logs; the request is still built and sent with whatever toHexString makes
                // of a null array.
                Log.e("PUBLIS", "AuthConnect : connectAuth auth token is null");
            }
            builder.append(MDUtils.toHexString(authToken));
        }
        String url;
        if (type.equals("ADD")) {
            url = MGConnectionManager.createUserPath;
        } else {
            url = MGConnectionManager.createUserSessionPath;
            // MTIME is sent only on the session path, and only when SLIM_CONFIG.unsetValue is
            // non-null.
            if (SLIM_CONFIG.unsetValue != null) {
                builder.append("&MTIME=");
                builder.append(SLIM_CONFIG.unsetValue);
            }
        }
        return MGConnectionManager.connectWithRetry(url, builder.toString(), true, 3, 2000L);
    }
}
