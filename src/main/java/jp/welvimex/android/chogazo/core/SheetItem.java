/*
 * Immutable description of one item placed on a sheet: the page item, its layout and index, a
 * scroll setting and an orientation.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.util.CgvLog;

/**
 * シートのアイテム
 */
public class SheetItem {

    public final int index;
    @NonNull public final PageItem item;
    @NonNull public final SheetLayout layout;
    @NonNull public final AccessScroll scroll;
    @NonNull public final AccessOrientation orientation;

    /**
     * Defaults to no scroll and both orientations.
     */
    public SheetItem(@NonNull PageItem item, @NonNull SheetLayout layout, int index) {
        this(item, layout, index, AccessScroll.NONE, AccessOrientation.BOTH);
    }

    public SheetItem(@NonNull PageItem item,
                     @NonNull SheetLayout layout,
                     int index,
                     @NonNull AccessScroll scroll,
                     @NonNull AccessOrientation orientation) {
        // スクロール指定はCENTERレイアウトでのみ有効
        if (layout != SheetLayout.CENTER && scroll != AccessScroll.NONE) {
            // A scroll setting on a non-CENTER layout is logged as an error and replaced by NONE
            // rather than rejected.
            Object[] logArgs = {layout, scroll};
            CgvLog.error();
            scroll = AccessScroll.NONE;
        }
        this.item = item;
        this.layout = layout;
        this.index = index;
        this.scroll = scroll;
        this.orientation = orientation;
    }

    @NonNull
    final SheetItem copyWithIndex(int index) {
        return new SheetItem(item, layout, index, scroll, orientation);
    }

    /**
     * Always false for this class.
     */
    public boolean isEmpty() {
        return false;
    }
}
