/*
 * Bookmark record with title, memo and page index. The strings start as null and the index as -1.
 */
package com.talbeza.android.sh_naruto.viewer.common;

class BookMark {
  private String title = null;
  private String memo = null;
  private int pageIndex = -1;

  public BookMark() {
    this((byte) 0);
  }

  private BookMark(byte dummy) {}
}
