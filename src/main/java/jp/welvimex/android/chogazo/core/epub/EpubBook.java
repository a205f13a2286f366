/*
 * Opens an EPUB through a bitmap loader. It reads META-INF/container.xml to pick an OPF path, then
 * parses that OPF's metadata, manifest and spine, and then one navigation document into nav items.
 * The constructor runs the whole parse, so every list is filled before any getter is called. Spine
 * items that survive the non-linear filter become the pages, and initSheetItems pairs them into
 * left/right sheets using page spread, rendition spread, the default layout and the page
 * direction. The protected shouldThrow hooks let a subclass choose which missing or broken parts
 * abort with a CgvError.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.NavItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.SimpleNavItem;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.chogazo.core.util.XmlUtils;
import jp.welvimex.android.chogazo.core.xml.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpubBook extends Book
{
    /**
     * HIDDEN keeps spine items whose linear flag is false out of the page list.
     * SHOWN_AS_NORMAL_PAGES keeps every spine item as a page. mSpineItems holds all of them in
     * either mode.
     */
    public static enum NonLinearSpineItemMode {
        HIDDEN,
        SHOWN_AS_NORMAL_PAGES,
    }

    /**
     * These values act as ranks in parseNav: only anchors from the highest-ranked nav seen so far
     * are kept, with TOC highest. DEFAULT means no nav element has been met yet.
     */
    private static final int NAV_TYPE_DEFAULT = -1;
    private static final int NAV_TYPE_NONE = 0;
    private static final int NAV_TYPE_PAGE_LIST = 1;
    private static final int NAV_TYPE_LANDMARKS = 2;
    private static final int NAV_TYPE_TOC = 3;

    private static final String CONTAINER_FILENAME = "META-INF/container.xml";

    private static final String TAG_ITEM = "item";
    private static final String TAG_A = "a";
    private static final String TAG_NAV = "nav";
    private static final String TAG_SPINE = "spine";
    private static final String TAG_MANIFEST = "manifest";
    private static final String TAG_ITEMREF = "itemref";

    private final AbstractBitmapLoader mLoader;

    private final NonLinearSpineItemMode mNonLinearSpineItemMode;

    private String mOpfPath;

    /**
     * Manifest items keyed by id; a later item with a duplicate id replaces the earlier one.
     */
    private final HashMap<String, OpfItem> mItems = new HashMap<>();
    /**
     * Every itemref that resolved to a manifest item, in spine order.
     */
    private final ArrayList<OpfSpineItem> mSpineItems = new ArrayList<>();
    /**
     * The pages: positions in this list are the page indexes used by getKey, getPageCount and nav
     * item targets.
     */
    private final ArrayList<OpfSpineItem> mLinearFilteredSpineItems = new ArrayList<>();
    /**
     * Filled by parseNav and returned as-is by getNavItems.
     */
    private final ArrayList<NavItem> mNavItems = new ArrayList<>();

    /**
     * Set from the spine element; DEFAULT is treated as right-to-left by isRtl.
     */
    private PageDirection mPageDirection = PageDirection.DEFAULT;

    /**
     * If several manifest items are flagged as cover, the last one parsed wins.
     */
    private OpfItem mCoverImageItem;

    private OpfMeta mOpfMeta;

    /**
     * コンストラクタ。
     * @param loader Loader
     * @param nonLinearSpineItemMode 非リニアな spine item の表示モード
     * @param required 使用する OPF のインデックス(EPUB に OPFファイルが複数リンクされていた場合。基本的に 0)
     * @throws CgvError
     */
    public EpubBook(@NonNull AbstractBitmapLoader loader, @NonNull NonLinearSpineItemMode nonLinearSpineItemMode, @IntRange(from=0) int required) throws CgvError
    {
        if (loader == null) {
            throw new IllegalArgumentException("loader is null");
        }
        // A negative index is rejected before any I/O; an index past the last rootfile is only
        // detected later, in getOpfPath.
        if (required < 0) {
            throw new IllegalArgumentException("index number is minus");
        }

        mLoader = loader;
        mNonLinearSpineItemMode = nonLinearSpineItemMode;
        // I/O failures are wrapped as CgvError 1010, while CgvErrors from parsing pass through
        // with their own codes.
        try {
            open(loader, required);
        }
        catch (IOException e) {
            CgvLog.debug();
            throw new CgvError(1010, e);
        }
        catch (CgvError e) {
            throw e;
        }
    }

    /**
     * コンストラクタ。
     * @param loader Loader
     * @throws CgvError
     */
    public EpubBook(@NonNull AbstractBitmapLoader loader) throws CgvError
    {
        // Defaults to showing non-linear items as pages and using the first rootfile.
        this(loader, NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES, 0);
    }

    /**
     * コンストラクタ。
     * @param loader Loader
     * @param nonLinearSpineItemMode 非リニアな spine item の表示モード
     * @throws CgvError
     */
    public EpubBook(@NonNull AbstractBitmapLoader loader, @NonNull NonLinearSpineItemMode nonLinearSpineItemMode) throws CgvError
    {
        this(loader, nonLinearSpineItemMode, 0);
    }

    /**
     * 右綴じかを返す。
     * @return true 右綴じ
     */
    @Override
    public boolean isRtl()
    {
        // DEFAULT counts as right-to-left, so only a direction other than RTL or DEFAULT makes
        // this false.
        return (mPageDirection == PageDirection.RTL ||
                mPageDirection == PageDirection.DEFAULT);
    }

    /**
     * ページ数を返す。
     * @return ページ数
     */
    @Override
    public int getPageCount()
    {
        // Counts pages, not sheets; a two-page sheet contributes two.
        return mLinearFilteredSpineItems.size();
    }

    @Override
    @NonNull
    public List<SheetItem> createSheetItems()
    {
        // Sheets are rebuilt on every call, so the current default layout is applied. subList
        // takes the begin index inclusive and the end exclusive, and throws if either lies outside
        // the sheet list.
        return initSheetItems().subList(getReadingBeginIndex(), getReadingEndIndex());
    }

    /**
     * ナビゲーションアイテムのリストを取得する。
     * @return リスト
     */
    @NonNull
    @Override
    public List<NavItem> getNavItems()
    {
        // Returns the live internal list rather than a copy.
        return mNavItems;
    }

    /**
     * Runs in two phases: the container gives the OPF path, then the OPF is parsed. Any parse
     * failure becomes CgvError 3001 or 3002 respectively.
     */
    private void open(@NonNull AbstractBitmapLoader loader, @IntRange(from=0) int required) throws IOException, CgvError
    {
        // container.xml からOPF PATHを取得する
        {
            XmlReader reader = null;
            try {
                InputStream containerIn = loader.getInputStream(CONTAINER_FILENAME);
                // A null stream means the container is absent, which is reported as 3001.
                if (containerIn == null) {
                    throw new CgvError(3001);
                }
                reader = XmlUtils.createReader(containerIn);
                mOpfPath = getOpfPath(reader, required);
            }
            catch (XmlPullParserException e) {
                throw new CgvError(3001, e);
            }
            finally {
                // The reader is closed on every path, including after a thrown error.
                IoUtils.closeQuietly(reader);
            }
        }
        // OPFの内容を取得する
        {
            XmlReader reader = null;
            try {
                // Depends on mOpfPath having been set by the first phase.
                InputStream opfIn = loader.getInputStream(mOpfPath);
                if (opfIn == null) {
                    throw new CgvError(3002);
                }
                reader = XmlUtils.createReader(opfIn);
                // One parser is shared: OpfMeta.parse advances it, and parseOpf carries on from
                // wherever metadata parsing stopped, so this order is required.
                XmlPullParser parser = XmlUtils.createParser(reader);
                mOpfMeta = OpfMeta.parse(parser);
                if (mOpfMeta.title != null) {
                    setTitle(mOpfMeta.title);
                }
                if (mOpfMeta.author != null) {
                    setAuthor(mOpfMeta.author);
                }
                if (mOpfMeta.publisher != null) {
                    setPublisher(mOpfMeta.publisher);
                }
                parseOpf(loader, parser);
            }
            catch (XmlPullParserException e) {
                throw new CgvError(3002);
            }
            finally {
                IoUtils.closeQuietly(reader);
            }
        }
    }

    /**
     * Continues on a parser already past the metadata. It reads the manifest, then the spine, then
     * links fallbacks, then loads the first nav document it finds. A missing id/href, an
     * unresolved itemref (by default) or an empty page list raises 3002.
     */
    private void parseOpf(@NonNull AbstractBitmapLoader loader, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException, CgvError
    {
        // Fallback ids are recorded here and resolved only after the spine, once every manifest
        // item is known.
        HashMap<OpfItem, String> fallbackHrefs = new HashMap<>();
        // manifest
        {
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                // The loop stops on </manifest> without advancing, so the spine loop starts on
                // that end tag and steps past it.
                if (type == XmlPullParser.END_TAG && TAG_MANIFEST.equals(name)) {
                    break;
                }
                if (type != XmlPullParser.START_TAG) {
                    type = parser.next();
                    continue;
                }

                if (TAG_ITEM.equals(name)) {
                    String id = parser.getAttributeValue(null, "id");
                    String href = parser.getAttributeValue(null, "href");
                    if (id == null || href == null) {
                        throw new CgvError(3002);
                    }
                    OpfItem item = new OpfItem(loader, mOpfPath, id, href,
                            parser.getAttributeValue(null, "media-type"),
                            parser.getAttributeValue(null, "properties"));
                    // The existence check is off by default because shouldThrowResourceNotFound
                    // returns false.
                    if (shouldThrowResourceNotFound() && !new File(item.path).isFile()) {
                        throw new CgvError(3002);
                    }
                    if (item.isCoverImage()) {
                        mCoverImageItem = item;
                    }
                    mItems.put(item.id, item);
                    String fallback = parser.getAttributeValue(null, "fallback");
                    // An empty fallback attribute is treated as no fallback.
                    if (fallback != null && fallback.length() > 0) {
                        fallbackHrefs.put(item, fallback);
                    }
                }
                type = parser.next();
            }
        }
        // spine
        {
            // Only itemrefs that resolve consume an index, so the numbering stays dense when items
            // are skipped.
            int index = 0;
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (type == XmlPullParser.END_TAG && TAG_SPINE.equals(name)) {
                    break;
                }
                if (type != XmlPullParser.START_TAG) {
                    type = parser.next();
                    continue;
                }
                OpfItem opfItem;
                switch (name) {
                    case TAG_SPINE:
                        mPageDirection = PageDirection.fromValue(
                                parser.getAttributeValue(null, "page-progression-direction"));
                        break;
                    case TAG_ITEMREF:
                        // An absent idref looks up null in the map and so falls into the not-found
                        // case.
                        opfItem = mItems.get(parser.getAttributeValue(null, "idref"));
                        if (opfItem == null) {
                            // By default an unknown idref aborts the parse; if a subclass turns
                            // this off, the itemref is logged and skipped.
                            if (shouldThrowSpineItemNotFound()) {
                                throw new CgvError(3002);
                            } else {
                                CgvLog.error();
                                break;
                            }
                        }
                        OpfSpineItem newItem = new OpfSpineItem(index++, mOpfMeta, opfItem,
                                parser.getAttributeValue(null, "properties"),
                                parser.getAttributeValue(null, "linear"));
                        mSpineItems.add(newItem);
                        // 非リニアを隠すモードでなければ全て、隠すモードなら linear なものだけを追加する
                        if ((NonLinearSpineItemMode.HIDDEN != mNonLinearSpineItemMode) || newItem.linear) {
                            mLinearFilteredSpineItems.add(newItem);
                        }
                        break;
                }
                type = parser.next();
            }
            // Links each item to its fallback through next. A missing fallback leaves next null
            // unless a subclass makes it fatal.
            for (OpfItem opfItem : fallbackHrefs.keySet()) {
                OpfItem fallback = mItems.get(fallbackHrefs.get(opfItem));
                if (fallback == null && shouldThrowFallbackItemNotFound()) {
                    throw new CgvError(3002);
                }
                opfItem.next = fallback;
            }
            // A book with no pages after filtering is rejected.
            if (mLinearFilteredSpineItems.isEmpty()) {
                throw new CgvError(3002);
            }
        }

        // navigation document
        for (String key : mItems.keySet()) {
            OpfItem item = mItems.get(key);
            if (item == null || !item.isNav()) {
                continue;
            }
            XmlReader reader = null;
            try {
                InputStream navIn = loader.getInputStream(item.path);
                if (navIn == null) {
                    // A null stream is handled the same way as a missing file.
                    throw new FileNotFoundException();
                }
                reader = XmlUtils.createReader(navIn);
                parseNav(reader, item);
            }
            catch (FileNotFoundException e) {
                // By default a missing nav file is ignored, and the book opens with an empty nav
                // list.
                if (shouldThrowResourceNotFound()) {
                    throw new CgvError(1001, e);
                }
            }
            catch (IOException | XmlPullParserException e) {
                // A nav document that fails to read or parse is fatal by default.
                if (shouldThrowNavigationBroken()) {
                    throw new CgvError(3003, e);
                }
            }
            finally {
                IoUtils.closeQuietly(reader);
            }
            break;
        }
    }

    /**
     * Walks the pages while holding at most one pending left page and one pending right page. It
     * emits a sheet when a pair completes or when a forced spread interrupts. Example RTL with
     * pages A, B, C all NONE: A goes pending right, B pending left, C flushes (B,A) and becomes
     * pending right, and the final flush emits (none, C).
     */
    @NonNull
    private ArrayList<SheetItem> initSheetItems()
    {
        ArrayList<SheetItem> sheets = new ArrayList<>();
        int sheetIndex = 0;
        OpfSpineItem saveLeftItem = null;
        OpfSpineItem saveRightItem = null;
        for (OpfSpineItem spineItem : mLinearFilteredSpineItems) {
            PageSpread spread = spineItem.getPageSpread();
            final RenditionSpread renditionSpread = spineItem.getRenditionSpread();
            // A rendition spread of NONE or PORTRAIT overrides the page spread and forces a single
            // centered sheet.
            if (renditionSpread == RenditionSpread.NONE || renditionSpread == RenditionSpread.PORTRAIT) {
                spread = PageSpread.CENTER;
            }
            final SheetLayout defaultLayout = getDefaultLayout();
            // The default layout only fills in pages that declare no spread.
            if (spread == PageSpread.NONE && defaultLayout != null) {
                switch (defaultLayout) {
                    case LEFT:
                        spread = PageSpread.LEFT;
                        break;
                    case RIGHT:
                        spread = PageSpread.RIGHT;
                        break;
                    case CENTER:
                        spread = PageSpread.CENTER;
                        break;
                }
            }
            // A page forced to one side first emits a complete pending pair, so it never joins an
            // already full sheet.
            if ((spread == PageSpread.LEFT || spread == PageSpread.RIGHT) && saveLeftItem != null && saveRightItem != null) {
                sheetIndex = addSheetItem(sheets, saveLeftItem, saveRightItem, sheetIndex);
                saveLeftItem = null;
                saveRightItem = null;
            }
            switch (spread) {
                case NONE:
                    // In right-to-left books a free page fills the right side first, then the
                    // left. A third page emits the pair and starts a new right side.
                    if (isRtl()) {
                        if (saveLeftItem != null) {
                            sheetIndex = addSheetItem(sheets, saveLeftItem, saveRightItem, sheetIndex);
                            saveLeftItem = null;
                            saveRightItem = spineItem;
                        } else if (saveRightItem != null) {
                            saveLeftItem = spineItem;
                        } else {
                            saveRightItem = spineItem;
                        }
                    } else {
                        // In left-to-right books a free page fills the left side first. Example: A
                        // left, B right, then C emits (A,B) and becomes pending left.
                        if (saveRightItem != null) {
                            sheetIndex = addSheetItem(sheets, saveLeftItem, saveRightItem, sheetIndex);
                            saveLeftItem = spineItem;
                            saveRightItem = null;
                        } else if (saveLeftItem != null) {
                            saveRightItem = spineItem;
                        } else {
                            saveLeftItem = spineItem;
                        }
                    }
                    break;
                case CENTER:
                    // Flushes any pending pages, then gives the centered page its own sheet
                    // carrying its access scroll and orientation.
                    sheetIndex = addSheetItem(sheets, saveLeftItem, saveRightItem, sheetIndex);
                    sheetIndex = addSheetItem(sheets, spineItem, sheetIndex, spineItem.getAccessScroll(), spineItem.getAccessOrientation());
                    saveLeftItem = null;
                    saveRightItem = null;
                    break;
                case LEFT:
                    // RTL: a left page closes the current sheet beside any pending right page.
                    if (isRtl()) {
                        sheetIndex = addSheetItem(sheets, spineItem, saveRightItem, sheetIndex);
                        saveRightItem = null;
                    } else {
                        // LTR: a left page starts a new sheet, so any pending left page is emitted
                        // alone first.
                        sheetIndex = addSheetItem(sheets, saveLeftItem, null, sheetIndex);
                        saveLeftItem = spineItem;
                    }
                    break;
                case RIGHT:
                    if (isRtl()) {
                        // RTL: a right page starts a new sheet, so any pending right page is
                        // emitted alone and this page becomes pending.
                        sheetIndex = addSheetItem(sheets, null, saveRightItem, sheetIndex);
                        saveRightItem = spineItem;
                    } else {
                        // LTR: a right page closes the current sheet beside any pending left page.
                        sheetIndex = addSheetItem(sheets, saveLeftItem, spineItem, sheetIndex);
                        saveLeftItem = null;
                    }
                    break;
            }
        }
        // Emits whatever is still pending after the last page.
        addSheetItem(sheets, saveLeftItem, saveRightItem, sheetIndex);
        return sheets;
    }

    /**
     * Collects every rootfile full-path in document order and returns the one at the given index.
     * Example: with two rootfiles, 1 picks the second and 2 throws IllegalArgumentException. That
     * exception is not a CgvError or IOException, so it escapes the constructor's catch blocks. A
     * rootfile without full-path, or none at all, gives 3001.
     */
    @NonNull
    private static String getOpfPath(@NonNull XmlReader reader, @IntRange(from = 0) int required) throws XmlPullParserException, IOException, CgvError {
        List<String> paths = new ArrayList<>();
        XmlPullParser parser = XmlUtils.createParser(reader);
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            if (!"rootfile".equals(parser.getName())) {
                continue;
            }
            String path = parser.getAttributeValue(null, "full-path");
            if (path == null) {
                throw new CgvError(3001);
            }
            CgvLog.info();
            paths.add(path);
        }
        if (paths.isEmpty()) {
            throw new CgvError(3001);
        }
        if (paths.size() <= required) {
            throw new IllegalArgumentException();
        }
        final String ret = paths.get(required);
        CgvLog.info();
        return ret;
    }

    /**
     * Keeps anchors only from the highest-ranked nav. Example: a landmarks nav is collected, then
     * a later toc nav clears it and is collected, and its end tag stops parsing. A nav with a
     * lower or equal rank than the current one is skipped, because tocEntry stays false after the
     * previous </nav>.
     */
    private void parseNav(@NonNull XmlReader reader, @NonNull OpfItem opfItem) throws XmlPullParserException, IOException {
        boolean tocEntry = false;
        int priority = NAV_TYPE_DEFAULT;
        XmlPullParser parser = XmlUtils.createParser(reader);
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG && TAG_NAV.equals(parser.getName())) {
                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                    if ("type".equals(parser.getAttributeName(i))) {
                        int newPriority = navPriorityOf(parser.getAttributeValue(i));
                        // Once a TOC has been captured, a later typed nav ends parsing
                        // immediately.
                        if (priority == NAV_TYPE_TOC) {
                            return;
                        }
                        if (priority < newPriority) {
                            priority = newPriority;
                            tocEntry = true;
                            mNavItems.clear();
                        }
                        break;
                    }
                }
                // An untyped first nav is collected at the lowest rank, so any later typed nav
                // replaces it.
                if (priority == NAV_TYPE_DEFAULT) {
                    priority = NAV_TYPE_NONE;
                    tocEntry = true;
                }
            } else if (type == XmlPullParser.END_TAG && TAG_NAV.equals(parser.getName())) {
                if (priority == NAV_TYPE_TOC) {
                    break;
                }
                tocEntry = false;
            }
            if (tocEntry && type == XmlPullParser.START_TAG && TAG_A.equals(parser.getName())) {
                String href = StringUtils.stripQuery(parser.getAttributeValue(null, "href"));
                // Links are resolved against the nav document's own path, not the OPF's.
                OpfItem item = findItem(opfItem.path, href);
                if (item == null) {
                    CgvLog.error();
                } else {
                    // Anchors to unknown files or to pages hidden by the non-linear filter are
                    // logged and dropped.
                    int itemIndex = getSheetIndex(item.id);
                    if (itemIndex == -1) {
                        CgvLog.error();
                    } else {
                        // Consumes the parser up to the matching </a>; the outer loop's next()
                        // then moves past it.
                        String text = getATagText(parser);
                        SimpleNavItem navItem = new SimpleNavItem(text, itemIndex);
                        mNavItems.add(navItem);
                        CgvLog.info();
                    }
                }
            }
        }
    }

    /**
     * Returns the page index (the position in the filtered list) of the first page whose manifest
     * id equals itemId, or -1.
     */
    private int getSheetIndex(@Nullable String itemId)
    {
        for (int index = 0; index < mLinearFilteredSpineItems.size(); ++index) {
            String id = mLinearFilteredSpineItems.get(index).item.id;
            if (id != null && id.equals(itemId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Concatenates all text inside the anchor, including text in nested elements, until the </a>
     * at the starting depth. Example: <a>Ch <b>1</b></a> gives "Ch 1". The parser is left on that
     * end tag.
     */
    @NonNull
    private static String getATagText(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        StringBuilder result = new StringBuilder();
        int type = parser.next();
        while (!(type == XmlPullParser.END_TAG && depth == parser.getDepth() && TAG_A.equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                result.append(parser.getText());
            }
            type = parser.next();
        }
        return result.toString();
    }

    /**
     * Null or unrecognized types rank as NONE, above only DEFAULT.
     */
    private static int navPriorityOf(String type) {
        if ("toc".equals(type)) {
            return NAV_TYPE_TOC;
        } else if ("landmarks".equals(type)) {
            return NAV_TYPE_LANDMARKS;
        } else if ("page-list".equals(type)) {
            return NAV_TYPE_PAGE_LIST;
        } else {
            return NAV_TYPE_NONE;
        }
    }

    @Nullable
    private OpfItem findItem(@NonNull String opfPath, @Nullable String relPath) {
        if (relPath == null) {
            return null;
        }
        String fullPath = StringUtils.resolvePath(opfPath, relPath);
        for (String id : mItems.keySet()) {
            OpfItem opfItem = mItems.get(id);
            String path = opfItem.path;
            if (fullPath.equals(path)) {
                CgvLog.info();
                return opfItem;
            }
        }
        CgvLog.error();
        return null;
    }

    /**
     * 見つからないアイテムがspine itemにあった場合に、例外を投げるかを返す。
     * @return true 例外を投げる
     */
    protected boolean shouldThrowSpineItemNotFound()
    {
        return true;
    }

    /**
     * 見つからないアイテムがspine itemのfallback itemにあった場合に、例外を投げるかを返す。
     * @return true 例外を投げる
     */
    protected boolean shouldThrowFallbackItemNotFound()
    {
        return false;
    }

    /**
     * 指定したファイルが見つからないの場合に、例外を投げるかを返す。
     * @return true 例外を投げる
     */
    protected boolean shouldThrowResourceNotFound()
    {
        return false;
    }

    /**
     * ナビパースの途中で問題があった場合に例外を投げるかを返す。
     * @return true: 例外を投げる
     */
    protected boolean shouldThrowNavigationBroken()
    {
        return true;
    }

    /**
     * カバー画像の画像Keyを取得する。
     * @return カバー画像の画像Key. 存在しない場合は null.
     */
    @Nullable
    @Override
    public String getCoverImageKey()
    {
        if (mCoverImageItem == null) {
            return null;
        }
        String imagePath = null;
        // A failure to resolve the cover path is swallowed, and the cover is reported as absent
        // (null).
        try {
            imagePath = mCoverImageItem.getImagePath();
        }
        catch (IOException ignore) {
        }
        return imagePath;
    }

    /**
     * 指定したindexのSheetItemの画像の画像Keyを取得する。
     * @param index index
     * @return 指定したindexのSheetItemの画像Key
     */
    @Nullable
    @Override
    public String getKey(int index)
    {
        // Indexes outside the page range give null instead of throwing.
        if (index < 0 || index >= getPageCount()) {
            return null;
        }
        return mLinearFilteredSpineItems.get(index).getKey();
    }

    @NonNull
    @Override
    public BitmapLoader getLoader()
    {
        return mLoader;
    }
}
