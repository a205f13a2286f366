package com.talbeza.android.sh_naruto.viewer.magazine;

import java.util.concurrent.ThreadFactory;

class MGSoundManager$2 implements ThreadFactory {
    final MGSoundManager soundManager;

    MGSoundManager$2(MGSoundManager mgSoundManager) {
        this.soundManager = mgSoundManager;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Priority 1 equals Thread.MIN_PRIORITY, so these threads yield to other work.
        thread.setPriority(1);
        return thread;
    }
}
