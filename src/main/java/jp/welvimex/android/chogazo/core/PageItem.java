package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One page of a book: the key of its image, its location in the book, its CFI and its links.
 */
public interface PageItem {
    @NonNull
    String getKey();

    @NonNull
    String getLocation();

    @NonNull
    Cfi getCfi();

    @Nullable
    ClickableMap getClickableMap();
}
