// Stand-in for the Five video ad SDK's FiveAd (ad service, not served): initialisation only; no ad
// is ever fetched.
package com.five_corp.ad;

import android.content.Context;

public final class FiveAd {
    private static FiveAd singleton = null;

    private FiveAd() {
    }

    public static synchronized void initialize(Context context, FiveAdConfig config) {
        if (singleton == null) {
            singleton = new FiveAd();
        }
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public static synchronized FiveAd getSingleton() {
        return singleton;
    }

    public void enableLoading(boolean enabled) {
    }
}
