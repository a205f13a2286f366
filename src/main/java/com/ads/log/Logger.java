package com.ads.log;

import android.util.Log;

/**
 * Error log of the ad views.
 */
public class Logger {
    private static final String TAG = "AdView";

    public static void logError() {
        Log.e(TAG, "media player error");
    }
}
