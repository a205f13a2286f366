/*
 * Holds one bookmark or history entry in public fields, filled by the full constructor or copied
 * from another item, with defaults of -1 for numbers and a zero timestamp. checked is
 * package-visible so the list adapter can track edit-mode selection, and getDateText formats the
 * timestamp for display.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.text.format.DateFormat;

/**
 * 書籍の履歴・しおりのリスト項目を表すクラス
 */
public class BookMarkListItem {
    public String   contentId    = null;                      // コンテントID
    /**
     * In the bookmark list this value is shown as a percent for novels and as a page count
     * otherwise.
     */
    public int      pageNumber   = -1;                      // ページ数
    public String   note         = null;
    public int      chapter      = -1;
    public int      volume       = -1;
    public int      type         = 0;
    public String   title        = null;                      // タイトル
    /**
     * Boxed milliseconds; getDateText unboxes it, so it must not be null when formatted.
     */
    public Long     timestamp    = (long) 0;                  // タイムスタンプ（ミリ秒）
    /**
     * Written by the adapter's checkbox listener and uncheckAll.
     */
    boolean         checked      = false;                     // 編集モード時チェック状態
    private boolean hidden       = false;
    public int      index        = -1;

    // コピーコンストラクタ（チェック状態とindexはコピーしない）
    public BookMarkListItem(BookMarkListItem item) {
        // checked, hidden and index keep their defaults in the copy; the other fields are copied
        // by reference.
        contentId  = item.contentId;
        pageNumber = item.pageNumber;
        chapter    = item.chapter;
        volume     = item.volume;
        type       = item.type;
        title      = item.title;
        timestamp  = item.timestamp;
        note       = item.note;
    }

    public BookMarkListItem(String contentId, int pageNumber, int chapter, int volume, int type,
        String title, Long timeStamp, String note) {
        super();
        this.contentId    = contentId;
        this.pageNumber   = pageNumber;
        this.chapter      = chapter;
        this.volume       = volume;
        this.type         = type;
        this.title        = title;
        this.timestamp    = timeStamp;
        this.note         = note;
    }

    public BookMarkListItem() {
        // Blank entry: empty strings, -1 for page, chapter and volume, type 0 and timestamp 0.
        this("", -1, -1, -1, 0, "", (long) 0, "");
    }

    public final String getDateText() {
        // The pattern starts with a space, which stays in the output; kk is the hour from 1 to 24
        // in the device's time zone.
        return DateFormat.format(" yyyy/MM/dd kk:mm", timestamp.longValue()).toString();
    }
}
