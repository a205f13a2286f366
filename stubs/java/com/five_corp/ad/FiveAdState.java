// Stand-in for the Five video ad SDK's FiveAdState (ad service, not served).
package com.five_corp.ad;

public enum FiveAdState {
    NOT_LOADED, LOADING, LOADED, CLOSED, ERROR
}
