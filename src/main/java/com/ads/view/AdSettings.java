package com.ads.view;

import java.io.File;

/**
 * Stores different initialization values supplied for the Ad
 */

public class AdSettings {
    /**
     * Size in pixels of the ad frame, centred in its parent.
     */
    public int width;
    public int height;
    public MediaType mediaType = MediaType.VIDEO;
    public AdFormat format;
    String placement;
    public String videoUrl;
    public File cacheFile;
    /**
     * When true the end card shows at once, and no video player or video controls are built.
     */
    boolean endCardFirst;
    public MediaConfig closeConfig;
    public OverlayConfig clickableConfig;
    public BitmapEntry privacyConfig;
    public AdSlot extraConfig;
    /** End card: a URL, or HTML */
    public String endCard;
    public ClickCard clickCard;
    public AdSlot privacyCard;
    private boolean active = true;
    public boolean showSoundButton = false;

    public enum AdFormat {
        REWARD,
        INTERSTITIAL,
        NATIVE_AD,
        NATIVE_AD_FLEX,
    }

    public enum MediaType {
        VIDEO,
        HTML,
    }

    public enum AdSource {
        URL,
        HTML;
    }
}
