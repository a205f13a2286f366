/*
 * Frame layout that, when built from XML, inflates a fixed layout resource as its only child and
 * sets the white color resource as its own background.
 */
package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.R;

public class BackGroundDecoratedFrameLayout extends FrameLayout {
    
    private final Context context;
    private final LinearLayout inflatedView;
    
    public BackGroundDecoratedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflated without a parent, so the child gets default FrameLayout params from addView
        // rather than its root's layout attributes.
        this.inflatedView = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.background_decoreted_frame_layout, null);
        this.addView(inflatedView);
        
        this.setBackgroundResource(R.color.white);
    }

}
