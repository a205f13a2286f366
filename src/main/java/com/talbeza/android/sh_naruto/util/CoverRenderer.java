package com.talbeza.android.sh_naruto.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

/**
 * Draws covers, custom images and previews of online items from the files under tmp/. A missing
 * file is requested from the task manager's cover loader; when it arrives the observers are
 * notified with the content id, and they ask the item for the bitmap again.
 */
public class CoverRenderer extends MGOnlineContentsListItem.CoverBitmapRendere {

    /** Tells the observers that the content last given to applyCoverPath has a new image. */
    public interface UpdateCallback {
        void notifyUpdate();
    }

    private final Context context;
    private final MGFileManager fileManager;
    private final MGTaskManager taskManager;
    private final MGDatabaseManager databaseManager;
    /** Prefix of the custom image and preview names; null when the names are whole URLs. */
    private String coverUrl = null;
    private String updatedContentId = null;

    final UpdateCallback updateCallback = new UpdateCallback() {
        @Override
        public void notifyUpdate() {
            // Not under this renderer's lock: an observer may take its adapter's lock, whose holder may be
            // deleting an observer here (Observable calls the observers outside its own lock).
            setChanged();
            notifyObservers(updatedContentId);
        }
    };

    public CoverRenderer(Context context, MGFileManager fileManager, MGTaskManager taskManager,
            MGDatabaseManager databaseManager) {
        this.context = context;
        this.fileManager = fileManager;
        this.taskManager = taskManager;
        this.databaseManager = databaseManager;
    }

    /** Records the content whose image has just been stored, for the next notifyUpdate. */
    final void applyCoverPath(String contentId) {
        updatedContentId = contentId;
    }

    @Override
    public void setCoverUrl(String url) {
        coverUrl = url;
    }

    private String imageUrl(String name) {
        return coverUrl == null || name == null ? name : coverUrl + name;
    }

    private static long imageDate(MGOnlineContentsListItem item) {
        if (item.imageInfo != null && item.imageInfo.imageDate != null) {
            return item.imageInfo.imageDate.getTime();
        }
        return item.getLastUpdated() != null ? item.getLastUpdated().getTime() : 0L;
    }

    private void enqueue(String url, String contentId, CoverUtils.CoverType type, long date,
            MGTaskManager.GetCoverImageListener listener) {
        // Under the task manager's lock a finished loader has cleared its field, so a new one is
        // started whenever none is running.
        synchronized (taskManager.lock) {
            MGTaskManager.CoverImageLoader loader = taskManager.coverImageLoader;
            boolean start = loader == null;
            if (start) {
                loader = taskManager.new CoverImageLoader();
                taskManager.coverImageLoader = loader;
            }
            loader.enqueueRequest(url, contentId, type, date, listener);
            if (start) {
                loader.start();
            }
        }
    }

    /**
     * The cover from tmp/<contentId>. When the file is missing, a download is requested once (the
     * item's registered flag marks it) and false is returned until it arrives.
     */
    @Override
    public boolean loadCoverCached(MGOnlineContentsListItem.BitmapInfo bitmapInfo, boolean allowIncache) {
        final MGOnlineContentsListItem item = bitmapInfo.item;
        Bitmap bitmap = CoverUtils.loadTmpImage(item.getContentsId());
        if (bitmap != null) {
            bitmapInfo.bitmap = bitmap;
            return true;
        }
        if (!item.isRegistered() && item.getCoverUrl() != null) {
            item.setRegistered(true);
            // Stamped with the item's cover timestamp (its fileSize), which CoverUtils.isStale compares.
            enqueue(item.getCoverUrl(), item.getContentsId(), CoverUtils.CoverType.COVER, item.fileSize,
                    new MGTaskManager.GetCoverImageListener() {
                @Override
                public final void onCoverImageLoaded(String contentId, String errorCode) {
                    // Only errorCode "000" counts as success; null or any other code sets the placeholder
                    // flag. The steps below run in both cases.
                    if (errorCode == null || !errorCode.equals("000")) {
                        // 表紙ファイル取得に失敗
                        item.setPlaceholderShown(true);
                    }
                    item.setRegistered(false);
                    applyCoverPath(contentId);
                    updateCallback.notifyUpdate();
                }
            });
        }
        return false;
    }

    /** The first custom image, from tmp/custom_image1/<contentId>, requested like the cover. */
    @Override
    public boolean loadCover(MGOnlineContentsListItem.BitmapInfo bitmapInfo) {
        final MGOnlineContentsListItem item = bitmapInfo.item;
        Bitmap bitmap = CoverUtils.loadCustomImage1(item.getContentsId(), true);
        if (bitmap != null) {
            bitmapInfo.bitmap = bitmap;
            return true;
        }
        if (item.imageInfo != null && !item.getImageFlag()) {
            item.setImageFlag(true);
            enqueue(imageUrl(item.imageInfo.coverName), item.getContentsId(), CoverUtils.CoverType.CUSTOM_IMAGE1,
                    imageDate(item), new MGTaskManager.GetCoverImageListener() {
                @Override
                public final void onCoverImageLoaded(String contentId, String errorCode) {
                    // Same success rule as the cover: only "000" counts. On failure setCoverCached(true)
                    // is called, then the image flag is cleared and the update sent regardless.
                    if (errorCode == null || !errorCode.equals("000")) {
                        item.setCoverCached(true);
                    }
                    item.setImageFlag(false);
                    applyCoverPath(contentId);
                    updateCallback.notifyUpdate();
                }
            });
        }
        return false;
    }

    /** The preview (second custom image), from tmp/custom_image2/<contentId>. */
    @Override
    public boolean loadPreview(MGOnlineContentsListItem.BitmapInfo bitmapInfo) {
        final MGOnlineContentsListItem item = bitmapInfo.item;
        Bitmap bitmap = CoverUtils.loadCustomImage2(item.getContentsId(), true);
        if (bitmap != null) {
            bitmapInfo.bitmap = bitmap;
            return true;
        }
        String url = item.imageInfo != null && item.imageInfo.previewName != null
                ? imageUrl(item.imageInfo.previewName) : item.getPreviewUrl();
        if (url != null) {
            item.setSecondaryImageFlag(true);
            enqueue(url, item.getContentsId(), CoverUtils.CoverType.CUSTOM_IMAGE2, imageDate(item),
                    new MGTaskManager.GetCoverImageListener() {
                @Override
                public final void onCoverImageLoaded(String contentId, String errorCode) {
                    // Only "000" counts as success; otherwise setPreviewCached(true) is called.
                    // The secondary image flag, the content id and the update notice always follow.
                    if (errorCode == null || !errorCode.equals("000")) {
                        item.setPreviewCached(true);
                    }
                    item.setSecondaryImageFlag(false);
                    applyCoverPath(contentId);
                    updateCallback.notifyUpdate();
                }
            });
        }
        return false;
    }
}
