// Stand-in for the Nend ad SDK (net.nend.android), which is not served: replaces its NendAdRewardedVideo. It loads no ads ("no ad", code 204).
package net.nend.android;

import android.content.Context;

public class NendAdRewardedVideo extends NendAdVideo {
    private NendAdRewardedListener listener;

    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.listener = listener;
    }

    /** There is never an ad: the listener hears 204 (no ad). */
    public void loadAd() {
        if (listener != null) {
            listener.onFailedToLoad(this, 204);
        }
    }
}
