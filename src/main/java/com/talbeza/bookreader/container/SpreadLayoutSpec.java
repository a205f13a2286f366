/*
 * Immutable, serializable bundle of layout settings for one spread position: page spread, page
 * side, device orientation, viewport properties, rendition layout and spread, access scroll and
 * orientation, plus a global rendition layout. Each nested enum parses a property string by exact,
 * case-sensitive match and falls back to a catch-all constant for null or unknown input. Some
 * enums also map back to standard EPUB property strings. equals and hashCode cover every field
 * except the global rendition layout, so two specs that differ only in that value are equal.
 * DEFAULT is the reflowable preset with automatic spread and both orientations.
 */
package com.talbeza.bookreader.container;

import java.io.Serializable;

/**
 * Setting values for rendering each spread position.
 */
public final class SpreadLayoutSpec implements Serializable {
    /**
     * Pins the serialized form's version so previously written instances can still be read while
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -180390187370701986L;

    /**
     * Parsed from a layout string with no mapping back; anything other than "full" or "double",
     * including null, becomes AUTO.
     */
    public
    enum PageSpread {
        AUTO,
        FULL,
        DOUBLE;

        /**
         * Matching is exact: "Full" or " full" give AUTO, not FULL.
         */
        public static PageSpread convertSonyLayout(String layout) {
            if (layout != null) {
                if ("full".contentEquals(layout)) {
                    return FULL;
                } else if ("double".contentEquals(layout)) {
                    return DOUBLE;
                }
            }
            return AUTO;
        }
    }

    /**
     * Only maps to a string, never from one; DEFAULT and CENTER both produce the center spread
     * property.
     */
    public
    enum PageSide {
        DEFAULT,
        LEFT,
        RIGHT,
        CENTER;

        /**
         * DEFAULT and any unlisted constant fall back to "page-spread-center", the same value as
         * CENTER. A null argument makes the switch throw NullPointerException.
         */
        public static String toStandardEpubProperty(PageSide pageSide) {
            String pageSideValue;
            switch (pageSide) {
                case CENTER:
                    pageSideValue = "page-spread-center";
                    break;
                case LEFT:
                    pageSideValue = "page-spread-left";
                    break;
                case RIGHT:
                    pageSideValue = "page-spread-right";
                    break;
                case DEFAULT:
                default:
                    pageSideValue = "page-spread-center";
                    break;
            }
            return pageSideValue;
        }
    }

    /**
     * Round-trips through strings; values outside "portrait", "landscape" and "both" become
     * UNDEFINED.
     */
    public
    enum DeviceOrientation {
        LANDSCAPE,
        PORTRAIT,
        BOTH,
        UNDEFINED;

        public static DeviceOrientation convert(String value) {
            if (value != null) {
                if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                } else if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }

        /**
         * UNDEFINED maps to an empty string, so a round trip of an unknown value gives "" rather
         * than the original text.
         */
        public static String toStandardEpubProperty(DeviceOrientation deviceOrientation) {
            String orientationValue;
            switch (deviceOrientation) {
                case LANDSCAPE:
                    orientationValue = "landscape";
                    break;
                case PORTRAIT:
                    orientationValue = "portrait";
                    break;
                case BOTH:
                    orientationValue = "both";
                    break;
                default:
                    orientationValue = "";
                    break;
            }
            return orientationValue;
        }
    }

    /**
     * The enum name differs from its string form: PREPAGINATED is written "pre-paginated" in both
     * directions.
     */
    public
    enum RenditionLayout {
        UNDEFINED,
        REFLOWABLE,
        PREPAGINATED; // 'pre-paginated' as the param string

        /**
         * Only the hyphenated "pre-paginated" matches; "prepaginated" gives UNDEFINED.
         */
        public static RenditionLayout convert(String value) {
            if (value != null) {
                if ("pre-paginated".contentEquals(value)) {
                    return PREPAGINATED;
                } else if ("reflowable".contentEquals(value)) {
                    return REFLOWABLE;
                }
            }
            return UNDEFINED;
        }

