/*
 * Serves fixed-layout EPUB content straight from a ZIP archive. The archive is opened once in the
 * constructor, openContent looks up each path as an exact entry name, and close releases the
 * superclass resources before closing the archive.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 固定レイアウトEPUBのZIPに対応するコンテナ。
 */
public class FixedLayoutEpubZipContainer extends AbstractFixedLayoutEpubContainer {
    private final ZipFile mZipFile;

    /**
     * コンストラクタ。
     *
     * @param srcFile 開くZIPファイル。
     * @throws IOException ZIPを開けない場合。
     */
    public FixedLayoutEpubZipContainer(@NonNull File srcFile) throws IOException {
        mZipFile = new ZipFile(srcFile);
    }

    @Override
    public void close() throws IOException {
        super.close();
        mZipFile.close();
    }

    @Override @NonNull
    public InputStream openContent(@NonNull String path) throws IOException {
        ZipEntry entry = mZipFile.getEntry(path);
        if (entry == null) {
            // A missing entry is an IOException, never a null stream.
            throw new IOException(path + " is not found.");
        }
        return mZipFile.getInputStream(entry);
    }
}
