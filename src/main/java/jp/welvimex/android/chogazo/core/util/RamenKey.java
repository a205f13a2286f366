package jp.welvimex.android.chogazo.core.util;

/**
 * Tile keys: a page index and the key of its image, as "index:key".
 */
public final class RamenKey {
    private RamenKey() {
    }

    public static String makeKey(int index, String key) {
        return index + ":" + key;
    }

    /** The image key; a key made without an index is returned as it is. */
    public static String extractKey(String rawKey) {
        int separator = rawKey.indexOf(':');
        if (separator <= 0 || !isDigits(rawKey.substring(0, separator))) {
            return rawKey;
        }
        return rawKey.substring(separator + 1);
    }

    /** The page index, or -1 for a key made without an index. */
    public static int parseIndex(String rawKey) {
        int separator = rawKey.indexOf(':');
        if (separator <= 0 || !isDigits(rawKey.substring(0, separator))) {
            return -1;
        }
        return Integer.parseInt(rawKey.substring(0, separator));
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return s.length() > 0 && s.length() < 10;
    }
}
