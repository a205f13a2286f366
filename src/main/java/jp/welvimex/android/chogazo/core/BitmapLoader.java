/*
 * Abstract image loader that turns two subclass primitives, onGetSize and onDrawTile, into
 * full-size, scaled and thumbnail bitmaps and into tile drawing for a TileLoader. Every path first
 * resolves the image size through getSize, which keeps non-null sizes per key. Thumbnails and base
 * images go into two optional bitmap caches. Both stay disabled (null) until setThumbnailCache or
 * setBaseImageCache is called with a positive size. Drawing a base tile through the listener can
 * fill both caches. Subclass failures are converted to the loader's own error types, and a
 * cancelled operation returns null or stops without caching.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.DrawTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.BitmapCache;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.RamenKey;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;

/**
 * 画像のローダー抽象クラスです。
 */
public abstract class BitmapLoader implements Closeable {
    /**
     * Upper bound on both thumbnail width and height, and also the tile width at or below which a
     * cached thumbnail may stand in for a base tile.
     */
    private static final int THUMB_MAX_SIZE = TileSize.SMALL.pixels;

    /**
     * Image sizes by key; only non-null sizes are stored and entries are never removed, so later
     * requests for a key reuse the stored size.
     */
    private final Map<String, Size> mSizeCache;
    /**
     * Both caches are null, meaning disabled, until the matching setter gets a positive size;
     * every helper below checks for null first.
     */
    private BitmapCache<String> mBaseImageCache;
    private BitmapCache<String> mThumbnailCache;

    public BitmapLoader() {
        super();
        mSizeCache = new ConcurrentHashMap<>();
    }

    /**
     * ガベージコレクションのタイミングで、内部リソースの解放を行います。
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // close is left to subclasses; an IOException is only logged, so finalization still
            // reaches super.finalize.
            close();
        } catch (IOException e) {
            CgvLog.error(e);
        } finally {
            super.finalize();
        }
    }

    /**
     * ベースイメージキャッシュのサイズを設定します。
     * @param maxTiles キャッシュの最大サイズ。0以下を指定すると、キャッシュを無効化します。
     */
    public void setBaseImageCache(int maxTiles) {
        // Evicting first empties the old cache before it is replaced, so any call drops all cached
        // base images; for example setBaseImageCache(0) leaves caching disabled and
        // getBaseImageCacheSize() then returns 0.
        clearBaseImageCache();
        if (maxTiles <= 0) {
            mBaseImageCache = null;
        } else {
            mBaseImageCache = new BitmapCache<>(maxTiles);
        }
    }

    /**
     * サムネイルキャッシュのサイズを設定します。
     * @param maxTiles キャッシュの最大サイズ。0以下を指定すると、キャッシュを無効化します。
     */
    public void setThumbnailCache(int maxTiles) {
        // Same rule as for base images: entries are dropped on every call, and a size of 0 or less
        // disables thumbnail caching.
        clearThumbnailCache();
        if (maxTiles <= 0) {
            mThumbnailCache = null;
        } else {
            mThumbnailCache = new BitmapCache<>(maxTiles);
        }
    }

    /**
     * ベースイメージキャッシュをクリアします。
     */
    public void clearBaseImageCache() {
        if (mBaseImageCache != null) {
            mBaseImageCache.evictAll();
        }
    }

    /**
     * サムネイルキャッシュをクリアします。
     */
    public void clearThumbnailCache() {
        if (mThumbnailCache != null) {
            mThumbnailCache.evictAll();
        }
    }

    /**
     * ベースイメージキャッシュの最大サイズを返します。
     * @return キャッシュの最大サイズ。無効時には0が返ります。
     */
    public int getBaseImageCacheSize() {
        if (mBaseImageCache != null) {
            return mBaseImageCache.maxSize();
        }
        return 0;
    }

    /**
     * サムネイルキャッシュの最大サイズを返します。
     * @return キャッシュの最大サイズ。無効時には0が返ります。
     */
    public int getThumbnailCacheSize() {
        if (mThumbnailCache != null) {
            return mThumbnailCache.maxSize();
        }
        return 0;
    }

    /**
     * サムネイルを読み込みます。
     * @param key 画像を一意に識別するキー
     * @return 読み込んだサムネイルのビットマップ
     * @throws LoadError 読み込み失敗
     */
    @Nullable
    public Bitmap loadThumbnail(@NonNull String key) throws LoadError {
        return loadThumbnail(key, false);
    }

