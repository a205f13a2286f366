/*
 * Holds one Book per container. It is created on the first getBook through the subclass's
 * onCreateBook and reused until clearBook drops it, after which the next getBook builds a new one.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * 固定レイアウトデータのBook作成と管理を受け持つ全{@link Container}クラスの基底クラス。
 */
public abstract class AbstractFixedLayoutContainer implements Container {
    /**
     * The base image cache size that subclasses pass to their bitmap loaders.
     */
    static final int DEFAULT_BASE_IMAGE_CACHE_SIZE = 20 * 1024;

    // 必要になった時点で作成し、以降は保持したものを返す
    private Book mBook;

    /**
     * Bookを取得する。
     * 未作成の場合は作成してから返す。
     *
     * @return Book
     * @throws CgvError Bookの作成に失敗した場合
     */
    @NonNull
    public final Book getBook() throws CgvError {
        // If onCreateBook throws, mBook stays null, so the next call tries again.
        if (mBook == null) {
            mBook = onCreateBook();
        }
        return mBook;
    }

    /**
     * 保持しているBookを破棄する。
     */
    protected void clearBook() {
        mBook = null;
    }

    /**
     * Bookインスタンスを作成して返す。
     *
     * @return Bookインスタンス
     * @throws CgvError Bookの作成に失敗した場合
     */
    @NonNull
    abstract Book onCreateBook() throws CgvError;
}
