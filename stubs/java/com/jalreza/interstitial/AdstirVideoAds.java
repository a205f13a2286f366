// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its video-ad settings (the media user id). It loads no ads.
package com.jalreza.interstitial;

public class AdstirVideoAds {
    private static String mediaUserID;

    public static String getMediaUserID() {
        return mediaUserID;
    }

    public static void setMediaUserID(String id) {
        mediaUserID = id;
    }
}
