package com.talbeza.android.sh_naruto;

import android.app.Dialog;

import com.talbeza.android.sh_naruto.coin.CoinAdstirVideo;

/**
 * Reward-video listener that hides the dialog while the video plays and brings it back when the
 * video closes. onRewarded does nothing.
 */
class ExtendUriAction$2
    implements CoinAdstirVideo.CallBackVideoRewardListener
{
    
    ExtendUriAction$2(ExtendUriAction action, Dialog dialog)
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
        // The isShowing check avoids a second show if the dialog is already visible.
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
