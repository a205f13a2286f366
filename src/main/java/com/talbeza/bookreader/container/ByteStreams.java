/*
 * Reads an input stream to its end into a byte array by copying it, 4096 bytes at a time, into an
 * in-memory output stream; neither stream is closed here.
 */
package com.talbeza.bookreader.container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
* An utility class for operations on byte arrays and streams. 
*/ 
public class ByteStreams { 

    public static byte[] toByteArray(InputStream in) throws IOException { 
	ByteArrayOutputStream out = new ByteArrayOutputStream(); 
	copy(in, out); 
	return out.toByteArray(); 
    } 
    
	private static <T> void checkNotNull(T reference) { 
		if (reference == null) { 
			throw new NullPointerException(); 
		} 
	} 

	private static void copy (InputStream from, OutputStream to) throws IOException { 
		checkNotNull(from); 
		checkNotNull(to); 
		// The loop stops only when read returns -1, so each chunk of r bytes is written before the
		// next read.
		byte[] buf = new byte[4096]; 
		while (true) { 
			int r = from.read(buf); 
			if (r == -1) { 
				break; 
			} 
			to.write(buf, 0, r); 
		} 
	} 
}
