/*
 * Parses an EPUB OPF package document from a stream in a single SAX pass and keeps the results for
 * later queries: metadata strings, a date, manifest items keyed by id, spine references and layout
 * settings. The constructor builds a ChainedHandler that forwards SAX events, in insertion order,
 * to a list of small handlers. Each handler reacts to one kind of element and stores what it finds
 * in fields of the enclosing instance. Property values such as "rendition:layout" are expanded to
 * full IRIs through mPrefixes, which the package element's prefix attribute can extend. Each
 * itemref gets a SpreadLayoutSpec resolved while parsing, and later lookups follow manifest
 * fallback chains through FallbackChainIterator.
 */
package com.talbeza.bookreader.container;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All state is filled in by the constructor; several getters then return the stored arrays, lists
 * and maps themselves rather than copies.
 */
public class OpfPackageDocument implements OpfPackageDocumentBase {
    // OPFで定義済の名前空間接頭辞とIRIをパースに取り込むための定数群
    public static final String DEFAULT_IRI_PREFIX = "http://idpf.org/epub/vocab/package/#";
    /**
     * Value seeded for the "rendition" prefix. It differs from RENDITION_IRI_PREFIX_IGNORABLE only
     * by the trailing '#', and a package declaration of the form without '#' is not registered, so
     * expansions keep the '#'.
     */
    public static final String RENDITION_IRI_PREFIX = "http://www.idpf.org/vocab/rendition/#";
    // rendition接頭辞の宣言として無視するIRI
    public static final String RENDITION_IRI_PREFIX_IGNORABLE = "http://www.idpf.org/vocab/rendition/";
    // ナビゲーション文書の指定に使用
    static final String PROPERTY_DEFAULT_NAV = DEFAULT_IRI_PREFIX + "nav";
    // 表紙画像の指定に使用
    static final String PROPERTY_COVER_IMAGE = "http://idpf.org/epub/vocab/package/#cover-image";
    // 奇数/偶数ページの別や中央へ配置の指定に使用
    static final String PROPERTY_PAGE_SPREAD_LEFT = "http://idpf.org/epub/vocab/package/#page-spread-left";
    static final String PROPERTY_PAGE_SPREAD_RIGHT = "http://idpf.org/epub/vocab/package/#page-spread-right";
    /**
     * Unlike the left and right variants this one is in the rendition namespace, so
     * "rendition:page-spread-center" matches it while an unprefixed "page-spread-center" expands
     * into the package namespace and does not.
     */
    static final String PROPERTY_PAGE_SPREAD_CENTER = "http://www.idpf.org/vocab/rendition/#page-spread-center";
    // レンダリングの定義の指定に使用
    static final String PROPERTY_RENDITION_ORIENTATION = RENDITION_IRI_PREFIX + "orientation";
    static final String PROPERTY_RENDITION_LAYOUT = RENDITION_IRI_PREFIX + "layout";
    static final String PROPERTY_RENDITION_SPREAD = RENDITION_IRI_PREFIX + "spread";

    /**
     * Meta properties under this IRI are read only when SUPPORT_SONY_EXTENSION is true; with it
     * false, the mSonyLayout fields keep their initial values for every spine item.
     */
    public static final String SONY_LAYOUT_IRI_PREFIX = "http://xmlns.sony.net/e-book/prs/layoutoptions/";
    // Sony Layout Extensionを有効化するか否かのFlag
    public static final boolean SUPPORT_SONY_EXTENSION = false;

    /**
     * Seeded in mPrefixes under "access", so "access:scroll" expands to PROPERTY_ACCESS_SCROLL
     * without any prefix declaration in the package.
     */
    public static final String ACCESS_LAYOUT_IRI_PREFIX = "http://www.access-company.com/2012/layout#";
    static final String PROPERTY_ACCESS_ORIENTATION = ACCESS_LAYOUT_IRI_PREFIX + "orientation";
    static final String PROPERTY_ACCESS_SCROLL = ACCESS_LAYOUT_IRI_PREFIX + "scroll";
    static final String PROPERTY_ACCESS_METADATA = ACCESS_LAYOUT_IRI_PREFIX + "metadata";
    /**
     * Accepted by AccessMetaPropertyHandler but not seeded in mPrefixes, so a meta in this
     * namespace is only recognised when the package prefix attribute declares a prefix for it.
     */
    public static final String ACCESS_MEDIA_IRI_PREFIX = "http://www.access-company.com/2014/media#";

    /**
     * Not seeded in mPrefixes either; the guide-version meta handler matches only when the package
     * declares a prefix mapping to this IRI.
     */
    public static final String EBPAJ_IRI_PREFIX = "http://www.ebpaj.jp/";

    /**
     * Immutable record of one spine itemref or of the spine toc reference: its own id, the
     * manifest id it points to, whether it is linear, and the layout resolved for it during
     * parsing.
     */
    public static class OpfItemRef implements OpfPackageDocumentBase.OpfItemRef {
        private final String mId;
        private final String mIdref;
        private final boolean mIsLinear;
        private final SpreadLayoutSpec mSpreadLayoutSpec;

        /**
         * Defaults to non-linear and SpreadLayoutSpec.DEFAULT; the spine toc reference is built
         * this way with a null id.
         */
        public OpfItemRef(String id, String idref) {
            this(id, idref, false);
        }

        public OpfItemRef(String id, String idref, boolean isLinear) {
            this(id, idref, isLinear, SpreadLayoutSpec.DEFAULT);
        }

        public OpfItemRef(String id, String idref, boolean isLinear,
                SpreadLayoutSpec spreadLayoutSpec) {
            this.mId = id;
            this.mIdref = idref;
            this.mIsLinear = isLinear;
            this.mSpreadLayoutSpec = spreadLayoutSpec;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getIdref() {
            return mIdref;
        }

        @Override
        public boolean getIsLinear() {
            return mIsLinear;
        }

        @Override
        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }
    }

    /**
     * Immutable manifest entry. The parser only creates one when id, href and media-type are all
     * present, so getMediaType and getHref are non-null for parsed items; fallback may be null and
     * otherwise names another manifest id.
     */
    public static class OpfItem implements OpfPackageDocumentBase.OpfItem {
        private final String mId;
        private final String mMediaType;
        private final String mHref;
        private final String mFallback;

