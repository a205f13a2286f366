// Stand-in for the Five video ad SDK's FiveAdListener (ad service, not served): the ad events.
// The stand-in ad views load nothing, so none of these is called.
package com.five_corp.ad;

public interface FiveAdListener {
    enum ErrorCode {
        NETWORK_ERROR, NO_CACHED_AD, NO_FILL, BAD_APP_ID, STORAGE_ERROR, INTERNAL_ERROR,
        UNSUPPORTED_OS_VERSION, INVALID_STATE, BAD_SLOT_ID, SUPPRESSED, CONTENT_UNAVAILABLE
    }

    void onFiveAdLoad(FiveAdInterface ad);

    void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode);

    void onFiveAdClick(FiveAdInterface ad);

    void onFiveAdClose(FiveAdInterface ad);

    void onFiveAdStart(FiveAdInterface ad);

    void onFiveAdPause(FiveAdInterface ad);

    void onFiveAdResume(FiveAdInterface ad);

    void onFiveAdViewThrough(FiveAdInterface ad);

    void onFiveAdReplay(FiveAdInterface ad);
}
