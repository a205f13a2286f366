/*
 * Static helpers the reader uses to locate, decrypt and classify book content. Encrypted content
 * sits at "<filePath>/<filePath>[.epub].enc" next to a license file. decryptEpubFile, decHTMLFile
 * and findMainTextPath each read that license and run the native decryptor with the main package
 * id, then with the backup id if the first try fails. The HTML and text helpers write to a
 * "tmp/<filePath>_" copy and call checkDecryptCondition before decrypting. getFullPath2 uses the
 * FileMode to choose or produce the path the viewer opens, and wrapTextAsEpub repackages plain
 * text as a minimal EPUB; the remaining predicates classify a list item by its FileMode, category
 * and tags.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.util.BookInfoUtils.Category;
import com.talbeza.android.sh_naruto.util.BookInfoUtils.FileMode;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_naruto.viewer.common.ViewerConfig.ScrollDirectionType;
import com.talbeza.bookreader.container.PageProgressionDirection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipOutputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * ビューワー固有の処理に用いるstaticなユーティリティ関数群です。
 *
 */
public class ReaderUtils {

    public static boolean isComAccessBrowserUrl(Uri targetUri) {
        if (targetUri == null) {
            return false;
        }
        // The whole URI is lowercased, so the name and value match in any case:
        // "?Com-Access-Browser=TRUE" gives true, while a missing parameter or any other value
        // gives false.
        Uri uri = Uri.parse(targetUri.toString().toLowerCase());
        String com_access_browser = uri.getQueryParameter("com-access-browser");
        if (com_access_browser == null) {
            return false;
        }
        return com_access_browser.equals("true");
    }

    /**
     * Left-to-right reading turns pages toward the left, right-to-left toward the right, and
     * top-to-bottom scrolls down. Any other value is logged and null is returned, so callers must
     * handle null.
     */
    public static BookInfoUtils.PageDirection toPageDirection(PageProgressionDirection pageProgressionDirection) {
        BookInfoUtils.PageDirection pageDirection = null;

        switch (pageProgressionDirection) {
            case LEFT_TO_RIGHT :
                pageDirection = BookInfoUtils.PageDirection.TO_LEFT;
                break;

            case RIGHT_TO_LEFT :
                pageDirection = BookInfoUtils.PageDirection.TO_RIGHT;
                break;

            case TOP_TO_BOTTOM :
                pageDirection = BookInfoUtils.PageDirection.TO_BOTTOM;
                break;

            default :
                Log.e("PUBLIS", "transPageProgressionDirectionIntoPageDirection unknown direction = " + pageProgressionDirection);
        }

        return pageDirection;

    }

    /**
     * Any earlier output is deleted first, so a failed run cannot leave stale content at outPath.
     * The method holds the class lock, which it shares with checkDecryptCondition. A missing
     * license or a failure with both ids is only logged and the method returns normally, so
     * callers can only check outPath to see whether it worked.
     */
    public static synchronized void decryptEpubFile(String outPath, String filePath, String packageId, String backupPackageId, FileMode fileMode) throws IOException {
        if (MGFileManager.existsFile(outPath)) {
            MGFileManager.deleteRecursively(outPath);
        }

        // ライセンス取得
        byte[] license = MGContentsManager.readLicenseFile(filePath);
        if (license == null) {
            Log.e("PUBLIS", "# decEPUBFile license is null");
            return;
        }

        // The source is "<filePath>/<filePath>[.epub].enc", resolved by getEncFilePath.
        String encFullPath = getEncFilePath(filePath, fileMode);

        boolean result = MGNativeManager.decryptContentWithCredentials(
                license, packageId.getBytes(), encFullPath, outPath);

        // The backup id is tried only when the main id fails and a backup id was given.
        if (!result && backupPackageId != null) {
            result = MGNativeManager.decryptContentWithCredentials(
                    license, backupPackageId.getBytes(), encFullPath, outPath);
        }

        if (!result) {
            Log.e("PUBLIS", "# decode is failed");
        }
    }

