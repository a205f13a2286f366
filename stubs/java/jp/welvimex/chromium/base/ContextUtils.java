// Stand-in for the repackaged Chromium base ContextUtils (jp.welvimex.chromium.base), which is not
// served: it keeps the application context and names the process.
package jp.welvimex.chromium.base;

import android.app.Application;
import android.content.Context;

public class ContextUtils {
    private static Context sApplicationContext;

    public static void initApplicationContext(Context context) {
        sApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }
}
