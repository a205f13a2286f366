// Stand-in for the Nend ad SDK (net.nend.android), which is not served: replaces its NendAdInterstitialVideo. It loads no ads ("no ad", code 204).
package net.nend.android;

import android.content.Context;

public class NendAdInterstitialVideo extends NendAdVideo {
    private NendAdVideoListener listener;

    public NendAdInterstitialVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setAdListener(NendAdVideoListener listener) {
        this.listener = listener;
    }

    /** There is never an ad: the listener hears 204 (no ad). */
    public void loadAd() {
        if (listener != null) {
            listener.onFailedToLoad(this, 204);
        }
    }
}
