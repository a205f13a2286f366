/*
 * Supplies decrypted entries of a book stored as .enc files under one content directory, and keeps
 * an ordered queue of entries that still need downloading. An entry is decrypted only when the
 * download listener reports it downloaded and the content checker accepts it. The main key is
 * tried first, then an empty key, then the fallback key. Otherwise the entry is queued, the
 * listener is asked to download the oldest pending path, and IOException is thrown. Download
 * notices drive that queue forward, and one lock guards opening, notifications, the pending query
 * and both listener setters.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko.epub;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * コンテンツのダウンロードを扱うユーティリティクラス
 *
 */
public class FileSystemContainerUtils {

    /**
     * ダウンロード通知を取り扱う列挙型
     */
    public static enum DownloadNotifyType {
        FINISH_DOWNLOAD,                        // ダウンロード完了通知
        /**
         * handleNotify treats DISCONNECT and FAIL_CHANGE_REQUEST the same way: it forgets the last
         * requested path so that the path can be requested again.
         */
        DISCONNECT,                             // 接続解除
        CONNECTED,                              // 再接続
        FAIL_CHANGE_REQUEST,                    // 切替要求失敗
    }

    /**
     * Implemented by the containers, which forward both calls to handleNotify and
     * getLastPendingPath.
     */
    public static interface PublisFileSystemContainerInterface {
        /**
         * 現在のダウンロード中のファイル名を取得する
         */
        String getDownloadingTarget();

        /**
         * ダウンロード中の進行状況を通知用の関数
         * @param type          DownloadNotifyTypeに定義されている列挙型を渡す
         * @param targetId      ID情報（＝今回はファイル名）
         */
        boolean processNotifyDownload(FileSystemContainerUtils.DownloadNotifyType type, String targetId);
    }

    /**
     * ダウンロード対象を通知するためのインターフェース
     */
    public static interface NotifyDownloadTargetInterface {

        /**
         * ダウンロード処理をリクエストする。
         * @param path リクエストするダウンロード対象
         */
        void requestDownload(String path);

        /**
         * targetIdがダウンロードされているかどうか
         * @param targetId
         * @return true   - ダウンロード済み
         *         false  - 未ダウンロード
         */
        boolean isDownloaded(String targetId);
    }

    /**
     * スレッドセーフな実装なので操作毎にこれを lock して用いる
     */
    private transient final ReentrantLock lock = new ReentrantLock();

    /**
     * 復号に利用する暗号キー
     */
    private transient final String cryptKey;

    /**
     * コンテンツにアクセスするためのファイルマネージャ
     */
    private transient final MGFileManager      fileManager;

    /**
     * コンテンツの購入情報を扱うクラスのインスタンス
     */
    private transient final MGPurchaseContentsManager purchaseManager;

    /**
     * コンテンツのパス
     */
    private transient final String contentPath;

    /**
     * enc形式のファイルの復号化に失敗した際に使用する第二復号キー。non-nullのとき有効
     */
    private transient final String fallbackCryptKey;

    /**
     * 電子書籍の形式を判断するためのフラグ
     */
    private transient final boolean isEpub3;

    /**
     * コンテンツのダウンロードオブジェクト
     */
    private transient volatile NotifyDownloadTargetInterface downloadTarget = null;

    /**
     * ダウンロ－ドするコンテンツのスタック
     */
    private transient final LinkedList<String> pendingPaths = new LinkedList<>();

    /**
     * 直近にリクエストしたダウンロードパスを記録
     */
    private transient volatile String lastRequestedPath = null;

    /**
     * コンテンツを読み出し可能かどうかを判断するためのクラス
     */
    private transient volatile ContentCheckUtil.ContentCheckUtilForViewer contentChecker;

    /**
     * コンテンツの復号に用いる鍵データ
     */
    private transient final byte[] contentKey;

    /**
     * コンストラクタ
     * @param purchaseManager      購入コンテンツマネージャー
     * @param fileManager          ファイルマネージャ
     * @param cryptKey             復号用の鍵
     * @param fallbackKey          第2鍵
     * @param contentPath          コンテンツのフルパス
     * @param fileMode             ファイルモード
     */
    public FileSystemContainerUtils(MGPurchaseContentsManager purchaseManager,
                             MGFileManager fileManager,
                             String cryptKey,
                             String fallbackKey,
                             String contentPath,
                             BookInfoUtils.FileMode fileMode) throws IOException {
        this.purchaseManager        = purchaseManager;
        this.fileManager            = fileManager;
        this.cryptKey               = cryptKey;
        this.fallbackCryptKey       = fallbackKey;
        this.contentPath            = contentPath;
        // Selects decryptAesContent for EPUB3 and decryptContentWithKeys for every other mode.
        this.isEpub3                = fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB3;
        // Read once here and passed with each key on every decrypt call.
        this.contentKey             = MGContentsManager.readLicenseFile(this.contentPath);
    }

