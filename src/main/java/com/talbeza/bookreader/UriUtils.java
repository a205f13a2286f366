/*
 * Turns URIs reported by viewer JavaScript into reference strings, and classifies those strings as
 * EPUB CFI, char-index or "-acs-position-" references. convertMarsReference and convertCgvUri both
 * pass a URI that starts with "#epubcfi(" through without its "#". Otherwise the first normalizes
 * dot segments through java.net.URI and the second only percent-decodes. The predicates check only
 * prefixes, suffixes or a contained marker, and convertToCharIndexContainer relies on isCharIndex
 * before it parses the packed number. All members are static and the class holds no state.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

import jp.welvimex.android.mars.core.MarsView;

class UriUtils {
    private static final String CHAR_INDEX_PREFIX = "char-index(";
    private static final String FRAGMENT_SUFFIX = ")";
    private static final String EPUB_CFI_PREFIX = "epubcfi(";
    private static final String ACS_POSITION_MARK = "-acs-position-";

    private UriUtils() {
    }

    /**
     * {@link MarsView}上のJavaScriptから送出されるURIを正規化し、参照文字列に変換する。
     *
     * @param marsUrl {@link MarsView}上のJavaScriptから送出されるURIだったもの。パーセントエンコードされている可能性がある。
     * @return EPUB CFIの場合はそのフラグメント、"-acs-position-"以外のフラグメントを持つ場合は正規化したパス、
     * それ以外は正規化したURI文字列。正規化に失敗した場合はnull。
     */
    @Nullable
    static String convertMarsReference(@Nullable Uri marsUrl) {
        if (marsUrl == null) {
            return null;
        }

        String urlString = marsUrl.toString();
        // The test is on the raw string, so only a URI made of nothing but a fragment starting
        // with "epubcfi(" takes this branch; "#epubcfi(/6/4)" gives "epubcfi(/6/4)".
        if (urlString.startsWith("#" + EPUB_CFI_PREFIX)) {
            return urlString.substring(1);
        }
        Uri normalizedUri = UriUtils.normalizeUri(marsUrl);
        if (normalizedUri == null) {
            return null;
        }
        // The fragment is read from the original marsUrl, not from normalizedUri. Any other
        // fragment is dropped by returning only the path, so "/OEBPS/a/../b.xhtml#p1" yields
        // "/OEBPS/b.xhtml". A "-acs-position-" fragment, or no fragment at all, keeps the whole
        // normalized URI.
        if (marsUrl.getFragment() != null && !marsUrl.getFragment().startsWith(ACS_POSITION_MARK)) {
            return normalizedUri.getPath();
        } else {
            return normalizedUri.toString();
        }
    }

    /**
     * {@link android.webkit.WebView}上のJavaScriptから送出されるURIだったものをEPUBフラグメント識別子へ変換して返す。
     *
     * @param javascriptUri {@link android.webkit.WebView}上のJavaScriptから送出されるURIだったもの。パーセントエンコードされている。
     * @return URIからのフラグメントを含んだロケーション。
     */
    @NonNull
    static String convertCgvUri(@NonNull Uri javascriptUri) {
        String uriString = javascriptUri.toString();
        if (uriString.startsWith("#" + EPUB_CFI_PREFIX)) {
            return uriString.substring(1);
        }
        // Only percent escapes are decoded; for example "a%20b.xhtml" becomes "a b.xhtml". No
        // dot-segment normalization is done here.
        return Uri.decode(uriString);
    }

    static boolean isEpubCfi(@NonNull String reference) {
        return reference.startsWith(EPUB_CFI_PREFIX) && reference.endsWith(FRAGMENT_SUFFIX);
    }

    static boolean isAcsPosition(@NonNull String reference) {
        // Unlike the other two checks, this matches the marker anywhere after a "#", so a full URI
        // such as "x.xhtml#-acs-position-..." also qualifies.
        return reference.contains("#" + ACS_POSITION_MARK);
    }

    static boolean isCharIndex(@NonNull String reference) {
        return reference.startsWith(CHAR_INDEX_PREFIX) && reference.endsWith(FRAGMENT_SUFFIX);
    }

    /**
     * EPUBフラグメント "char-index(...)" を{@link MarsView.CharIndexContainer}にデコードする。
     *
     * @param reference EPUBフラグメント "char-index(...)"。
     * @return デコード結果。
     */
    @Nullable
    static MarsView.CharIndexContainer convertToCharIndexContainer(@NonNull String reference) {
        if (!isCharIndex(reference)) {
            return null;
        }
        String number = reference.substring(CHAR_INDEX_PREFIX.length(),
                reference.length() - FRAGMENT_SUFFIX.length());
        try {
            // The number packs two ints: the high 32 bits are the start index and the low 32 bits
            // are the end index. For example, 4294967301 = (1 << 32) + 5 gives start 1 and end 5.
            long data = Long.parseLong(number);
            int startIndex = (int) (data >> 32);
            int endIndex = (int) data;
            // Either half read as a negative int gives null. For example, 2147483648 has a low
            // half of 0x80000000, so its end index is negative.
            if (startIndex >= 0 && endIndex >= 0) {
                return new MarsView.CharIndexContainer(startIndex, endIndex);
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            // Text that is empty, non-numeric or outside the long range gives null.
            return null;
        }
    }

    @Nullable
    static Uri normalizeUri(@Nullable Uri baseUri) {
        if (baseUri == null) {
            return null;
        }
        try {
            // normalize removes "." and ".." segments, and toASCIIString percent-encodes non-ASCII
            // characters before the string is parsed back into an android Uri. A string that
            // java.net.URI rejects, such as one containing a space, gives null.
            URI uri = new URI(baseUri.toString()).normalize();
            return Uri.parse(uri.toASCIIString());
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
