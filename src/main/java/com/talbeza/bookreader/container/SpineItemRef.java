package com.talbeza.bookreader.container;

public interface SpineItemRef {
    String getId();
    String getIdRef();
    ManifestItem getManifestItem();
    /**
     * Read this before walking getFallbackChain().
     */
    boolean hasCircularFallbackChain();
    String getFallbackType();
    ManifestItem[] getFallbackChain();

    /**
     * Tells whether this SpineItemRef belongs to the Spine's linear content or not.
     */
    boolean isLinear();

    SpreadLayoutSpec getSpreadLayoutSpec();

    /**
     * @deprecated use {@link #getManifestItem()} instead.
     */
    @Deprecated
    String getHref();

    /**
     * @deprecated use {@link #getManifestItem()} instead.
     */
    @Deprecated
    String getMediaType();

    /**
     * @return the Integer value representing cfi index
     */
    int getCfiIndex();
}
