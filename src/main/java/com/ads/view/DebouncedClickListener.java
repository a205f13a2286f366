package com.ads.view;

import android.view.View;

/**
 *OnClickListener con debounce (evita spam del botón)
 */
class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;

    @Override
    public void onClick(View v) {

        long now = System.currentTimeMillis();
        long diff = now - lastClickTime;

        // ignora los clics a menos de 300 ms del anterior
        if (diff >= 300) {
            onSafeClick();
        }

        // The time is stored even when a click is ignored, so steady taps under 300 ms apart stay
        // suppressed; the first click always passes.
        lastClickTime = now;
    }

    protected void onSafeClick() {
    }
}
