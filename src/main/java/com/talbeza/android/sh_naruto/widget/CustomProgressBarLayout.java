/*
 * Progress indicator that shows a system indeterminate spinner until setUp is called. setUp
 * replaces it with a rotating base image and a centered frame image that changes once a second. A
 * java.util.Timer fires on its own thread and posts each change to a Handler made when cycling
 * starts. The timer stops on detach, or when the host activity is finishing. onAttachedToWindow
 * restarts it from the saved frameTick. The context must be an Activity, since startCycling casts
 * it.
 */
package com.talbeza.android.sh_naruto.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbeza.android.sh_naruto.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CustomProgressBarLayout extends FrameLayout
{
    /**
     * Shared across ticks and never reset, so a new frame list continues from the old count modulo
     * its own size.
     */
    private int frameIndex = 0;
    /**
     * Null whenever cycling is stopped; onAttachedToWindow uses that to decide whether to restart.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Kept after cancel so a reattached view can resume cycling without rebuilding its images.
     */
    private Runnable frameTick = null;

    public CustomProgressBarLayout(Context context)
    {
        super(context);
        showIndeterminateBar();
    }

    public CustomProgressBarLayout(Context context, AttributeSet attr)
    {
        super(context, attr);
        showIndeterminateBar();
    }

    public CustomProgressBarLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        showIndeterminateBar();
    }

    /**
     * Single-frame form: wraps the one resource in a list, so the frame image stays the same on
     * each tick.
     */
    public void setUp(int baseImageResource, int frameImageResource)
    {
        List<Integer> frameImages = new ArrayList<Integer>();
        frameImages.add(frameImageResource);
        setUpFrames(baseImageResource, frameImages);
    }

    public void setUp(int baseImageResource, List<Integer> frameImageResources)
    {
        setUpFrames(baseImageResource, frameImageResources);
    }

    private void setUpFrames(int baseImageResource, List<Integer> frameImageResources) {
        // Clears the spinner or an earlier set of images before adding new ones.
        removeAllViews();

        addRotatingImage(baseImageResource);

        startCycling(frameImageResources);
    }

    /**
     * Every constructor calls this, so the view shows a spinner before setUp.
     */
    private void showIndeterminateBar() {
        removeAllViews();

        ProgressBar bar = new ProgressBar(getContext());
        bar.setIndeterminate(true);
        addView(bar, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void addRotatingImage(int imageResource) {
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotate);

        ImageView rotatingImage = new ImageView(getContext());
        rotatingImage.setImageDrawable(getResources().getDrawable(imageResource));
        rotatingImage.startAnimation(rotateAnimation);
        addView(rotatingImage, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void startCycling(final List<Integer> frameImageResources)
    {
        // timer to rotate frame images

        final Activity activity = (Activity) getContext();

        final ImageView frameImageView = new ImageView(activity);
        LayoutParams frameImageParams = new LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameImageParams.gravity = Gravity.CENTER;
        addView(frameImageView, frameImageParams);

        // Stops any earlier timer so two never change frames at once.
        cancelTimer();
        // This Handler binds to the calling thread's Looper, so setUp must run on a thread that
        // has one, normally the main thread.
        final Handler handler = new Handler();
        frameTick = new Runnable() {

            @Override
            public void run() {
                // The timer thread only posts; the drawable change runs on the handler's thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The timer keeps running until the activity is finishing or this view is
                        // detached from its window.
                        if (activity.isFinishing()) {
                            cancelTimer();
                        } else {
                            // For example, with three frames the ticks show 0, 1, 2, 0 and so on;
                            // the post-increment makes the first tick show frame 0.
                            frameImageView.setImageDrawable(getResources().getDrawable(frameImageResources.get(frameIndex++ % frameImageResources.size())));
                        }
                    }
                });
            }
        };

        startTimer();
    }

    private void startTimer() {
        // Captures the current frameTick so the scheduled task keeps the runnable it was started
        // with.
        final Runnable tick = frameTick;
        timer = new Timer(false);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                tick.run();
            }
        };
        // First tick runs at once, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000L);
    }

    /**
     * Safe to call repeatedly: both references are nulled after cancelling.
     */
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only if setUp has run and no timer is active.
        if (frameTick != null && timer == null) {
            startTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelTimer();
    }
}
