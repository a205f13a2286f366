/*
 * Provides a RecyclerView whose flings are slowed and can be switched off through setFlingAble.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter.tabview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 綴じこみマンガのタブ
 */
public class FlingRecycleView extends RecyclerView {

    private boolean mIsFlingAble = true;

    public FlingRecycleView(Context context) {
        super(context);
    }

    public FlingRecycleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingRecycleView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFlingAble(boolean enable) {
        mIsFlingAble = enable;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Horizontal fling speed is cut to 40% (1000 becomes 400, truncated to an int), and
        // vertical speed passes through unchanged. When flinging is disabled this returns false
        // and nothing moves.
        velocityX *= 0.4f;
        if (mIsFlingAble) {
            return super.fling(velocityX, velocityY);
        } else {
            return false;
        }
    }
}
