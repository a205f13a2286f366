/*
 * Builds a fixed-layout book from pre-rendered page images that a JSON package file describes.
 * getPublication loads that file once into an EpubPublicationJsonImpl and caches it. The setters
 * drop the cache and call clearBook, so the next book is rebuilt from the new settings.
 * onCreateBook turns the spine into page items, drops non-linear items only in HIDDEN mode, and
 * groups the pages into sheets from each item's page side, its rendition spread and the reading
 * direction. One bitmap loader is shared by every book; it takes pseudo sizes from the book's
 * page-link metadata and reads streams through openContent, and close clears its caches.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.OpfPackageDocumentJson.FileLinkInfo;
import com.talbeza.bookreader.container.OpfPackageDocumentJson.ListItem;
import com.talbeza.bookreader.container.OpfPackageDocumentJson.PageLinkInfoItem;
import com.talbeza.bookreader.container.SpreadLayoutSpec.PageSide;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionSpread;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.epub.EpubCfi;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.ramen.Size;

public abstract class AbstractPreRenderedContainer extends AbstractFixedLayoutContainer implements EpubPublicationContainer, StreamOpener {

    /**
     * Chooses the package file; when null, getPublication uses "configuration" as the id.
     */
    @Nullable private String                    mPreviewId;
    /**
     * Read only when a book is created; only HIDDEN removes non-linear spine items from the page
     * list.
     */
    @NonNull  private NonLinearSpineItemMode    mNonLinearSpineItemMode      = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
    @Nullable private String                    mConfigurationFilePath;
    /**
     * Null means the publication is not loaded yet or was invalidated by a setter.
     */
    @Nullable private EpubPublication           mPublication;
    /**
     * One loader serves every book this container creates, so its caches outlive clearBook and are
     * only emptied in close.
     */
    @NonNull  private final AbstractBitmapLoader mLoader                     = new AbstractBitmapLoader() {
        @Override
        @NonNull
        public Size loadPseudoSize(@NonNull String key) throws GetSizeError {
            try {
                // Relies on the current book being the PreRenderedBook that onCreateBook returns,
                // whose getSize reads the page-link rectangle.
                return ((PreRenderedBook)getBook()).getSize(key);
            } catch (GetSizeError e) {
                // A GetSizeError passes through unchanged, and any other CgvError is wrapped with
                // its code and the key, so callers only ever see GetSizeError.
                throw e;
            } catch (CgvError e) {
                throw new GetSizeError(e.code, key, e);
            }
        }

        @Override
        @Nullable
        public InputStream getInputStream(@NonNull String key) throws IOException {
            // Image bytes come from the concrete container's openContent.
            return AbstractPreRenderedContainer.this.openContent(key);
        }

        @Override
        public void close() {

        }
    };

    public AbstractPreRenderedContainer() {
        // Gives the loader's base image cache a size of 20 * 1024, which is 20480.
        mLoader.setBaseImageCache(20 * 1024);
    }

    @Override
    public void setPreviewId(@Nullable String previewId) {
        mPreviewId = previewId;
        // Both the cached publication and the book depend on the id, so both are dropped and
        // rebuilt on next use.
        mPublication = null;
        clearBook();
    }

    @Override
    @Nullable
    public String getPreviewId() {
        return mPreviewId;
    }

    @Override
    public void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode nonLinearSpineItemMode) {
        mNonLinearSpineItemMode = nonLinearSpineItemMode;
        // The filter is applied when a book is built, so only the book is cleared and the cached
        // publication is kept.
        clearBook();
    }

    @NonNull
    @Override
    public NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return mNonLinearSpineItemMode;
    }

    public void setConfigurationFilePath(@Nullable String filePath) {
        mConfigurationFilePath = filePath;
        // Dropping the publication and the book makes the next getPublication() read the new file.
        mPublication = null;
        clearBook();
    }

    @Nullable
    public String getConfigurationFilePath() {
        return mConfigurationFilePath;
    }

    @Nullable
    @Override
    public EpubPublication getPublication() {
        EpubPublication publication = mPublication;
        if (publication == null) {
            @Nullable String previewId = mPreviewId;
            @Nullable String configurationFilePath = mConfigurationFilePath;
            // With no id and no path, the file is "configuration_pack.json"; with id "abc" it is
            // "abc_pack.json". A path that was set explicitly wins over the derived name.
            if (previewId == null) {
                previewId = "configuration";
            }
            if (configurationFilePath == null) {
                configurationFilePath = previewId + "_pack.json";
            }
            try {
                // On failure nothing is cached, so every later call tries to load the file again.
                publication = new EpubPublicationJsonImpl(this, previewId, configurationFilePath);
            } catch (IOException e) {
                // 設定ファイルの読み込みに失敗
                return null;
            }
            mPublication = publication;
        }
        return publication;
    }

    @NonNull
    @Override
    Book onCreateBook() throws CgvError {
        final EpubPublication publication = getPublication();
        if (publication == null) {
            // Book creation fails with code 1010 when the package cannot be loaded, and with 1007
            // when the spine is empty.
            throw new CgvError(1010);
        }
        final SpineItemRef[] spineItemRefs = publication.getSpineList();
        if (spineItemRefs.length == 0) {
            throw new CgvError(1007);
        }

        return new PreRenderedBook() {

            // Holds every spine item by key, including hidden non-linear ones, so getSize and the
            // loader can still resolve them. Two items with the same manifest path share a key,
            // and the later one wins.
            @NonNull private final HashMap<String, OpfPageItem>  mPageItems                    = new HashMap<>();
            // Lists the pages that are shown, in spine order; a page's position here is its book
            // coordinate index.
            @NonNull private final ArrayList<OpfPageItem>          mLinearFilteredSpineItems =
                new ArrayList<>();

            {
                // Runs while the book is being constructed; if filtering leaves no pages (for
                // example, every item is non-linear and the mode is HIDDEN), construction fails
                // with 3002.
                createLinearFilteredSpineItems(spineItemRefs);
                if (mLinearFilteredSpineItems.isEmpty()) {
                    throw new CgvError(3002);
                }
            }

            @Override
            public int getPageCount() {
                return mLinearFilteredSpineItems.size();
            }

            @Nullable
            @Override
            public String getKey(int bookCoordinateIndex) {
                // An index outside 0 to getPageCount()-1 gives null instead of throwing.
                if (bookCoordinateIndex < 0 || bookCoordinateIndex >= getPageCount()) {
                    return null;
                }
                return mLinearFilteredSpineItems.get(bookCoordinateIndex).getKey();
            }

            @NonNull
            @Override
            public List<SheetItem> createSheetItems() {
                // Rebuilds the full sheet list on each call and returns only the part between the
                // reading begin and end indexes.
                return createBookItemList().subList(getReadingBeginIndex(), getReadingEndIndex());
            }

            @Override
            public boolean isRtl() {
                return publication.getPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT;
            }

            @NonNull
            @Override
            Size getSize(@NonNull String key) throws GetSizeError {
                // Gives the pseudo size from the first page-link rectangle: left 0, top 0, right
                // 1200, bottom 1800 gives Size(1200, 1800). It fails with 1010 when the key is
                // unknown, the item has no FileLinkInfo, or the list is empty.
                final OpfPageItem pageItem = mPageItems.get(key);
                if (pageItem == null) {
                    throw new GetSizeError(1010, key);
                }
                final Object fileLinkInfo =
                    pageItem.getSpineItemRef().getManifestItem().getFileLinkInfo();
                if (!(fileLinkInfo instanceof FileLinkInfo)) {
                    throw new GetSizeError(1010, key);
                }
                final ArrayList<PageLinkInfoItem> list =
                    ((FileLinkInfo)fileLinkInfo).getPageLinkInfoList().getPageLinkInfoList();
                if (list.isEmpty()) {
                    throw new GetSizeError(1010, key);
                }
                final Rectangle rectangle = list.get(0).getSize();
                return new Size(rectangle.right - rectangle.left, rectangle.bottom - rectangle.top);
            }

            @NonNull
            @Override
            public BitmapLoader getLoader() {
                return mLoader;
            }

            private void createLinearFilteredSpineItems(@NonNull SpineItemRef[] spineItemRefs) {
                // Passes the spine index i rather than the filtered position, so each CFI keeps
                // pointing at the item's place in the full spine.
                for (int i = 0; i < spineItemRefs.length; i++) {
                    final SpineItemRef spineItemRef = spineItemRefs[i];
                    final OpfPageItem  pageItem     = createPageItem(spineItemRef, i);
                    mPageItems.put(pageItem.getKey(), pageItem);
                    // Keeps an item when it is linear or when the mode is anything other than
                    // HIDDEN.
                    if (spineItemRef.isLinear()
                            || mNonLinearSpineItemMode !=
                               NonLinearSpineItemMode.HIDDEN) {
                        mLinearFilteredSpineItems.add(pageItem);
                    }
                }
            }

            @NonNull
            private ArrayList<SheetItem> createBookItemList() {
                final OpfPackageDocumentBase opfPackageDocument = publication.getOpfPackageDocument();
                final RenditionSpread globalRenditionSpread =
                    opfPackageDocument != null ? opfPackageDocument.getGlobalRenditionSpread() : RenditionSpread.UNDEFINED;

                // The left and right items hold a spread that is not yet emitted. The page index
                // is passed into each addSheetItem call and replaced by its return value.
                OpfPageItem                  leftPageItem        = null;
                OpfPageItem                  rightPageItem       = null;
                int                            pageIndex               = 0;
                final ArrayList<SheetItem> sheetItemList = new ArrayList<>();

                for (OpfPageItem pageItem : mLinearFilteredSpineItems) {
                    final SpineItemRef spineItemRef = pageItem.getSpineItemRef();
                    PageSide           pageSpread   = spineItemRef.getSpreadLayoutSpec()
                                                                      .getPageSide();

                    // An explicit NONE or PORTRAIT spread forces a single centred page. AUTO does
                    // the same only when the global spread is NONE or PORTRAIT, and other values
                    // keep the declared side.
                    RenditionSpread r = spineItemRef.getSpreadLayoutSpec().getRenditionSpread();
                    if (r == RenditionSpread.AUTO) {
                        if (RenditionSpread.NONE == globalRenditionSpread ||
                            RenditionSpread.PORTRAIT == globalRenditionSpread) {
                            pageSpread = PageSide.CENTER;
                        }
                    } else if (r == RenditionSpread.NONE || r == RenditionSpread.PORTRAIT) {
                        pageSpread = PageSide.CENTER;
                    }

                    final SheetLayout defaultLayout = getDefaultLayout();
                    // A DEFAULT side takes the container's default layout when one is set;
                    // otherwise it stays DEFAULT and is paired automatically below.
                    if (pageSpread == PageSide.DEFAULT && defaultLayout != null) {
                        switch (defaultLayout) {
                            case RIGHT:
                                pageSpread = PageSide.RIGHT;
                                break;
                            case LEFT:
                                pageSpread = PageSide.LEFT;
                                break;
                            case CENTER:
                                pageSpread = PageSide.CENTER;
                                break;
                        }
                    }

                    // An explicit left or right page first emits a spread that is already full, so
                    // the new page never joins a complete pair.
                    if ((pageSpread == PageSide.LEFT || pageSpread == PageSide.RIGHT) && leftPageItem != null && rightPageItem != null) {
                        pageIndex = addSheetItem(sheetItemList, leftPageItem, rightPageItem, pageIndex);
                        leftPageItem = null;
                        rightPageItem = null;
                    }
                    switch (pageSpread) {
                        case LEFT:
                            // In right-to-left order a left page ends a spread, so it is emitted
                            // with the pending right page.
                            if (isRtl()) {
                                pageIndex = addSheetItem(sheetItemList, pageItem, rightPageItem, pageIndex);
                                rightPageItem = null;
                            } else {
                                // In left-to-right order a left page starts a spread, so any
                                // pending left page is emitted alone first.
                                pageIndex = addSheetItem(sheetItemList, leftPageItem, null, pageIndex);
                                leftPageItem = pageItem;
                            }
                            break;
                        case RIGHT:
                            if (isRtl()) {
                                // In right-to-left order a right page starts a spread: the pending
                                // right page is emitted alone, and this page waits for its
                                // partner.
                                pageIndex = addSheetItem(sheetItemList, null, rightPageItem, pageIndex);
                                rightPageItem = pageItem;
                            } else {
                                pageIndex = addSheetItem(sheetItemList, leftPageItem, pageItem, pageIndex);
                                leftPageItem = null;
                            }
                            break;
                        case CENTER:
                            // A centred page first emits whatever is pending, then goes on a sheet
                            // of its own with the scroll and orientation from its spec.
                            pageIndex = addSheetItem(sheetItemList, leftPageItem, rightPageItem, pageIndex);
                            pageIndex = addSheetItem(sheetItemList, pageItem, pageIndex,
                                getAccessScroll(spineItemRef),
                                getAccessOrientation(spineItemRef));
                            leftPageItem = null;
                            rightPageItem = null;
                            break;
                        case DEFAULT:
                            // Right-to-left order fills the right slot first, then the left. With
                            // default items A, B and C: A goes right, B goes left, then C emits
                            // (B, A) and becomes the new right page.
                            if (isRtl()) {
                                if (leftPageItem != null) {
                                    pageIndex = addSheetItem(sheetItemList, leftPageItem, rightPageItem, pageIndex);
                                    rightPageItem = pageItem;
                                    leftPageItem = null;
                                } else if (rightPageItem != null) {
                                    leftPageItem = pageItem;
                                } else {
                                    rightPageItem = pageItem;
                                }
                            } else {
                                // Left-to-right order mirrors this: the left slot fills first, and
                                // a third page emits the pair and becomes the new left page.
                                if (rightPageItem != null) {
                                    pageIndex = addSheetItem(sheetItemList, leftPageItem, rightPageItem, pageIndex);
                                    leftPageItem = pageItem;
                                    rightPageItem = null;
                                } else if (leftPageItem != null) {
                                    rightPageItem = pageItem;
                                } else {
                                    leftPageItem = pageItem;
                                }
                            }
                            break;
                    }
                }
                // Emits the pages still waiting after the last spine item, so a trailing half
                // spread is not lost.
                addSheetItem(sheetItemList, leftPageItem, rightPageItem, pageIndex);

                return sheetItemList;
            }

            @NonNull
            private OpfPageItem createPageItem(@NonNull final SpineItemRef spineItemRef, final int spineIndex) {
                final ManifestItem manifestItem = spineItemRef.getManifestItem();

                return new OpfPageItem() {

                    // Appended to the manifest path to form the key: path "img/p1.jpg" gives key
                    // "img/p1.jpg/0.jpeg".
                    private static final String CHOGAZO_DIVIDED_IMAGE_BASE_FORMAT = "/0.jpeg";

                    private final Cfi      mCfi;
                    private final SpineItemRef mSpineItemRef;
                    private       ClickableMap mClickableMap;

                    {
                        // The CFI comes from the position in the full spine that
                        // createLinearFilteredSpineItems passes in.
                        mCfi = new EpubCfi(spineIndex);
                        mSpineItemRef = spineItemRef;
                    }

                    @NonNull
                    @Override
                    public SpineItemRef getSpineItemRef() {
                        return mSpineItemRef;
                    }

                    @NonNull
                    @Override
                    public String getLocation() {
                        return manifestItem.getPath();
                    }

                    @NonNull
                    @Override
                    public Cfi getCfi() {
                        return mCfi;
                    }

                    @NonNull
                    @Override
                    public String getKey() {
                        return manifestItem.getPath() + CHOGAZO_DIVIDED_IMAGE_BASE_FORMAT;
                    }

                    @Nullable
                    @Override
                    public ClickableMap getClickableMap() {
                        // A null result is not remembered, so a map that could not be built is
                        // attempted again on the next call.
                        if (mClickableMap == null) {
                            mClickableMap = createClickableMap();
                        }
                        return mClickableMap;
                    }

                    @Nullable
                    private ClickableMap createClickableMap() {
                        final Object fileLinkInfo = manifestItem.getFileLinkInfo();
                        if (!(fileLinkInfo instanceof FileLinkInfo)) {
                            return null;
                        }
                        final float sizeMagnification;
                        try {
                            final Size pseudoSize = getSize(getKey());
                            // The real size comes from the shared loader; the pseudo size comes
                            // from the metadata, and the map is built against the real image.
                            final Size actualSize = mLoader.loadSize(getKey());
                            if (actualSize == null) {
                                return null;
                            }
                            // Only the width ratio is used, and it scales both axes. With an
                            // actual width of 600 and a pseudo width of 1200, the factor is 0.5,
                            // so a link from (100,200) to (300,400) becomes x 50, y 100, width
                            // 100, height 100.
                            sizeMagnification = actualSize.width / (float)pseudoSize.width;
                        } catch (GetSizeError e) {
                            return null;
                        }

                        final ClickableMap                       map                          =
                            new ClickableMap();
                        final ArrayList<PageLinkInfoItem> pageLinkInfoItems =
                            ((FileLinkInfo)fileLinkInfo).getPageLinkInfoList().getPageLinkInfoList();
                        for (PageLinkInfoItem pageLinkInfoItem : pageLinkInfoItems) {
                            final ListItem[] linkListItems = pageLinkInfoItem.getListItems();
                            for (ListItem linkListItem : linkListItems) {
                                try {
                                    final URI    uri     = linkListItem.getUri();
                                    // ISO-10646-UTF-8の文字列に変換. 各エスケープシーケンスをパーセントエンコーディングで表現します。
                                    final String uriStr = uri.toASCIIString();
                                    // Absolute URIs become an Android Uri anchor; relative ones
                                    // are kept as their ASCII string.
                                    final ClickableMap.Anchor anchor = uri.isAbsolute() ? new ClickableMap.Anchor(Uri.parse(uriStr)) : new ClickableMap.Anchor(uriStr);
                                    final Rectangle rectangle = linkListItem.getRect();
                                    // A link without a Rect has no area to hit and is skipped.
                                    if (rectangle == null) {
                                        continue;
                                    }
                                    // Turns the corner coordinates into x, y, width and height,
                                    // all scaled into the coordinates of the real image.
                                    anchor.addRect(rectangle.left * sizeMagnification,
                                        rectangle.top * sizeMagnification,
                                        (rectangle.right - rectangle.left) * sizeMagnification,
                                        (rectangle.bottom - rectangle.top) * sizeMagnification);
                                    map.addAnchor(anchor);
                                } catch (IllegalArgumentException e) {
                                    // URIのパースに失敗したリンクは無視する.
                                }
                            }
                        }
                        return map;
                    }
                };
            }

            @NonNull
            private AccessScroll getAccessScroll(@NonNull final SpineItemRef spineItemRef) {
                // Spec values other than HORIZONTAL, VERTICAL and BOTH map to NONE.
                final SpreadLayoutSpec.AccessScroll accessScrollSpec =
                    spineItemRef.getSpreadLayoutSpec().getAccessScroll();
                switch (accessScrollSpec) {
                    case HORIZONTAL:
                        return AccessScroll.HORIZONTAL;
                    case VERTICAL:
                        return AccessScroll.VERTICAL;
                    case BOTH:
                        return AccessScroll.BOTH;
                    default:
                        return AccessScroll.NONE;
                }
            }

            @NonNull
            private AccessOrientation getAccessOrientation(@NonNull final SpineItemRef spineItemRef) {
                final SpreadLayoutSpec.AccessOrientation accessOrientationSpec =
                    spineItemRef.getSpreadLayoutSpec().getAccessOrientation();
                // Spec values other than LANDSCAPE and PORTRAIT map to BOTH.
                switch (accessOrientationSpec) {
                    case LANDSCAPE:
                        return AccessOrientation.LANDSCAPE;
                    case PORTRAIT:
                        return AccessOrientation.PORTRAIT;
                    default:
                        return AccessOrientation.BOTH;
                }
            }
        };
    }

    @Override
    @CallSuper
    public void close() throws IOException {
        // Empties the shared loader's caches; because of @CallSuper, subclasses that override
        // close must call this too.
        mLoader.clearCache();
        mLoader.clearBaseImageCache();
    }

    /**
     * The private constructor lets only code inside this container subclass it, and getSize is the
     * hook the shared loader uses for pseudo sizes.
     */
    abstract class PreRenderedBook extends Book {
        private PreRenderedBook() {
        }

        @NonNull
        abstract Size getSize(@NonNull String key) throws GetSizeError;
    }

    /**
     * AbstractPreRenderedContainer専用のOpfPageItemのインターフェースを提供する
     */
    interface OpfPageItem extends PageItem {
        /**
         * Gives sheet building and link mapping the spine entry, with its spread layout spec and
         * manifest item.
         */
        @NonNull
        SpineItemRef getSpineItemRef();
    }
}