    /**
     * コンテンツの復号化されたコンテンツを提供するためのメソッド<br>
     * @param targetId 対象のファイル名。.enc は付加される前の状態が渡される
     * @return 復号化されたコンテンツが格納されている InputStream
     * @throws IOException
     */
    public final InputStream openEncryptedContent(String targetId) throws IOException {
        // The lock is held across the decrypt and any download request, so these never interleave
        // with a download notice.
        lock.lock();
        try {

            // Stays null unless a key succeeds, and null means "queue a download and throw" below.
            byte[] converted = null;

            // For example, contentPath "/books/b1" and targetId "OEBPS/p1.xhtml" give
            // "/books/b1/OEBPS/p1.xhtml.enc".
            final String encPath = this.contentPath + File.separatorChar + targetId + ".enc";

            // ダウンロード済みファイルの復号を試みる
            if (downloadTarget != null && downloadTarget.isDownloaded(targetId + ".enc") && isContentValid(encPath)) {

                // encファイルを読み出す
                byte[] encryptedData = MGFileManager.readFileBytes(encPath);

                // A file that is downloaded but unreadable throws at once, without being queued
                // for download again.
                if (encryptedData == null) {
                    throw new IOException(String.format("FileSystemContainerUtils::# cannot load encfile", converted));
                }

                // 第一復号キーによる復号を試みる
                if (isEpub3) {
                    // cryptKey must be non-null; its bytes come from the platform default charset.
                    converted = MGNativeManager.decryptAesContent(encryptedData, contentKey, cryptKey.getBytes());
                } else {
                    converted = MGNativeManager.decryptContentWithKeys(encryptedData, contentKey, cryptKey.getBytes());
                }

                // 第一復号キーによる復号化に失敗したので、空のキーによる復号を試みる
                if (converted == null) {
                    // A zero-length key array is tried after the main key and before the fallback
                    // key.
                    final byte[] zeroKey = new byte[0];
                    if (isEpub3) {
                        converted = MGNativeManager.decryptAesContent(encryptedData, contentKey, zeroKey);
                    } else {
                        converted = MGNativeManager.decryptContentWithKeys(encryptedData, contentKey, zeroKey);
                    }

                    // 第二復号キーによる復号を試みる
                    if (converted == null && fallbackCryptKey != null) {
                        if (isEpub3) {
                            converted = MGNativeManager.decryptAesContent(encryptedData, contentKey, this.fallbackCryptKey.getBytes());
                        } else {
                            converted = MGNativeManager.decryptContentWithKeys(encryptedData, contentKey, this.fallbackCryptKey.getBytes());
                        }
                    }

                    // 復号化できないため例外を投げる
                    if (converted == null) {
                        // Every key failed on a file that is present, so an exception is thrown
                        // and no download is requested.
                        throw new IOException(String.format("FileSystemContainerUtils::# cannot decrypt encfile", converted));
                    }
                }
            }

            if (converted == null) {
                // ダウンロードされていない場合は、ダウンロードを指示する
                if (targetId != null && targetId.length() != 0 && !isDownloadReady(targetId + ".enc")) {
                    requestDownload(targetId + ".enc");
                }
                // Thrown even after a download is requested; the caller can open the entry again
                // after FINISH_DOWNLOAD.
                throw new IOException("not exist open target file");
            }
            return new ByteArrayInputStream(converted);

        } finally {
            lock.unlock();
        }
    }

    /**
     * リスナーのクリーンアップ
     */
    public final void clearListeners() {
        // After this no entry counts as downloaded, so opens always throw and FINISH_DOWNLOAD
        // notices change nothing.
        setDownloadTarget(null);
        setContentChecker(null);
    }

