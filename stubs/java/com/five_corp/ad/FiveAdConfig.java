// Stand-in for the Five video ad SDK's FiveAdConfig (ad service, not served): the app id, the ad
// formats used and the test flag.
package com.five_corp.ad;

import java.util.EnumSet;

public class FiveAdConfig {
    public final String appId;
    public EnumSet<FiveAdFormat> formats = EnumSet.noneOf(FiveAdFormat.class);
    public boolean isTest = false;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