    /**
     * Wraps a text book (UTF-8) as a one-chapter EPUB, "tmp/<file name>.epub", each line a paragraph, so that
     * the reflowable reader opens it; returns the EPUB's path.
     */
    public static String wrapTextAsEpub(String textPath) throws IOException {
        // The tmp directory must exist before the EPUB is written into it.
        MGFileManager.ensureDirectory(MGFileManager.getFilePath("tmp"), true);
        File text = new File(textPath);
        String fileName = text.getName();
        String name = TextUtils.htmlEncode(fileName);
        // The output is named after the text file, so "/books/story.txt" becomes
        // "tmp/story.txt.epub", which each call overwrites.
        String outPath = MGFileManager.getFilePath("tmp" + File.separatorChar + fileName + ".epub");
        StringBuilder body = new StringBuilder();
        // A store text book's main.txt is named inside its decrypted zip (findMainTextPath): it is read from there.
        try (java.util.zip.ZipFile zip = text.isFile() ? null : new java.util.zip.ZipFile(text.getParent());
             BufferedReader in = new BufferedReader(new InputStreamReader(zip == null ? new FileInputStream(text)
                     : zip.getInputStream(zip.getEntry(fileName)), StandardCharsets.UTF_8))) {
            // readLine strips line endings, and each line, blank ones included, becomes one
            // escaped paragraph; for example "a<b" becomes "<p>a&lt;b</p>".
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                body.append("<p>").append(TextUtils.htmlEncode(line)).append("</p>");
            }
        }
        // The array holds alternating name and content pairs. container.xml points to content.opf,
        // whose spine lists text.xhtml as the only chapter, and both titles use the escaped file
        // name.
        String[] entries = {
                "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
                "content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + name + "</dc:title></metadata>"
                + "<manifest><item id=\"text\" href=\"text.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"text\"/></spine></package>",
                "text.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + name
                + "</title></head><body>" + body + "</body></html>"};
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outPath))) {
            // The entry name is at i and its content at i+1, so the array must keep an even
            // length.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new java.util.zip.ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return outPath;
    }

    /**
     * .enc を復号・展開して main.txt のファイルパスを返す
     *
     * @param filePath コンテンツのパス
     * @return main.txt のファイルパス
     */
    private static String findMainTextPath(String filePath, MGFileManager fileManager,
                                           MGPurchaseContentsManager purchaseMana, String packageId, String backupPackageId, FileMode fileMode) throws IOException {

        // "" is the failure result that every early exit returns.
        String decPath = "";

        if (purchaseMana == null) {
            return "";
        }

        // For example "123" gives "tmp/123_". If that file already exists it is reused, and
        // neither the license nor the decrypt condition is checked again.
        String tmpPathFile = getTmpFilePath(filePath, fileMode);

        if (!MGFileManager.existsFile(tmpPathFile)) {
            // tmpディレクトリ作成
            MGFileManager.ensureDirectory(MGFileManager.getFilePath("tmp"), true);

            byte[] license = MGContentsManager.readLicenseFile(filePath);
            // A status of 0 or -1 lets decryption go ahead; any other status returns "".
            int status = checkDecryptCondition(filePath, fileManager, purchaseMana, packageId, backupPackageId, fileMode);
            if (status != 0 && status != -1) {
                return decPath;
            }

            boolean result = false;
            String encFullPath = getEncFilePath(filePath, fileMode);

            // ライセンス、packageIdでの復号
            result = MGNativeManager.decryptContentWithCredentials(license, packageId.getBytes(), encFullPath, tmpPathFile);

            // 予備のpackageIdでの復号
            if (!result && backupPackageId != null) {
                result = MGNativeManager.decryptContentWithCredentials(license, backupPackageId.getBytes(), encFullPath, tmpPathFile);
            }

            if (!result) {
                // 復号失敗
                return decPath;
            }
        }

        // The decrypted file is a zip archive, and its entries are searched for the main text.
        ZipFile zipFile = new ZipFile(tmpPathFile);
        // zipファイルから指定ファイルを取り出す
        try {
            Enumeration<?> zipEnum = zipFile.getEntries();
            while (zipEnum.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) (zipEnum.nextElement());
                String fileName = zipEntry.getName();
                if (!zipEntry.isDirectory()) {
                    // Only a non-directory entry named exactly "main.txt" matches, so one stored
                    // inside a folder is not found.
                    if (fileName.equals("main.txt")) {
                        // The result joins the zip path and the entry name, for example
                        // "tmp/123_/main.txt". wrapTextAsEpub opens the parent of this path as a
                        // zip and reads the entry by name.
                        decPath = tmpPathFile + File.separatorChar + fileName;
                        break;
                    }
                }
            }
        } finally {
            // The zip is closed in finally, so a scan that throws still releases it.
            zipFile.close();
        }

        return decPath;
    }

    /**
     * 「パッケージID/ファイル名.ext.enc」からフルパスを返す
     */
    public static String getFullPath2(String filePath, MGFileManager fileManager,
                                      MGPurchaseContentsManager purchaseMana, String partnerId,
                                      String externalPartnerId, FileMode fileMode) {
        // Modes the switch does not handle reach default and return "".
        String path = "";
        switch (fileMode) {
            case FILEMODE_EPUB:// EPUBファイル
                // For EPUB only the decrypted location is computed; nothing is decrypted here.
                path = getTmpFilePath(filePath, fileMode);
                break;
            case FILEMODE_HTML :
                try {
                    path = decHTMLFile(filePath, fileManager, purchaseMana, partnerId, externalPartnerId, fileMode);
                } catch (IOException e) {
                    Log.e("PUBLIS", "getFullPath() " + e.getMessage());
                    // If HTML decryption throws, the raw filePath is returned, whereas the text
                    // modes below keep "".
                    path = filePath;
                }
                break;

            case FILEMODE_MOJIMONO :// 文字物
            case FILEMODE_AOZORA :// 青空文庫
                try {
                    path = findMainTextPath(filePath, fileManager, purchaseMana, partnerId, externalPartnerId, fileMode);
                } catch (IOException e) {
                    Log.e("PUBLIS", "getFullPath() " + e.getMessage());
                }
                break;

            case FILEMODE_EPUB_FIXEDLAYOUT:
            case FILEMODE_EPUB_EACH_ENC:
            case FILEMODE_EPUB_OMF:
            case FILEMODE_EPUB_TEXT_FIXEDLAYOUT:
            case FILEMODE_EPUB3:
            case FILEMODE_EPUB_JPEG_OMF:
            case FILEMODE_EPUB_JPEG_FIXEDLAYOUT:
                // These modes use the stored path as it is looked up, with no decryption step
                // here.
                path = MGFileManager.getFilePathWithLookup(filePath, false);
                break;
            case FILEMODE_TEXT:// テキスト
            case FILEMODE_IMG:// イメージ
                // Plain text and image paths are returned unchanged.
                path = filePath;
                break;
            default:
                Log.e("PUBLIS", "getFullPath() Unsupported file type.");
                break;
        }
        return path;
    }

    private static String getEncFilePath(String filePath, FileMode fileMode) {
        // For example "123" gives "123/123.enc", or "123/123.epub.enc" for EPUB, which is then
        // resolved through the file manager lookup.
        StringBuilder buf = new StringBuilder(filePath);
        buf.append(File.separatorChar);
        buf.append(filePath);
        if (fileMode == FileMode.FILEMODE_EPUB) {
            buf.append(".epub");
        }
        buf.append(".enc");

        return MGFileManager.getFilePathWithLookup(buf.toString(), false);
    }

    private static String getTmpFilePath(String filePath, FileMode fileMode) {
        // The result is "tmp/<filePath>_", plus ".epub" for EPUB, for example "tmp/123_.epub".
        // decHTMLFile and findMainTextPath decrypt to this path and reuse the file when it is
        // already there.
        StringBuilder buf = new StringBuilder();
        buf.append("tmp");
        buf.append(File.separatorChar);
        buf.append(filePath + "_");
        if (fileMode == FileMode.FILEMODE_EPUB) {
            buf.append(".epub");
        }

        return MGFileManager.getFilePath(buf.toString());
    }

    /**
     * .enc ファイルを復号してそのパスを返す
     *
     * @param filePath ファイルパス
     * @return 復号したファイルのパス
     */
    private static String decHTMLFile(String filePath,
                                      MGFileManager fileManager, MGPurchaseContentsManager purchaseMana,
                                      String packageId, String backupPackageId, FileMode fileMode)
            throws IOException {
        // A missing manager or package id returns "" without touching any files.
        if (purchaseMana == null) {
            return "";
        }

        if (packageId == null) {
            return "";
        }

        // 復号後のファイルPath
        String decPath = getTmpFilePath(filePath, fileMode);

        // Decryption runs only when no decrypted copy exists yet; later calls return the cached
        // path at once.
        if (!MGFileManager.existsFile(decPath)) {
            byte[] license = MGContentsManager.readLicenseFile(filePath);
            if (license == null) {
                Log.e("PUBLIS", "decHTMLFile() license is null");
                return "";
            }

            // A status of 0 or -1 is accepted, as in findMainTextPath.
            int status = checkDecryptCondition(filePath, fileManager, purchaseMana, packageId, backupPackageId, fileMode);
            if (status != 0 && status != -1) {
                Log.e("PUBLIS", "decHTMLFile() condision is bud");
                return "";
            }

            boolean result = false;

            String encFullPath = getEncFilePath(filePath, fileMode);

            result = MGNativeManager.decryptContentWithCredentials(license,
                    packageId.getBytes(), encFullPath, decPath);

            // The backup id is used only after the main id fails.
            if (!result && backupPackageId != null) {
                result = MGNativeManager.decryptContentWithCredentials(license,
                        backupPackageId.getBytes(), encFullPath, decPath);
            }

            if (!result) {
                Log.e("PUBLIS", "decHTMLFile() decode is failed");
                return "";
            }
        }

        return decPath;
    }

    /**
     * 表示条件をチェックする
     *
     * @param filePath ファイルパス(パッケージID/ファイル名.ext.enc)
     * @param fileMode モード
     * @return 表示条件の判定結果(0:成功、負数:失敗)
     */
    public synchronized static int checkDecryptCondition(String filePath, MGFileManager fileManager,
                                                         MGPurchaseContentsManager purchaseMana, String packageId, String backupPackageId, FileMode fileMode) {
        // The checks run in order and the first failure decides the result: -2 means no file
        // manager, -4 a missing folder for the encrypted file, -5 a missing encrypted file or
        // license, -3 content that is invalid, unreadable or yields no path, -1 a null path, and 0
        // means every check passed.
        if (fileManager == null) {
            return -2;
        }
        // The path is built as in getEncFilePath but looked up with the flag set to true, and only
        // its parent folder is used.
        StringBuilder buf = new StringBuilder(filePath);
        buf.append(File.separatorChar);
        buf.append(filePath);

        if (fileMode == FileMode.FILEMODE_EPUB) {
            buf.append(".epub");
        }

        buf.append(".enc");

        String path = buf.toString();
        String filePathOnStorage = MGFileManager.getFilePathWithLookup(path, true);
        String parentPath = new File(filePathOnStorage).getParent();

        // Every mode, including the ones the switch below does not check, needs this folder to
        // exist.
        if (!MGFileManager.existsFile(parentPath)) {
            return -4;
        }

        boolean checkResult = true;

        switch (fileMode) {
            case FILEMODE_AOZORA :// 青空文庫
            case FILEMODE_HTML :// HTML
            case FILEMODE_MOJIMONO :// もじもの
            case FILEMODE_EPUB:
                String decPath = getEncFilePath(filePath, fileMode);
                // The license is expected at "<filePath>/license".
                String licensePath = MGFileManager.getFilePathWithLookup(filePath + File.separatorChar + "license", false);
                if (fileManager != null) {
                    // Both the encrypted file and the license must exist, otherwise the result is
                    // -5.
                    if (!(MGFileManager.existsFile(decPath) && MGFileManager.existsFile(licensePath))) {
                        checkResult = false;
                    }
                } else {
                    checkResult = false;
                }
                if (!checkResult) {
                    return -5;
                }

                boolean validResult = false;

                if (fileManager == null) {
                    validResult = false;
                } else {
                    try {
                        decPath = getEncFilePath(filePath, fileMode);

                        // ContentCheckUtil validates the encrypted file; both an IOException and a
                        // false result give -3.
                        ContentCheckUtil contentCheckUtil = new ContentCheckUtil(fileManager);
                        validResult = contentCheckUtil.isContentValid(decPath);

                    } catch (IOException e) {
                        return -3;
                    }
                }

                if (!validResult) {
                    return -3;
                }

                break;

            default :
                // Modes other than these four pass without any file checks.
                return 0;
        }

        // The text and HTML modes are checked from their own decryption (findMainTextPath, decHTMLFile), which
        // getFullPath2 would enter again without end: their checks end here.
        if (fileMode != FileMode.FILEMODE_EPUB) {
            return 0;
        }
        // For EPUB the last check is that getFullPath2 returns a non-empty path.
        String fullPath = getFullPath2(filePath, fileManager, purchaseMana, packageId, backupPackageId, fileMode);

        if (fullPath == null) {
            return -1;
        }

        if (fullPath.length() == 0) {
            return -3;
        }
        return 0;
    }

    /**
     * 指定されたFileModeとカテゴリで閲覧できるかを返す
     *
     * @param mode FileMode
     * @param category カテゴリ
     */
    public static boolean isViewableInMode(FileMode mode, Category category) {
        // These seven modes are always viewable. EPUB3 is viewable only in the NOVEL category, and
        // every other mode returns false.
        switch (mode) {
            case FILEMODE_AOZORA:
            case FILEMODE_MOJIMONO:
            case FILEMODE_EPUB:
            case FILEMODE_HTML:
            case FILEMODE_EPUB_EACH_ENC:
            case FILEMODE_EPUB_TEXT_FIXEDLAYOUT:
            case FILEMODE_TEXT:
                return true;

            default:
                if (mode == FileMode.FILEMODE_EPUB3
                        && category == Category.NOVEL) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * コンテンツが文字コンテンツかを判定する
     */
    public static final boolean isTextBased(MGOnlineContentsListItem item) {
        // The switch uses the enum's ordinal positions, so reordering the FileMode constants
        // changes the result. Ordinals 0, 3, 5 and 13 always count as text.
        FileMode mode = BookInfoUtils.getFileMode(item, item.volumeNumber);
        // FileMode の序数で判定する
        switch(mode.ordinal()) {
            case 0:
            case 3:
            case 5:
            case 13:
                return true;
            case 8:
                // isComicStyle splits ordinal 8 by the same category test, so an item of that mode
                // is either text or comic, never both.
                return BookInfoUtils.getCategory(item) == Category.NOVEL;

            default:
                break;
        }

        return false;
    }

    /**
     * コンテンツが小説かを判定する
     */
    public static final boolean isNovel(MGOnlineContentsListItem item) {
        return BookInfoUtils.getCategory(item) == Category.NOVEL;
    }

    /**
     * The chapter menu (previous and next story) belongs to the pay-per-view episodes; other books
     * show their table of contents.
     */
    public static final boolean hasContentsMenu(MGOnlineContentsListItem item) {
        return ViewerUtil.isEpisodeContent(item.getContentsId());
    }

    /**
     * コンテンツが漫画スタイルかを判定する
     */
    public static final boolean isComicStyle(MGOnlineContentsListItem item) {
        // Ordinals 4, 6, 7, 9 and 10 always count as comic, and ordinal 8 counts only outside
        // NOVEL. As in isTextBased, the result depends on the order of the constants.
        FileMode mode = BookInfoUtils.getFileMode(item, item.volumeNumber);
        // FileMode の序数で判定する
        switch(mode.ordinal()) {
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
                return true;
            case 8:
                return BookInfoUtils.getCategory(item) != Category.NOVEL;
            default:
        		break;
        }

        return false;
    }

    /**
     * コンテンツがJPEG形式のEPUBかを判定する.
     *
     * @return JPEG形式のEPUBならtrue, それ以外ならfalse
     */
    public static boolean isJpegEpub(MGOnlineContentsListItem item) {
        FileMode mode = BookInfoUtils.getFileMode(item, item.volumeNumber);
        // Only the two JPEG EPUB modes return true.
        switch (mode) {
            case FILEMODE_EPUB_JPEG_OMF:
            case FILEMODE_EPUB_JPEG_FIXEDLAYOUT:
                return true;

            default:
                return false;
        }
    }

    /**
     * コンテンツが縦スクロールのJPEG形式のEPUBかを判定する.
     *
     * @return 縦スクロールのJPEG形式のEPUBならtrue, それ以外ならfalse
     */
    public static boolean isVerticalScroll(MGOnlineContentsListItem item) {
        if (!(isJpegEpub(item))) {
            return false;
        }
        // The direction comes from the item's page-alignment tag, and only a VERTICAL value
        // counts.
        ScrollDirectionType sdType = ScrollDirectionType.fromString(item.getTagValue(SLIM_CONFIG.TagGroupType.PAGE_ALIGNMENT_DIRECTION));
        return (sdType == ScrollDirectionType.VERTICAL);
    }

    /**
     * コンテンツが縦スクロールのJPEG形式のEPUBでないかを判定する.
     *
     * @return 縦スクロールのJPEG形式のEPUBでなければtrue, それ以外ならfalse
     */
    public static boolean isHorizontalScroll(MGOnlineContentsListItem item) {
        // Because this is a plain negation, every item that is not a JPEG EPUB counts as
        // horizontal.
        return !(isVerticalScroll(item));
    }
}
