/*
 * Serves EPUB resources straight from a ZIP archive that is opened once in the constructor and
 * held until close. Each URI is looked up as an exact entry name. openContent throws IOException
 * for an unknown name, while getContentSize returns -1 for one.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ReflowableEpubZipContainer extends AbstractReflowableEpubContainer {
    private final String mPath;
    private final ZipFile mZipFile;
    
    public ReflowableEpubZipContainer(@NonNull String path) throws IOException {
        if (path == null) {
            throw new NullPointerException();
        }
        mPath = path;
        // The archive is opened eagerly, so a missing or non-ZIP file fails here with an
        // IOException.
        mZipFile = new ZipFile(new File(path));
    }

    @Override
    public final InputStream openContent(@NonNull String uri) throws IOException {
        // The uri is used as the entry name exactly as given; a leading slash or "./" prefix will
        // not match an entry stored without it.
        ZipEntry zipEntry = mZipFile.getEntry(uri);
        if (zipEntry == null) {
            throw new IOException(uri + " is not found.");
        }
        return mZipFile.getInputStream(zipEntry);
    }
    
    @Override
    public final void close() throws IOException {
        mZipFile.close();
    }    
    
    /** Returns the path to the book. */
    @NonNull
    public final String getPath() {
        return mPath;
    }
    
    /**
     * Returns the raw file size described in the book.
     * @param uri the relative URI
     */
    @Override
    public final long getContentSize(@NonNull String uri) {
        ZipEntry zipEntry = mZipFile.getEntry(uri);
        if (zipEntry == null) {
            return -1;
        }
        // ZipEntry.getSize itself returns -1 when the archive does not record the uncompressed
        // size, so callers see the same value as for a missing entry.
        return zipEntry.getSize();
    }    
}
