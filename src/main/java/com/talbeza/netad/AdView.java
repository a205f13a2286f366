/*
 * Layout that hosts rotating ads. Each change of window visibility or size tries to start a
 * background request through a new NetAdRestClient, passing this view as its AdListener. Requests
 * go ahead only when the view is enabled, visible, at least 320x48 and has no request in flight. A
 * Handler bound to the constructing thread forwards every message to the current rest client. A
 * loaded ad becomes a view of its type that is flipped into a NetAdContainer, replacing the
 * previous ad view.
 */
package com.talbeza.netad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements AdListener
{
    private final int defaultRefreshInterval = 60;

    private int refreshInterval;
    protected Ad currentAd;
    protected NetAdContainer container;

    private NetAdRestClient restClient;
    /** Parser of the ad JSON, e.g. the promotion's PublisEnhancedCreateJsonAd; null parses plain ads */
    private Ad.EnhancedCreateJsonAd createJsonAd;
    private int backgroundColor;
    private int adWidth;
    private int adHeight;
    private boolean enabled;
    
    // View or window layout parameters
    private int viewWidth;
    private int viewHeight;
    private int windowVisibility;
    private boolean windowFocused;
    
    // Client main thread
    private final Handler handler;
    private boolean requestInFlight;    

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The config file and the image cache live in the app's files dir.
        Config.setStoragePath(new java.io.File(context.getFilesDir(), "adconfig.plist").getPath());
        refreshInterval = defaultRefreshInterval;
        currentAd = null;
        backgroundColor = Color.BLACK;
        adWidth = ViewGroup.LayoutParams.FILL_PARENT;
        adHeight = NetAd.getAdHeight(context);
        enabled = true;
        requestInFlight = false;
        // Messages are forwarded to whichever client is current, since restClient is replaced on
        // every new request.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if ( restClient != null ){
                    restClient.dispatchMessage(msg);
                }
            }            
        };
        
        setOrientation(VERTICAL);
        container = new NetAdContainer(context);
        // The container's height comes from NetAd.getAdHeight, which is 48 in both orientations.
        addView(container, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, NetAd.getAdHeight(context)));
    }
    
    public AdView(Context context) {
        this(context, (AttributeSet)null);
    }

    /**
     * Example: a visible 480x48 view with no request pending starts a thread and returns true; a
     * 300x50 view returns false because 300 < 320.
     */
    public final boolean requestAd() {
        if (!enabled) return false;

        // Do not request an ad while the window is hidden or the view is smaller than 320x48.
        if (windowVisibility != View.VISIBLE) return false;
        if (!( viewWidth >= 320 && viewHeight >= 48 )) return false;

        if ( requestInFlight ) return false;
        
        // The flag stays set until onRequestFinished clears it, so no other request starts before
        // then.
        requestInFlight = true;
        restClient = new NetAdRestClient(getContext(), handler, this, createJsonAd);
        new Thread(restClient).start();
        return true;
    }

    /**
     * Enables or disables ad requests.
     */
    public void setEnabled(boolean enabled) {
        // Super is not called, so the view's own enabled state is unchanged; only requestAd reads
        // this flag.
        this.enabled = enabled;
    }

    public void setEnhancedCreateJsonAd(Ad.EnhancedCreateJsonAd createJsonAd) {
        this.createJsonAd = createJsonAd;
    }

    public final int getRefreshInterval() {
        return refreshInterval;
    }
    /**
     * Super is not called: the color is kept only for ad views built later, and this layout's
     * background is not changed.
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }
    
    /**
     * Returns the last window visibility recorded in onWindowVisibilityChanged, not the view's own
     * visibility.
     */
    public int getVisibility() {
        return windowVisibility;
    }
    
    /** Config */
    public void setOutOfMemoryErrorListener(OutOfMemoryErrorListener listener) {
        Config.getInstance().putValue("OutOfMemoryErrorListener", listener);
    }
    
    /**
     * Stores an embedded banner and its URL in the config.
     */
	public void setEmbeddedBannerAd(Bitmap bannerImage, String bannerUrl) {
		Config config = Config.getInstance();
		config.putValue("EmbeddedBanner", bannerImage);
		config.putValue("EmbeddedBannerURL", bannerUrl);
	}
    
    /** AD ONLY HANDLERS */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Becoming visible therefore starts a request without any other trigger.
        windowVisibility = visibility;
        requestAd();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        windowFocused = hasWindowFocus;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The first layout pass lands here, so the first request can start as soon as the view
        // reaches 320x48.
        viewWidth = w;
        viewHeight = h;
        requestAd();
    }    
    
    /** AdListener interface */
       
    public final void onAdLoaded(Ad ad) {
        // A null ad leaves the current ad shown. An ad of type NONE is still stored in currentAd,
        // but no view is built for it.
        if ( ad == null ) {
            return;
        }
    	currentAd = ad;

        View view;
        if ( currentAd.adType == Ad.AdType.STANDARD ) {
            view = currentAd.createStandardView(getContext(), adWidth, adHeight, backgroundColor);
        }
        else if ( currentAd.adType == Ad.AdType.BANNER ) {
            view = currentAd.createBannerView(getContext(), adWidth, adHeight, backgroundColor);
        }
        else if ( currentAd.adType == Ad.AdType.HTML ) {
            view = currentAd.createHtmlView(getContext(), adWidth, adHeight, backgroundColor);
        }
        else {
            // Unknown adtype.
            return;
        }
        // The new view is added and flipped in before the previous child is removed, so the
        // out-animation still has a view to play on. Afterward the container holds only the new
        // view.
        container.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        container.showNext();
        
        if ( container.currentChild != null ) {
            container.removeView(container.currentChild);
        }
        container.currentChild = view;
    }
    
    public final void onRequestFinished() {
        requestInFlight = false;
    }
}
