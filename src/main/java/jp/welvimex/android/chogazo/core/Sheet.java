/*
 * Holds the two pages of one spread and keeps their scale and placement within the view.
 * setViewSize must come first. setScaleType then computes a fitting scale for each page from the
 * view size and the page's layout. After that, updatePosition gives both pages the same base
 * position and computeLayout gives each page its own offset. Loading calls such as showItem,
 * setPageSize, unload and release clear ready, and the content size getters then report 0 and
 * getPageAt reports -1 until setScaleType succeeds again.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;

/**
 * ページ表示（複数のページを含む）
 */
public class Sheet {

    /**
     * Always two slots; methods taking a "number" index this array directly, so only 0 and 1 are
     * valid.
     */
    public final Page[] pages = new Page[2];
    /**
     * Set by setScaleType only when every sized page also has a display size; only reset clears
     * it.
     */
    public boolean allPagesLoaded;

    private BookView.ScaleType scaleType = BookView.ScaleType.FIT_CENTER;
    /**
     * True once setScaleType has scaled at least one page.
     */
    boolean ready;
    boolean dirty;
    boolean pageFlipped;
    /**
     * Added to the origin for both pages by updatePosition; setOffset and setMargin store these
     * and reposition at once.
     */
    float offsetX, offsetY;
    float marginX, marginY;
    float viewWidth, viewHeight;
    float paddingX, paddingY;
    float spacingX, spacingY;
    /**
     * Stored by setTransform; getOriginX adds getFirstPageWidth(false) times scaleX to originX,
     * and likewise for y.
     */
    private float originX, originY;
    private float scaleX, scaleY;

    Sheet(@NonNull GlHandler handler,
          @NonNull TileLoader loader,
          @NonNull TiledLayer.TilingListener listener,
          @Nullable TileSize defaultSize,
          @NonNull TileSize fitWidthSize) {
        for (int i=0; i<2; i++) {
            // Each page gets its own TiledLayer, while the handler, loader and listener are
            // shared.
            pages[i] = new Page(new TiledLayer(handler, loader, listener), defaultSize, fitWidthSize);
        }
    }

    final void showItem(int number,
                        int index,
                        @NonNull PageItem item,
                        @Nullable Size thumbnailSize,
                        @NonNull SheetLayout layout) {
        // The page is reloaded only when its index, item or layout differs. The reset then clears
        // ready, so setScaleType has to run again before sizes are reported.
        if (!pages[number].matches(index, item, layout)) {
            reset();
            pages[number].loadItem(index, item, thumbnailSize, layout);
        }
    }

    final void setPageSize(int number,
                           int index,
                           @NonNull Size size,
                           @NonNull SheetLayout layout) {
        // Unlike showItem, this always resets, even when the page already shows this index.
        reset();
        pages[number].setBlank(index, size, layout);
    }

    public final void release() {
        reset();
        for (Page page : pages) {
            page.reload();
        }
    }

