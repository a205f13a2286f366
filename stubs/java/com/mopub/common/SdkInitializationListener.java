// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its init listener. It loads no ads.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
