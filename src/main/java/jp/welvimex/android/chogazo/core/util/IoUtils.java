/*
 * Stream helpers: closing while ignoring IOException, and a blocking read that fills an array of
 * exact length.
 */
package jp.welvimex.android.chogazo.core.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class IoUtils {
    private IoUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads exactly length bytes. */
    public static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            // read may return fewer bytes than asked, so loop until the array is full; an early
            // end of stream throws instead of returning a short array.
            int read = in.read(bytes, offset, length - offset);
            if (read < 0) {
                throw new IOException("unexpected end of stream");
            }
            offset += read;
        }
        return bytes;
    }
}
