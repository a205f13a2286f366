package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.view.animation.Animation;
import android.widget.ImageView;

import com.talbeza.android.util.ViewUtil;

class ReaderActivity$39 implements Animation.AnimationListener {
    final ReaderActivity this$0;
    final ImageView val$targetView;

    ReaderActivity$39(ReaderActivity this$0, ImageView imageView) {
        this.this$0 = this$0;
        this.val$targetView = imageView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        ImageView iv = this.val$targetView;
        // A null target view leaves nothing to clean up.
        if (iv == null) {
            return;
        }
        // The view ends fully transparent and GONE (8) before it is released.
        iv.setAlpha(0.0f);
        iv.setVisibility(8);
        ViewUtil.releaseView(iv);
    }
}
