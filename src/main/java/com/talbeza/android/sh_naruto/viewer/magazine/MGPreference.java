/*
 * Writes the viewer's default preferences into the app's default SharedPreferences once. An init
 * flag, saved in the same edit, makes every later call return at once.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.talbeza.android.sh_naruto.R;

public class MGPreference {
    /**
     * Defaults stored on first initialisation.
     */
    public final static boolean PREFERENCE_USE_SHOW_YUBI_ICON = true;
    public final static boolean PREFERENCE_USE_SHOW_AMIAMI = true;
    public final static boolean PREFERENCE_USE_SHOW_PAGE_NUMBER = true;
    public final static boolean PREFERENCE_USE_SCREEN_ROTATE_LOCK = false;

    boolean mUseLandscapeScroll;
    boolean mShowYubiIcon;
    boolean mShowAmiAmi;
    boolean mShowPageNum;
    boolean mScreenRotateLock;

    public static void initPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing flag reads as false, so only the first run falls through and writes the
        // defaults.
        if (sp.getBoolean(context.getString(R.string.MGV_ID_PREFERENCE_INIT), false)) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_YUBI), PREFERENCE_USE_SHOW_YUBI_ICON);
        editor.putBoolean(context.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_AMI), PREFERENCE_USE_SHOW_AMIAMI);
        editor.putBoolean(context.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_PAGE), PREFERENCE_USE_SHOW_PAGE_NUMBER);
        editor.putBoolean(context.getString(R.string.MGV_ID_PREFERENCE_SCREEN_ROTATE_LOCK), PREFERENCE_USE_SCREEN_ROTATE_LOCK);
        // The flag is written in the same edit as the defaults, so they are committed together.
        editor.putBoolean(context.getString(R.string.MGV_ID_PREFERENCE_INIT), true);
        // commit writes synchronously, so the values are stored before the method returns.
        editor.commit();
    }

}
