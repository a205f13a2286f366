/*
 * Streams a ByteBuffer's remaining bytes one at a time. Each byte is masked to 0..255, and -1 is
 * returned once the buffer is empty.
 */
package jp.welvimex.android.guardian.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

final class ByteBufferInputStream extends InputStream {
	ByteBuffer buffer;
	
	@Override
	public final int read() {
		return buffer.remaining() > 0 ? 0xff & buffer.get() : -1;
	}
}
