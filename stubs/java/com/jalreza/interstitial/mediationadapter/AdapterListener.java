// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces the listener its core gives to interstitial adapters. It loads no ads.
package com.jalreza.interstitial.mediationadapter;

import com.jalreza.common.AdstirErrorCode;
import com.jalreza.videoreward.AdstirVideoRewardResult;

public interface AdapterListener {
    void onLoad(int spotNo);

    void onFailed(int spotNo, AdstirErrorCode errorCode);

    void onStart();

    void onStartFailed(int spotNo, AdstirErrorCode errorCode);

    void onFinished(AdstirVideoRewardResult result);

    void onReward();

    void onRewardCanceled();

    void onClicked();

    void onClose();
}
