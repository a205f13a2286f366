/*
 * Presents a web-delivered book to the viewer core. Page keys come from the pages list, while the
 * page count and the bitmap loader come from the WebContentLoader. getKey uses loader.pageCount as
 * the bound for pages, so pages must hold at least that many items.
 */
package jp.welvimex.android.chogazo.core.webcontent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.NavItem;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;

public class WebContentBook extends Book {

    private boolean rtl;
    private ArrayList<PageItem> pages;
    private ArrayList<NavItem> navItems;
    private ArrayList<SheetItem> sheets;
    private WebContentLoader loader;

    @Override
    public boolean isRtl() {
        return rtl;
    }

    @Override
    public int getPageCount() {
        return loader.pageCount;
    }

    @Override
    @Nullable
    public String getKey(int page) {
        // Out-of-range pages, including negative ones, give null instead of throwing.
        if (page >= 0 && page < getPageCount()) {
            return pages.get(page).getKey();
        }
        return null;
    }

    /**
     * The copy made by clone keeps the returned subList view apart from the stored sheets list.
     * Changes to the view don't reach that list.
     */
    @Override
    @NonNull
    public List<SheetItem> createSheetItems() {
        //noinspection unchecked
        return ((ArrayList<SheetItem>)sheets.clone()).subList(getReadingBeginIndex(), getReadingEndIndex());
    }

    @NonNull
    @Override
    public List<NavItem> getNavItems() {
        // Callers get the stored list itself, not a copy.
        return navItems;
    }

    @NonNull
    @Override
    public BitmapLoader getLoader() {
        return loader;
    }
}
