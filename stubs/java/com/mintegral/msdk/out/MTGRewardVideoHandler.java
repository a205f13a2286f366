// Stand-in for the Mintegral ("Mobvista") ad SDK, which is not served: replaces its reward-video handler. It loads no ads.
package com.mintegral.msdk.out;

import android.app.Activity;

public class MTGRewardVideoHandler {
    private RewardVideoListener listener;

    public MTGRewardVideoHandler(Activity activity, String unitId) {
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            listener.onVideoLoadFail("no ad");
        }
    }

    public boolean isReady() {
        return false;
    }

    public void show(String unitId) {
        if (listener != null) {
            listener.onShowFail("no ad");
        }
    }
}
