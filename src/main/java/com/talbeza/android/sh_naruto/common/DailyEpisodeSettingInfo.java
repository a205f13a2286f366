package com.talbeza.android.sh_naruto.common;

/** The user's daily delivery setting as the server returns it. */
public class DailyEpisodeSettingInfo {
    public final String workIdToken;
    public final String startDate;
    public final int startVolume;
    /** The current_downloadable_contents array as JSON text. */
    public final String currentDownloadableContents;
    public final String state;

    public DailyEpisodeSettingInfo(String workIdToken, String startDate, int startVolume, String currentDownloadableContents, String state) {
        this.workIdToken = workIdToken;
        this.startDate = startDate;
        this.startVolume = startVolume;
        this.currentDownloadableContents = currentDownloadableContents;
        this.state = state;
    }

    /** One entry of current_downloadable_contents. */
    public static class CurrentDownloadableContentsInfo {
        public final String individualDeliveryId;
        public final String workIdToken;
        /** content_id_token of the episode that may be downloaded now. */
        public final String episode;
        public final int serialVolume;

        public CurrentDownloadableContentsInfo(String individualDeliveryId, String workIdToken, String episode, int serialVolume) {
            this.individualDeliveryId = individualDeliveryId;
            this.workIdToken = workIdToken;
            this.episode = episode;
            this.serialVolume = serialVolume;
        }
    }
}
