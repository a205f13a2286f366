/*
 * Builds an in-memory package description (manifest, spine, page links and fixed-layout settings)
 * from one packed JSON object rather than from package XML. The constructor first turns every
 * top-level object other than the configuration key into a per-file Meta record. Then
 * parseContents reads the configuration's contents array and creates one manifest item and one
 * spine reference per entry, attaching that file's Meta. Layout values come from integer codes in
 * each file's FixedLayoutSpec. A second family of helpers resolves the same values from property
 * strings through the prefix map. Parse errors are swallowed, which leaves whatever was filled in
 * before the error.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import com.talbeza.bookreader.container.SpreadLayoutSpec.AccessOrientation;
import com.talbeza.bookreader.container.SpreadLayoutSpec.AccessScroll;
import com.talbeza.bookreader.container.SpreadLayoutSpec.DeviceOrientation;
import com.talbeza.bookreader.container.SpreadLayoutSpec.PageSide;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionLayout;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionSpread;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All state is filled during construction. The getters return the stored fields without copying,
 * so any array, list or map they return is shared with this object.
 */
public class OpfPackageDocumentJson implements OpfPackageDocumentBase {

    public static final boolean SUPPORT_SONY_EXTENSION = false;

    /**
     * Vocabulary base IRIs used when expanding property tokens. A token whose expansion starts
     * with one of these plus a name and a hyphen yields a value; see
     * getValueFromItemrefProperties.
     */
    public static final String ACCESS_IRI_PREFIX = "http://www.access-company.com/2012/layout#";
    public static final String DEFAULT_IRI_PREFIX = "http://idpf.org/epub/vocab/package/#";
    public static final String EBPAJ_IRI_PREFIX = "http://www.ebpaj.jp/";
    public static final String RENDITION_IRI_PREFIX = "http://www.idpf.org/vocab/rendition/#";
    /**
     * Differs from RENDITION_IRI_PREFIX only by the missing trailing fragment mark. parsePrefixes
     * drops a "rendition" declaration that maps to exactly this value.
     */
    public static final String RENDITION_IRI_PREFIX_IGNORABLE = "http://www.idpf.org/vocab/rendition/";

    public static final String SONY_LAYOUT_IRI_PREFIX = "http://xmlns.sony.net/e-book/prs/layoutoptions/";

    /**
     * Media type given to entries whose type is "pdf". isSupportType accepts it, and
     * createSpreadLayoutSpec(String, ...) treats it as pre-paginated.
     */
    public static final String MIME_TYPE_PACKED_JSON_PDF = "x-application/x-packedjson+pdf";

    /**
     * Prefix-to-IRI map filled by parsePrefixes; extractIriFromProperty consults it for every
     * prefixed property token.
     */
    private final Map<String, String> mPrefixes            = new HashMap<String, String>();
    /**
     * Manifest keyed by the decimal string of each entry's "index". An entry with a repeated index
     * replaces the earlier item, while both spine references stay.
     */
    private final Map<String, OpfItemJson>  mManifest           = new HashMap<String, OpfItemJson>();
    /**
     * Per-file Meta keyed by the top-level JSON name. parseContents looks entries up by their
     * "file" value, so the two must match exactly.
     */
    private final Map<String, Meta> mMetaDataList = new HashMap<String, Meta>();
    /**
     * Spine references, kept in the order of the configuration's contents array.
     */
    private final List<OpfItemRef>  mSpine              = new ArrayList<OpfItemRef>();
    private final Map<String, List<String>>  mAccessMetaProperties    = new HashMap<String, List<String>>();
    /**
     * These start as empty arrays, so the getters return a zero-length array rather than null when
     * nothing fills them.
     */
    private String[]                mTitles             = new String[]{};
    private String[]                mCreators           = new String[]{};
    private String[]                mLanguages          = new String[]{};
    private Date mDefaultDate;
    private String                  mEbpajGuide         = null;
    private String                  mEbpajGuideVersion  = null;
    private OpfItemRef              mToc                = null;
    private OpfItemJson mNav                = null;
    // Item for the "rich-navigation-path" entry; null if the entry is absent.
    private OpfItemJson mRichNav            = null;
    private String                  mCoverImagePath     = null;
    /**
     * Stays null unless the configuration gives exactly "ltr" or "rtl".
     */
    private PageProgressionDirection mPageProgressionDirection = null;

    /**
     * Document-wide layout values. The property-string resolvers fall back to these when a spine
     * item's own properties give UNDEFINED. mRenditionLayout is also overwritten by
     * getRenditionLayoutFromProperties(Meta, ...).
     */
    private SpreadLayoutSpec.DeviceOrientation mRenditionOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    private SpreadLayoutSpec.RenditionLayout mRenditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
    private SpreadLayoutSpec.RenditionSpread mRenditionSpread = SpreadLayoutSpec.RenditionSpread.UNDEFINED;
    private SpreadLayoutSpec.AccessScroll mAccessScroll = SpreadLayoutSpec.AccessScroll.UNDEFINED;
    private SpreadLayoutSpec.AccessOrientation mAccessOrientation = SpreadLayoutSpec.AccessOrientation.UNDEFINED;

    // Sony layout extension
    private SpreadLayoutSpec.DeviceOrientation mSonyLayoutOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    /**
     * Passed as the first argument of every SpreadLayoutSpec built here.
     * createSpreadLayoutSpec(String, ...) also maps FULL to no spread and DOUBLE to both.
     */
    private SpreadLayoutSpec.PageSpread mSonyLayoutPageSpread = SpreadLayoutSpec.PageSpread.AUTO;
    private boolean mIsSonyLayoutFixedLayout = false;
    private boolean mIsSonyLayoutOverflowScroll = false;
    private String mSonyLayoutViewport = null;

    /**
     * One row of a file's PageToBookmark array: node id, offset and bookmark string, in that
     * column order.
     */
    public static class PageToBookmarkItem {
        private final int mNodeId;
        private final int mOffset;
        private final String mBookmarkString;

        public PageToBookmarkItem(int nodeid, int offset, String bookmarkString) {
            mNodeId = nodeid;
            mOffset = offset;
            mBookmarkString = bookmarkString;
        }
    }

    /**
     * Rows in array order. The list may hold null where a row's values could not be read; see
     * parsePageToBookmark.
     */
    public static class PageToBookmark {
        private final ArrayList<PageToBookmarkItem> mPageToBookmark;

        public PageToBookmark() {
            mPageToBookmark = new ArrayList<PageToBookmarkItem>();
        }

        public void add(PageToBookmarkItem item) {
            mPageToBookmark.add(item);
        }
    }

    /**
     * One row of BookmarkPositionToPage: node number, offset and previous page number, in that
     * column order.
     */
    public static  class BookmarkPositionToPageItem {
        private final int mNodeNo;
        private final int mOffset;
        private final int mPrevPageNo;
        
        public BookmarkPositionToPageItem(int node_no, int offset, int prev_page_no) {
            mNodeNo = node_no;
            mOffset = offset;
            mPrevPageNo = prev_page_no;
        }
    };

    /**
     * Rows kept in array order; a malformed row ends the list, as parseBookmarkPositionToPage
     * shows.
     */
    public static class BookmarkPositionToPage {
        private final ArrayList<BookmarkPositionToPageItem> mBookmarkPositionToPageArray;
    
        public BookmarkPositionToPage() {
            mBookmarkPositionToPageArray = new ArrayList<BookmarkPositionToPageItem>();
        }

        public void addBookmarkPositionToPageItem(BookmarkPositionToPageItem item) {
            mBookmarkPositionToPageArray.add(item);
        }
    }

    /**
     * Raw integer codes from a file's FixedLayoutSpec object, with 0 for any missing key. The
     * create and get helpers map each code to a SpreadLayoutSpec value and keep the caller's
     * default for codes they do not know.
     */
    public static class FixedLayoutSpec {

