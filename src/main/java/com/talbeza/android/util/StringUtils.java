/*
 * Converts between katakana and hiragana by code-point arithmetic, and holds a few text constants.
 * toHiragana works in two passes: it first rewrites half-width katakana and punctuation to
 * full-width using the ordered lookup table, then shifts full-width katakana down into the
 * hiragana block. toKatakana makes a single pass, shifting hiragana up by the same 0x60 offset.
 * The two are not exact inverses: toHiragana maps ヵ to か, and toKatakana turns か into カ, not ヵ.
 * The class has only constants and static members and cannot be instantiated.
 */
package com.talbeza.android.util;

import java.util.regex.Pattern;

/**
 * ユーティリティクラス。
 */
public final class StringUtils {
    /**
     * Matches a backslash, the letter u and exactly four hex digits in either case, written as six
     * plain characters; the Java literal needs four backslashes to match one.
     */
    private static final Pattern unicodeEscapePattern = Pattern.compile("\\\\u[0-9a-fA-F]{4}");

    // 16進数表記に使う文字
    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Pairs of half-width text and their full-width replacement, searched top to bottom by
     * toHiragana, with the first match winning. Two-character entries (a base kana followed by a
     * voiced or semi-voiced mark) must stay above the single-character entries. Otherwise the base
     * kana would match alone and the mark would be copied through unconverted. The final empty
     * pair is skipped by the lookup because an empty prefix matches any text.
     */
    private static final String[][] halfWidthKanaMap = {
            {"\uff76\uff9e", "\u30ac"}, {"\uff77\uff9e", "\u30ae"}, {"\uff78\uff9e", "\u30b0"}, {"\uff79\uff9e", "\u30b2"}, {"\uff7a\uff9e", "\u30b4"},	// ガ、ギ、グ、ゲ、ゴ
            {"\uff7b\uff9e", "\u30b6"}, {"\uff7c\uff9e", "\u30b8"}, {"\uff7d\uff9e", "\u30ba"}, {"\uff7e\uff9e", "\u30bc"}, {"\uff7f\uff9e", "\u30be"},	// ザ、ジ、ズ、ゼ、ゾ
            {"\uff80\uff9e", "\u30c0"}, {"\uff81\uff9e", "\u30c2"}, {"\uff82\uff9e", "\u30c5"}, {"\uff83\uff9e", "\u30c7"}, {"\uff84\uff9e", "\u30c9"}, // ダ、ヂ、ヅ、デ、ド
            {"\uff8a\uff9e", "\u30d0"}, {"\uff8b\uff9e", "\u30d3"}, {"\uff8c\uff9e", "\u30d6"}, {"\uff8d\uff9e", "\u30d9"}, {"\uff8e\uff9e", "\u30dc"},	// バ、ビ、ブ、ベ、ボ
            {"\uff8a\uff9f", "\u30d1"}, {"\uff8b\uff9f", "\u30d4"}, {"\uff8c\uff9f", "\u30d7"}, {"\uff8d\uff9f", "\u30da"}, {"\uff8e\uff9f", "\u30dd"},	// パ、ピ、プ、ペ、ポ
            {"\uff73\uff9e", "\u30f4"},		// ヴ
            {"\uff71", "\u30a2"}, {"\uff72", "\u30a4"}, {"\uff73", "\u30a6"}, {"\uff74", "\u30a8"}, {"\uff75", "\u30aa"},	// ア、イ、ウ、エ、オ
            {"\uff76", "\u30ab"}, {"\uff77", "\u30ad"}, {"\uff78", "\u30af"}, {"\uff79", "\u30b1"}, {"\uff7a", "\u30b3"},	// カ、キ、ク、ケ、コ
            {"\uff7b", "\u30b5"}, {"\uff7c", "\u30b7"}, {"\uff7d", "\u30b9"}, {"\uff7e", "\u30bb"}, {"\uff7f", "\u30bd"},	// サ、シ、ス、セ、ソ
            {"\uff80", "\u30bf"}, {"\uff81", "\u30c1"}, {"\uff82", "\u30c4"}, {"\uff83", "\u30c6"}, {"\uff84", "\u30c8"},	// タ、チ、ツ、テ、ト
            {"\uff85", "\u30ca"}, {"\uff86", "\u30cb"}, {"\uff87", "\u30cc"}, {"\uff88", "\u30cd"}, {"\uff89", "\u30ce"},	// ナ、ニ、ヌ、ネ、ノ
            {"\uff8a", "\u30cf"}, {"\uff8b", "\u30d2"}, {"\uff8c", "\u30d5"}, {"\uff8d", "\u30d8"}, {"\uff8e", "\u30db"},	// ハ、ヒ、フ、ヘ、ホ
            {"\uff8f", "\u30de"}, {"\uff90", "\u30df"}, {"\uff91", "\u30e0"}, {"\uff92", "\u30e1"}, {"\uff93", "\u30e2"},	// マ、ミ、ム、メ、モ
            {"\uff94", "\u30e4"}, {"\uff95", "\u30e6"}, {"\uff96", "\u30e8"},								// ヤ、ユ、ヨ
            {"\uff97", "\u30e9"}, {"\uff98", "\u30ea"}, {"\uff99", "\u30eb"}, {"\uff9a", "\u30ec"}, {"\uff9b", "\u30ed"},	// ラ、リ、ル、レ、ロ
            {"\uff9c", "\u30ef"}, {"\uff66", "\u30f2"}, {"\uff9d", "\u30f3"},								// ワ、ヲ、ン
            {"\uff67", "\u30a1"}, {"\uff68", "\u30a3"}, {"\uff69", "\u30a5"}, {"\uff6a", "\u30a7"}, {"\uff6b", "\u30a9"},	// ァ、ィ、ゥ、ェ、ォ
            {"\uff6c", "\u30e3"}, {"\uff6d", "\u30e5"}, {"\uff6e", "\u30e7"},								// ャ、ュ、ョ
            {"\uff6f", "\u30c3"},																			// ッ
            {"\uff61", "\u3002"}, {"\uff62", "\u300c"}, {"\uff63", "\u300d"}, {"\uff64", "\u3001"}, {"\uff65", "\u30fb"},	// 。、「、」、、、・
            {"\uff70", "\u30fc"},																			// ー
            {"", ""}						// dummy
    };

