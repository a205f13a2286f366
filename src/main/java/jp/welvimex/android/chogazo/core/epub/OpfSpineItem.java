/*
 * Represents one spine entry, a page in reading order, and exposes the manifest item it refers to
 * through PageItem. The key and clickable map are computed lazily from the item chain and cached.
 * The key is cached here, and the map on the OpfItem, so it is shared by every spine entry
 * pointing to that item. Layout settings come from the entry's own property tokens first, then
 * from package metadata in meta, then a fixed default.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;

class OpfSpineItem implements PageItem {
    private final int index;

    private final OpfMeta meta;
    private final EpubCfi cfi;
    final OpfItem item;
    private final String[] properties;
    final boolean linear;

    private String key;

    OpfSpineItem(int index,
                 @NonNull OpfMeta meta,
                 @NonNull OpfItem item,
                 @Nullable String properties,
                 @Nullable String linear) {
        this.index = index;
        this.cfi = new EpubCfi(index);
        this.meta = meta;
        this.item = item;
        this.properties = properties != null ? properties.split(" ") : null;
        // True when the attribute is absent or equals "yes" in any case; any other value, such as
        // "no", gives false.
        this.linear = (linear == null || "yes".equalsIgnoreCase(linear));
    }

    @Override
    @NonNull
    public String getLocation() {
        return item.path;
    }

    @Override
    @NonNull
    public Cfi getCfi() {
        return cfi;
    }

    @Override
    @NonNull
    public String getKey() {
        // Uses the page's image path when one is found, otherwise "/" plus the index, so index 5
        // gives "/5". After an IOException the fallback is returned uncached, so the next call
        // retries.
        if (key == null) {
            String path;
            try {
                path = item.getImagePath();
            } catch (IOException e) {
                return "/" + index;
            }
            key = path != null ? path : "/" + index;
        }
        return key;
    }

    @Override
    @Nullable
    public ClickableMap getClickableMap() {
        final OpfItem item = this.item;
        // Finds the first XHTML or SVG entry from this item onward and parses that entry's file,
        // storing the result on this item. If none exists the map stays null, null is returned,
        // and the chain is rescanned on the next call.
        if (item.clickableMap == null) {
            OpfItem current = item;
            while (current != null) {
                if (current.isXhtml() || current.isSvg()) {
                    item.clickableMap = item.parseClickableMap(current);
                    break;
                }
                current = current.next;
            }
        }
        return item.clickableMap;
    }

    @NonNull
    final PageSpread getPageSpread() {
        // The first known token wins, e.g. "rendition:page-spread-center" gives CENTER; no
        // matching token gives NONE.
        if (this.properties != null) {
            for (String p : this.properties) {
                if (p.equals(PageSpread.LEFT.value)) {
                    return PageSpread.LEFT;
                } else if (p.equals(PageSpread.RIGHT.value)) {
                    return PageSpread.RIGHT;
                } else if (p.equals(PageSpread.CENTER.value)) {
                    return PageSpread.CENTER;
                }
            }
        }
        return PageSpread.NONE;
    }

    @NonNull
    final RenditionSpread getRenditionSpread() {
        // Entry tokens override meta.renditionSpread; "auto", an unknown value or no value
        // anywhere gives AUTO.
        if (this.properties != null) {
            for (String p : this.properties) {
                if (p.equals(RenditionSpread.NONE.value)) {
                    return RenditionSpread.NONE;
                } else if (p.equals(RenditionSpread.LANDSCAPE.value)) {
                    return RenditionSpread.LANDSCAPE;
                } else if (p.equals(RenditionSpread.PORTRAIT.value)) {
                    return RenditionSpread.PORTRAIT;
                } else if (p.equals(RenditionSpread.BOTH.value)) {
                    return RenditionSpread.BOTH;
                }
            }
        }
        if (meta.renditionSpread != null) {
            switch (meta.renditionSpread) {
                case "none":
                    return RenditionSpread.NONE;
                case "landscape":
                    return RenditionSpread.LANDSCAPE;
                case "portrait":
                    return RenditionSpread.PORTRAIT;
                case "both":
                    return RenditionSpread.BOTH;
                case "auto":
                default:
                    break;
            }
        }
        return RenditionSpread.AUTO;
    }

    @NonNull
    final AccessScroll getAccessScroll() {
        // access: tokens on the entry are honoured only when the package declares the access
        // prefix; otherwise the metadata value or NONE applies.
        if (meta.hasAccessPrefix && this.properties != null) {
            for (String p : this.properties) {
                switch (p) {
                    case "access:scroll-none":
                        return AccessScroll.NONE;
                    case "access:scroll-horizontal":
                        return AccessScroll.HORIZONTAL;
                    case "access:scroll-vertical":
                        return AccessScroll.VERTICAL;
                    case "access:scroll-both":
                        return AccessScroll.BOTH;
                }
            }
        }
        if (meta.accessScroll != null) {
            switch (meta.accessScroll) {
                case "none":
                    return AccessScroll.NONE;
                case "horizontal":
                    return AccessScroll.HORIZONTAL;
                case "vertical":
                    return AccessScroll.VERTICAL;
                case "both":
                    return AccessScroll.BOTH;
            }
        }
        return AccessScroll.NONE;
    }

    @NonNull
    final AccessOrientation getAccessOrientation() {
        // Same precedence as scrolling, but the default when nothing matches is BOTH.
        if (meta.hasAccessPrefix && this.properties != null) {
            for (String p : this.properties) {
                switch (p) {
                    case "access:orientation-landscape":
                        return AccessOrientation.LANDSCAPE;
                    case "access:orientation-portrait":
                        return AccessOrientation.PORTRAIT;
                    case "access:orientation-both":
                        return AccessOrientation.BOTH;
                }
            }
        }
        if (meta.accessOrientation != null) {
            switch (meta.accessOrientation) {
                case "landscape":
                    return AccessOrientation.LANDSCAPE;
                case "portrait":
                    return AccessOrientation.PORTRAIT;
                case "both":
                    return AccessOrientation.BOTH;
            }
        }
        return AccessOrientation.BOTH;
    }
}