        private final int mPageSide;
        private final int mRenditionLayout;
        private final int mDeviceOrientation;
        private final int mRenditionSpread;
        private final int mAccessOrientation;
        private final int mAccessScroll;

        public FixedLayoutSpec(int page_side, int rendition_layout, int device_orientation, 
                int rendition_spread, int access_orientation, int access_scroll) {
            mPageSide = page_side;
            mRenditionLayout = rendition_layout;
            mDeviceOrientation = device_orientation;
            mRenditionSpread = rendition_spread;
            mAccessOrientation = access_orientation;
            mAccessScroll = access_scroll;
        }
    };

    public static class IdToPage {
    };
    
    public static class LinkInfo {
        private final String  mHref;
        private final Rectangle mRect;

        public LinkInfo(String href, Rectangle rect) {
            mHref = href;
            mRect = rect;
        }
    };

    public static class  LinkListItem {
        private final LinkInfo mLink;
        private final int mNo;
        private final Rectangle mRect;
        private final int mShirink;
        private final Rectangle mSize;

        public LinkListItem(LinkInfo link, int no, Rectangle rect, int shirink, Rectangle size) {
            mLink = link;
            mNo = no;
            mRect = rect;
            mShirink = shirink;
            mSize = size;
        }
    };

    /**
     * Per-page link data for one file, in PageLinkInfoList order. Entries are null where a page
     * object had no "Page" member. The getter returns the live list.
     */
    public static class PageLinkInfoList {
        public final ArrayList<PageLinkInfoItem> mPageLinkInfoList;
        
        public PageLinkInfoList() {
            mPageLinkInfoList = new ArrayList<PageLinkInfoItem>();
        }

        public void add(PageLinkInfoItem item) {
            mPageLinkInfoList.add(item);
        }

        public ArrayList<PageLinkInfoItem> getPageLinkInfoList() {
            return mPageLinkInfoList;
        }
    }

    // ImageRef is currently unused.
    public static  class ImageRef {
        private static String mOriginalFilePath;
        private static Rectangle mRect;

        public ImageRef(String href, Rectangle rect) {
            mOriginalFilePath = href;
            mRect = rect;
        }
    }

    public static class PageLinkInfo {
        private final ArrayList<ImageRef> mImageRefs;
        private final ArrayList<LinkListItem> mLinkList;

        public PageLinkInfo() {
            mImageRefs = new ArrayList<ImageRef>();
            mLinkList = new ArrayList<LinkListItem>();
        }
    }
    
    /**
     * Per-file data parsed from one top-level JSON object. It is non-static, so it can only be
     * created through an instance of the outer class; its fields stay public and writable.
     */
    class Meta {

        public FixedLayoutSpec mFixedLayoutSpec;
        public FileLinkInfo mFileLinkInfo;
        public PageToBookmark mPageToBookmark;
        public IdToPage mIdToPage;
        public BookmarkPositionToPage mBookmarkPositionToPage;
        /**
         * Defaults to true when the file has no numeric "Linear" key.
         */
        public boolean mIsLinear;

        Meta(BookmarkPositionToPage bookmark_position_to_page,
                FileLinkInfo fileLinkInfo,
                IdToPage id_to_page,
                PageToBookmark page_to_bookmark,
                FixedLayoutSpec fixedLayoutSpec,
                boolean isLinear) {
            mBookmarkPositionToPage = bookmark_position_to_page;
            mFileLinkInfo = fileLinkInfo;
            mIdToPage = id_to_page;
            mPageToBookmark = page_to_bookmark;
            mFixedLayoutSpec = fixedLayoutSpec;
            mIsLinear = isLinear;
        }
    }

    /**
     * Link data for one file: the page count from "PageCount" (0 if absent) and the parsed
     * per-page list.
     */
    public static class FileLinkInfo {
        private final int mPageCount;
        private final PageLinkInfoList mPageLinkInfoList;

        public FileLinkInfo(int pageCount, PageLinkInfoList pageLinkInfoList) {
            mPageCount = pageCount;
            mPageLinkInfoList = pageLinkInfoList;
        }
        
        public PageLinkInfoList getPageLinkInfoList() {
            return mPageLinkInfoList;
        }
    }

    /**
     * One tappable link: its target URI, already resolved against the file's own path, and its hit
     * rectangle, which may be null.
     */
    public static class ListItem {
        private final URI mUri;
        private final Rectangle  mRect;

        public ListItem(URI uri, Rectangle rect) {
            mUri =  uri;
            mRect = rect;
        }

        /**
         * A null rectangle never matches, so links without a "Rect" are never returned by point
         * lookups.
         */
        public boolean isTarget(int x, int y) {
            return mRect != null && mRect.contains(x, y);
        }

        public Rectangle getRect() {
            return mRect;
        }

        public URI getUri() {
            return mUri;
        }
    }

    /**
     * Link data for one page: rectangles from "ContentArea", "Rect" and "Size", the page number
     * from "No", the factor from "Shrink", and the page's links.
     */
    public static class PageLinkInfoItem {
        private final Rectangle mContentArea;
        private final ListItem[] mLinkList;
        private final int mNo;
        private final Rectangle mRect;
        private final double mShirink;
        private final Rectangle mSize;

        public PageLinkInfoItem(Rectangle content_area, ListItem[] linkList, int no, 
                Rectangle rect, double shirink, Rectangle size) {
            mContentArea = content_area;
            mLinkList = linkList;
            mNo = no;
            mRect = rect;
            mShirink = shirink;
            mSize = size;
        }
        
        /**
         * Links are scanned in LinkList order and the first whose rectangle contains the point
         * wins, so overlapping links resolve to the earlier one. Returns null when none matches.
         */
        public URI getUri(int x, int y) {
            for (ListItem item: mLinkList) {
                if (item.isTarget(x, y)) return item.getUri();
            }
            return null;
        }
        
        /**
         * Uses the same first-match order as getUri, so for a given point both methods refer to
         * the same link.
         */
        public Rectangle getRect(int x, int y) {
            for (ListItem item: mLinkList) {
                if (item.isTarget(x, y)) return item.getRect();
            }
            return null;
        }

        /**
         * parseLinkListArray always yields an array, possibly empty, for items built by this
         * class.
         */
        @NonNull
        public ListItem[] getListItems() {
            return mLinkList;
        }

        /**
         * Collects only non-null rectangles, so the result can be shorter than getListItems(). For
         * example, three links of which one lacks "Rect" give two rectangles.
         */
        public Rectangle[] getLinkList() {
            if (mLinkList == null) return null;
            ArrayList<Rectangle> result = new ArrayList<Rectangle>();
            for (ListItem item : mLinkList) {
                Rectangle rect = item.getRect();
                if (rect != null) {
                    result.add(rect);
                }
            }
            return result.toArray(new Rectangle[0]);
        }

        public Rectangle getContentArea() {
            return mContentArea;
        }

        public Rectangle getRect() {
            return mRect;
        }

        public Rectangle getSize() {
            return mSize;
        }
    }

    /**
     * SAX handler that captures the text of one element by local name. It strips leading and
     * trailing spaces, tabs, CR and LF, then passes the text to onFindCharactors. The private
     * constructor lets only classes nested in the outer class extend it.
     */
    abstract static class SimpleCharactorsHandler extends DefaultHandler {

        private final String mTagName;
        private StringBuffer mBuffer;
        private boolean mIsActive;

        private SimpleCharactorsHandler(String tagname) {
            mTagName = tagname;
            mIsActive = true;
        }

