/*
 * Loads, caches and deletes cover and custom images for content items. loadBitmapAsync runs on a
 * single background worker and reports through OnLoadBitmapListener. If the item cannot supply a
 * bitmap yet, it waits for the item's cover renderer to announce that content id. Files under tmp
 * are decoded in two passes, first for size and then scaled, and a file that fails to decode is
 * deleted. A lock-guarded cache of per-content timestamps feeds the stale check used by
 * deleteStaleCovers, and the updateStamp methods write through to it and to the database.
 */
package com.talbeza.android.sh_naruto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * カバー画像のロード・削除などを行う
 */
public class CoverUtils {

    /**
     * Chooses the item getter loadBitmapAsync polls: COVER uses getBitmap, CUSTOM_IMAGE1 uses
     * getCoverBitmap, and anything else (CUSTOM_IMAGE2) uses getPreviewBitmap.
     */
    public enum CoverType {
        COVER, CUSTOM_IMAGE1, CUSTOM_IMAGE2
    }

    /**
     * Sets the target edge in getSampleRate: NORMAL aims at 180 px and LARGE at 300 px.
     */
    public enum ScaleType {
        NORMAL, LARGE
    }

    /**
     * self_loadingcover から読み込んだカバー画像
     */
    private static WeakReference<Bitmap> coverBitmapRef;
    /**
     * recommend_loading_cover から読み込んだカバー画像
     */
    private static WeakReference<Bitmap> recommendCoverBitmapRef;
    /**
     * ロード中画像
     */
    private static Drawable cachedDrawable = null;

    /**
     * ロードできなかったことを表すダミーのBitmap
     */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * For each loadBitmapAsync request, at most one of these is called, guarded by an
     * AtomicBoolean. It may run on the worker thread, or on whichever thread notifies the cover
     * renderer.
     */
    public interface OnLoadBitmapListener {
        public void onBitmapLoaded(String contentId, Bitmap bitmap);
        public void onLoadFailed(String contentId);
    }

    /**
     * Receives, on the main thread after the AsyncTask finishes, the ids whose tmp folders
     * deleteStaleCovers removed.
     */
    public interface DeleteCoverListener {
        public void onCoversDeleted(ArrayList<String> deletedContentIds);
    }

