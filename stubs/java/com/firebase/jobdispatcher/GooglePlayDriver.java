// Stand-in for firebase-jobdispatcher's GooglePlayDriver: runs each job at once on the main thread
// by creating its JobService in this process.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(final Job job) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JobService service = job.service.newInstance();
                    service.attach(context);
                    service.onStartJob(new JobParameters(job.tag, job.extras));
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
