/*
 * Thin static wrappers over three native byte-array routines: base64 decoding, RC4 decryption and
 * SHA1 signing. Each returns null on null input without touching the native side, holds the class
 * lock, and brackets the native call with MGNativeManager.acquire and release. release sits in
 * finally, so it runs even if the native call throws.
 */
package com.talbeza.android.sh_naruto.common;

/**
 * ネイティブメソッドの呼び出しを行うメソッド群を提供する。
 */
public class NativeMethods {

	/** ネイティブライブラリ内でのbase64デコードを行う。 */
	public static synchronized byte[] base64Decode(byte[] target) {
		if (target == null) {
			return null;
		}
		
		try {
			MGNativeManager.acquire();
			return nativeBase64Decode(target);
		}
		finally {
			MGNativeManager.release();
		}
	}

	/** ネイティブライブラリ内でのrc4複合復号化を行う。 */
	public static synchronized byte[] rc4Decrypt(byte[] data, byte[] key) {
		if (data == null || key == null) {
			return null;
		}
		
		try {
			MGNativeManager.acquire();
			return nativeRC4Decrypt(data, key);
		}
		finally {
			MGNativeManager.release();
		}
	}
	
	/** ネイティブライブラリ内でのSHA1署名を行う。 */
	public static synchronized byte[] sha1Sign(byte[] target) {
		if (target == null) {
			return null;
		}
		
		try {
			MGNativeManager.acquire();
			return nativeSHA1Sign(target);
		}
		finally {
			MGNativeManager.release();
		}
	}

	/**
	 * ネイティブライブラリ内でのbase64デコードを行う。
	 */
	private static native byte[] nativeBase64Decode(byte[] target);
	
	/**
	 * ネイティブライブラリ内でのrc4複合復号化を行う。
	 */
	private static native byte[] nativeRC4Decrypt(byte[] data, byte[] key);
	
	/**
	 * ネイティブライブラリ内でのSHA1署名を行う。
	 */
	private static native byte[] nativeSHA1Sign(byte[] target);
}
