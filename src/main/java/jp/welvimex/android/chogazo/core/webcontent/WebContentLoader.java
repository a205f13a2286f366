/*
 * Fetches page image bytes by URL key and draws them into tiles of a caller-supplied bitmap.
 * loadBytes checks an in-heap LRU cache first, then the disk cache, and otherwise downloads the
 * URL and stores the result in both. onGetSize decodes only the image header. onDrawTile decodes a
 * subsampled copy under a global lock into a reusable bitmap and copies it onto the target canvas,
 * rearranging tiles when the key has a shuffle seed. The memory budget and base tile size both
 * follow from the heap limit, read once at class load.
 */
package jp.welvimex.android.chogazo.core.webcontent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileSize;

public class WebContentLoader extends BitmapLoader {

    /**
     * Static, so decoding and drawing run one at a time across every loader instance. The lock
     * also guards decodedBitmap while it is reused as inBitmap.
     */
    private static final Object decodeLock = new Object();
    private static final long maxHeapBytes;
    static final int cacheSize;

    static {
        maxHeapBytes = Runtime.getRuntime().maxMemory();
        // The cache budget is in kilobytes. A 192 MB heap gets 196608/12 = 16384 KB, and a 256 MB
        // heap gets 262144/6 = 43690 KB.
        cacheSize = (maxHeapBytes < (200 * 1024 * 1024)) ? (int)(maxHeapBytes / 1024 / 12) : (int)(maxHeapBytes / 1024 / 6);
    }

