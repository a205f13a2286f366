/*
 * Builds an ImageListBook from a fixed array of image paths, reading each image through the
 * subclass's openContent via an anonymous bitmap loader. onCreateBook applies the stored direction
 * and cover layout, so a Book rebuilt after clearBook keeps them. close empties the loader's
 * caches.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.imagelist.ImageListBook;

/**
 * 画像パスのリストからなるデータのBook作成と管理を受け持つ全{@link Container}クラスの基底クラス。
 */
public abstract class AbstractImageListContainer extends AbstractArrangeableContainer
        implements StreamOpener {
    @NonNull
    private final String[] mPathList;

    private final AbstractBitmapLoader mLoader;

    public AbstractImageListContainer(@NonNull String[] pathList) {
        if (pathList == null) {
            throw new NullPointerException();
        }
        // The array is stored as given, and getPathList returns that same reference.
        mPathList = pathList;

        mLoader = new AbstractBitmapLoader() {
            @Nullable
            @Override
            public InputStream getInputStream(@NonNull String path) throws IOException {
                return AbstractImageListContainer.this.openContent(path);
            }

            @Override
            public void close() {
                // Do nothing
            }
        };
        mLoader.setBaseImageCache(DEFAULT_BASE_IMAGE_CACHE_SIZE);
    }

    @NonNull
    @Override
    Book onCreateBook() throws CgvError {
        final Book book = new ImageListBook(mLoader, mPathList);
        // The direction is set before the cover layout because convertSheetLayout reads
        // book.isRtl() to resolve DEFAULT.
        book.setRtl(getPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT);
        book.setCoverLayout(convertSheetLayout(getCoverPageLayout(), book.isRtl()));
        return book;
    }

    @CallSuper
    @Override
    public void close() throws IOException {
        mLoader.clearCache();
        mLoader.clearBaseImageCache();
    }

    @NonNull
    public String[] getPathList() {
        return mPathList;
    }
}
