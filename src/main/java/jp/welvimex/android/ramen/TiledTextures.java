package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * Divides an image of the given size into overlapping tiles for one sample size,
 * and holds a texture id and a {@link TileInfo} for each tile, row by row.
 */
class TiledTextures {

    final Size surface;
    final int[] textureIds;
    final TileInfo[] tiles;
    final int columnCount;
    final int rowCount;
    private final int tileSize;

    /**
     * @param key the key of the content
     * @param size the size of the whole image
     * @param tileSize the size of a tile in pixels
     * @param sampleSize sample size of the tiles
     * @throws IllegalArgumentException if the given sample size is not a power of 2
     */
    TiledTextures(@NonNull String key, @NonNull Size size, int tileSize, int sampleSize) {
        // Tile positions and sampled sizes divide by sampleSize; the levels pass 2^i.
        if (!Calculator.isPowerOfTwo(sampleSize)) {
            throw new IllegalArgumentException("sampleSize is not a power of 2");
        }

        this.tileSize = tileSize;
        this.surface = size;

        // Counted per axis; tiles are stored row by row, index = col + row * columnCount.
        columnCount = countTiles(this.surface.width,  this.tileSize, sampleSize);
        rowCount    = countTiles(this.surface.height, this.tileSize, sampleSize);

        textureIds = new int[columnCount * rowCount];
        tiles      = new TileInfo[columnCount * rowCount];
        for (int i = 0, count = tiles.length; i < count; i++) {
            // Tiles start every (tileSize - 2) * sampleSize pixels. Example: tileSize
            // 256, sampleSize 2 gives lefts 0, 508, 1016, each spanning 512 pixels.
            int left   = (i % columnCount) * (tileSize - 2) * sampleSize;
            int top    = (i / columnCount) * (tileSize - 2) * sampleSize;

            int right  = left + tileSize * sampleSize;
            int bottom = top  + tileSize * sampleSize;

            // right becomes the image width whether the tile overshot it or fell short.
            if (i % columnCount == columnCount - 1) { // the last column
                int delta = right - this.surface.width;
                right -= delta; // ends at the image border
            }
            if (i / columnCount == rowCount - 1) { // the last row
                int delta = bottom - this.surface.height;
                bottom -= delta; // ends at the image border
            }

            Rect contentRect  = new Rect(left, top, right, bottom);
            // Size in sampled pixels: width / sampleSize, plus one when the width is under 3 *
            // sampleSize. Example: at sample 2, width 496 gives 248 and width 5 gives 3.
            Rect contentRect2 = new Rect(0, 0, (
                    contentRect.width() - 2 * sampleSize < sampleSize ?
                    contentRect.width() / sampleSize + 1 :
                    contentRect.width() / sampleSize
                ),( contentRect.height() - 2 * sampleSize < sampleSize ?
                    contentRect.height() / sampleSize + 1 :
                    contentRect.height() / sampleSize
                ));

            this.tiles[i] = new TileInfo(
                    key,
                    tileSize,
                    contentRect,
                    contentRect2,
                    insertPadding(contentRect, i, columnCount, rowCount),
                    insertPadding(contentRect2, i, columnCount, rowCount),
                    false);
        }
    }

    final boolean isColumnVisible(int col, float posX, float posY, float scale, @NonNull Size surface) {
        if (col < 0 || col >= columnCount) {
            throw new IllegalArgumentException("columnCount=" + columnCount + ", columnIndex=" + col);
        }
        TileInfo tile = tiles[col];

        // The column band's horizontal extent comes from its first-row tile; vertically it starts
        // at posY and spans sourceRect.bottom * rowCount, scaled.
        return RectUtils.intersects(surface,
                posX + tile.sourceRect.left  * scale, posY,
                posX + tile.sourceRect.right * scale, posY + tile.sourceRect.bottom * rowCount * scale);
    }

    final boolean isRowVisible(int row, float posX, float posY, float scale, @NonNull Size surface) {
        if (row < 0 || row >= rowCount) {
            throw new IllegalArgumentException("rowCount=" + rowCount + ", rowIndex=" + row);
        }
        int index = row * columnCount;
        TileInfo tile = tiles[index];

        // The row band's vertical extent comes from its first-column tile; horizontally it starts
        // at posX and spans sourceRect.right * columnCount, scaled.
        return RectUtils.intersects(surface,
                posX, posY + tile.sourceRect.top    * scale,
                posX + tile.sourceRect.right * columnCount * scale, posY + tile.sourceRect.bottom * scale);
    }

    /**
     * Shrinks the rect by one pixel on each side that borders another tile.
     *
     * @param contentRect the rect to shrink
     * @param index the index of the tile, row by row from the upper left corner
     *
     * @return the shrunk rect
     */
    private static Rect insertPadding(@NonNull Rect contentRect, int index, int columnCount, int rowCount) {
        int left   = contentRect.left,
            top    = contentRect.top,
            right  = contentRect.right,
            bottom = contentRect.bottom;

        // Outer image edges keep their pixels; only sides shared with a neighbour shrink. Example:
        // a middle tile spanning 254 to 510 becomes 255 to 509.
        if (index % columnCount != 0) { // Not the first column
            left++;
        }
        if (index % columnCount != columnCount - 1) { // Not the last column
            right--;
        }
        if (index / columnCount != 0) { // Not the first row
            top++;
        }
        if (index / columnCount != rowCount - 1) { // Not the last row
            bottom--;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Counts the tiles needed to cover the given length.
     *
     * @param size the length to cover
     */
    private static int countTiles(int size, int tileSize, int sampleSize) {
        int len = 0, c = 0;
        // Example: size 1000, tileSize 256, sample 1: len 256, 510, 764; 1018 is not below 1000,
        // so a full 256 is added, giving 4 tiles. A size of 0 gives no tiles.
        while (len < size) {
            int tile = tileSize * sampleSize;
            if (len > 0) {
                // Tiles after the first overlap the previous one unless they reach the end
                if (len + tile - 2 * sampleSize < size) {
                    len += tile - 2 * sampleSize;
                } else {
                    len += tile;
                }
            } else {
                len += tile;
            }
            c++;
        }
        return c;
    }
}
