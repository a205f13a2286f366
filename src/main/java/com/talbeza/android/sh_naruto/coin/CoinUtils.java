/*
 * Static init entry point for coin helpers; its body does nothing.
 */
package com.talbeza.android.sh_naruto.coin;

/**
 * コインに関するユーティリティクラスです。
 */
public class CoinUtils {

    public static void init() {
    }
}
