/*
 * Immutable outcome of a search, holding a FOUND, NOT_FOUND or ERROR status and a page number;
 * only code in this package can construct one.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

public class SearchResult {

    public enum Status {
        FOUND, NOT_FOUND, ERROR
    }

    private final Status mStatus;
    private final int mPageNumber;

    SearchResult(@NonNull Status status, int pageNumber) {
        mStatus = status;
        mPageNumber = pageNumber;
    }

    @NonNull
    public Status getStatus() {
        return mStatus;
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
