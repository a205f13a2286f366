/*
 * Writes verbose, debug, info and error entries under one fixed tag, each prefixed with the
 * calling class, method and source line taken from a fresh stack trace.
 */
package jp.welvimex.android.mars.core.util;

import android.util.Log;

/**
 * Log facade of the reflowable viewer. The no-argument forms log the calling method.
 */
public final class MarsLog {
    private static final String TAG = "mars";

    private MarsLog() {
    }

    private static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // Frame 0 is caller() and frame 1 the public log method, so frame 2 is its caller; a
        // shorter trace gives an empty string.
        if (trace.length > 2) {
            return trace[2].getClassName() + "." + trace[2].getMethodName() + ":" + trace[2].getLineNumber();
        }
        return "";
    }

    public static void trace() {
        Log.v(TAG, caller());
    }

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void info() {
        Log.i(TAG, caller());
    }

    public static void error(String message) {
        Log.e(TAG, caller() + " " + message);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, caller(), throwable);
    }
}
