/*
 * Parses an EPUB 3 navigation document with a namespace-aware SAX parser and returns one list per
 * top-level XHTML nav element. A single Handler tracks the depth inside the current nav, the ol
 * nesting and the hidden ol levels. Each a or span link inside an ol becomes an item, carrying its
 * text, filtered href, epub:type values, hidden flag and nesting level. Elements outside the XHTML
 * namespace are ignored.
 */
package com.talbeza.bookreader.container;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the nav elements of an EPUB 3 navigation document (toc, page-list, landmarks ...).
 * Each nav gives one list; its nested ol/li entries are flattened with their nesting level.
 */
final class NavigationDocumentParser {
    static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";
    static final String OPS_NAMESPACE = "http://www.idpf.org/2007/ops";

    List<EpubNavigationList> parse(EpubPublicationImpl.RelativeUriFilter uriFilter, InputSource source)
            throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser;
        try {
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // The factory uses its default configuration, so a configuration failure is raised as
            // an AssertionError instead of a checked exception for callers.
            throw new AssertionError(e);
        }
        Handler handler = new Handler(uriFilter);
        parser.parse(source, handler);
        return handler.mLists;
    }

    /**
     * Splits a type attribute on whitespace: "toc  landmarks" gives [toc, landmarks], while null
     * or blank gives an empty list.
     */
    private static List<String> splitTypes(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(value.trim().split("\\s+"));
    }

    private static final class Handler extends DefaultHandler {
        private final UriFilter mUriFilter;
        final List<EpubNavigationList> mLists = new ArrayList<>();

        private boolean mInNav;
        private int mNavDepth;
        private boolean mNavHidden;
        private List<String> mNavTypes;
        private String mHeading;
        private List<EpubPublicationImpl.NavigationItemImpl> mItems;
        private int mOlLevel;
        /**
         * Holds the ol level at which the first hidden ol began, or -1 when no enclosing ol is
         * hidden.
         */
        private int mHiddenLevel = -1;

        private StringBuilder mText;
        private boolean mInHeading;
        private URI mHref;
        private List<String> mItemTypes;
        private boolean mItemHidden;
        /**
         * Nav depth at the item's start tag, used later to match its own end tag.
         */
        private int mItemDepth;

        Handler(UriFilter uriFilter) {
            mUriFilter = uriFilter;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (!XHTML_NAMESPACE.equals(uri)) {
                return;
            }
            // Outside a nav, only a nav start tag counts, and it resets all per-nav state. A nav
            // nested inside a nav is handled like any other element.
            if (!mInNav) {
                if ("nav".equals(localName)) {
                    mInNav = true;
                    mNavDepth = 0;
                    mNavTypes = splitTypes(attributes.getValue(OPS_NAMESPACE, "type"));
                    mNavHidden = attributes.getValue("hidden") != null;
                    mHeading = null;
                    mItems = new ArrayList<>();
                    mOlLevel = 0;
                    mHiddenLevel = -1;
                }
                return;
            }
            // Counts open XHTML elements below the nav, so the value is 0 only when the nav's own
            // end tag comes next.
            mNavDepth++;
            // Only the first h1 to h6 that appears before any ol becomes the heading.
            if (localName.matches("h[1-6]") && mOlLevel == 0 && mHeading == null) {
                mInHeading = true;
                mText = new StringBuilder();
            } else if ("ol".equals(localName)) {
                mOlLevel++;
                if (attributes.getValue("hidden") != null && mHiddenLevel < 0) {
                    mHiddenLevel = mOlLevel;
                }
            } else if (("a".equals(localName) || "span".equals(localName)) && mOlLevel > 0 && mText == null) {
                mItemDepth = mNavDepth;
                String href = attributes.getValue("href");
                mHref = href == null ? null : mUriFilter.filter(href);
                mItemTypes = splitTypes(attributes.getValue(OPS_NAMESPACE, "type"));
                // The item is hidden when the nav, any enclosing ol, or the element itself has a
                // hidden attribute.
                mItemHidden = mNavHidden || mHiddenLevel >= 0 || attributes.getValue("hidden") != null;
                mText = new StringBuilder();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (mText != null) {
                mText.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (!mInNav || !XHTML_NAMESPACE.equals(uri)) {
                return;
            }
            // At depth 0, the only XHTML end tag still open is the nav itself.
            if (mNavDepth == 0) {
                // </nav>
                mLists.add(new EpubPublicationImpl.EpubNavigationListImpl(mHeading, mItems, mNavTypes));
                mInNav = false;
                return;
            }
            mNavDepth--;
            if (mInHeading && localName.matches("h[1-6]")) {
                mHeading = mText.toString().trim();
                mInHeading = false;
                mText = null;
            } else if ("ol".equals(localName)) {
                // Leaving the ol that set the hidden level clears that level.
                if (mHiddenLevel == mOlLevel) {
                    mHiddenLevel = -1;
                }
                mOlLevel--;
            } else if (("a".equals(localName) || "span".equals(localName)) && mText != null
                    && mNavDepth + 1 == mItemDepth) {
                mItems.add(new EpubPublicationImpl.NavigationItemImpl(
                        mText.toString().trim(), mHref, mOlLevel - 1, mItemTypes, mItemHidden));
                mText = null;
            }
        }
    }
}
