package jp.welvimex.android.ramen;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

/**
 * Runs work on the GL thread of a GLSurfaceView with its GL10. Work is queued and run by
 * {@link #runPending(GL10)} from the renderer's onDrawFrame. While no GL surface exists (before it
 * is created, or on a host without a GL thread), queued work runs on the main looper with a GL10
 * that does nothing, so that state changes and callbacks still happen.
 */
public class GlHandler {
    private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    } else if (type == int.class) {
                        return 0;
                    } else if (type == String.class) {
                        return "";
                    }
                    return null;
                }
            });

    private final GLSurfaceView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConcurrentLinkedQueue<GlRunnable> pending = new ConcurrentLinkedQueue<>();
    private volatile boolean surfaceReady;

    private final Runnable drainWithoutGl = new Runnable() {
        @Override
        public void run() {
            if (!surfaceReady) {
                runPending(NO_GL);
            }
        }
    };

    public GlHandler(@NonNull GLSurfaceView view) {
        this.view = view;
    }

    /** Called by the renderer when its surface is created (true) or lost (false). */
    public final void setSurfaceReady(boolean ready) {
        surfaceReady = ready;
    }

    /** Queues work for the GL thread. */
    public final void post(@NonNull GlRunnable runnable) {
        pending.add(runnable);
        if (surfaceReady) {
            view.requestRender();
        } else {
            mainHandler.post(drainWithoutGl);
        }
    }

    /** Queues a plain task for the GL thread. */
    public final void queueEvent(@NonNull final Runnable runnable) {
        post(new GlRunnable() {
            @Override
            public void run(@NonNull GL10 gl) {
                runnable.run();
            }
        });
    }

    /** Runs the queued work with the given GL; called on the GL thread. */
    public final void runPending(@NonNull GL10 gl) {
        GlRunnable runnable;
        while ((runnable = pending.poll()) != null) {
            runnable.run(gl);
        }
    }
}
