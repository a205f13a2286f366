// Stand-in for play-services-analytics (Google Analytics v4). Universal Analytics no longer takes
// hits, and the AAR would need the lead's pom work, so this sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return new Logger();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
