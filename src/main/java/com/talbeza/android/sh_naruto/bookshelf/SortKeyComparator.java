/*
 * Orders content IDs by the strings mapped to them in sortKeys, and breaks ties by comparing the
 * IDs themselves.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import java.util.Comparator;
import java.util.HashMap;

/**
 * ソートキー順、同じならコンテンツID順に並べる。
 */
class SortKeyComparator implements Comparator { 
    final BookshelfDB db;
    final HashMap sortKeys;

    SortKeyComparator(BookshelfDB db, HashMap sortKeys) {
        this.db = db;
        this.sortKeys = sortKeys;
    }

    @Override
    public int compare(Object contentId1, Object contentId2) { 
        String key1 = (String) sortKeys.get(contentId1);
        String key2 = (String) sortKeys.get(contentId2);
        // A missing key counts as an empty string and sorts first. For example, with {a: "X"} and
        // b absent, b comes before a.
        if (key1 == null) {
            key1 = "";
        }
        if (key2 == null) {
            key2 = "";
        }
        int result = key1.compareTo(key2);
        if (result == 0) {
            // Both arguments must be Strings. Any other type fails the cast with
            // ClassCastException.
            result = ((String)contentId1).compareTo((String)contentId2);
        }
        return result;
    }

}
