/*
 * Shows one ad card from AdSettings in a JavaScript-enabled WebView, loading either a URL or an
 * HTML string picked by CardType. loadContent chooses the source and base URL, then loads it, or
 * reports it through the listener when the device is offline. A touch on the visible view sets the
 * touched flag, which lets PageClient report later link navigations to the listener. Links whose
 * scheme AdUtils converts are opened through AdUtils.openUrl instead of inside the view. The
 * package-visible listener should be assigned before loading, and destroy clears every reference
 * so the view cannot be reused.
 */
package com.ads.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.ads.util.AdHelper;

public class AdWebView extends WebView
{
    /**
     * Receives finish, error and navigation events; reportError and PageClient skip their
     * callbacks when it is null.
     */
    PageListener listener;

    private Context context;

    private AdSettings adData;

    private CardType cardType;

    //whether content is a url or html content
    private AdSettings.AdSource contentType = AdSettings.AdSource.URL;

    /**
     * Reset on every loadContent, so onUserNavigate fires from shouldOverrideUrlLoading only for
     * navigations after a user touch on the current content.
     */
    private boolean touched = false;

    public AdWebView(Context context,AdSettings data,CardType cardType )
    {
     // Without an explicit source type, the chosen card string is treated as an address and passed
     // to loadUrl.
     this(context, data, cardType, AdSettings.AdSource.URL);
    }

    public AdWebView(Context context, AdSettings data, CardType cardType, AdSettings.AdSource type )
    {
        super( context );
        this.context = context;
        adData = data;
        this.cardType = cardType;
        contentType = type;
        init();
    }

    private void init()
    {

        // The client must be installed before any load so that page-finished, error and link
        // callbacks reach PageClient.
        super.setWebViewClient( new PageClient() );
        super.getSettings().setJavaScriptEnabled(true);

        //Setting the webview to zoom out when loading pages that do not fill the viewport
        super.getSettings().setLoadWithOverviewMode(true);
        //Setting the webview to honour the viewport meta tag of loaded pages
        super.getSettings().setUseWideViewPort(true);
    }

   //Loads content to this webView
    public final void loadContent() {

        String src = "";
        String baseUrl = null;

        // END_CARD uses the endCard string directly, CLICKABLE_CARD uses clickCard.content,
        // PLAYABLE uses extraConfig.path as content with extraConfig.title as base URL, and every
        // other type, PRIVACY_CARD included, uses privacyCard.path.
        if( CardType.END_CARD == cardType  )
            src = adData.endCard;
        else if( CardType.CLICKABLE_CARD == cardType )
        {
            ClickCard click = adData.clickCard;
           src = click.content;
        }
        else if( CardType.PLAYABLE == cardType )
        {
            src = adData.extraConfig.path;
            baseUrl = adData.extraConfig.title;
        }
        else
            src = adData.privacyCard.path;

        // When offline nothing is loaded, touched keeps its old value, and the chosen source is
        // reported as the failing link.
        if(!AdHelper.isOnline( context ))
        {
            reportError( src );
            return;
        }

        touched = false;
        // In HTML mode src is markup, and only a non-empty base URL is passed, which only PLAYABLE
        // sets; in URL mode src is the address and baseUrl is ignored.
        if( contentType == AdSettings.AdSource.HTML ) {

          if(AdHelper.isNotEmpty(baseUrl))
             loadDataWithBaseURL(baseUrl, src, "text/html", "UTF-8", null);
            else
              loadDataWithBaseURL(null, src, "text/html", "UTF-8", null);
        }
        else  loadUrl( src );
    }

  //Notifies host of webView errors
  private void reportError(String url)
  {
    if( listener != null )
      listener.onError( url );
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {

      // Only ACTION_DOWN counts, so one tap or drag raises a single onUserNavigate(null), and
      // nothing is raised while the view is hidden; the event still goes to super so scrolling
      // keeps working.
      if(event.getAction() == MotionEvent.ACTION_DOWN && getVisibility() == View.VISIBLE)
      {
         touched = true;
          listener.onUserNavigate(null);
      }
      return super.onTouchEvent(event);
    }

    //destroy this web view
    @Override
    public void destroy() {
      // Loading stops and both clients are detached before super.destroy, so no late callback
      // reaches PageClient during teardown.
      stopLoading();
      super.setWebChromeClient( null );
      super.setWebViewClient( null );
      super.removeAllViews();
      super.destroyDrawingCache();
      super.destroy();

      adData = null;
      listener = null;
      cardType = null;
      context = null;
    }

   //Interface to handle webView events.
    protected interface PageListener{

        void onPageFinished(String link);

        void onError(String link);

        void onUserNavigate(String link);
    }

         //class to handle webView events.
         class PageClient extends WebViewClient
         {
           @Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
             // Navigation is reported before the scheme check, so both converted and ordinary
             // links are reported.
             if(listener != null && touched)
               listener.onUserNavigate(url);
             // A non-empty converted URL is opened outside the view and true stops the WebView
             // from loading it; if opening throws, the original url is reported as an error, and
             // an empty result falls back to default loading.
             String converted = AdUtils.convertScheme( url );
               if (AdHelper.isNotEmpty(converted)) {

                   try
                   {
                     AdUtils.openUrl(context, converted);
                       view.stopLoading();
                   } catch (Exception e)
                   {
                     reportError(url);
                   }
                   return true;
               }
               return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
              // This older callback reports the failing address through reportError, which does
              // nothing when no listener is set.
              reportError(failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

              if(listener != null)
              listener.onPageFinished(url);
            }
        }

    //Card types
    public enum CardType {
         END_CARD, CLICKABLE_CARD,PRIVACY_CARD,PLAYABLE
    }
}
