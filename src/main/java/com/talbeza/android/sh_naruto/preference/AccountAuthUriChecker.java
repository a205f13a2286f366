/*
 * Tells whether a scene name is exactly the sign-in name; null input throws NullPointerException.
 */
package com.talbeza.android.sh_naruto.preference;

public class AccountAuthUriChecker {
    public static boolean isSignInUri(String uri) {
        if (uri.equals("com-access-signin")) {
            return true;
        }
        else {
            return false;
        }
    }

}
