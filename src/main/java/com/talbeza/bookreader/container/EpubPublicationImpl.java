/*
 * Implements an EPUB publication on top of a stream opener, given the relative path of the package
 * document. The package document is opened and parsed lazily by openPackageDocument, and the
 * accessors call it first and fall back to an empty array, null or zero when it cannot be read.
 * Manifest hrefs are resolved against the package document path and reduced to plain relative
 * paths before they are handed to the stream opener. The NCX, the navigation document and the rich
 * navigation metadata are each parsed with a RelativeUriFilter based at that document's own URI,
 * so links inside them resolve relative to where they live.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.Ncx.NcxNavPoint;
import com.talbeza.bookreader.container.OpfPackageDocument.OpfItem;
import com.talbeza.bookreader.container.OpfPackageDocument.OpfItemRef;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class EpubPublicationImpl implements EpubPublication {
    protected StreamOpener mStreamOpener;

    /**
     * Relative URI with no query and no fragment; manifest hrefs, the cover path and the
     * navigation document locations are all resolved against it.
     */
    private final URI mPackageDocumentPath;
    /**
     * Stays null until openNcx succeeds, so a missing or unparsable NCX is looked up and parsed
     * again on each call.
     */
    protected Ncx mNcx;
    private URI mNcxFilePath;
    /**
     * Set on the first openPackageDocument call whether or not parsing worked, so a failed open is
     * not retried and later calls only report whether mPackageDocument is non-null.
     */
    private boolean mPackageDocumentOpened = false;
    protected OpfPackageDocument mPackageDocument;

    EpubPublicationImpl(StreamOpener streamOpener, String packageDocumentPath) throws IOException {
        mStreamOpener = streamOpener;
        try {
            URI pathUri = validatePath(packageDocumentPath);
            mPackageDocumentPath = pathUri;
        } catch (URISyntaxException e) {
            FileNotFoundException ioException = new FileNotFoundException();
            ioException.initCause(e);
            throw ioException;
        }
    }

    /**
     * Spine entry snapshot built by getSpineList; the fallback-chain methods go back to the
     * enclosing publication by the itemref's idref.
     */
    protected class SpineItemRefImpl implements SpineItemRef {
        private final String mId;
        private final String mHref;
        private final String mMediaType;
        private final SpreadLayoutSpec mSpreadLayoutSpec;
        private final int mCfiIndex;
        private final String mIdref;
        private final boolean mIsLinear;

        SpineItemRefImpl(String id, String href, String mediaType,
                         SpreadLayoutSpec spreadLayoutSpec, int cfiIndex,
                         String idref, boolean isLinear) {
            mId = id;
            mHref = href;
            mMediaType = mediaType;
            mSpreadLayoutSpec = spreadLayoutSpec;
            mCfiIndex = cfiIndex;
            mIdref = idref;
            mIsLinear = isLinear;
        }

        public String getId() {
            return mId;
        }

        public String getHref() {
            return mHref;
        }

        public String getMediaType() {
            return mMediaType;
        }

        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }

        public int getCfiIndex() {
            return mCfiIndex;
        }

        public ManifestItem[] getFallbackChain() {
            return EpubPublicationImpl.this.getFallbackChain(mIdref);
        }

        /**
         * Reads mPackageDocument directly without calling openPackageDocument; getSpineList
         * creates instances only after that call succeeded, so the document is set by then.
         */
        public boolean hasCircularFallbackChain() {
            return mPackageDocument.hasCircularFallbackChain(mIdref);
        }

        public boolean isLinear() {
            return mIsLinear;
        }

        public String getIdRef() {
            return mIdref;
        }

        /**
         * Looks for the chain member whose manifest id equals this itemref's own id, not its
         * idref; when none matches it takes the head of the chain, so the chain must hold at least
         * one item or reading element 0 throws ArrayIndexOutOfBoundsException.
         */
        public ManifestItem getManifestItem() {//IDが一致するmanifestItemを取得し、無ければfallbackChainの最初のアイテムを返す
            ManifestItem ret = null;
            ManifestItem[] fallbackChain = getFallbackChain();
            for (ManifestItem manifestItem : fallbackChain) {
                if (manifestItem.getId().equals(mId)) {
                    ret = manifestItem;
                    break;
                }
            }
            if (ret == null) {
                ret = fallbackChain[0];
            }
            return ret;
        }

        public String getFallbackType() { return null; }
    }

    /**
     * Walks the package document's fallback chain starting at the manifest item named by idref,
     * turning each OpfItem into a ManifestItemImpl whose path is resolved against the package
     * document. An item whose href cannot be parsed, or resolves to a URI with a query or
     * fragment, gets a null path. Returns an empty array when the package document cannot be
     * opened.
     */
    public ManifestItem[] getFallbackChain(String idref) {
        if (!openPackageDocument())
            return new ManifestItem[0];

        Iterator<OpfItem> iterator = mPackageDocument.getFallbackChain(idref);
        List<ManifestItem> list = new ArrayList<ManifestItem>();
        while (iterator.hasNext()) {
            OpfItem opfItem = iterator.next();
            String id = opfItem.getId();
            String path = getItemFullPath(opfItem);
            String href = opfItem.getHref();
            String mediaType = opfItem.getMediaType();
            list.add(new ManifestItemImpl(id, path, href, mediaType));
        }
        return list.toArray(new ManifestItem[list.size()]);
    }

    static class ManifestItemImpl implements ManifestItem {
        private final String mId;
        private final String mPath;
        private final String mHref;
        private final String mMediaType;

        ManifestItemImpl(String id, String path, String href, String mediaType) {
            mId = id;
            mPath = path;
            mHref = href;
            mMediaType = mediaType;
        }

        public String getId() {
            return mId;
        }

        public String getPath() {
            return mPath;
        }

        public String getHref() {
            return mHref;
        }

        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public Object getFileLinkInfo() {
            return null;
        }
    }

    public static class NavigationItemImpl implements EpubNavigationItem {
        private final String mCaption;
        private final Uri mUri;
        private final int mNestLevel;
        private final List<String> mTypes;
        private final boolean mIsHidden;

        //nestLevelは、ツリーの深さを表す0以上の整数値です。
        NavigationItemImpl(String caption, URI uri, int nestLevel, List<String> types,
                           boolean isHidden) {
            // The caption is required and nestLevel must be zero or greater; types may be null,
            // which toUnmodifiableList turns into an empty list.
            if (caption == null)
                throw new NullPointerException();
            if (nestLevel < 0)
                throw new IllegalArgumentException();
            mCaption = caption;
            // A null URI is kept as null; otherwise toASCIIString percent-encodes any non-ASCII
            // characters, so android.net.Uri.parse receives a pure ASCII form.
            mUri = uri == null ? null : Uri.parse(uri.toASCIIString());
            mNestLevel = nestLevel;
            mTypes = toUnmodifiableList(types);
            mIsHidden = isHidden;
        }

        @Override
        public String getCaption() {
            return mCaption;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public int getNestLevel() {
            return mNestLevel;
        }

        /**
         * Builds a new array on each call, so callers may change the result without affecting this
         * item.
         */
        @Override
        public String[] getTypes() {
            final String ret[] = new String[mTypes.size()];
            return mTypes.toArray(ret);
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }
    }

    /**
     * Items and types are copied at construction and handed out as fresh arrays, so the group
     * cannot be changed through its getters.
     */
    public static final class EpubNavigationListImpl implements EpubNavigationList {
        private final String mHeading;
        private final List<? extends EpubNavigationItem> mItems;
        private final List<String> mTypes;

        EpubNavigationListImpl(String heading,
                               List<? extends EpubNavigationItem> items, List<String> types) {
            mHeading = heading;
            mItems = toUnmodifiableList(items);
            mTypes = toUnmodifiableList(types);
        }

        @Override
        public final String getHeading() {
            return mHeading;
        }

        @Override
        public final EpubNavigationItem[] getItems() {
            EpubNavigationItem[] ret = new EpubNavigationItem[mItems.size()];
            return mItems.toArray(ret);
        }

        @Override
        public final String[] getTypes() {
            String[] ret = new String[mTypes.size()];
            return mTypes.toArray(ret);
        }
    }

    public static class RichNavigationItemImpl implements RichNavigationItem {
        private final String mTitle;
        private final List<String> mCreators;
        private final String mIdentifier;
        private final Uri mThumbnailUri;
        private final Uri mUri;

        /**
         * Every argument is required, and a null one raises IllegalArgumentException naming it;
         * both URIs are converted to android.net.Uri through their ASCII form.
         */
        RichNavigationItemImpl(String title, List<String> creators, String identifier,
                               URI thumbnailUri, URI uri) {
            if (title == null)
                throw new IllegalArgumentException("title must be non-null");
            mTitle = title;
            if (creators == null)
                throw new IllegalArgumentException("creators must be non-null");
            mCreators = toUnmodifiableList(creators);
            if (identifier == null)
                throw new IllegalArgumentException("identifier must be non-null");
            mIdentifier = identifier;
            if (thumbnailUri == null)
                throw new IllegalArgumentException("thumbnailUri must be non-null");
            mThumbnailUri = Uri.parse(thumbnailUri.toASCIIString());
            if (uri == null)
                throw new IllegalArgumentException("uri must be non-null");
            mUri = Uri.parse(uri.toASCIIString());
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String[] getCreators() {
            String[] ret = new String[mCreators.size()];
            return mCreators.toArray(ret);
        }

        @Override
        public String getIdentifier() {
            return mIdentifier;
        }

        @Override
        public Uri getThumbnailUri() {
            return mThumbnailUri;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }
    }

    /**
     * Returns a read-only copy, so later changes to the caller's list never show through. Null and
     * empty input both map to the shared immutable empty list; for example, null types on a
     * navigation item give getTypes() a length of 0.
     */
    public static <T> List<T> toUnmodifiableList(List<T> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(new ArrayList<T>(list));
        }
    }

    /**
     * Parse errors propagate unchanged; a parsable path that is absolute, rooted, or carries a
     * query or fragment is rejected with its own URISyntaxException.
     */
    private static URI validatePath(String rootfileFullPath) throws URISyntaxException {
        URI uri = new URI(rootfileFullPath);
        if (!isValidPath(uri))
            throw new URISyntaxException(rootfileFullPath,
                    "Root file path must be a relative path");
        return uri;
    }

    /**
     * Returns the decoded path of a valid relative URI, or null for null, absolute, rooted, or
     * query- or fragment-bearing input. For example, "OEBPS/a%20b.xhtml" becomes "OEBPS/a b.xhtml"
     * and "OEBPS/ch1.xhtml#p3" becomes null.
     */
    private static String toValidPathString(URI uri) {
        if (!isValidPath(uri))
            return null;
        String withoutFragment = uri.getPath();

        return withoutFragment;
    }

    private static boolean isValidPath(URI uri) {
        return isRelativeUri(uri) && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }

    /**
     * Relative here means no scheme, no authority and a hierarchical path not starting with "/";
     * an opaque URI such as "urn:x" has a scheme and a null raw path, so it fails as well.
     */
    private static boolean isRelativeUri(URI uri) {
        return uri != null && !uri.isAbsolute() && uri.getRawAuthority() == null
                && uri.getRawPath() != null && !uri.getRawPath().startsWith("/");
    }

    private String getItemFullPath(OpfItem opfItem) {
        URI uri = getItemFullPathUri(opfItem);
        return toValidPathString(uri);
    }

    /**
     * Resolves the item's href against the package document URI: package "OEBPS/content.opf" with
     * href "text/ch1.xhtml" gives "OEBPS/text/ch1.xhtml". An href that java.net.URI cannot parse
     * yields null.
     */
    private URI getItemFullPathUri(OpfItem opfItem) {
        URI hrefUri;
        try {
            hrefUri = new URI(opfItem.getHref());
        } catch (URISyntaxException e) {
            return null;
        }
        URI path = mPackageDocumentPath.resolve(hrefUri);
        return path;
    }

    /**
     * Exact, case-sensitive match against four media types; mediaType must be non-null, or equals
     * is called on null.
     */
    private static boolean isSupportedCoverImage(String mediaType) {
        return mediaType.equals("image/jpeg") || mediaType.equals("image/png") || mediaType.equals("image/gif") || mediaType.equals("image/bmp");
    }

    /**
     * Chain order decides the result: the earliest supported image wins, so a chain of xhtml, then
     * png, then jpeg yields the png item.
     */
    @Nullable
    private OpfItem getCoverImageOpfItem(OpfItemRef spineFirstRef) {//spineの項目のフォールバックチェーンから対応する画像形式のアイテムを探す
        Iterator<OpfItem> iterator = mPackageDocument.getFallbackChain(spineFirstRef.getIdref());
        while (iterator.hasNext()) {
            OpfItem opfItem = iterator.next();
            String mediaType = opfItem.getMediaType();
            if (isSupportedCoverImage(mediaType)) {
                return opfItem;
            }
        }
        return null;
    }

    /**
     * Opens the package document by the decoded path of its URI, the same form used for item paths
     * passed to the stream opener.
     */
    protected InputStream openOebpsRootFile() throws IOException {
        return mStreamOpener.openContent(mPackageDocumentPath.getPath());
    }

    /**
     * Makes a single lazy attempt: the first call opens and parses, and each later call only
     * reports the cached outcome. A null stream or an IOException leaves mPackageDocument null,
     * and that failure holds for the lifetime of this object.
     */
    protected boolean openPackageDocument() {
        if (mPackageDocumentOpened)
            return mPackageDocument != null;
        mPackageDocumentOpened = true;
        InputStream in = null;
        try {
            in = openOebpsRootFile();
            if (in != null) {
                mPackageDocument = new OpfPackageDocument(in);
            }
        } catch (IOException e) {
            // mPckageDocument is left as null in this case.
        }
        return mPackageDocument != null;
    }

    @Override
    public SpineItemRef[] getSpineList() {
        if (!openPackageDocument())
            return new SpineItemRef[0];

        // Builds one SpineItemRefImpl per itemref of the default spine, in spine order, taking the
        // href and media type from the item chosen by getFallbackItem.
        List<OpfItemRef> refs = mPackageDocument.getSpineDefault();
        SpineItemRefImpl dst[] = new SpineItemRefImpl[refs.size()];
        int i = 0;
        for (OpfItemRef r : refs) {
            OpfItem item = mPackageDocument.getFallbackItem(r);
            String id = r.getId();
            String idref = r.getIdref();
            String href = getItemFullPath(item);
            String mediaType = item.getMediaType();
            // The array index i++ is evaluated before the right-hand side, so i * 2 sees the
            // incremented value: the first itemref gets cfiIndex 2, the second 4 and the third 6.
            dst[i++] = new SpineItemRefImpl(id, href, mediaType, r.getSpreadLayoutSpec(), i * 2,
                    idref, r.getIsLinear());
        }
        return dst;
    }

    @Override
    public int getStartSpineIndex() {
        if (!openPackageDocument())
            return 0;
        return OpfPackageDocument.getStartSpineIndex(mPackageDocument.getSpineDefault());
    }

    @Override
    @NonNull
    public EpubNavigationItem[] getNavigationItems() {
        // Each call reparses the navigation document through getEpubNavigationLists; an absent or
        // unreadable document, or one without a "toc" group, gives an empty array.
        EpubNavigationList tocList = getEpubNavigationList(EpubPublication.NAVIGATION_TYPE_TOC);
        if (tocList != null)
            return tocList.getItems();
        return new EpubNavigationItem[0];
    }

    @Override
    public NavPoint[] getNavPoints() {
        openNcx();

        if (mNcx == null) {//NCXが存在しないのでnullではなく空配列を返す
            return new NavPoint[0];
        }

        NcxNavPoint[] ncxNavPointArray = mNcx.getSortedNavPoints();

        NavPoint[] points = new NavPoint[ncxNavPointArray.length];
        // Copies into a fresh NavPoint[], so the result is an array of the interface type rather
        // than the NCX's own array.
        System.arraycopy(ncxNavPointArray, 0, points, 0, ncxNavPointArray.length);

        return points;
    }

    /**
     * Finds the NCX through the package document's toc reference and its manifest item, resolves
     * it against the package document, and parses it with a filter based at the NCX's own URI. A
     * missing step, an IOException or a SAXException leaves mNcx null, and an opened stream is
     * closed in the finally block.
     */
    protected void openNcx() {
        if (mNcx != null)
            return;

        if (!openPackageDocument())
            return;

        OpfItemRef opfItemRef = mPackageDocument.getToc();
        if (opfItemRef == null)
            return;

        OpfItem opfItem = mPackageDocument.getItem(opfItemRef);
        if (opfItem == null)
            return;

        mNcxFilePath = getItemFullPathUri(opfItem);
        if (mNcxFilePath == null)
            return;

        InputStream in = null;
        try {
            in = mStreamOpener.openContent(mNcxFilePath.getPath());
            if (in != null) {
                RelativeUriFilter uriFilter = new RelativeUriFilter(mNcxFilePath);
                NcxParser ncxParser = new NcxParser(uriFilter);
                mNcx = ncxParser.parse(new InputSource(in));
            }
        } catch (IOException e) {
        } catch (SAXException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the full resolved URI of the navigation document item, which may carry a query or
     * fragment, or null when the package document or the item is missing; callers that need a
     * stream path pass it through toValidPathString.
     */
    public URI getNavigationDocumentUri() {
        if (!openPackageDocument())
            return null;

        OpfItem opfItem = mPackageDocument.getNavigationDocumentItem();
        if (opfItem == null)
            return null;

        return getItemFullPathUri(opfItem);//URIのフルパス
    }

    @Override
    @Nullable
    public String getNavigationDocumentPath() {
        URI navigationUri = getNavigationDocumentUri();
        return toValidPathString(navigationUri);//URIからパスのみを取得
    }

    @Override
    @NonNull
    public EpubNavigationList[] getEpubNavigationLists() {
        URI navigationUri = getNavigationDocumentUri();

        List<EpubNavigationList> epubNavigationLists = null;
        InputStream in = null;
        try {
            // Reparses on every call, with no caching. A non-null navigationPath implies
            // navigationUri is non-null, so the RelativeUriFilter below never receives null.
            String navigationPath = toValidPathString(navigationUri);
            in = navigationPath == null
                    ? null : mStreamOpener.openContent(navigationPath);
            if (in != null) {
                // Links are resolved against the navigation document itself, so "ch1.xhtml" inside
                // "OEBPS/nav.xhtml" becomes "OEBPS/ch1.xhtml".
                RelativeUriFilter relativeUriFilter = new RelativeUriFilter(navigationUri);
                NavigationDocumentParser navigationDocumentParser = new NavigationDocumentParser();
                InputSource source = new InputSource(in);
                epubNavigationLists = navigationDocumentParser.parse(relativeUriFilter, source);
            }
        } catch (IOException e) {
        } catch (SAXException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // A missing document, an unusable path and parse failures all end here as an empty array
        // rather than null.
        if (epubNavigationLists == null)
            return new EpubNavigationList[0];
        EpubNavigationList ret[] = new EpubNavigationList[epubNavigationLists.size()];
        return epubNavigationLists.toArray(ret);
    }

    @Override
    @Nullable
    public EpubNavigationList getEpubNavigationList(String type) {
        EpubNavigationList[] lists = getEpubNavigationLists();
        if (lists == null)
            return null;
        for (EpubNavigationList epubNavigationList : lists) {
            for (String containedType : epubNavigationList.getTypes()) {
                if (containedType.contentEquals(type)) {
                    return epubNavigationList;
                }
            }
        }
        return null;
    }

    private URI getRichNavigationDocumentUri() {
        if (!openPackageDocument())
            return null;

        OpfItem opfItem = mPackageDocument.getRichNavigationDocumentItem();
        if (opfItem == null)
            return null;

        return getItemFullPathUri(opfItem);
    }

    @Override
    public String getRichNavigationDocumentPath() {
        URI richNavigationUri = getRichNavigationDocumentUri();
        return toValidPathString(richNavigationUri);//URIからパスを取得、フラグメントやクエリがある場合はnull
    }

    @Override
    @NonNull
    public RichNavigationItem[] getRichNavigationItems() {
        // A null path covers a missing package document, no rich navigation item, or a resolved
        // URI carrying a query or fragment; each of these gives an empty array.
        String metadataPath = getRichNavigationDocumentPath();
        if (metadataPath == null)
            return new RichNavigationItem[0];

        List<RichNavigationItem> list = null;
        InputStream in = null;
        try {
            in = mStreamOpener.openContent(metadataPath);
            if (in != null) {
                // metadataPath was non-null, so this second lookup of the same URI is non-null
                // too, and it serves as the base for relative links in the JSON metadata.
                RelativeUriFilter relativeUriFilter =
                        new RelativeUriFilter(getRichNavigationDocumentUri());
                MetadataParser metadataParser = new MetadataParser(relativeUriFilter);
                list = metadataParser.parse(in);
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // Null from a failed read and an empty parse result both become an empty array.
        if (list == null || list.size() == 0)
            return new RichNavigationItem[0];

        RichNavigationItem ret[] = new RichNavigationItem[list.size()];
        return list.toArray(ret);
    }

    @Override
    @Nullable
    public PageProgressionDirection getPageProgressionDirection() {
        if (!openPackageDocument())
            return null;

        return mPackageDocument.getPageProgressionDirection();
    }

    @Override
    @Nullable
    public InputStream getCoverImage() {
        if (!openPackageDocument())
            return null;

        // A declared cover path is resolved relative to the package document. Without one, the
        // fallback chain of the first itemref in the default spine is searched for an image.
        String coverImage = mPackageDocument.getCoverImagePath();

        if (coverImage == null) {//カバー画像のパスが無い場合、spineの最初の項目から画像を探す
            List<OpfItemRef> spine = mPackageDocument.getSpineDefault();
            if (spine.isEmpty())
                return null;
            OpfItem opfItem = getCoverImageOpfItem(spine.get(0));//spineの最初の項目のフォールバックチェーンから対応する画像を取得

            if (opfItem == null)
                return null;
            coverImage = opfItem.getHref();
        }

        // Package "OEBPS/content.opf" with cover "images/cover.jpg" opens
        // "OEBPS/images/cover.jpg"; an IOException from the opener yields null instead of
        // propagating.
        URI path = mPackageDocumentPath.resolve(coverImage);
        try {
            return mStreamOpener.openContent(toValidPathString(path));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    @NonNull
    public String[] getTitles() {
        if (!openPackageDocument())
            return new String[0];

        return mPackageDocument.getTitles();
    }

    @Override
    @NonNull
    public String[] getCreators() {
        if (!openPackageDocument())
            return new String[0];

        return mPackageDocument.getCreators();
    }

    @Override
    public String getPath() {
        // Returns the string form of the URI as given, so percent escapes stay encoded, unlike the
        // decoded paths passed to the stream opener; "a%20b.opf" is returned unchanged.
        return mPackageDocumentPath.toString();
    }

    /**
     * EPUB3のメタ要素を取得します。
     *
     * @param property 取得したいメタ要素のプロパティ
     * @return 指定したプロパティを持つメタ要素のテキスト、またはパッケージ文書を開けなかった場合は空のリスト
     */
    @Override
    public List<String> getAccessMetaProperties(String property) {
        if (!openPackageDocument()) {
            // Returns a new mutable empty list when the package document cannot be opened.
            return new ArrayList<>();
        }
        return mPackageDocument.getAccessMetaProperties(property);
    }

    @Override
    public OpfPackageDocumentBase getOpfPackageDocument() {
        // パッケージドキュメントが開けない場合はnullを返す
        if (!openPackageDocument()) {
            return null;
        }

        // Returns the parsed document held by this object itself, the same instance the other
        // accessors read.
        return mPackageDocument;
    }

    /**
     * Resolves link strings found inside a document against that document's URI; a string
     * java.net.URI cannot parse yields null.
     */
    static final class RelativeUriFilter implements UriFilter {
        private final URI mBaseUri;

        RelativeUriFilter(URI baseUri) {
            if (baseUri == null)
                throw new NullPointerException();
            mBaseUri = baseUri;
        }

        public final URI filter(String s) {
            URI relative;
            try {
                relative = new URI(s);
            } catch (URISyntaxException e) {
                return null;
            }
            String rawPath = relative.getRawPath();
            // An empty reference means the base document itself, so the base is returned
            // unchanged; java.net.URI.resolve would treat an empty path as the base's directory,
            // turning "OEBPS/nav.xhtml" into "OEBPS/".
            if (rawPath != null && rawPath.length() == 0 &&
                    relative.getScheme() == null && relative.getRawAuthority() == null &&
                    relative.getRawQuery() == null && relative.getRawFragment() == null) {
                return mBaseUri;
            }
            // Base "OEBPS/toc.ncx" with "text/ch1.xhtml#s2" gives "OEBPS/text/ch1.xhtml#s2"; the
            // fragment is kept.
            return mBaseUri.resolve(relative);
        }
    }

    @Override
    @Nullable
    public Date getDefaultDate() {
        if (!openPackageDocument())
            return null;

        return mPackageDocument.getDefaultDate();
    }

    @Override
    public String[] getLanguages() {
        if (!openPackageDocument())
            return new String[0];

        return mPackageDocument.getLanguages();
    }

    /**
     * Returns null, not an empty string, when the package document cannot be opened;
     * getEbpajGuideVersion does the same.
     */
    public String getEbpajGuide(){
        if (!openPackageDocument())
            return null;

        return mPackageDocument.getEbpajGuide();
    }

    public String getEbpajGuideVersion() {
        if (!openPackageDocument())
            return null;

        return mPackageDocument.getEbpajGuideVersion();
    }
}
