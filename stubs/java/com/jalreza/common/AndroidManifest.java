// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its manifest check. It loads no ads.
package com.jalreza.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidManifest {
    /** Whether the app's manifest declares the activity. */
    public static boolean hasActivities(Context context, String activityClass) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
