// Stand-in for the Nend ad SDK (net.nend.android), which is not served: replaces its video ad base. It loads no ads ("no ad", code 204).
package net.nend.android;

import android.app.Activity;
import android.content.Context;

public abstract class NendAdVideo {
    protected final Context context;
    protected final int spotId;
    protected final String apiKey;

    protected NendAdVideo(Context context, int spotId, String apiKey) {
        this.context = context;
        this.spotId = spotId;
        this.apiKey = apiKey;
    }

    public boolean isLoaded() {
        return false;
    }

    public void showAd(Activity activity) {
    }

    public void releaseAd() {
    }
}
