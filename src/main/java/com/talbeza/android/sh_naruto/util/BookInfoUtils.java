/*
 * Maps an online contents list item to a renderer mode and to a category, and tells whether a mode
 * is an EPUB variant. getFileMode checks for an AOZORA publisher first, falls back on the item's
 * own kind when volumeNumber is -1, and otherwise switches on volumeNumber as a format code.
 * isEpubItem chains getFileMode with the item's own volumeNumber into isEpubMode. getCategory
 * works apart from these, using the contents type ordinal and then the publisher.
 */
package com.talbeza.android.sh_naruto.util;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

/**
 * 本に関する便利メソッドを定義する。
 */
public class BookInfoUtils {

    /**
     * レンダラーの種類を定義。
     */
    public enum FileMode {
        FILEMODE_AOZORA,    //青空文庫形式。
        FILEMODE_TEXT,      //テキスト形式。
        FILEMODE_IMG,
        FILEMODE_EPUB,      //EPUB形式。
        FILEMODE_EPUB_FIXEDLAYOUT,
        FILEMODE_EPUB_EACH_ENC,
        FILEMODE_EPUB_OMF,
        FILEMODE_EPUB_TEXT_FIXEDLAYOUT,
        FILEMODE_EPUB3,
        FILEMODE_EPUB_JPEG_OMF,
        FILEMODE_EPUB_JPEG_FIXEDLAYOUT,
        FILEMODE_HTML,      //html形式。
        FILEMODE_MG,
        FILEMODE_MOJIMONO,
        FILEMODE_WALLPAPER, // 壁紙
        FILEMODE_MUSIC,     // 音楽
        FILEMODE_VIDEO,     // 動画
        /**
         * getFileMode never returns this value; unmatched codes fall back to FILEMODE_MG instead.
         */
        FILEMODE_UNKNOWN,
    }

    /**
     * カテゴリを定義。
     */
    public enum Category {
        COMMIC,
        NOVEL,
        WALLPAPER,
        VIDEO,
        MUSIC,
    }

    /**
     * ページ捲りの方向を定義。
     */
    public enum PageDirection {
        TO_RIGHT,   //右捲り
        TO_LEFT,    //左捲り
        TO_BOTTOM,  //上下方向捲り
        AUTO        //自動的に決定する
    }

    /**
     * OnlineListItem情報からファイル表示モードを返す。
     * @return ファイル表示モード
     */
    public static FileMode getFileMode(MGOnlineContentsListItem contentsItem, int volumeNumber) {
        // The publisher test runs before the format code, so an AOZORA item gets AOZORA mode
        // whatever its volumeNumber; toUpperCase makes it case-insensitive, so "Aozora" matches
        // too.
        String publisher = contentsItem.getPublisher();
        if (publisher != null && publisher.toUpperCase().equals("AOZORA")) {
            return FileMode.FILEMODE_AOZORA;
        }

        // -1 means no format code is known, so the mode is guessed from the item itself.
        if (volumeNumber == -1) {
            Log.w("PUBLIS", "BookInfoUtils : setBookInfoFileMode() cannot load content format");
            if (contentsItem != null) {
                // The novel or bunko test takes priority over the contents type.
                if (contentsItem.isNovelOrBunko()) {
                    return FileMode.FILEMODE_MOJIMONO;
                }
                MGOnlineContentsListItem.ContentsType contentsType = contentsItem.getContentsType();
                // Contents types other than these three fall out of the switch to FILEMODE_MG
                // below.
                switch (contentsType) {
                    case wallpaper:
                        return FileMode.FILEMODE_WALLPAPER;
                    case sound:
                        return FileMode.FILEMODE_MUSIC;
                    case video:
                        return FileMode.FILEMODE_VIDEO;
                }
            }
            return FileMode.FILEMODE_MG;
        }

        FileMode fileMode;
        // Format codes map one-to-one to modes; codes not listed here, such as 1, 7 or 10, become
        // FILEMODE_MG.
        switch (volumeNumber) {
            case 0:
                fileMode = FileMode.FILEMODE_MOJIMONO;
                break;
            case 2:
                fileMode = FileMode.FILEMODE_WALLPAPER; // 壁紙
                break;
            case 3:
                fileMode = FileMode.FILEMODE_MUSIC; // 音楽
                break;
            case 4:
                fileMode = FileMode.FILEMODE_VIDEO; // 動画
                break;
            case 5:
                fileMode = FileMode.FILEMODE_EPUB; // epub
                break;
            case 6:
                fileMode = FileMode.FILEMODE_EPUB_FIXEDLAYOUT;
                break;
            case 8:
                fileMode = FileMode.FILEMODE_EPUB_EACH_ENC;
                break;
            case 9:
                fileMode = FileMode.FILEMODE_EPUB_OMF;
                break;
            case 11:
                fileMode = FileMode.FILEMODE_EPUB_TEXT_FIXEDLAYOUT;
                break;
            case 12:
                fileMode = FileMode.FILEMODE_EPUB3; // epub3
                break;
            case 13:
                fileMode = FileMode.FILEMODE_EPUB_JPEG_OMF;
                break;
            case 14:
                fileMode = FileMode.FILEMODE_EPUB_JPEG_FIXEDLAYOUT;
                break;
            default:
                fileMode = FileMode.FILEMODE_MG; // その他。
                break;
        }
        return fileMode;
    }

