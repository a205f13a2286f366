// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its reward-video error codes. It loads no ads.
package com.jalreza.videoreward;

import com.jalreza.common.AdstirErrorCode;

public enum AdstirVideoRewardErrorCode implements AdstirErrorCode {
    UnKnown(0, "Unknown error"),
    NoFill(1, "No fill"),
    Internal(2, "Internal error"),
    InvalidSpot(3, "Invalid spot"),
    Timeout(4, "Timeout"),
    FailedToPlayback(5, "Failed to playback"),
    DidNotInitialize(6, "Did not initialize");

    private final int code;
    private final String message;

    AdstirVideoRewardErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getIntCode() {
        return code;
    }
}
