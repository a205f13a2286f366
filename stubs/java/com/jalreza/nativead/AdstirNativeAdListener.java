// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its native-ad listener. It loads no ads.
package com.jalreza.nativead;

public interface AdstirNativeAdListener {
    void onReceive(AdstirNativeAdResponse response);

    void onFailed();
}
