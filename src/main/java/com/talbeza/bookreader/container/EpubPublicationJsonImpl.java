/*
 * Presents an EPUB publication whose package document is stored as JSON and whose files are read
 * through a StreamOpener. The constructor only checks that the package document path is a relative
 * path with no query or fragment. Most getters call openPackageDocument first. It parses the
 * document lazily at most once, and when the document can't be read the getters return empty
 * arrays or null. Manifest hrefs are resolved against the package document path and turned back
 * into relative path strings by toValidPathString before they are opened. Navigation lists are
 * parsed again on every call from the root file's "nav-lists" array. The nested classes are
 * immutable value objects handed out to callers.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONに対応した{@link EpubPublication}の実装
 */
class EpubPublicationJsonImpl implements EpubPublication {

    /**
     * Relative URI of the package document. It is the path opened by openOebpsRootFile and the
     * base against which every manifest href and the cover href are resolved.
     */
    private final URI mPackageDocumentPath;
    protected StreamOpener mStreamOpener;
    private final String mPackageDocumentId;

    /**
     * Set on the first openPackageDocument call whatever the outcome, so a read that failed is not
     * retried and mPackageDocument then stays null for the object's lifetime.
     */
    private boolean mPackageDocumentOpened = false;
    /**
     * Null until openPackageDocument succeeds; the inner SpineItemRefImpl reads it directly.
     */
    protected OpfPackageDocumentJson mPackageDocument;

