/*
 * Holds static wallpaper settings: an enabled flag that starts false, and a storage path built
 * once at class load from the public Pictures directory plus the app id.
 */
package com.talbeza.android.sh_naruto.wallpaper;

import android.os.Environment;

import java.io.File;

class WallpaperConfig {

    static final String storageDir;

    static boolean enabled = false;

    static {
        String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        String appId = "com.talbeza.android.sh_naruto";
        storageDir = basePath + File.separatorChar + appId;
    }

}
