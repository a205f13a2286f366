/*
 * Told when a text selection starts, when it changes, and when it finishes with its text.
 */
package com.talbeza.bookreader;

public interface SelectionListener {
    void onSelectionStarted();

    void onSelectionChanged();

    void onSelectionFinished(String selectedText);
}
