// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its ad-spot configuration. It loads no ads.
package com.jalreza.interstitial;

import java.util.ArrayList;
import java.util.List;

public class AdstirInterstitialConfig {
    private String className;
    private final List<AdstirInterstitialSpot> spots = new ArrayList<AdstirInterstitialSpot>();

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public List<AdstirInterstitialSpot> getSpots() {
        return spots;
    }

    public void addSpot(AdstirInterstitialSpot spot) {
        spots.add(spot);
    }
}
