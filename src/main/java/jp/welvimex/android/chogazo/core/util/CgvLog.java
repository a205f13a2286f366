/*
 * Logs under one tag, using the caller's class, method and line number as the message.
 */
package jp.welvimex.android.chogazo.core.util;

import android.util.Log;

/**
 * Log facade of the fixed-layout viewer. The no-argument forms log the calling method.
 */
public final class CgvLog {
    private static final String TAG = "chogazo";

    private CgvLog() {
    }

    private static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // Index 0 is caller() itself and 1 the public logging method, so 2 is the code that called
        // it; a shorter trace logs an empty message.
        if (trace.length > 2) {
            return trace[2].getClassName() + "." + trace[2].getMethodName() + ":" + trace[2].getLineNumber();
        }
        return "";
    }

    public static void verbose() {
        Log.v(TAG, caller());
    }

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void info() {
        Log.i(TAG, caller());
    }

    public static void error() {
        Log.e(TAG, caller());
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, caller(), throwable);
    }
}
