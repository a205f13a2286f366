/*
 * Animates a view's height linearly from startHeight to startHeight plus heightDelta by rewriting
 * its layout height on each frame and requesting a new layout.
 */
package com.talbeza.android.sh_naruto.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightResizeAnimation extends Animation {
    private View animatedView;
    private int heightDelta;
    private int startHeight;

    public HeightResizeAnimation(View view, int heightDelta, int startHeight) {
        this.animatedView = view;
        this.heightDelta = heightDelta;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // The cast truncates toward zero. With start 100 and delta 50, time 0.5 gives 125; with
        // delta -50, time 0.33 gives 83.
        int newHeight = (int)(startHeight + heightDelta * interpolatedTime);
        animatedView.getLayoutParams().height = newHeight;
        animatedView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
