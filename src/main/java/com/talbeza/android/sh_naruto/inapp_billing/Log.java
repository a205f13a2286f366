/*
 * Warning calls in the purchase activity discard the returned zero, so they only mark failure
 * branches.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

/**
 * ログ出力のスタブ. 各メソッドは何も出力せず 0 を返す.
 */
public class Log {

    Log() {}

    static int logWarning() {
        return 0;
    }

    static int logDebug() {
        return 0;
    }

    public static int logError() {
        return 0;
    }
}
