/*
 * Key and blank type of a blank page; type -1 marks a left blank, -2 a right blank, and any other
 * value neither.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

/**
 * 空白ページを表すデータです。
 */
public class BlankPageData {
    public final String key;

    public final int blankType;

    public BlankPageData(@NonNull String key, int blankType) {
        this.key = key;
        this.blankType = blankType;
    }

    final boolean isLeftBlank() {
        return (blankType == -1);
    }

    final boolean isRightBlank() {
        return (blankType == -2);
    }
}
