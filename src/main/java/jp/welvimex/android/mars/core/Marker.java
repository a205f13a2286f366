/*
 * Immutable note attached to content: a title, a text body and a display color, all required to be
 * non-null by the constructor.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import jp.welvimex.android.mars.core.setting.ContentColor;

public class Marker {
    final String title;
    final String text;
    final ContentColor color;

    public Marker(@NonNull String title, @NonNull String text, @NonNull ContentColor color) {
        this.title = title;
        this.text = text;
        this.color = color;
    }
}
