package com.talbeza.android.sh_naruto.common;

import java.io.Serializable;

/** One series offered for the daily (individual sequential) delivery. */
public class DailyEpisodeSeriesInfo implements Serializable {
    /** individual_sequential_delivery_id */
    public final String seriesId;
    public final String workIdToken;
    public final String title;
    /** latest_serial_volume: the number of episodes delivered so far. */
    public final int totalEpisodes;
    public final String imageUrl;

    public DailyEpisodeSeriesInfo(String seriesId, String workIdToken, String title, int totalEpisodes, String imageUrl) {
        this.seriesId = seriesId;
        this.workIdToken = workIdToken;
        this.title = title;
        this.totalEpisodes = totalEpisodes;
        this.imageUrl = imageUrl;
    }
}
