/*
 * Prepares local content files for viewing. A plain file that fails its integrity check is deleted
 * and rebuilt by decrypting the sibling ".enc" file named through stripExtension. Before
 * decrypting, it checks free space, ".enc" integrity and content verification. Decryption uses the
 * current content's license and the device id, falling back to the old device id. decryptContent
 * reports one of the RESULT_ codes, and deleteOriginalIfEncrypted removes the plaintext again
 * while its encrypted source remains.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;

import java.io.IOException;

/**
 * ViewerActivity中で良く使いそうな処理をまとめたユーティリティークラス
 */
public class MGViewerUtil {

    /** 正常終了時 */
    public static int RESULT_OK = 0;
    /** 空き容量確保に失敗した時 */
    public static int RESULT_ENCRYPT_FAILED = 1;
    /** コンテンツ検証失敗発生時 */
    public static int RESULT_VERIFY_FAILED = 2;
    /** IOエラー・復号エラー等が発生した時 */
    public static int RESULT_IO_ERROR = 3;
    /** 暗号ファイルの整合性確認に失敗した時 */
    public static int RESULT_FILE_MISSING = 4;

    /**
     * 拡張子を除いたファイル名(fname)を取得する
     */
    public static String stripExtension(final String fname) {

        // Only the part from the last slash on is checked for a dot, so "/data/v1.2/movie" is
        // returned unchanged while "/data/v1.2/movie.mp4" becomes "/data/v1.2/movie".
        String filenameWithoutFullPath = fname.substring(fname.lastIndexOf("/"));
        if (filenameWithoutFullPath.lastIndexOf(".") == -1) {
            return fname;
        }

        return fname.substring(0, fname.lastIndexOf("."));
    }

    /**
     * Returns false and keeps the file when it passes the integrity check; otherwise deletes it
     * and returns true.
     */
    public static boolean deleteIfNotStored(String fileName, MGFileManager fileManager) {
        if (fileManager.isIntegrityValid(fileName)) {
            return false;
        }

        MGFileManager.deleteRecursively(fileName);
        return true;
    }

    /**
     * 暗号ファイルが正しく存在しているかなどを確認したり準備する
     */
    private static int prepareEncryptedCopy(final String fileName, MGFileManager fileManager, ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil) {
        String encFile = stripExtension(fileName) + ".enc";

        /* これのパラメータはオリジナルファイルとする。 */
        if (!deleteIfNotStored(fileName, fileManager)) {
            /* すでにオリジナルがあるようだ。 */
            return RESULT_OK;
        }

        // オリジナルファイルを削除する
        MGFileManager.deleteRecursively(fileName);

        // The free space needed for the decrypted copy is judged by the size of the ".enc" file.
        if (!MGFileManager.hasEnoughSpace(encFile, MGFileManager.getFileSize(encFile))) {
            // 空き容量が無い
            return RESULT_ENCRYPT_FAILED;
        }

        // 暗号ファイルの整合性を確認する
        if (!fileManager.isIntegrityValid(encFile)) {
            return RESULT_FILE_MISSING;
        }

        // 復号処理の前にコンテンツをチェックしておく。
        try {
            if (!contentCheckUtil.checkContent(encFile)) {
                // チェックに失敗したので、復号せずに抜ける。
                return RESULT_VERIFY_FAILED;
            }
        } catch (IOException e) {
            // An IOException during the check maps to RESULT_IO_ERROR rather than
            // RESULT_VERIFY_FAILED.
            e.printStackTrace();
            return RESULT_IO_ERROR;
        }

        return RESULT_OK;
    }

    /**
     * @return RESULT_XXX
     */
    public static int decryptContent(final String fileName, MGFileManager fileManager, MGContentsManager contentsManager, ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil, String deviceId, String oldDeviceId) {
        // A plain file that already passes its integrity check is used as it is.
        if (fileManager.isIntegrityValid(fileName)) {
            return RESULT_OK;
        }
        // prepareEncryptedCopy meets the same failing integrity check, so it deletes the invalid
        // plain file before running its own checks.
        int ret = prepareEncryptedCopy(fileName, fileManager, contentCheckUtil);
        if (ret != RESULT_OK) {
            return ret;
        }

        String encFile = stripExtension(fileName) + ".enc";
        boolean ok = false;
        byte[] license = MGContentsManager.readLicenseFile(contentsManager.getCurrentContentsInfo().contentId);
        // The current content's license and the device id bytes, in the platform default charset,
        // decrypt encFile into fileName; a false result after both tries becomes RESULT_IO_ERROR.
        ok = MGNativeManager.decryptContentWithCredentials(license, deviceId.getBytes(), encFile, fileName);
        // 失敗した場合は旧端末のデバイスIDで再試行する
        if (!ok && oldDeviceId != null) {
            ok = MGNativeManager.decryptContentWithCredentials(license, oldDeviceId.getBytes(), encFile, fileName);
        }
        if (ok) {
            ret = RESULT_OK;
        } else {
            ret = RESULT_IO_ERROR;
        }

        return ret;
    }

    /**
     * 暗号ファイルが存在するかを確認して、存在する場合のみ暗号化前ファイルを削除します。
     */
    public static void deleteOriginalIfEncrypted(final String fileName) {
        // For "/d/movie.mp4" the check is on "/d/movie.enc"; with no such file the plaintext
        // stays.
        String encFile = stripExtension(fileName) + ".enc";
        if (MGFileManager.existsFile(encFile)) {
            MGFileManager.deleteRecursively(fileName);
        }
    }

    private MGViewerUtil() {
        // 静的メソッドにて処理すること.
    }
}
