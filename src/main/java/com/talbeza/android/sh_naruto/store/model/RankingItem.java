package com.talbeza.android.sh_naruto.store.model;

/**
 * One work of a ranking.
 */
public class RankingItem {
    public final String workIdToken;
    public final String imageUrl;
    public final String title;
    /** author names joined with "/" */
    public final String authorName;
    /** null when the work has none */
    public final String catchphrase;

    public RankingItem(String workIdToken, String imageUrl, String title, String authorName, String catchphrase) {
        this.workIdToken = workIdToken;
        this.imageUrl = imageUrl;
        this.title = title;
        this.authorName = authorName;
        this.catchphrase = catchphrase;
    }
}
