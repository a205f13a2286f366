/*
 * Declares closable block reads of PDF bytes at long file offsets, plus total size.
 */
package com.talbeza.bookreader.container;

import java.io.Closeable;
import java.io.IOException;

interface PdfLoader extends Closeable {
    long getContentSize();
    int getBlock(byte[] buffer, long filePos, int size) throws IOException;
}
