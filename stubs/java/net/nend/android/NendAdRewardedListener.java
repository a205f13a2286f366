// Stand-in for the Nend ad SDK (net.nend.android), which is not served: replaces its rewarded-video listener. It loads no ads ("no ad", code 204).
package net.nend.android;

public interface NendAdRewardedListener extends NendAdVideoListener {
    void onRewarded(NendAdVideo nendAdVideo, NendAdRewardItem nendAdRewardItem);
}
