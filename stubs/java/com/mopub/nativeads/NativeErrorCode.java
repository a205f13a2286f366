// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its native error codes. It loads no ads.
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL, NETWORK_TIMEOUT, UNSPECIFIED
}
