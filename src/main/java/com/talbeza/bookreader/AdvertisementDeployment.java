package com.talbeza.bookreader;

/**
 * One advertisement page of a fixed-layout book: shown after page {@link #afterPage}
 * (1-based; -2 before the first page).
 */
public class AdvertisementDeployment {
    public final String id;
    public final int afterPage;

    public AdvertisementDeployment(String id, int afterPage) {
        this.id = id;
        this.afterPage = afterPage;
    }
}
