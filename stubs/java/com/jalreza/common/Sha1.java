// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its SHA-1 helper (lower-case hex). It loads no ads.
package com.jalreza.common;

import java.security.MessageDigest;

public class Sha1 {
    public static String generate(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
