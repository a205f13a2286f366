// Stand-in for Google Analytics v4's Logger.
package com.google.android.gms.analytics;

public class Logger {
    public void setLogLevel(int level) {
    }
}
