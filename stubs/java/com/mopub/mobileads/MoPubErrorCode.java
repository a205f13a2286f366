// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its error codes. It loads no ads.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, NETWORK_FAILURE, INTERNAL_ERROR
}
