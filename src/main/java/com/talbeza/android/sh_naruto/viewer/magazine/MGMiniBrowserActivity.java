/*
 * Shows a WebView browser in a window sized to 80% of the screen and centred on it, loading the
 * "url" extra with JavaScript on and MGBrowserJSHandler exposed as "AndroidMagazineViewer". The
 * back and forward button images follow the WebView history through updateNavButtons, which the
 * WebViewClient calls on each history update and page start. The hardware back key steps back
 * through history and closes the browser when there is none left. A configuration change that
 * alters the screen size posts a message to MBAHandler, which calls updateWindowSize. Pausing and
 * resuming send the ViewerUtil broadcasts.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

/**
 * ミニブラウザのActivity
 */
public class MGMiniBrowserActivity extends CustomActivity implements View.OnClickListener, MGActivity, MGBrowser {

	private ImageView closeButton;
	private ImageView backButton;
	private ImageView forwardButton;
	private ProgressBar progressBar;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Kept for comparison: onConfigurationChanged schedules a resize only when the screen size
	 * differs from these values.
	 */
	private int dialogWidth;
	private int dialogHeight;

	private WebView webView;
	private WebSettings webSettings;
	private String url;
	/**
	 * These mirror the images currently shown, so updateNavButtons swaps a drawable only when the
	 * state actually flips.
	 */
	private boolean canGoBack;
	private boolean canGoForward;

	private MGBrowserJSHandler jsHandler;
	/**
	 * Set only when the activity pauses without finishing, so the restart-rendering broadcast goes
	 * out once, on the next resume.
	 */
	private boolean wasPaused = false;

	private MBAHandler handler;
	private static final int MESSAGE_POST_WINDOW_RESIZE = 1;

	/** ブラウザ用のHandler */
	@SuppressLint("HandlerLeak")
	class MBAHandler extends Handler {
		/**
		 * メッセージを受信する。
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// ウィンドウのリサイズ
				case MESSAGE_POST_WINDOW_RESIZE:
					updateWindowSize();
					break;
				default:
					break;
			}
		}
	}

	@SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.minibrowser);

		// Created on the main thread in onCreate, so resize messages run on the UI thread, where
		// window attributes may be changed.
		this.handler = new MBAHandler();

		// ウインドウのサイズを取得
		updateWindowSize();

		// ボタンを取得
		closeButton = (ImageView)findViewById(R.id.minibrowser_closebtn);
		backButton = (ImageView)findViewById(R.id.minibrowser_backbtn);
		forwardButton = (ImageView)findViewById(R.id.minibrowser_forwardbtn);

		// ボタンのクリックリスナーを設定
		closeButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);

		// ボタンの状態を保存
		canGoBack = false;
		canGoForward = false;

		this.progressBar = (ProgressBar)this.findViewById(R.id.minibrowser_progress);
		this.webView = (WebView)this.findViewById(R.id.mini_browser);

		//戻るボタン有効化簡易実装
		this.webView.setWebViewClient(new WebViewClient() {
			// A screen view is sent once per navigation: onPageFinished clears recordTitle, and
			// shouldOverrideUrlLoading sets it again. Because the flag starts true, the first page
			// loaded through loadUrl is also recorded.
			boolean recordTitle = true;
			boolean hasError = false;
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				updateNavButtons();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				updateNavButtons();
				progressBar.setVisibility(View.VISIBLE);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
				if ( this.hasError ) {
					return ;
				}
				if ( !this.recordTitle ) {
					return;
				}
				String currentTitle = view.getTitle();
				AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("webview" ,currentTitle , url );
				this.recordTitle = false;
			}

			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
				// The error flag suppresses analytics until the next link navigation resets it in
				// shouldOverrideUrlLoading.
				this.hasError = true;
			}

			@Override
			public boolean shouldOverrideUrlLoading ( WebView view, String url ) {
				this.recordTitle = true;
				this.hasError = false;
				// The base implementation returns false, so the WebView itself loads the link.
				return super.shouldOverrideUrlLoading( view, url );
			}
		});
		this.webView.setWebChromeClient(new WebChromeClient());
		this.webSettings = this.webView.getSettings();
		this.webSettings.setBuiltInZoomControls(true);
		// setDisplayZoomControls exists only from API 11; pinch zoom stays enabled while the
		// on-screen zoom buttons are hidden.
		if (Build.VERSION.SDK_INT >= 11) {
			this.webSettings.setDisplayZoomControls(false);
		}
		this.webSettings.setJavaScriptEnabled(true);
		this.webSettings.setDomStorageEnabled(true);
		this.jsHandler = new MGBrowserJSHandler(this);
		this.webView.addJavascriptInterface(jsHandler, "AndroidMagazineViewer");

		// インテントからURLを取得して読み込む
		Intent intent = getIntent();
		this.url = intent.getStringExtra("url");
		this.webView.loadUrl(url);
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// ウィンドウのサイズを更新
		DisplayMetrics dm = new DisplayMetrics();
		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		boolean needsUpdate = false;
		if (screenWidth != dm.widthPixels) {
			screenWidth = dm.widthPixels;
			needsUpdate = true;
		}
		if (screenHeight != dm.heightPixels) {
			screenHeight = dm.heightPixels;
			needsUpdate = true;
		}
		if (needsUpdate) {
			// ウィンドウのサイズ更新を予約
			MBAHandler handler = this.handler;
			// Any pending resize is removed first, so a burst of changes leads to one resize; the
			// zero delay still runs it after the current message on the main loop.
			if (handler.hasMessages(MESSAGE_POST_WINDOW_RESIZE)) {
				handler.removeMessages(MESSAGE_POST_WINDOW_RESIZE);
			}
			handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_POST_WINDOW_RESIZE), 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// When the browser is closing, no broadcast is sent; it goes out only when another screen
		// covers it.
		if (!this.isFinishing()) {
			ViewerUtil.sendOnChangeOtherAppBroadcast(this);
			wasPaused = true ;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (wasPaused) {
			ViewerUtil.sendRestartRenderingBroadcast(this);
			wasPaused = false ;
		}
	}

	@Override
	public void onDestroy() {
		if (this.webView != null) {
			// The WebView is destroyed before super.onDestroy, so its resources are freed while
			// the activity still exists.
			this.webView.destroy();
		}
		super.onDestroy();
	}

	/*
	 * (非 Javadoc)
	 * KeyDown
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Swallowing the back key-down stops the default finish, so onKeyUp alone decides between
		// going back in history and closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (非 Javadoc)
	 * KEYCODE_BACKの処理を行う。
	 * 
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK: {
				// 戻るスタックがあるならば後ろに戻る。
				if (this.webView.canGoBack()) {
					this.webView.goBack();
				} else {
					// 戻る：戻るスタックがなければウィンドウを消す。
					closeBrowser();
				}
				break;
			}
		}
		// Every key-up is reported as handled, not only back.
		return true;
	}

	/**
	 * WebViewとviewを解放し、Activityを終了する
	 */
	private void closeBrowser(){
		//キャッシュ削除
		this.webView.stopLoading();
		this.webView.clearCache(true);
		this.webView.clearView();

		finish();
	}

