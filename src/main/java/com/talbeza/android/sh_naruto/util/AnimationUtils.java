/*
 * Builds an ObjectAnimator that slides a view horizontally by animating its x property, picking
 * the start and end positions from the transit code and the enter flag.
 */
package com.talbeza.android.sh_naruto.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationUtils {

    /**
     * スライドアニメーションを生成する。
     * @param transit アニメーションの種類
     * @param enter 入場アニメーションならtrue、退場アニメーションはfalse
     * @param animTarget アニメーションを適用する画面コンポーネント
     * @param slideOutOffset アニメーションのオフセット量
     * @return アニメーション（対象外の種類の場合はnull）
     */
    public static Animator createSlideAnimator(int transit, boolean enter, View animTarget,
        int slideOutOffset) {
        ObjectAnimator animator = null;

        // transit が 4097 と 8194 の場合でスライド方向を切り替える
        if (transit == 4097) {
            if (enter) {
                // An entering view for 4097 starts slideOutOffset to the right and ends at x 0;
                // for example, offset 300 animates x from 300 to 0.
                animator = ObjectAnimator.ofFloat(animTarget, "x", slideOutOffset, 0);
            } else {
                // A leaving view for 4097 goes from 0 to -slideOutOffset, so the outgoing and
                // incoming views both travel leftward together.
                animator = ObjectAnimator.ofFloat(animTarget, "x", 0, -slideOutOffset);
            }
        } else if (transit == 8194) {
            if (enter) {
                // For 8194 both cases are mirrored: the entering view comes in from
                // -slideOutOffset and the leaving view exits to +slideOutOffset.
                animator = ObjectAnimator.ofFloat(animTarget, "x", -slideOutOffset, 0);
            } else {
                animator = ObjectAnimator.ofFloat(animTarget, "x", 0, slideOutOffset);
            }
        }
        // Stays null for any other transit value; no duration is set and the animator is not
        // started here, so the caller configures and starts it.
        return animator;
    }
}
