package com.talbeza.android.sh_naruto.store.model;

/**
 * The native ad row of an episode list.
 */
public class AdstirItem {
    public final String title;
    public final String description;
    public final String imageUrl;

    public AdstirItem(String title, String description, String imageUrl) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
    }
}
