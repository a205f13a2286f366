/*
 * Sends one contents-list request per block of 200 ids and reports each block's outcome through a
 * latch and an interrupt: success (code 0) counts the latch down, and any other code interrupts
 * waitingThread.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.List;
import java.util.concurrent.CountDownLatch;

class ChunkedRequestRunnable implements Runnable {
    int chunkCount;
    CountDownLatch latch;
    Thread waitingThread;
    boolean forceRefresh;
    List<String> ids;
    int total;
    ContentsManagerSyncTools sync;

    @Override
    public void run() {
        for (int i = 0; i < this.chunkCount; ++i) {
            // Example: total 450 with chunkCount 3 gives sublists [0,200), [200,400) and
            // [400,450); a chunkCount past ceil(total/200) makes fromIndex exceed toIndex, and
            // subList throws.
            final List<String> subList = this.ids.subList(i * 200, Math.min((i + 1) * 200, this.total));
            MGPurchaseContentsManager.requestContentsChunk(this.sync.manager, subList, new MGTaskManager.GetContentsListConnectionListener() {
                @Override
                public final void onContentsListAcquired(final int n, final String s) {
                    if (n != 0) {
                        ChunkedRequestRunnable.this.waitingThread.interrupt();
                    } else {
                        ChunkedRequestRunnable.this.latch.countDown();
                    }
                }
            }, this.forceRefresh);
        }
    }
}
