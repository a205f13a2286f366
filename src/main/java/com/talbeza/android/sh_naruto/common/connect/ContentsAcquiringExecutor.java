/*
 * Base class for tasks that fetch a light contents list on a handler thread. run() posts message 1
 * to the handler, which calls the subclass's acquire() on that handler's looper. The shared
 * listener parses the response body when the result code is 0, and in every case then calls
 * notifyCompleted, which runs the completion callback. Callers must set the managers, the handler
 * and the completion callback before run(). The FutureTask base wraps a no-op runnable and run()
 * is overridden, so the base class serves only for its cancelled state, which is checked during
 * parsing.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.FutureTask;

public abstract class ContentsAcquiringExecutor extends FutureTask<Void> {
    private static String logPrefix = "ContentsAcquiringExecutor:";
    /**
     * Package-private so AcquiringExecutorThreadManager can assign it after it starts the worker
     * looper; run() uses it without a null check.
     */
    ContentsAcquringExecutorHandler handler;
    protected MGContentsManager contentsManager;
    protected MGAccountManager accountManager;
    /**
     * Written by parseLightContentsList and read by the thread manager after the completion latch
     * is released.
     */
    MGContentsManager.LightContentsList lightContentsList;
    int pageNumber;
    int pageSize;
    private String order;
    protected Runnable completionCallback;
    final MGTaskManager.ContentsAcquiringListener contentsAcquiringListener = new MGTaskManager.ContentsAcquiringListener() {
        public final void onContentsAcquired(int success, byte[] body) {
            // A nonzero result skips parsing, leaving lightContentsList as it was, but still
            // signals completion so the waiting caller is released.
            if (success == 0) {
                ContentsAcquiringExecutor.this.parseLightContentsList(body);
            }
            ContentsAcquiringExecutor.this.notifyCompleted();
        }
    };

    class ContentsAcquringExecutorHandler extends Handler {
        public ContentsAcquringExecutorHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ContentsAcquiringExecutor.this.acquire();
                    return;
                default:
                    Log.e("PUBLIS", ContentsAcquiringExecutor.logPrefix + "handleMessage() receive unknown message =" + msg);
                    return;
            }
        }
    }

    /**
     * Subclasses start the request here on the handler thread. The result must eventually reach
     * contentsAcquiringListener, or completion is never signalled. The returned int is not used by
     * this class.
     */
    protected abstract int acquire();

    ContentsAcquiringExecutor() {
        // The no-op runnable and null result exist only to satisfy the FutureTask constructor.
        super(new Runnable() {
            public void run() {
            }
        }, null);
    }

    public final void setManagers(MGContentsManager contentsManager, MGAccountManager accountManager) {
        this.contentsManager = contentsManager;
        this.accountManager = accountManager;
    }

    public final void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    protected final void notifyCompleted() {
        if (this.completionCallback != null) {
            this.completionCallback.run();
        }
    }

    protected final void parseLightContentsList(byte[] body) {
        if (this.contentsManager == null) {
            Log.e("PUBLIS", logPrefix + "parseLightContentsList() mContentsManager is null");
            this.lightContentsList = null;
            return;
        }
        // The cancellable lets the parser check isCancelled() and stop once cancel() has been
        // called.
        this.lightContentsList = this.contentsManager.getLightContentsList(body, new MGTaskManager.Cancellable() {
            public final boolean checkCancelled() {
                return ContentsAcquiringExecutor.this.isCancelled();
            }
        });
    }

    protected final void setOrderAndPage(String order, int page, int size) {
        this.order = order;
        this.pageNumber = page;
        this.pageSize = size;
    }

    protected final String getEncodedOrder() {
        if (this.order == null) {
            return null;
        }
        return encodeOrder(this.order);
    }

    private static String encodeOrder(String order) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run.
            return URLEncoder.encode(order, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("PUBLIS", logPrefix + "encodeOrder() The conversion failed");
            return null;
        }
    }

    public void run() {
        // With no contents manager, nothing is posted, so acquire() and the completion callback do
        // not run.
        if (this.contentsManager == null) {
            Log.e("PUBLIS", logPrefix + "run() mContentsManager is null");
        } else {
            this.handler.sendMessage(this.handler.obtainMessage(1));
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // Always cancels without interrupting, whatever argument is passed.
        return super.cancel(false);
    }
}
