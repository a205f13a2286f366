/*
 * Holds the parsed results of the works API as three immutable value types: WorkData for a series,
 * EpisodeData for an episode and VolumeData for a volume. Each constructor only copies its
 * arguments, in parameter order, into final fields, with no validation, defaults or conversion.
 * The nested classes implement Serializable so they can be written with Java serialization; the
 * outer WorksInfo is only a namespace and holds no state.
 */
package com.talbeza.android.sh_naruto.common;

import java.io.Serializable;
import java.util.List;

/** Values parsed from the works API (api4app/v2/works, its episodes and volumes). */
public class WorksInfo {
    /** One work (a series). */
    public static class WorkData implements Serializable {
        public final String workIdToken;
        public final String title;
        public final String titlePronunciation;
        public final String description;
        public final boolean concluded;
        public final String landscapeImageUrl;
        /**
         * Both lists are stored by reference as given; serializing a WorkData needs each list's
         * runtime class to be Serializable, and nothing here ties the two lists to equal length.
         */
        public final List<String> authors;
        public final List<String> authorsKana;
        public final String colorWorkIdToken;
        public final String monochromeWorkIdToken;
        public final String shareString;
        public final String bottomBannerUrl;
        public final String image3Url;
        public final String catchphrase;
        public final String overlayBannerUrl;
        public final String imageUrl;
        /**
         * Kept as given; no range check, so zero or a negative count reaches callers unchanged.
         */
        public final int episodeCount;
        public final boolean showListFrom1st;
        public final String adGdfpPrerollNarutoAndroid;
        public final String adGdfpTopNarutoAndroid;

        /**
         * Twenty positional parameters, most of them String, so swapping two neighbours still
         * compiles and silently fills the wrong fields; keep callers in this exact order.
         */
        public WorkData(String workIdToken, String title, String titlePronunciation, String description, boolean concluded, String landscapeImageUrl, List<String> authors, List<String> authorsKana, String colorWorkIdToken, String monochromeWorkIdToken, String shareString, String bottomBannerUrl, String image3Url, String catchphrase, String overlayBannerUrl, String imageUrl, int episodeCount, boolean showListFrom1st, String adGdfpPrerollNarutoAndroid, String adGdfpTopNarutoAndroid) {
            this.workIdToken = workIdToken;
            this.title = title;
            this.titlePronunciation = titlePronunciation;
            this.description = description;
            this.concluded = concluded;
            this.landscapeImageUrl = landscapeImageUrl;
            this.authors = authors;
            this.authorsKana = authorsKana;
            this.colorWorkIdToken = colorWorkIdToken;
            this.monochromeWorkIdToken = monochromeWorkIdToken;
            this.shareString = shareString;
            this.bottomBannerUrl = bottomBannerUrl;
            this.image3Url = image3Url;
            this.catchphrase = catchphrase;
            this.overlayBannerUrl = overlayBannerUrl;
            this.imageUrl = imageUrl;
            this.episodeCount = episodeCount;
            this.showListFrom1st = showListFrom1st;
            this.adGdfpPrerollNarutoAndroid = adGdfpPrerollNarutoAndroid;
            this.adGdfpTopNarutoAndroid = adGdfpTopNarutoAndroid;
        }
    }

    /** One episode of a work; the paging totals of the response are copied into each. */
    public static class EpisodeData implements Serializable {
        /**
         * Being response-wide, these two values repeat across every episode parsed from one page,
         * so any element can supply them.
         */
        public final int totalEntries;
        public final int totalPages;
        public final int serialVolume;
        public final String contentId;
        public final String coverUrl;
        public final String subTitle;
        public final String workTitle;
        public final int priceInCoin;
        /**
         * isNew, isFree and priceInCoin are independent: the constructor does not make a free
         * episode cost zero coins.
         */
        public final boolean isNew;
        public final boolean isFree;
        /**
         * Both dates stay raw strings; nothing here parses them, so callers must handle the format
         * and any null.
         */
        public final String freeToPpvUntil;
        public final String updateNotificationDate;
        public final int rewardCoinOfReading;
        public final String name;
        public final String caUrl;

        /**
         * Fifteen positional parameters in field order; the ints and Strings are easy to swap
         * without a compile error.
         */
        public EpisodeData(int totalEntries, int totalPages, int serialVolume, String contentId, String coverUrl, String subTitle, String workTitle, int priceInCoin, boolean isNew, boolean isFree, String freeToPpvUntil, String updateNotificationDate, int rewardCoinOfReading, String name, String caUrl) {
            this.totalEntries = totalEntries;
            this.totalPages = totalPages;
            this.serialVolume = serialVolume;
            this.contentId = contentId;
            this.coverUrl = coverUrl;
            this.subTitle = subTitle;
            this.workTitle = workTitle;
            this.priceInCoin = priceInCoin;
            this.isNew = isNew;
            this.isFree = isFree;
            this.freeToPpvUntil = freeToPpvUntil;
            this.updateNotificationDate = updateNotificationDate;
            this.rewardCoinOfReading = rewardCoinOfReading;
            this.name = name;
            this.caUrl = caUrl;
        }
    }

    /** One volume of a work. */
    public static class VolumeData implements Serializable {
        /**
         * Unlike EpisodeData, a volume carries totalPages but no totalEntries.
         */
        public final int totalPages;
        public final String contentId;
        public final String coverUrl;
        public final int serialVolume;
        public final String name;
        public final int priceInCoin;

        /**
         * The order here differs from EpisodeData, with totalPages before contentId and
         * serialVolume after coverUrl, so callers must follow this signature rather than
         * EpisodeData's.
         */
        public VolumeData(int totalPages, String contentId, String coverUrl, int serialVolume, String name, int priceInCoin) {
            this.totalPages = totalPages;
            this.contentId = contentId;
            this.coverUrl = coverUrl;
            this.serialVolume = serialVolume;
            this.name = name;
            this.priceInCoin = priceInCoin;
        }
    }
}
