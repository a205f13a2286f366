// Stand-in for Google Play services' GoogleAuthException (play-services-auth, not served): the
// failure type of the Google sign-in that GoogleAccountCredential (google-api-client-android) uses.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
