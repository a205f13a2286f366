// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its reward video; there is never a video to show. It loads no ads.
package com.jalreza.videoreward;

import android.app.Activity;

public class AdstirVideoReward {
    private final int spotNo;
    private AdstirVideoRewardListener listener;

    public static void init(Activity activity, String appId, int[] spotNos) {
    }

    public AdstirVideoReward(Activity activity, String appId, int spotNo) {
        this.spotNo = spotNo;
    }

    public void setAdstirVideoRewardListener(AdstirVideoRewardListener listener) {
        this.listener = listener;
    }

    public boolean canShow() {
        return false;
    }

    public void showRewardVideo() {
        if (listener != null) {
            listener.onStartFailed(spotNo);
        }
    }

    public void destroy() {
    }
}
