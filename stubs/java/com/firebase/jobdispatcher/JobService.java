// Stand-in for firebase-jobdispatcher's JobService (a Service that runs jobs).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_RETRY = 1;
    public static final int RESULT_FAIL_NORETRY = 2;

    void attach(Context context) {
        attachBaseContext(context);
    }

    public abstract boolean onStartJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        // Null here, unlike the library, which returns its own binder.
        return null;
    }
}
