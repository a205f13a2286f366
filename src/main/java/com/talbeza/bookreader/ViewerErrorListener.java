/*
 * Receives each viewer error through a single method.
 */
package com.talbeza.bookreader;

public interface ViewerErrorListener {
    void onError(ViewerError error);
}
