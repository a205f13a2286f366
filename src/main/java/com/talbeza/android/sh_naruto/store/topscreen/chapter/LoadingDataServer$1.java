package com.talbeza.android.sh_naruto.store.topscreen.chapter;

import android.os.CountDownTimer;

class LoadingDataServer$1
        extends CountDownTimer {
    final LoadingDataServer nrLoadingDataServer;

    LoadingDataServer$1
            (final LoadingDataServer nrLoadingDataServer) {
        // Runs for one hour (3,600,000 ms) with one-second ticks that do nothing. When it ends,
        // both page caches are emptied.
        super(3600000L, 1000L);
        this.nrLoadingDataServer = nrLoadingDataServer;
    }

    public void onTick(final long millisUntilFinished) {
    }

    public void onFinish() {
        nrLoadingDataServer.primaryCache.clear();
        nrLoadingDataServer.secondaryCache.clear();
    }
}
