package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.animation.Animation;

/**
 * Show-animation listener. On end it sets hiddenByAnimation and clears showAnimationListener.
 */
class MGSlideControlView$1 implements Animation.AnimationListener {
    final MGSlideControlView slideControlView;

    MGSlideControlView$1(MGSlideControlView view) {
        this.slideControlView = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        slideControlView.hiddenByAnimation = true;
        // Once this is null, hide() no longer forces the show animation to end.
        slideControlView.showAnimationListener = null;
    }
}