    /**
     * The queue is unbounded, so ThreadPoolExecutor never creates threads beyond the single core
     * thread, and submitted loads run one at a time in order. The maximum of 50 and the zero
     * keep-alive therefore never take effect.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 50, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                }
            });

    /**
     * 非同期でカバー画像読み込み（まだ読み込めない場合は、読み込めるようになるまで待つ）
     * @param item MGOnlineContentsListItemインスタンス
     * @param type カバーの種類
     * @param listener ロード完了通知
     */
    public static void loadBitmapAsync(final MGOnlineContentsListItem item, final CoverType type, final OnLoadBitmapListener listener) {
        // A null item is only logged, and the listener is never called for it.
        if (item == null) {
            Log.e("PUBLIS", "CoverUtilts:::loadBitmapAsync some parameters are null");
            return;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Shared by the immediate check and the observer, so whichever sees a non-null
                    // bitmap first wins and the listener fires exactly once.
                    final AtomicBoolean notified = new AtomicBoolean(false);
                    if (type == CoverType.COVER) {
                        final Observer observer = new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                // The renderer's notification payload is a content id, and updates
                                // for other items are ignored.
                                final String updateContentId = (String) data;
                                if (!item.getContentsId().equals(updateContentId)) {
                                    return;
                                }
                                Bitmap bitmap = item.getBitmap(false, false);
                                // A null bitmap means the item is still loading, so the observer
                                // stays registered until a later notification.
                                if (bitmap != null && notified.compareAndSet(false, true)) {
                                    item.getCoverRenderer().deleteObserver(this);
                                    // placeholderBitmap is compared by identity: the shared
                                    // placeholder instance means loading failed, and anything else
                                    // is a real image.
                                    if (bitmap != placeholderBitmap) {
                                        listener.onBitmapLoaded(updateContentId, bitmap);
                                    } else {
                                        listener.onLoadFailed(updateContentId);
                                    }
                                }
                            }
                        };
                        // The observer is registered before the check below, so a notification
                        // fired in between is not lost. The immediate check handles an image that
                        // is already available.
                        item.getCoverRenderer().addObserver(observer);
                        item.setPlaceholderShown(false);
                        Bitmap bitmap = item.getBitmap(false, false);
                        if (bitmap != null && notified.compareAndSet(false, true)) {
                            // The result came from the direct call, so the observer that was never
                            // triggered is removed here.
                            item.getCoverRenderer().deleteObserver(observer);
                            if (bitmap != placeholderBitmap) {
                                listener.onBitmapLoaded(item.getContentsId(), bitmap);
                            } else {
                                listener.onLoadFailed(item.getContentsId());
                            }
                        }
                    } else if (type == CoverType.CUSTOM_IMAGE1) {
                        final Observer observer = new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                final String updateContentId = (String) data;
                                if (!item.getContentsId().equals(updateContentId)) {
                                    return;
                                }
                                Bitmap bitmap = item.getCoverBitmap();
                                if (bitmap != null && notified.compareAndSet(false, true)) {
                                    item.getCoverRenderer().deleteObserver(this);
                                    if (bitmap != placeholderBitmap) {
                                        listener.onBitmapLoaded(updateContentId, bitmap);
                                    } else {
                                        listener.onLoadFailed(updateContentId);
                                    }
                                }
                            }
                        };
                        item.getCoverRenderer().addObserver(observer);
                        item.setCoverCached(false);
                        Bitmap bitmap = item.getCoverBitmap();
                        if (bitmap != null && notified.compareAndSet(false, true)) {
                            item.getCoverRenderer().deleteObserver(observer);
                            if (bitmap != placeholderBitmap) {
                                listener.onBitmapLoaded(item.getContentsId(), bitmap);
                            } else {
                                listener.onLoadFailed(item.getContentsId());
                            }
                        }
                    } else {
                        final Observer observer = new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                final String updateContentId = (String) data;
                                if (!item.getContentsId().equals(updateContentId)) {
                                    return;
                                }
                                Bitmap bitmap = item.getPreviewBitmap();
                                if (bitmap != null && notified.compareAndSet(false, true)) {
                                    item.getCoverRenderer().deleteObserver(this);
                                    if (bitmap != placeholderBitmap) {
                                        listener.onBitmapLoaded(updateContentId, bitmap);
                                    } else {
                                        listener.onLoadFailed(updateContentId);
                                    }
                                }
                            }
                        };
                        item.getCoverRenderer().addObserver(observer);
                        item.setPreviewCached(false);
                        Bitmap bitmap = item.getPreviewBitmap();
                        if (bitmap != null && notified.compareAndSet(false, true)) {
                            item.getCoverRenderer().deleteObserver(observer);
                            if (bitmap != placeholderBitmap) {
                                listener.onBitmapLoaded(item.getContentsId(), bitmap);
                            } else {
                                listener.onLoadFailed(item.getContentsId());
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            // If the pool refuses the task, failure is reported synchronously on the caller's
            // thread.
            listener.onLoadFailed(item.contentId);
        }
    }

    /**
     * カスタム画像1(tmp/custom_image1/<contentId>)のロード
     * @param isHiRes 縮小して読み込む場合true。
     * @return ロードされたBitmap、またはローカルに画像が存在しないとき-null
     */
    static Bitmap loadCustomImage1(String contentId, boolean isHiRes) {
        // Despite its name, isHiRes = true turns on downscaling to about 180 px. false decodes at
        // full size.
        return loadTmpImage(contentId, "tmp/custom_image1", isHiRes, ScaleType.NORMAL);
    }

    /**
     * カスタム画像2(tmp/custom_image2/<contentId>)のロード
     * @param isHiRes 縮小して読み込む場合true。
     * @return ロードされたBitmap、またはローカルに画像が存在しないとき-null
     */
    public static Bitmap loadCustomImage2(String contentId, boolean isHiRes) {
        return loadTmpImage(contentId, "tmp/custom_image2", isHiRes, ScaleType.NORMAL);
    }

    /**
     * tmp/fileNameファイルからBitmapをロードする
     * @param fileName 読み込むファイル名
     * @return ロードされたBitmap、またはtmpに該当のファイルが存在しないとき-null
     */
    public static Bitmap loadTmpImage(String fileName) {
        // Always downscales toward the 180 px NORMAL target.
        return loadTmpImage(fileName, "tmp", true, ScaleType.NORMAL);
    }

    /**
     * tmp/fileNameファイルからBitmapを大きめのサイズでロードする
     * @param fileName 読み込むファイル名
     * @return　ロードされたBitmap、またはtmpに該当のファイルが存在しないとき-null
     */
    public static Bitmap loadLargeTmpImage(String fileName) {
        // Same as loadTmpImage(String), but targets 300 px, so the result keeps more detail.
        return loadTmpImage(fileName, "tmp", true, ScaleType.LARGE);
    }

    /**
     * ScaleTypeと画像サイズを見て、
     * ファイルからbitmapを読み込むときのBitmapFactory.Options.inSampleSizeの値を設定する
     * @param scale 拡大縮小する場合true
     * @return inSampleSizeの値
     */
    static private int getSampleRate(boolean scale, int originalHeight, int originalWidth, ScaleType scaleType) {
        // Returns a power of two for BitmapFactory.Options.inSampleSize, and 1 means no
        // subsampling.
        int ret = 1;
        if (scale) {
            int baseSize = 180;
            if (scaleType == ScaleType.LARGE) {
                baseSize = 300;
            }

            // Images already within the target box on both sides are never subsampled.
            if (originalHeight <= baseSize && originalWidth <= baseSize) {
                return ret;
            }

            double rate = (double) baseSize / Math.max(originalHeight, originalWidth);
            // The exponent is log base 0.5 of rate, rounded to the nearest integer. For example, a
            // 1000x720 image with a 180 target gives rate 0.18 and exponent round(2.47) = 2, so
            // the sample size is 4 and the decode is 250x180. A 1200 px edge with the 300 target
            // gives rate 0.25 and a sample size of 4.
            ret = (int) Math.pow(2, (int) Math.round(Math.log(rate) / Math.log(0.5)));
        }

        return ret;
    }

    /**
     * filePath/fileNameファイルからBitmapをロードする
     * @param fileName 読み込むファイル名
     * @param isHiRes 縮小して読み込む場合true。
     * @return ロードされたBitmap、または該当のファイルが存在しないとき-null
     */
    static private Bitmap loadTmpImage(String fileName, String filePath, boolean isHiRes, ScaleType scaleType) {

        // The final relative path is filePath/fileName, for example tmp/custom_image1/<id>.
        filePath += File.separatorChar + fileName;
        //ファイル存在チェック
        if (!MGFileManager.existsFile(filePath)) {
            return null;
        }

        // Resolves the relative path to an absolute path on storage for FileInputStream.
        String fullPath = MGFileManager.getFilePathWithLookup(filePath, false);
        //Bitmapのoutwidth, outheightを取得
        BitmapFactory.Options validateOptions = new BitmapFactory.Options();
        // First pass: only outWidth and outHeight are filled in and no pixels are allocated, so
        // the size is known before choosing inSampleSize.
        validateOptions.inJustDecodeBounds = true;
        validateOptions.inScaled = false;
        FileInputStream fis = null;

        try {
            // outwidth,outheight取得
            fis = new FileInputStream(fullPath);
            BitmapFactory.decodeStream(fis, null, validateOptions);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //出力サイズ設定
        int sampleSize = getSampleRate(isHiRes, validateOptions.outHeight, validateOptions.outWidth, scaleType);
        try {
            Bitmap bitmap;
            // A new stream is opened because the bounds pass consumed and closed the first one.
            fis = new FileInputStream(fullPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (isHiRes) {
                options.inSampleSize = sampleSize;
            } else {
                options.inSampleSize = 1;
            }
            options.inScaled = false;
            // RGB_565 uses 2 bytes per pixel instead of 4, and drops alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(fis, null, options);
             // A null result means the file is undecodable. It is deleted so later calls return
             // null at the existence check instead of retrying the decode.
             if (bitmap == null){
                 //ロードできなかった画像ファイルは削除しておく
                 MGFileManager.deleteRecursively(filePath);
             }
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * tmp/contentId が存在するかチェック
     * @return 存在する場合 true
     */
    public static boolean isTmpFileExisting(String contentId) {
        return MGFileManager.existsFile("tmp" + File.separatorChar + contentId);
    }

    /**
     * Loaded lazily by loadTimeStamps and mutated in place by the updateStamp methods. Every read
     * and write goes through the lock below, and volatile only covers publication of the
     * reference.
     */
    private static volatile HashMap<String, MGDatabaseManager.TimeStamps> timeStampsCache;
    private static final Object lock = new Object();

    /**
     * カバーのタイムスタンプ情報をDBから読み込み、キャッシュする
     * メインスレッドではないスレッドから呼び出すこと
     * @return キーがコンテンツID、値がタイムスタンプ情報からなる変更不可のMap
     */
    public static Map<String, MGDatabaseManager.TimeStamps> loadTimeStamps(MGDatabaseManager databaseManager) {
        synchronized (lock) {
            if (timeStampsCache == null) {
                HashMap<String, MGDatabaseManager.TimeStamps> stamps = new HashMap<String, MGDatabaseManager.TimeStamps>();
                databaseManager.loadCoverTimestamps(stamps);
                timeStampsCache = stamps;
            }
            // The unmodifiable wrapper is a live view of the same HashMap, so later updateStamp
            // writes show through it. That is why isStale reads it under the lock.
            return Collections.unmodifiableMap(timeStampsCache);
        }
    }

    /**
     * Returns true when the item's fileSize differs from the stored coverTimestamp. A missing
     * entry counts as 0, so any item with a nonzero size and no entry is stale. An unknown item,
     * or one with fileSize 0, is never stale.
     */
    public static boolean isStale(String contentId, Map<String, MGDatabaseManager.TimeStamps> stamps) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item == null) {
            return false;
        }
        long fileSize = item.fileSize;
        if (fileSize == 0) {
            return false;
        }
        MGDatabaseManager.TimeStamps stamp;
        synchronized (lock) {
            stamp = stamps.get(contentId);
        }
        long coverTime;
        if (stamp == null) {
            coverTime = 0;
        } else {
            coverTime = stamp.coverTimestamp;
        }
        return fileSize != coverTime;
    }

    /**
     * キャッシュ上のカバーステータスAタイムスタンプを最新のものに更新する
     */
    public static void updateStampA(String contentId, long timestamp, MGDatabaseManager databaseManager) {
        // A zero timestamp is ignored entirely, so neither the cache nor the database is touched.
        if (timestamp == 0) {
            return;
        }
        synchronized (lock){
            // Before loadTimeStamps has run there is no cache, and only the database is written.
            // The first later load reads it back from there.
            if (timeStampsCache != null) {
                MGDatabaseManager.TimeStamps stamp = timeStampsCache.get(contentId);
                long tim2 = 0;
                long tim3 = 0;
                if (stamp != null) {
                    tim2 = stamp.customImageTimestamp;
                    tim3 = stamp.customImage2Timestamp;
                }

                // TimeStamps is rebuilt with the other two fields carried over, and missing ones
                // become 0.
                timeStampsCache.put(contentId, new MGDatabaseManager.TimeStamps(timestamp, tim2, tim3));
            }

            databaseManager.saveCoverTimestamp(contentId, timestamp);
        }
    }
    /**
     * キャッシュ上のカバーステータスBタイムスタンプを最新のものに更新する
     */
    public static void updateStampB(String contentId, long timestamp, MGDatabaseManager databaseManager) {
        if (timestamp == 0) {
            return;
        }
        synchronized (lock){
            if (timeStampsCache != null) {
                MGDatabaseManager.TimeStamps stamp = timeStampsCache.get(contentId);
                long tim1 = 0;
                long tim3 = 0;
                if (stamp != null) {
                    tim1 = stamp.coverTimestamp;
                    tim3 = stamp.customImage2Timestamp;
                }

                // Same pattern as updateStampA, but only the custom image timestamp (second field)
                // changes.
                timeStampsCache.put(contentId, new MGDatabaseManager.TimeStamps(tim1, timestamp, tim3));
            }

            databaseManager.saveCustomImageTimestamp(contentId, timestamp);
        }
    }
    /**
     * キャッシュ上のカバーステータスCタイムスタンプを最新のものに更新する
     */
    public static void updateStampC(String contentId, long timestamp, MGDatabaseManager databaseManager) {
        if (timestamp == 0) {
            return;
        }
        synchronized (lock){
            if (timeStampsCache != null) {
                MGDatabaseManager.TimeStamps stamp = timeStampsCache.get(contentId);
                long tim1 = 0;
                long tim2 = 0;
                if (stamp != null) {
                    tim1 = stamp.coverTimestamp;
                    tim2 = stamp.customImageTimestamp;
                }

                // Same pattern, but only the custom image 2 timestamp (third field) changes.
                timeStampsCache.put(contentId, new MGDatabaseManager.TimeStamps(tim1, tim2, timestamp));
            }

            databaseManager.saveCustomImage2Timestamp(contentId, timestamp);
        }
    }
    /**
     * タイムスタンプが古くなったカバーファイルを削除する
     */
    public static AsyncTask<Void, Void, Void> deleteStaleCovers(final ArrayList<String> contentIds, final MGDatabaseManager databaseManager, final DeleteCoverListener listener) {
        // Filled on the background thread and handed to the listener in onPostExecute, after
        // doInBackground has finished.
        final ArrayList<String> deletedContentIds = new ArrayList<String>();

        final AsyncTask<Void, Void, Void> deleteCoverTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Lowered priority keeps the deletion work behind UI and loading threads.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                Map<String, MGDatabaseManager.TimeStamps> timeStamps = loadTimeStamps(databaseManager);
                for (String contentId : contentIds) {
                    // When cancelled, the loop stops early, and AsyncTask calls onCancelled
                    // instead of onPostExecute, so the listener is not notified.
                    if (isCancelled()) {
                        break;
                    }
                    if (isStale(contentId, timeStamps)) {
                        deletedContentIds.add(contentId);
                        // Removes the item's whole tmp/<contentId> folder. The custom image
                        // subfolders under tmp are separate paths and are not touched.
                        MGFileManager.deleteRecursively("tmp" + File.separatorChar + contentId);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (listener != null) {
                    listener.onCoversDeleted(deletedContentIds);
                }
            }
        };
        // The task starts immediately, and it is returned so the caller can cancel it.
        deleteCoverTask.execute();
        return deleteCoverTask;
    }

    /**
     * 画像を読み込む
     * @param context	コンテクスト
     * @param resId		画像のリソースID
     * @return 読み込んだビットマップ
     */
    private static Bitmap decodeResource(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled = false skips density scaling, so the bitmap keeps the resource's pixel size.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * ロード中のカバーを取得する
     * @return ビットマップ
     */
    public static Bitmap getSelfLoadingCover(Context context) {
        // The bitmap is held only weakly, so it is decoded again after garbage collection or after
        // a caller recycles it.
        if (coverBitmapRef == null || coverBitmapRef.get() == null || coverBitmapRef.get().isRecycled()) {
            coverBitmapRef = new WeakReference<Bitmap>(decodeResource(context, R.drawable.self_loadingcover));
        }
        return coverBitmapRef.get();
    }

    /**
     * おすすめ用のロード中のカバーを取得する
     * @return ビットマップ
     */
    public static Bitmap getRecommendLoadingCover(Context context) {
        if (recommendCoverBitmapRef == null || recommendCoverBitmapRef.get() == null || recommendCoverBitmapRef.get().isRecycled()) {
            recommendCoverBitmapRef = new WeakReference<Bitmap>(decodeResource(context, R.drawable.recommend_loading_cover));
        }
        return recommendCoverBitmapRef.get();
    }

    /**
     *  ロード中画像のDrawableリソースを取得する
     */
    @SuppressWarnings("deprecation")
    public static Drawable getSelfLoadingDrawable(Context context) {
        // Unlike the bitmaps, this is a strong reference, created once from the first context and
        // then reused.
        if (cachedDrawable == null) {
            cachedDrawable = context.getResources().getDrawable(R.drawable.self_loadingcover);
        }
        return cachedDrawable;
    }

    /**
     * pxの値をdpに変換する
     * @return dpの値
     */
    public static float pxToDp(float pxValue, Context context) {
        if (context == null) {
            return 0;
        }
        // densityDpi / 160 is the dp scale. For example, at 480 dpi the density is 3.0, so 90 px
        // becomes 30 dp.
        float density = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
        return (pxValue / density);
    }
}
