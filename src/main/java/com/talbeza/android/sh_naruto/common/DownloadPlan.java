package com.talbeza.android.sh_naruto.common;

/**
 * How one download runs: whether the user already confirmed it, whether it is the free-bundled
 * (fbr) file set, whether its retry count starts again, and whether it goes to the head of the queue.
 */
public class DownloadPlan {
    public final boolean downloadChecked;
    public final boolean fbr;
    public final boolean resetRetry;
    public final boolean prior;

    public DownloadPlan(boolean downloadChecked, boolean fbr, boolean resetRetry, boolean prior) {
        this.downloadChecked = downloadChecked;
        this.fbr = fbr;
        this.resetRetry = resetRetry;
        this.prior = prior;
    }

    public DownloadPlan(boolean downloadChecked, boolean resetRetry, boolean prior) {
        this(downloadChecked, false, resetRetry, prior);
    }
}
