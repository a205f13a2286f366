/*
 * Splits a tag string into a tag group code, a numeric display order, a tag group type and a tag
 * code. The string is first cut on the separator character, and the third piece is then split on
 * "_". Fields not found keep their defaults of "-1", and -1 for the order. For example, the pieces
 * "3", "12" and "genre_42" give group code "3", order 12, type "genre" and code "42".
 */
package com.talbeza.android.sh_naruto.store;

import java.util.StringTokenizer;

public class TagSearchItem {
    String  tagGroupCode   = "-1";
    Integer tagOrder       = -1;
    public String  tagGroupType = "-1";
    public String  tagCode      = "-1";
    public String  rawTag       = "";

    public TagSearchItem() {
    }

    /*
     * <pre>タグ文字列を分解して各フィールドに代入します</pre>
     * <pre>タググループ番号、タグ表示順、「タググループタイプ」"_"「タグCODE」の順に区切り文字で連結された形式</pre>
     *
     * @param tag 分解対象のタグ文字列
     */
    public TagSearchItem(String tag) {
        rawTag = tag;
        StringTokenizer tagset = new StringTokenizer(tag, "\u4ea0");

        if (tagset.hasMoreTokens()) {
            tagGroupCode = tagset.nextToken();
        }

        if (tagset.hasMoreTokens()) {
            String order = tagset.nextToken();

            try {
                // A non-numeric order such as "x" leaves -1. StringTokenizer skips empty tokens,
                // so two separators in a row shift the later pieces forward by one field.
                tagOrder = Integer.valueOf(order);
            } catch (NumberFormatException n) {
                tagOrder = -1;
            }

        }

        if (tagset.hasMoreTokens()) {
            String taginfo = tagset.nextToken();

            // Only the first two "_" pieces are read, so "a_b_c" yields type "a" and code "b", and
            // "c" is dropped.
            StringTokenizer tagset2 = new StringTokenizer(taginfo, "_");

            if (tagset2.hasMoreTokens()) {
                tagGroupType = tagset2.nextToken();
            }
            if (tagset2.hasMoreTokens()) {
                tagCode = tagset2.nextToken();
            }
        }
    }
}