        @Override
        public void startElement(String uri, String local, String qname, Attributes attrs) {
            // A capture starts only while the handler is active. A nested element with the same
            // name does not restart it, because the buffer already exists.
            if (mIsActive && local.equals(mTagName)) {
                if (mBuffer == null) {
                    mBuffer = new StringBuffer();
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text from child elements is appended too while a capture is open.
            if (mBuffer != null) {
                mBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String local, String qname) {
            // The first end tag with the name closes the capture. For nested same-name elements,
            // the outer closing tag therefore finds no buffer and is ignored, and text after the
            // inner end tag is lost.
            if (local.equals(mTagName) && (mBuffer != null)) {
                // Example: a buffer holding a newline, two spaces, "Title", a space and a tab
                // becomes "Title". Whitespace inside the text is kept.
                onFindCharactors(mBuffer.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", ""));
                mBuffer = null;
            }
        }

        /**
         * Stops new captures only; a capture already open still completes at its end tag.
         */
        protected void deactivate() {
            mIsActive = false;
        }

        /** A callback that is called when the trimmed text of the tag is found. */
        protected abstract void onFindCharactors(String string);
    };   // SimpleCharactorsHandler
    
    /**
     * Creates an instance of {@link OpfPackageDocumentJson}.
     * @param stream the input stream over the packed JSON chunk.
     */
    public OpfPackageDocumentJson(InputStream stream) throws IOException {
        this (stream, "configuration");
    }

    /**
     * fileListKey names the configuration object. The per-file loop skips it case-insensitively,
     * but parseContents and parsePageProgressionDirection look it up by exact name.
     */
    public OpfPackageDocumentJson(InputStream stream, String fileListKey) {
        // A null stream is rejected before any state is touched.
        if (stream == null)
            throw new NullPointerException();

        try {
            // The whole stream is read into memory and decoded as UTF-8 before parsing.
            String jsonStr = new String(ByteStreams.toByteArray(stream), "UTF-8");

            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray    nameList = jsonObj.names();
            // names() returns null for an empty object, so no files are processed and
            // parseContents then finds no configuration.
            int count = (nameList != null) ? nameList.length() : 0;
            for (int i = 0; i < count; i++) {
                String fileName = nameList.getString(i);
                // Example: with the default key, a top-level name "Configuration" is also skipped,
                // because the comparison ignores case.
                if (fileListKey.compareToIgnoreCase(fileName) == 0) {
                    continue;
                }
                // A name whose value is not a JSON object yields null and is skipped, so it gets
                // no Meta.
                JSONObject bookmarkObj = getBookmarkPositionToPage(jsonObj, fileName);
                if (bookmarkObj == null) {
                    continue;
                }

                BookmarkPositionToPage    bookmarkPositionToPage;
                FileLinkInfo fileLinkInfo;
                IdToPage id_to_page;
                PageToBookmark page_to_bookmark;
                FixedLayoutSpec fixed_layout_Spec;
                boolean is_linear;

                // Each sub-parser catches its own JSON errors. A missing section therefore gives
                // an empty list, null or a default rather than aborting the loop.
                bookmarkPositionToPage = parseBookmarkPositionToPage(bookmarkObj);
                fileLinkInfo = parseFileLinkInfo(bookmarkObj, fileName);
                id_to_page = parseIdToPage(bookmarkObj);
                page_to_bookmark = parsePageToBookmark(bookmarkObj);
                fixed_layout_Spec = parseFixedLayoutSpec(bookmarkObj);
                is_linear = parseLinear(bookmarkObj);                    

                mMetaDataList.put(fileName, new Meta(bookmarkPositionToPage, fileLinkInfo,
                        id_to_page, page_to_bookmark, fixed_layout_Spec, is_linear));
            }
            // Must follow the loop, because parseContents reads mMetaDataList to attach link data,
            // linearity and layout to each spine entry.
            parseContents(jsonObj, fileListKey);

            parsePageProgressionDirection(jsonObj, fileListKey);

        } catch (final IOException e) {
            // Leave the package to be a invalid instance and let the caller to handle.
        } catch (final JSONException e) {
            // Leave the package to be a invalid instance and let the caller to handle.
        } finally {
            // The stream is closed here in every case, including after a parse error, so callers
            // must not reuse it.
            if (stream != null)
                try {
                    stream.close();
                } catch (final IOException e) {
                    // Because the constructor body is already finished,
                    // this exception is ignored.
                }
        }
    }

    @Override
    public OpfPackageDocumentJson.OpfItemRef getToc() {
        return mToc;
    }

    /** Return the navigation document item, or null if none is set. */
    @Override
    public OpfItemJson getNavigationDocumentItem() {
        return mNav;
    }

    @Override
    public OpfItemJson getRichNavigationDocumentItem() {
        return mRichNav;
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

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
    
    /** {@inheritDoc} */
    @Override
    public OpfItemJson getFallbackItem(OpfPackageDocumentBase.OpfItemRef ref) {
        // Delegates using the spine reference's idref, so the chain starts at the manifest item
        // with that id.
        return getFallbackItem(ref.getIdref());
    }

    @Override
    public OpfItemJson getFallbackItem(String iditem) {
        // Walks the chain from the given id and returns the first item whose media type
        // isSupportType accepts. Items built by parseContents carry an empty fallback id, which
        // matches no decimal manifest id, so only the first item is checked. An unknown id gives
        // null.
        for (final FallbackChainIterator i = new FallbackChainIterator(iditem); i.hasNext();) {
            final OpfItemJson item = i.next();
            if (isSupportType(item.getMediaType())) {
                return item;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasCircularFallbackChain(String iditem) {
        // Drains the iterator. The cycle flag stays true once set, because iteration stops at that
        // step.
        final FallbackChainIterator i = new FallbackChainIterator(iditem);
        while (i.hasNext()) {
            i.next();
        }
        return i.hasFoundCycle();
    }

    @Override
    public List<String> getAccessMetaProperties(String name) {
        // Null when no list is stored under the name.
        return mAccessMetaProperties.get(name);
    }

    @Override
    public Map<String, String> getSupportedPrefixes() {
        // Returns the live map, so changes made by a caller affect later property expansion.
        return mPrefixes;
    }

    @Override
    public SpreadLayoutSpec.RenditionLayout getGlobalRenditionLayout() {
        // After construction this holds the value last written by
        // getRenditionLayoutFromProperties(Meta, ...). That is the value of the last content entry
        // with a FixedLayoutSpec, or UNDEFINED if there is none.
        return mRenditionLayout;
    }

    @Override
    public RenditionSpread getGlobalRenditionSpread() {
        return mRenditionSpread;
    }

    @Override
    public SpreadLayoutSpec.DeviceOrientation getGlobalRenditionOrientation() {
        return mRenditionOrientation;
    }

    /**
     * Reads rows of three integers. A row that is not an array or lacks an integer aborts the loop
     * and keeps the rows read before it; for example, [[1,0,2],[3,"x",4],[5,6,7]] yields only the
     * first row.
     */
    private BookmarkPositionToPage parseBookmarkPositionToPage(JSONObject json) {
        
        BookmarkPositionToPage    result = new BookmarkPositionToPage();
        JSONArray    array;

        try {
            array = json.getJSONArray("BookmarkPositionToPage");
            int count = array.length();
            
            for (int i = 0; i < count; i++) {
                JSONArray cols = array.getJSONArray(i);

                int node_no = cols.getInt(0);
                int offset = cols.getInt(1);
                int prev_page_no = cols.getInt(2);
                result.addBookmarkPositionToPageItem(
                        new BookmarkPositionToPageItem(node_no, offset, prev_page_no));
            }
        } catch (JSONException e) {
        }
        
        return result;
    }

    // IdToPage is not parsed yet; this always returns null.
    private IdToPage parseIdToPage(JSONObject json) {

        @SuppressWarnings("unused")
        IdToPage result = null;
        try {
            @SuppressWarnings("unused")
            JSONObject idtopage = json.getJSONObject("IdToPage");
        } catch (JSONException e) {
        }
        
        return result;
    }

    /**
     * A row that is not an array stops the loop. A row that is an array but holds bad values adds
     * null, since parsePageToBookmarkItem catches its own error.
     */
    private PageToBookmark parsePageToBookmark(JSONObject json) {
        PageToBookmark result = new PageToBookmark();
        JSONArray array;
        
        try {
            array = json.getJSONArray("PageToBookmark");
            int count = array.length();
            for (int i = 0; i < count; i++) {
                PageToBookmarkItem item = parsePageToBookmarkItem(array.getJSONArray(i));
                result.add(item);
            }
        } catch (JSONException e) {
        }
        
        return result;
    }

    /**
     * Returns null when any of the three columns is missing or of the wrong kind.
     */
    private PageToBookmarkItem parsePageToBookmarkItem(JSONArray json) {
        PageToBookmarkItem result = null;
        
        try {
            int node_id = json.getInt(0);
            int offset = json.getInt(1);
            String bookmark_string = json.getString(2);
            result = new PageToBookmarkItem(node_id, offset, bookmark_string);
        } catch (JSONException e) {
        }
        
        return result;
    }

    /**
     * Null when the file has no "FixedLayoutSpec" object, in which case parseContents leaves the
     * spine entry's layout spec null. Individual missing keys become 0 through parseInteger.
     */
    private FixedLayoutSpec parseFixedLayoutSpec(JSONObject bookmarkObj) {
        FixedLayoutSpec result = null;

        try {
            JSONObject json = bookmarkObj.getJSONObject("FixedLayoutSpec");

            int page_side = parseInteger(json, "PageSide");
            int rendition_layout = parseInteger(json, "RenditionLayout");
            int device_orientation = parseInteger(json, "DeviceOrientation");
            int rendition_spread = parseInteger(json, "RenditionSpread");
            int access_orientation = parseInteger(json, "AccessOrientation");
            int access_scroll = parseInteger(json, "AccessScroll");

            result = new FixedLayoutSpec(page_side, rendition_layout, device_orientation, 
                    rendition_spread, access_orientation, access_scroll);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Only a numeric value decides: 0 gives false and any other number gives true. A missing or
     * non-numeric "Linear" keeps true.
     */
    private boolean parseLinear(JSONObject json) {
        boolean result = true;

        try {
            result = (json.getInt("Linear") != 0);
        } catch (JSONException e) {
        }
        return result;
    }
    /**
     * base_href is the file's top-level name, and every link href in this file is resolved against
     * it. Returns null when "FileLinkInfo" is absent.
     */
    private FileLinkInfo parseFileLinkInfo(JSONObject bookmarkObj, String base_href) {
        FileLinkInfo result = null;

        try {
            JSONObject json = bookmarkObj.getJSONObject("FileLinkInfo");

            int page_count = parseInteger(json, "PageCount");
            PageLinkInfoList pageLinkInfoList = parsePageLinkInfoList(json, base_href);

            result = new FileLinkInfo(page_count, pageLinkInfoList);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * These helpers turn a missing or mistyped value into a fixed default (null, 0, 0.0 or false)
     * instead of an exception. Callers therefore cannot tell an absent value from an explicit
     * default.
     */
    private String parseString(JSONObject json, String attr_name) {
        String result = null;

        try {
            result = json.getString(attr_name);
        } catch (JSONException e) {
        }
        return result;
    }

    private int parseInteger(JSONObject json, String attr_name) {
        int result = 0;

        try {
            result = json.getInt(attr_name);
        } catch (JSONException e) {
        }
        return result;
    }

    private double parseDouble(JSONObject json, String attr_name) {
        double result = 0.0;

        try {
            result = json.getDouble(attr_name);
        } catch (JSONException e) {
        }
        return result;
    }

    private boolean parseBoolean(JSONObject json, String attr_name) {
        boolean result = false;

        try {
            result = json.getBoolean(attr_name);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Stops at the first non-string element and keeps the ones read before it. A missing key gives
     * an empty array, not null.
     */
    private String[] parseStringArray(JSONObject json, String attr_name) {
        ArrayList<String> strings = new ArrayList<String>();

        try {
            JSONArray array = json.getJSONArray(attr_name);
            for (int i = 0; i < array.length(); i++) {
                strings.add(array.getString(i));
            }
        } catch (JSONException e) {
        }

        String[] result = new String[strings.size()];
        strings.toArray(result);
        return result;
    }

    /**
     * Builds the manifest and spine from the configuration's "contents" array. If the
     * configuration or that array is missing or malformed, the method stops and leaves both partly
     * or wholly empty.
     */
    private void parseContents(JSONObject json, String fileListKey) {
        try {
            // Parse rich-navigation-path
            JSONObject configurationJson = json.getJSONObject(fileListKey);
            try {
                String richNavPath = configurationJson.getString("rich-navigation-path");
                // Built with an empty id, media type and fallback, and kept apart from the
                // manifest and spine.
                mRichNav = new OpfItemJson("", "", richNavPath, "", null, null);
            } catch (JSONException e) {
                // Do nothing
            }

            JSONArray contentsJson = configurationJson.getJSONArray("contents");
            int count = contentsJson.length();

            for (int i = 0; i < count; ++i) {
                JSONObject cols = contentsJson.getJSONObject(i);
                String file = parseString(cols, "file");
                // A missing "index" becomes 0, so two entries without one share id "0" and the
                // second replaces the first in the manifest.
                int index = parseInteger(cols, "index");
                String original_file_path = parseString(cols, "original-file-path");
                String type = parseString(cols, "type");
                String fallback = parseString(cols, "fallback-type");

                String id = Integer.toString(index);
                // original-file-path takes precedence for the href, but the Meta lookup below
                // still uses "file". For example, file "0001.dat" with original-file-path
                // "img/p1.jpg" gets href "img/p1.jpg" and the Meta stored under "0001.dat".
                String href = (original_file_path != null) ? original_file_path : file;
                String mime_type = "";
                // Types are compared ignoring case. Any other type, or none, leaves an empty media
                // type, which isSupportType rejects, so such entries drop out of getSpineDefault.
                if ("jpeg".equalsIgnoreCase(type) || "bmp".equalsIgnoreCase(type)) {
                    mime_type = "application/comic";
                } else if ("pdf".equalsIgnoreCase(type)) {
                    mime_type = MIME_TYPE_PACKED_JSON_PDF;
                }

                Meta meta = mMetaDataList.get(file);
                FileLinkInfo fileLinkInfo = ((meta != null) ? meta.mFileLinkInfo : null);
                // The fallback-type text goes into the last argument, and the fallback id passed
                // here is always empty.
                OpfItemJson item = new OpfItemJson(id, mime_type, href, "", fileLinkInfo, fallback);
                mManifest.put(id, item);

                // No Meta, or a Meta without FixedLayoutSpec, leaves the spine entry with a null
                // layout spec and linear set to true.
                SpreadLayoutSpec spreadLayoutSpec = null;
                boolean isLinear = true;
                if (meta != null) {
                    if (meta.mFixedLayoutSpec != null) {
                        // As a side effect, this also overwrites mRenditionLayout; see
                        // getRenditionLayoutFromProperties(Meta, ...).
                        spreadLayoutSpec = createSpreadLayoutSpec(item, meta);
                    }
                    isLinear = meta.mIsLinear;
                }

                OpfPackageDocumentJson.OpfItemRef spineItemRef = 
                        new OpfPackageDocumentJson.OpfItemRef(id, id, isLinear, spreadLayoutSpec);
                mSpine.add(spineItemRef);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Matches "ltr" and "rtl" exactly, including case. Any other value, or a missing key, leaves
     * the direction null.
     */
    private void parsePageProgressionDirection(JSONObject json, String fileListKey) {
        try {
            JSONObject configurationJson = json.getJSONObject(fileListKey);
            String direction = configurationJson.getString("page-progression-direction");
            if (direction.equals("ltr")) {
                mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
            } else if (direction.equals("rtl")) {
                mPageProgressionDirection = PageProgressionDirection.RIGHT_TO_LEFT;
    }
        } catch (JSONException e) {
        }
    }

    /**
     * Reads X, Y, Width and Height and passes the right and bottom edges rather than the size. For
     * example, X 10, Y 20, Width 100 and Height 50 give Rectangle(10, 20, 110, 70). Missing keys
     * count as 0, and a missing object gives null.
     */
    private Rectangle parseRect(JSONObject json, String attr_name) {
        Rectangle result = null;

        try {
            JSONObject content_area = json.getJSONObject(attr_name);

            int height = parseInteger(content_area, "Height");
            int width = parseInteger(content_area, "Width");
            int x = parseInteger(content_area, "X");
            int y = parseInteger(content_area, "Y");
            result = new Rectangle(x, y, x + width, y + height);
        } catch (JSONException e) {
        }

        return result;
    }
    
    /**
     * Unlike parseRect, this passes only the width and height, in that order. Returns null if the
     * object is absent.
     */
    private Rectangle parseSize(JSONObject json, String attr_name) {
        Rectangle result = null;
        
        try {
            JSONObject size = json.getJSONObject(attr_name);
            
            int height = parseInteger(size, "Height");
            int width = parseInteger(size, "Width");            
            result = new Rectangle(width, height);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Null when the element has no "Page" object; parsePageLinkInfoList still adds that null to
     * its list.
     */
    private PageLinkInfoItem parsePageLinkInfoItem(JSONObject json, String base_href) {
        PageLinkInfoItem result = null;

        try {
            JSONObject page = json.getJSONObject("Page");

            Rectangle content_area = parseRect(page, "ContentArea");

            ListItem[] linkList = parseLinkListArray(page, base_href);
            
            int no = parseInteger(page, "No");
            Rectangle rect = parseRect(page, "Rect");
            double shirink = parseDouble(page, "Shrink");
            Rectangle size = parseSize(page, "Size");
                        
            result = new PageLinkInfoItem(content_area,linkList, no, rect, shirink,size);
        } catch (JSONException e) {
        }
        
        return result;
    }

    /**
     * Resolves the link against the file's path: base "img/p1.jpg" and Href "p2.jpg#top" give
     * "img/p2.jpg#top". A missing Href, or a syntax error in either path, yields null, which the
     * caller drops.
     */
    private ListItem parseListItem(JSONObject json, String base_href) {
        try {
            JSONObject link = json.getJSONObject("Link");
            String href = parseString(link, "Href");
            if (href == null) return null;
            
            Rectangle rect = parseRect(link, "Rect");
            
            // The multi-argument URI constructor quotes characters that are illegal in a path, so
            // a base name with spaces still parses. The href, by contrast, is parsed as-is.
            URI uri = new URI(null, null, base_href, null, null).resolve(new URI(href)).normalize();
                
            return new ListItem(uri,rect);
        } catch (JSONException e) {
        } catch (URISyntaxException e) {
        }
        return null;
    }
    
    /**
     * Never returns null: a missing LinkList gives an empty array, and unparsable links are left
     * out.
     */
    private ListItem[] parseLinkListArray(JSONObject json, String base_href) {
        ArrayList<ListItem> result = new ArrayList<ListItem>();
        
        try {
            JSONArray array = json.getJSONArray("LinkList");
            int count = array.length();
            
            for (int i = 0; i < count; i++) {
                ListItem item = parseListItem(array.getJSONObject(i), base_href);
                if (item != null) {
                    result.add(item);
                }
            }
        } catch (JSONException e) {
        }
        
        return result.toArray(new ListItem[0]);
    }
    
    /**
     * An element that is not an object stops the loop and keeps the pages read before it.
     */
    private PageLinkInfoList parsePageLinkInfoList(JSONObject json, String base_href) {
        PageLinkInfoList result = new PageLinkInfoList();

        try {
            JSONArray array = json.getJSONArray("PageLinkInfoList");
            int count = array.length();

            for (int i = 0; i < count; i++) {
                result.add(parsePageLinkInfoItem(array.getJSONObject(i), base_href));
            }
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Returns the named member only when it is a JSON object; arrays, strings and numbers give
     * null.
     */
    private JSONObject getBookmarkPositionToPage(JSONObject json, String file_name) {

        JSONObject result = null;
        try {
            result = json.getJSONObject(file_name);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * When several tokens match, left wins over right and right over center. Bare tokens expand
     * with the default package prefix, so "page-spread-left" matches, while center needs a prefix
     * declared for the rendition vocabulary.
     */
    private PageSide getPageSideFromProperties(String properties) {
        String left   = DEFAULT_IRI_PREFIX + "page-spread-left";
        String right  = DEFAULT_IRI_PREFIX + "page-spread-right";
        String center = RENDITION_IRI_PREFIX + "page-spread-center";

        if (containedInList(left, properties)) {
            return PageSide.LEFT;
        }
        if (containedInList(right, properties)) {
            return PageSide.RIGHT;
        }
        if (containedInList(center, properties)) {
            return PageSide.CENTER;
        }
        return PageSide.DEFAULT;
    }

    /**
     * Maps the file's DeviceOrientation code. A missing key reads as 0 and so becomes LANDSCAPE,
     * and any code outside 0 to 3 gives UNDEFINED.
     */
    private SpreadLayoutSpec.DeviceOrientation getOrientationFromProperties(Meta fixedLayoutSpec) {
        SpreadLayoutSpec.DeviceOrientation result = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;

        switch(fixedLayoutSpec.mFixedLayoutSpec.mDeviceOrientation) {
        case 0: // landscape
            result = SpreadLayoutSpec.DeviceOrientation.LANDSCAPE;
            break;
        case 1: // portrait
            result = SpreadLayoutSpec.DeviceOrientation.PORTRAIT;
            break;
        case 2: // both
            result = SpreadLayoutSpec.DeviceOrientation.BOTH;
            break;
        case 3: // undefined
            result = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
            break;
        }

        return result;
    }

    /**
     * Precedence runs from the item's rendition orientation property, to the document-wide
     * rendition orientation, to the Sony one. The result is BOTH when all of them are UNDEFINED.
     */
    private SpreadLayoutSpec.DeviceOrientation getOrientationFromProperties(String properties) {
        SpreadLayoutSpec.DeviceOrientation result = SpreadLayoutSpec.DeviceOrientation.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "orientation", properties));
        if (result != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return result;
        }

        if (mRenditionOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return mRenditionOrientation;
        }

        if(mSonyLayoutOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return mSonyLayoutOrientation;
        }

        return SpreadLayoutSpec.DeviceOrientation.BOTH;
    }

    /**
     * Unlike the other code mappers, a missing key (0) gives UNDEFINED rather than the default;
     * only codes outside 0 to 2 keep the default. The result is also written to mRenditionLayout,
     * which createDefaultSpreadLayoutSpec then passes as the last constructor argument.
     */
    private SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromProperties(Meta fixedLayoutSpec, SpreadLayoutSpec.RenditionLayout defaultExtendedRenditionLayout) {
        SpreadLayoutSpec.RenditionLayout result = defaultExtendedRenditionLayout;

        switch (fixedLayoutSpec.mFixedLayoutSpec.mRenditionLayout) {
        case 0: // undefined
            result = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
            break;
        case 1: // reflowable
            result = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
            break;

        case 2: // PrePaginated
            result = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
            break;

        }

        this.mRenditionLayout = result;
        return result;
    }

    /**
     * Precedence runs from the item property, to the document-wide layout, to alt.
     */
    private SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromProperties(String properties, SpreadLayoutSpec.RenditionLayout alt) {
        SpreadLayoutSpec.RenditionLayout result = SpreadLayoutSpec.RenditionLayout.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "layout", properties));
        if (result != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return result;
        }

        if (mRenditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return mRenditionLayout;
        }

        return alt;
    }

    /**
     * Codes 1 to 5 map to a spread value. A missing key (0), or any other code, keeps the default,
     * which createSpreadLayoutSpec(OpfItemJson, Meta) sets to AUTO.
     */
    private RenditionSpread getRenditionSpreadFromProperties(Meta fixedLayoutSpec, RenditionSpread defaultExtendedRenditionSpread) {
        SpreadLayoutSpec.RenditionSpread result = defaultExtendedRenditionSpread;

        switch (fixedLayoutSpec.mFixedLayoutSpec.mRenditionSpread) {
        case 1: // none
            result = SpreadLayoutSpec.RenditionSpread.NONE;
            break;

        case 2: // portrait
            result = SpreadLayoutSpec.RenditionSpread.PORTRAIT;
            break;

        case 3: // landscape
            result = SpreadLayoutSpec.RenditionSpread.LANDSCAPE;
            break;

        case 4: // both
            result = SpreadLayoutSpec.RenditionSpread.BOTH;
            break;

        case 5: // auto
            result = SpreadLayoutSpec.RenditionSpread.AUTO;
            break;
        }

        return result;
    }

    /**
     * Same precedence as the layout resolver: the item property, then the document-wide spread,
     * then alt.
     */
    private SpreadLayoutSpec.RenditionSpread getRenditionSpreadFromProperties(String properties, RenditionSpread alt) {
        RenditionSpread result = SpreadLayoutSpec.RenditionSpread.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "spread", properties));
        if (result != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return result;
        }

        if (mRenditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return mRenditionSpread;
        }

        return alt;
    }

    /**
     * Codes 1 to 4 map to a scroll value. A 0 or any other code keeps the default, which
     * createSpreadLayoutSpec(OpfItemJson, Meta) sets to NONE.
     */
    private AccessScroll getAccessScrollFromProperties(Meta fixedLayoutSpec, AccessScroll defaultExtendedAccessScroll) {
        AccessScroll result = defaultExtendedAccessScroll;

        switch (fixedLayoutSpec.mFixedLayoutSpec.mAccessScroll) {
            case 1: // none
                result = SpreadLayoutSpec.AccessScroll.NONE;
                break;
            case 2: // horizontal
                result = SpreadLayoutSpec.AccessScroll.HORIZONTAL;
                break;
            case 3: // vertical
                result = SpreadLayoutSpec.AccessScroll.VERTICAL;
                break;
            case 4: // both
                result = SpreadLayoutSpec.AccessScroll.BOTH;
                break;
        }
        return result;
    }

    /**
     * Uses the access vocabulary prefix, then falls back to the document-wide scroll and finally
     * to alt.
     */
    private AccessScroll getAccessScrollFromProperties(String properties, AccessScroll alt) {
        AccessScroll result = SpreadLayoutSpec.AccessScroll.convert(getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "scroll", properties));
        if (result != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return result;
        }

        if (mAccessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return mAccessScroll;
        }

        return alt;
    }

    /**
     * Codes 1 to 3 map to an orientation value. A 0 or any other code keeps the default, which
     * createSpreadLayoutSpec(OpfItemJson, Meta) sets to BOTH.
     */
    private AccessOrientation getAccessOrientationFromProperties(Meta fixedLayoutSpec, AccessOrientation defaultExtendedAccessOrientation) {
        AccessOrientation result = defaultExtendedAccessOrientation;

        switch (fixedLayoutSpec.mFixedLayoutSpec.mAccessOrientation) {
        case 1: // both
            result = SpreadLayoutSpec.AccessOrientation.BOTH;
            break;
        case 2: // landscape
            result = SpreadLayoutSpec.AccessOrientation.LANDSCAPE;
            break;

        case 3: // portrait
            result = SpreadLayoutSpec.AccessOrientation.PORTRAIT;
            break;

        }
        return result;
    }

    private AccessOrientation getAccessOrientationFromProperties(String properties, AccessOrientation alt) {
        AccessOrientation result = SpreadLayoutSpec.AccessOrientation.convert(getValueFromItemrefProperties(ACCESS_IRI_PREFIX+"orientation", properties));
        if (result != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return result;
        }

        if (result != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return mAccessOrientation;
        }

        return alt;
    }

    /**
     * Supplies the defaults used when a code is unknown or zero: pre-paginated layout, automatic
     * spread, no scroll, both access orientations and no viewport.
     */
    private SpreadLayoutSpec createSpreadLayoutSpec(OpfItemJson item, Meta fixedLayoutSpec) {
        SpreadLayoutSpec result = createDefaultSpreadLayoutSpec(
                fixedLayoutSpec,
                RenditionLayout.PREPAGINATED,
                RenditionSpread.AUTO,
                AccessScroll.NONE,
                AccessOrientation.BOTH,
                null);
        return result;
    }

    /**
     * Combines the six codes of one file's FixedLayoutSpec into a SpreadLayoutSpec. Page side
     * codes 1 to 3 map to left, right and center, and anything else maps to DEFAULT.
     */
    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(Meta fixedLayoutSpec, 
            SpreadLayoutSpec.RenditionLayout defaultExtendedRenditionLayout,
            SpreadLayoutSpec.RenditionSpread defaultExtendedRenditionSpread,
            SpreadLayoutSpec.AccessScroll defaultExtendedAccessScroll,
            SpreadLayoutSpec.AccessOrientation defaultExtendedAccessOrientation,
            ViewportProperties defaultViewport) {

        SpreadLayoutSpec result = null;

        PageSide pageSide = PageSide.DEFAULT;
        
        switch(fixedLayoutSpec.mFixedLayoutSpec.mPageSide)
        {
        case 1: // left
            pageSide = PageSide.LEFT;
            break;
        case 2: // right
            pageSide = PageSide.RIGHT;
            break;
        case 3: // center
            pageSide = PageSide.CENTER;
            break;
        }

        DeviceOrientation deviceOrientation = getOrientationFromProperties(fixedLayoutSpec);


        // Must run before the constructor call below, because it updates mRenditionLayout, which
        // is passed as the last argument. With this order, both layout arguments are equal.
        RenditionLayout renditionLayout = getRenditionLayoutFromProperties(fixedLayoutSpec, defaultExtendedRenditionLayout);
        
        RenditionSpread renditionSpread = getRenditionSpreadFromProperties(fixedLayoutSpec, defaultExtendedRenditionSpread);

        AccessScroll accessScroll = getAccessScrollFromProperties(fixedLayoutSpec, defaultExtendedAccessScroll);

        AccessOrientation accessOrientation = getAccessOrientationFromProperties(fixedLayoutSpec, defaultExtendedAccessOrientation);

        result  = new SpreadLayoutSpec(mSonyLayoutPageSpread, pageSide, deviceOrientation, defaultViewport, renditionLayout, renditionSpread, accessScroll, accessOrientation, mRenditionLayout);

        return result;
    }

    /**
     * Property-string path. It picks defaults from the Sony flags, the viewport and the item's
     * media type, then lets the item's properties and the document-wide values override them in
     * createDefaultSpreadLayoutSpec(String, ...).
     */
    private SpreadLayoutSpec createSpreadLayoutSpec(String properties, OpfItemJson item, ViewportProperties alt) {

        SpreadLayoutSpec result = null;
        ViewportProperties viewport = alt;

        SpreadLayoutSpec.RenditionLayout renditionLayout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
        SpreadLayoutSpec.RenditionSpread renditionSpread = RenditionSpread.AUTO;
        SpreadLayoutSpec.AccessScroll accessScroll = SpreadLayoutSpec.AccessScroll.NONE;
        SpreadLayoutSpec.AccessOrientation accessOrientation = AccessOrientation.BOTH;

        // Overflow scrolling takes priority over everything below: pre-paginated, no spread and
        // scrolling both ways. In this case the Sony page spread is not applied to the defaults.
        if (mIsSonyLayoutOverflowScroll) {
            viewport = alt;
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
            renditionSpread = RenditionSpread.NONE;
            accessScroll = SpreadLayoutSpec.AccessScroll.BOTH;
            accessOrientation = AccessOrientation.BOTH;

            return createDefaultSpreadLayoutSpec(
                    properties,
                    viewport,
                    renditionLayout,
                    renditionSpread,
                    accessScroll,
                    accessOrientation);
        }

        // Pre-paginated is chosen by the first true test among Sony fixed layout, a viewport with
        // positive width or height, and an image or packed PDF item. For example, a PNG item with
        // no viewport and no Sony flags becomes pre-paginated with an AUTO spread.
        if (mIsSonyLayoutFixedLayout == true) {
            viewport = alt;
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        } else if (alt != null && (alt.getWidth() > 0.0 || alt.getHeight() > 0.0)) {
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        } else if (null == item)
        {
            // No item to inspect; keep the reflowable layout.
        }
        else if (isImageType(item.getMediaType()) || isPackagejsonPdf(item.getMediaType())) {
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        }

        // Only FULL and DOUBLE change the default spread; any other value keeps AUTO.
        switch (mSonyLayoutPageSpread) {
          case FULL:
              renditionSpread = RenditionSpread.NONE;
              break;
          case DOUBLE:
              renditionSpread = RenditionSpread.BOTH;
              break;
        }

        result = createDefaultSpreadLayoutSpec(properties, viewport, renditionLayout, renditionSpread, accessScroll, accessOrientation);
    
        return result;
    }

    /**
     * Resolves each value from the item properties, using the given defaults as the last resort.
     * The viewport is passed through unchanged.
     */
    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(String properties, 
            ViewportProperties defaultViewport,
            SpreadLayoutSpec.RenditionLayout defaultExtendedRenditionLayout,
            RenditionSpread defaultExtendedRenditionSpread,
            SpreadLayoutSpec.AccessScroll defaultExtendedAccessScroll,
            SpreadLayoutSpec.AccessOrientation defaultExtendedAccessOrientation) {

        PageSide pageSide              = getPageSideFromProperties(properties);
        DeviceOrientation deviceOrientation = getOrientationFromProperties(properties);
        RenditionLayout renditionLayout       = getRenditionLayoutFromProperties(properties, defaultExtendedRenditionLayout);   // alt
        RenditionSpread renditionSpread       = getRenditionSpreadFromProperties(properties, defaultExtendedRenditionSpread);   // alt
        AccessScroll accessScroll       = getAccessScrollFromProperties(properties, defaultExtendedAccessScroll);             // alt
        AccessOrientation accessOrientation = getAccessOrientationFromProperties(properties, defaultExtendedAccessOrientation); // alt

        SpreadLayoutSpec result  = new SpreadLayoutSpec(mSonyLayoutPageSpread,
                pageSide,
                deviceOrientation, 
                defaultViewport, 
                renditionLayout, 
                renditionSpread, 
                accessScroll, 
                accessOrientation,
                mRenditionLayout);

        return result;
    }

    /**
     * True for every pair except prefix "rendition" mapped to exactly
     * RENDITION_IRI_PREFIX_IGNORABLE. parsePrefixes stores only the pairs for which this is true.
     */
    private boolean isIgnorablePrefixAndUri(String prefix, String iri) {
        return !prefix.equals("rendition") || !iri.equals(RENDITION_IRI_PREFIX_IGNORABLE);
    }

    private void parsePrefixes(String string) {
        if (string == null) {
            return; // no prefix declarations
        }

        // Each declaration is a prefix, a colon, one or more spaces and an IRI without spaces. For
        // example, "acc: I1 ren: I2" maps acc to I1 and ren to I2, and a later duplicate prefix
        // replaces the earlier IRI.
        final Pattern entry = Pattern.compile("(\\S+): +(\\S+)");
        final Matcher entryMatcher = entry.matcher(string);
        while (entryMatcher.find()) {
            final String entryPrefix = entryMatcher.group(1);
            final String entryIri = entryMatcher.group(2);
            if (isIgnorablePrefixAndUri(entryPrefix, entryIri)) {
                mPrefixes.put(entryPrefix, entryIri);
            }
        }
    }

    /**
     * A token without a colon uses the default package vocabulary, and one whose prefix is not in
     * mPrefixes gives null. A full IRI also contains a colon, so it resolves only if its scheme
     * part is a declared prefix.
     */
    private String extractIriFromProperty(String property) {
        int pos = property.indexOf(':');
        if (pos < 0)
            return DEFAULT_IRI_PREFIX;
        String prefix = property.substring(0, pos);
        String iri = mPrefixes.get(prefix);
        if (iri == null)
            return null;
        return iri;
    }
    /**
     * Returns everything after the first colon, or the whole token when there is no colon.
     */
    private String extractReferenceFromProperty(String property) {
        int pos = property.indexOf(':');
        if (pos < 0)
            return property;
        return property.substring(pos + 1);
    }
    /**
     * Example: with "ren" mapped to RENDITION_IRI_PREFIX, "ren:layout-pre-paginated" expands to
     * that IRI followed by "layout-pre-paginated". A bare "page-spread-left" expands with
     * DEFAULT_IRI_PREFIX.
     */
    private String expandPropertyToIri(String property) {
        String iri = extractIriFromProperty(property);
        if (iri == null) {
            return null; // property with an undefined prefix cannot be expanded
        }

        String reference = extractReferenceFromProperty(property);
        return iri + reference;
    }

    /**
     * Splits on whitespace and compares each fully expanded token with the IRI. Null properties
     * and tokens with unknown prefixes never match.
     */
    private boolean containedInList(String iri, String property) {
        if (property != null) {
            String[] properties = property.split("\\s+");
            for (String referenceOrIriToken : properties) {
                String expandedProperty = expandPropertyToIri(referenceOrIriToken);
                if (expandedProperty != null && expandedProperty.contentEquals(iri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the text that follows iriPrefix plus a hyphen, taken from the first token whose
     * expansion begins with it. For example, for the layout prefix, "ren:layout-pre-paginated"
     * gives "pre-paginated". With no such token, or null properties, the result is null.
     */
    private String getValueFromItemrefProperties(String iriPrefix, String property) {
        String value = null;
        String valuePrefix = iriPrefix + "-";
        if (property == null)
            return value;

        String[] properties = property.split("\\s+");
        for (String referenceOrIriToken : properties) {
            String expandedProperty = expandPropertyToIri(referenceOrIriToken);
            if (expandedProperty != null && expandedProperty.startsWith(valuePrefix)) {
                value = expandedProperty.substring(valuePrefix.length());
                break;
            }
        }
        return value;
    }
    
    /**
     * Returns all items on the spine, which have any representation of supported
     * type. A caller chooses the preferable one in a fallback chain. This
     * method is equivalent to use {@link #getFallbackItem(OpfPackageDocumentBase.OpfItemRef)} for
     * every spine items, omitting the null.
     * @return the filtered list of items in the physical reading order
     */
    public List<OpfPackageDocumentJson.OpfItemRef> getSpineDefault() {

        // An entry is kept when its fallback chain has a supported item. The entry itself is
        // added, not the chosen fallback, so order and linearity are preserved.
        List<OpfPackageDocumentJson.OpfItemRef> result = new ArrayList<OpfPackageDocumentJson.OpfItemRef>();
        for (final OpfPackageDocumentJson.OpfItemRef item : mSpine) {
            final OpfItemJson fallback = getFallbackItem(item);
            if (fallback != null) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Returns the manifest item referred to by the given spine item, without following fallbacks.
     */
    public OpfItemJson getItem(OpfPackageDocumentJson.OpfItemRef itemrefToFollow) {
        // Null when no manifest item has that id.
        return mManifest.get(itemrefToFollow.mIdref);
    }

    /**
     * Returns an iterator for fallback chain items. Cycles are detected, and they terminate
     * iterations smoothly.
     * @param idOfTheFirstItem the id of the first item in the chain
     * @return the iterator object
     */
    public Iterator<OpfItemJson> getFallbackChain(String idOfTheFirstItem) {
        return new FallbackChainIterator(idOfTheFirstItem);
    }

    /**
     * An iterator class for fallback chain items. See {@link OpfPackageDocumentJson#getFallbackChain(String)}.
     */
    class FallbackChainIterator implements Iterator<OpfItemJson> {

        /**
         * mNextItem is the item the next call returns. mSeenIds holds every id entered so far,
         * starting with the first one even if it is absent from the manifest.
         */
        private OpfItemJson mNextItem;
        private final Set<String>   mSeenIds = new HashSet<String>();
        private boolean     mHasFoundCycle;

        private FallbackChainIterator(String idOfTheFirstItem) {
            mSeenIds.add(idOfTheFirstItem);
            mHasFoundCycle = false;
            mNextItem = mManifest.get(idOfTheFirstItem);
        }

        /** {@inheritDoc} */
        @Override
        public boolean hasNext() {
            return mNextItem != null;
        }

        /** {@inheritDoc} */
        @Override
        public OpfItemJson next() {
            final OpfItemJson result = mNextItem;
            if (result != null) {
                final String nextId = result.mFallback;
                // Recomputed on each step, so it ends true only when the step that stopped
                // iteration hit a seen id. Example: A falls back to B and B to A; the first call
                // returns A and moves to B, and the second returns B, finds A already seen and
                // stops.
                mHasFoundCycle = mSeenIds.contains(nextId);
                // A null fallback ends the chain. A fallback id that is not in the manifest also
                // ends it at the next hasNext, because mManifest.get gives null.
                if (nextId == null || mHasFoundCycle) {
                    mNextItem = null;
                } else {
                    mNextItem = mManifest.get(nextId);
                    mSeenIds.add(nextId);
                }
            }
            return result;
        }

        /** Throws {@link UnsupportedOperationException}. */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /** Returns true if a circular fallback chain has been detected since the creation. */
        public boolean hasFoundCycle() {
            return mHasFoundCycle;
        }
    }

    /**
     * Finds the item in the fallback chain of the given spine item whose href equals the given one.
     * @return the item, null if no such item exists
     */
    private OpfItemJson findItemByHref(OpfItemRef item, String href) {
        // Compares hrefs with exact string equality, so a different relative form such as a
        // leading "./" does not match.
        final FallbackChainIterator i = new FallbackChainIterator(item.getIdref());
        while (i.hasNext()) {
            final OpfItemJson fallback = i.next();
            if (fallback.getHref().equals(href)) {
                return fallback;
            }
        }
        return null;
    }

    /**
     * Finds and returns a OPF spine item which is an apex of the fallback chain containing
     * a passed item.
     * @return the spine item
     */
    public OpfPackageDocumentJson.OpfItemRef findItemRefByHref(String href) {
        // Searches only the entries that getSpineDefault keeps, so entries of unsupported type are
        // never found. The first match in spine order wins.
        for (final OpfPackageDocumentJson.OpfItemRef item : getSpineDefault()) {
            if (findItemByHref(item, href) != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Uses exact, case-sensitive comparisons, so the empty type that parseContents gives to
     * unrecognised entries is rejected.
     */
    private boolean isSupportType(String mime_type) {
        return mime_type.equals("application/xhtml+xml") ||
               mime_type.equals("application/x-dtbook+xml") ||
               mime_type.equals("text/x-oeb1-document") ||
               mime_type.equals("application/comic") ||
               isPackagejsonPdf(mime_type) ||
               mime_type.equals("application/advertisement") ||
               isImageType(mime_type);
    }

    private boolean isImageType(String mime_type) {
        return mime_type.equals("image/jpeg") ||
               mime_type.equals("image/png")  ||
               mime_type.equals("image/gif")  ||
               mime_type.equals("image/svg+xml");
    }

    private boolean isPackagejsonPdf(String mime_type) {
        return mime_type.equals(MIME_TYPE_PACKED_JSON_PDF);
    }

    /**
     * DateFormat.parse reads from the start of the string and may ignore trailing text. A null
     * result means no format accepted the string.
     */
    private Date parseDataString(String data_string) {
        // Returns the result of the first of DATE_FORMATS that can parse the string.
        Date result = null;
        for (DateFormat format : DATE_FORMATS) {
            try {
                result = format.parse(data_string);
                break;
            } catch (final ParseException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns the index of the first linear entry, or 0 when the list is empty or has no linear
     * entry. For example, flags false, false, true give 2.
     */
    public static int getStartSpineIndex(List<OpfItemRef> spine) {
        for (int index=0 ; index<spine.size() ; index++) {
            OpfItemRef itemRef = spine.get(index);
            if (itemRef.getIsLinear() == true) {
                return index;
            }
        }
        return 0;
    }

    public static class OpfItemRef implements OpfPackageDocumentBase.OpfItemRef {
        private final String mId;
        private final String mIdref;
        private final boolean mIsLinear;
        private final SpreadLayoutSpec mSpreadLayoutSpec;

        /**
         * The shorter constructors default to non-linear and SpreadLayoutSpec.DEFAULT.
         * parseContents, by contrast, passes linear true and a possibly null spec explicitly.
         */
        public OpfItemRef(String id, String idref) {
            this(id, idref, false);
        }

        public OpfItemRef(String id, String idref, boolean isLinear) {
            this(id, idref, isLinear, SpreadLayoutSpec.DEFAULT);
        }

        public OpfItemRef(String id, String idref, boolean isLinear, SpreadLayoutSpec spreadLayoutSpec) {
            mId = id;
            mIdref = idref;
            mIsLinear = isLinear;
            mSpreadLayoutSpec = spreadLayoutSpec;
        }

        /** {@inheritDoc} */
        @Override
        public String getId() {
            return mId;
        }

        /** {@inheritDoc} */
        @Override
        public String getIdref() {
            return mIdref;
        }

        /** {@inheritDoc} */
        @Override
        public boolean getIsLinear() {
            return mIsLinear;
        }
        
        /** {@inheritDoc} */
        @Override
        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }
    }
    
    /**
     * Manifest item. mFallback is the id of the next item in the fallback chain, read by
     * FallbackChainIterator, while mFallbackType holds the entry's "fallback-type" text.
     */
    public static class OpfItemJson implements OpfPackageDocumentBase.OpfItem {
        private final String mId;
        private final String mMediaType;
        private final String mHref;
        private final String mFallback;
        private       FileLinkInfo  mFileLinkInfo = null;
        private final String mFallbackType;

        public OpfItemJson(String id, String mime_type, String href, String fallback, FileLinkInfo fileLinkInfo, String fallback_type) {
            mId               = id;
            mMediaType        = mime_type;
            mHref             = href;
            mFallback         = fallback;
            mFileLinkInfo     = fileLinkInfo;
            mFallbackType     = fallback_type;
        }

        /** {@inheritDoc} */
        @Override
        public String getId() {
            return mId;
        }

        /** {@inheritDoc} */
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

        public FileLinkInfo getFileLinkInfo() {
            return mFileLinkInfo;
        }

        public String getFallbackType() {
            return mFallbackType;
        }
    }
}
