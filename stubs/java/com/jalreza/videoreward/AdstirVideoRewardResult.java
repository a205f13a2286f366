// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its reward-video result. It loads no ads.
package com.jalreza.videoreward;

public class AdstirVideoRewardResult {
    public enum Status {
        SHOWN, NOT_SHOWN
    }

    private Status status;

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
