// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its static native ad. It loads no ads.
package com.mopub.nativeads;

import android.view.View;

public class StaticNativeAd extends BaseNativeAd {
    public String getTitle() {
        return null;
    }

    public String getIconImageUrl() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public String getText() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public void destroy() {
    }

    public void handleClick(View view) {
    }

    public void recordImpression(View view) {
    }
}
