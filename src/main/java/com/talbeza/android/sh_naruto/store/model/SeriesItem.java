package com.talbeza.android.sh_naruto.store.model;

/**
 * A series (work) as the series screens show it.
 */
public class SeriesItem {
    public final String workIdToken;
    public final String imageUrl;
    /** the catch line shown above the title */
    public final String headline;
    public final String title;
    /** author names joined with "/" */
    public final String author;
    public final String description;

    public SeriesItem(String workIdToken, String imageUrl, String headline, String title, String author, String description) {
        this.workIdToken = workIdToken;
        this.imageUrl = imageUrl;
        this.headline = headline;
        this.title = title;
        this.author = author;
        this.description = description;
    }

    /** A series with no data, shown until the real one is loaded. */
    public static SeriesItem createEmpty() {
        return new SeriesItem(null, null, null, "", "", "");
    }
}
