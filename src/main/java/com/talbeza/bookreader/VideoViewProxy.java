/*
 * Plays a video in a full-screen VideoView for a web view's custom-view callbacks. The constructor
 * registers the container with OcfContentProvider and keeps the returned converter; play and
 * getAbsolutizedUri use it to resolve relative URLs, and destroy unregisters it. play builds a
 * white FrameLayout holding the VideoView and an optional loading view, starts playback, and hands
 * the layout with a hidden callback to the CustomViewListener. onPrepared removes the loading
 * view, onCompletion asks the listener to hide the view, and the hidden callback stops playback
 * and drops the views. setCustomViewListener must be called before play, or play does nothing.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import jp.welvimex.android.mars.core.util.MarsLog;

/**
 * フルスクリーンの{@link VideoView}による動画再生の管理用のクラス。
 * {@link android.webkit.WebChromeClient#onShowCustomView(View, android.webkit.WebChromeClient.CustomViewCallback)},
 * {@link android.webkit.WebChromeClient#onHideCustomView()}と対応するメソッドを持つ。
 */
class VideoViewProxy implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final String COOKIE = "Cookie";

    private Context mContext;
    private OcfContentProvider.UriConverter mUriConverter;
    private VideoView mVideoView;
    private CustomViewListener mCustomViewListener;
    private FrameLayout mLayout;
    @Nullable
    private View mLoadingView = null; // 動画用のローディングビュー。プロバイダが設定されている場合のみ作成する
    @Nullable
    private LoadingViewProvider mLoadingViewProvider = null;

    /**
     * Handed to the listener in play. When invoked, it stops playback if still playing, detaches
     * both views and clears mVideoView, mLoadingView and mLayout, so the next play starts from
     * fresh objects.
     */
    private CustomViewHiddenCallback mCustomViewHiddenCallback = new CustomViewHiddenCallback() {
        @Override
        public void onCustomViewHidden() {
            //ビデオプレイヤーの終了処理を行う
            if (mVideoView != null) {
                if (mVideoView.isPlaying()) {
                    mVideoView.stopPlayback();
                }
                mLayout.removeView(mVideoView);
                mVideoView = null;
            }
            if (mLoadingView != null) {
                mLayout.removeView(mLoadingView);
                mLoadingView = null;
            }
            mLayout = null;
        }
    };

    VideoViewProxy(Context context, AbstractReflowableEpubContainer container) {
        mContext = context;
        // The package name is the registration key; destroy needs the same key and converter to
        // undo the registration.
        mUriConverter = OcfContentProvider.registerReflowableEpubContainer(mContext.getPackageName(), container);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Ending playback only asks the listener to hide the custom view; the view cleanup itself
        // lives in mCustomViewHiddenCallback.
        mCustomViewListener.onHideCustomView();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // 再生準備が整ったらローディングビューを取り外す
        if (mLoadingView != null && mLayout != null) {
            mLoadingView.setVisibility(View.GONE);
            mLayout.removeView(mLoadingView);
            mLoadingView = null;
        }
    }

    void setCustomViewListener(CustomViewListener listener) {
        mCustomViewListener = listener;
    }

    void play(@NonNull String url) {
        // Without a listener there is nowhere to show the layout, so no views are created.
        if (mCustomViewListener == null) {
            return;
        }

        // URIを絶対URIに解決してから再生する。
        String absoluteUrl;
        try {
            // A relative URL is resolved against the registered container. A malformed URL is
            // logged, and play returns before any view exists.
            URI uri = mUriConverter.absolutize(new URI(url));
            absoluteUrl = uri.toString();
        } catch (URISyntaxException e) {
            MarsLog.error(e);
            return;
        }

        mVideoView = new VideoView(mContext);
        if (!mVideoView.isInEditMode()) {
            mVideoView.setZOrderMediaOverlay(true);
        }
        mVideoView.setWillNotDraw(false);

        final MediaController mediaController = new MediaController(mContext);
        mVideoView.setMediaController(mediaController);

        // WebViewのCookieをリクエストヘッダーとして引き継ぐ
        if (21 <= Build.VERSION.SDK_INT) {
            String webViewCookie = CookieManager.getInstance().getCookie(absoluteUrl);
            Map<String, String> headerAndValue = null;
            if (webViewCookie != null) {
                headerAndValue = new HashMap<>();
                headerAndValue.put(COOKIE, webViewCookie);
            }
            mVideoView.setVideoURI(Uri.parse(absoluteUrl), headerAndValue);
        } else {
            mVideoView.setVideoURI(Uri.parse(absoluteUrl));
        }

        mLayout = new FrameLayout(mContext);
        mLayout.setBackgroundColor(Color.WHITE);
        // Both children share these MATCH_PARENT, CENTER params. The loading view is added after
        // the video view, so it is drawn on top of it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // Both listeners are set before start, so the prepared and completion events reach this
        // instance.
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);

        mLayout.addView(mVideoView, layoutParams);
        if (mLoadingViewProvider != null) {
            mLoadingView = mLoadingViewProvider.getVideoLoadingProgressView();
            if (mLoadingView != null) {
                mLayout.addView(mLoadingView, layoutParams);
                mLoadingView.setVisibility(View.VISIBLE);
            }
        }

        mVideoView.start();

        mCustomViewListener.onShowCustomView(mLayout, mCustomViewHiddenCallback);
    }

    /**
     * {@link VideoViewProxy}の終了処理を行う。
     */
    void destroy() {
        // Only the converter registration is undone; any playback in progress and its views are
        // not touched.
        OcfContentProvider.unregisterReflowableEpubContainer(mContext.getPackageName(), mUriConverter);
    }

    void setLoadingViewProvider(@NonNull LoadingViewProvider loadingViewProvider) {
        mLoadingViewProvider = loadingViewProvider;
    }

    /**
     * コンテンツを示すURIから絶対URIを取得する。
     *
     * @param uri コンテンツを示す相対URI。
     * @return URIを絶対URIに変換したもの。相対解決失敗時はnull。
     */
    @Nullable
    URI getAbsolutizedUri(@NonNull String uri) {
        // Resolves the same way as play but plays nothing; a malformed URI is logged and gives
        // null.
        try {
            return mUriConverter.absolutize(new URI(uri));
        } catch (URISyntaxException e) {
            MarsLog.error(e);
            return null;
        }
    }

    interface LoadingViewProvider {
        @Nullable
        View getVideoLoadingProgressView();
    }
}
