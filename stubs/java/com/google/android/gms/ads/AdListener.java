// Stand-in for play-services-ads 19's AdListener (ad service, not served): the callbacks an ad view
// reports to. The stand-in ad views never call them, as they load nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }
}
