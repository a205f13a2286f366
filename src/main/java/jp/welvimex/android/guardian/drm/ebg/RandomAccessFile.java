/*
 * Presents a DRM chunk through the java.io.RandomAccessFile API. Each read, seek, length and
 * file-pointer call takes the shared ReentrantLock and checks that the content is still open. It
 * then delegates to pkg.data or its chunk, so the chunk's native position serves as the file
 * pointer.
 */
package jp.welvimex.android.guardian.drm.ebg;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import jp.welvimex.android.guardian.drm.DrmContent;

public class RandomAccessFile extends java.io.RandomAccessFile {

	private EbgPackage pkg;
	private ReentrantLock lock;
	
	@Override
	public void close() throws IOException {
		// Closes the superclass first, then the native content under the lock; after that,
		// ensureOpen makes every guarded call throw.
		super.close();
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			pkg.content.close();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setLength(long newLength) throws IOException {
		
	}

	@Override
	public int skipBytes(int count) throws IOException {
		ReentrantLock lock = this.lock;
		lock.lock();
		int ret = 0;
		try {
			ensureOpen();
			if (count <= 0) {
				return ret;
			}
			long pos = pkg.data.chunk.tell();
			long len = pkg.data.getSize();
			// Skips no more than the bytes left: at position 90 of 100, a count of 20 returns 10
			// and seeks to 100. seek takes the same lock again, which a ReentrantLock allows.
			ret = (int)((pos + count > len) ? (len - pos) : count);
			seek(pos + ret);
		} finally {
			lock.unlock();
		}
		return ret;
	}

	@Override
	public void write(int oneByte) throws IOException {
		
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		
	}
	
	@Override
	public void seek(long position) throws IOException {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			ensureOpen();
			pkg.data.chunk.seek(position, DrmContent.Chunk.SEEK_SET);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public long length() throws IOException {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			ensureOpen();
			return pkg.data.getSize();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int read() throws IOException {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			ensureOpen();
			return pkg.data.read();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			ensureOpen();
			return pkg.data.read(buffer);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			ensureOpen();
			return pkg.data.read(buffer, offset, count);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public long getFilePointer() throws IOException {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			ensureOpen();
			return pkg.data.chunk.tell();
		} finally {
			lock.unlock();
		}
	}

	private void ensureOpen() throws IOException {
        // The closed state comes from the content shared through pkg.
        if (pkg.content.isClosed())
            throw new IOException("stream closed");
    }
    
    protected RandomAccessFile() throws IOException {
    	super((File)null, (String)null);
    }
}
