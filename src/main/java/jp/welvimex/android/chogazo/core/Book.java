/*
 * Holds a book's metadata, reading direction, cover and default sheet layouts and an optional
 * reading range. It gives subclasses helpers that group page items into SheetItem entries, where
 * entries on the same sheet share a sheet index. Subclasses supply keys, the loader, the page
 * count and createSheetItems, which may build on createDefaultSheetItems or the addSheetItem
 * helpers. Direction and cover layout can change only when directionChangeSupported or
 * coverLayoutChangeSupported return true; otherwise their setters throw
 * UnsupportedOperationException.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 電子書籍を表す抽象クラスです。<br>
 * ページ順序などを定義する上で、このクラスを継承して下さい。
 */
public abstract class Book {
    private String mTitle;
    private String mAuthor;
    private String mPublisher;
    private boolean mRtl;
    private SheetLayout mCoverLayout;
    /**
     * -1 marks an unset bound; the getters then fall back to 0 and getPageCount().
     */
    private int mReadingBeginIndex;
    private int mReadingEndIndex;
    private SheetLayout mDefaultSheetLayout;

    public Book() {
        mTitle = "";
        mAuthor = "";
        mPublisher = "";
        // A new book reads right to left, with neither cover nor default layout set.
        mRtl = true;
        mCoverLayout = null;
        mReadingBeginIndex = -1;
        mReadingEndIndex = -1;
        mDefaultSheetLayout = null;
    }

    /**
     * 電子書籍のタイトルを返します。
     *
     * @return 電子書籍のタイトルを表す文字列
     */
    @NonNull
    public String getTitle() {
        return mTitle;
    }

    /**
     * 電子書籍のタイトルを設定します。
     *
     * @param title 電子書籍のタイトルを表す文字列
     */
    protected void setTitle(@NonNull String title) {
        mTitle = title;
    }

    /**
     * 電子書籍の著者を返します。
     *
     * @return 電子書籍の著者を表す文字列
     */
    @NonNull
    public String getAuthor() {
        return mAuthor;
    }

    /**
     * 電子書籍の著者を設定します。
     *
     * @param author 電子書籍の著者を表す文字列
     */
    protected void setAuthor(@NonNull String author) {
        mAuthor = author;
    }

    /**
     * 電子書籍の発行元を返します。
     *
     * @return 電子書籍の発行元を表す文字列
     */
    @NonNull
    public String getPublisher() {
        return mPublisher;
    }

    /**
     * 電子書籍の発行元を設定します。
     *
     * @param publisher 電子書籍の発行元を表す文字列
     */
    protected void setPublisher(@NonNull String publisher) {
        mPublisher = publisher;
    }

    /**
     * 電子書籍の読み込み方向がRTLかどうかを返します。
     *
     * @return 電子書籍がRTL(右開き)なら、trueを返します。
     */
    public boolean isRtl() {
        return mRtl;
    }

    /**
     * 電子書籍の読み込み方向を設定します。
     *
     * @param isRtl 電子書籍がRTL(右開き)なら、trueを指定します。
     */
    public void setRtl(boolean isRtl) throws UnsupportedOperationException {
        // With the default directionChangeSupported() returning false, this always throws and the
        // direction stays RTL.
        if (!directionChangeSupported()) {
            throw new UnsupportedOperationException();
        }
        mRtl = isRtl;
    }

    /**
     * 表紙のレイアウトを返します。
     *
     * @return 表紙のレイアウト
     */
    @Nullable
    public SheetLayout getCoverLayout() {
        return mCoverLayout;
    }

    /**
     * 表紙のレイアウトを設定します。
     *
     * @param coverSheetLayout 表紙のレイアウト
     */
    public void setCoverLayout(@Nullable SheetLayout coverSheetLayout) throws UnsupportedOperationException {
        if (!coverLayoutChangeSupported()) {
            throw new UnsupportedOperationException();
        }
        mCoverLayout = coverSheetLayout;
    }

