/*
 * Holds a static map of three custom key-value pairs, kept in insertion order and filled once when
 * the class loads.
 */
package com.talbeza.android.sh_naruto.amoad;

import java.util.LinkedHashMap;

public final class AmoAdConfig {
    /**
     * Defines the custom key values
     */
    public static final LinkedHashMap<String, String> keyValues = new LinkedHashMap<>();
    static {
        keyValues.put("key1", "ABCD");
        keyValues.put("key2", "ABCD");
        keyValues.put("key3", "ABCD");
    }
}