    /*
     * インスタンス化させないため、コンストラクタをprivateにする
     */
    private StringUtils() {
        // インスタンス化禁止
    }

    /**
     * 指定されたString中のカタカナをひらがなに変換する。
     *
     * @param pSrc 置換対象・文字列
     * @return 置換後・文字列
     */
    public static String toHiragana(String pSrc) {
        /*
         * カタカナ、ひらがなは、下記の通り。
         * カタカナ：[0x30A1, 0x30F6]
         * ひらがな：[0x3041, 0x3096]
         * つまり、大部分は、 0x30A1 - 0x3041 = 0x0060 = 96 のオフセットとなっている。
         * 例外は、下部のとおり。
         */

        // 半角カタカナを全角にする。
        StringBuffer sb = new StringBuffer();
        // Pass one. A null pSrc throws NullPointerException here. Only characters from 0xFF61 to
        // 0xFF9F consult the table; every other character is copied as is.
        for (int i = 0; i < pSrc.length(); i++)	{
            Character c = Character.valueOf(pSrc.charAt(i));
            // 0xFF61以上0xFF9F以下の半角文字
            if	((c.compareTo(Character.valueOf((char)0xFF61)) >= 0) &&
                    (c.compareTo(Character.valueOf((char)0xFF9F)) <= 0))
            {
                // j is declared outside the loop so that afterwards a value equal to the table
                // length means no entry matched, since break leaves it smaller.
                int j = 0;
                for	(j = 0; j < halfWidthKanaMap.length; j++)	{
                    // 空の要素は全ての文字列に一致してしまうため対象外とする
                    if	(!halfWidthKanaMap[j][0].isEmpty() && pSrc.substring(i).startsWith(halfWidthKanaMap[j][0]))	{
                        sb.append(halfWidthKanaMap[j][1]);
                        // The for loop adds one more, so after a two-character match such as the
                        // pair commented ガ, i moves past both characters; for a one-character
                        // match the adjustment is zero.
                        i += (halfWidthKanaMap[j][0].length() - 1);	// 変換した分だけ読み進める
                        break;
                    }
                }
                if	(j >= halfWidthKanaMap.length)	{
                    // Reached when no entry starts here, e.g. a lone voiced or semi-voiced mark
                    // with no base kana before it; the half-width character is kept.
                    sb.append(c);
                }
            }
            else	{
                sb.append(c);
            }
        }
        String fullWidthText = sb.toString();
        StringBuilder sbj = new StringBuilder(fullWidthText);
        // Pass two edits a StringBuilder in place because ヴ expands to two characters, so the
        // length can grow during the loop and sbj.length() is re-read each time.
        for (int i = 0; i < sbj.length(); i++)	{
            int ch = sbj.charAt(i);
            if	((ch >= 0x30A1) && (ch <= 0x30F3))	{
                // Plain shift by 0x60, e.g. 0x30A2 becomes 0x3042; the range stops at 0x30F3, so
                // the three larger katakana below get their own cases.
                ch = ch - 0x0060;
                sbj.setCharAt(i, (char)ch);
            }
            else if	(ch == 0x30F5)	{	// ヵをかに変換
                sbj.setCharAt(i, (char)0x304B);
            }
            else if	(ch == 0x30F6)	{	// ヶをけに変換
                sbj.setCharAt(i, (char)0x3051);
            }
            else if	(ch == 0x30F4)	{	// ヴをう゛に変換
                sbj.setCharAt(i,(char)0x3046);
                // Moving i onto the inserted mark's slot makes the next iteration continue after
                // the mark rather than examine it.
                i++;
                sbj.insert(i,(char)0x309B);
            }
            else	{
                // 上記以外は、変換しない。
            }
        }
        return sbj.toString();
    }	// toHiragana(String)

