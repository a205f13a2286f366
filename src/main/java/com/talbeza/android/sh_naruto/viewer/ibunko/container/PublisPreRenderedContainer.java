/*
 * Serves a pre-rendered book whose page files are stored encrypted and fetched on demand, through
 * the same FileSystemContainerUtils helper as the fixed-layout container. Opening a page either
 * decrypts a downloaded file or queues that file for download and throws. Download notices and the
 * pending-target query are forwarded to the helper, so the viewer and the downloader share one
 * pending queue. close releases the helper's listeners after the base close.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko.container;

import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_naruto.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.bookreader.container.AbstractPreRenderedContainer;

import java.io.IOException;
import java.io.InputStream;

public class PublisPreRenderedContainer extends AbstractPreRenderedContainer implements FileSystemContainerUtils.PublisFileSystemContainerInterface {

    /**
     * 実際の機能毎の外部との橋渡しを担うクラスインスタンス
     */
    private final FileSystemContainerUtils fileSystemUtils;

    /**
     * PublisPreRenderedContainer のコンストラクタ
     * @param purchaseManager     購入コンテンツマネージャー
     * @param fileManager         ファイルマネージャ
     * @param cryptKey            復号用のキー
     * @param fallbackKey         第 2 キー
     * @param fileMode            ファイルモード
     * @param targetName          コンテンツのパス
     * @param notifyListener       通知クラスのインスタンス
     * @param contentCheckUtilForViewer          コンテンツが存在するか確認を行うためのクラス
     */
    public PublisPreRenderedContainer(MGPurchaseContentsManager purchaseManager, MGFileManager fileManager,
                               String cryptKey, String fallbackKey,
                               BookInfoUtils.FileMode fileMode, String targetName,
                               FileSystemContainerUtils.NotifyDownloadTargetInterface notifyListener,
                               ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtilForViewer) throws IOException {

        // The helper reads the book's key data from targetName while it is built; an IOException
        // from that read ends construction here.
        fileSystemUtils = new FileSystemContainerUtils(purchaseManager, fileManager, cryptKey, fallbackKey, targetName, fileMode);
        // Without this listener no entry is ever reported as downloaded, so every open would
        // throw.
        fileSystemUtils.setDownloadTarget(notifyListener);
        // Without a checker every downloaded entry is treated as invalid.
        fileSystemUtils.setContentChecker(contentCheckUtilForViewer);
    }

    /* (非 javadoc)
     * @see com.talbeza.bookreader.container.AbstractPreRenderedContainer#openContent(java.lang.String)
     */
    @Override
    public InputStream openContent(String path) throws IOException {

        // Decrypts into memory when the file is downloaded and accepted; otherwise it requests the
        // download and throws IOException.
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
        // Reached even when the base close fails, because that exception is only printed; opens
        // made after this point always throw.
        fileSystemUtils.clearListeners();
    }

    /* (非 javadoc)
     * @see com.talbeza.android.sh_naruto.viewer.ibunko.epub.FileSystemContainerUtils.PublisFileSystemContainerInterface#processNotifyDownload(com.talbeza.android.sh_naruto.viewer.ibunko.epub.FileSystemContainerUtils.DownloadNotifyType, java.lang.String)
     */
    @Override
    public final boolean processNotifyDownload(FileSystemContainerUtils.DownloadNotifyType type, String targetId) {

        // Returns true only when a finished download removed its path from the pending queue.
        return fileSystemUtils.handleNotify(type, targetId);
    }

    /* (非 javadoc)
     * @see com.talbeza.android.sh_naruto.viewer.ibunko.epub.FileSystemContainerUtils.PublisFileSystemContainerInterface#getDownloadingTarget()
     */
    @Override
    public final String getDownloadingTarget() {

        // Gives the oldest pending path, which is the one currently requested from the downloader,
        // or null.
        return fileSystemUtils.getLastPendingPath();
    }
}