        public OpfItem(String id, String mediaType, String href, String fallback) {
            this.mId = id;
            this.mMediaType = mediaType;
            this.mHref = href;
            this.mFallback = fallback;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getFallback() {
            return mFallback;
        }
    }

    /**
     * Fans each of the five SAX callbacks it overrides out to every registered handler, so one
     * parse drives all handlers; other DefaultHandler events keep their default behaviour.
     */
    static class ChainedHandler extends DefaultHandler {
        List<DefaultHandler> mHandlerChain = new ArrayList<>();

        private ChainedHandler() {}

        // 各イベントをmHandlerChainの全ハンドラへ順に転送する
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.characters(ch, start, length);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.endDocument();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.endElement(uri, localName, qName);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.startDocument();
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.startElement(uri, localName, qName, attributes);
            }
        }

        /**
         * Handlers are invoked for each event in the order they were added here.
         */
        private void add(DefaultHandler handler) {
            mHandlerChain.add(handler);
        }
    }

    /**
     * 静的コンテンツをパースした結果を保存するハンドラの抽象クラス. 様々な種類の静的コンテンツをケースバイケースで取り出したいので, 個別のコンテンツの種別に応じて解析処理の具象クラスを用意する.
     */
    abstract static class SimpleCharactorsHandler extends DefaultHandler {
        /**
         * Local name only; the namespace is not compared, so "title" matches dc:title and any
         * other element named title.
         */
        private final String mTagName;
        /**
         * Non-null exactly while an mTagName element is open and its text is being collected.
         */
        private StringBuffer mBuffer;
        /**
         * Only gates startElement, so after deactivate an element that is already open still
         * completes and reports.
         */
        private boolean mIsActive;

        /**
         * @param tagName : タグ名
         */
        private SimpleCharactorsHandler(String tagName) {
            mTagName = tagName;
            mIsActive = true;
        }

        /**
         * mTagNameタグの中に出現した文字データをバッファへ蓄積するメソッド.
         */
        @Override
        public void characters(char[] ch, int start, int length) {
            // Appends all text between the element's start and end, including text of nested child
            // elements.
            if (mBuffer != null) {
                mBuffer.append(ch, start, length);
            } else {
                return;
            }
        }

        /**
         * mTagNameタグが終了した時に, 前後の空白を除いた文字データを{@link #onFindCharactors(String)}へ渡すコールバック.
         */
        @Override
        public void endElement(String uri, String localName, String qName) {
            // A nested element with the same name closes the buffer at its own end, because its
            // start was ignored.
            if (!localName.equals(mTagName) || mBuffer == null) {
                return;
            }
            // Only leading and trailing spaces, tabs, CR and LF are removed, e.g. "\n  Alice \t"
            // reports "Alice"; inner whitespace stays.
            onFindCharactors(mBuffer.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", ""));
            // Resetting lets later elements with the same name be collected and reported
            // separately.
            mBuffer = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (!mIsActive || !localName.equals(mTagName)) {
                return;
            }
            if (mBuffer != null) {
                // mTagNameタグ内にmTagNameタグなし
                return;
            }
            mBuffer = new StringBuffer();
        }

        /**
         * Called once per completed element with its trimmed text, which can be an empty string.
         */
        protected abstract void onFindCharactors(String chars);

        /**
         * Stops further elements from being collected; the date handler uses it so only the first
         * date is taken.
         */
        protected void deactivate() {
            mIsActive = false;
        }
    }

    /**
     * meta要素のproperty属性が指定のIRIに一致する場合のみ文字データを取り出すハンドラ
     */
    abstract class MetaPropertyHandler extends SimpleCharactorsHandler {
        /**
         * Full IRI to match; the attribute value is expanded before comparison.
         */
        private final String mProperty;

        MetaPropertyHandler(String property) {
            super("meta");
            this.mProperty = property;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // The property attribute is checked on any element; the superclass then accepts only
            // meta elements. Example: with the seeded prefixes, "rendition:layout" expands to
            // RENDITION_IRI_PREFIX + "layout" and matches PROPERTY_RENDITION_LAYOUT.
            String property = attributes.getValue("property");
            if (property == null) {
                return;
            }
            String prop = expandPropertyToIri(property);
            // An undeclared prefix yields null and the element is ignored.
            if (prop == null) {
                return;
            }
            if (!prop.contentEquals(mProperty)) {
                return;
            }
            super.startElement(uri, localName, qName, attributes);
        }
    }

    /**
     * ACCESS拡張の名前空間を持つmeta要素のプロパティ名と値を取り出すハンドラ
     */
    abstract class AccessMetaPropertyHandler extends SimpleCharactorsHandler {
        /**
         * Reference name of the latest property attribute seen, without its prefix, e.g. "scroll"
         * for "access:scroll"; values are reported under this key.
         */
        String mProperty = null;

        AccessMetaPropertyHandler() {
            super("meta");
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            String property = attributes.getValue("property");
            if (property == null) {
                return;
            }
            // Recorded before the namespace check, so it is set from any element carrying a
            // property attribute.
            mProperty = extractReferenceFromProperty(property);
            String prefix = extractIriFromProperty(property);
            if (prefix == null) {
                return;
            }
            // Both ACCESS IRIs are collected and keyed only by reference name, so the same name in
            // the two namespaces lands in one list.
            if (prefix.contentEquals(ACCESS_LAYOUT_IRI_PREFIX)
                    || prefix.contentEquals(ACCESS_MEDIA_IRI_PREFIX)) {
                super.startElement(uri, localName, qName, attributes);
            }
        }

        @Override
        protected void onFindCharactors(String chars) {
            if (mProperty == null) {
                return;
            }
            onFindProperty(mProperty, chars);
            mProperty = null;
        }

        protected abstract void onFindProperty(String name, String value);
    }

    /**
     * Prefix to IRI map used for every property expansion; seeded in the constructor and extended
     * by the package prefix attribute.
     */
    private final Map<String, String> mPrefixes = new HashMap<>();
    /**
     * Keyed by item id; a later item with the same id replaces the earlier one.
     */
    private final Map<String, OpfItem> mManifest = new HashMap<>();
    /**
     * Every itemref that has an idref, in document order, including ones whose fallback chain has
     * no supported type; getSpineDefault filters those out.
     */
    private final List<OpfItemRef> mSpine = new ArrayList<>();

    /**
     * Reference name to all values seen for it in document order; repeated names accumulate rather
     * than replace.
     */
    private final Map<String, List<String>> mAccessMetaProperties = new HashMap<>();

    /**
     * Replaced in endDocument by arrays of every title, creator and language found; they stay
     * empty when none were found.
     */
    private String[] mTitles = new String[0];
    private String[] mCreators = new String[0];
    /**
     * Null when there is no date element or none of the formats parses the first one.
     */
    private Date mDefaultDate;
    private String[] mLanguages = new String[0];
    // ebpaj-guide
    private String mEbpajGuide = null;
    // EBPAJ ガイドのバージョン
    private String mEbpajGuideVersion = null;
    /**
     * Set from the spine toc attribute; null when absent.
     */
    private OpfItemRef mToc = null;
    /**
     * The item handler sets mNav for an item whose properties contain nav, and otherwise mRichNav
     * for one with access:metadata; in each case the last matching item wins.
     */
    private OpfItem mNav = null;
    private OpfItem mRichNav = null;
    /**
     * Href attribute, as written, of the last manifest item flagged cover-image, or null.
     */
    private String mCoverImagePath = null;
    /**
     * Null when the spine has no page-progression-direction or its value is neither "ltr" nor
     * "rtl".
     */
    private PageProgressionDirection mPageProgressionDirection = null;

    /**
     * Global values from metadata meta elements; they stay UNDEFINED unless a meta sets them, and
     * per-itemref resolution then falls through to the next source.
     */
    private SpreadLayoutSpec.DeviceOrientation mRenditionOrientation =
            SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    private SpreadLayoutSpec.RenditionLayout mRenditionLayout =
            SpreadLayoutSpec.RenditionLayout.UNDEFINED;
    private SpreadLayoutSpec.RenditionSpread mRenditionSpread =
            SpreadLayoutSpec.RenditionSpread.UNDEFINED;
    private SpreadLayoutSpec.AccessScroll mAccessScroll =
            SpreadLayoutSpec.AccessScroll.UNDEFINED;
    private SpreadLayoutSpec.AccessOrientation mAccessOrientation =
            SpreadLayoutSpec.AccessOrientation.UNDEFINED;

    /**
     * Change only through the handlers added by addSonyLayoutHandler.
     */
    private SpreadLayoutSpec.DeviceOrientation mSonyLayoutOrientation =
            SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    // 特殊: spine/itemref/@propertiesに付けた定義を考慮しない
    private SpreadLayoutSpec.PageSpread mSonyLayoutPageSpread =
            SpreadLayoutSpec.PageSpread.AUTO;
    /**
     * Either flag switches createSpreadLayoutSpec to pre-paginated defaults; overflow-scroll takes
     * precedence over fixed-layout and viewport.
     */
    private boolean mIsSonyLayoutFixedLayout = false;
    private boolean mIsSonyLayoutOverflowScroll = false;
    /**
     * Raw viewport text, parsed afresh for each itemref.
     */
    private String mSonyLayoutViewport = null;

    /**
     * Parses the whole stream before returning and closes it once parsing is attempted, whether or
     * not it succeeds. A null stream throws NullPointerException before anything is read.
     */
    public OpfPackageDocument(InputStream opfStream) throws IOException {
        mPrefixes.put("dcterms", "http://purl.org/dc/terms/");
        mPrefixes.put("epubsc", "http://idpf.org/epub/vocab/sc/#");
        mPrefixes.put("marc", "http://id.loc.gov/vocabulary/");
        mPrefixes.put("media", "http://www.idpf.org/epub/vocab/overlays/#");
        mPrefixes.put("onix", "http://www.editeur.org/ONIX/book/codelists/current.html#");
        mPrefixes.put("rendition", "http://www.idpf.org/vocab/rendition/#");
        mPrefixes.put("schema", "http://schema.org/");
        mPrefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        mPrefixes.put("access", ACCESS_LAYOUT_IRI_PREFIX);

        if (opfStream == null) {
            throw new NullPointerException();
        }

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Required because every handler compares localName, which SAX only fills in reliably
            // when namespace processing is on.
            factory.setNamespaceAware(true);
            try {
                // 外部エンティティを読み込まない
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException | SAXException ignore) {
                // 未対応のパーサではそのまま続行する
            }
            SAXParser saxParser = factory.newSAXParser();
            ChainedHandler opfHandler = new ChainedHandler();

            // The package element is the document root, so its prefix attribute is registered
            // before any metadata, manifest or spine property is expanded.
            opfHandler.add(new DefaultHandler() {

                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) {
                    if (localName.equals("package")) {
                        parsePrefixes(attributes.getValue("prefix"));
                    }
                }

            });

            // Collects every title element's text in document order.
            opfHandler.add(new SimpleCharactorsHandler("title") {
                private List<String> mTitleTmpList = new ArrayList<>();

                @Override
                public void endDocument() {
                    // toArray into the zero-length field allocates a new array of the right size;
                    // with no titles the empty array is kept.
                    mTitles = mTitleTmpList.toArray(mTitles);
                }

                @Override
                protected void onFindCharactors(String chars) {
                    mTitleTmpList.add(chars);
                }
            });

            opfHandler.add(new SimpleCharactorsHandler("creator") {
                private List<String> mCreatorTmpList = new ArrayList<>();

                @Override
                public void endDocument() {
                    mCreators = mCreatorTmpList.toArray(mCreators);
                }

                @Override
                protected void onFindCharactors(String chars) {
                    mCreatorTmpList.add(chars);
                }
            });

            // Only the first date element is used: deactivate stops later ones from being
            // collected, even when the first failed to parse and left mDefaultDate null.
            opfHandler.add(new SimpleCharactorsHandler("date") {
                @Override
                protected void onFindCharactors(String chars) {
                    mDefaultDate = parseDataString(chars);
                    // ハンドラを非活性化する
                    deactivate();
                }
            });

            opfHandler.add(new SimpleCharactorsHandler("language") {
                private List<String> mLanguageTmpList = new ArrayList<>();

                @Override
                public void endDocument() {
                    mLanguages = mLanguageTmpList.toArray(mLanguages);
                }

                @Override
                protected void onFindCharactors(String chars) {
                    mLanguageTmpList.add(chars);
                }
            });

            // Only a description element with id "ebpaj-guide" is collected; the last such element
            // wins.
            opfHandler.add(new SimpleCharactorsHandler("description") {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {
                    String id = attributes.getValue("id");
                    if (id == null) {
                        return;
                    }
                    if (id.equals("ebpaj-guide")) {
                        super.startElement(uri, localName, qName, attributes);
                    }
                }

                @Override
                protected void onFindCharactors(String chars) {
                    mEbpajGuide = chars;
                }
            });

            // Each of these meta handlers overwrites its field, so when several meta elements
            // carry the same property the last one wins.
            opfHandler.add(new MetaPropertyHandler(PROPERTY_RENDITION_LAYOUT) {
                @Override
                protected void onFindCharactors(String chars) {
                    mRenditionLayout = SpreadLayoutSpec.RenditionLayout.convert(chars);
                }
            });

            opfHandler.add(new MetaPropertyHandler(PROPERTY_RENDITION_SPREAD) {
                @Override
                protected void onFindCharactors(String chars) {
                    mRenditionSpread = SpreadLayoutSpec.RenditionSpread.convert(chars);
                }
            });

            opfHandler.add(new MetaPropertyHandler(EBPAJ_IRI_PREFIX + "guide-version") {
                @Override
                protected void onFindCharactors(String chars) {
                    mEbpajGuideVersion = chars;
                }
            });

            opfHandler.add(new MetaPropertyHandler(PROPERTY_ACCESS_SCROLL) {
                @Override
                protected void onFindCharactors(String chars) {
                    mAccessScroll = SpreadLayoutSpec.AccessScroll.convert(chars);
                }
            });

            opfHandler.add(new MetaPropertyHandler(PROPERTY_ACCESS_ORIENTATION) {
                @Override
                protected void onFindCharactors(String chars) {
                    mAccessOrientation = SpreadLayoutSpec.AccessOrientation.convert(chars);
                }
            });

            opfHandler.add(new MetaPropertyHandler(PROPERTY_RENDITION_ORIENTATION) {
                @Override
                protected void onFindCharactors(String chars) {
                    mRenditionOrientation = SpreadLayoutSpec.DeviceOrientation.convert(chars);
                }
            });

            // Stores every ACCESS meta value under its reference name, creating the list the first
            // time a name appears.
            opfHandler.add(new AccessMetaPropertyHandler() {
                @Override
                protected void onFindProperty(String name, String value) {
                    List<String> list;
                    if (mAccessMetaProperties.containsKey(name)) {
                        list = mAccessMetaProperties.get(name);
                    } else {
                        list = new ArrayList<>();
                    }
                    list.add(value);
                    mAccessMetaProperties.put(name, list);
                }
            });

            // SUPPORT_SONY_EXTENSION is a compile-time constant, so with it false this branch
            // never runs.
            if (SUPPORT_SONY_EXTENSION) {
                // Sony Layout Extensionのハンドラを追加
                addSonyLayoutHandler(opfHandler);
            }

            // Registers manifest items; a package document lists the manifest before the spine, so
            // itemref handling can already follow fallback chains.
            opfHandler.add(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) {
                    if (localName.equals("item")) {
                        String id = attributes.getValue("id");
                        String mediaType = attributes.getValue("media-type");
                        String href = attributes.getValue("href");
                        String fallback = attributes.getValue("fallback");
                        // Skips the item unless id, href and media-type are all present.
                        if (id == null || ((href != null) & (mediaType != null)) == false) {
                            return;
                        }
                        OpfItem item = new OpfItem(id, mediaType, href, fallback);
                        mManifest.put(id, item);

                        String propertyAttr = attributes.getValue("properties");
                        // properties may hold several whitespace-separated values, e.g. "nav
                        // scripted"; each is expanded and compared as a full IRI.
                        if (containedInList(PROPERTY_DEFAULT_NAV, propertyAttr)) {
                            mNav = item;
                        } else if (containedInList(PROPERTY_ACCESS_METADATA, propertyAttr)) {
                            mRichNav = item;
                        }

                        // Checked independently of nav, so one item can be both a navigation item
                        // and the cover image.
                        if (containedInList(PROPERTY_COVER_IMAGE, propertyAttr)) {
                            mCoverImagePath = item.mHref;
                        }
                    }
                }
            });

            // Builds one OpfItemRef per itemref that has an idref; itemrefs without idref are
            // dropped.
            opfHandler.add(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) {
                    if (localName.equals("itemref")) {
                        String id = attributes.getValue("id");
                        String idref = attributes.getValue("idref");
                        String linear = attributes.getValue("linear");
                        String properties = attributes.getValue("properties");
                        // An absent linear attribute means linear; only the exact value "yes" also
                        // gives true, so "no" or any other text gives false.
                        boolean linearFlag = linear == null || linear.equals("yes");
                        // Read at itemref time, so it reflects a viewport meta only if that meta
                        // came earlier in the document.
                        String sonyViewport = mSonyLayoutViewport;
                        if (idref != null) {
                            ViewportProperties viewportProperties = null;
                            if (sonyViewport != null) {
                                viewportProperties = ViewportProperties.parse(sonyViewport);
                            }
                            // The first supported item on the fallback chain decides image-based
                            // defaults; it is null when the idref is unknown or nothing on the
                            // chain is supported.
                            OpfItem item = getFallbackItem(idref);
                            // The layout is resolved now and stored with the ref, using the global
                            // metadata values parsed so far.
                            SpreadLayoutSpec spec = createSpreadLayoutSpec(properties, item,
                                    viewportProperties);
                            OpfItemRef ref = new OpfItemRef(id, idref, linearFlag, spec);
                            mSpine.add(ref);
                        }
                    }
                }
            });

            // Reads spine attributes at the spine start, before any of its itemrefs are handled.
            opfHandler.add(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) {
                    if (localName.equals("spine")) {
                        String toc = attributes.getValue("toc");
                        if (toc != null) {
                            // The toc reference carries no id and is non-linear.
                            mToc = new OpfItemRef(null, toc);
                        }
                        String direction = attributes.getValue("page-progression-direction");
                        if (direction != null) {
                            mPageProgressionDirection = stringToPageProgressionDirection(direction);
                        }
                    }
                }

                private PageProgressionDirection stringToPageProgressionDirection(String dir) {
                    if (dir.equals("ltr")) {
                        return PageProgressionDirection.LEFT_TO_RIGHT;
                    }
                    if (dir.equals("rtl")) {
                        return PageProgressionDirection.RIGHT_TO_LEFT;
                    }
                    // Any other value, including "default", leaves the direction null.
                    return null;
                }
            });

            // If the parser reports a SAXException, parsing stops and the constructor throws an
            // IOException. Titles, creators and languages are copied only in endDocument.
            saxParser.parse(opfStream, opfHandler);
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is treated as unrecoverable rather than as bad
            // input.
            throw new Error(e);
        } catch (SAXException e) {
            // Malformed XML and other SAX errors surface as IOException with the cause kept.
            throw new IOException(e);
        } finally {
            // Closes the stream even when parsing fails.
            opfStream.close();
        }
    }

    @Override
    public OpfItemRef getToc() {
        return mToc;
    }

    @Override
    public OpfItem getNavigationDocumentItem() {
        return mNav;
    }

    @Override
    public OpfItem getRichNavigationDocumentItem() {
        return mRichNav;
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    /**
     * Returns the internal array, so changes by the caller are visible to later calls.
     */
    @Override
    public String[] getTitles() {
        return mTitles;
    }

    @Override
    public String[] getCreators() {
        return mCreators;
    }

    @Override
    public Date getDefaultDate() {
        return mDefaultDate;
    }

    @Override
    public String[] getLanguages() {
        return mLanguages;
    }

    @Override
    public String getEbpajGuide() {
        return mEbpajGuide;
    }

    @Override
    public String getEbpajGuideVersion() {
        return mEbpajGuideVersion;
    }

    /**
     * Uses the ref's idref, the same as calling getFallbackItem with that string.
     */
    @Override
    public OpfItem getFallbackItem(OpfPackageDocumentBase.OpfItemRef spineItem) {
        return getFallbackItem(spineItem.getIdref());
    }

    /**
     * Walks the fallback chain from idref and returns the first item with a supported media type.
     * Example: item a with media-type application/x-custom and fallback b, and b with image/png,
     * returns b. Null when idref is not in the manifest, or the chain ends at a missing id or a
     * cycle before a supported item.
     */
    @Override
    public OpfItem getFallbackItem(String idref) {
        FallbackChainIterator it = new FallbackChainIterator(idref);
        while (it.hasNext()) {
            OpfItem item = it.next();
            if (isSupportType(item.getMediaType())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Drains the chain and reports whether its last step hit an already visited id. Example: a
     * falls back to b and b to a; the second next() sees a again, so the result is true. A
     * self-reference from a to a is also a cycle; a chain ending at a missing id is not.
     */
    @Override
    public boolean hasCircularFallbackChain(String idref) {
        FallbackChainIterator it = new FallbackChainIterator(idref);
        while (it.hasNext()) {
            it.next();
        }
        return it.hasFoundCycle();
    }

    /**
     * The key is the reference name without prefix, e.g. "scroll"; returns null when no meta used
     * it, otherwise the stored list itself.
     */
    @Override
    public List<String> getAccessMetaProperties(String property) {
        return mAccessMetaProperties.get(property);
    }

    /**
     * Returns the live map, including prefixes declared by the package.
     */
    @Override
    public Map<String, String> getSupportedPrefixes() {
        return mPrefixes;
    }

    /**
     * Global value from metadata only, ignoring itemref overrides; UNDEFINED when not set.
     */
    @Override
    public SpreadLayoutSpec.RenditionLayout getGlobalRenditionLayout() {
        return mRenditionLayout;
    }

    @Override
    public SpreadLayoutSpec.RenditionSpread getGlobalRenditionSpread() {
        return mRenditionSpread;
    }

    @Override
    public SpreadLayoutSpec.DeviceOrientation getGlobalRenditionOrientation() {
        return mRenditionOrientation;
    }

    /**
     * Each handler overwrites its mSonyLayout field; the values affect an itemref only if their
     * meta precedes it, as metadata precedes the spine in a package document.
     */
    private void addSonyLayoutHandler(ChainedHandler opfHandler) {
        opfHandler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "orientation") {
            @Override
            protected void onFindCharactors(String chars) {
                mSonyLayoutOrientation = SpreadLayoutSpec.DeviceOrientation
                        .convert(chars);
            }
        });

        opfHandler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "page-spread") {
            @Override
            protected void onFindCharactors(String chars) {
                mSonyLayoutPageSpread = SpreadLayoutSpec.PageSpread
                        .convertSonyLayout(chars);
            }
        });

        opfHandler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "fixed-layout") {
            @Override
            protected void onFindCharactors(String chars) {
                // 厳密にはxs:bool = true or false or 1 or 0
                // 引数がtoLowerCase()されたtrueと等しい時のみtrue, その他false(1, 0を含む)
                mIsSonyLayoutFixedLayout = Boolean.parseBoolean(chars);
            }
        });

        opfHandler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "overflow-scroll") {
            @Override
            protected void onFindCharactors(String chars) {
                // 厳密にはxs:bool = true or false or 1 or 0
                // 引数がtoLowerCase()されたtrueと等しい時のみtrue, その他false(1, 0を含む)
                mIsSonyLayoutOverflowScroll = Boolean.parseBoolean(chars);
            }
        });

        opfHandler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX
                + "viewport") {
            @Override
            protected void onFindCharactors(String chars) {
                mSonyLayoutViewport = chars;
            }
        });
    }

    /**
     * Checks left, then right, then center, so when several are listed the first in that order
     * wins; DEFAULT when none match or properties is null.
     */
    SpreadLayoutSpec.PageSide getPageSideFromProperties(String properties) {
        if (containedInList(PROPERTY_PAGE_SPREAD_LEFT, properties)) {
            return SpreadLayoutSpec.PageSide.LEFT;
        }
        if (containedInList(PROPERTY_PAGE_SPREAD_RIGHT, properties)) {
            return SpreadLayoutSpec.PageSide.RIGHT;
        }
        if (containedInList(PROPERTY_PAGE_SPREAD_CENTER, properties)) {
            return SpreadLayoutSpec.PageSide.CENTER;
        }
        return SpreadLayoutSpec.PageSide.DEFAULT;
    }

    // properties属性の"rendition:orientation-{value}"によるオーバーライドを考慮.
    // 優先順位: itemrefのproperties > rendition:orientation > Sony拡張 > BOTH
    SpreadLayoutSpec.DeviceOrientation getOrientationFromProperties(String properties) {
        // Example: properties "rendition:orientation-landscape" expands to RENDITION_IRI_PREFIX +
        // "orientation-landscape", and the text after "orientation-" is "landscape", which is
        // passed to convert. With no matching entry convert receives null.
        SpreadLayoutSpec.DeviceOrientation value = SpreadLayoutSpec.DeviceOrientation
                .convert(getValueFromItemrefProperties(
                        PROPERTY_RENDITION_ORIENTATION, properties));
        if (value != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return value;
        }
        if (mRenditionOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return mRenditionOrientation;
        }
        if (mSonyLayoutOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return mSonyLayoutOrientation;
        }
        return SpreadLayoutSpec.DeviceOrientation.BOTH;
    }

    /**
     * Same precedence as orientation, but the last resort is the caller's default: itemref
     * property, then the global rendition:layout meta, then defaultLayout.
     */
    SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromProperties(
            String properties, SpreadLayoutSpec.RenditionLayout defaultLayout) {
        SpreadLayoutSpec.RenditionLayout value = SpreadLayoutSpec.RenditionLayout
                .convert(getValueFromItemrefProperties(
                        PROPERTY_RENDITION_LAYOUT, properties));
        if (value != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return value;
        }
        if (mRenditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return mRenditionLayout;
        }
        return defaultLayout;
    }

    /**
     * Itemref "rendition:spread-{value}", then the global meta, then defaultSpread.
     */
    SpreadLayoutSpec.RenditionSpread getRenditionSpreadFromProperties(
            String properties, SpreadLayoutSpec.RenditionSpread defaultSpread) {
        SpreadLayoutSpec.RenditionSpread value = SpreadLayoutSpec.RenditionSpread
                .convert(getValueFromItemrefProperties(
                        PROPERTY_RENDITION_SPREAD, properties));
        if (value != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return value;
        }
        if (mRenditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return mRenditionSpread;
        }
        return defaultSpread;
    }

    /**
     * Itemref "access:scroll-{value}", then the global meta, then defaultScroll.
     */
    SpreadLayoutSpec.AccessScroll getAccessScrollFromProperties(
            String properties, SpreadLayoutSpec.AccessScroll defaultScroll) {
        SpreadLayoutSpec.AccessScroll value = SpreadLayoutSpec.AccessScroll
                .convert(getValueFromItemrefProperties(
                        PROPERTY_ACCESS_SCROLL, properties));
        if (value != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return value;
        }
        if (mAccessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return mAccessScroll;
        }
        return defaultScroll;
    }

    /**
     * Itemref "access:orientation-{value}", then the global meta, then defaultOrientation.
     */
    SpreadLayoutSpec.AccessOrientation getAccessOrientationFromProperties(
            String properties, SpreadLayoutSpec.AccessOrientation defaultOrientation) {
        SpreadLayoutSpec.AccessOrientation value = SpreadLayoutSpec.AccessOrientation.convert(
                getValueFromItemrefProperties(PROPERTY_ACCESS_ORIENTATION, properties));
        if (value != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return value;
        }
        if (mAccessOrientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return mAccessOrientation;
        }
        return defaultOrientation;
    }

    /**
     * Chooses the defaults that apply when neither the itemref nor the global metadata sets a
     * value, then delegates the resolution to createDefaultSpreadLayoutSpec.
     */
    private SpreadLayoutSpec createSpreadLayoutSpec(String properties,
            OpfItem spineItem, ViewportProperties viewportProperties) {
        // In this branch spread defaults to NONE and scroll to BOTH, unlike the other branch.
        if (mIsSonyLayoutOverflowScroll) {
            // fixed-layoutやviewportの存在に拘わらず常にリフローサポートしない場合
            return createDefaultSpreadLayoutSpec(
                    properties,
                    viewportProperties,
                    SpreadLayoutSpec.RenditionLayout.PREPAGINATED,
                    SpreadLayoutSpec.RenditionSpread.NONE,
                    SpreadLayoutSpec.AccessScroll.BOTH,
                    SpreadLayoutSpec.AccessOrientation.BOTH);
        } else {
            // fixed-layoutやviewportの存在によりリフローサポートする・しないが決まる場合
            SpreadLayoutSpec.RenditionLayout defaultLayout =
                    SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
            SpreadLayoutSpec.RenditionSpread defaultSpread =
                    SpreadLayoutSpec.RenditionSpread.AUTO;
            SpreadLayoutSpec.AccessScroll defaultScroll =
                    SpreadLayoutSpec.AccessScroll.NONE;
            SpreadLayoutSpec.AccessOrientation defaultOrientation =
                    SpreadLayoutSpec.AccessOrientation.BOTH;

            // A viewport counts only when its width or height is positive; otherwise an image
            // spine item or mIsSonyLayoutFixedLayout can still make the default pre-paginated.
            // Example: an image/png spine item gets PREPAGINATED as its default layout, an XHTML
            // one REFLOWABLE.
            if (viewportProperties != null && (viewportProperties.getWidth() > 0.0
                    || viewportProperties.getHeight() > 0.0)) {
                // fixed-layout=trueもviewportも存在しない場合layout=reflowableとするが,
                // viewportの大きさを考慮しfixed-layoutを決めなければならない
                defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
            } else if (spineItem != null && isImageType(spineItem.getMediaType())) {
                defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
            } else if (mIsSonyLayoutFixedLayout) {
                defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
            }
            // mSonyLayoutPageSpread FULL makes the default spread NONE and DOUBLE makes it BOTH;
            // other values keep AUTO.
            switch (mSonyLayoutPageSpread) {
                case FULL:
                    defaultSpread = SpreadLayoutSpec.RenditionSpread.NONE;
                    break;
                case DOUBLE:
                    defaultSpread = SpreadLayoutSpec.RenditionSpread.BOTH;
                    break;
                default:
                    break;
            }
            return createDefaultSpreadLayoutSpec(properties, viewportProperties,
                    defaultLayout, defaultSpread, defaultScroll, defaultOrientation);
        }
    }

    /**
     * Resolves each layout aspect from itemref properties first, then global metadata, then the
     * given default, and passes the page spread and the global layout through unchanged.
     */
    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(String properties,
            ViewportProperties viewportProperties,
            SpreadLayoutSpec.RenditionLayout defaultLayout,
            SpreadLayoutSpec.RenditionSpread defaultSpread,
            SpreadLayoutSpec.AccessScroll defaultScroll,
            SpreadLayoutSpec.AccessOrientation defaultOrientation) {
        SpreadLayoutSpec.PageSide pageSide =
                getPageSideFromProperties(properties);
        SpreadLayoutSpec.DeviceOrientation orientation =
                getOrientationFromProperties(properties);
        SpreadLayoutSpec.RenditionLayout layout =
                getRenditionLayoutFromProperties(properties, defaultLayout);
        SpreadLayoutSpec.RenditionSpread spread =
                getRenditionSpreadFromProperties(properties, defaultSpread);
        SpreadLayoutSpec.AccessScroll scroll =
                getAccessScrollFromProperties(properties, defaultScroll);
        SpreadLayoutSpec.AccessOrientation accessOrientation =
                getAccessOrientationFromProperties(properties, defaultOrientation);

        return new SpreadLayoutSpec(mSonyLayoutPageSpread, pageSide, orientation,
                viewportProperties, layout, spread, scroll, accessOrientation,
                mRenditionLayout);
    }

    /**
     * 受信したNamespace Declarationを登録してよいか否かを判別
     *
     * @param prefix : 名前空間接頭辞
     * @param declaration : 名前空間宣言のIRI
     * @return 登録してよい場合true, 無視すべき宣言の場合false.
     */
    boolean isIgnorablePrefixAndUri(String prefix, String declaration) {
        // Returns false only for the pair "rendition" and the IRI without '#', so that declaration
        // does not replace the seeded value; every other pair is registered.
        return !prefix.equals("rendition") || !declaration
                .equals(RENDITION_IRI_PREFIX_IGNORABLE);
    }

    /**
     * A null attribute leaves the seeded prefixes untouched.
     */
    void parsePrefixes(String prefixesAttrValue) {
        if (prefixesAttrValue == null) {
            return;
        }
        Pattern pattern = Pattern.compile("(\\S+): +(\\S+)");
        Matcher matcher = pattern.matcher(prefixesAttrValue);
        while (matcher.find()) {
            String prefix = matcher.group(1);
            String declaration = matcher.group(2);
            if (isIgnorablePrefixAndUri(prefix, declaration)) {
                // A later declaration of the same prefix overwrites earlier and seeded ones.
                mPrefixes.put(prefix, declaration);
            }
        }
    }

    /**
     * propertiesの属性値より対象のproperty文字列のIRI部分を取り出す
     *
     * @param property : 検査対象
     * @return IRIにあたる文字列. 接頭辞がない場合DEFAULT_IRI_PREFIX, 接頭辞がmPrefixesに存在しない場合null
     */
    String extractIriFromProperty(String property) {
        // Splits at the first colon. Example: "rendition:layout" gives prefix "rendition" and its
        // mapped IRI; "nav" has no colon and gets DEFAULT_IRI_PREFIX; "foo:bar" with foo
        // undeclared gives null.
        int i = property.indexOf(':');
        String prefix;
        if (i < 0) {
            prefix = DEFAULT_IRI_PREFIX;
        } else {
            prefix = property.substring(0, i);
            prefix = mPrefixes.get(prefix);
            if (prefix == null) {
                return null;
            }
        }
        return prefix;
    }

    /**
     * propertiesの属性値より対象のproperty文字列の参照名部分を取り出す
     *
     * @param property : 検査対象
     * @return 接頭辞を除いた参照名にあたる文字列. 接頭辞がない場合はpropertyそのもの
     */
    String extractReferenceFromProperty(String property) {
        // Everything after the first colon, e.g. "orientation-landscape" from
        // "rendition:orientation-landscape".
        int i = property.indexOf(':');
        String suffix;
        if (i < 0) {
            suffix = property;
        } else {
            suffix = property.substring(i + 1);
        }
        return suffix;
    }

    /**
     * property値をIRIに展開する
     *
     * @param property : 検査対象のproperty値
     * @return 展開したIRI. 接頭辞がmPrefixesに存在しない場合null
     */
    String expandPropertyToIri(String property) {
        // Concatenates without a separator, so the result relies on the mapped IRI ending with its
        // own separator, as all seeded IRIs do with '#' or '/'.
        String iri = extractIriFromProperty(property);
        if (iri == null) {
            return null;
        }
        return iri + extractReferenceFromProperty(property);
    }

    /**
     * 指定のプロパティ一覧がtargetを含むか否かを判定
     *
     * @param target : 検査対象となっているプロパティのIRI
     * @param list : スペース区切りで複数のプロパティを持つことができる
     * @return 含む場合true, その他false
     */
    boolean containedInList(String target, String list) {
        // A null list, as for an item or itemref without properties, contains nothing.
        if (list == null) {
            return false;
        }
        // Entries are separated by any run of whitespace; entries with an undeclared prefix are
        // skipped instead of failing.
        String[] entries = list.split("\\s+");
        for (String entry : entries) {
            String iri = expandPropertyToIri(entry);
            if (iri == null) {
                continue;
            }
            if (!iri.contentEquals(target)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * プロパティ一覧から"{prefix}-{value}"の形のIRIを探し, {value}の部分を取り出す
     *
     * @param prefix : 比較対象のIRI
     * @param propertyList : スペース区切りで複数のプロパティを持つことができる
     * @return 一致した場合{value}にあたる文字列, その他null
     */
    String getValueFromItemrefProperties(String prefix, String propertyList) {
        // Example: with prefix PROPERTY_RENDITION_SPREAD and list "rendition:spread-none
        // page-spread-left", the first entry expands to the spread IRI plus "-none" and yields
        // "none". The first matching entry wins; null list or no match gives null.
        String p = prefix + "-";
        if (propertyList == null) {
            return null;
        }
        String[] entries = propertyList.split("\\s+");
        for (String entry : entries) {
            String iri = expandPropertyToIri(entry);
            if (iri == null) {
                continue;
            }
            if (!iri.startsWith(p)) {
                continue;
            }
            return iri.substring(p.length());
        }
        return null;
    }

    /**
     * Builds a new list on each call, keeping document order and dropping refs whose fallback
     * chain offers no supported media type.
     */
    public List<OpfItemRef> getSpineDefault() {
        // Fallback Chainで対応する種別のItemが見つかるItemRefのみを選択
        List<OpfItemRef> filteredRefs = new ArrayList<>();
        for (OpfItemRef itemRef : mSpine) {
            if (getFallbackItem(itemRef) == null) {
                continue;
            }
            filteredRefs.add(itemRef);
        }
        return filteredRefs;
    }

    /**
     * Direct manifest lookup of the idref without following fallbacks; null when the id is
     * unknown.
     */
    public OpfPackageDocument.OpfItem getItem(OpfItemRef itemRef) {
        return mManifest.get(itemRef.mIdref);
    }

    /**
     * Yields the item for idref and then each fallback in turn, stopping at a missing or repeated
     * id; yields nothing if idref is unknown.
     */
    public Iterator<OpfItem> getFallbackChain(String idref) {
        return new FallbackChainIterator(idref);
    }

    /**
     * Only refs kept by getSpineDefault are searched, in spine order, and an href matches any item
     * on a ref's fallback chain, not just the supported one. The comparison is exact string
     * equality.
     */
    public OpfItemRef findItemRefByHref(String href) {
        List<OpfItemRef> itemRefs = getSpineDefault();
        for (OpfItemRef itemRef : itemRefs) {
            if (findItemByHref(itemRef, href) != null) {
                return itemRef;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match; XHTML, DTBook, OEB 1, PDF and the types accepted by isImageType
     * count as supported.
     */
    private boolean isSupportType(String mediaType) {
        if (mediaType.equals("application/xhtml+xml")) {
            return true;
        }
        if (mediaType.equals("application/x-dtbook+xml")) {
            return true;
        }
        if (mediaType.equals("text/x-oeb1-document")) {
            // 後方互換のためのOEB 1文書
            return true;
        }
        if (mediaType.equals("application/pdf")) {
            return true;
        }
        return isImageType(mediaType);
    }

    /**
     * JPEG, PNG, GIF and SVG; used both for support checks and to default such spine items to
     * pre-paginated.
     */
    private boolean isImageType(String mediaType) {
        if (mediaType.equals("image/jpeg")) {
            return true;
        }
        if (mediaType.equals("image/png")) {
            return true;
        }
        if (mediaType.equals("image/gif")) {
            return true;
        }
        if (mediaType.equals("image/svg+xml")) {
            return true;
        }
        return false;
    }

    private OpfItem findItemByHref(OpfItemRef itemRef, String href) {
        FallbackChainIterator it = new FallbackChainIterator(itemRef.mIdref);
        while (it.hasNext()) {
            OpfItem item = it.next();
            if (item.getHref().equals(href)) {
                return item;
            }
        }

        return null;
    }

    /**
     * date文字列をDATE_FORMATSの先頭のフォーマットから順に適用して解析する
     *
     * @param dataString : 解析対象のdate文字列
     * @return 解析に成功した場合Date, 全てのフォーマットで失敗した場合null.
     */
    private Date parseDataString(String dataString) {
        // Formats are tried in order and the first that parses wins; DateFormat.parse(String) may
        // succeed on a leading part of the text and ignore the rest.
        for (DateFormat format : DATE_FORMATS) {
            try {
                return format.parse(dataString);
            } catch (ParseException ignore) {
            }
        }
        return null;
    }

    /**
     * Example: linear flags [false, true, true] give 1. An empty list or one with no linear refs
     * gives 0, the same result as when the first ref is linear.
     */
    public static int getStartSpineIndex(List<OpfItemRef> itemRefs) {
        // 最初のlinearなアイテムの位置を求める. 存在しない場合は0
        int index = 0;
        for (OpfItemRef itemRef : itemRefs) {
            if (itemRef.getIsLinear()) {
                return index;
            }
            index++;
        }
        return 0;
    }

    public String getCoverImagePath() {
        return mCoverImagePath;
    }

    public List<OpfItem> getManifestDefault() {
        return null;
    }

    /**
     * 指定のidrefからfallback属性を辿ってItemを順に返すイテレータ. 循環を検出した時点で終了する
     */
    class FallbackChainIterator implements Iterator<OpfItem> {
        /**
         * Holds the start idref and every fallback id followed, so a revisit stops iteration.
         */
        private final Set<String> mSeenIds = new HashSet<>();
        /**
         * Describes only the most recent next() call; true once the chain pointed back to a
         * visited id.
         */
        private boolean mHasFoundCycle;
        /**
         * Item the next call returns; null ends iteration.
         */
        private OpfItem mNextItem;

        private FallbackChainIterator(String spineIdref) {
            mSeenIds.add(spineIdref);
            mHasFoundCycle = false;
            // Null when the idref is unknown, giving an empty iteration.
            mNextItem = mManifest.get(spineIdref);
        }

        @Override
        public boolean hasNext() {
            return mNextItem != null;
        }

        /**
         * Returns null instead of throwing once iteration has ended.
         */
        @Override
        public OpfItem next() {
            OpfItem currentItem = mNextItem;
            if (currentItem == null) {
                return null;
            }
            String fallback = mNextItem.mFallback;
            // Checked before following, so the item that points back is returned but the revisited
            // item is not returned again.
            mHasFoundCycle = mSeenIds.contains(fallback);
            if (fallback == null || mHasFoundCycle) {
                mNextItem = null; // terminate iteration
            } else {
                // A fallback id missing from the manifest yields null and ends iteration without
                // flagging a cycle.
                mNextItem = mManifest.get(fallback);
                mSeenIds.add(fallback);
            }
            return currentItem;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean hasFoundCycle() {
            return mHasFoundCycle;
        }
    }
}