    /**
     * サムネイルを読み込みます。
     * @param cacheOnly キャッシュのみ参照し、キャッシュにない場合はデコードを行いません
     * @param key 画像を一意に識別するキー
     * @return 読み込んだサムネイルのビットマップ
     * @throws LoadError 読み込み失敗
     */
    @Nullable
    public Bitmap loadThumbnail(@NonNull String key, boolean cacheOnly) throws LoadError {
        return loadThumbnail(key, cacheOnly, null);
    }

    /**
     * サムネイルを読み込みます。
     * @param cacheOnly キャッシュのみ参照し、キャッシュにない場合はデコードを行いません
     * @param cancelChecker キャンセル判定
     * @param key 画像を一意に識別するキー
     * @return 読み込んだサムネイルのビットマップ
     * @throws LoadError 読み込み失敗
     */
    @Nullable
    public Bitmap loadThumbnail(@NonNull String key, boolean cacheOnly, @Nullable CancelChecker cancelChecker) throws LoadError {
        // まずキャッシュから引く
        Bitmap bitmap = getThumbnailFromCache(key);
        // A cached thumbnail is returned at once, without checking cancellation.
        if (bitmap != null) {
            return bitmap;
        }

        // A cacheOnly call gets null on a miss and never triggers size lookup or decoding.
        if (cacheOnly) {
            return null;
        }

        // A null size from the subclass gives a null thumbnail rather than an error.
        Size size = getSize(key, cancelChecker);
        if (size == null) {
            return null;
        }

        // The whole image is the source; the rectangle from Calculator.fitWithin, bounded by
        // THUMB_MAX_SIZE on both sides, also fixes the new bitmap's width and height.
        final Rect src = new Rect(0, 0, size.width, size.height);
        final Rect dst = Calculator.fitWithin(size.width, size.height, THUMB_MAX_SIZE, THUMB_MAX_SIZE);

        bitmap = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);

        try {
            // Any Throwable from the subclass, runtime exceptions included, is converted with
            // LoadError.toLoadError, so callers see one error type.
            onDrawTile(key, src, dst, bitmap, cancelChecker);
        } catch (Throwable e) {
            LoadError loadError = LoadError.toLoadError(key, e);
            throw loadError;
        }

        // Cancellation is checked only after drawing; a cancelled thumbnail is discarded and not
        // cached, so a later call draws it again.
        if (isCancelled(cancelChecker)) {
            bitmap = null;

        } else {
            putThumbnailToCache(key, bitmap);
        }