    /**
     * 指定されたString中のひらがなをカタカナに変換する。
     *
     * @param pSrc 置換対象・文字列
     * @return 置換後・文字列
     */
    public static String toKatakana(String pSrc) {
        /*
         * カタカナ、ひらがなは、下記の通り。
         * カタカナ：[0x30A1, 0x30F6]
         * ひらがな：[0x3041, 0x3096]
         * つまり、大部分は、 0x30A1 - 0x3041 = 0x0060 = 96 のオフセットとなっている。
         * cf. enum StrConvertType
         */
        final int offset = 0x0060;
        // Single pass: each char from 0x3041 to 0x3093 is raised by 0x60, e.g. 0x3042 becomes
        // 0x30A2; everything else, including half-width text, is left unchanged and the length
        // never changes. A null pSrc throws NullPointerException from the StringBuilder
        // constructor.
        StringBuilder sb = new StringBuilder(pSrc);
        for (int i = 0; i < sb.length(); i++)	{
            int ch = sb.charAt(i);

            if	((0x3041 <= ch) && (ch <= 0x3093))	// ぁ～ん
            {
                sb.setCharAt(i, (char)(ch + offset));
            }
        }	// for(i)
        return sb.toString();
    }	// toKatakana()

    /**
     * URLエンコードで空白を表す+を%20に置換する
     * @param text 置換対象・文字列
     */
    public static String encodeSpaces(String text) {
        // In form-encoded text, as produced by URLEncoder, a space is '+' and a literal plus is
        // already %2B, so only spaces change. A null text throws NullPointerException.
        return text.replace("+", "%20");
    }

    /**
     * ひらがなとカタカナの方向を示す。
     */
    public static enum StrConvertType {
        /**
         * The constants name a conversion direction; the methods of this class take no such
         * parameter and fix the direction by which method is called.
         */
        CONVERT_TO_HIRAGANA,	// カタカナ→ひらがな
        CONVERT_TO_KATAKANA,	// ひらがな→カタカナ
    }
}	// class StringUtils
