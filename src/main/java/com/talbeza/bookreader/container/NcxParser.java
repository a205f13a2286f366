/*
 * Builds an Ncx from an NCX table-of-contents XML document, using a namespace-aware SAX parser.
 * Each parse call gets a fresh ParserHandler, which reacts only to navPoint, navLabel and content
 * elements in the NCX namespace. A navPoint start records its depth and playOrder in a reused
 * NavPointBuilder. Label text is gathered in a NavLabelBuilder and attached when the navLabel
 * ends, and the content src passes through the UriFilter. A nav point is emitted when the next
 * navPoint starts or when its own element ends, so nested points come out as one flat list in
 * document order, each tagged with its nesting depth instead of forming a tree.
 */
package com.talbeza.bookreader.container;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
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
 * This class parses "toc.ncx" document.
 */
final class NcxParser {
    /** The namespace of ncx document. */
    public static final String NCX_NAMESPACE = "http://www.daisy.org/z3986/2005/ncx/";
    
    /** Names of elements/attributes defined in ncx schema. */
    public static final String NAV_POINT_ELEMENT_NAME = "navPoint";
    public static final String CONTENT_ELEMENT_NAME = "content";
    public static final String NAV_LABEL_ELEMENT_NAME = "navLabel";
    public static final String PLAY_ORDER_ATTRIBUTE_NAME = "playOrder";
    public static final String SRC_ATTRIBUTE_NAME = "src";
    public static final String XML_LANG_ATTRIBUTE_NAME = "xml:lang";
    
    /**
     * Used when playOrder is missing, not an integer, or not above zero, and as the builder's
     * reset value, so every emitted point has a positive play order.
     */
    private static final int DEFAULT_PLAY_ORDER = 1;
    /**
     * Used when a content element has no src or the filter yields null, so a nav point never
     * carries a null URI.
     */
    private static final URI EMPTY_URI = URI.create("");
    
    /**
     * Reused by every parse call; all per-document state lives in the handler created for each
     * call, so nothing carries over between documents.
     */
    private final SAXParser mParser;
    private final UriFilter mUriFilter;
    
