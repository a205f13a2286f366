/*
 * Builds view animations for a view: translate slides, resource-loaded slide and fade animations,
 * and a fade-in/fade-out set. Each helper then sets a duration, wraps the optional caller listener
 * through attachListener and starts the animation on the view. Duration arguments pass through
 * orDefaultDuration, where −1 becomes 300 ms.
 */
package com.talbeza.android.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.talbeza.android.sh_naruto.R;

/**
 * ここに定義する定数・メソッドは各種アニメーション効果に関するものです。
 *
 */
public final class AnimationUtils {

    /**
     * プライベートコンストラクタ
     */
    private AnimationUtils() {
        super();
    }

    /**
     * 2つのViewを同時に右から左へスライドさせます
     * @param out 親ViewからremoveされるView
     * @param in 親Viewに追加されるView
     * @param duration アニメーション時間(ミリ秒)。 -1指定時は300ms
     * @param listener アニメーションイベントLisetener
     */
    public static void slideTransition(final View out, final View in, final int duration,
            Animation.AnimationListener listener) {
        final int durationMillis = orDefaultDuration(duration);
        // anim0 moves the incoming view from one width of out to the right into place, and anim1
        // moves out one width to the left. For a 720 px width, in travels from +720 to 0 and out
        // from 0 to −720; both use out's width.
        Animation anim0 = new TranslateAnimation(out.getWidth(), 0, 0, 0);
        Animation anim1 = new TranslateAnimation(0, -out.getWidth(), 0, 0);

        anim0.setDuration(durationMillis);
        anim1.setDuration(durationMillis);

        // attachListener on the next line replaces this listener with a wrapper that forwards to
        // it, so the caller gets each event once, through the wrapper.
        anim0.setAnimationListener(listener);
        attachListener(anim0, listener);
        // The outgoing animation gets a wrapper with no delegate, so only the incoming animation's
        // events reach the caller.
        attachListener(anim1, null);

        // Both are started in the same call, so the two views slide together.
        in.startAnimation(anim0);
        out.startAnimation(anim1);
    }

    /**
     * 2つのViewを同時に右から左へスライドさせ、出る側のViewを非表示(VISIBLITY)にします
     * @param out 親ViewからremoveされるView
     * @param in 親Viewに追加されるView
     */
    public static void slideAndHide(final View out, final View in) {
        final int durationMillis = 300;

        AnimationUtils.slideTransition(out, in, durationMillis, new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                // Runs when the incoming slide ends; GONE also removes the outgoing view from
                // layout.
                if (out != null) {
                    out.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Viewを右にフェードさせます
     * @param view 対象のビュー
     * @param listener アニメーションイベントLisetener
     */
    public static void slideOut(final View view, Animation.AnimationListener listener) {
        // orDefaultDuration(600) returns 600, which overrides any duration defined in the
        // resource.
        final int durationMillis = orDefaultDuration(600);
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_out);
        anim.setDuration(durationMillis);
        attachListener(anim, listener);
        view.startAnimation(anim);
    }

    /**
     * 右から左に戻るような動きでViewを再表示させます
     * @param view 対象のビュー
     */
    public static void slideIn(final View view) {
        final int durationMillis = orDefaultDuration(600);
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in);
        anim.setDuration(durationMillis);
        attachListener(anim, null);
        view.startAnimation(anim);
    }

    /**
     * Viewをフェードインさせます
     * @param view 対象のビュー
     * @param duration アニメーション時間(ミリ秒)。 -1指定時は300ms
     */
    public static void fadeIn(final View view, final int duration) {
        // Same as the three-argument form with no listener.
        fadeIn(view, duration, null);
    }
    
    /**
     * Viewをフェードインさせます
     * @param view 対象のビュー
     * @param duration アニメーション時間(ミリ秒)。 -1指定時は300msecで表示
     * @param listener アニメーションイベントLisetener
     */
    public static void fadeIn(final View view, final int duration, Animation.AnimationListener listener) {
        final int durationMillis = orDefaultDuration(duration);
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
        anim.setDuration(durationMillis);
        attachListener(anim, listener);
        view.startAnimation(anim);
    }

    /**
     * Viewをフェードアウトさせます 500msecで消えます
     * @param view 対象のビュー
     */
    public static void fadeOut(final View view) {
        fadeOut(view, 500, null);
    }

    /**
     * Viewをフェードアウトさせます。
     * @param view 対象のビュー
     * @param duration アニメーション時間(ミリ秒)。 -1指定時は300msecで消える
     */
    public static void fadeOut(final View view, final int duration, Animation.AnimationListener listener) {
        final int durationMillis = orDefaultDuration(duration);
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        anim.setDuration(durationMillis);
        attachListener(anim, listener);
        view.startAnimation(anim);
    }

    /**
     * フェードインの後、指定時間経過後にフェードアウトさせます
     * @param faidInDuration フェードイン時間(ミリ秒)
     * @param splashOutDelay フェードアウト開始までの時間(ミリ秒)
     * @param fadeOutDuration フェードアウト時間(ミリ秒)
     * @param listener アニメーション終了イベントリスナ
     */
    public static void crossFade(final View view, final int faidInDuration, final int splashOutDelay, final int fadeOutDuration, 
            final Animation.AnimationListener listener) {

        // フェードイン用アニメーション
        Animation fadeInAnimation = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
        // Every parameter maps −1 to 300 ms, including the delay.
        fadeInAnimation.setDuration(orDefaultDuration(faidInDuration));
        
        // フェードアウト用アニメーション
        Animation fadeOutAnimation = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        // The offset counts from the start of the set, not from the end of the fade-in. With 300 /
        // 1000 / 500, the view fades in over 0–300 ms and fades out over 1000–1500 ms.
        fadeOutAnimation.setStartOffset(orDefaultDuration(splashOutDelay));
        fadeOutAnimation.setDuration(orDefaultDuration(fadeOutDuration));


        // true makes the child animations share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(fadeInAnimation);
        animationSet.addAnimation(fadeOutAnimation);
        // The listener is on the set, so it gets one start and one end for the whole sequence.
        attachListener(animationSet, listener);
        view.startAnimation(animationSet);
    }
    
    /**
     * 任意のアニメーションを開始します
     * @param view 開始対象のView
     * @param animResId アニメーションリソースID
     * @param listener アニメーションリスナ。リスナが不要の場合はnull指定
     */
    public static void startAnimationRes(View view, int animResId, Animation.AnimationListener listener) {
        // Keeps whatever duration the resource defines.
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), animResId);
        attachListener(anim, listener);
        view.startAnimation(anim);
    }
    
    /**
     * アニメーションを止めます
     */
    public static void resetAnimation(View view) {
        Animation anim = view.getAnimation();
        if (anim == null) {
            return;
        }

        // Rewinds the running animation before detaching it from the view.
        anim.reset();
        view.clearAnimation();
    }

    /**
     * listenerに各種イベントを委譲するリスナをanimationに設定します
     * @param listener 委譲先。nullの場合は何も委譲しない
     */
    private static void attachListener(Animation animation, final Animation.AnimationListener listener) {
        // A wrapper is installed even for a null listener, replacing any listener already on the
        // animation.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }
            
            @Override
            public final void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
            
            @Override
            public final void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }
    
    /**
     * duration = -1の場合はデフォルトduration(300ms)を返す
     */
    private static int orDefaultDuration(int duration) {
        // Only −1 is mapped; 0 and other negative values pass through unchanged.
        if (duration == -1) {
            return 300;
        } else {
            return duration;
        }
    }

}
