package com.talbeza.android.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums cover at most 1024 bytes of a file plus the extra bytes ad.
 */
public class MDUtils {
    public static class NoSpaceLeftOnDeviceException extends IOException{
    }
    
    static enum ReadPos {
        HEAD, TAIL
    }
    
    private final static ReadPos defaultReadPos = ReadPos.TAIL;
    
    /**
     * Each byte becomes two lowercase hex digits, zero padded: 0x0A becomes "0a".
     */
    public static String toHexString(final byte[] in) {
        StringBuilder ret = new StringBuilder(2 * in.length);

        for (byte b : in) {
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                ret.append('0');
            }
            ret.append(s);
        }
        String rets = ret.toString();
        if (rets.length() != 2 * in.length) {
            new IllegalStateException("ret length is wrang");
        }
        return rets;
    }
    public static String md5Hex(final byte[] data) throws NoSuchAlgorithmException {
        return toHexString(digest2(data, "MD5"));
    }
    public static byte[] digest2(final byte[] data, final String algorithm) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        return messageDigest.digest(data);
    }    
    private static byte[] partialDigest(final String path, final byte[] ad, final String algorithm, final ReadPos pos)
            throws NoSuchAlgorithmException, IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(path), 8192);
        byte temp[] = new byte[8192];
        MessageDigest md = MessageDigest.getInstance(algorithm);
        if (pos == ReadPos.TAIL) {
            // TAIL hashes the last 1024 bytes: a 5000-byte file skips 3976. Files of 1024 bytes or
            // less are read whole.
            long skip_size = is.available() - 1024;
            if (skip_size > 0) {
                is.skip(skip_size);
            }
        }
        int byteSize = 0;
        int dataSize = 0;

        do {
            // Each read is capped at the bytes still needed to reach 1024 and at the 8192-byte
            // buffer.
            int l = 1024- byteSize;
            if (l > 8192) {
                l = 8192;
            }
            dataSize = is.read(temp, 0, l);

            if (dataSize > 0) {
                md.update(temp, 0, dataSize);
            }
            byteSize += dataSize;
        } while (dataSize != -1 && byteSize < 1024);
        is.close();

        // ad is hashed after the file bytes, so the checksum depends on both.
        md.update(ad);
        return md.digest();
    }

    private static byte[] partialDigestMd5(final String path, final byte[] ad)
            throws NoSuchAlgorithmException, IOException {
        return partialDigest(path, ad, "MD5", defaultReadPos);
    }

    // 保存処理
    public static byte[] saveWithChecksum(final String tmpFilePath, final String filePath, final byte[] ad)
            throws NoSuchAlgorithmException, IOException {
        // The digest of tmpFilePath is written to filePath. It throws when free space is no larger
        // than the digest length.
        byte[] csum = partialDigestMd5(tmpFilePath, ad);
        if (FileUtils.getAvailableBytes(tmpFilePath) <= csum.length) {
            throw new NoSpaceLeftOnDeviceException();
        }
        FileOutputStream os = new FileOutputStream(filePath);
        os.write(csum);
        os.close();
        return csum;
    }
    public static int getMd5Length() {
        return getDigestLength("MD5");
    }

    private static int getDigestLength(final String algorithm) {
        MessageDigest dig;
        try {
            dig = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns 0 when the algorithm is unavailable.
            return 0;
        }
        return dig.getDigestLength();
    }

    public static boolean verifyChecksum(final String tmpFilePath, final String filePath, final byte[] ad)
            throws NoSuchAlgorithmException, IOException {

        // Here filePath holds the data and tmpFilePath holds the stored checksum, the reverse of
        // the roles in saveWithChecksum.
        byte[] csum = partialDigestMd5(filePath, ad);

        byte[] csum2 = new byte[csum.length];
        InputStream is = new FileInputStream(tmpFilePath);
        int t = 0;
        do {
            int l = is.read(csum2, t, csum2.length - t);
            t += l;
            if (l == -1 || t == csum2.length) {
                break;
            }
       } while (t != csum2.length);

        is.close();
        if (toHexString(csum2).equals(toHexString(csum))) {
            return true;
        }

        // A checksum over the first 1024 bytes is accepted too, so checksums made with HEAD order
        // still verify.
        byte[] readHeadCsum = partialDigest(filePath, ad, "MD5", ReadPos.HEAD);
        if (toHexString(csum2).equals(toHexString(readHeadCsum))) {
            return true;
        }

        return false;
    }
}
