/*
 * Wraps another Drawable and animates its alpha on a timeline that starts when setVisible(true,
 * true) is called: a wait, a linear fade-in, a hold at full alpha, then a linear fade-out. After
 * the fade-out, and before any start, nothing is drawn. draw() picks the phase by comparing
 * SystemClock.uptimeMillis() with four timestamps that startAnimation sets. It then schedules its
 * own next redraw, either at once while fading or at the start of the next phase. The wrapped
 * drawable's callbacks pass through CallbackProxy, so its redraw requests reach this wrapper's
 * host.
 */
package com.talbeza.bookreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A {@link Drawable} wrapper that adds fade-in/fade-out animation to a {@link Drawable}.
 */
class FadeInFadeOutDrawable extends Drawable {

    private static final int MAX_ALPHA = 255;
    private final Drawable mDrawable;
    private final CallbackProxy mCallbackProxy = new CallbackProxy();
    private final int mIntervalUntilFadeIn;
    private final int mFadeInDuration;
    private final int mIntervalBetweenFadeInAndOut;
    private final int mFadeOutDuration;
    /**
     * Earliest time already handed to scheduleSelf; Long.MAX_VALUE means no request is pending.
     */
    private long mNextInvalidateTime = Long.MAX_VALUE;
    private long mFadeInStartTime;
    private long mFadeInEndTime;
    private long mFadeOutStartTime;
    private long mFadeOutEndTime;
    /**
     * Peak alpha from setAlpha; the fades scale toward it rather than passing it straight to the
     * wrapped drawable.
     */
    private int mSelfAlpha = MAX_ALPHA;

    FadeInFadeOutDrawable(
        Drawable drawable,
        int intervalUntilFadeIn,
        int fadeInDuration,
        int intervalBetweenFadeInAndOut,
        int fadeOutDuration) {

        if(null == drawable) throw new NullPointerException();
        mDrawable = drawable;
        mIntervalUntilFadeIn = intervalUntilFadeIn;
        mFadeInDuration = fadeInDuration;
        mIntervalBetweenFadeInAndOut = intervalBetweenFadeInAndOut;
        mFadeOutDuration = fadeOutDuration;

        // Routes the wrapped drawable's invalidate and schedule calls through this wrapper's own
        // callback.
        drawable.setCallback(mCallbackProxy);
    }

    @Override
    public void draw(Canvas canvas) {
        final long now = SystemClock.uptimeMillis();
        if(now < mFadeInStartTime) {
            invalidateAtTime(mFadeInStartTime);
        }
        else if(now <= mFadeInEndTime && 0 < mFadeInDuration) {
            // With a 200 ms fade-in, 50 ms in and alpha 255, progress is 0.25 and the drawn alpha
            // is (int)63.75 = 63.
            final float progress = (float)(now - mFadeInStartTime) / mFadeInDuration;
            mDrawable.setAlpha((int)(mSelfAlpha * progress));
            mDrawable.draw(canvas);
            invalidateSelf();
        }
        else if(now < mFadeOutStartTime) {
            mDrawable.setAlpha(mSelfAlpha);
            mDrawable.draw(canvas);
            invalidateAtTime(mFadeOutStartTime);
        }
        else if(now <= mFadeOutEndTime && 0 < mFadeOutDuration) {
            // Progress counts down from 1 to 0: with 100 ms left of a 400 ms fade-out, progress is
            // 0.25.
            final float progress = (float)(mFadeOutEndTime - now) / mFadeOutDuration;
            mDrawable.setAlpha((int)(mSelfAlpha * progress));
            mDrawable.draw(canvas);
            invalidateSelf();
        }
        // Cleared after every frame, so the check in invalidateAtTime only drops requests made
        // between two draws.
        mNextInvalidateTime = Long.MAX_VALUE;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mDrawable.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return mDrawable;
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        return mDrawable.getPadding(padding);
    }

    @Override
    public boolean isStateful() {
        return mDrawable.isStateful();
    }

    @Override
    public Drawable mutate() {
        mDrawable.mutate();
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        return mDrawable.setLevel(level);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return mDrawable.setState(state);
    }

    @Override
    public void setAlpha(int alpha) {
        mSelfAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mDrawable.setColorFilter(cf);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Only a show with restart resets the timeline; other visibility changes keep the current
        // timestamps.
        if(visible && restart) {
            startAnimation();
        }
        mDrawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    private void startAnimation() {
        mFadeInStartTime = SystemClock.uptimeMillis() + mIntervalUntilFadeIn;
        mFadeInEndTime = mFadeInStartTime + mFadeInDuration;
        mFadeOutStartTime = mFadeInEndTime + mIntervalBetweenFadeInAndOut;
        mFadeOutEndTime = mFadeOutStartTime + mFadeOutDuration;
        invalidateAtTime(mFadeInStartTime);
    }

    private void invalidateAtTime(final long time) {
        // A later request is dropped because the earlier pending redraw will run draw(), which
        // schedules again.
        if(time >= mNextInvalidateTime) return;
        mNextInvalidateTime = time;
        scheduleSelf(
            new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            },
            time);
    }

    /**
     * An implementation of {@link Callback} that forwards the callbacks of the wrapped drawable
     * to this drawable.
     */
    class CallbackProxy implements Callback {
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}