	/*
	 * ブラウザの「進む」と「戻る」ボタンの状態を更新する。
	 */
	public final void updateNavButtons() {
		if (this.webView.canGoBack()) {
			if (canGoBack == false) {
				backButton.setImageResource(R.drawable.hud_bottomleft_backbtn);
				canGoBack = true;
			}
		} else {
			if (canGoBack == true) {
				backButton.setImageResource(R.drawable.hud_bottomleft);
				canGoBack = false;
			}
		}

		if (this.webView.canGoForward()) {
			if (canGoForward == false) {
				forwardButton
						.setImageResource(R.drawable.hud_bottomright_forwardbtn);
				canGoForward = true;
			}
		} else {
			if (canGoForward == true) {
				forwardButton.setImageResource(R.drawable.hud_bottomright);
				canGoForward = false;
			}
		}
	}

	/**
	 * ボタンのクリック時に呼ばれるリスナである。
	 *
	 * @param v クリックされたビュー
	 */
	public void onClick(View v) {
		if (v == this.closeButton) {
			// 「閉じる」ボタンが押下された。ウィンドウクローズ。
			closeBrowser();
		} else if (v == this.backButton) {
			// 「戻る」ボタンが押下された。１つ戻る。
			if (this.webView.canGoBack()) {
				this.webView.goBack();
			}
		} else if (v == this.forwardButton) {
			// 「進む」ボタンが押下された。１つ進む。
			this.webView.goForward();
		}
	}

	/**
	 * ミニブラウザウインドウのサイズを調整する。
	 */
	@SuppressLint("NewApi")
	public final void updateWindowSize() {
		// サイズを取得
		DisplayMetrics dm = new DisplayMetrics();
		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;

		// サイズを設定（画面の８０％にする）
		this.dialogWidth = (int) (screenWidth * 0.8);
		this.dialogHeight = (int) (screenHeight * 0.8);

		// 位置を調整
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// With left-top gravity, x and y are offsets from the screen's top-left corner, which is
		// what centres the window.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = (screenWidth - dialogWidth) / 2;
		params.y = (screenHeight - dialogHeight) / 2;

		// Width/Heightを調整
		params.width = dialogWidth;
		params.height = dialogHeight;

		// 変更を適用
		this.getWindow().setAttributes(params);
	}

}
