// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its logger. It loads no ads.
package com.jalreza.common;

public class Log {
    private static final String TAG = "AdStir";

    public static void d(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public static void e(Throwable t) {
        android.util.Log.e(TAG, String.valueOf(t), t);
    }
}
