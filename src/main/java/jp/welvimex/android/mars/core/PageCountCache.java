/*
 * Mutable record of page-layout settings together with a page-count array. The constructor gives
 * every @NonNull field a default value.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.util.Arrays;

import jp.welvimex.android.mars.core.setting.FontFamily;

public class PageCountCache {

    @NonNull
    public ScreenOrientation screenOrientation;
    public int pageWidth;
    public int pageHeight;
    public int marginTop;
    public int marginBottom;
    public int marginLeft;
    public int marginRight;
    public boolean verticalWriting;
    public boolean twoPageSpread;
    @NonNull
    public SynthesisType synthesisType;
    @NonNull
    public FontFamily fontFamily;
    @NonNull
    public String bookTitle;
    public int[] pages;
    public float scaleFactor;
    public int spreadGap;
    public int columnCount;
    public int fontSize;
    public float lineHeight;
    public boolean usingRuby;
    @NonNull
    public String userStyle;

    public PageCountCache() {
        screenOrientation = ScreenOrientation.PORTRAIT;
        synthesisType = SynthesisType.FILL_EACH_HALF;
        fontFamily = FontFamily.DEFAULT;
        bookTitle = "";
        userStyle = "";
        // Starts empty rather than null, so pages.length can be read without a check.
        pages = new int[0];
    }

    public final void setPages(@NonNull int[] pages) {
        // Stores a copy, so later writes to the caller's array do not change the cache. A null
        // argument throws when pages.length is read.
        this.pages = Arrays.copyOf(pages, pages.length);
    }
}