    /**
     * デフォルトのシートレイアウトを返します。
     * デフォルトのシートレイアウトが設定されていない場合にはnullが返ります。
     *
     * @return デフォルトのシートレイアウト
     */
    @Nullable
    public SheetLayout getDefaultLayout() {
        return mDefaultSheetLayout;
    }

    /**
     * デフォルトのシートレイアウトを設定します。
     * デフォルトのシートレイアウトを指定しない場合にはnullを渡します。
     *
     * @param layout デフォルトのシートレイアウト
     */
    public void setDefaultLayout(@Nullable SheetLayout layout) {
        mDefaultSheetLayout = layout;
    }

    /**
     * 表示を開始する最初のページインデックスを返します。
     * 開始位置を設定していない場合は 0 を返します。
     *
     * @return 最初のページインデックス
     */
    public int getReadingBeginIndex() {
        return (mReadingBeginIndex != -1) ? mReadingBeginIndex : 0;
    }

    /**
     * 表示を終了する最後のページインデックスを返します。
     * 終了位置を設定していない場合は{@link #getPageCount()} が返る結果と同じになります。
     *
     * @return 最後のページインデックス
     */
    public int getReadingEndIndex() {
        return (mReadingEndIndex != -1) ? mReadingEndIndex : getPageCount();
    }

    /**
     * 表示を開始する最初のページインデックスと、表示を終了する最後のページインデックスを設定します。
     *
     * @param bookBeginPageIndex 最初のページインデックス
     * @param bookEndPageIndex 最後のページインデックス
     */
    public void setReadingRange(int bookBeginPageIndex, int bookEndPageIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
        // The range is half-open, with end excluded. With 10 pages, (0, 10) and (2, 5) are
        // accepted, (3, 3) throws IllegalArgumentException and (0, 11) throws
        // IndexOutOfBoundsException. On failure neither bound changes.
        if (bookBeginPageIndex < 0) {
            throw new IndexOutOfBoundsException("beginIndex = " + bookBeginPageIndex);
        }

        if (bookEndPageIndex > getPageCount()) {
            throw new IndexOutOfBoundsException(
                    "endPageIndex("    + bookEndPageIndex+ ") > " +
                    "getPageCount(" + getPageCount() + ")");
        }

        if (bookBeginPageIndex >= bookEndPageIndex) {
            throw new IllegalArgumentException(
                    "beginIndex(" + bookBeginPageIndex + ") >= " +
                    "endPageIndex(" + bookEndPageIndex + ")");
        }

        mReadingBeginIndex = bookBeginPageIndex;
        mReadingEndIndex = bookEndPageIndex;
    }

    /**
     * NavItemのリストを新しく生成して返します。<br>
     * デフォルトの実装では、空のリストを返します。
     *
     * @return 新しく作成したNavItemのリスト
     */
    @NonNull
    public List<NavItem> getNavItems() {
        return new ArrayList<>();
    }

