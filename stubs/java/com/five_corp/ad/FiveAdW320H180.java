// Stand-in for the Five video ad SDK's 320x180 video banner (ad service, not served): an empty view
// that loads nothing and stays NOT_LOADED.
package com.five_corp.ad;

import android.content.Context;
import android.widget.FrameLayout;

public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {
    private final String slotId;
    private FiveAdListener listener = null;

    public FiveAdW320H180(Context context, String slotId, int width) {
        super(context);
        this.slotId = slotId;
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
    }

    @Override
    public FiveAdState getState() {
        return FiveAdState.NOT_LOADED;
    }

    @Override
    public String getSlotId() {
        return slotId;
    }
}
