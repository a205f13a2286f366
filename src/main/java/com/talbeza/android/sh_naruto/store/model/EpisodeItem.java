package com.talbeza.android.sh_naruto.store.model;

/**
 * One row of a series' episode list.
 */
public class EpisodeItem {
    public final String contentId;
    public final String title;
    /** cover image URL; null shows {@link #coverResId} */
    public final String coverImageUrl;
    public int coverResId;
    /** release date as "yyyy-MM-ddTHH:mm:ss", or null */
    public final String releaseDate;
    /** price in coins; 0 or less is free */
    public final int price;
    /** coins the reader gets for reading the episode */
    public final int getCoinCount;
    public final boolean isFree;
    public final boolean isNew;
    /** link to an outside store; when set the row opens it instead of the episode */
    public final String externalUrl;

    public EpisodeItem(String contentId, String title, String coverImageUrl, String releaseDate, int price,
                       int getCoinCount, boolean isFree, boolean isNew, String externalUrl) {
        this.contentId = contentId;
        this.title = title;
        this.coverImageUrl = coverImageUrl;
        this.releaseDate = releaseDate;
        this.price = price;
        this.getCoinCount = getCoinCount;
        this.isFree = isFree;
        this.isNew = isNew;
        this.externalUrl = externalUrl;
    }
}
