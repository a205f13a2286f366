package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The files of an open reflowable book, read by the renderer.
 */
public interface FileProvider {
    /** @return the size in bytes, or -1 when unknown or absent */
    long getContentSize(@NonNull String location);

    /** @return the file's stream, or null when absent */
    @Nullable
    InputStream getInputStream(@NonNull String location) throws IOException;

    /** @return whether the file is scrambled and must be descrambled before use */
    boolean isScrambled(@NonNull String location);
}
