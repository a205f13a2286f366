// Stand-in for the Nend ad SDK (net.nend.android), which is not served: replaces its NendAdFullBoardActivity, which its manifest declares. A plain, empty screen.
package net.nend.android.internal.ui.activities.fullboard;

import android.app.Activity;

public class NendAdFullBoardActivity extends Activity {
}
