/*
 * Holds the UTF-8 bytes of a string so they can be digested with MD5 and printed as lowercase hex,
 * e.g. new ByteString(s).md5().toHex() gives 32 hex characters.
 */
package jp.welvimex.android.chogazo.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bytes of a string, for digests.
 */
public final class ByteString {
    private final byte[] bytes;

    public ByteString(String s) {
        this(s.getBytes(StandardCharsets.UTF_8));
    }

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public ByteString md5() {
        try {
            return new ByteString(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so reaching this means a broken runtime, not
            // bad input.
            throw new AssertionError(e);
        }
    }

    public String toHex() {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