    /**
     * {@link Book}のサブクラスによる{@link SheetItem}生成のデフォルトの実装です。<br>
     * 表紙のレイアウト、デフォルトのシートレイアウト、表示開始位置、表示終了位置を
     * 参照して{@link SheetItem}のリストを構築します。
     *
     * @param pageItemList ページのリスト
     * @return 新しく作成したシートアイテムのリスト
     */
    @NonNull
    protected List<SheetItem> createDefaultSheetItems(@NonNull List<PageItem> pageItemList) {
        // Exactly one SheetItem is built per page, in page order, so list positions match page
        // indices; consecutive items forming a spread share one bodySheetIndex.
        boolean isRtl = isRtl();
        int coverSheetIndex = -1;
        int bodySheetIndex = 0;

        SheetLayout sheetLayoutToUse = getDefaultLayout();
        SheetLayout layout = null;
        SheetLayout coverLayout = getCoverLayout();

        List<SheetItem> sheetItemList = new ArrayList<>(pageItemList.size());

        int i = 0;
        // The cover stands alone when it is CENTER or on the side a spread's second page takes
        // (left in RTL, right in LTR). For example, RTL with cover LEFT and five pages puts page 0
        // alone on sheet 0, pages 1 and 2 on sheet 1 (RIGHT, LEFT) and pages 3 and 4 on sheet 2.
        // With an empty page list this case throws IndexOutOfBoundsException.
        if ((coverLayout == SheetLayout.CENTER) ||
                (isRtl && coverLayout == SheetLayout.LEFT) ||
                (!isRtl && coverLayout == SheetLayout.RIGHT)) {
            // 表紙を単独のシートとして配置する
            coverSheetIndex = bodySheetIndex;
            layout = coverLayout;
            coverLayout = null;

            SheetItem sheetItem = new SheetItem(pageItemList.get(i++), layout, coverSheetIndex);
            sheetItemList.add(sheetItem);
            bodySheetIndex++;
        }

        int pageCount = pageItemList.size();
        while (i < pageCount) {
            // A cover not placed alone takes its own layout as the first page of the first sheet,
            // so the next page can still pair with it.
            if (coverLayout != null) {
                // まず表紙のレイアウトで表紙画像を入れる
                layout = coverLayout;
                coverLayout = null;

            } else {
                if (sheetLayoutToUse != null) {
                    layout = sheetLayoutToUse;
                } else {
                    // With no default layout, the first page of each pair goes RIGHT in RTL, LEFT
                    // otherwise. For RTL with three pages and no cover: sheet 0 is page 0 RIGHT
                    // plus page 1 LEFT, and sheet 1 is page 2 RIGHT alone.
                    layout = isRtl ? SheetLayout.RIGHT : SheetLayout.LEFT;
                }
            }

            SheetItem sheetItem = new SheetItem(pageItemList.get(i++), layout, bodySheetIndex);
            sheetItemList.add(sheetItem);

            // A default layout of CENTER, or one equal to the layout just used, gives one page per
            // sheet; pages after the cover take the default layout, so any non-null default makes
            // them single.
            if (i < pageCount) {
                // デフォルトレイアウトが中央、または今のページと同じ面のときは1ページで1シートにする
                if ((sheetLayoutToUse != null) &&
                        ((sheetLayoutToUse == SheetLayout.CENTER) || sheetLayoutToUse == layout)) {
                    bodySheetIndex++;
                    continue;
                }

                // もう一面に次のページを配置する
                SheetLayout nextSheetLayout = isRtl ? SheetLayout.LEFT : SheetLayout.RIGHT;
                sheetItem = new SheetItem(pageItemList.get(i++), nextSheetLayout, bodySheetIndex);
                sheetItemList.add(sheetItem);
            }

            bodySheetIndex++;
        }

        // Because the list holds one entry per page, the reading range bounds, which are page
        // indices, cut it directly; the result is a view backed by the built list.
        return sheetItemList.subList(getReadingBeginIndex(), getReadingEndIndex());
    }

    /**
     * センター表示用のシートアイテムを1枚リストに加えます。
     *
     * @param sheetItemList 加える先のリスト
     * @param pageItem 加えるPageItem
     * @param sheetIndex 現在のページ数(0開始)
     *
     * @return 加えた後の次のページ数(0開始)
     */
    protected int addSheetItem(@NonNull List<SheetItem> sheetItemList, @Nullable PageItem pageItem, int sheetIndex) {
        return addSheetItem(sheetItemList, pageItem, sheetIndex, AccessScroll.NONE, AccessOrientation.BOTH);
    }

