package com.talbeza.android.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressUtils {

	private CompressUtils() {
	}

    /** バイト配列を圧縮 */
	public static byte[] compress(byte[] data) {
		// The whole input is given at once and finish() marks it complete, so the loop drains
		// compressed output in 128-byte chunks until finished() is true.
		Deflater compresser = new Deflater();
		compresser.setLevel(Deflater.DEFAULT_COMPRESSION);
		compresser.setInput(data);
		compresser.finish();
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
		byte[] buff = new byte[128];
		while(!compresser.finished()) {
			int output_count = compresser.deflate(buff);
			outputstream.write(buff, 0, output_count);
		}
		// end() frees the native zlib memory.
		compresser.end();
		return outputstream.toByteArray();
	}
	
    /** バイト配列を展開 */
	public static byte[] decompress(byte[] data) {
		// Null input gives null; corrupt data also gives null.
		if(data == null) {
			return null;
		}
		Inflater decompresser= new Inflater();
		decompresser.setInput(data);
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buff = new byte[128];
		while(!decompresser.finished()) {
			int output_count;
			try {
				output_count = decompresser.inflate(buff);
			} catch (DataFormatException e) {
				e.printStackTrace();
				decompresser.end();
				return null;
			}
			// 途中で途切れたデータでは先に進めないので失敗とする
			if (output_count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
				decompresser.end();
				return null;
			}
			outputStream.write(buff, 0, output_count);
		}
		decompresser.end();
		return outputStream.toByteArray();
	}
}
