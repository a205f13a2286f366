/*
 * Serves a book whose pages are image paths: page i's key, location and CFI location are all
 * paths[i], and the cover is page 0. createSheetItems wraps each path in a page item in order and
 * leaves grouping into sheets to createDefaultSheetItems. Images load through the loader passed
 * in, and both direction and cover layout changes are allowed.
 */
package jp.welvimex.android.chogazo.core.imagelist;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SimpleCfi;

/**
 * A book of images, one page per path, in the order given. Its direction and cover layout may
 * be changed.
 */
public class ImageListBook extends Book {
    private final AbstractBitmapLoader mLoader;
    private final String[] mPaths;

    public ImageListBook(@NonNull AbstractBitmapLoader loader, @NonNull String[] paths) {
        mLoader = loader;
        // The array is stored as passed, not copied, so later changes by the caller alter page
        // keys and the page count.
        mPaths = paths;
    }

    @Nullable
    @Override
    public String getKey(int pageIndex) {
        // An out-of-range index, including any index on an empty list, yields null rather than
        // throwing.
        if (pageIndex < 0 || pageIndex >= mPaths.length) {
            return null;
        }
        return mPaths[pageIndex];
    }

    @NonNull
    @Override
    protected BitmapLoader getLoader() {
        return mLoader;
    }

    @NonNull
    @Override
    public List<SheetItem> createSheetItems() {
        List<PageItem> pageItems = new ArrayList<>(mPaths.length);
        for (String path : mPaths) {
            pageItems.add(new ImagePageItem(path));
        }
        // Pages map one-to-one with paths in the given order.
        return createDefaultSheetItems(pageItems);
    }

    @Override
    public int getPageCount() {
        return mPaths.length;
    }

    @Override
    public boolean directionChangeSupported() {
        return true;
    }

    @Override
    public boolean coverLayoutChangeSupported() {
        return true;
    }

    @Nullable
    @Override
    public String getCoverImageKey() {
        // With no paths this returns null, since getKey rejects index 0.
        return getKey(0);
    }

    /** A page whose key and location are its image path. */
    private static final class ImagePageItem implements PageItem {
        private final String mPath;
        /**
         * The CFI reads mPath only when asked, so it sees the path set in the constructor.
         */
        private final Cfi mCfi = new SimpleCfi() {
            @NonNull
            @Override
            public String getLocation() {
                return mPath;
            }
        };

        ImagePageItem(String path) {
            mPath = path;
        }

        @NonNull
        @Override
        public String getKey() {
            return mPath;
        }

        @NonNull
        @Override
        public String getLocation() {
            return mPath;
        }

        @NonNull
        @Override
        public Cfi getCfi() {
            return mCfi;
        }

        @Nullable
        @Override
        public ClickableMap getClickableMap() {
            // Image pages have no clickable regions.
            return null;
        }
    }
}
