// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its consent dialog listener. It loads no ads.
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

public interface ConsentDialogListener {
    void onConsentDialogLoaded();

    void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode);
}
