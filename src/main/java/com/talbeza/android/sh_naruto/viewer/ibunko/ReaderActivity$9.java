package com.talbeza.android.sh_naruto.viewer.ibunko;

import java.util.concurrent.ThreadFactory;

class ReaderActivity$9 implements ThreadFactory {
    final ReaderActivity this$0;

    ReaderActivity$9(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override // java.util.concurrent.ThreadFactory
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        // Priority 1 is Thread.MIN_PRIORITY, so worker threads run at the lowest priority.
        thread.setPriority(1);
        return thread;
    }
}
