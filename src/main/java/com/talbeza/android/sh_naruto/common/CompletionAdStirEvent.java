/*
 * Declares only an empty, non-static inner class named CurrentCoin.
 */
package com.talbeza.android.sh_naruto.common;

public class CompletionAdStirEvent {
    public class CurrentCoin {

    }
}
