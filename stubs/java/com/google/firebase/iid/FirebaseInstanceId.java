// Stand-in for firebase-iid: there is no Firebase project, so the token is a fixed local one
// (system property "fcm.token", default "stand-in-fcm-token").
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return System.getProperty("fcm.token", "stand-in-fcm-token");
    }
}
