package jp.welvimex.android.mars.core;

/**
 * Receives a reading position (a CFI or an ACS position) asked of the renderer.
 */
public interface BookmarkReceiver<T> {
    void onBookmarkReturned(T bookmark);
}
