// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its static renderer. It loads no ads.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
