// Stand-in for firebase-jobdispatcher's Driver.
package com.firebase.jobdispatcher;

public interface Driver {
    void schedule(Job job);
}
