package com.talbeza.android.sh_naruto.bookshelf;

import java.util.Comparator;
import java.util.HashMap;

/**
 * ソートキー順、同じならコンテンツID順に並べる。
 */
class SortKeyComparator implements Comparator { 
    final BookshelfDB db;
    final HashMap sortKeys;

    SortKeyComparator(BookshelfDB db2, HashMap hashmap) {
        db = db2;
        sortKeys = hashmap;
    }

    @Override
    public int compare(Object obj, Object obj1) { 
        String s = (String) sortKeys.get(obj);
        String s1 = (String) sortKeys.get(obj1);
        // A missing or null sort key is treated as "", so such ids sort before any id with a
        // non-empty key.
        if (s == null) {
            s = "";
        }
        if (s1 == null) {
            s1 = "";
        }
        int j = s.compareTo(s1);
        // Equal keys fall back to content id, so distinct ids never compare equal. Both arguments
        // must be Strings.
        if (j == 0) {
            j = ((String)obj).compareTo((String)obj1);
        }
        return j;
    }

}
