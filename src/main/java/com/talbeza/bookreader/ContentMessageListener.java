package com.talbeza.bookreader;

/**
 * A listener that your app can register to receive messages transmitted from the content.
 */
public interface ContentMessageListener {
    /**
     * Called with a message transmitted from the content.
     * @param text The text transmitted from the content.
     */
    void onContentMessageCallback(String text);
}
