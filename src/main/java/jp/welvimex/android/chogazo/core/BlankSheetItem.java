/*
 * A sheet holding only a blank page, laid out CENTER at the given sheet index, which always
 * reports itself empty. Its page item uses the key as its location and offers no clickable map,
 * and its Cfi reads the location back from the page item.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class BlankSheetItem extends SheetItem {
    BlankSheetItem(@NonNull String key, int sheetIndex) {
        super(new BlankPageItem(key), SheetLayout.CENTER, sheetIndex);
    }

    @Override
    public final boolean isEmpty() {
        return true;
    }

    static class BlankPageItem implements PageItem {
        private final String key;
        private final Cfi cfi;

        BlankPageItem(@NonNull String key) {
            this.key = key;
            // The anonymous SimpleCfi asks the page item for its location on each call instead of
            // storing a copy.
            cfi = new SimpleCfi() {
                @Override
                @NonNull
                public final String getLocation() {
                    return BlankPageItem.this.getLocation();
                }
            };
        }

        @Override
        @NonNull
        public String getLocation() {
            return getKey();
        }

        @Override
        @NonNull
        public Cfi getCfi() {
            return cfi;
        }

        @Override
        @NonNull
        public String getKey() {
            return key;
        }

        @Override
        @Nullable
        public ClickableMap getClickableMap() {
            return null;
        }
    }
}
