package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

/**
 * Holds the shelf views and swipes between neighbouring shelves. While dragging, the shelf follows
 * the finger and a pseudo neighbour shelf (its header with the search text and cloud button, in
 * the grid or list style) shows on the revealed side. On release past a quarter of the width, a
 * snapshot of the old shelf slides out while the listener switches the shelf underneath;
 * otherwise the snapshot slides back.
 */
public class PseudoSlideLayout extends FrameLayout {

    public enum ViewMode { GRID, LIST }

    /** Told when a slide that changes the shelf starts (with its offset) and when it ends. */
    public interface SlideAnimationListener {
        void onSlideStarted(float offset);
        void onSlideFinished();
    }

    public interface CustomAnimationListener {
        void onAnimationFinished();
    }

    private static final long SLIDE_DURATION = 250L;

    SlideAnimationListener slideListener;
    /** The snapshot of the old shelf that slides out. */
    View animatedView;
    private final ImageView snapshotView;
    private final LinearLayout neighbourView;
    private final TextView neighbourSearchText;
    private final View neighbourCloudButton;
    private ViewMode viewMode = ViewMode.GRID;
    private boolean contentViewMode = false;
    private Bookshelf.ShelfType leftShelfType = Bookshelf.ShelfType.NONE;
    private Bookshelf.ShelfType rightShelfType = Bookshelf.ShelfType.NONE;
    private String searchString = "";
    private final int touchSlop;
    private float downX;
    private float downY;
    private float offset;
    private boolean tracking = false;
    private boolean sliding = false;
    private boolean animating = false;

    public PseudoSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        neighbourView = new LinearLayout(context);
        neighbourView.setOrientation(LinearLayout.VERTICAL);
        neighbourSearchText = new TextView(context);
        neighbourView.addView(neighbourSearchText);
        neighbourCloudButton = new View(context);
        neighbourCloudButton.setBackgroundColor(Color.rgb(0x66, 0x99, 0xcc));
        neighbourView.addView(neighbourCloudButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 48));
        neighbourView.setVisibility(View.GONE);
        snapshotView = new ImageView(context);
        snapshotView.setVisibility(View.GONE);
        animatedView = snapshotView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(neighbourView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(snapshotView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSlideAnimationListener(SlideAnimationListener listener) {
        slideListener = listener;
    }

    public void setViewMode(ViewMode mode) {
        viewMode = mode;
    }

    public void setContentViewMode(boolean mode) {
        contentViewMode = mode;
    }

    public void setLeftShelfType(Bookshelf.ShelfType type) {
        leftShelfType = type;
        setIndicator(R.id.scroll_indicator_left, type);
    }

    public void setRightShelfType(Bookshelf.ShelfType type) {
        rightShelfType = type;
        setIndicator(R.id.scroll_indicator_right, type);
    }

    public void setScrollIndicatorInvisible() {
        setIndicator(R.id.scroll_indicator_left, Bookshelf.ShelfType.NONE);
        setIndicator(R.id.scroll_indicator_right, Bookshelf.ShelfType.NONE);
    }

    public void setSearchString(String string) {
        searchString = string;
    }

    public void setCloudBtnVisibility(int visibility) {
        neighbourCloudButton.setVisibility(visibility);
    }

    private void setIndicator(int id, Bookshelf.ShelfType type) {
        View indicator = findViewById(id);
        if (indicator != null) {
            indicator.setVisibility(type == Bookshelf.ShelfType.NONE ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** Follows a touch of the shelf screen; a horizontal drag moves the shelf. */
    public void slide(MotionEvent event) {
        if (animating) {
            return;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = event.getY();
                tracking = true;
                sliding = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    break;
                }
                float dx = x - downX;
                if (!sliding) {
                    Bookshelf.ShelfType target = dx > 0 ? leftShelfType : rightShelfType;
                    if (Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(event.getY() - downY) * 2
                            || target == Bookshelf.ShelfType.NONE) {
                        break;
                    }
                    sliding = true;
                    showNeighbour();
                }
                offset = dx;
                moveContent(offset);
                break;
            case MotionEvent.ACTION_UP:
                if (sliding) {
                    startSlide(offset, Math.abs(offset) > getWidth() / 4f);
                } else {
                    tracking = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetSlide();
                break;
            default:
                break;
        }
    }

    /** Ends any drag or animation and puts the shelf back in place. */
    public void resetSlide() {
        if (animating) {
            endAnimation();
        }
        resetPosition();
        finishSlide();
    }

    private void showNeighbour() {
        neighbourSearchText.setText(searchString);
        neighbourSearchText.setVisibility(contentViewMode ? View.GONE : View.VISIBLE);
        neighbourView.setBackgroundColor(viewMode == ViewMode.GRID ? Color.rgb(0xd8, 0xc8, 0xa8) : Color.WHITE);
        neighbourView.setVisibility(View.VISIBLE);
    }

    private void moveContent(float dx) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != neighbourView && child != snapshotView) {
                child.setTranslationX(dx);
            }
        }
    }

    // Slides a snapshot of the shelf out (changeShelf) or back, from the given offset.
    private void startSlide(float fromOffset, boolean changeShelf) {
        animating = true;
        int width = getWidth();
        if (width > 0 && getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(width, getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            moveContent(0);
            neighbourView.setVisibility(View.GONE);
            draw(canvas);
            snapshotView.setImageBitmap(bitmap);
        }
        moveContent(0);
        neighbourView.setVisibility(View.GONE);
        snapshotView.setVisibility(View.VISIBLE);
        final float slideOffset = fromOffset;
        final boolean notifyListener = changeShelf;
        float to = !changeShelf ? 0 : (fromOffset > 0 ? width : -width);
        // The snapshot is placed at its end position and animated there from the finger's offset.
        snapshotView.setTranslationX(to);
        TranslateAnimation animation = new TranslateAnimation(fromOffset - to, 0, 0, 0);
        animation.setDuration(SLIDE_DURATION);
        // Reports the start of a slide, passing the offset, only when notifyListener is true and a
        // listener is set. The end and repeat callbacks do nothing.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {
                if ((slideListener != null) && (notifyListener)) {
                    slideListener.onSlideStarted(slideOffset);
                }
            }
        });
        final CustomAnimationListener finished = new CustomAnimationListener() {
            @Override
            public final void onAnimationFinished() {
                // The listener is told the slide finished before resetPosition and finishSlide run, so it sees
                // the state from before the reset.
                endAnimation();
                if ((slideListener != null) && (notifyListener)) {
                    slideListener.onSlideFinished();
                }
                resetPosition();
                finishSlide();
            }
        };
        snapshotView.startAnimation(animation);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animating) {
                    finished.onAnimationFinished();
                }
            }
        }, SLIDE_DURATION);
    }

    // Stops the slide animation and fades the snapshot out.
    void endAnimation() {
        animating = false;
        snapshotView.clearAnimation();
        if (snapshotView.getVisibility() == View.VISIBLE) {
            AlphaAnimation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(100L);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // 8 is View.GONE, so the animated view is removed from layout once its animation ends.
                    animatedView.setVisibility(8);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            snapshotView.startAnimation(fade);
        }
    }

    void resetPosition() {
        offset = 0;
        moveContent(0);
        if (snapshotView.getVisibility() != View.VISIBLE) {
            snapshotView.setTranslationX(0);
        }
        neighbourView.setVisibility(View.GONE);
    }

    void finishSlide() {
        tracking = false;
        sliding = false;
    }
}