    /**
     * OnlineListItem情報からEpubであるかを返す。
     * @return Epubである場合true
     */
    public static boolean isEpubItem(MGOnlineContentsListItem contentsItem) {
        if (contentsItem == null) {
            return false;
        }
        // Uses the item's own volumeNumber field, so an item holding -1 takes the fallback path,
        // whose results never include an EPUB mode.
        FileMode mode = getFileMode(contentsItem, contentsItem.volumeNumber);
        return isEpubMode(mode);
    }

    /**
     * ファイル表示モードよりEpubモードであるかを返す。
     * @return Epubである場合true
     */
    public static boolean isEpubMode(FileMode fileMode) {
        // Every EPUB variant counts, including EPUB3 and the fixed-layout, OMF and JPEG ones; all
        // other modes, HTML among them, give false.
        switch(fileMode) {
            case FILEMODE_EPUB:
            case FILEMODE_EPUB_FIXEDLAYOUT:
            case FILEMODE_EPUB_EACH_ENC:
            case FILEMODE_EPUB_OMF:
            case FILEMODE_EPUB_TEXT_FIXEDLAYOUT:
            case FILEMODE_EPUB3:
            case FILEMODE_EPUB_JPEG_OMF:
            case FILEMODE_EPUB_JPEG_FIXEDLAYOUT:
                return true;
            default:
                return false;
        }
    }

    /**
     * OnlineListItem情報からカテゴリを返す。
     * @param item 対象となるOnlineListItem
     * @return 変換されたカテゴリ
     */
    public static Category getCategory(MGOnlineContentsListItem item) {
        MGOnlineContentsListItem.ContentsType type = item.getContentsType();

        // ContentsType の序数で判定し、該当しない場合は publisher で判定する
        switch (type.ordinal()) {
            case 1:
                return Category.WALLPAPER;
            case 0:
            case 5:
            case 7:
                return Category.COMMIC;
            case 4:
            case 6:
                return Category.NOVEL;
            default:
                // Publisher fallback: AOZORA and MAGAZINE are compared case-insensitively, while
                // the two light-novel spellings must match exactly.
                String publisher = item.getPublisher();
                if (publisher != null) {
                    if (publisher.toUpperCase().equals("AOZORA")) {
                        return Category.NOVEL;
                    } else if (publisher.toUpperCase().equals("MAGAZINE")) {
                        return Category.COMMIC;
                    } else if (publisher.equals("らのべ") || publisher.equals("ラノベ")) {
                        return Category.NOVEL;
                    }
                }
                Log.e("PUBLIS", "ContentsType not found =>" + type);
                // Null is returned when neither the ordinal nor the publisher matches, so callers
                // must handle a null category.
                return null;
        }
    }
}
