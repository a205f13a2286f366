// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its loaded native ad. It loads no ads.
package com.mopub.nativeads;

public class NativeAd {
    private final BaseNativeAd baseNativeAd;

    public NativeAd(BaseNativeAd baseNativeAd) {
        this.baseNativeAd = baseNativeAd;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }
}
