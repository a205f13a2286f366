/*
 * ViewFlipper that swaps ads with a combined fade and slide over 500 ms: the new view fades in
 * while sliding from the right edge, and the old one fades out while sliding left. currentChild
 * records the ad view now shown, so AdView can remove it after flipping to the next.
 */
package com.talbeza.netad;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

class NetAdContainer extends ViewFlipper {
    private final int animationDuration = 500;
    View currentChild;
    
    public NetAdContainer(Context context) {
        super(context);
        
        currentChild = null;
        // Translation values are fractions of the view's own width: the in-animation goes from 1.0
        // (one width to the right) to 0, and the out-animation from 0 to -1.0.
        AnimationSet in = createFlipAnimation(0.0f, 1.0f, 1.0f, 0.0f);
        AnimationSet out = createFlipAnimation(1.0f, 0.0f, 0.0f, -1.0f);
        
        setInAnimation(in);
        setOutAnimation(out);
    }
    
    private static AnimationSet createFlipAnimation(float a1, float a2, float v1, float v2) {
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(a1, a2);
        aa.setDuration(500);
        set.addAnimation(aa);

        TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, v1,
                Animation.RELATIVE_TO_SELF, v2,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        ta.setDuration(500);
        set.addAnimation(ta);
        
        return set;
    }
    
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        }
        catch (IllegalArgumentException ex) {
            // Just stop auto-flipping if detaching fails.
            stopFlipping();
        }
    }
    
    /**
     * Clears currentChild as well, so AdView does not later try to remove a view that is already
     * gone.
     */
    public void removeAllViews() {
        super.removeAllViews();
        currentChild = null;
    }
}
