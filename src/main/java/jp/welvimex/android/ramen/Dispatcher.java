/*
 * Runs a daemon worker loop that blocks on a shared queue, skips requests already cancelled, hands
 * the rest to the subclass's dispatch and reports any throwable to the request itself. quit() sets
 * a flag and interrupts the thread, so a blocked take() wakes up and the loop ends.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

/**
 * A worker thread that takes requests from a queue until it is quit. A request that throws gets
 * {@link Request#onError(Throwable)}.
 */
public abstract class Dispatcher extends Thread {
    private final BlockingQueue<? extends Request> queue;
    private final int threadPriority;
    private volatile boolean quit;

    public Dispatcher(@NonNull BlockingQueue<? extends Request> queue, int threadPriority) {
        this.queue = queue;
        this.threadPriority = threadPriority;
        setDaemon(true);
    }

    public abstract void dispatch(@NonNull Request request) throws Throwable;

    public final void quit() {
        quit = true;
        interrupt();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(threadPriority);
        while (!quit) {
            Request request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                // An interrupt from quit() arrives here; looping back rechecks the flag and exits.
                continue;
            }
            if (request.cancelled) {
                continue;
            }
            try {
                dispatch(request);
            } catch (Throwable e) {
                request.onError(e);
            }
        }
    }
}
