// Stand-in for Google Play services' GoogleAuthUtil, the Google sign-in behind GoogleAccountCredential:
// there is no signed-in Google account here, so every token request ends at the sign-in step
// (UserRecoverableAuthException carrying SIGN_IN_ACTION, which nothing on this device answers).
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

public final class GoogleAuthUtil {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.stand_in.SIGN_IN";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws java.io.IOException, UserRecoverableAuthException, GoogleAuthException {
        Intent signIn = new Intent(SIGN_IN_ACTION);
        signIn.putExtra("authAccount", accountName);
        signIn.putExtra("scope", scope);
        throw new UserRecoverableAuthException("No Google account is signed in", signIn);
    }

    public static void invalidateToken(Context context, String token) {
    }
}
