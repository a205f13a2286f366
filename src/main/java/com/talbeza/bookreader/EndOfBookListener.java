/*
 * Told when reading reaches the start or the end of the book, each with a side flag.
 */
package com.talbeza.bookreader;

public interface EndOfBookListener {
    void onStartOfBook(boolean isLeft);

    void onEndOfBook(boolean isRight);
}
