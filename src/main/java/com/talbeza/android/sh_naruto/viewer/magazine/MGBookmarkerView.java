/*
 * Toggles a bookmark image when a listened-to animation ends. If the image is showing, it and its
 * container become invisible; otherwise only the image becomes visible. Either way the finished
 * animation is cleared from the image.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

public class MGBookmarkerView implements Animation.AnimationListener {

    private final ImageView imageView;
    private final View container;

    public MGBookmarkerView(ImageView imageView, View container) {
        this.imageView = imageView;
        this.container = container;
    }

    /**
     * アニメーション終了時に呼ばれるメソッド
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // isShown also requires every ancestor to be visible, so a hidden container sends control
        // to the show branch, which leaves the container hidden.
        if(imageView.isShown()) {
            container.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            imageView.clearAnimation();
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        imageView.clearAnimation();
    }

    /**
     * アニメーション繰り返しの際に呼ばれるメソッド
     */
    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
