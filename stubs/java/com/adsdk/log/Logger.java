// Stand-in for the com.adsdk ad library's Logger (not served): logs nothing.
package com.adsdk.log;

public class Logger {
    public static void logError() {
    }
}
