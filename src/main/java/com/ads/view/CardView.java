/*
 * A full-size white view that holds one AdWebView, whose page comes from the end card, the
 * clickable card or the privacy card of AdSettings, picked by the card type. Page results from the
 * web view set ready and are passed on to CardListener. configure adds the close and replay
 * buttons, show and hide toggle only the web view, and load clears ready and reloads. release
 * detaches the listener and destroys the web view; after that webView is null, so show, hide and
 * load must not be called.
 */
package com.ads.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ads.util.AdHelper;

/**
 * A web card over the ad (end card, clickable card or privacy card), with a close button and, for
 * a card shown after the video, a replay button. ready is set once its page has loaded.
 */
public class CardView extends FrameLayout {

    interface CardListener {
        void onClose();

        void onReplay();

        void onPageLoaded(String url);

        void onPageError(String url, boolean critical);
    }

    CardListener listener;
    boolean ready;
    private AdWebView webView;
    private TextView closeButton;
    private TextView replayButton;

    public CardView(Context context, AdSettings settings, AdWebView.CardType cardType) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);
        // The web view gets the settings, the card type and whether its content is a URL or HTML,
        // as worked out by sourceOf.
        webView = new AdWebView(context, settings, cardType, sourceOf(settings, cardType));
        webView.listener = new AdWebView.PageListener() {
            @Override
            public void onPageFinished(String link) {
                ready = true;
                if (listener != null) {
                    listener.onPageLoaded(link);
                }
            }

            @Override
            public void onError(String link) {
                // A page error clears ready and is always reported as non-critical from here.
                ready = false;
                if (listener != null) {
                    listener.onPageError(link, false);
                }
            }

            @Override
            public void onUserNavigate(String link) {
            }
        };
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** A card whose content is not a link holds HTML. */
    private static AdSettings.AdSource sourceOf(AdSettings settings, AdWebView.CardType cardType) {
        String content;
        if (AdWebView.CardType.END_CARD == cardType) {
            content = settings.endCard;
        } else if (AdWebView.CardType.CLICKABLE_CARD == cardType) {
            content = settings.clickCard != null ? settings.clickCard.content : null;
        } else {
            content = settings.privacyCard != null ? settings.privacyCard.path : null;
        }
        boolean link = content != null && (content.startsWith("http://") || content.startsWith("https://")
                || content.startsWith("file:"));
        return link ? AdSettings.AdSource.URL : AdSettings.AdSource.HTML;
    }

    /**
     * closable adds the close button; postShow (a card after the video) adds the replay button.
     */
    public final void configure(boolean postShow, boolean closable) {
        // The null checks mean repeat calls add each button at most once. A later call can still
        // add a button that an earlier call left out.
        if (closable && closeButton == null) {
            closeButton = createButton("\u2715", Gravity.TOP | Gravity.RIGHT);
            closeButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick() {
                    if (listener != null) {
                        listener.onClose();
                    }
                }
            });
        }
        if (postShow && replayButton == null) {
            replayButton = createButton("\u21BA", Gravity.TOP | Gravity.LEFT);
            replayButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick() {
                    if (listener != null) {
                        listener.onReplay();
                    }
                }
            });
        }
    }

    private TextView createButton(String text, int gravity) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.argb(160, 0, 0, 0));
        button.setGravity(Gravity.CENTER);
        // The button is 32 dp square with 5 dp margins, so at density 2.0 it is 64 px with 10 px
        // margins.
        int size = (int) AdHelper.dpToPx(getContext(), 32);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
        int margin = (int) AdHelper.dpToPx(getContext(), 5);
        params.setMargins(margin, margin, margin, margin);
        addView(button, params);
        return button;
    }

    public final void show() {
        // bringToFront moves each button to the end of the child list, so it is drawn above the
        // web view and gets touches first.
        webView.setVisibility(View.VISIBLE);
        if (closeButton != null) {
            closeButton.bringToFront();
        }
        if (replayButton != null) {
            replayButton.bringToFront();
        }
    }

    public final void hide() {
        webView.setVisibility(View.INVISIBLE);
    }

    public final void load() {
        // ready is cleared first, so it turns true only when the new page reports finished.
        ready = false;
        webView.loadContent();
    }

    public final void release() {
        // With the listener cleared first, any later page callback stops at its null check.
        listener = null;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        removeAllViews();
    }
}
