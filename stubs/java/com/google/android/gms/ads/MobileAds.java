// Stand-in for Google Mobile Ads' MobileAds (play-services-ads 19, not served here): only the legacy
// rewarded-video entry point the coin screen calls; its rewarded video is a placeholder ad that always fills.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
