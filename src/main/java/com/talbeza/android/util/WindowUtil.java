package com.talbeza.android.util;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window settings shared by activities and dialogs.
 */
public final class WindowUtil {

    private WindowUtil() {
    }

    /** Hides the status bar when fullscreen is true and shows it again when false. */
    public static void setFullscreen(Window window, boolean fullscreen) {
        if (window == null) {
            return;
        }
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
