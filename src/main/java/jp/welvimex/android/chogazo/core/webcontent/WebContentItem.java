/*
 * One page of a web content book: its key, its Cfi and an optional clickable map. The key also
 * serves as the page location.
 */
package jp.welvimex.android.chogazo.core.webcontent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;

class WebContentItem implements PageItem {

    private Cfi cfi;
    private String key;
    private ClickableMap clickableMap;

    @NonNull
    @Override
    public String getLocation() {
        // Location and key are the same string, which is the page URL WebContentLoader loads.
        return getKey();
    }

    @NonNull
    @Override
    public Cfi getCfi() {
        return cfi;
    }

    @NonNull
    @Override
    public String getKey() {
        return key;
    }

    @Nullable
    @Override
    public ClickableMap getClickableMap() {
        return clickableMap;
    }
}
