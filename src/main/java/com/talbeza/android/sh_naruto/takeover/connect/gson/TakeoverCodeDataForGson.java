/*
 * Gson-mapped body whose field name matches the JSON key takeover_code.
 */
package com.talbeza.android.sh_naruto.takeover.connect.gson;

/**
 * サーバに送受信する引き継ぎコードのデータ構造
 *
 */
public class TakeoverCodeDataForGson {
    public String takeover_code;

    public TakeoverCodeDataForGson() {

    }

}
