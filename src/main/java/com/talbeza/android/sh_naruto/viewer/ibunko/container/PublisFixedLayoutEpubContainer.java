/*
 * Serves a fixed-layout EPUB whose entries are stored encrypted and fetched on demand. Each
 * openContent call goes to a FileSystemContainerUtils helper built in the constructor, which
 * either decrypts an entry that is already downloaded or queues it for download and throws.
 * Download notices and the pending-target query go to the same helper, so the reader and the
 * downloader share its queue of pending paths. close detaches the helper's listeners, and every
 * later open then fails.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko.container;

import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_naruto.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.bookreader.container.AbstractFixedLayoutEpubContainer;

import java.io.IOException;
import java.io.InputStream;

public class PublisFixedLayoutEpubContainer extends AbstractFixedLayoutEpubContainer implements FileSystemContainerUtils.PublisFileSystemContainerInterface {

    /**
     * 実際の機能毎の外部との橋渡しを担うクラスインスタンス
     */
    private final FileSystemContainerUtils fileSystemUtils;

    /**
     * PublisFixedLayoutEpubContainer のコンストラクタ
     * @param purchaseManager     購入コンテンツマネージャー
     * @param fileManager         ファイルマネージャ
     * @param cryptKey            復号用のキー
     * @param fallbackKey         第 2 キー
     * @param fileMode            ファイルモード
     * @param targetName          コンテンツのパス
     * @param notifyDownloadTargetListener       通知クラスのインスタンス
     * @param contentCheckUtilForViewer          コンテンツが存在するか確認を行うためのクラス
     */
    public PublisFixedLayoutEpubContainer(MGPurchaseContentsManager purchaseManager, MGFileManager fileManager,
                                   String cryptKey, String fallbackKey,
                                   BookInfoUtils.FileMode fileMode, String targetName,
                                   FileSystemContainerUtils.NotifyDownloadTargetInterface notifyDownloadTargetListener,
                                   ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtilForViewer) throws IOException{

        // Building the helper reads the book's key data from targetName, so an IOException from
        // that read stops this constructor.
        fileSystemUtils = new FileSystemContainerUtils(purchaseManager, fileManager, cryptKey, fallbackKey, targetName, fileMode);
        // Both listeners are needed for opens to succeed: with no download target no entry counts
        // as downloaded, and with no checker every downloaded entry is rejected.
        fileSystemUtils.setDownloadTarget(notifyDownloadTargetListener);
        fileSystemUtils.setContentChecker(contentCheckUtilForViewer);
    }

    /* (非 javadoc)
     * @see com.talbeza.bookreader.container.AbstractFixedLayoutEpubContainer#openContent(java.lang.String)
     */
    @Override
    public InputStream openContent(String path) throws IOException {
        // Returns an in-memory stream over the decrypted bytes; an entry that is not downloaded
        // yet is queued for download and an IOException is thrown instead.
        return fileSystemUtils.openEncryptedContent(path);
    }

    /* (非 javadoc)
     * @see com.talbeza.bookreader.container.Container#close()
     */
    @Override
    public void close() {

        try {
            super.close();
        } catch (IOException e) {
            // super.close() が IOException を throws するための処置
            e.printStackTrace();
        }
        // Runs even when the base close fails, because that failure is only printed; from here on
        // every openContent call throws.
        fileSystemUtils.clearListeners();
    }

    /* (非 javadoc)
     * @see com.talbeza.android.sh_naruto.viewer.ibunko.epub.FileSystemContainerUtils.PublisFileSystemContainerInterface#processNotifyDownload(com.talbeza.android.sh_naruto.viewer.ibunko.epub.FileSystemContainerUtils.DownloadNotifyType, java.lang.String)
     */
    @Override
    public final boolean processNotifyDownload(FileSystemContainerUtils.DownloadNotifyType type, String targetId) {

        // True only for a FINISH_DOWNLOAD notice whose path the listener confirms as downloaded
        // and which was still pending.
        return fileSystemUtils.handleNotify(type, targetId);
    }

    /* (非 javadoc)
     * @see com.talbeza.android.sh_naruto.viewer.ibunko.epub.FileSystemContainerUtils.PublisFileSystemContainerInterface#getDownloadingTarget()
     */
    @Override
    public final String getDownloadingTarget() {

        // The oldest path still pending, which is the one given to the downloader, or null when
        // nothing is pending.
        return fileSystemUtils.getLastPendingPath();
    }
}
