package jp.welvimex.android.mars.core;

/**
 * The running header and footer (page number) drawn by the renderer.
 */
public class PageHeaderSettings {
    public boolean headerVisible;
    public boolean footerVisible;
    public float headerFontSize;
    public float footerFontSize;
    public int headerColor;
    public int footerColor;
    public String headerFontName;
    public String footerFontName;
}