        return bitmap;
    }

    /**
     * 画像のサイズを読み込みます。
     * @param key 画像を一意に識別するキー
     * @return 読み込んだ画像のサイズ
     * @throws GetSizeError サイズ取得失敗
     */
    @Nullable
    public Size loadSize(@NonNull String key) throws GetSizeError {
        return loadSize(key, null);
    }

    /**
     * 画像のサイズを読み込みます。
     * @param cancelChecker キャンセル判定
     * @param key 画像を一意に識別するキー
     * @return 読み込んだ画像のサイズ
     * @throws GetSizeError サイズ取得失敗
     */
    @Nullable
    public Size loadSize(@NonNull String key, @Nullable CancelChecker cancelChecker) throws GetSizeError {
        return getSize(key, cancelChecker);
    }

    /**
     * 画像を読み込みます。
     * @param key 画像を一意に識別するキー
     * @return 読み込んだビットマップ
     * @throws LoadError 読み込み失敗
     */
    @Nullable
    public Bitmap load(@NonNull String key) throws LoadError {
        return load(key, null);
    }

    /**
     * 画像を読み込みます。
     * @param key 画像を一意に識別するキー
     * @param cancelChecker キャンセル判定
     * @return 読み込んだビットマップ
     * @throws LoadError 読み込み失敗
     */
    @Nullable
    public Bitmap load(@NonNull String key, @Nullable CancelChecker cancelChecker) throws LoadError {
        return load(key, 0, 0, false, cancelChecker);
    }

    /**
     * 画像を縮小読み込みします。
     * <pre>
     * このメソッドは画像の縦横比を維持します。
     * </pre>
     * @param key 画像を一意に識別するキー
     * @param maxWidth 縮小後のサイズの上限値(pixel)
     * @param maxHeight 縮小後のサイズの上限値(pixel)
     * @param preferRgb65 RGB_565での読み込みを優先するかどうか
     * @return 読み込んだビットマップ
     * @throws LoadError 読み込み失敗
     */
    @Nullable
    public Bitmap load(@NonNull String key, int maxWidth, int maxHeight, boolean preferRgb65) throws LoadError {
        return load(key, maxWidth, maxHeight, preferRgb65, null);
    }

    /**
     * 画像を縮小読み込みします。
     * @param key 画像を一意に識別するキー
     * @param maxWidth 縮小後のサイズの上限値(pixel)
     * @param maxHeight 縮小後のサイズの上限値(pixel)
     * @param preferRgb565 RGB_565での読み込みを優先するかどうか
     * @param cancelChecker キャンセル判定
     * @return 読み込んだビットマップ
     * @throws LoadError 読み込み失敗
     */
    @Nullable
    public Bitmap load(@NonNull String key, int maxWidth, int maxHeight, boolean preferRgb565, @Nullable CancelChecker cancelChecker) throws LoadError {
        return load(key, maxWidth, maxHeight, true, preferRgb565, cancelChecker);
    }

    /**
     * 画像を縮小読み込みします。
     * @param key 画像を一意に識別するキー
     * @param maxWidth 縮小後のサイズの上限値(pixel)
     * @param maxHeight 縮小後のサイズの上限値(pixel)
     * @param keepAspectRatio 縦横比を維持するかどうか
     * @param preferRgb565 RGB_565での読み込みを優先するかどうか
     * @param cancelChecker キャンセル判定
     * @return 読み込んだビットマップ
     * @throws LoadError 読み込み失敗
     */
    @Nullable
    public Bitmap load(@NonNull String key, int maxWidth, int maxHeight, boolean keepAspectRatio, boolean preferRgb565, @Nullable CancelChecker cancelChecker) throws LoadError {
        // The size is resolved first so a null or failing size stops the load before any bitmap is
        // allocated.
        Size size = getSize(key, cancelChecker);
        if (size == null) {
            return null;
        }

        int maxW = maxWidth,
            maxH = maxHeight;

        // A limit of 0 or less means the image's own dimension; load(key) passes 0 and 0, so for a
        // 1200x800 image the bounds become 1200x800.
        if (maxW <= 0) {
            maxW = size.width;
        }
        if (maxH <= 0) {
            maxH = size.height;
        }

        final Rect src = new Rect(0, 0, size.width, size.height);
        final Rect dst;

        // keepAspectRatio selects Calculator.fitWithin, otherwise Calculator.scaleDownTo; either
        // way dst sets the size of the new bitmap.
        if (keepAspectRatio) {
            dst = Calculator.fitWithin(size.width, size.height, maxW, maxH);
        } else {
            dst = Calculator.scaleDownTo(size.width, size.height, maxW, maxH);
        }

        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // RGB_565 needs both the caller's preference and rgb565Supported(); otherwise, and by
        // default, ARGB_8888 is used.
        if (preferRgb565 && rgb565Supported()) {
            config = Bitmap.Config.RGB_565;
        }

        Bitmap bitmap = Bitmap.createBitmap(dst.width(), dst.height(), config);

        try {
            onDrawTile(key, src, dst, bitmap, cancelChecker);
        } catch (Throwable e) {
            LoadError error = LoadError.toLoadError(key, e);
            throw error;
        }

        // Unlike thumbnails, results of load are never cached; a cancelled load still draws and
        // then returns null.
        return isCancelled(cancelChecker) ? null : bitmap;
    }

    /**
     * サポートしている最大のタイルサイズを返します。<br>
     * デフォルトは{@link TileSize#LARGE}なので、サブクラスでデフォルト
     * から変更したい場合のみオーバーライドします。
     * @return タイルサイズを表す{@link TileSize}
     */
    @Nullable
    protected TileSize getTileSize() {
        return TileSize.LARGE;
    }

    /**
     * 最初に取得するベースタイルのサイズを返します。<br>
     * デフォルトは{@link TileSize#LARGE}なので、サブクラスでデフォルト
     * から変更したい場合のみオーバーライドします。
     * @return ベースタイルのタイルサイズを表す{@link TileSize}
     */
    @NonNull
    protected TileSize getBaseTileSize() {
        return TileSize.LARGE;
    }

    /**
     * 処理のキャンセル判定を返します。渡される{@link CancelChecker}が
     * nullだったときのnullチェックが掛かった形でサブクラスから{@link CancelChecker}に
     * アクセスするためのユーティリティメソッドです。
     * @param checker キャンセル判定
     * @return trueの場合、処理をキャンセルしたことを示します
     */
    protected boolean isCancelled(@Nullable CancelChecker checker) {
        // A null checker counts as never cancelled.
        return (checker != null && checker.isCancelled());
    }

    /**
     * ダミーサイズの読み込みを行います。
     * デフォルトでは{@link #loadSize(String)}を呼び出す実装が提供されています。
     * @param key 画像を一意に識別するキー
     * @return 読み込んだ画像のサイズ
     * @throws GetSizeError 読み込み失敗
     */
    @Nullable
    protected Size loadPseudoSize(@NonNull String key) throws GetSizeError {
        // The default reads the real size through getSize, so it shares the size cache.
        return loadSize(key);
    }

    /**
     * TileLoaderのリスナーを返します。
     * @return TileLoaderのリスナー
     */
    @NonNull
    TileLoader.TileLoadListener getTileLoadListener() {
        // Always the same listener instance, created with the loader; it works on this loader's
        // size cache and both bitmap caches.
        return mTileLoadListener;
    }

    private TileLoader.TileLoadListener mTileLoadListener = new TileLoader.TileLoadListener() {

        @Override
        @Nullable
        public final Size loadSize(@NonNull String rawKey, @NonNull CancelChecker cancelChecker) throws Throwable {
            // RamenKey.extractKey turns the tile loader's raw key into the key used by every cache
            // and subclass call here.
            String key = RamenKey.extractKey(rawKey);
            return BitmapLoader.this.getSize(key, cancelChecker);
        }

        @Override
        public final void loadTile(@NonNull String rawKey,
                                   @NonNull Rect src,
                                   @NonNull Rect dst,
                                   @NonNull Bitmap tile,
                                   boolean baseTile,
                                   @NonNull CancelChecker cancelChecker) throws Throwable {
            final String key = RamenKey.extractKey(rawKey);

            Bitmap baseImage = null;

            // ベースタイルならまずキャッシュから引く
            if (baseTile) {
                // A cached base image wins. The thumbnail is tried only for tiles no wider than
                // THUMB_MAX_SIZE, because the cached bitmap is drawn unscaled at its own pixel
                // size at the tile's top-left corner.
                baseImage = getBaseImageFromCache(key);

                if (baseImage == null && tile.getWidth() <= THUMB_MAX_SIZE) {
                    baseImage = getThumbnailFromCache(key);
                }

                if (baseImage != null) {
                    Canvas canvas = new Canvas(tile);
                    Paint paint = new Paint();
                    canvas.drawBitmap(baseImage, 0, 0, paint);
                    // A cache hit fills the tile without calling onDrawTile or changing either
                    // cache.
                    return;
                }
            }

            try {
                // A DrawTileError stays as is for normal tiles and is wrapped as DrawBaseTileError
                // for base tiles. A LoadError becomes one of those two types, carrying src. Any
                // other Throwable propagates unchanged.
                BitmapLoader.this.onDrawTile(key, src, dst, tile, cancelChecker);

            } catch (DrawTileError e) {
                DrawTileError newError;
                if (baseTile) {
                    newError = new DrawBaseTileError(e);
                } else {
                    newError = e;
                }
                throw newError;

            } catch (LoadError error) {
                DrawTileError drawError;
                if (baseTile) {
                    drawError = new DrawBaseTileError(error, src);
                } else {
                    drawError = new DrawTileError(error, src);
                }
                throw drawError;
            }

            // Only a finished, uncancelled base tile feeds the caches; normal tiles are never
            // cached.
            if (cancelChecker.isCancelled() || !baseTile) {
                return;
            }

            // ベースイメージを作成してキャッシュ
            Bitmap baseImageToCache = null;
            if (mBaseImageCache != null) {
                // The copy is a new dst-sized bitmap, so the cache entry shares no pixels with
                // tile.
                baseImageToCache = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(baseImageToCache);
                Paint paint = new Paint();
                canvas.drawBitmap(tile, 0, 0, paint);

                putBaseImageToCache(key, baseImageToCache);
            }

            // 必要ならサムネイルを作ってキャッシュ
            if (mThumbnailCache != null) {
                // An existing thumbnail is kept; otherwise one is derived from the freshly drawn
                // tile instead of decoding again.
                if (getThumbnailFromCache(key) == null) {
                    Bitmap thumb = null;
                    if (baseImageToCache == null) {
                        // With no base copy, the dst region of tile is scaled into a new bitmap
                        // bounded by THUMB_MAX_SIZE on both sides.
                        Rect thumbDst = Calculator.fitWithin(dst.width(), dst.height(), THUMB_MAX_SIZE, THUMB_MAX_SIZE);
                        thumb = Bitmap.createBitmap(thumbDst.width(), thumbDst.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(thumb);
                        Paint paint = new Paint();
                        canvas.drawBitmap(tile, dst, thumbDst, paint);
                    } else {
                        // With a base copy, tiles wider than THUMB_MAX_SIZE are scaled down with
                        // filtering; narrower ones reuse the same bitmap, so both caches then hold
                        // one object.
                        if (tile.getWidth() > THUMB_MAX_SIZE) {
                            Rect thumbDst = Calculator.fitWithin(baseImageToCache.getWidth(), baseImageToCache.getHeight(), THUMB_MAX_SIZE, THUMB_MAX_SIZE);
                            thumb = Bitmap.createScaledBitmap(baseImageToCache, thumbDst.width(), thumbDst.height(), true);
                        } else {
                            thumb = baseImageToCache;
                        }
                    }
                    putThumbnailToCache(key, thumb);
                }
            }
        }
    };

    @Nullable
    private Size getSize(@NonNull String key, @Nullable CancelChecker cancelChecker) throws GetSizeError {
        // A cached size is returned without consulting cancelChecker.
        Size size = mSizeCache.get(key);
        if (size != null) {
            return size;
        }

        try {
            size = onGetSize(key, cancelChecker);
        } catch (Throwable e) {
            // Any Throwable from onGetSize, runtime exceptions included, is converted by
            // GetSizeError.toGetSizeError.
            GetSizeError error = GetSizeError.toGetSizeError(key, e);
            throw error;
        }

        // A null size is not stored, so the next request for that key asks the subclass again.
        if (size != null) {
            mSizeCache.put(key, size);
        }

        return size;
    }

    /**
     * These helpers do nothing when their cache is disabled, and the getters then return null.
     */
    private void putBaseImageToCache(@NonNull String key, @NonNull Bitmap baseImage) {
        if (mBaseImageCache != null) {
            mBaseImageCache.put(key, baseImage);
        }
    }

    @Nullable
    private Bitmap getBaseImageFromCache(@NonNull String key) {
        if (mBaseImageCache != null) {
            return mBaseImageCache.get(key);
        }
        return null;
    }

    private void putThumbnailToCache(@NonNull String key, @NonNull Bitmap thumbnail) {
        if (mThumbnailCache != null) {
            mThumbnailCache.put(key, thumbnail);
        }
    }

    @Nullable
    private Bitmap getThumbnailFromCache(@NonNull String key) {
        if (mThumbnailCache != null) {
            return mThumbnailCache.get(key);
        }
        return null;
    }

    ///////////////////////////////////////
    // サブクラスでオーバーライドするメソッド
    ///////////////////////////////////////

    /**
     * Bitmap作成のPreferredConfigが{@link Bitmap.Config#RGB_565}に対応しているかどうかを返します。
     * デフォルトはfalseを返します。
     * @return RGB_565を使うならtrue、使わないならfalseを返します。
     */
    public boolean rgb565Supported() {
        // Returning true lets load use RGB_565 when the caller prefers it; thumbnails and cached
        // tile images stay ARGB_8888.
        return false;
    }

    /**
     * 指定したkeyに対応する画像を読み込み、tileに描画します。
     * @param key 画像を一意に特定するキー
     * @param src 画像上の描画元の領域
     * @param dst tile上の描画先の領域
     * @param tile 描画先のビットマップ
     * @param cancelChecker キャンセル判定
     * @throws LoadError 読み込み失敗
     */
    protected abstract void onDrawTile(@NonNull String key, @NonNull Rect src, @NonNull Rect dst, @NonNull Bitmap tile, @Nullable CancelChecker cancelChecker) throws LoadError;

    /**
     * 指定のキーに対応する画像の{@link Size}を返します。画像の読み込みに失敗した場合にはエラーをスローして下さい。
     * @param key 画像を一意に特定するキー
     * @param cancelChecker キャンセル判定
     * @return 指定のキーに対応する画像のサイズを表す{@link Size}
     * @throws LoadError 読み込み失敗
     */
    @Nullable
    protected abstract Size onGetSize(@NonNull String key, @Nullable CancelChecker cancelChecker) throws LoadError;
}
