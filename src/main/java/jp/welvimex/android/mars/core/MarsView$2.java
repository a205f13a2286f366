package jp.welvimex.android.mars.core;

import java.util.ArrayList;
import java.util.Iterator;

public class MarsView$2 extends SimpleViewerStateListener {

    final MarsView view;
    final MarsView.InitialReference reference;

    public MarsView$2(MarsView marsview, MarsView.InitialReference initialreference) {
        super();
        view = marsview;
        reference = initialreference;
    }

    /**
     * Runs only once, because the listener removes itself before the deferred work is replayed.
     */
    @Override
    public void onLoadBook() {
        view.invalidCfiPending = true;
        view.removeViewerStateListener(this);
        MarsView.applyInitialReference(view, reference, false);
        view.viewerCore.onBookLoaded();
        MarsView.runPendingAction(view);
        // Copies the queue and then clears it, so a runnable that queues more work during the loop
        // adds to the emptied list and does not disturb this iteration.
        ArrayList arraylist = new ArrayList(view.pendingRunnables);
        view.pendingRunnables.clear();
        Iterator iterator = arraylist.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            Runnable runnable = (Runnable) iterator.next();
            runnable.run();
        } while (true);
    }
}
