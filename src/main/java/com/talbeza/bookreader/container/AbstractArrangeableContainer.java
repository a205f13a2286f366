/*
 * Adds a page progression direction and a cover page layout to the lazily created Book of the
 * parent class. Both setters store the value first and then push it into the Book. If creating the
 * Book throws CgvError, the push is skipped silently, and a subclass can apply the stored values
 * when it builds the Book, as AbstractImageListContainer does. Setting the direction re-applies
 * the cover layout, because DEFAULT resolves differently for each direction.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * レイアウト設定可能なデータのBook作成と管理を受け持つ全{@link Container}クラスの基底クラス。
 */
public abstract class AbstractArrangeableContainer extends AbstractFixedLayoutContainer {
    @NonNull
    private PageProgressionDirection mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
    @NonNull
    private PageLayout mCoverPageLayout = PageLayout.DEFAULT;

    /**
     * ページ進行方向を取得します。
     *
     * @return ページ進行方向
     */
    public @NonNull
    PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    /**
     * ページ進行方向を設定します。
     *
     * @param pageProgressionDirection ページ進行方向
     */
    public void setPageProgressionDirection(@NonNull PageProgressionDirection pageProgressionDirection) {
        // The explicit check throws on null before any state changes, since the annotation alone
        // does not stop a null at runtime.
        if (pageProgressionDirection == null) {
            throw new NullPointerException();
        }

        mPageProgressionDirection = pageProgressionDirection;

        try {
            // getBook may create the Book at this point. If it throws, the cover layout refresh is
            // skipped as well.
            getBook().setRtl(pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT);
            // ページ進行方向が変更された場合、表紙のページレイアウトを更新するために再設定する
            setCoverPageLayout(mCoverPageLayout);
        } catch (CgvError cgvError) {
            // 本メソッドは例外をスローしないが、Book作成に失敗した場合及び以降の処理をスキップする必要があるため再スローされた例外のキャッチが必要。
        }
    }

    /**
     * 表紙のページレイアウトを取得します。
     *
     * @return 表紙のページレイアウト
     */
    public @NonNull
    PageLayout getCoverPageLayout() {
        return mCoverPageLayout;
    }

    /**
     * 表紙のページレイアウトを設定します。
     * {@link PageLayout#DEFAULT}を設定した場合は、ページ進行方向と同じページレイアウトになります。
     *
     * @param pageLayout 表紙ページレイアウト
     */
    public void setCoverPageLayout(@NonNull PageLayout pageLayout) {
        if (pageLayout == null) {
            throw new NullPointerException();
        }

        mCoverPageLayout = pageLayout;

        Book book;
        try {
            book = getBook();
        } catch (CgvError cgvError) {
            // 本メソッドは例外をスローしないが、Book作成に失敗した場合及び以降の処理をスキップする必要があるため再スローされた例外のキャッチが必要。
            return;
        }

        // isRtl is read from the Book, not from mPageProgressionDirection, so the cover follows
        // the direction the Book actually holds.
        book.setCoverLayout(convertSheetLayout(pageLayout, book.isRtl()));
    }

    /**
     * {@link PageLayout}を{@link SheetLayout}に変換します。
     *
     * @param pageLayout ページレイアウト
     * @param isRtl      true＝ページ進行方向が右から左
     * @return {@link SheetLayout}
     */
    @NonNull
    SheetLayout convertSheetLayout(@NonNull PageLayout pageLayout, boolean isRtl) {
        // default sits before DEFAULT, so any other value gets the direction-dependent answer:
        // RIGHT when isRtl is true, LEFT when it is false.
        switch (pageLayout) {
            case LEFT:
                return SheetLayout.LEFT;
            case RIGHT:
                return SheetLayout.RIGHT;
            case CENTER:
                return SheetLayout.CENTER;
            default:
            case DEFAULT:
                return isRtl ? SheetLayout.RIGHT : SheetLayout.LEFT;
        }
    }
}
