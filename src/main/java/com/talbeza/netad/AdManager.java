/*
 * Static store for ad-request settings shared by the whole process: targeting fields, the request
 * endpoint URL, and helpers that read the app package name and screen orientation from a Context.
 * Every field is static, so a value set here applies to every ad view. The package name is looked
 * up once and then cached.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.GregorianCalendar;

public class AdManager {
    public static enum Gender {
        MALE, FEMALE
    }
    
    // ----------------------------------------------
    private static GregorianCalendar birthDate;
    private static Gender gender;
    private static String keywords;
    private static String[] keywordSet;
    private static String region;
    private static String carrier;    
    private static String nickname;
    private static String urlParamName = "url";
    private static String packageName;
    private static boolean adsEnabled = true;
    // The house-ad request URL. A system property of the host's own name points it elsewhere (host[:port]);
    // "sh_naruto.scheme" sets the scheme.
    private static String customParameter = System.getProperty("sh_naruto.scheme", "https") + "://"
            + System.getProperty("netad.talbeza.example", "netad.talbeza.example") + "/netad/ad.json";
    private static boolean debugMode = false;
    private static int requestTimeout = 10000;

    private static Location lastLocation;
    private static LocationListener locationListener = new LocationListener() {
        public final void onLocationChanged(Location location) {
            NetAd.isReady();
            lastLocation = location;
        }
        
        public final void onProviderDisabled(String s) {
        }
        
        public final void onProviderEnabled(String s) {
        }
        
        public final void onStatusChanged(String s, int i, Bundle bundle) {
        }
    };

    /**
     * The first non-null lookup is cached for the life of the process, so later calls ignore their
     * context's package. A null context still returns null, even after caching.
     */
    public static String getPackageName(Context context) {
        if ( context == null ) {
            return null;
        }
        if ( packageName != null ) return packageName;

        ApplicationInfo info = context.getApplicationInfo();
        if ( info == null ) return null;
        packageName = info.packageName;
        
        NetAd.isReady();
        return packageName;
    }
    /**
     * Any orientation other than landscape, including undefined, is reported as "portrait". It
     * returns null when the context, its resources or its configuration is missing.
     */
    public static String getOrientation(Context context) {
        if ( context == null ) {
            return null;
        }
        Resources rs = context.getResources();
        if ( rs == null ) {
            return null;
        }
        Configuration config = rs.getConfiguration();
        
        if ( config == null ) {
            return null;
        }
        
        if ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            NetAd.isReady();
            return "landscape";
        } else {
            NetAd.isReady();
            return "portrait";
        }
    }
    
    /**
     * Replaces the request URL with no checks; null is accepted too.
     */
    public static void setCustomParameter(String param) {
        AdManager.customParameter = param;
    }
    
    public static String getCustomParameter() {
        return AdManager.customParameter;
    }
}