    /**
     * ダウンロードをリクエスト
     * @param path    リクエストするファイルパス
     */
    private boolean requestDownload(final String path) {

        if (pendingPaths == null) {
            return false;
        }

        // Called only while the lock is held. New paths go to the front of the queue and
        // duplicates are ignored, so the last element is always the oldest request.
        if (path != null) {
            if (!pendingPaths.contains(path)) {
                pendingPaths.addFirst(path);
            }
        }

        if (downloadTarget != null) {

            if (pendingPaths.isEmpty()) {
                return false;

            } else {
                try {

                    final String lpMustDownload = pendingPaths.getLast();

                    // ダウンロード未要求の場合ダウンロード実施
                    if (!lpMustDownload.equals(this.lastRequestedPath)) {
                        this.lastRequestedPath = lpMustDownload;
                        this.downloadTarget.requestDownload(lpMustDownload);
                    }
                    return true;

                } catch (final NoSuchElementException e) {
                    return false;
                }
            }

        } else {
            // With no listener the path stays queued, and a later call, such as the one on
            // CONNECTED, sends it.
            Log.w("PUBLIS", "FileSystemContainerUtils::NotifyDownloadTargetListener is null");
            return false;
        }
    }

    /**
     * 現在利用しようとしているコンテンツが有効かどうかチェック
     * @param path    確認するファイルパス
     */
    private boolean isContentValid(final String path) {

        if (contentChecker != null) {
            try {

                // Returns false when no checker is set or the check throws, so nothing is
                // decrypted in either case.
                return contentChecker.checkContent(path);

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            Log.w("PUBLIS", "FileSystemContainerUtils::mContentCheckUtil is null");
            return false;
        }
    }

    /**
     * ダウンロード完了しているかチェックする
     * @param path    確認するファイルパス
     */
    private boolean isDownloadReady(final String path) {

        // A null or empty path never counts as downloaded.
        if (path == null || path.length() == 0) {
            return false;

        } else if (downloadTarget != null) {

            // targetIdがダウンロード完了か否かを検査
            if (downloadTarget.isDownloaded(path)) {
                return true;

            } else {
                return false;
            }
        } else {
            Log.w("PUBLIS", "FileSystemContainerUtils::mNotifyDownloadTargetListener is null");
            return false;
        }
    }

    /**
     * ダウンロード中の進行状況を通知用の関数
     * @param type          DownloadNotifyTypeに定義されている列挙型を渡す
     * @param targetId      ID情報（＝今回はファイル名）
     */
    public final boolean handleNotify(final DownloadNotifyType type, final String targetId) {

        // 排他制御
        lock.lock();

        // Only FINISH_DOWNLOAD can make the result true.
        boolean result = false;
        try {

            switch (type) {

                case FINISH_DOWNLOAD:       // ダウンロードが完了したことを通知する

                    // targetId has to match the queued path including its ".enc" suffix, and the
                    // listener must confirm the download; otherwise the queue stays unchanged.
                    if (isDownloadReady(targetId) && pendingPaths != null) {
                        result = pendingPaths.remove(targetId);
                        // Passing null adds nothing to the queue and only hands the new oldest
                        // path, if there is one, to the downloader.
                        requestDownload(null);
                    }
                    break;

                case DISCONNECT:            // 接続解除を通知する
                    // Forgetting the last request lets the next requestDownload call send the
                    // oldest pending path again; no request is sent here.
                    this.lastRequestedPath = null;
                    break;

                case CONNECTED:             // 再接続を通知する
                    // Resends the oldest pending path if it was forgotten on disconnect; if it is
                    // still remembered, nothing is sent.
                    requestDownload(null);
                    break;

                case FAIL_CHANGE_REQUEST:   // 切替要求を失敗したことを通知する
                    // Clears the last request without retrying it; the next requestDownload call
                    // sends the path again.
                    this.lastRequestedPath = null;
                    break;

                default:
                    break;
            }
            return result;

        } finally {
            lock.unlock();
        }
    }

    /**
     * 現在 pending されている path の中から最後にリクエストされたものの value を返す
     * @return 現在 pending されているパスの中で最後にリクエストされたパス、無ければ null
     */
    public final String getLastPendingPath() {
        lock.lock();
        try {
            if (pendingPaths.isEmpty()) {
                return null;
            } else {
                // The oldest pending path, matching the one handed to the downloader.
                return pendingPaths.getLast();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * FileSystemContainerUtils の利用先から設定するためのメソッド
     * @param downloadTarget 対象のダウンロード実行オブジェクト
     */
    public final void setDownloadTarget(NotifyDownloadTargetInterface downloadTarget) {
        lock.lock();
        try {
            // Passing null detaches the listener; clearListeners uses this when the container
            // closes.
            this.downloadTarget = downloadTarget;
        } finally {
            lock.unlock();
        }
    }

    /**
     * コンテンツが存在するかを確認するクラスを設定する
     * @param contentCheckUtil
     */
    public final void setContentChecker(ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil) {
        lock.lock();
        try {
            this.contentChecker = contentCheckUtil;
        } finally {
            lock.unlock();
        }
    }
}
