/*
 * Holds one download request and, for a file-list request, chooses which file to fetch next. The
 * single-file constructor sets mode 1 with one fixed name and size. The list constructor sets mode
 * 2 with a compressed, serialized list of file items, which getFileItems unpacks on demand. In
 * mode 2, calcAndSetDownloadFile picks an index that is not yet recorded and copies that item's
 * name and size into fileName and fileSize. markCurrentDownloaded records the index, and
 * setReverseDownload and setTargetFileName move where the next search starts, all under the
 * object's monitor.
 */
package com.talbeza.android.sh_naruto.common;

import android.util.Log;

import com.talbeza.android.util.CompressUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;

class JarRequestParam {
    final String contentsId;
    final String downloadKey;
    final String contentsType;
    final int pageCount;
    final int mode; // 1=単一ファイル, 2=ファイル一覧
    final String url;
    final boolean free;
    final boolean checkOnly;
    final int startIndex;
    /**
     * In mode 2 calcAndSetDownloadFile overwrites these two with the chosen item's values, so they
     * describe the current file rather than the whole request.
     */
    volatile String fileName;
    volatile long fileSize;
    volatile boolean loaded;
    int retryCount = 0;
    volatile int pendingCount = 0;
    volatile boolean cancelled = false;
    volatile boolean enabled = true;
    volatile boolean paused = false;
    volatile boolean cacheEnabled = false;
    /**
     * Filled only while cacheEnabled is true; otherwise each getFileItems call unpacks
     * compressedData again.
     */
    private ArrayList<MGContentsManager.MGDLFileItem> fileItems;
    // 圧縮されたファイル一覧のバイトデータ
    private final byte[] compressedData;

    final int fileCount;
    private final ArrayList<Integer> downloadedIndices; // mode 2の場合にのみ使用
    final int maxCount;
    /**
     * Search direction; only setReverseDownload changes it, and nothing here sets it back to
     * false.
     */
    private boolean reverse = false;
    private int currentIndex = -1;
    private int downloadCount = -1; // ダウンロード完了数
    /**
     * Index the next search steps away from: -1 makes a forward search start at 0, and fileCount
     * makes a reverse search start at the last file.
     */
    private int lastIndex = -1; // ファイル選択用
    private String targetFileName = null; // ファイル選択にて使用する

    JarRequestParam(String contentsId, String contentsUrl,
                           long contentsSize, String downloadKey, String contentsType,
                           int pageCount, boolean isFree, boolean isLoaded, int count, boolean checkOnly) {
        this.contentsId = contentsId;
        this.fileName = contentsUrl;
        this.fileSize = contentsSize;
        this.downloadKey = downloadKey;
        this.contentsType = contentsType;
        this.pageCount = pageCount;
        // In mode 1 the selection and marking methods return early, which matters because
        // downloadedIndices stays null here.
        this.mode = 1;
        this.url = null;
        this.free = isFree;
        this.checkOnly = checkOnly;
        this.loaded = isLoaded;
        this.maxCount = count;
        this.startIndex = 0;
        this.currentIndex = 0;
        this.downloadedIndices = null;
        this.compressedData = null;
        this.fileCount = 0;
    }

    JarRequestParam(String contentsId, byte[] jarData,
                           int count, String downloadKey, String contentsType, int pageCount,
                           boolean isFree, boolean isLoaded, int startIndex, int maxCount, boolean checkOnly) {
        this.contentsId = contentsId;
        this.compressedData = jarData;
        this.fileCount = count;
        this.downloadKey = downloadKey;
        this.contentsType = contentsType;
        this.pageCount = pageCount;
        this.mode = 2;
        this.url = null;
        this.free = isFree;
        this.checkOnly = checkOnly;
        this.loaded = isLoaded;
        this.startIndex = startIndex;
        this.maxCount = maxCount;
        // Stays -1 until calcAndSetDownloadFile picks the first index.
        this.currentIndex = -1;
        this.downloadedIndices = new ArrayList<>();
    }

    final boolean isEmpty() {
        return fileCount == 0;
    }