    private Bitmap decodedBitmap;
    /**
     * Entries are weighed in whole kilobytes to match cacheSize, so a 2500-byte array counts as 2.
     */
    private LruCache<String, byte[]> memoryCache = new LruCache<String, byte[]>(cacheSize) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length / 1024;
        }
    };
    /**
     * Maps a page key to its shuffle seed. Keys with no entry are drawn unscrambled.
     */
    private HashMap<String, String> shuffleSeeds = new HashMap<>();
    /**
     * Read by WebContentBook.getPageCount.
     */
    int pageCount;
    /**
     * May be null, and then loadBytes skips both the disk read and the disk write.
     */
    private DiskCache diskCache;

    @Override
    public void close() {
        // Only the memory cache is cleared. Disk files and decodedBitmap stay.
        memoryCache.evictAll();
    }

    @NonNull
    @Override
    public final TileSize getBaseTileSize() {
        // 120<<20 is 125829120 bytes (120 MB). Heaps at least that large get XLARGE tiles.
        return (maxHeapBytes >= (120 << 20)) ? TileSize.XLARGE : TileSize.LARGE;
    }

    @Nullable
    @Override
    public final TileSize getTileSize() {
        return null;
    }

    @Nullable
    @Override
    public Size onGetSize(@NonNull String key, @Nullable CancelChecker checker) throws LoadError {
        // loadBytes throws LoadError rather than returning null, so bytes is always usable here.
        byte[] bytes = loadBytes(key);

        Options options = new Options();
        // Only the header is parsed, so no pixel memory is allocated. A null outMimeType means the
        // bytes could not be recognized as an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outMimeType == null) {
            throw new GetSizeError(1500, key);
        }
        return new Size(options.outWidth, options.outHeight);
    }

    @Override
    public void onDrawTile(@NonNull String key,
                           @NonNull Rect src,
                           @NonNull Rect dst,
                           @NonNull Bitmap canvasBitmap,
                           @Nullable CancelChecker checker) throws LoadError {
        // Use the bitmap as a drawing target.
        // Decode the image with a sampling.
        // Draw the decoded image to the fixed part of above bitmap.

        byte[] bytes = loadBytes(key);
        // Cancellation is checked once, after the possibly slow fetch and before waiting on the
        // lock.
        if (isCancelled(checker)) {
            return;
        }

        // Draw on the common bitmap.
        // Do the exclusive control needed.
        synchronized (decodeLock) {
            // The first attempt uses 4 bytes per pixel and offers the previous decode for reuse.
            Options options = createDecodeOptions(Bitmap.Config.ARGB_8888, src, dst, decodedBitmap);
            try {
                // Decode with reusing an existing bitmap.
                decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (OutOfMemoryError ex) {
                // When an OOM occurs,
                // <1>Decode a bitmap when changing options.
                // <2>Throw a LoadError when second time also fails with OOM.
                CgvLog.debug();
                // The retry at RGB_565 halves the pixel memory. If it also runs out of memory, the
                // error becomes LoadError 1, carrying the first error.
                options = createDecodeOptions(Bitmap.Config.RGB_565, src, dst, decodedBitmap);
                try {
                    decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } catch (OutOfMemoryError retryError) {
                    throw new LoadError(1, key, ex);
                }
            }
            // Since a bitmap is decoded with a sampling, it is necessary to revise the size.
            Rect srcSampled = new Rect(0, 0, src.width() / options.inSampleSize, src.height() / options.inSampleSize);

            // Draw the decoded bitmap onto the common bitmap.
            String seedKey = shuffleSeeds.get(key);
            // Drawing writes straight into the caller's bitmap.
            Canvas canvas = new Canvas(canvasBitmap);
            if (seedKey != null) {
                drawScrambledTiles(canvas, decodedBitmap, srcSampled, dst, seedKey, options.inSampleSize);
            } else {
                canvas.drawBitmap(decodedBitmap, srcSampled, dst, new Paint());
            }
        }
    }

    /**
     * Draws the whole image, then redraws it as a grid of tiles whose order is permuted by a
     * generator seeded from seedKey. Tile size is 96x128 source pixels divided by the sample
     * scale, so scale 2 gives 48x64. Grid slot i of the decoded bitmap goes to destination slot
     * pos[i], with positions scaled by ratio.
     */
    private static void drawScrambledTiles(@NonNull Canvas canvas, @NonNull Bitmap srcBitmap, @NonNull Rect src, @NonNull Rect dst, @NonNull String seedKey, int scale) {
        // Finish the image drawing. Then shuffle some parts of the image.
        int tileWidth = 96 / scale;
        int tileHeight = 128 / scale;
        // Only whole tiles count. A 1000-pixel width at scale 1 gives 10 columns and leaves a
        // 40-pixel strip, which the first full draw covers.
        int wc = srcBitmap.getWidth() / tileWidth;
        int hc = srcBitmap.getHeight() / tileHeight;
        int pc = wc * hc;
        int[] pos = new int[pc];
        for (int i = 0; i < pc; i++) {
            pos[i] = i;
        }
        // A fresh generator for each call makes the same seed give the same permutation on every
        // draw.
        Randomizer rand = new Randomizer(seedKey);
        {
            // Shuffle the tile order with the seeded generator.
            int[] arrCopy = new int[pos.length];
            System.arraycopy(pos, 0, arrCopy, 0, pos.length);

            // Each position i is swapped with an offset anywhere in the array, not only at or
            // after i.
            for (int i = 0; i < arrCopy.length; ++i) {
                int offset;

                Integer limit = arrCopy.length - 1;
                if (limit != null) {
                    double num = (double) rand.next();
                    // The denominator splits 0..32767 into pc buckets. For pc = 100, limit is 99,
                    // 32767/100 = 327 in integer division, plus 1 gives 328, and floor(32767/328)
                    // = 99, so offset stays within 0..99.
                    double denominator = Math.floor(32767 / (limit + 1)) + 1.0;
                    offset = (int) Math.floor(num / denominator);
                } else {
                    // limit指定なしの時の乱数。
                    offset = rand.next();
                }

                // Swap current element with random element
                int tmp = arrCopy[offset];
                arrCopy[offset] = arrCopy[i];
                arrCopy[i] = tmp;
            }

            pos = arrCopy;
        }

        Paint paint = new Paint();
        // Drawing the full image first fills the edge strips that no whole tile covers. The tiles
        // then overwrite the rest.
        canvas.drawBitmap(srcBitmap, src, dst, paint);
        // The horizontal scale is applied to both tile axes.
        float ratio = (float) dst.width() / (float) src.width();

        for (int i = 0; i < pc; i++) {
            int t = pos[i];
            int sx = (i % wc) * tileWidth;
            int sy = (i / wc) * tileHeight;
            float dx = (t % wc) * (tileWidth * ratio);
            float dy = (t / wc) * (tileHeight * ratio);

            Rect sRect = new Rect(sx, sy, sx + tileWidth, sy + tileHeight);
            RectF dRect = new RectF(dx, dy, dx + tileWidth * ratio, dy + tileHeight * ratio);
            canvas.drawBitmap(srcBitmap, sRect, dRect, paint);
        }
    }

    @NonNull
    private byte[] loadBytes(@NonNull String key) throws LoadError {
        // Lookup order: memory cache, then disk, then network. Each later source refills the
        // earlier caches.
        byte[] bytes = memoryCache.get(key);
        if (bytes != null) {
            // It found in the memory cache.
            return bytes;
        }

        if (diskCache != null) {
            // A null result covers both a missing file and a read failure, and either falls
            // through to a download.
            bytes = diskCache.readCachedBytes(key);
        }
        if (bytes != null) {
            // It found in the disk cache.

            memoryCache.put(key, bytes);
            return bytes;
        }

        // Download.
        CgvLog.verbose();
        HttpURLConnection conn = null;
        BufferedOutputStream out = null;
        try {
            // The key itself is the URL. The same string is hashed to name the disk cache file.
            conn = (HttpURLConnection)new URL(key).openConnection();
            // A timeout on connect (3 s) or on read (5 s) surfaces as SocketTimeoutException,
            // which becomes LoadError 6101.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            conn.connect();

            int responseCode = conn.getResponseCode();
            // Any 5xx gives 6103. Every other status except 200, including redirects and other 2xx
            // codes, gives 6199.
            if ((500 <= responseCode) && (responseCode <= 599)) {
                // サーバからの返却が異常
                throw new LoadError(6103, key);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // サーバからの返却が異常(404 not found等)
                throw new LoadError(6199, key);
            }

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads in 8 KB chunks until read returns -1.
            while (true) {
                int readSizes = in.read(chunk, 0, chunk.length);
                if (readSizes != -1) {
                    received.write(chunk, 0, readSizes);
                } else {
                    break; //EOF
                }
            }
            byte[] download_buf = received.toByteArray();

            // memory cache update
            memoryCache.put(key, download_buf);

            // disk cache update
            if (diskCache != null) {
                // Writing under tempDir and then renaming into cacheDir means readCachedBytes only
                // ever sees complete files. A failed disk write is logged, and the downloaded
                // bytes are still returned.
                String fileName = DiskCache.toFileName(key);
                File tempFile = new File(diskCache.tempDir, fileName);
                try {
                    out = new BufferedOutputStream(new FileOutputStream(tempFile));
                    out.write(download_buf);
                    // Closing before the rename flushes the buffer into the file. closeQuietly in
                    // finally handles the stream whether or not it was closed here.
                    out.close();
                    tempFile.renameTo(new File(diskCache.cacheDir, fileName));
                } catch (IOException e) {
                    CgvLog.error(e);
                } finally {
                    IoUtils.closeQuietly(out);
                }
            }

            bytes = download_buf;

        } catch (MalformedURLException e) {
            // ex. not start with http://
            throw new LoadError(6102, key);
        } catch (SocketTimeoutException e) {
            // Connection timeout,Read timeout
            throw new LoadError(6101, key);
        } catch (UnknownHostException e) {
            // invalid host
            throw new LoadError(6100, key);
        } catch (IOException e) {
            // Covers I/O errors not matched above. Java requires the subclass catches above to
            // come before this one.
            throw new LoadError(6199, key);
        } finally {
            if (conn != null) {
                // Runs on every path, including a thrown LoadError.
                conn.disconnect();
            }
        }
        return bytes;
    }

    @NonNull
    private static BitmapFactory.Options createDecodeOptions(@NonNull Bitmap.Config config, @NonNull Rect src, @NonNull Rect dst, @Nullable Bitmap decodedBitmap) {
        // outWidth and outHeight are filled with the region size only so canReuseBitmap can size
        // the reuse check. Decoding replaces them with the actual result.
        Options options = new Options();
        options.inPreferredConfig = config;

        options.outWidth = src.width();
        options.outHeight = src.height();

        // The sample size is capped at 32, so very large reductions decode at 1/32 scale rather
        // than smaller.
        options.inSampleSize = Calculator.calculateSampleSize(src, dst);
        if (options.inSampleSize > 32) {
            options.inSampleSize = 32;
        }
        // A bitmap passed as inBitmap must be mutable, hence inMutable.
        if ((decodedBitmap != null) && canReuseBitmap(decodedBitmap, options)) {
            options.inMutable = true;
            options.inBitmap = decodedBitmap;
        }
        return options;
    }

    private static boolean canReuseBitmap(@NonNull Bitmap candidate, @NonNull Options targetOptions) {
        // KitKat and later can reuse any bitmap with enough allocated bytes. For example, 1000x800
        // at sample size 2 with 4 bytes per pixel needs 500*400*4 = 800000. The requested
        // config decides the bytes per pixel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * bytesPerPixel(targetOptions.inPreferredConfig);
            return byteCount <= candidate.getAllocationByteCount();
        }
        // Before KitKat, reuse needs an exact size match and no subsampling.
        return candidate.getWidth() == targetOptions.outWidth
                && candidate.getHeight() == targetOptions.outHeight
                && targetOptions.inSampleSize == 1;
    }

    private static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        }
        if (config == Bitmap.Config.RGB_565) {
            return 2;
        }
        if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Any config not listed above is counted as 1 byte per pixel.
        return 1;
    }
}
