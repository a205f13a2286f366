// Stand-in for firebase-jobdispatcher's SimpleJobService: runs onRunJob on the calling thread.
package com.firebase.jobdispatcher;

public abstract class SimpleJobService extends JobService {
    public abstract int onRunJob(JobParameters job);

    @Override
    public boolean onStartJob(JobParameters job) {
        onRunJob(job);
        return false;
    }
}