    /**
     * センター表示用のシートアイテムを1枚リストに加えます。
     *
     * @param sheetItemList 加える先のリスト
     * @param pageItem 加えるPageItem
     * @param sheetIndex 現在のページ数(0開始)
     * @param scroll スクロールの設定
     * @param orientation 向きの設定
     *
     * @return 加えた後の次のページ数(0開始)
     */
    protected int addSheetItem(
            @NonNull List<SheetItem> sheetItemList,
            @Nullable PageItem pageItem,
            int sheetIndex,
            @NonNull AccessScroll scroll,
            @NonNull AccessOrientation orientation) {

        // A null page adds nothing and returns sheetIndex unchanged, so calls with optional pages
        // can be chained.
        if (pageItem == null) {
            return sheetIndex;
        }

        SheetItem sheetItem = new SheetItem(
                pageItem,
                SheetLayout.CENTER,
                sheetIndex,
                scroll,
                orientation);

        sheetItemList.add(sheetItem);
        return sheetIndex + 1;
    }

    /**
     * 見開き用のシートアイテムを1枚リストに加えます。
     * RTLに応じて左右の順序を決めて配置します。
     *
     * @param sheetItems 加える先のリスト
     * @param left 左面に加える{@link PageItem}。不要ならnull。
     * @param right 右面に加える{@link PageItem}。不要ならnull。
     * @param sheetIndex 現在のページ数(0開始)
     *
     * @return 加えた後の次のページ数(0開始)
     */
    protected int addSheetItem(@NonNull List<SheetItem> sheetItems, @Nullable PageItem left, @Nullable PageItem right, int sheetIndex) {
        // Both items share sheetIndex, and in RTL the right page is added before the left, so list
        // order follows reading order. A single present side still uses up a whole sheet index.
        if ((left == null) && (right == null)) {
            return sheetIndex;
        }

        SheetItem leftPage, rightPage;
        if (isRtl()) {
            if (right != null) {
                rightPage = new SheetItem(right, SheetLayout.RIGHT, sheetIndex);
                sheetItems.add(rightPage);
            }
            if (left != null) {
                leftPage = new SheetItem(left, SheetLayout.LEFT, sheetIndex);
                sheetItems.add(leftPage);
            }

        } else {
            if (left != null) {
                leftPage = new SheetItem(left, SheetLayout.LEFT, sheetIndex);
                sheetItems.add(leftPage);
            }
            if (right != null) {
                rightPage = new SheetItem(right, SheetLayout.RIGHT, sheetIndex);
                sheetItems.add(rightPage);
            }
        }

        return sheetIndex + 1;
    }

    /**
     * 指定したページに対応する画像を読み込むためのキーを返します。
     *
     * @param pageIndex ページインデックス
     * @return 指定ページで表示するリソースのキー
     */
    @Nullable
    public abstract String getKey(int pageIndex);

    /**
     * 画像を読み込む{@link BitmapLoader}を返します。
     *
     * @return 画像のローダー
     */
    @NonNull
    protected abstract BitmapLoader getLoader();

    /**
     * シートアイテムのリストを作成して返します。
     *
     * @return シートアイテムのリスト
     */
    @NonNull
    public abstract List<SheetItem> createSheetItems();

    /**
     * 総ページ数を返します。
     *
     * @return 総ページ数
     */
    public abstract int getPageCount();

    /**
     * ページ送りの方向を変更できるかどうかを返します。
     * デフォルトではfalseを返します。
     *
     * @return 変更できるならtrueを返します。
     */
    public boolean directionChangeSupported() {
        return false;
    }

    /**
     * 表紙のレイアウトを変更できるかどうかを返します。
     * デフォルトではfalseを返します。
     *
     * @return 変更できるならtrueを返します。
     */
    public boolean coverLayoutChangeSupported() {
        return false;
    }

    /**
     * 表紙画像のキーを返します。
     * デフォルトではnullを返します。
     *
     * @return 表紙画像のリソースのキー
     */
    @Nullable
    public String getCoverImageKey() {
        return null;
    }
}
