package jp.welvimex.android.chogazo.core;

/**
 * Where a page stands on its sheet.
 */
public enum SheetLayout {
    LEFT,
    RIGHT,
    CENTER
}
