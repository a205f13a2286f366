// Stand-in for the Five video ad SDK's FiveAdFormat (ad service, not served).
package com.five_corp.ad;

public enum FiveAdFormat {
    W320_H180
}