    /**
     * コンストラクタ。
     *
     * @param streamOpener コンテンツへアクセスするためのオブジェクト。
     * @param packageDocumentId Package Documentのname。
     * @param packageDocumentPath Package Documentのパス。
     * @throws IOException パスが無効な場合。
     */
    /*package*/ EpubPublicationJsonImpl(@NonNull StreamOpener streamOpener, @NonNull String packageDocumentId, @NonNull String packageDocumentPath) throws IOException {
        mStreamOpener = streamOpener;
        mPackageDocumentId = packageDocumentId;
        try {
            mPackageDocumentPath = validatePath(packageDocumentPath);
        }
        catch (URISyntaxException e) {
            // Invalid syntax or a non-relative path is reported as FileNotFoundException with the
            // URISyntaxException as its cause, so callers see only the declared IOException.
            FileNotFoundException ex = new FileNotFoundException();
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public SpineItemRef[] getSpineList() {
        // A package document that can't be read gives an empty spine rather than null.
        if (!openPackageDocument()) { return new SpineItemRef[0]; }

        List<OpfPackageDocumentJson.OpfItemRef> spine = mPackageDocument.getSpineDefault();

        SpineItemRef[] spineItems = new SpineItemRef[spine.size()];
        int index = 0;
        for (OpfPackageDocumentJson.OpfItemRef spineItemRef : spine) {
            // Path and media type come from the item chosen by fallback resolution, while id,
            // idref, layout spec and linearity come from the spine reference itself.
            OpfPackageDocumentJson.OpfItemJson opfItem = mPackageDocument.getFallbackItem(spineItemRef);
            String id = spineItemRef.getId();
            String idref = spineItemRef.getIdref();
            // Null when the item's href is not a relative path without query or fragment.
            String path = getItemFullPath(opfItem);
            String mime = opfItem.getMediaType();
            SpreadLayoutSpec spec = spineItemRef.getSpreadLayoutSpec();
            // The CFI index uses even numbers counted from one, as EPUB CFI steps for element
            // children do. The first spine item gets 2, the second 4 and the third 6.
            spineItems[index] = new SpineItemRefImpl(id, path, mime, spec, (index + 1) * 2, idref, spineItemRef.getIsLinear(), opfItem.getFallbackType());
            index++;
        }
        return spineItems;
    }

    @Override
    public int getStartSpineIndex() {
        int index = 0;
        if (!openPackageDocument()) {
            return 0;
        }
        // Returns 0 when the package document can't be opened, the same as the first spine item.
        index = OpfPackageDocumentJson.getStartSpineIndex(mPackageDocument.getSpineDefault());
        return index;
    }

    @Override
    public String getNavigationDocumentPath() {
        // Always null in this class.
        return null;
    }

    @Override
    public NavPoint[] getNavPoints() {
        // Always null in this class.
        return null;
    }

    @Override @NonNull
    public EpubNavigationItem[] getNavigationItems() {
        // Takes the first navigation list whose types include exactly "toc". If no list matches or
        // the lists can't be read, the result is an empty array.
        EpubNavigationList list = getEpubNavigationList("toc");
        if (list != null) {
            return list.getItems();
        } else {
            return new EpubNavigationItem[0];
        }
    }

    @Override @Nullable
    public PageProgressionDirection getPageProgressionDirection() {
        if (!openPackageDocument()) { return null; }
        return mPackageDocument.getPageProgressionDirection();
    }

    @Override @Nullable
    public InputStream getCoverImage() {
        if (!openPackageDocument()) { return null; }
        // The cover is taken to be the first spine item's own manifest item (getItem, not the
        // fallback item), resolved against the package document path.
        List<OpfPackageDocumentJson.OpfItemRef> spineList = mPackageDocument.getSpineDefault();
        if (spineList.isEmpty()) { return null; }
        OpfPackageDocumentJson.OpfItemRef firstSpineRef = spineList.get(0);
        OpfPackageDocumentJson.OpfItemJson firstSpineItem = mPackageDocument.getItem(firstSpineRef);
        URI coverUri = mPackageDocumentPath.resolve(firstSpineItem.getHref());
        try {
            return mStreamOpener.openContent(toValidPathString(coverUri));
        } catch (IOException e) {
            // A missing or unreadable cover file gives null, the same as an empty spine.
            return null;
        }
    }

    @Override @NonNull
    public String[] getTitles() {
        if (!openPackageDocument()) { return new String[0]; }
        return mPackageDocument.getTitles();
    }

    @Override @NonNull
    public String[] getCreators() {
        if (!openPackageDocument()) { return new String[0]; }
        return mPackageDocument.getCreators();
    }

    @Override @Nullable
    public Date getDefaultDate() {
        if (!openPackageDocument()) { return null; }
        return mPackageDocument.getDefaultDate();
    }

    @Override
    public String[] getLanguages() {
        // Always empty in this class.
        return new String[0];
    }

    @Override
    public String getEbpajGuide() {
        if (!openPackageDocument()) { return null; }
        return mPackageDocument.getEbpajGuide();
    }

    @Override
    public String getEbpajGuideVersion() {
        if (!openPackageDocument()) { return null; }
        return mPackageDocument.getEbpajGuideVersion();
    }

    /**
     * {@inheritDoc}<br>
     * 存在しない、もしくは読み込みに失敗した場合は長さ0の配列が設定される。
     */
    @Override @NonNull
    public EpubNavigationList[] getEpubNavigationLists() {
        // Re-reads and parses the whole root file on each call, independently of the cached
        // package document, so repeated calls repeat the I/O.
        InputStream is = null;
        List<EpubNavigationList> epubNavigationLists = null;
        try {
            is = openOebpsRootFile();
            String rootname = getRootName();
            String content = new String(ByteStreams.toByteArray(is), "UTF-8");
            JSONObject contentJson = new JSONObject(content);
            // The top-level JSON key is the package document id returned by getRootName, and
            // "nav-lists" is a required array under it.
            JSONObject root = contentJson.getJSONObject(rootname);
            JSONArray navListArray = root.getJSONArray("nav-lists");
            JsonNavigationParser parser = new JsonNavigationParser();
            // A read error, bad JSON or a missing key leaves the list null, which becomes an empty
            // array below.
            epubNavigationLists = parser.parse(navListArray);
        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            // The stream is closed whether parsing succeeded or not. A failure to close is ignored
            // because the result has already been captured.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        if (epubNavigationLists == null) {
            return new EpubNavigationList[0];
        }
        EpubNavigationList[] ret = new EpubNavigationList[epubNavigationLists.size()];
        epubNavigationLists.toArray(ret);
        return ret;
    }

    @Override @Nullable
    public EpubNavigationList getEpubNavigationList(@NonNull String type) {
        EpubNavigationList[] navList = getEpubNavigationLists();
        if (navList == null) {
            return null;
        }
        // Lists are checked in document order and the first match wins.
        for (EpubNavigationList list: navList) {
            String[] types = list.getTypes();
            for (String var: types) {
                // The comparison is exact and case-sensitive.
                if (var.contentEquals(type)) {
                    return list;
                }
            }
        }
        return null;
    }

    @Override
    public String getRichNavigationDocumentPath() {
        // Null when the package document can't be opened, has no rich navigation item, or that
        // item's href is not a plain relative path.
        return toValidPathString(getRichNavigationDocumentUri());
    }

    @Override
    @NonNull
    public RichNavigationItem[] getRichNavigationItems() {
        RichNavigationItem[] items;
        String path = getRichNavigationDocumentPath();
        if (path == null) { return new RichNavigationItem[0]; }

        List<RichNavigationItem> richNavigationItems = null;
        try {
            InputStream navigationInputStream = mStreamOpener.openContent(path);
            try {
                if (navigationInputStream != null) {
                    // Links inside the rich navigation document are resolved against that
                    // document's own URI, not the package document's.
                    UriFilter fileLinkFilter = new RelativeUriFilter(getRichNavigationDocumentUri());
                    MetadataParser parser = new MetadataParser(fileLinkFilter);
                    richNavigationItems = parser.parse(navigationInputStream);
                }
            } finally {
                if (navigationInputStream != null) {
                    try {
                        navigationInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (IOException e) {
            // Read and JSON failures are treated like an empty document, so the caller always gets
            // a non-null array.
            richNavigationItems = null;
        } catch (JSONException e) {
            richNavigationItems = null;
        }

        if (richNavigationItems == null || richNavigationItems.size() == 0) {
            return new RichNavigationItem[0];
        }
        items = new RichNavigationItem[richNavigationItems.size()];
        richNavigationItems.toArray(items);
        return items;
    }

    @NonNull @Override
    public String getPath() {
        // Returns the path exactly as validated in the constructor.
        return mPackageDocumentPath.toString();
    }

    /**
     * {@inheritDoc}<br>
     * Package Documentを開けない場合は長さ0のListを返す。
     */
    @NonNull @Override
    public List<String> getAccessMetaProperties(@NonNull String key) {
        if (!openPackageDocument()) {
            // A new mutable list, so a caller that adds to it does not affect later calls.
            return new ArrayList<String>();
        }
        return mPackageDocument.getAccessMetaProperties(key);
    }

    @Override @Nullable
    public OpfPackageDocumentBase getOpfPackageDocument() {
        if (!openPackageDocument()) { return null; }
        return mPackageDocument;
    }

    public OpfPackageDocumentJson.FileLinkInfo getFileLinkInfo() {
        // Always null in this class.
        return null;
    }

    /**
     * マニフェスト内のアイテムの{@link URI}を作成して返す。
     * マニフェスト内でのファイルの相対位置は、Package Document.の位置を起点として考慮される。
     * @param item Package Document.内のアイテム。
     * @return マニフェスト内のファイルのURI。
     */
    private URI getItemFullPathUri(OpfPackageDocumentJson.OpfItemJson item) {
        URI relativeUri;
        try {
            relativeUri = new URI(item.getHref());
        } catch (URISyntaxException e) {
            // An href that is not valid URI syntax gives null, and getItemFullPath turns that into
            // a null path.
            return null;
        }
        // resolve replaces the last segment of the base. For example, package path
        // "item/book.json" with href "xhtml/p-001.xhtml" gives "item/xhtml/p-001.xhtml".
        return mPackageDocumentPath.resolve(relativeUri);
    }

    /**
     * マニフェスト内のアイテムの相対パスを返す。
     * マニフェスト内でのファイルの相対位置は、Package Document.の位置を起点として考慮される。
     * @param item Package Document.内のアイテム。
     * @return マニフェスト内のファイルの相対パス。
     */
    private String getItemFullPath(OpfPackageDocumentJson.OpfItemJson item) {
        return toValidPathString(getItemFullPathUri(item));
    }

    /**
     * @return Package Documentの名前。
     */
    protected String getRootName() {
        // The package document id is used as the JSON key of the root object, both for the cached
        // document and for the navigation lists.
        return this.mPackageDocumentId;
    }

    /**
     * このオブジェクトが持つPackage Documentのストリームを開き、返す。
     * @return Package Documentのストリーム。
     * @throws IOException
     */
    protected InputStream openOebpsRootFile() throws IOException {
        // Uses the decoded path of the URI, so a percent-escaped name in the constructor argument
        // is opened by its decoded form.
        return mStreamOpener.openContent(mPackageDocumentPath.getPath());
    }

    /**
     * このオブジェクトが持つPackage Documentを開いてオブジェクトに格納する。
     * すでに開かれている場合は何もしない。
     */
    protected boolean openPackageDocument() {
        // すでに開いているケースでは、直ちにリターン
        if (mPackageDocumentOpened) {
            return (mPackageDocument != null);
        }
        // The flag is set before reading, so a failed or null read is remembered and later calls
        // return false at once.
        mPackageDocumentOpened = true;

        try {
            InputStream packageStream = openOebpsRootFile();
            // A null stream from the opener is treated like a failed read.
            if (packageStream != null) {
                final String rootName = getRootName();
                mPackageDocument = new OpfPackageDocumentJson(packageStream, rootName);
            }
        } catch (IOException e) {
            // 読み込めなかった場合は mPackageDocument が null のまま残る。
        }
        return (mPackageDocument != null);
    }

    /**
     * Rich Navigation DocumentのURIを得る。
     * Package Documentが開けない場合、もしくはRich Navigation Documentが存在しない場合はnullが返る。
     * @return Rich Navigation DocumentのURI。
     */
    private URI getRichNavigationDocumentUri() {
        if (!openPackageDocument()) { return null; }
        OpfPackageDocumentJson.OpfItemJson navigationDocumentItem = mPackageDocument.getRichNavigationDocumentItem();
        if (navigationDocumentItem == null) { return null; }
        return getItemFullPathUri(navigationDocumentItem);
    }

    public ManifestItem[] getFallbackChain(String idref) {
        if (!openPackageDocument()) {
            return new ManifestItem[0];
        }
        // The package document's fallback iterator decides the order, starting from the item
        // referenced by idref.
        Iterator<OpfPackageDocumentJson.OpfItemJson> it = mPackageDocument.getFallbackChain(idref);
        List<ManifestItem> manifestItems = new ArrayList<ManifestItem>();

        while (it.hasNext()) {
            OpfPackageDocumentJson.OpfItemJson next = it.next();
            String id = next.getId();
            // The full path is resolved against the package document path, while href keeps the
            // raw manifest value. For example, "xhtml/a.xhtml" versus "item/xhtml/a.xhtml".
            String fullPath = getItemFullPath(next);
            String href = next.getHref();
            String mediaType = next.getMediaType();
            OpfPackageDocumentJson.FileLinkInfo fileLinkInfo = next.getFileLinkInfo();
            ManifestItem item = new ManifestItemImpl(id, fullPath, href, mediaType, fileLinkInfo);
            manifestItems.add(item);
        }

        return manifestItems.toArray(new ManifestItem[manifestItems.size()]);
    }

    /**
     * uriが相対パスならばtrue、それ以外ならfalse。
     * @param uri 解析するURI。
     */
    private static boolean isRelativeUri(URI uri) {
        return (uri != null) &&
               (!uri.isAbsolute()) &&
               (uri.getRawAuthority() == null) &&
               (uri.getRawPath() != null) &&
               (!uri.getRawPath().startsWith("/"));
    }

    /**
     * uriが有効なパスならばtrue、それ以外ならfalse。
     * @param uri チェックするURI。
     */
    private static boolean isValidPath(URI uri) {
        // Further rejects "a.xhtml?x=1" and "a.xhtml#p1", so only a bare relative path counts as
        // valid.
        return isRelativeUri(uri) && (uri.getRawQuery() == null) && (uri.getRawFragment() == null);
    }

    /**
     * pathをURIとして test が成功すれば{@link URI} を返す。
     * test は{@link #isValidPath(URI)}を呼び出す。
     * @param path 検証するパス。
     * @return pathのURI。
     * @throws URISyntaxException pathにパスとして無効な部分が含まれている。
     */
    private static URI validatePath(String path) throws URISyntaxException {
        // The URI constructor throws URISyntaxException for illegal characters such as an
        // unescaped space, before the relative-path check runs.
        final URI uri = new URI(path);
        if (!isValidPath(uri)) {
            throw new URISyntaxException(path,
                                         "Root file path must be a relative path");
        }
        return uri;
    }

    /**
     * uriをパスを表す文字列に変換するメソッド。
     * @param uri 変換対象のURI。
     * @return 無効なパスと判定した場合はnull。有効な場合は相対パス文字列。
     */
    private static String toValidPathString(URI uri) {
        if (!isValidPath(uri)) {
            return null;
        }
        // The decoded path is returned, so "a%20b.xhtml" becomes "a b.xhtml". A null or invalid
        // URI yields null instead of throwing.
        return uri.getPath();
    }

    /**
     * {@link com.talbeza.bookreader.container.EpubPublication.SpineItemRef}の実装。
     */
    protected class SpineItemRefImpl implements SpineItemRef {

        private final String mId;
        private final String mHref;
        private final String mMediaType;
        private final SpreadLayoutSpec mSpreadLayoutSpec;
        /**
         * The even CFI step number assigned by getSpineList from the item's spine position.
         */
        private final int mCfiIndex;
        private final String mIdref;
        private final boolean mIsLinear;
        private final String mFallbackType;

        SpineItemRefImpl(String id, String href, String mediaType, SpreadLayoutSpec spec, int cfiIndex, String idref, boolean isLinear, String fallbackType) {
            mId= id;
            mHref = href;
            mMediaType = mediaType;
            mSpreadLayoutSpec = spec;
            mCfiIndex = cfiIndex;
            mIdref = idref;
            mIsLinear = isLinear;
            mFallbackType = fallbackType;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }

        @Override @SuppressWarnings("unused")
        public int getCfiIndex() {
            return mCfiIndex;
        }

        @Override
        public ManifestItem[] getFallbackChain() {
            // Rebuilds the chain through the outer object on every call.
            return EpubPublicationJsonImpl.this.getFallbackChain(mIdref);
        }

        @Override
        public boolean hasCircularFallbackChain() {
            // Reads the outer document directly. Instances made by getSpineList exist only after
            // openPackageDocument has succeeded.
            return mPackageDocument.hasCircularFallbackChain(mIdref);
        }

        @Override
        public boolean isLinear() {
            return mIsLinear;
        }

        @Override
        public String getFallbackType() {
            return mFallbackType;
        }

        @Override
        public String getIdRef() {
            return mIdref;
        }

        @Override @SuppressWarnings("unused")
        public ManifestItem getManifestItem() {
            // Looks for the chain entry whose id equals this spine reference's id. If there is
            // none, it returns the first entry of the chain, which starts from the idref item.
            ManifestItem[] manifestItems = getFallbackChain();
            for (ManifestItem manifestItem : manifestItems) {
                if (manifestItem.getId().equals(mId)) {
                    return manifestItem;
                }
            }
            return manifestItems[0];
        }
    }

    /**
     * {@link EpubNavigationItem}の実装。
     */
    public static class NavigationItemImpl implements EpubNavigationItem {

        private final String mCaption;

        private final Uri mUri;

        private final int mNestLevel;

        private final List<String> mTypes;

        private final boolean mIsHidden;

        /**
         * コンストラクタ。
         *
         * @param caption キャプション。
         * @param uri ジャンプ先のURIのインスタンス。
         * @param nestLevel ネストレベル。
         * @param types このnavigation itemタイプ文字列のリスト。
         * @throws NullPointerException キャプションがnullである場合。
         * @throws IllegalArgumentException ネストレベルが0未満である場合。
         */
        NavigationItemImpl(@NonNull String caption, URI uri,
                           int nestLevel, List<String> types, boolean isHidden) {
            // Checked explicitly because @NonNull is not enforced at runtime.
            if (caption == null) {
                throw new NullPointerException();
            }
            // Zero is accepted; only negative levels are rejected.
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }

            mCaption = caption;
            // The java.net.URI is converted to android.net.Uri through its ASCII form, so
            // non-ASCII characters arrive percent-encoded and a null uri stays null.
            mUri = (uri == null) ? null : Uri.parse(uri.toASCIIString());
            mNestLevel = nestLevel;
            // A null or empty types list becomes an empty list, so getTypes never fails on null.
            mTypes = EpubPublicationJsonImpl.toUnmodifiableList(types);
            mIsHidden = isHidden;
        }

        @Override @NonNull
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

        @Override
        @NonNull
        public String[] getTypes() {
            // Returns a new array on each call, so callers can't change the stored types.
            String[] ret = new String[mTypes.size()];
            mTypes.toArray(ret);
            return ret;
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }
    }

    /**
     * {@link com.talbeza.bookreader.container.EpubPublication.EpubNavigationList}の実装。
     */
    public static final class EpubNavigationListImpl implements EpubNavigationList {
        /** 見出し。 */
        private final String mHeading;
        /** navigation itemのリスト。 */
        private final List<? extends EpubNavigationItem> mItems;
        /** このnavigation listのタイプ文字列のリスト。 */
        private final List<String> mTypes;

        EpubNavigationListImpl(String heading, List<? extends EpubNavigationItem> items, List<String> types) {
            // The heading may be null, as getHeading allows.
            mHeading = heading;
            // 引数で渡された List は防御的にコピーしておく
            mItems = toUnmodifiableList(items);
            mTypes = toUnmodifiableList(types);
        }

        @Override @Nullable
        public final String getHeading() {
            return mHeading;
        }

        @Override @NonNull
        public final EpubNavigationItem[] getItems() {
            // A fresh array each call, which keeps the stored list hidden from callers.
            EpubNavigationItem[] ret = new EpubNavigationItem[mItems.size()];
            return mItems.toArray(ret);
        }

        @Override @NonNull
        public final String[] getTypes() {
            String[] ret = new String[mTypes.size()];
            return mTypes.toArray(ret);
        }
    }

    /**
     * {@link RichNavigationItem}の実装。
     */
    public static class RichNavigationItemImpl implements RichNavigationItem {
        private final String mTitle;
        private final List<String> mCreators;
        private final String mIdentifier;
        private final Uri mThumbnailUri;
        private final Uri mUri;

        RichNavigationItemImpl(@NonNull String title, @NonNull List<String> creators,
                @NonNull String identifier, @NonNull URI thumbnailUri, @NonNull URI uri) {
            // Each argument is checked despite @NonNull and rejected with
            // IllegalArgumentException, unlike NavigationItemImpl, which throws
            // NullPointerException.
            if (title == null) {
                throw new IllegalArgumentException("title must be non-null");
            }
            mTitle = title;

            if (creators == null) {
                throw new IllegalArgumentException("creators must be non-null");
            }
            mCreators = EpubPublicationJsonImpl.toUnmodifiableList(creators);

            if (identifier == null) {
                throw new IllegalArgumentException("identifier must be non-null");
            }
            mIdentifier = identifier;

            if (thumbnailUri == null) {
                throw new IllegalArgumentException("thumbnailUri must be non-null");
            }
            // Both URIs are converted through their ASCII form, which percent-encodes any
            // non-ASCII characters.
            mThumbnailUri = Uri.parse(thumbnailUri.toASCIIString());

            if (uri == null) {
                throw new IllegalArgumentException("uri must be non-null");
            }
            mUri = Uri.parse(uri.toASCIIString());
        }

        @Override @NonNull
        public String getTitle() {
            return mTitle;
        }

        @Override @NonNull
        public String[] getCreators() {
            String[] ret = new String[mCreators.size()];
            return mCreators.toArray(ret);
        }

        @Override @NonNull
        public String getIdentifier() {
            return mIdentifier;
        }

        @Override @NonNull
        public Uri getThumbnailUri() {
            return mThumbnailUri;
        }

        @Override @NonNull
        public Uri getUri() {
            return mUri;
        }
    }

    /**
     * {@link com.talbeza.bookreader.container.EpubPublication.ManifestItem}の実装。
     */
    static class ManifestItemImpl implements ManifestItem {

        private final String mId;
        private final String mPath;
        private final String mHref;
        private final String mMediaType;
        /**
         * Exposed as Object by getFileLinkInfo, so callers must cast it to
         * OpfPackageDocumentJson.FileLinkInfo.
         */
        private final OpfPackageDocumentJson.FileLinkInfo mFileLinkInfo;

        ManifestItemImpl(String id, String path, String href, String mediaType, OpfPackageDocumentJson.FileLinkInfo fileLinkInfo) {
            mId = id;
            mPath = path;
            mHref = href;
            mMediaType = mediaType;
            mFileLinkInfo = fileLinkInfo;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public Object getFileLinkInfo() {
            return mFileLinkInfo;
        }
    }

    /**
     * Turns link strings found in a document into URIs resolved against that document's URI, as
     * used by MetadataParser for rich navigation.
     */
    static final class RelativeUriFilter implements UriFilter {
        private final URI mBaseUri;

        RelativeUriFilter(URI baseUri) {
            if (baseUri == null) {
                throw new NullPointerException();
            }
            mBaseUri = baseUri;
        }

        @Override
        public final URI filter(@NonNull String raw) {
            // URIとして解析できない場合はnull
            URI relativeUri;
            try {
                relativeUri = new URI(raw);
            } catch (URISyntaxException e) {
                // Unparsable link text yields null rather than an exception.
                return null;
            }

            // 空文字列("")の場合はベースURIをそのまま返す
            final String rawPath = relativeUri.getRawPath();
            // A completely empty reference must mean the base document itself, but URI.resolve
            // with an empty reference drops the base's last path segment. With base
            // "item/nav.json", "" gives "item/nav.json", while "p1.xhtml" gives "item/p1.xhtml".
            if (rawPath != null && rawPath.length() == 0
                    && relativeUri.getScheme() == null
                    && relativeUri.getRawAuthority() == null
                    && relativeUri.getRawQuery() == null
                    && relativeUri.getRawFragment() == null) {
                return mBaseUri;
            }
            return mBaseUri.resolve(relativeUri);
        }
    }

    /**
     * 防御的にコピーした Unmodifiable な List を構築して返す。
     * @param originalList コピー元の List。nullは許容される
     * @return 生成した Unmodifiable List（または、コピー元の List が null か空だった場合は immutable なEmptyList）
     */
    public static <T> List<T> toUnmodifiableList(List<T> originalList) {
        // The empty list returned here is shared and immutable. Any other input is copied, so
        // later changes to the caller's list don't show through.
        if (originalList == null || originalList.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<T>(originalList));
    }
}
