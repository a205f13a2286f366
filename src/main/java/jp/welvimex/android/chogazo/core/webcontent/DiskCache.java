/*
 * Reads page bytes back from files in cacheDir, each named by the MD5 hex digest of the page URL.
 * WebContentLoader writes the files through tempDir using the same toFileName.
 */
package jp.welvimex.android.chogazo.core.webcontent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.welvimex.android.chogazo.core.util.ByteString;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;

class DiskCache {

    /**
     * WebContentLoader writes each download here first and then renames it into cacheDir, so
     * readCachedBytes never opens a half-written file.
     */
    File tempDir;
    File cacheDir;

    @Nullable
    public final byte[] readCachedBytes(@NonNull String url) {
        final File md5File = new File(cacheDir, toFileName(url));
        // Missing files and I/O errors both give null, which makes the caller download the page
        // again.
        if (!md5File.isFile()) {
            return null;
        }

        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(md5File));
            return IoUtils.readBytes(in, (int)md5File.length());
        } catch (IOException e) {
            CgvLog.error(e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * A URL always maps to the same 32-character hex name.
     */
    static String toFileName(@NonNull String url) {
        return new ByteString(url).md5().toHex();
    }
}
