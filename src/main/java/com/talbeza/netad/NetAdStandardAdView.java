/*
 * Builds the banner image once, in the constructor: it fills the ad's background colour, draws two
 * lines of text (each cut to 38 characters) in white at size 14 to the right of the icon, and
 * scales the icon into a fixed square. onSizeChanged must run before onDraw. It creates the black,
 * view-sized bitmap that onDraw centres the banner on before copying it to the screen. A
 * touch-down opens the ad link through an ACTION_VIEW intent.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

/**
 * 標準広告用のView。
 * 背景色の上にアイコンと2行のテキストを描画し、タッチでリンクを開く。
 */
class NetAdStandardAdView extends View {
	private Context context;
	private int viewWidth;
	private int viewHeight;
	private Bitmap viewBitmap;
	private Canvas viewCanvas;
	
	private int screenWidth;
	private int screenHeight;
	
	// アイコンの描画サイズと描画領域
	private final int iconSize = 38; 
	/**
	 * Left and top are 6, right and bottom are iconSize+4 = 42, so the icon of any size is scaled
	 * into a 36 by 36 square.
	 */
	private final Rect iconBounds = new Rect(6, 6, iconSize+4,iconSize+4); // アイコン描画領域
	
	private Bitmap adBitmap;
	private Canvas adCanvas;
	private Bitmap icon; // アイコン
	
	private String linkUrl; // リンクURL
	
	private String title; // タイトル
	private String description; // タイトル2
	private int backgroundColor;	// 背景色
	
	/**
	 * コンストラクタ
	 * @param context コンテキストオブジェクトを指定します。
	 * @param ad 広告情報を格納したAdのオブジェクト
	 */
	public NetAdStandardAdView(Context context, Ad ad){
		super(context);
	
		this.context = context;
		
		// キャッシュ格納
		this.backgroundColor = ad.backgroundColor;
		this.linkUrl = ad.url;
		this.title = truncateText(ad.line1);
		this.description = truncateText(ad.line2);
		
		screenWidth = NetAd.getAdWidth(this.context);
		screenHeight = NetAd.getAdHeight(this.context);
		
		adBitmap = Bitmap.createBitmap(NetAd.getAdWidth(this.context), NetAd.getAdHeight(this.context), Bitmap.Config.ARGB_8888);
		adCanvas = new Canvas(adBitmap);
		 
		icon = ad.getBitmap(-1);
		
		adCanvas.drawColor(backgroundColor);
		
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFFFFF);
		paint.setAntiAlias(true);
		
		// A. 文字描画の整理
		final int descriptionFontSize = 14;
		paint.setTextSize(descriptionFontSize);			// フォントサイズを指定
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float posX = iconSize+11; // iconSize + 11 = 38  + 11 = 49 テキスト描画位置は右 draw文字開始基準位置
		
		// 文字列を描画(1行目は上端から、2行目は下端から7ドット)
		if (title != null) adCanvas.drawText(title, posX, 7.0f - fontMetrics.ascent, paint);
		if (description != null) adCanvas.drawText(description, posX, screenHeight - 7, paint);
		
		// アイコンを描画
		if(icon!=null){
			int iconW = icon.getWidth();
			int iconH = icon.getHeight();
			Rect iconRect = new Rect(0,0, iconW, iconH);
			adCanvas.drawBitmap(icon, iconRect, iconBounds , null);
		}
		
	}
	
	/**
	 * オーバーライド
	 * 表示を外側から呼び出す。
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Integer division centres the banner, e.g. a 480 wide view and a 320 wide banner give x =
		// 240 - 160 = 80; a view narrower than the banner gives a negative x and clips both sides.
		float x = viewWidth/2 - screenWidth/2;
		viewCanvas.drawBitmap(adBitmap, x, 0.0f, null);
		canvas.drawBitmap(viewBitmap, 0.0f, 0.0f, null);
	}
	
	/**
	 * オーバーライド
	 * バナーエリアにタッチした場合、URLを処理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// ACTION_DOWN イベントに反応して、URLリンクを処理する。
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
            // True is returned for every event, so touches inside the banner are always consumed
            // here and never reach parent views.
            return true; // Up or Move.
        }
        else if (linkUrl == null) {
            return true;    // no link.
        }
        
        Uri uri = Uri.parse(linkUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
        
        return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		
		// A new black bitmap is made on each size change, which drops any banner drawn at the old
		// size.
		viewBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		viewCanvas = new Canvas(viewBitmap);
		
		// 背景色黒で塗りつぶす
		viewCanvas.drawColor(0xFF000000);
	}
	
	/** 
	 * テキストのトランケート
	 * @param text String
	 * @return String
	 */
	private static String truncateText(final String text) {
	    if (text == null) {
	      return null;
	    }
	    // 最大38文字に切り詰める
	    return text.substring(0, text.length() > 38 ? 38 : text.length());
	}
	
}
