/*
 * Wraps a Google Ad Manager medium-rectangle banner placed over a WebViewWithFooter that shows a
 * local error page. The four-argument constructor builds the ad request and the web view. loadAd
 * then creates a new PublisherAdView and sends the request; its listener reports success or
 * failure to the OnLoadListener and, on success, adds the banner on top. The interceptTouches flag
 * decides whether touches reach the banner and web view or stay with this view.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko.amoad;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.WebViewWithFooter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * 広告View クラス.
 *
 */
public class DFPAdsView extends RelativeLayout {

    private OnLoadListener loadListener;
    private String adUnitId;
    private Context context;
    private PublisherAdRequest adRequest;
    public PublisherAdView adView;
    private RelativeLayout.LayoutParams adLayoutParams;
    /**
     * Only the four-argument constructor sets this; the XML constructors leave it false.
     */
    private boolean interceptTouches;

    public WebViewWithFooter webView;

    /**
     * 広告ロード時のコールバック.
     */
    public interface OnLoadListener{
        /** 広告読み込み完了時にcallされる. */
        void onAdLoaded();
        /** 広告読み込み失敗時にcallされる. */
        void onAdFailed();
    }

    /**
     * コンストラクタ.
     * @param activityContext activity
     * @param adUnitId adUnitId
     * @param loadListener loadListener
     */
    public DFPAdsView(Context activityContext, String adUnitId, OnLoadListener loadListener, boolean interceptTouches) {
        super(activityContext);
        this.adUnitId = adUnitId;
        this.context = activityContext;
        this.loadListener = loadListener;
        this.adLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // A white background shows behind the banner and the web view.
        this.setBackgroundColor(context.getResources().getColor(R.color.white));
        initAdRequest();

        this.interceptTouches = interceptTouches;
        webView = new WebViewWithFooter(context, null);
        webView.setRawWebViewLayout();
        webView.hideFooter();
        // The local error page comes from a string resource and stays in place until hideWebView
        // is called.
        webView.loadUrl(this.getResources().getString(R.string.webview_local_error_viewer_ad_url));
        LinearLayout.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The web view is added first, so the banner, added later, is drawn above it.
        addView(webView, layoutParams);
    }

    /**
     * @param context context
     * @param attrs attrs
     */
    public DFPAdsView(Context context, AttributeSet attrs) {
        // The XML constructors set no listener, unit id or web view, so loadAd and hideWebView
        // need the four-argument constructor.
        super(context, attrs);
    }

    /**
     * @param context context
     * @param attrs attrs
     * @param defStyle defStyle
     */
    public DFPAdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * AdRequestを初期化する.
     */
    private void initAdRequest() {
        // One request is built with default options and reused by every loadAd.
        adRequest = new PublisherAdRequest.Builder()
                .build();
    }

    /** 広告読み込みします */
    public final void loadAd() {
        // Each call builds a new banner and replaces the adView field before loading.
        createAdView();
        adView.loadAd(adRequest);
    }

    private void createAdView() {
        // Publiser広告を生成する
        adView = new PublisherAdView(context);
        // The banner always has the fixed medium-rectangle size.
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // Callbacks can arrive after the screen has closed. The cast requires the context
                // to be an Activity.
                if(getContext() == null){
                    return;
                }
                if(((Activity) getContext()).isFinishing()){
                    return;
                }

                // The listener runs before the banner is added here; DFPAdsContainerView's
                // listener adds this view to its own container at this point.
                loadListener.onAdLoaded();

                // The banner is added only once, even if it loads again.
                if (adView.getParent() == null) {
                    addView(adView, adLayoutParams);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if(getContext() == null){
                    return;
                }
                if(((Activity) getContext()).isFinishing()){
                    return;
                }

                // 広告取得失敗
                loadListener.onAdFailed();

                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        Log.w("PUBLIS", "DFPAModView:onAdFailedToLoad: ERROR_CODE_INTERNAL_ERROR");
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        Log.w("PUBLIS", "DFPAModView:onAdFailedToLoad: ERROR_CODE_INVALID_REQUEST");
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        Log.w("PUBLIS", "DFPAModView:onAdFailedToLoad: ERROR_CODE_NETWORK_ERROR");
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        Log.w("PUBLIS", "DFPAModView:onAdFailedToLoad: ERROR_CODE_NO_FILL");
                        break;
                    default:
                }
            }

            @Override
            public void onAdClosed() {}

            @Override
            public void onAdLeftApplication() {}

            @Override
            public void onAdOpened() {}

        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When true, every touch stays with this view and never reaches the banner or the web
        // view; when false, the default dispatch applies.
        return interceptTouches || super.onInterceptTouchEvent(ev);
    }

    /**
     * AdViewが表示中の時はAdViewを、表示中でないときはnullを返す
     */
    public final View getAdViewIfVisible()
    {
        // Returns null both before loadAd has run and while the banner is not visible.
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            return adView;
        } else {
            return null;
        }
    }

    public final void hideWebView() {
        webView.setVisibility(View.GONE);
    }
}
