/*
 * Shows a survey web page chosen by the enqueteId intent extra, and asks the coin manager to
 * reload the coin balance when the screen is closing.
 */
package com.talbeza.android.sh_naruto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;

public class EnqueteActivity extends DefaultWebActivity {
    private CoinManager coinManager2;
    private String deviceId;
    private String enqueteId;
    private String enqueteUrl;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PBApplication application = (PBApplication) getApplication();
        this.coinManager2 = application.getCoinManager();
        this.deviceId = application.getDeviceId_2();
        final Intent intent = getIntent();
        this.enqueteId = intent.getStringExtra("enqueteId");
        findViewById(R.id.default_webview_title_background).setVisibility(View.GONE);
        this.enqueteUrl = SLIM_CONFIG.scheme + "://" + SLIM_CONFIG.storeHost + "/api4app/v2/enquetes/" + enqueteId + ".html?aid=SHXM04A&did=" + deviceId;
        this.webView.loadUrl(this.enqueteUrl);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Only a real close triggers the reload, not a pause into the background.
        if (this.isFinishing()) {
            this.coinManager2.reloadCoin();
            return;
        }
    }
}
