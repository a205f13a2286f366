// Stand-in for the Five video ad SDK's FiveAdInterface (ad service, not served): what an ad view
// reports itself as to its listener.
package com.five_corp.ad;

public interface FiveAdInterface {
    FiveAdState getState();

    String getSlotId();
}
