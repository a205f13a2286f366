/*
 * Wraps a protected content file that native code opens. open passes the path to native code,
 * which returns the instance with its form type, format type and chunk list filled in. Each Chunk
 * reads, seeks and hashes its own data through native methods, and can decrypt with a key the
 * caller supplies. close releases the native side once.
 */
package jp.welvimex.android.guardian.drm;

import java.io.IOException;

import jp.welvimex.android.guardian.util.HexUtil;

public class DrmContent {
	public static class Chunk {
		/**
		 * whence values for seek, in the C fseek order: start, current position, end.
		 */
		public static final int SEEK_SET = 0;
		public static final int SEEK_CUR = 1;
		public static final int SEEK_END = 2;
		
		private String type;
		private long size;
		private int index;
		private long stream_pointer;
		
		public byte[] getDigest() {
			return nativeGetDigest();
		}
		
		public String getHexDigest() {
			return HexUtil.toHex(getDigest());
		}
		
		public int read(byte[] data, int offset, int size) {
			return nativeRead(data, offset, size);
		}
		
		public int read(byte[] data, int offset, int size, byte[] key) {
			return nativeReadWithDecrypt(data, offset, size, key);
		}
		
		public long tell() {
			return nativeTell();
		}
		
		public void seek(long offset, int whence) {
			nativeSeek(offset, whence);
		}
		
		public String getType() {
			return type;
		}
		
		public long getSize() {
			return size;
		}
		
		/**
		 * Size of the data after decryption, computed natively from key; getSize returns the
		 * stored size instead.
		 */
		public long getSizeWithDecrypt(byte[] key) {
			return nativeGetSizeWithDecrypt(key);
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("type: " + type + "\n");
			sb.append("size: " + size + "\n");
			// Shows only the first ten hex characters of the digest.
			sb.append("sha256: " + getHexDigest().substring(0, 10));
			return sb.toString();
		}
		
		private native byte[] nativeGetDigest();
		private native int nativeRead(byte[] data, int offset, int size);
		private native int nativeReadWithDecrypt(byte[] data, int offset, int size, byte[] key);
		private native long nativeTell();
		private native void nativeSeek(long offset, int whence);
		private native long nativeGetSizeWithDecrypt(byte[] key);
	}
	
	private String form_type;
	public String getFormType() { return form_type; }
	
	private String format_type;
	public String getFormatType() { return format_type; }
	
	private long stream_pointer;
	
	private Chunk[] chunks;
	public Chunk[] getChunks() { return chunks; }
	
	public static DrmContent open(String filename) throws IOException {
		return nativeOpen(filename);
	}
	
	private boolean mOpened = true;
	
	/**
	 * The mOpened guard makes native close run at most once; repeated calls do nothing.
	 */
	public void close() {
		if (mOpened) {
			nativeClose();
			mOpened = false;
		}
	}
	
	public boolean isClosed() {
		return !mOpened;
	}
	
	/**
	 * Private, so instances come only from nativeOpen.
	 */
	private DrmContent() {}
	
	private native static DrmContent nativeOpen(String filename);
	private native void nativeClose();
}
