// Stand-in for Google Play services' GoogleAuthUtil, the Google sign-in behind GoogleAccountCredential: it answers
// a token for a Google account ("com.google") that the device holds (AccountManager), a token that names the account
// (its name in URL-safe base64, as the stand-in server's Drive, stubserver.StubDrive, reads it); for any other account
// the request ends at the sign-in step (UserRecoverableAuthException carrying SIGN_IN_ACTION, which nothing on this
// device answers).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.stand_in.SIGN_IN";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws java.io.IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
            }
        }
        Intent signIn = new Intent(SIGN_IN_ACTION);
        signIn.putExtra("authAccount", accountName);
        signIn.putExtra("scope", scope);
        throw new UserRecoverableAuthException("No Google account is signed in", signIn);
    }

    public static void invalidateToken(Context context, String token) {
    }
}
