/*
 * Controls an overlay inside a given container that shows the screen's tap areas, either left and
 * right or top and bottom, with an explanation panel and centre text. show makes the container
 * visible, fades it in and schedules hideRunnable after 7 or 2 seconds. hideRunnable starts a
 * one-second fade-out, and each animation's end hides the container. When hideAfterAnimation is
 * set, the container reference is also dropped, and later calls that need it return early. A
 * pending hide is removed from the handler before the container is shown again.
 */
package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.util.AnimationUtils;

/**
 * Registers itself as the listener of its own fade-out animations so it can hide the container
 * when they end.
 */
public class TapAreaIndicator implements Animation.AnimationListener {
    private LinearLayout container = null;

    private RelativeLayout rootView = null;
    private View topArea = null;
    private View bottomArea = null;
    private View leftArea = null;
    private View rightArea = null;
    private LinearLayout explanationView = null;
    private TextView centerText = null;
    private ImageView arrowImage = null;

    /**
     * 表示中の場合は true
     */
    private boolean visible = false;

    private final Handler handler = new Handler();
    /**
     * Runs after the delay scheduled by showIndicators: it fades out while visible, hides at once
     * otherwise, and then tells autoHideListener.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (visible) {
                fadeOutIndicators();
            } else {
                hide();
            }
            if (autoHideListener != null) {
                autoHideListener.onAutoHide();
            }
        }
    };

    public OnAutoHideListener autoHideListener;

    public static interface OnAutoHideListener {
        void onAutoHide();
    }

    /**
     * アニメーション終了後に 表示を消す場合は true
     */
    private boolean hideAfterAnimation = false;

    /**
     * 右左を タップ領域にする場合は、true
     */
    private boolean leftRightMode;

    /**
     * タップ領域のサイズ計算に使用するフラグ
     */
    public boolean reverseDirection;

    public TapAreaIndicator(boolean leftRightMode, boolean reverseDirection,
            LinearLayout container) {
        // Without a container the other fields stay null, so show, hide and resizeTapAreas find
        // nothing to act on and return early.
        if (container == null) {
            return;
        }
        this.container = container;
        this.leftRightMode = leftRightMode;
        this.reverseDirection = reverseDirection;

        rootView = (RelativeLayout) this.container.findViewById(R.id.view);
        topArea = this.container.findViewById(R.id.top);
        bottomArea = this.container.findViewById(R.id.bottom);
        leftArea = this.container.findViewById(R.id.left);
        rightArea = this.container.findViewById(R.id.right);
        // Only the pair of tap areas for the chosen mode stays visible.
        if (leftRightMode) {
            topArea.setVisibility(View.GONE);
            bottomArea.setVisibility(View.GONE);
        } else {
            leftArea.setVisibility(View.GONE);
            rightArea.setVisibility(View.GONE);
        }
        explanationView = (LinearLayout) this.container
                .findViewById(R.id.explanation);
        explanationView.setVisibility(View.GONE);
        centerText = (TextView) this.container.findViewById(R.id.center);
        centerText.setVisibility(View.GONE);
        arrowImage = (ImageView) this.container.findViewById(R.id.arrow_image);
        arrowImage.setVisibility(View.GONE);
        // The overlay starts hidden and appears only through showContainer.
        this.container.setVisibility(View.GONE);
    }

    /**
     * After this, container is null, so showContainer, canFadeRoot and canFadeExplanation return
     * early.
     */
    public final void hide() {
        // 遅延を止めて、すぐに非表示
        stopAutoHide();
        hideContainer();
    }
    
    private void hideContainer() {
        if (container != null) {
            container.setVisibility(View.GONE);
            container = null;
        }
    }

    /**
     * Drops the pending delayed hide and starts the fade-out now.
     */
    public final void cancelAutoHide() {
        handler.removeCallbacks(hideRunnable);
        fadeOutIndicators();
    }