        /**
         * UNDEFINED gives an empty string; a null argument throws NullPointerException from the
         * switch.
         */
        public static String toStandardEpubProperty(RenditionLayout renditionLayout) {
            String renditionLayoutValue;
            switch (renditionLayout) {
                case PREPAGINATED:
                    renditionLayoutValue = "pre-paginated";
                    break;
                case REFLOWABLE:
                    renditionLayoutValue = "reflowable";
                    break;
                default:
                    renditionLayoutValue = "";
                    break;
            }
            return renditionLayoutValue;
        }
    }

    /**
     * Round-trips five strings, "none", "portrait", "landscape", "both" and "auto"; anything else,
     * including null, is UNDEFINED.
     */
    public
    enum RenditionSpread {
        UNDEFINED,
        NONE,
        PORTRAIT, // 'portrait' as the param string
        LANDSCAPE,
        BOTH,
        AUTO;

        public static RenditionSpread convert(String value) {
            if (value != null) {
                if ("none".contentEquals(value)) {
                    return NONE;
                } else if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                } else if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                } else if ("auto".contentEquals(value)) {
                    return AUTO;
                }
            }
            return UNDEFINED;
        }

        /**
         * Each named constant returns the same string convert accepts for it, so
         * convert(toStandardEpubProperty(x)) returns x; UNDEFINED gives "".
         */
        public static String toStandardEpubProperty(RenditionSpread renditionSpread) {
            String renditionSpreadValue;
            switch (renditionSpread) {
                case LANDSCAPE:
                    renditionSpreadValue = "landscape";
                    break;
                case PORTRAIT:
                    renditionSpreadValue = "portrait";
                    break;
                case BOTH:
                    renditionSpreadValue = "both";
                    break;
                case NONE:
                    renditionSpreadValue = "none";
                    break;
                case AUTO:
                    renditionSpreadValue = "auto";
                    break;
                default:
                    renditionSpreadValue = "";
                    break;
            }
            return renditionSpreadValue;
        }
    }

    /**
     * Parsed from a scroll property string with no mapping back; null or unrecognised text gives
     * UNDEFINED.
     */
    public
    enum AccessScroll {
        UNDEFINED,
        NONE,
        HORIZONTAL,
        VERTICAL,
        BOTH;

        public static AccessScroll convert(String value) {
            if (value != null) {
                if ("horizontal".contentEquals(value)) {
                    return HORIZONTAL;
                } else if ("vertical".contentEquals(value)) {
                    return VERTICAL;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                } else if ("none".contentEquals(value)) {
                    return NONE;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Parsed only, like AccessScroll; "both", "landscape" and "portrait" are recognised and
     * anything else is UNDEFINED.
     */
    public
    enum AccessOrientation {
        UNDEFINED,
        BOTH,
        LANDSCAPE,
        PORTRAIT;

        public static AccessOrientation convert(String value) {
            if (value != null) {
                if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                } else if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Fields hold whatever the constructor receives, null included; equals compares the enum
     * fields by identity, which also treats two nulls as equal.
     */
    private final PageSpread mPageSpread;
    private final PageSide mPageSide;
    private final DeviceOrientation mDeviceOrientation;

    // -- some semantic info
    private final ViewportProperties mViewportProperties;
    private final RenditionLayout mRenditionLayout;

    // -- layout info
    private final RenditionSpread mRenditionSpread;

    // -- layout/accessibility info
    private final AccessScroll mAccessScroll;
    private final AccessOrientation mAccessOrientation;

    /** the rendition:layout global setting. */
    private final RenditionLayout mGlobalRenditionLayout;


    /**
     * No argument is checked, so any field, including the viewport properties, may be null.
     */
    public SpreadLayoutSpec(PageSpread pageSpread, PageSide pageSide,
                DeviceOrientation deviceOrientation, ViewportProperties viewportProperties,
                RenditionLayout renditionLayout, RenditionSpread renditionSpread,
                AccessScroll accessScroll, AccessOrientation accessOrientation,
                RenditionLayout globalRenditionLayout) {
        mPageSpread = pageSpread;
        mPageSide = pageSide;
        mDeviceOrientation = deviceOrientation;

        mViewportProperties = viewportProperties;
        mRenditionLayout = renditionLayout;
        mRenditionSpread = renditionSpread;
        mAccessScroll = accessScroll;
        mAccessOrientation = accessOrientation;

        mGlobalRenditionLayout = globalRenditionLayout;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof SpreadLayoutSpec)) {
            return false;
        } else {
            SpreadLayoutSpec other = (SpreadLayoutSpec) obj;
            // Viewport properties are compared with equals and a null check;
            // mGlobalRenditionLayout takes no part in equality.
            return (mPageSpread == other.mPageSpread) && (mPageSide == other.mPageSide)
                    && (mDeviceOrientation == other.mDeviceOrientation)

                    && (mRenditionLayout == other.mRenditionLayout)
                    && (mRenditionSpread == other.mRenditionSpread)
                    && (mAccessScroll == other.mAccessScroll)
                    && (mAccessOrientation == other.mAccessOrientation)
                    && (mViewportProperties == null
                    ? other.mViewportProperties == null
                    : mViewportProperties.equals(other.mViewportProperties));
        }
    }

    @Override
    public final int hashCode() {
        // Combines the same eight fields as equals, in a fixed order: each step multiplies the
        // running value by 7 and XORs in the next field's hash, with null counting as 0. Leaving
        // out the global layout keeps equal specs hashing equal.
        int hashcode = mPageSpread != null ? mPageSpread.hashCode() : 0;
        hashcode = (hashcode * 7) ^ (mPageSide != null ? mPageSide.hashCode() : 0);
        hashcode = (hashcode * 7) ^ (mDeviceOrientation != null ? mDeviceOrientation.hashCode() : 0);
        hashcode = (hashcode * 7) ^ (mViewportProperties != null ? mViewportProperties.hashCode() : 0);
        hashcode = (hashcode * 7) ^ (mRenditionLayout != null ? mRenditionLayout.hashCode() : 0);
        hashcode = (hashcode * 7) ^ (mRenditionSpread != null ? mRenditionSpread.hashCode() : 0);
        hashcode = (hashcode * 7) ^ (mAccessScroll != null ? mAccessScroll.hashCode() : 0);
        hashcode = (hashcode * 7) ^ (mAccessOrientation != null ? mAccessOrientation.hashCode() : 0);
        return hashcode;
    }

    public final PageSpread getPageSpread() {
        return mPageSpread;
    }

    public final PageSide getPageSide() {
        return mPageSide;
    }

    public final DeviceOrientation getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public final ViewportProperties getViewportProperties() {
        return mViewportProperties;
    }

    public final RenditionLayout getRenditionLayout() {
        return mRenditionLayout;
    }

    public final RenditionSpread getRenditionSpread() {
        return mRenditionSpread;
    }

    public final AccessScroll getAccessScroll() {
        return mAccessScroll;
    }

    public final AccessOrientation getAccessOrientation() {
        return mAccessOrientation;
    }

    /**
     * This value does not affect equals or hashCode, so it cannot be used to tell apart specs
     * stored in a set or map.
     */
    public final RenditionLayout getGlobalRenditionLayout() {
        return mGlobalRenditionLayout;
    }

    // constant values
    public static final SpreadLayoutSpec DEFAULT =  // the param for most of the reflow
            new SpreadLayoutSpec(SpreadLayoutSpec.PageSpread.AUTO, SpreadLayoutSpec.PageSide.DEFAULT,
                    SpreadLayoutSpec.DeviceOrientation.BOTH, null,
                    RenditionLayout.REFLOWABLE,
                    RenditionSpread.AUTO,
                    AccessScroll.NONE,
                    AccessOrientation.BOTH, RenditionLayout.UNDEFINED);
}
