// Stand-in for the MoPub ad SDK, which is discontinued and not served: replaces its GDPR consent API; GDPR never applies here. It loads no ads.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public Boolean gdprApplies() {
        return Boolean.FALSE;
    }

    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        if (listener != null) {
            listener.onConsentDialogLoadFailed(com.mopub.mobileads.MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    public boolean showConsentDialog() {
        return false;
    }
}
