/*
 * Describes what a reader can query from an EPUB publication: the reading order of spine items and
 * where to start, the table of contents and other groups from the EPUB3 navigation document, the
 * older NCX nav points, rich navigation items, package metadata and a cover image stream.
 * Navigation groups are found by their structural type strings. Several getters are marked
 * non-null so callers can iterate their results without a null check.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * EPUB出版物を表すインターフェースです。
 *
 */
public interface EpubPublication extends Publication {
    /**
     * Structural type strings compared against EpubNavigationList.getTypes() when a group is
     * selected with getEpubNavigationList; NAVIGATION_TYPE_TOC is the value the table of contents
     * is looked up by.
     */
    public static final String NAVIGATION_TYPE_TOC = "toc";
    public static final String NAVIGATION_TYPE_PAGE_LIST = "page-list";
    public static final String NAVIGATION_TYPE_LANDMARKS = "landmarks";

    //EBPAJ関連
    public String getEbpajGuide();
    public String getEbpajGuideVersion();

    /**
     * 初期表示するspineItemのindexを返します。
     *
     * @return 初期表示するspineItemのindex
     */
    public int getStartSpineIndex();
    public SpineItemRef[] getSpineList();
    @NonNull
    public EpubNavigationItem[] getNavigationItems();//EPUB3ナビゲーション文書の目次の項目を返す

    public NavPoint[] getNavPoints();

    /**
     * EPUB3ナビゲーション文書のまとまりの一覧を返します。
     *
     * @return EPUB3ナビゲーション文書のまとまりの一覧
     */
    @NonNull
    public EpubNavigationList[] getEpubNavigationLists();

    /**
     * 指定した構造型を持つEPUB3ナビゲーション文書のまとまりを返します。
     *
     * @param key EPUB3ナビゲーション文書構造型
     * @return 該当するまとまり、無い場合はnull
     */
    @Nullable
    public EpubNavigationList getEpubNavigationList(@NonNull String key);

    @Override
    @Nullable
    public PageProgressionDirection getPageProgressionDirection();//ページ送り方向を返す
    @Nullable
    public String getNavigationDocumentPath();//EPUB3のナビゲーション文書のパスを返す

    public String getRichNavigationDocumentPath();
    @NonNull
    public RichNavigationItem[] getRichNavigationItems();

    public List<String> getAccessMetaProperties(String property);
    public OpfPackageDocumentBase getOpfPackageDocument();

    //return null when cover image is not valid
    @Override
    @Nullable
    public InputStream getCoverImage();//メタデータからカバー画像のパスを取得して、それにアクセスする
    @NonNull
    public String[] getTitles();

    @NonNull
    public String[] getCreators();

    /**
     * 出版物上のパスを返します。
     * パスは出版物上に存在しない場合があります。
     *
     * @return 出版物上のパス
     */
    public String getPath();

    /**
     * パッケージ文書の既定の日付を返します。
     *
     * @return 既定の日付 無い場合 nullが返ります。
     */
    @Nullable
    public Date getDefaultDate();

    /**
     * パッケージ文書の言語の一覧を返します。
     */
    public String[] getLanguages();
}
