/*
 * Exposes one DRM chunk as an InputStream. It decrypts while reading when the chunk is marked
 * encrypted, and reads raw bytes otherwise.
 */
package jp.welvimex.android.guardian.drm.ebg;

import java.io.InputStream;

import jp.welvimex.android.guardian.drm.DrmContent;

public class Data extends InputStream {
	DrmContent.Chunk chunk;
	private long size = -1;
	public final long getSize() {
		// -1 means the size is not computed yet; the first call caches the result for all later
		// calls.
		if (size < 0) {
			if (encrypted) {
				if (key == null) {
					throw new IllegalStateException("This chunk is encrypted, but no key given.");
				}
				size = chunk.getSizeWithDecrypt(key);
			}
			else {
				size = chunk.getSize();
			}
		}
		return size;
	}
	
	private boolean encrypted;
	private byte[] key;
	
	@Override
	public int read(byte[] data, int pos, int len) {
		if (encrypted) {
			if (key == null) {
				throw new IllegalStateException("This chunk is encrypted, but no key given.");
			}
			return chunk.read(data, pos, len, key);
		}
		else {
			return chunk.read(data, pos, len);
		}
	}
	
	@Override
	public int read(byte[] data) {
		return read(data, 0, data.length);
	}
	
	@Override
	public int read() {
		byte[] buf = new byte[1];
		// A zero-byte read counts as end of stream and returns -1; otherwise the byte is masked to
		// 0..255.
		return ((this.read(buf, 0, 1) == 0) ? -1 : (buf[0] & 0xff));
	}
}
