/*
 * Runs load requests on four background dispatchers that share one blocking queue, and hands their
 * results back through a callback. enqueue puts a LoadRequest on the queue; each LoadDispatcher is
 * built on that queue, and its dispatch runs the request's execute, which passes its result to
 * deliver. onError answers a failure by delivering null. deliver either posts to the request's
 * Handler or calls back directly, and skips the callback once the request is cancelled.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.welvimex.android.ramen.Dispatcher;
import jp.welvimex.android.ramen.Request;

public class LoadExecutor {

    static class LoadDispatcher extends Dispatcher {

        @Override
        public final void dispatch(@NonNull Request request) throws Throwable {
            ((LoadRequest)request).execute();
        }

        LoadDispatcher(@NonNull BlockingQueue<LoadRequest> queue) {
            super(queue, 11);
        }
    }

    public interface ResultCallback<T> {
        void accept(@Nullable T result);
    }

    public abstract static class LoadRequest<T> extends Request {

        private final Handler handler;
        private final ResultCallback<T> callback;

        public LoadRequest(@Nullable Handler h, @NonNull ResultCallback<T> c) {
            handler = h;
            callback = c;
        }

        protected abstract void execute() throws Throwable;

        @Override
        public final void onError(@NonNull Throwable e) {
            deliver(null);
        }

        protected final void deliver(@Nullable final T result) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked when the posted Runnable runs, not when it is
                        // posted, so a request cancelled in between never reaches the callback.
                        if (cancelled) {
                            return;
                        }
                        callback.accept(result);
                    }
                });
            } else if (!cancelled) {
                callback.accept(result);
            }
        }
    }

    private static final int WORKER_THREAD_COUNT = 4;

    public final BlockingQueue<LoadRequest> queue = new LinkedBlockingQueue<>();
    public final Dispatcher[] dispatchers = new Dispatcher[WORKER_THREAD_COUNT];

    /**
     * Each dispatcher is started during construction, so requests enqueued right afterwards can be
     * picked up.
     */
    public LoadExecutor() {
        for (int i = 0; i < WORKER_THREAD_COUNT; ++i) {
            dispatchers[i] = new LoadDispatcher(queue);
            dispatchers[i].start();
        }
    }

    public final void enqueue(@NonNull LoadRequest r) {
        queue.add(r);
    }
}
