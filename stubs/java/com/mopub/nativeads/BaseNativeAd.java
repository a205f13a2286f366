// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its native ad base. It loads no ads.
package com.mopub.nativeads;

public abstract class BaseNativeAd {
}
