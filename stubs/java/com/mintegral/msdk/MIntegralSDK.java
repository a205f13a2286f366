// Stand-in for the Mintegral ("Mobvista") ad SDK, which is not served: replaces its SDK entry. It loads no ads.
package com.mintegral.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MIntegralSDK {
    public Map<String, String> getMTGConfigurationMap(String appId, String apiKey) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("apiKey", apiKey);
        return map;
    }

    public void init(Map<String, String> map, Context context) {
    }
}
