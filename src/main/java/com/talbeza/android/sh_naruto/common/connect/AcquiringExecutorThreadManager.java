/*
 * Runs a ContentsAcquiringExecutor on a new HandlerThread and blocks the caller until the executor
 * reports completion, then returns the light contents list it parsed. The lock lets only one
 * caller at a time hold an executor in mExecutor. The executor's completion callback counts down
 * the latch that the caller waits on. After the wait, whether it ends normally or by interrupt,
 * the thread is quit. The debug fetching flag is set on entry and cleared on each return path.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.debug_window.DebugWindow;

import java.util.concurrent.CountDownLatch;

public class AcquiringExecutorThreadManager {
    private ContentsAcquiringExecutor mExecutor = null;
    private static String logPrefix = "AcquiringExecutorThreadManager:";
    private final Object lock = new Object();

    public final MGContentsManager.LightContentsList loadLightContentsList(final ContentsAcquiringExecutor contentsExecutor) {
        DebugWindow.setContentsListFetching(true);
        HandlerThread thread = new HandlerThread("UpdateLightContentsListExecutorThread", 10);
        thread.setPriority(1);
        thread.start();
        final CountDownLatch latch = new CountDownLatch(1);
        Handler handler = new Handler(thread.getLooper());
        MGContentsManager.LightContentsList list;
        synchronized (lock) {
            handler.post(new Runnable() {
                public void run() {
                    mExecutor = contentsExecutor;
                    // The handler must be built on this worker's looper because the executor's
                    // run() posts message 1 to it, so acquire() then runs on this thread and not
                    // the caller's.
                    mExecutor.handler = mExecutor.new ContentsAcquringExecutorHandler(Looper.myLooper());
                    mExecutor.setCompletionCallback(new Runnable() {
                        public void run() {
                            latch.countDown();
                        }
                    });
                    mExecutor.run();
                }
            });
            try {
                // Precondition: the executor needs its managers set, because otherwise its run()
                // posts nothing and this latch is never released.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e("PUBLIS", logPrefix + "execute() The failed in await()");
                // Restores the interrupt flag cleared by the caught exception so callers further
                // up can still see it.
                Thread.currentThread().interrupt();
                mExecutor = null;
                DebugWindow.setContentsListFetching(false);
                return null;
            } finally {
                thread.quit();
            }
            if (mExecutor == null) {
                Log.e("PUBLIS", logPrefix + "getResultLightContentsList() mExecutor is null");
                list = null;
            } else {
                // Stays null when the response failed or no contents manager was set on the
                // executor.
                list = mExecutor.lightContentsList;
            }
            mExecutor = null;
        }
        DebugWindow.setContentsListFetching(false);
        return list;
    }
}
