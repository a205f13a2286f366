// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its ad spot. It loads no ads.
package com.jalreza.interstitial;

public class AdstirInterstitialSpot {
    private final String type;
    private final AdstirInterstitialParam param;

    public AdstirInterstitialSpot(String type, AdstirInterstitialParam param) {
        this.type = type;
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public AdstirInterstitialParam getParam() {
        return param;
    }
}