    /**
     * ParserConfigurationException is not expected for this plain namespace-aware setup and is
     * rethrown as AssertionError; only SAXException reaches the caller.
     */
    NcxParser(UriFilter uriFilter) throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Needed to handle the default namespace.
        factory.setNamespaceAware(true);
        try {
            mParser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            throw new AssertionError(e);
        }
        mUriFilter = uriFilter;
    }
    
    /**
     * Malformed XML makes the SAX parser throw before createNewNcx runs, so no partial Ncx is
     * returned.
     */
    public final Ncx parse(InputSource source) throws IOException, SAXException {
        ParserHandler handler = new ParserHandler(mUriFilter);
        mParser.parse(source, handler);
        return handler.createNewNcx();
    }
    
    /*
     * ##########
     * # Helper classes
     * ##########
     */
    
    static final class ParserHandler extends DefaultHandler {
        /**
         * Both builders are reused for every element and reset through initialize rather than
         * recreated.
         */
        private final NavPointBuilder mNavPointBuilder = new NavPointBuilder();
        private final NavLabelBuilder mNavLabelBuilder = new NavLabelBuilder();
        
        private final List<Ncx.NcxNavPoint> mNavPoints = new ArrayList<>();
        
        /**
         * Counts navPoint elements currently open; a top-level navPoint is stamped with 0, its
         * child with 1.
         */
        private int mNavPointNestLevel = 0;
        /**
         * True from a navPoint start until that point is emitted, so a parent's end tag following
         * its child's end tag does not emit a point a second time.
         */
        private boolean mHasUncreatedNavPoint = false;
        /**
         * Gates characters(), so only text inside a navLabel, including text in its child
         * elements, is collected.
         */
        private boolean mIsParsingNavLabel = false;
        
        private final UriFilter mUriFilter;
        
        ParserHandler(UriFilter uriFilter) {
            mUriFilter = uriFilter;
        }
        
        // External entities and DTDs are never loaded.
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
        
        /*
         * ########
         * # Methods for parsing ncx 
         * ########
         */
        
        @Override
        public final void startElement(String namespaceUri, String localName,
                String qName, Attributes attributes) {
            // With namespace awareness on, an element with no namespace arrives with an empty URI
            // and is skipped here too.
            if (!namespaceUri.contentEquals(NCX_NAMESPACE)) {
                return;
            }
            if (localName.contentEquals(NAV_POINT_ELEMENT_NAME)) {
                startNavPointElement(attributes);
            } else if (localName.contentEquals(NAV_LABEL_ELEMENT_NAME)) {
                startNavLabelElement(attributes);
            } else if (localName.contentEquals(CONTENT_ELEMENT_NAME)) {
                startContentElement(attributes);
            }
        }

        @Override
        public final void endElement(String namespaceUri, String localName, String qName) {
            if (!namespaceUri.contentEquals(NCX_NAMESPACE)) {
                return;
            }
            // content needs no end handling because all its data comes from attributes at start.
            if (localName.contentEquals(NAV_POINT_ELEMENT_NAME)) {
                endNavPointElement();
            } else if (localName.contentEquals(NAV_LABEL_ELEMENT_NAME)) {
                endNavLabelElement();
            }
        }
        
        @Override
        public final void characters(char[] ch, int start, int length) {
            // SAX may deliver one text run in several chunks; addText appends each, and trimming
            // happens only when the label is created.
            if (mIsParsingNavLabel) {
                mNavLabelBuilder.addText(ch, start, length);
            }
        }
        
        /*
         * ########
         * # Internal methods
         * ##########
         */
        
        private void startNavPointElement(Attributes attributes) {
            // Emitting the pending point before starting a new one puts a parent ahead of its
            // children in the list.
            finishCurrentNavPoint();
            // In normal book, the content element comes after navPoint element.
            // So the NcxNavPoint is created later, when the next navPoint starts or this one ends.
            mHasUncreatedNavPoint = true;
            mNavPointBuilder.initialize();
            // Depth is stamped before the increment, so the value is the number of enclosing
            // navPoints.
            mNavPointBuilder.setNestLevel(mNavPointNestLevel);
            mNavPointBuilder.setPlayOrder(extractPlayOrder(attributes));
            ++mNavPointNestLevel;
        }
        
        private void finishCurrentNavPoint() {
            if (! mHasUncreatedNavPoint) {
                return;
            }
            // createNavPoint copies the labels, so the following initialize does not alter the
            // emitted point.
            mNavPoints.add(mNavPointBuilder.createNavPoint());
            mHasUncreatedNavPoint = false;
        }

        /**
         * Examples: "5" gives 5; "0", "-3" or "abc" give 1. This keeps setPlayOrder's
         * positive-value check from throwing.
         */
        private int extractPlayOrder(Attributes attributes) {
            // Check the attribute value is greater than 0.
            String playOrderString = attributes.getValue(NcxParser.PLAY_ORDER_ATTRIBUTE_NAME);
            int playOrder = DEFAULT_PLAY_ORDER;
            if (playOrderString != null) {
                try {
                    playOrder = Integer.parseInt(playOrderString);
                } catch (NumberFormatException e) {
                    // keep the default play order
                }
            }
            if (playOrder <= 0) {
                playOrder = DEFAULT_PLAY_ORDER;
            }
            return playOrder;
        }
        
        private void startNavLabelElement(Attributes attributes) {
            // initialize discards the previous label's text and language; the language stays null
            // when xml:lang is absent.
            mIsParsingNavLabel = true;
            mNavLabelBuilder.initialize();
            mNavLabelBuilder.setLang(attributes.getValue(NcxParser.XML_LANG_ATTRIBUTE_NAME));
        }

        /**
         * If a navPoint holds several content elements, the last one's URI wins.
         */
        private void startContentElement(Attributes attributes) {
            URI uri = null;
            
            String srcString = attributes.getValue(SRC_ATTRIBUTE_NAME);
            if (srcString != null) {
                uri = mUriFilter.filter(srcString);
            }
            if (uri == null) {
                uri = EMPTY_URI;
            }
            mNavPointBuilder.setUri(uri);
        }
        
        private void endNavPointElement() {
            finishCurrentNavPoint();
            // The guard keeps the depth at zero or above, so setNestLevel's non-negative check
            // always holds.
            if (mNavPointNestLevel > 0) {
                --mNavPointNestLevel;
            }
            
        }
        
        private void endNavLabelElement() {
            // With one navLabel nested in another, the inner end attaches the label and the outer
            // end returns here.
            if (! mIsParsingNavLabel) {
                return;
            }
            mNavPointBuilder.addNavLabel(mNavLabelBuilder.createNavLabel());
            mIsParsingNavLabel = false;
        }
        
        /*
         * #######
         * # Methods for creating data structure
         * #######
         */
        
        final Ncx createNewNcx() {
            // Wraps the handler's own list without copying, so the handler must not keep parsing
            // after this call.
            return new Ncx(Collections.unmodifiableList(mNavPoints));
        }
        
    }
    
    /*
     * Internal class.
     */
    
    static final class NavPointBuilder {  
        /**
         * The builder's label list is cleared between nav points; createNavPoint hands out a copy
         * of it.
         */
        private final List<Ncx.NavLabel> mNavLabels = new ArrayList<Ncx.NavLabel>(1);
        private int mNestLevel;
        private int mPlayOrder;
        private URI mUri;
        
        NavPointBuilder() {
            initialize();
        }
        
        /**
         * Restores the same defaults the constructor sets, so leftover data from the previous
         * point never leaks into the next.
         */
        public final void initialize() {
            mNestLevel = 0;
            mPlayOrder = DEFAULT_PLAY_ORDER;
            mNavLabels.clear();
            mUri = EMPTY_URI;
        }
        
        public final void setNestLevel(int nestLevel) {
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }
            mNestLevel = nestLevel;
        }
        
        public final void setPlayOrder(int playOrder) {
            if (playOrder <= 0) {
                throw new IllegalArgumentException();
            }
            mPlayOrder = playOrder;
        }
        
        public final void addNavLabel(Ncx.NavLabel navLabel) {
            if (navLabel == null) {
                throw new NullPointerException();
            }
            mNavLabels.add(navLabel);
        }
        
        public final void setUri(URI uri) {
            if (uri == null) {
                throw new NullPointerException();
            }
            mUri = uri;
        }
        
        public final Ncx.NcxNavPoint createNavPoint() {
            // Copying before wrapping detaches the point's labels from this reused list.
            List<Ncx.NavLabel> navLabels = Collections.unmodifiableList(
                    new ArrayList<Ncx.NavLabel>(mNavLabels));
            return new Ncx.NcxNavPoint(mNestLevel, mPlayOrder, navLabels, mUri);
        }
        
   }
    
    static final class NavLabelBuilder {
        private final StringBuilder mText = new StringBuilder();
        private String mLang;
        
        /**
         * Private, yet NcxParser's handler can still construct it because both are nested in the
         * same top-level class.
         */
        private NavLabelBuilder() {
        }
        
        public final void initialize() {
            mLang = null;
            mText.setLength(0);
        }
        
        public final void setLang(String lang) {
            mLang = lang;
        }
        
        public final void addText(char[] text, int start, int length) {
            mText.append(text, start, length);
        }
        
        public final Ncx.NavLabel createNavLabel() {
            // Trimming removes indentation and line breaks around the label, e.g. "\n  Chapter 1\n
            // " becomes "Chapter 1".
            String text = mText.toString().trim();
            return new Ncx.NavLabel(mLang, text);
        }
        
    }
}