    /**
     * Left-right mode sets both width and height of the side areas, while the other mode sets only
     * the heights of the top and bottom areas, each from ViewerUtil using reverseDirection.
     */
    public final void resizeTapAreas(Context context) {
        if (topArea == null || bottomArea == null || leftArea == null || rightArea == null) {
            return;
        }
        if (leftRightMode) {
            int tapAreaWidth = ViewerUtil.getTapPageMoveArea(context,
                    reverseDirection);
            int tapAreaHeight = ViewerUtil.getTapAreaBottom(context,
                    reverseDirection);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftArea
                    .getLayoutParams();
            params.width = tapAreaWidth;
            params.height = tapAreaHeight;
            leftArea.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) rightArea.getLayoutParams();
            params.width = tapAreaWidth;
            params.height = tapAreaHeight;
            rightArea.setLayoutParams(params);
        } else {
            int tapAreaHeight = ViewerUtil.getTapPageMoveArea(context,
                    reverseDirection);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topArea
                    .getLayoutParams();
            params.height = tapAreaHeight;
            topArea.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) bottomArea.getLayoutParams();
            params.height = tapAreaHeight;
            bottomArea.setLayoutParams(params);
        }
    }

    /**
     * showIndicators makes the container visible first, so startIdleFade sees it visible and can
     * fade in; hideAfterAnimation makes the later fade-out release the container.
     */
    public final void show(Context context, boolean animated) {
        showIndicators(context, animated);
        startIdleFade();
        hideAfterAnimation = true;
        visible = true;
    }

    /**
     * Fades out without setting hideAfterAnimation, so the container is only set to GONE and can
     * be shown again.
     */
    public final void hideImmediately() {
        fadeOutIndicators();
        hideAfterAnimation = false;
    }

    private void startIdleFade() {
        if (!canFadeRoot()) {
            return;
        }
        AnimationUtils.fadeIn(rootView, 1000);
        if (!canFadeExplanation()) {
            return;
        }
        AnimationUtils.fadeIn(explanationView, 1000);
    }

    /**
     * When the root cannot start a new fade, any running animations on both views are cleared
     * before the fade-out replaces them.
     */
    private void fadeOutIndicators() {
        if (rootView == null || explanationView == null) {
            return;
        }
        if (!canFadeRoot()) {
            rootView.clearAnimation();
            explanationView.clearAnimation();
        }

        // アニメーション初期化
        AlphaAnimation rootFade = new AlphaAnimation(0.6f, 0.0f);
        rootFade.setDuration(1000); // 1秒間でフェードアウト
        rootFade.setAnimationListener(this);
        rootView.startAnimation(rootFade);

        // アニメーション初期化
        AlphaAnimation explanationFade = new AlphaAnimation(0.9f, 0.0f);
        explanationFade.setDuration(1000); // 1秒間でフェードアウト
        explanationFade.setAnimationListener(this);
        explanationView.startAnimation(explanationFade);
    }

    /**
     * True only while the container is visible, the root view exists and the root has no started
     * animation.
     */
    private boolean canFadeRoot() {
        if (container != null && container.getVisibility() == View.VISIBLE) {
            if (rootView == null) {
                return false;
            }
            Animation animation = rootView.getAnimation();
            return animation == null || !animation.hasStarted();
        }

        return false;
    }

    private boolean canFadeExplanation() {
        if (container != null && container.getVisibility() == View.VISIBLE) {
            if (explanationView == null || explanationView.getVisibility() != View.VISIBLE) {
                return false;
            }
            Animation animation = explanationView.getAnimation();
            return animation == null || !animation.hasStarted();
        }

        return false;
    }

    /**
     * Runs only while the container is hidden or absent. Without animation the centre text becomes
     * transparent and all four tap areas are hidden, leaving the explanation panel.
     */
    private void showIndicators(Context context, boolean animated) {
        if (centerText != null && (container == null || container.getVisibility() != View.VISIBLE)) {
            centerText.setVisibility(View.VISIBLE);

            if (!animated) {
                centerText.setAlpha(0f);
                topArea.setVisibility(View.GONE);
                bottomArea.setVisibility(View.GONE);
                leftArea.setVisibility(View.GONE);
                rightArea.setVisibility(View.GONE);
            }

            explanationView.setVisibility(View.VISIBLE);

            // The hide is scheduled after showContainer, because showContainer's stopAutoHide
            // removes pending callbacks and would cancel it.
            showContainer(context);

            if (animated) {
                // 7秒後に非表示処理を開始
                handler.postDelayed(hideRunnable, 7000);
            } else {
                // 2秒後に非表示処理を開始
                handler.postDelayed(hideRunnable, 2000);
            }
        }
    }

    /**
     * stopAutoHide resets animations and hides the container first, then the tap areas are resized
     * before the container is made visible.
     */
    public final void showContainer(Context context) {
        if (container == null || rootView == null) {
            return;
        }
        stopAutoHide();
        resizeTapAreas(context);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Clears animations and any pending delayed hide, then hides the container.
     */
    private void stopAutoHide() {
        if (rootView != null) {
            AnimationUtils.resetAnimation(rootView);
        }
        if (explanationView != null) {
            AnimationUtils.resetAnimation(explanationView);
        }
        handler.removeCallbacks(hideRunnable);

        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Called once for each of the two fade-outs, and only the animation that ended is cleared.
     * With hideAfterAnimation set, the first call releases the container, so the second finds it
     * null.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (rootView.getAnimation() == animation) {
            rootView.clearAnimation();
        } else if (explanationView.getAnimation() == animation) {
            explanationView.clearAnimation();
        }

        if (container != null) {
            container.setVisibility(View.GONE);
        }

        // アニメーションが終了した場合
        if (hideAfterAnimation) {
            hideContainer();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // do nothing.
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // do nothing.
    }
}
