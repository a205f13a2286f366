/*
 * Controls a slide-control overlay, a container holding a progress bar and a close button, shown
 * and hidden with 500 ms fades of the close button. show and hide coordinate through the two
 * listener fields. hide does nothing while its own fade-out is pending, and show clears that
 * listener so a stale fade-out's end callback does nothing. Tapping close asks the GL handler to
 * close the slide control.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;

public class MGSlideControlView implements View.OnClickListener {
    protected MGViewerActivity activity;
    final View container;
    final CustomProgressBarLayout progressBar;
    final Button closeButton;
    /**
     * Set when a show fade finishes and cleared by hide; isVisible counts it as visible even when
     * the container is not shown.
     */
    boolean hiddenByAnimation = false;
    Animation.AnimationListener showAnimationListener = null;
    Animation.AnimationListener hideAnimationListener = null;

    public MGSlideControlView(Context context, View container) {
        this.activity = (MGViewerActivity) context;
        this.container = container;
        this.progressBar = (CustomProgressBarLayout)container.findViewById(R.id.slide_ctrl_progress);
        this.closeButton = (Button)container.findViewById(R.id.slide_ctrl_close);
        this.closeButton.setOnClickListener(this);
        // Starts hidden, but hide only acts when the container is VISIBLE.
        this.hide(false);
    }

    public final boolean isVisible() {
        return this.container.isShown() || this.hiddenByAnimation;
    }

    public final void hide(boolean animated) {
        // No-op while a fade-out is pending or when the container is already INVISIBLE or GONE.
        if (this.hideAnimationListener == null &&
                this.container.getVisibility() == android.view.View.VISIBLE) {
            if (animated) {
                // Fade the close button out (alpha 1 -> 0)
                Animation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
                fadeAnim.setDuration(500);
                // Keeps the button at alpha 0 after the fade until the end callback hides it.
                fadeAnim.setFillAfter(true);
                this.hideAnimationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // If show ran during the fade it nulled this field, so the old callback
                        // exits instead of hiding the newly shown overlay.
                        if (MGSlideControlView.this.hideAnimationListener != this) {
                            return;
                        }
                        MGSlideControlView.this.container.setVisibility(android.view.View.GONE);
                        MGSlideControlView.this.closeButton.setVisibility(android.view.View.GONE);
                        // Only the animated path hides the progress bar; the immediate path leaves
                        // its visibility unchanged.
                        MGSlideControlView.this.progressBar.setVisibility(android.view.View.INVISIBLE);
                        MGSlideControlView.this.hideAnimationListener = null;
                    }
                };
                fadeAnim.setAnimationListener(this.hideAnimationListener);
                closeButton.startAnimation(fadeAnim);
                // Calling the end callback directly sets hiddenByAnimation true and clears the
                // show listener. The flag is then reset to false just below.
                if (this.showAnimationListener != null) {
                    // A running show animation is finished at once
                    this.showAnimationListener.onAnimationEnd(null);
                }
            } else {
                this.container.setVisibility(android.view.View.GONE);
                this.closeButton.setVisibility(android.view.View.GONE);
            }
            // Reset on both paths, so after hide isVisible depends only on whether the container
            // is shown.
            this.hiddenByAnimation = false;
        }
    }

    /**
     * Shows the overlay, fading the close button in over 500 ms.
     */
    public final void show() {
        // Clearing this makes any pending fade-out's end callback return early.
        this.hideAnimationListener = null;
        this.container.setVisibility(android.view.View.VISIBLE);
        this.closeButton.setVisibility(android.view.View.VISIBLE);
        Animation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeAnim.setDuration(500);
        this.showAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-in has finished, so isVisible now reports true regardless of isShown.
                MGSlideControlView.this.hiddenByAnimation = true;
                MGSlideControlView.this.showAnimationListener = null;
            }
        };
        fadeAnim.setAnimationListener(this.showAnimationListener);
        closeButton.startAnimation(fadeAnim);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the close button are acted on.
        if (this.closeButton == v) {
            this.activity.glSurfaceView.glHandler.closeSlideControl();
        }
    }

    /**
     * True for VISIBLE and GONE; only INVISIBLE gives false.
     */
    static boolean isNotInvisible(int visibility) {
        return visibility != View.INVISIBLE;
    }
}
