// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its native ad loader; every request ends in NETWORK_NO_FILL. It loads no ads.
package com.mopub.nativeads;

import android.content.Context;

public class MoPubNative {
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void makeRequest() {
        listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
    }
}
