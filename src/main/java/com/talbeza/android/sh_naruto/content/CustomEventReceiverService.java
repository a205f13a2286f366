package com.talbeza.android.sh_naruto.content;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives custom events for the app; it has no events to pass on, as CustomEventReceiver lists
 * no actions.
 */
public class CustomEventReceiverService extends Service {

    /** Called by every screen when it resumes; nothing waits for it. */
    public static void notifyActivityResumed() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
