// Stand-in for the Nend ad SDK (net.nend.android), which is not served: replaces its NendAdRewardedVideoActivity, which its manifest declares. A plain, empty screen.
package net.nend.android.internal.ui.activities.video;

import android.app.Activity;

public class NendAdRewardedVideoActivity extends Activity {
}
