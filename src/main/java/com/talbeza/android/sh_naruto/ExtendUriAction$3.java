package com.talbeza.android.sh_naruto;

import android.app.Dialog;

import com.talbeza.android.sh_naruto.coin.CoinAdstirVideo;

/**
 * Hides the dialog while the reward video plays and restores it on close. onRewarded does nothing.
 */
class ExtendUriAction$3
    implements CoinAdstirVideo.CallBackVideoRewardListener
{
    
    ExtendUriAction$3(ExtendUriAction action, Dialog dialog)
    {
        this.extendUriAction = action;
        this.dialog = dialog;
    }


    @Override
    public final void onVideoOpened()
    {
        if (this.dialog != null)
        {
            this.dialog.dismiss();
        }
    }

    @Override
    public final void onVideoClosed()
    {
        // Shows only a dialog that is not already visible.
        if (this.dialog != null && !this.dialog.isShowing())
        {
            this.dialog.show();
        }
    }

    @Override
    public final void onRewarded()
    {}

    final ExtendUriAction extendUriAction;
    final Dialog dialog;
}
