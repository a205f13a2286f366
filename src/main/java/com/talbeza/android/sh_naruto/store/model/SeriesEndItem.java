/*
 * Immutable value for one finished series: its id token, image URL, title and joined author names,
 * each set once by the constructor.
 */
package com.talbeza.android.sh_naruto.store.model;

/**
 * One finished series.
 */
public class SeriesEndItem {
    public final String workIdToken;
    public final String imageUrl;
    public final String title;
    /** author names joined with "/" */
    public final String authorName;

    public SeriesEndItem(String workIdToken, String imageUrl, String title, String authorName) {
        this.workIdToken = workIdToken;
        this.imageUrl = imageUrl;
        this.title = title;
        this.authorName = authorName;
    }
}
