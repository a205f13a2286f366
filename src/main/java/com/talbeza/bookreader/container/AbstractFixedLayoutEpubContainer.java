/*
 * Builds an EpubBook for fixed-layout EPUB, delegating OPF data, the preview id and the non-linear
 * spine item setting to an inner anonymous AbstractReflowableEpubContainer. Both the inner
 * container and the bitmap loader read entries through this class's openContent, so subclasses
 * supply only stream access. Changing the preview id or the non-linear mode clears the cached
 * Book, and the next getBook rebuilds it with the current root file index and mode. close empties
 * the loader's caches but leaves the inner container alone.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.CallSuper;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.epub.EpubBook;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * 固定レイアウトEPUB(REFLOWABLE=falseのEPUB)のBook作成と管理を受け持つ全{@link Container}クラスの基底クラス。<br>
 */
public abstract class AbstractFixedLayoutEpubContainer extends AbstractFixedLayoutContainer
        implements OcfAbstractContainer, StreamOpener {
    /**
     * Used for its EPUB data and settings; getContentSize is unsupported and close does nothing.
     */
    private final AbstractReflowableEpubContainer mInternalContainer = new AbstractReflowableEpubContainer() {
        @Override
        public long getContentSize(@NonNull String path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public InputStream openContent(@NonNull String path) throws IOException {
            return AbstractFixedLayoutEpubContainer.this.openContent(path);
        }

        @Override
        public void close() {
            // Do nothing
        }
    };

    /**
     * Kept in EpubBook's own enum form because onCreateBook passes it straight to EpubBook; the
     * inner container keeps the matching value of this package's enum.
     */
    private EpubBook.NonLinearSpineItemMode mNonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;

    private final AbstractBitmapLoader mLoader = new AbstractBitmapLoader() {
        @Override
        @Nullable
        public InputStream getInputStream(@NonNull String path) throws IOException {
            // Paths starting with "/" get no stream, so only relative paths reach openContent.
            if (path.startsWith("/")) {
                return null;
            }
            return AbstractFixedLayoutEpubContainer.this.openContent(path);
        }

        @Override
        public void close() {
            // Do nothing
        }
    };

    /**
     * {@code AbstractFixedLayoutEpubContainer}を構築します。
     */
    public AbstractFixedLayoutEpubContainer() {
        mLoader.setBaseImageCache(DEFAULT_BASE_IMAGE_CACHE_SIZE);
    }

    @NonNull
    @Override
    Book onCreateBook() throws CgvError {
        final int rootfileIndex = getRootFileIndex();
        // A negative index means the inner container found no root file. It becomes CgvError 3001,
        // which ViewerError maps to EPUB_BROKEN_CONTAINER.
        if (rootfileIndex < 0) {
            throw new CgvError(3001);
        }
        // Both overrides answer false to EpubBook's questions of whether a missing spine item or
        // broken navigation should throw.
        return new EpubBook(mLoader, mNonLinearSpineItemMode, rootfileIndex) {
            @Override
            public boolean shouldThrowSpineItemNotFound() {
                return false;
            }

            @Override
            public boolean shouldThrowNavigationBroken() {
                return false;
            }
        };
    }

    @IntRange(from = -1)
    public int getRootFileIndex() {
        return mInternalContainer.getRootFileIndex();
    }

    @CallSuper
    @Override
    public void close() throws IOException {
        mLoader.clearCache();
        mLoader.clearBaseImageCache();
    }

    @Override
    public void setPreviewId(@Nullable String id) {
        mInternalContainer.setPreviewId(id);
        // Clearing the Book makes the next getBook rebuild it with the root file index reported
        // after the change.
        clearBook();
    }

    @Nullable
    @Override
    public String getPreviewId() {
        return mInternalContainer.getPreviewId();
    }

    @Nullable
    @Override
    public EpubPublication getPublication() {
        return mInternalContainer.getPublication();
    }

    @Nullable
    @Override
    public EpubPublication getPublication(@NonNull String opfId) {
        return mInternalContainer.getPublication(opfId);
    }

    @Override
    @NonNull
    public EpubPublication[] getPublications() {
        return mInternalContainer.getPublications();
    }

    @NonNull
    @Override
    public String[] getIdList() {
        return mInternalContainer.getIdList();
    }

    @Override
    public void setNonLinearSpineItemMode(@NonNull com.talbeza.bookreader.container.NonLinearSpineItemMode mode) {
        // Only HIDDEN maps to HIDDEN; every other mode becomes SHOWN_AS_NORMAL_PAGES.
        switch (mode) {
            case HIDDEN:
                mNonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.HIDDEN;
                break;
            default:
                mNonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
        }
        mInternalContainer.setNonLinearSpineItemMode(mode);
        clearBook();
    }

    @Override
    @NonNull
    public com.talbeza.bookreader.container.NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return mInternalContainer.getNonLinearSpineItemMode();
    }
}
