/*
 * Adapts the MoPub native ad SDK to AdapterBase. fetch checks that the SDK's classes are linked,
 * the Android version and the adUnitId parameter, and fails early if any check does not pass. It
 * initializes the SDK with that unit id when needed, and when GDPR applies it starts loading the
 * consent dialog before requesting the ad. The network listener copies the loaded static ad's
 * title, icon, image, call to action, text and optional star rating into the result map, then
 * reports success. imp, click and destroy act on the stored StaticNativeAd, so they rely on a load
 * having succeeded.
 */
package com.jalreza.nativead.mediationadapter;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;

import com.jalreza.common.Log;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.Map;

public class MoPub extends AdapterBase {
    private MoPubNative moPubNative;
    private String adUnitId;
    private StaticNativeAd staticNativeAd;
    /**
     * Static, so every instance shares it and each SDK initialization callback overwrites it.
     */
    private static PersonalInfoManager mPersonalInfoManager;

    public MoPub(Map<String, String> parameter) {
        super(parameter);
    }

    MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
        @Override
        public void onNativeLoad(NativeAd nativeAd) {
            staticNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
            setTitle(staticNativeAd.getTitle());
            setIcon(staticNativeAd.getIconImageUrl());
            setImage(staticNativeAd.getMainImageUrl());
            setCta(staticNativeAd.getCallToAction());
            setDescription(staticNativeAd.getText());
            // The star rating is optional; when it is absent the rate keeps its previous value,
            // which is 0 for a fresh adapter.
            if (staticNativeAd.getStarRating() != null) {
                setRate(staticNativeAd.getStarRating());
            }
            // Success is reported only after every field is set, so the listener reads a complete
            // result.
            onReceived();
        }

        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
            onFailed();
        }
    };

    @Override
    public void fetch(Activity activity) {
		Log.d("Start Mediation Adapter For MoPub Native");
		try {
			// This checks that the MoPub SDK's bundled volley classes are linked. When they are
			// absent, it reports a failure and returns.
			Class.forName("com.mopub.volley.NetworkResponse");
		} catch (ClassNotFoundException e) {
			Log.e("Please check the document for MoPub");
			onFailed();
			return;
		}
		// API levels below 15 fail here.
		if (Build.VERSION.SDK_INT < 15) {
			Log.d("MoPub supports Android 4.1 or higher");
			onFailed();
			return;
		}

        adUnitId = getParameters().get("adUnitId");
        // A missing or empty adUnitId fails without touching the SDK.
        if (null == adUnitId || adUnitId.equals("")) {
            onFailed();
        } else {
            if (!com.mopub.common.MoPub.isSdkInitialized()) {
                // The ad unit id doubles as the SDK initialization id.
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();
                com.mopub.common.MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        Log.i("MoPub SDK initialized.");

                        mPersonalInfoManager = com.mopub.common.MoPub.getPersonalInformationManager();
                        try {
                            if (mPersonalInfoManager != null && mPersonalInfoManager.gdprApplies()) {
                                mPersonalInfoManager.shouldShowConsentDialog();
                                // The dialog loads asynchronously; the ad request below proceeds
                                // without waiting for it to load or be shown.
                                mPersonalInfoManager.loadConsentDialog(new ConsentDialogListener() {
                                    @Override
                                    public void onConsentDialogLoaded() {
                                        if (mPersonalInfoManager != null) {
                                            mPersonalInfoManager.showConsentDialog();
                                        }
                                    }

                                    @Override
                                    public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                                        MoPubLog.i("Consent dialog failed to load.");
                                        // AdapterBase reports only the first outcome, so this
                                        // failure has no effect if the ad has already loaded or
                                        // failed.
                                        onFailed();
                                    }
                                });
                            }

                        } catch (Throwable error) {
                            // Any error while checking consent fails the fetch and skips the ad
                            // request.
                            Log.e(error);
                            onFailed();
                            return;
                        }

                        loadMoPubAd(activity);
                    }
                });
            } else {
                loadMoPubAd(activity);
            }
        }
    }

    private void loadMoPubAd(Activity activity) {
        try {
            // If the SDK is not initialized, nothing is requested and no result is reported.
            if (com.mopub.common.MoPub.isSdkInitialized() == true) {
                moPubNative = new MoPubNative(activity, adUnitId, moPubNativeNetworkListener);
                ViewBinder viewBinder = new ViewBinder.Builder(0).build();
                MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
                moPubNative.makeRequest();
            }
        } catch (NoClassDefFoundError e) {
            Log.e("NoClassDefFoundError for MoPub");
            onFailed();
        } catch (Exception e) {
            onFailed();
        }
    }

    @Override
    public void destroy() {
        staticNativeAd.destroy();
    }

    @Override
    public void click() {
        // No view is passed here; the same holds for recordImpression below.
        staticNativeAd.handleClick(null);
    }

    @Override
    public void imp() {
        staticNativeAd.recordImpression(null);
    }
}
