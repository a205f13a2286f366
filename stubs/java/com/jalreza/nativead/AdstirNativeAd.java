// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its native ad; every request ends in onFailed (no ad). It loads no ads.
package com.jalreza.nativead;

import android.app.Activity;

public class AdstirNativeAd {
    private AdstirNativeAdListener listener;

    public AdstirNativeAd(Activity activity, String mediaId, int spotNo) {
    }

    public void setListener(AdstirNativeAdListener listener) {
        this.listener = listener;
    }

    public void getAd() {
        if (listener != null) {
            listener.onFailed();
        }
    }

    public void destroy() {
        listener = null;
    }
}
