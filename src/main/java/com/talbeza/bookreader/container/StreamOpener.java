package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * The object that the Renderer uses to access source document contents.
 */
public interface StreamOpener {
    /**
     * The containers here throw IOException for a missing or out-of-root uri rather than returning
     * null.
     */
    InputStream openContent(@NonNull String uri) throws IOException;
}
