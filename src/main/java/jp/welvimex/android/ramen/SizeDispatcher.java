/*
 * Runs at background priority, asks the listener for the size behind each size request's key and
 * passes the result to the request; a null size becomes an IOException, which Dispatcher routes to
 * onError.
 */
package jp.welvimex.android.ramen;

import android.os.Process;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * Takes size requests and answers them through the loader's listener.
 */
public class SizeDispatcher extends Dispatcher {
    private final TileLoader.TileLoadListener listener;

    public SizeDispatcher(@NonNull TileLoader.TileLoadListener listener, @NonNull BlockingQueue<SizeRequest> queue) {
        super(queue, Process.THREAD_PRIORITY_BACKGROUND);
        this.listener = listener;
    }

    @Override
    public void dispatch(@NonNull Request request) throws Throwable {
        SizeRequest sizeRequest = (SizeRequest) request;
        Size size = listener.loadSize(sizeRequest.key, sizeRequest);
        // A request cancelled while its size was loading gets neither the size nor an error.
        if (sizeRequest.cancelled) {
            return;
        }
        if (size == null) {
            throw new IOException("no size for " + sizeRequest.key);
        }
        sizeRequest.onSizeLoaded(size);
    }
}
