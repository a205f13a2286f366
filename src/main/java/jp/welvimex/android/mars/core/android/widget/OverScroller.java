package jp.welvimex.android.mars.core.android.widget;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.Interpolator;

/**
 * Scroll and fling positions over time for two axes, in the manner of android.widget.OverScroller,
 * with its state open to the page view: mode 0 scrolls over a fixed duration through the
 * interpolator, mode 1 flings with constant deceleration and stops at the bounds.
 */
public class OverScroller {
    /** 0 while scrolling, 1 while flinging. */
    public int mode;
    /** Whether a fling that starts while one runs in the same direction adds to its speed. */
    public boolean flywheel = true;
    public final Interpolator interpolator;
    public final SplineOverScroller scrollerX = new SplineOverScroller();
    public final SplineOverScroller scrollerY = new SplineOverScroller();

    public OverScroller(Context context, Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public final boolean isFinished() {
        return scrollerX.finished && scrollerY.finished;
    }

    public final void abortAnimation() {
        scrollerX.finish();
        scrollerY.finish();
    }

    /** One axis of motion. */
    public static class SplineOverScroller {
        /** Deceleration of a fling, in pixels per second squared. */
        private static final float DECELERATION = 4000f;

        private int start;
        private int current;
        private int finalPosition;
        private int min;
        private int max;
        private float velocity;
        private float currentVelocity;
        private long startTime;
        private int duration;
        private boolean finished = true;

        public static int currentPosition(SplineOverScroller s) {
            return s.current;
        }

        public static long startTime(SplineOverScroller s) {
            return s.startTime;
        }

        public static int duration(SplineOverScroller s) {
            return s.duration;
        }

        public static boolean isFinished(SplineOverScroller s) {
            return s.finished;
        }

        public static float currentVelocity(SplineOverScroller s) {
            return s.currentVelocity;
        }

        /** Starts moving by distance over duration milliseconds. */
        public final void startScroll(int start, int distance, int duration) {
            this.start = start;
            this.current = start;
            this.finalPosition = start + distance;
            this.duration = duration;
            this.velocity = 0;
            this.currentVelocity = 0;
            this.startTime = SystemClock.uptimeMillis();
            this.finished = false;
        }

        /** Starts a fling from start at velocity (pixels per second), kept within min..max. */
        public final void fling(int start, int velocity, int min, int max, int over) {
            this.start = start;
            this.current = start;
            this.min = min;
            this.max = max;
            this.velocity = velocity;
            this.currentVelocity = velocity;
            this.startTime = SystemClock.uptimeMillis();
            float seconds = Math.abs(velocity) / DECELERATION;
            this.duration = (int) (seconds * 1000);
            int distance = (int) (Math.signum(velocity) * (Math.abs(velocity) * seconds - DECELERATION * seconds * seconds / 2));
            this.finalPosition = Math.max(min - over, Math.min(max + over, start + distance));
            this.finished = velocity == 0;
        }

        /** Places a scroll at the interpolated fraction q of its way. */
        public final void updateScroll(float q) {
            current = start + Math.round(q * (finalPosition - start));
        }

        /** Advances a fling to now; false once it has run its time. */
        public final boolean update() {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            if (elapsed >= duration) {
                return false;
            }
            float t = elapsed / 1000f;
            float sign = Math.signum(velocity);
            currentVelocity = velocity - sign * DECELERATION * t;
            int position = start + (int) (velocity * t - sign * DECELERATION * t * t / 2);
            current = Math.max(min, Math.min(max, position));
            if (current != position) {
                return false;
            }
            return true;
        }

        /** A finished fling has nothing to continue with. */
        public final boolean continueWhenFinished() {
            return false;
        }

        public final void finish() {
            current = finalPosition;
            currentVelocity = 0;
            finished = true;
        }
    }
}
