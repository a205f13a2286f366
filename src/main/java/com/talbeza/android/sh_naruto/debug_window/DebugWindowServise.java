package com.talbeza.android.sh_naruto.debug_window;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shows the debug window from a service, as API 26 and later require for overlays.
 */
public class DebugWindowServise extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugWindow window = DebugWindow.getInstance();
        if (window != null) {
            window.show();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The volume-up key may have hidden the window already, and hide throws for a window
        // that is not attached.
        DebugWindow window = DebugWindow.getInstance();
        if (window != null && window.shown) {
            window.hide();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