    @SuppressWarnings("unchecked")
    private synchronized ArrayList<MGContentsManager.MGDLFileItem> getFileItems() {
        // Returns the cached list, or null when there is no compressed data, or a freshly
        // deserialized list; a failed read prints the stack trace and yields an empty list rather
        // than null.
        if (fileItems != null)
            return fileItems;
        else if (compressedData == null)
            return null;
        byte[] unpacked = CompressUtils.decompress(compressedData);
        ByteArrayInputStream bis = new ByteArrayInputStream(unpacked);
        // メモリ節約の為、キャッシュ有効時だけメモリーキャッシュ
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bis);
            ArrayList<MGContentsManager.MGDLFileItem> items = (ArrayList<MGContentsManager.MGDLFileItem>) ois.readObject();
            if (cacheEnabled) {
                fileItems = items;
            }
            return items;
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new ArrayList<>();
    }

    final synchronized void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        // Dropping the cached list when caching is turned off means the next read unpacks the data
        // again.
        if (!cacheEnabled)
            fileItems = null;
    }

    final synchronized void setTargetFileName(String targetName) {
        targetFileName = targetName;
    }

    private boolean isDownloaded(int index) {
        return downloadedIndices.contains(index);
    }

    final synchronized void calcAndSetDownloadFile() {
        if (1 == mode)
            return;
        // The target name is used once: if it is found, the search restarts at that file; if not,
        // the current position is kept; either way it is cleared.
        String fileName = this.targetFileName;
        if (fileName != null) {
            int foundIndex = -1;
            // Every item is compared, so with duplicate names the last matching index wins; with
            // caching off each getFileItems call here unpacks the full list again.
            for (int i = 0; i < fileCount; i++) {
                if (this.getFileItems().get(i).fileName.equals(fileName)) {
                    foundIndex = i;
                }
            }
            if (foundIndex != -1) {
                // targetFileNameと一致するindexが見つかった場合はlastIndexをセットする
                // 順方向の場合は直前、逆方向の場合は直後をセットし、targetFileNameからダウンロードさせる
                lastIndex = (reverse ? foundIndex+1 : foundIndex-1);
            }
            targetFileName = null;
        }
        // Example, forward with fileCount 5: a target found at index 3 sets lastIndex 2, so
        // baseIndex is 3 and the search starts at the target; in reverse, lastIndex 4 gives
        // baseIndex 3.
        int baseIndex = lastIndex + (reverse ? -1 : 1);
        int nextIndex;
        if (!reverse) {
            nextIndex = findNextUndownloaded(baseIndex);
        } else {
            nextIndex = findPrevUndownloaded(baseIndex);
        }

        // When nothing remains in the search direction, the other side of the start is searched.
        // Example, forward with fileCount 5, indices 3 and 4 recorded and lastIndex 4: baseIndex 5
        // finds nothing, then the backward search from 4 returns 2.
        if (nextIndex == -1) {
            if (!reverse) {
                nextIndex = findPrevUndownloaded(baseIndex - 1);
            } else {
                nextIndex = findNextUndownloaded(baseIndex + 1);
            }
        }
        if (nextIndex != -1) {
            currentIndex = nextIndex;
            MGContentsManager.MGDLFileItem item = this.getFileItems().get(currentIndex);
            this.fileName = item.fileName;
            this.fileSize = item.fileSize;
        } else {
            // Reached when every index from 0 to fileCount - 1 is recorded, including when
            // fileCount is 0.
            throw new IllegalStateException("MGDownloadService$JarRequestParam$calcAndSetDownloadFile() error");
        }
    }

    private int findNextUndownloaded(int fromIndex) {
        for (int i = fromIndex; i < fileCount; i++) {
            if (!isDownloaded(i))
                return i;
        }
        return -1;
    }

    private int findPrevUndownloaded(int fromIndex) {
        for (int i = fromIndex; i >= 0; i--) {
            if (!isDownloaded(i))
                return i;
        }
        return -1;
    }

    final synchronized int getDownloadCount() {
        return downloadCount;
    }

    final synchronized void markCurrentDownloaded() {
        if (mode == 1) // mode 1はファイル一つしかない
            return;
        downloadedIndices.add(currentIndex);
        // Making the recorded index lastIndex lets the next pick continue just past it in the
        // current direction.
        lastIndex = currentIndex;
        downloadCount++;
    }

    final synchronized void setReverseDownload() {
        if (reverse)
            return;
        // Reverse order is switched on only when the first contents info record has contentFormat
        // 1 and bindingType 1; a null list is logged and the order stays forward.
        ArrayList<ContentsInfo> infos = MGContentsManager.loadContentsInfo(downloadKey);
        if (infos == null) {
            Log.e("PUBLIS", "JarRequetsRaram:requestSetReverceDownload infoList == null");
            return;
        }
        if (infos.isEmpty())
            return;
        ContentsInfo info = infos.get(0);
        if (info.contentFormat != 1)
            return;
        if (info.bindingType == 1) {
            reverse = true;
            // With lastIndex at fileCount, the next reverse search starts at fileCount - 1, the
            // last file.
            lastIndex = fileCount;
        }
    }
}
