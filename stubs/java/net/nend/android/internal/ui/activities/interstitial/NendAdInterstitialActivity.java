// Stand-in for the Nend ad SDK (net.nend.android), which is not served: replaces its NendAdInterstitialActivity, which its manifest declares. A plain, empty screen.
package net.nend.android.internal.ui.activities.interstitial;

import android.app.Activity;

public class NendAdInterstitialActivity extends Activity {
}
