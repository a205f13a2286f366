/*
 * Maps a page direction attribute string to a constant, falling back to DEFAULT.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

enum PageDirection {
    RTL("rtl"),
    LTR("ltr"),
    DEFAULT("default");

    private final String value;

    PageDirection(@NonNull String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match; null or unknown text gives DEFAULT.
     */
    @NonNull
    static PageDirection fromValue(@Nullable String value) {
        for (PageDirection t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }

        return DEFAULT;
    }
}
