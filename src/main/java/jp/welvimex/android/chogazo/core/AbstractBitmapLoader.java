/*
 * Implements the size and tile steps of a bitmap loader for encoded images that a subclass
 * supplies as a fresh stream per key. Each step opens its own stream through open and closes it
 * before returning, so getInputStream is called once per size query and once per tile. Sizes come
 * from a bounds-only decode. Tiles decode only the source region, subsampled toward the
 * destination size, and are then scaled into the tile bitmap.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.ramen.Size;

/**
 * A {@link BitmapLoader} that decodes encoded images (JPEG, PNG, ...) read from a stream per key.
 * Sizes come from the image header; tiles are decoded by region, subsampled to the tile size.
 */
public abstract class AbstractBitmapLoader extends BitmapLoader {

    /**
     * @return the encoded image of the key, or null when there is none
     */
    @Nullable
    public abstract InputStream getInputStream(@NonNull String key) throws IOException;

    @Override
    public abstract void close();

    /** Empties the thumbnail cache. */
    public void clearCache() {
        clearThumbnailCache();
    }

    @NonNull
    private InputStream open(@NonNull String key) throws LoadError {
        InputStream in;
        // An IOException from the subclass is wrapped as a LoadError for the key. A null stream is
        // reported as a LoadError with code 1001.
        try {
            in = getInputStream(key);
        } catch (IOException e) {
            throw LoadError.toLoadError(key, e);
        }
        if (in == null) {
            throw new LoadError(1001, key);
        }
        return in;
    }

    @Nullable
    @Override
    protected Size onGetSize(@NonNull String key, @Nullable CancelChecker cancelChecker) throws LoadError {
        InputStream in = open(key);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding reads the image header without allocating pixels. A zero or
            // negative size means the data could not be decoded and is reported as code 1500.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new LoadError(1500, key);
            }
            return new Size(options.outWidth, options.outHeight);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    @Override
    protected void onDrawTile(@NonNull String key, @NonNull Rect src, @NonNull Rect dst, @NonNull Bitmap tile,
                              @Nullable CancelChecker cancelChecker) throws LoadError {
        InputStream in = open(key);
        Bitmap region;
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size lets the decoder shrink a large source region while decoding
                // rather than afterwards.
                options.inSampleSize = Calculator.calculateSampleSize(src, dst);
                region = decoder.decodeRegion(src, options);
            } finally {
                decoder.recycle();
            }
        } catch (IOException e) {
            throw LoadError.toLoadError(key, e);
        } finally {
            IoUtils.closeQuietly(in);
        }
        if (region == null) {
            throw new LoadError(1500, key);
        }
        // A cancel after decoding leaves the tile bitmap unchanged.
        if (isCancelled(cancelChecker)) {
            return;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // A null source rectangle draws the whole region scaled into dst, using bitmap filtering.
        // The region is recycled once it has been drawn.
        new Canvas(tile).drawBitmap(region, null, dst, paint);
        region.recycle();
    }
}
