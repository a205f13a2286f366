package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/**
 * The highlight area of a link.
 */
public class LinkHighlightArea {
    private final String mLinkId;
    private final int mWidth;
    private final int mHeight;

    /**
     * Inhibit outer class instantiating.
     */
    LinkHighlightArea() {
        // This constructor leaves the id empty and both sizes zero. The fields are final, so an
        // instance keeps these values.
        mLinkId = "";
        mWidth = 0;
        mHeight = 0;
    }

    /**
     * @return The identifier of the link.
     */
    @NonNull
    public String getLinkId() {
        return mLinkId;
    }

    /**
     * @return The width of the highlight area.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return The height of the highlight area.
     */
    public int getHeight() {
        return mHeight;
    }
}
