/*
 * String helpers for paths inside a book: resolving a relative href against the file that holds
 * it, dropping query and fragment, and a case-insensitive suffix test.
 */
package jp.welvimex.android.chogazo.core.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Resolves a relative href against the path of the file that holds it (both paths inside
     * the book, without a leading slash): "OEBPS/text/p1.xhtml" + "../img/a.jpg" = "OEBPS/img/a.jpg".
     */
    public static String resolvePath(String basePath, String relPath) {
        if (relPath == null) {
            return null;
        }
        // A leading slash means the book root: the base is ignored and only that slash is removed,
        // with no dot-segment handling.
        if (relPath.startsWith("/")) {
            return relPath.substring(1);
        }
        Deque<String> parts = new ArrayDeque<>();
        if (basePath != null) {
            // Only the base's directory counts: its file name is dropped, and a base with no slash
            // adds nothing.
            int slash = basePath.lastIndexOf('/');
            if (slash >= 0) {
                for (String part : basePath.substring(0, slash).split("/")) {
                    if (!part.isEmpty()) {
                        parts.addLast(part);
                    }
                }
            }
        }
        for (String part : relPath.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                // A .. at the book root is dropped, e.g. base "a.xhtml" with "../x.jpg" gives
                // "x.jpg".
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
            } else {
                parts.addLast(part);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /** The string without its query and fragment. */
    public static String stripQuery(String s) {
        if (s == null) {
            return null;
        }
        int end = s.length();
        int query = s.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = s.indexOf('#');
        // Whichever of ? and # comes first ends the path, e.g. "a.jpg?x=1#y" and "a.jpg#y?x" both
        // give "a.jpg".
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return s.substring(0, end);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        // Both sides are lower-cased with Locale.US so the result does not depend on the device
        // locale; null on either side gives false.
        return s != null && suffix != null
                && s.toLowerCase(Locale.US).endsWith(suffix.toLowerCase(Locale.US));
    }
}
