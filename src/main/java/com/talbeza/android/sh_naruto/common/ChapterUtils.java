/*
 * Process-wide static holder for the current chapter reading state: enabled and locked flags, an
 * index, the last-read content info and a HenItem. Every caller reads and overwrites the same
 * values through the static accessors. The values last until replaced or until the process ends,
 * and nothing here resets them.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.store.topscreen.HenItem;

public class ChapterUtils {
    private static boolean enabled;

    private static boolean locked;

    /**
     * Null until setLastReadContentInfo is called; the getter returns the stored reference itself.
     */
    private static LastReadContentInfo lastReadContentInfo;

    private static int offset;
    private static int index;

    /**
     * Null until setHenItem is called, so callers must handle a missing item.
     */
    private static HenItem henItem;

    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean locked) {
        ChapterUtils.locked = locked;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        ChapterUtils.enabled = enabled;
    }

    public static int getIndex() {
        return index;
    }

    public static void setIndex(int index) {
        ChapterUtils.index = index;
    }

    public static LastReadContentInfo getLastReadContentInfo() {
        return lastReadContentInfo;
    }

    public static void setLastReadContentInfo(LastReadContentInfo lastReadContentInfo) {
        ChapterUtils.lastReadContentInfo = lastReadContentInfo;
    }

    public static HenItem getHenItem() {
        return henItem;
    }

    public static void setHenItem(HenItem henItem) {
        ChapterUtils.henItem = henItem;
    }
}
