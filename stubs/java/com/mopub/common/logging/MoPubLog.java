// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its logger. It loads no ads.
package com.mopub.common.logging;

public class MoPubLog {
    public static void i(String message) {
        android.util.Log.i("MoPub", String.valueOf(message));
    }
}
