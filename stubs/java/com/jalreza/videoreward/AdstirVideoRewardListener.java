// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its reward-video listener. It loads no ads.
package com.jalreza.videoreward;

public interface AdstirVideoRewardListener {
    void onLoad(int spotNo);

    void onFailed(int spotNo);

    void onStart(int spotNo);

    void onStartFailed(int spotNo);

    void onFinished(int spotNo);

    void onReward(int spotNo);

    void onRewardCanceled(int spotNo);

    void onClose(int spotNo);
}
