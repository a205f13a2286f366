// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its SDK entry; initialising finishes at once. It loads no ads.
package com.mopub.common;

import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static boolean initialized;
    private static final PersonalInfoManager PERSONAL_INFO_MANAGER = new PersonalInfoManager();

    public static boolean isSdkInitialized() {
        return initialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        initialized = true;
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return PERSONAL_INFO_MANAGER;
    }
}
