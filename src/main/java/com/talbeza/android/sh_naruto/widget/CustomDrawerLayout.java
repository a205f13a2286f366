/*
 * Drawer layout that limits how the right drawer opens and closes by touch. While that drawer is
 * closed, touches that start more than 50 pixels from the right edge are refused unless
 * setSlide(true) was called. A tap, where up lands within 5 pixels of down on each axis, closes
 * the right drawer.
 */
package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {
    public CustomDrawerLayout(Context context) {
        super(context);
    }
    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    private boolean isSlide = false;
    public void setSlide(boolean isSlide) {
        this.isSlide = isSlide;
    }

    private float startX;
    private float startY;
    /**
     * Pixel tolerance checked on each axis separately by isActionClick.
     */
    private int CLICK_ACTION_THRESHOLD = 5;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Up clears every lock, releasing any lock set during a move.
                setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                    // While a move passes through interception an open right drawer is locked open
                    // and cannot be dragged shut; up releases the lock.
                    if (isDrawerOpen(Gravity.RIGHT)) {
                        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.RIGHT);
                    }
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The start point feeds both tap detection on up and the right-edge check below.
                startX = ev.getX();
                startY = ev.getY();
                setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                break;
            }
            case MotionEvent.ACTION_UP: {
                float endX = ev.getX();
                float endY = ev.getY();
                if (isActionClick(startX, endX, startY, endY)) {
                    closeDrawer(Gravity.RIGHT);
                }
                break;
            }
        }
        // For example, with width 1080, a closed drawer and isSlide false, a touch starting at
        // x=1000 (below 1030) returns false and cannot drag the drawer, while one at x=1040 goes
        // on to the default handling.
        if (startX < getWidth() - 50 && isDrawerOpen(Gravity.RIGHT) == false) {
            if (isSlide == false) {
                return false;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean isActionClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);

        // For example, down at (100,200) and up at (103,206) differ by 6 in y, which is over 5, so
        // this is not a click.
        if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
            return false;
        }
        return true;
    }
}
