// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces the listener its core gives to native-ad adapters. It loads no ads.
package com.jalreza.nativead.mediationadapter;

public interface AdapterListener {
    void onReceived();

    void onFailed();

    void onClicked();
}
