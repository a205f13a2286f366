/*
 * Maps the current orientation to fixed ad sizes: width 480 in portrait and 800 otherwise, height
 * 48 in both; it also returns a private readiness flag.
 */
package com.talbeza.netad;

import android.content.Context;

class NetAd {
    private static boolean ready = false;
    private static String cachedOrientation = null;
    
    public static boolean isReady() {
        return ready;
    }
    public static int getAdWidth(Context context) {
        if ( AdManager.getOrientation(context).equals("portrait") ) {
    		return 480;
    	} else {
    		return 800;
    	}
    }
    
    public static int getAdHeight(Context context) {
    	if ( AdManager.getOrientation(context).equals("portrait") ) {
    		return 48;
    	} else {
    		return 48;
    	}
    }
}
