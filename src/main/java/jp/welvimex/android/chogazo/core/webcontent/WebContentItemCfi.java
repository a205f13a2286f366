/*
 * Cfi that reports the location of the linked item. item must be set before getLocation is called.
 */
package jp.welvimex.android.chogazo.core.webcontent;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.SimpleCfi;

class WebContentItemCfi extends SimpleCfi {

    WebContentItem item;

    @NonNull
    @Override
    public final String getLocation() {
        return item.getLocation();
    }
}
