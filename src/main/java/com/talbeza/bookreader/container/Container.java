package com.talbeza.bookreader.container;

import java.io.IOException;

/**
 * A book file opened for reading.
 */
public interface Container {
    void close() throws IOException;

    Publication getPublication();
}