    final void setViewSize(float width, float height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Only stores the values; they take effect at the next updatePosition, which setOffset,
     * setMargin, setScale or a successful setScaleType runs.
     */
    final void setTransform(float originX,
                            float originY,
                            float scaleX,
                            float scaleY) {
        this.originX = originX;
        this.originY = originY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    final void unload() {
        reset();
        for (Page page : pages) {
            page.clearContent();
        }
    }

    /**
     * Unlike unload, this leaves ready, the margins and allPagesLoaded unchanged.
     */
    final void unloadSecondPage() {
        pages[1].clearContent();
    }

    final void setScaleType(@NonNull BookView.ScaleType scaleType) {
        this.scaleType = scaleType;

        // ビューサイズが未設定の場合は処理をしない
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // pageLoaded stays true only if every page with a content size also has a display size;
        // scaled records whether any page was scaled.
        boolean pageLoaded = true;
        boolean scaled = false;
        for (Page page : pages) {
            Size pageSize = page.getContentSize();

            // ページサイズが無いアイテムがある場合は処理をしない
            if (pageSize == null) {
                // Returning here leaves everything unscaled, while a non-item page without a size
                // is only skipped.
                if (page.isItem()) return;
                continue;
            }
            if (page.getDisplaySize() == null) {
                pageLoaded = false;
            }

            float fit = 0;
            switch (scaleType) {
                // FIT_CENTER and any other type fit a LEFT or RIGHT page into half the view width.
                // For a 1080×1920 view and an 800×1200 page, a LEFT page gets min(540/800,
                // 1920/1200) = 0.675 and a CENTER page gets min(1080/800, 1.6) = 1.35.
                default:
                    if (page.layout == SheetLayout.LEFT
                            || page.layout == SheetLayout.RIGHT) {
                        fit = Math.min((viewWidth / 2) / pageSize.width,
                                viewHeight / pageSize.height);
                    } else {
                        fit = Math.min(viewWidth / pageSize.width,
                                viewHeight / pageSize.height);
                    }
                    break;
                case FIT_WIDTH:
                    // FIT_WIDTH uses the full view width even for LEFT and RIGHT pages.
                    fit = viewWidth / pageSize.width;
                    break;
                case FIT_HEIGHT:
                    fit = viewHeight / pageSize.height;
                    break;
            }
            page.setScale(fit);
            scaled = true;
        }

        if (scaled) {
            // The base position is set first and the per-page offsets after it.
            updatePosition();
            computeLayout();
            ready = true;

            if (pageLoaded) {
                allPagesLoaded = true;
            }
        }
    }

    final void cancelTiles() {
        for (Page page : pages) {
            page.hideTiles();
        }
    }

    final void setPaused(boolean paused) {
        for (Page page : pages) {
            page.setTilesVisible(paused);
        }
    }

    final void drawGutter(@NonNull GL10 gl, @NonNull Gutter gutter) {
        // The gutter is drawn once, for the first LEFT or RIGHT page that is narrower than the
        // content. Pages with no width are skipped, and so is any page as wide as the content,
        // such as a CENTER page under FIT_CENTER, whose width is the content width.
        float contentWidth = getContentWidth(true);
        for (Page page : pages) {
            float pageWidth = page.getScaledWidth(true);
            if (pageWidth == 0 || pageWidth >= contentWidth) {
                continue;
            }
            if (page.layout == SheetLayout.LEFT) {
                // A LEFT page passes its scaled width plus its layer width, a RIGHT page only its
                // layer width.
                gutter.drawGutter(gl,
                        getFirstPageSize(),
                        pageWidth + page.getLayerWidth(),
                        page.getLayerHeight(),
                        getFirstPageWidth(false),
                        contentWidth);
                break;
            } else if (page.layout == SheetLayout.RIGHT) {
                gutter.drawGutter(gl,
                        getFirstPageSize(),
                        page.getLayerWidth(),
                        page.getLayerHeight(),
                        getFirstPageWidth(false),
                        contentWidth);
                break;
            }
        }
    }

    final boolean containsItem(int index) {
        for (Page page : pages) {
            if (page.hasIndex(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return ロード中
     */
    final boolean hasPendingLoad() {
        // True as soon as either page is not empty; false when both are empty.
        for (Page page : pages) {
            if (!page.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    final int getPageNumber(int number) {
        return pages[number].index;
    }

    /**
     * index selects the array slot pages[index], so only 0 and 1 are valid. The result is that
     * page's item index if its scaled rectangle passes intersects, otherwise -1; it is also -1
     * when the page has no scaled size.
     */
    final int getPageAtIndex(int index) {
        Page page = pages[index];
        float pageWidth = page.getScaledWidth(false);
        float pageHeight = page.getScaledHeight(false);
        if (pageWidth == 0 || pageHeight == 0) {
            return -1;
        }
        float x = page.getLayerX();
        float y = page.getLayerY();
        // The right and bottom edges go in as the last two arguments.
        return intersects(x, y, x + pageWidth, y + pageHeight)
                ? page.index
                : -1;
    }

    /**
     * Bounds are half-open, so a point on a page's left or top edge hits the page and one on its
     * right or bottom edge does not. pages[0] is checked first and wins where both pages cover the
     * point.
     */
    public final int getPageAt(float x, float y) {
        if (!ready) {
            return -1;
        }
        for (Page page : pages) {
            float pageWidth = page.getScaledWidth(false);
            float pageHeight = page.getScaledHeight(false);
            boolean intersects = pageWidth != 0 && pageHeight != 0
                    && x >= page.getLayerX() && x < (page.getLayerX() + pageWidth)
                    && y >= page.getLayerY() && y < (page.getLayerY() + pageHeight);
            if (intersects) {
                return page.index;
            }
        }
        return -1;
    }

    @Nullable
    public final PageItem getPageItem(int number) {
        return pages[number].item;
    }

    final void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
        updatePosition();
    }

    final void setMargin(float x, float y) {
        marginX = x;
        marginY = y;
        updatePosition();
    }

    final void setScale(float scale) {
        for (Page page : pages) {
            page.applyZoom(scale);
        }
        updatePosition();
        computeLayout();
    }

    final float getFirstPageWidth(boolean includeMargin) {
        return pages[0].getZoom(includeMargin);
    }

    final float getContentWidth(boolean includeMargin) {
        if (!ready) {
            return 0;
        }
        // FIT_WIDTH uses the first page alone and FIT_HEIGHT the sum of both pages.
        if (scaleType == BookView.ScaleType.FIT_WIDTH) {
            return pages[0].getScaledWidth(includeMargin);
        }
        if (scaleType == BookView.ScaleType.FIT_HEIGHT) {
            return getTotalPageWidth(includeMargin);
        }
        // Otherwise the first sized CENTER page gives the width directly, or else the result is
        // twice the widest sized page. A LEFT page 540 wide with an empty second page still yields
        // 1080.
        float maxWidth = 0;
        for (Page page : pages) {
            float pageWidth = page.getScaledWidth(includeMargin);
            if (pageWidth == 0) {
                continue;
            }
            if (page.layout == SheetLayout.CENTER) {
                return pageWidth;
            }
            if (maxWidth < pageWidth) {
                maxWidth = pageWidth;
            }
        }
        return maxWidth * 2;
    }

    final float getContentHeight(boolean includeMargin) {
        if (!ready) {
            return 0;
        }
        // Tallest nonzero height, or 0 when no page has one.
        float maxHeight = 0;
        for (Page page : pages) {
            float pageHeight = page.getScaledHeight(includeMargin);
            if (pageHeight != 0 && maxHeight < pageHeight) {
                maxHeight = pageHeight;
            }
        }
        return maxHeight;
    }

    final float getTotalPageWidth(boolean includeMargin) {
        if (!ready) {
            return 0;
        }
        // Unsized pages contribute 0.
        float totalWidth = 0;
        for (Page page : pages) {
            totalWidth += page.getScaledWidth(includeMargin);
        }
        return totalWidth;
    }

    final boolean isLoaded() {
        for (Page page : pages) {
            if (!page.isDrawable()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    final Size getPageSize(int index) {
        for (Page page : pages) {
            if (page.hasIndex(index)) {
                return page.getContentSize();
            }
        }
        return null;
    }

    /**
     * Returns the image only for a page that holds the index and reports a load error; otherwise
     * null.
     */
    @Nullable
    public final Image getPageImage(int index) {
        for (Page page : pages) {
            if (page.hasIndex(index) && page.isLoadError()) {
                return page.image;
            }
        }
        return null;
    }

    @Nullable
    final Size getFirstPageSize() {
        // Null when the first page's layer has no image size, in which case intersects returns
        // false.
        return pages[0].layer.imageSize;
    }

    /**
     * True when the first page's image size is known and, given right and bottom edges as the last
     * two arguments, the box overlaps the area from (0, 0) to that size. With a 1000×1500 image, a
     * box from x = −200 to x = 100 overlaps because −200 < 1000 and 100 > 0.
     */
    final boolean intersects(float left, float top, float width, float height) {
        Size size = getFirstPageSize();
        return size != null
                && left < size.width
                && width > 0
                && top < size.height
                && height > 0;
    }

    /**
     * Both pages get the same base position; the offsets from computeLayout are what separate
     * them.
     */
    private void updatePosition() {
        for (Page page : pages) {
            float x = getOriginX() + offsetX + marginX;
            float y = getOriginY() + offsetY + marginY;
            page.setPosition(x, y);
        }
    }

    final float getOriginX() {
        return originX + getFirstPageWidth(false) * scaleX;
    }

    final float getOriginY() {
        return originY + getFirstPageWidth(false) * scaleY;
    }

    /**
     * Margins are zeroed here, so setMargin must be repeated after a load.
     */
    private void reset() {
        marginX = 0;
        marginY = 0;
        ready = false;
        allPagesLoaded = false;
    }

    private void computeLayout() {
        // ビューサイズが未設定の場合は処理をしない
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // The first pass gathers the tallest page and the LEFT and RIGHT widths; the second pass
        // turns these into each page's offset.
        float maxHeight = 0, leftWidth = 0, rightWidth = 0;
        for (Page page : pages) {
            float pageWidth = page.getScaledWidth(false);
            float pageHeight = page.getScaledHeight(false);
            // ページサイズが無いアイテムがある場合は処理をしない
            if (pageWidth == 0 || pageHeight == 0) {
                if (page.isItem()) return;
                continue;
            }
            if (page.layout == SheetLayout.LEFT) {
                leftWidth = pageWidth;
            } else if (page.layout == SheetLayout.RIGHT) {
                rightWidth = pageWidth;
            }
            if (maxHeight < pageHeight) {
                maxHeight = pageHeight;
            }
        }
        for (Page page : pages) {
            float pageWidth = page.getScaledWidth(false);
            float pageHeight = page.getScaledHeight(false);

            // ページサイズが無い場合は座標を設定しない
            if (pageWidth == 0 || pageHeight == 0) {
                continue;
            }
            // selfWidth and selfHeight are the view size times the page's zoom. Each page is
            // centred vertically within the larger of selfHeight and the tallest page.
            float selfWidth = viewWidth * page.getZoom(false);
            float selfHeight = viewHeight * page.getZoom(false);
            float maxHeightWithZoom = Math.max(selfHeight, maxHeight);
            float y = (maxHeightWithZoom - pageHeight) / 2;
            float x = 0;
            if (scaleType == BookView.ScaleType.FIT_HEIGHT) {
                // Under FIT_HEIGHT a RIGHT page starts after the LEFT width and a CENTER page is
                // centred in selfWidth. A spread narrower than selfWidth is shifted right by half
                // the spare width.
                if (page.layout == SheetLayout.RIGHT) {
                    x = leftWidth;
                }
                if (page.layout == SheetLayout.CENTER) {
                    x = (selfWidth - pageWidth) / 2;
                } else if (selfWidth > leftWidth + rightWidth) {
                    x += (selfWidth - (leftWidth + rightWidth)) / 2;
                }
            } else if (scaleType == BookView.ScaleType.FIT_CENTER) {
                // Under FIT_CENTER both pages meet at max(selfWidth/2, left width, right width).
                // With selfWidth 1080, a LEFT page 500 wide and a RIGHT page 540 wide, LEFT gets x
                // = max(540, 540) − 500 = 40 and RIGHT gets x = max(500, 540) = 540.
                if (page.layout == SheetLayout.LEFT) {
                    x = Math.max(selfWidth / 2, Math.max(pageWidth, rightWidth)) - pageWidth;
                } else if (page.layout == SheetLayout.RIGHT) {
                    x = Math.max(leftWidth, pageWidth);
                    x = x < selfWidth / 2 ? selfWidth / 2 : x;
                } else {
                    x = (selfWidth - pageWidth) / 2;
                }
            }
            // Under FIT_WIDTH x stays 0. Negative values, such as for a CENTER page wider than
            // selfWidth, are clamped to 0, and y is clamped the same way.
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            page.setOffset(x, y);
        }
    }
}
