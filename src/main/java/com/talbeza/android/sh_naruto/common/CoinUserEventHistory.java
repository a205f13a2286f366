/*
 * Holds only an empty inner class, EventReward, with no fields or methods.
 */
package com.talbeza.android.sh_naruto.common;

public final class CoinUserEventHistory {
    public class EventReward {

    }
}
