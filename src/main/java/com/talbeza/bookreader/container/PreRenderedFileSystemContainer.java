package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Container implementation for PRE, which accesses contents in the file system.
 */
public class PreRenderedFileSystemContainer extends AbstractPreRenderedContainer {
    /** A path to the rootUri for contents. */
    @NonNull
    private final File mRootDirectory;
    
    /**
     * A constructor.
     * @param rootDirectory the root directory of the contents.
     */
    public PreRenderedFileSystemContainer(@NonNull File rootDirectory) {
        if (rootDirectory == null) {
            throw new NullPointerException();
        }
        mRootDirectory = rootDirectory;
    }
    
    /** Returns the rootUri directory of the book. */
    @NonNull
    public File getRootDirectory() {
        return mRootDirectory;
    }
    
    @Override
    public InputStream openContent(@NonNull String uri) throws IOException {
        File file = new File(mRootDirectory, uri);
        // Canonical paths resolve ".." and symbolic links, so the check below compares where the
        // file really is.
        String rootPath = mRootDirectory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A trailing separator stops a sibling like "/books2/x" from matching root "/books". It
        // also rejects the root itself.
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!filePath.startsWith(rootPrefix)) {
            // A path outside the root is reported as not found.
            throw new IOException(uri + " is not found.");
        }
        return new FileInputStream(file);
    }
}
