/*
 * Full-size image view for a banner ad. It takes the background color and tap URL from the Ad and
 * shows ad.getBitmap(-1) scaled to fit and centered. A touch-down opens the URL with an
 * ACTION_VIEW intent.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

class NetAdBannerAdView extends FrameLayout {
    private String url;
    private int backgroundColor;
    private Context context;
    private ImageView imageView;
        
    public NetAdBannerAdView(Context context, Ad ad) {
        super(context);
        this.context = context;
        backgroundColor = ad.backgroundColor;
        url = ad.url;
        
        setBackgroundColor(backgroundColor);
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        imageView = new ImageView(context);
        // A null bitmap leaves the image view empty over the background color.
        Bitmap bitmap = ad.getBitmap(-1);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        addView(imageView, imageLayout);
    } 
    
    /**
     * The intent starts on ACTION_DOWN, not on release, so each press opens the link once.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Even without a URL the touch is consumed, so views behind the banner never receive
            // it.
            if (url == null) {
                return true;
            }
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            context.startActivity(intent);
            break;
        default:
            break;
        }
        
        // Consumes events unconditionally
        return true;
    }

}
