/*
 * Read-only access to a parsed OPF package document, covering its metadata, navigation documents,
 * manifest fallbacks and book-wide rendition settings. OpfItem stands for a manifest item.
 * OpfItemRef stands for a spine itemref, which may carry its own spread layout.
 */
package com.talbeza.bookreader.container;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed OPF package document, read from the OPF XML or from a pre-rendered book's JSON.
 */
public interface OpfPackageDocumentBase {
    /** Date forms of dc:date, tried in this order. */
    DateFormat[] DATE_FORMATS = {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),
            new SimpleDateFormat("yyyy-MM", Locale.US),
            new SimpleDateFormat("yyyy", Locale.US),
    };

    interface OpfItem {
        String getId();

        String getHref();

        String getMediaType();

        /**
         * Id of the manifest item to use when this item cannot be shown, or null.
         */
        String getFallback();
    }

    interface OpfItemRef {
        String getId();

        String getIdref();

        boolean getIsLinear();

        SpreadLayoutSpec getSpreadLayoutSpec();
    }

    String[] getTitles();

    String[] getCreators();

    String[] getLanguages();

    Date getDefaultDate();

    Map<String, String> getSupportedPrefixes();

    List<String> getAccessMetaProperties(String property);

    OpfItemRef getToc();

    OpfItem getNavigationDocumentItem();

    OpfItem getRichNavigationDocumentItem();

    /**
     * Looks up the fallback item from a spine itemref or from an idref. hasCircularFallbackChain
     * lets callers detect a chain of fallbacks that loops back on itself.
     */
    OpfItem getFallbackItem(OpfItemRef spineItem);

    OpfItem getFallbackItem(String idref);

    boolean hasCircularFallbackChain(String idref);

    PageProgressionDirection getPageProgressionDirection();

    SpreadLayoutSpec.DeviceOrientation getGlobalRenditionOrientation();

    SpreadLayoutSpec.RenditionLayout getGlobalRenditionLayout();

    SpreadLayoutSpec.RenditionSpread getGlobalRenditionSpread();

    String getEbpajGuide();

    String getEbpajGuideVersion();
}
