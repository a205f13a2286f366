// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its spot parameters. It loads no ads.
package com.jalreza.interstitial;

import java.util.Map;

public class AdstirInterstitialParam {
    private final Map<String, String> parameters;

    public AdstirInterstitialParam(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }
}
