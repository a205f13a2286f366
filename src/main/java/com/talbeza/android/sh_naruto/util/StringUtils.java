package com.talbeza.android.sh_naruto.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 各種文字列表記に関するutility
 */
public class StringUtils {
    /** 整数を桁区切り付きで表現するフォーマッタ（USロケール） */
    private static final NumberFormat integerFormat = NumberFormat.getInstance(Locale.US);
    /** 小数点以下2桁まで桁区切り付きで表現するフォーマッタ */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#,###.00");
    /**
     * 文字列の先頭に対応する表示用文字を返す
     *
     * @param text ラベル用文字列とする文字列
     * @return 表示用文字
     */
    public static String getIndexLabel(String text) {
        // 大文字と小文字は区別なし
        text = text.toUpperCase();
        // Upper-casing first lets lowercase Latin input fall into the A–Z range below.
        text = com.talbeza.android.util.StringUtils.toHiragana(text);
        // ひらがなの行ごとの範囲（先頭, 末尾）
        String[][] pairs = {
                { "\u3041", "\u304a" }, { "\u304b", "\u3054" }, { "\u3055", "\u305e" }, { "\u305f", "\u3069" },
                { "\u306a", "\u306e" }, { "\u306f", "\u307d" }, { "\u307e", "\u3082" }, { "\u3083", "\u3088" },
                { "\u3089", "\u308d" }, { "\u308e", "\u3093" }
        };
        // 小書き文字で始まる行の表示用文字への変換
        String[][] conv = {
                { "\u3041", "\u3042" }, { "\u3083", "\u3084" }, { "\u308e", "\u308f" },
        };
        // Each pair is one hiragana row, compared as strings against the first character. A null text
        // has already thrown at toUpperCase.
        String head = text.isEmpty() ? text : text.substring(0, 1);
        for (String[] pair : pairs) {
            if (head.compareTo(pair[0]) >= 0 && head.compareTo(pair[1]) <= 0) {
                // Rows that start with a small kana return the full-size kana as their label.
                // Every other row returns its own first character.
                for (String[] conversion : conv) {
                    if (pair[0].equals(conversion[0])) {
                        return conversion[1];
                    }
                }
                return pair[0];
            }
        }
        if (head.compareTo("A") >= 0 && head.compareTo("Z") <= 0) {
            return head;
        }
        // Digits, symbols, the empty string and anything outside the kana rows and A–Z get "#".
        return "#";
    }
    /** A count's label (a gained coin count): its digits. */
    public static String getIndexLabel(int count) {
        return String.valueOf(count);
    }
    /**
     * 整数を桁区切り付きの文字列で表現する。
     *
     * @param number 表記を得たい数値
     * @return 対応する文字列
     */
    public static String formatInteger(int number) {
        // Locale.US keeps the separator a comma on every device: 1234567 gives "1,234,567".
        return integerFormat.format(number);
    }
    /**
     * 数値を小数点以下2桁まで、桁区切り付きの文字列で表現する。
     *
     * @param number 表記を得たい数値
     * @return 対応する文字列
     */
    public static String formatDecimal(float number) {
        // The pattern forces two decimals but no integer digit, so 1234.5 gives "1,234.50" and 0.5
        // gives ".50". The separators follow the default locale, unlike formatInteger.
        return decimalFormat.format(number);
    }
    /**
     * 入力された文字列をutf-8のURLエンコーディングによりエンコードした文字列として返す.
     * @param text エンコード対象の文字列
     * @return エンコードされた文字列。textがnullの場合はnull
     * @throws UnsupportedEncodingException invalid charset name for encoding [utf-8]
     */
    public static String encodeUrl(String text) throws UnsupportedEncodingException {
        if (text == null) {
            return null;
        }
        // URLEncoder does form encoding, so a space becomes "+", not "%20".
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * 文字列をURLエンコードし、さらに空白を%20、*を%2A、-を%2Dに置き換えた文字列として返す。
     * @param text エンコードしたい文字列
     * @return エンコードされた文字列
     */
    public static String encodeUrlComponent(String text) throws UnsupportedEncodingException {
        // A literal "+" in the input is already "%2B" at this point, so only spaces become %20. A
        // null text makes encodeUrl return null, and replace then throws.
        return encodeUrl(text).replace("+", "%20").replace("*", "%2A").replace("-", "%2D");
    }
    public static String decodeUrl(String encodedUrl) throws UnsupportedEncodingException {
        // Form decoding, so "+" turns back into a space.
        return URLDecoder.decode(encodedUrl, "UTF-8");
    }

    /**
     * 引数 source から iframeのURLを取得する
     * @param source ソース文字列
     * @return URL文字列
     */
    public static String getUrlFromIframe(String source) {
        if (null == source) {
            Log.e("PUBLIS", "StringUtils:getUrlFromIframe() str is null");
            return null;
        }
        final String START_ELEMENT_STRING = "<iframe src=\"";
        final String END_ELEMENT_STRING = "\">";
        String result = "";
        int search_point = 0;
        // 一致する先頭タグを検索ヒットしない場合、または先頭タグの後に文字が無い場合エラー
        search_point = source.indexOf(START_ELEMENT_STRING);
        // At least one character must follow the start tag.
        if (search_point < 0 || search_point + START_ELEMENT_STRING.length() > source.length() - 1) {
            Log.e("PUBLIS", "StringUtils:getUrlFromIframe() no exist iframe start tag");
            return null;
        }
        // 一致する先頭タグ以降を切出し
        result = source.substring(search_point + START_ELEMENT_STRING.length());
        // 次に現れる終了タグ位置を検索
        // 終了タグが無い場合エラー
        search_point = result.indexOf(END_ELEMENT_STRING);
        // The first "\">" after src closes the value: `<iframe src="a/b">x` gives "a/b".
        if (search_point < 0 || search_point > result.length() - 1) {
            Log.e("PUBLIS", "StringUtils:getUrlFromIframe() no exist iframe end tag");
            return null;
        }
        // 終了タグの手前までを返す
        return result.substring(0, search_point);
    }

    // 入力された文字列がhttpから始まるURLかどうかチェック
    public static boolean isHttpUrl(String url) {
        if (null == url || url.length() <= 6 || !url.substring(0, 7).equalsIgnoreCase("http://")) {
            return false;
        }
        return true;
    }

    // 入力された文字列がhttpsから始まるURLかどうかチェック
    public static boolean isHttpsUrl(String url) {
        if (null == url || url.length() <= 7 || !url.substring(0, 8).equalsIgnoreCase("https://")) {
            return false;
        }
        return true;
    }
}
