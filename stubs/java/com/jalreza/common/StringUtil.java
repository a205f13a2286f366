// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its string helper. It loads no ads.
package com.jalreza.common;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
