package jp.welvimex.android.guardian.util;

public final class HexUtil {
    private HexUtil() {
    }

    /** Lower-case hexadecimal digits of the bytes, two per byte. */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
