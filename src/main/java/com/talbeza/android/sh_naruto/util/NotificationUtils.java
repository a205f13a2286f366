/*
 * Builds NotificationCompat notifications for four cases: a picture notification with a downloaded
 * large icon and big picture, a download notification with caller-chosen flags, an ongoing
 * progress notification and a plain default one. Each builder first makes sure, on Android 8.0 and
 * later, that the channel whose id comes from a string resource exists in the wrapper, then fills
 * title, text, ticker, content intent and icons. The picture and default builders post through the
 * wrapper themselves; the download and progress builders only return the notification, so the
 * caller posts it. The picture builder blocks its thread while Glide loads both images.
 */
package com.talbeza.android.sh_naruto.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.notification.NotificationManagerWrapper;
import com.talbeza.android.util.ScreenUtils;
import com.bumptech.glide.Glide;

/**
 * 通知関連のユーティリティメソッド達
 */
public class NotificationUtils {

	/**
	 * Android8.0以降かどうか
	 * @return Android8.0以降の場合true
	 */
	private static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * 絵いり通知を構成する
	 *
	 * @param context 画像をロードするのに使用するコンテキスト
	 * @return 建てられたノーティフィケーション
	 */
	public static Notification buildPictureNotification( final Context context, final Intent pendingInt, final NotificationManagerWrapper wrapper, final int notificationId, final int nameID, final String aTitle, final String aMessage,
												  final String aSmallImageURL, final String aBigImageUrl) {

		final String CHANNEL_ID = context.getString(nameID);
		// A channel is created only when the wrapper reports none under this id, so an existing
		// channel is left as it is; before Android 8.0 the id is still given to the builder but no
		// channel is made.
		if(isOreoOrLater() && wrapper.getChannel(CHANNEL_ID) == null){
			wrapper.createChannel(context, nameID);

		}

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(),CHANNEL_ID);

		// An empty or null title falls back to the app name; the content title gets it wrapped in
		// bold markup through Html.fromHtml, while the ticker gets the plain text.
		String title = TextUtils.isEmpty(aTitle) ? context.getString(R.string.app_name)	: aTitle;
		builder.setContentTitle(Html.fromHtml("<b>" + title + "</b> "));
		builder.setContentText( aMessage);
		builder.setTicker(title);

		// The notification id is the request code, and FLAG_UPDATE_CURRENT replaces the extras of
		// a PendingIntent already registered for an equal Intent.
		final PendingIntent pitIntent = PendingIntent.getActivity(context, notificationId, pendingInt, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pitIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.new_status_icon); // 小
		// 画像が取得できなければアプリアイコンを使う
		Bitmap largeImage = loadBitmap(context, aSmallImageURL, Integer.MIN_VALUE, Integer.MIN_VALUE);
		if(largeImage == null){
			largeImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		}
		builder.setLargeIcon(largeImage);

		// 絵いり通知
		int maxImageWidth = context.getResources().getDimensionPixelSize(R.dimen.gcm_big_picture_max_width);
		int maxImageHeight = context.getResources().getDimensionPixelSize(R.dimen.gcm_big_picture_max_height);
		int screenWidth = ScreenUtils.getScreenWidth(context);
		// minImageWidth is the smaller of the configured maximum width and the screen width, so
		// the canvas never exceeds the screen. Example: max width 800 px, screen 1080 px, margin
		// 40 px gives an 800 px canvas and a 760 px load box.
		int minImageWidth = maxImageWidth < screenWidth ? maxImageWidth : screenWidth;
		int margin = context.getResources().getDimensionPixelSize(R.dimen.gcm_big_picture_margin); // 左右マージン
		// The margin is subtracted once from each dimension, and centring below splits it, about
		// half on each side.
		int bigPicWidth = minImageWidth - margin;
		int bigPicHeight = maxImageHeight - margin;
		Bitmap bigImage = loadBitmap(context, aBigImageUrl, bigPicWidth, bigPicHeight);
		if( bigImage != null) {
			// 設定した最大サイズの画像に、（画像フィルタリング付きで）取得画像を中央に表示する(マージンを取るため）
			Matrix matrix = new Matrix();
			// A unit scale leaves the loaded size unchanged; only the translation below moves the
			// image.
			matrix.postScale(1f, 1f);
			// fitCenter keeps the aspect ratio inside the load box, so the image is usually
			// narrower or shorter than the canvas; the integer halves of the leftover space centre
			// it. Example: canvas 800×400 and image 720×360 give an offset of (40, 20).
			matrix.postTranslate( (minImageWidth - bigImage.getWidth()) / 2,(maxImageHeight - bigImage.getHeight())/ 2);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);

			// A new ARGB_8888 bitmap starts fully transparent, so the margin around the picture is
			// transparent.
			Bitmap bigImageMargin = Bitmap.createBitmap(minImageWidth, maxImageHeight, Bitmap.Config.ARGB_8888);
			Canvas imageMarginCanvas = new Canvas(bigImageMargin);
			imageMarginCanvas.drawBitmap(bigImage, matrix, paint);
			bigImage = bigImageMargin;
		}
		// When the big image could not be loaded no style is set and only the standard layout is
		// shown.
		if(bigImage != null) {
			NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle().bigPicture(bigImage);
			builder.setStyle(bigPicStyle);
		}

		Notification notification = builder.build();

		// setAutoCancel already sets this bit; OR-ing keeps every other flag the builder set.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The same notificationId is the post id and the PendingIntent request code, so reposting
		// with one id replaces both the notification and its intent extras.
		wrapper.postNotification(notificationId, notification);

		return notification;
	}

	/**
	 * ノーマル通知を構成する
	 *
	 * @param context コンテキスト
	 * @return 建てられたノーティフィケーション
	 */
	public static Notification buildDownloadNotification( final Context context, final Intent pendingInt, final NotificationManagerWrapper wrapper, final int notificationId, final String tag, final String message,
												  final String ticker, final int flag) {

		final String CHANNEL_ID = context.getString(R.string.notification_channel_id_download);
		if(isOreoOrLater() && wrapper.getChannel(CHANNEL_ID) == null){
			wrapper.createChannel(context, R.string.notification_channel_id_download);
		}

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);

		String title = TextUtils.isEmpty(tag) ? context.getString(R.string.app_name)
				: tag;
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setTicker(ticker);

		// With request code 0 and flags 0, an existing PendingIntent for an equal Intent is reused
		// with its old extras instead of being updated.
		final PendingIntent pitIntent = PendingIntent.getActivity(context, 0,
				pendingInt, 0);
		builder.setContentIntent(pitIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.notify_icon); // 小
		Bitmap bmpLarge = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		builder.setLargeIcon(bmpLarge);


		// The delete intent is attached only when flag equals FLAG_AUTO_CANCEL exactly; any
		// combination of flags skips it.
		if (flag == Notification.FLAG_AUTO_CANCEL) {
			Intent intent = new Intent();
			// The component is the context's own class started through getService, so context must
			// be the Service that handles this action.
			intent.setComponent(new ComponentName(context, context.getClass()));
			intent.setAction("MGDownloadServiceNotifyDeleteNotification");
			// The notification id rides in the data URI; since Intent equality compares data, each
			// id gets its own delete PendingIntent despite the shared request code 0.
			String uriStr = "MGDownloadServiceNotifyDeleteNotification://?MGDownloadServiceNotifyId=" + notificationId;
			intent.setData(Uri.parse(uriStr));
			PendingIntent piDelete = PendingIntent.getService(context, 0, intent, 0);
			builder.setDeleteIntent(piDelete);
		}

		Notification notification = builder.build();
		// Assigning instead of OR-ing replaces every flag the builder set, including the
		// auto-cancel bit, so the result carries exactly flag.
		notification.flags = flag;

		return notification;
	}

	/**
	 * プログレス通知を構成する
	 *
	 * @param context コンテキスト
	 * @return 建てられたプログレス通知
	 */
	public static Notification buildProgressNotification(Context context, Intent pendingInt, NotificationManagerWrapper wrapper, String message, int progress) {

		final String CHANNEL_ID = context.getString(R.string.notification_channel_id_download);
		if(isOreoOrLater() && wrapper.getChannel(CHANNEL_ID) == null){
			wrapper.createChannel(context, R.string.notification_channel_id_download);
		}

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(),CHANNEL_ID);
		String downloadProgressText = context.getString(R.string.MGV_DLSV_MSG_PROGRESS);
		// No title is set; the text is the caller's message followed by the progress suffix
		// resource.
		builder.setContentText(message + downloadProgressText);

		builder.setTicker(context.getString(R.string.MGV_DLSV_MSG_DOWNLOADINGPOP));

		final PendingIntent pitIntent = PendingIntent.getActivity(context, 0, pendingInt, 0);
		builder.setContentIntent(pitIntent);

		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(false);

		Bitmap bmpLarge = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		builder.setSmallIcon(R.drawable.new_status_icon); // 小
		builder.setLargeIcon(bmpLarge);
		// The maximum is 100, so progress is a percentage; the value goes to the builder without
		// range checks.
		builder.setProgress(100, progress, false);

		Notification notification = builder.build();
		// Replacing the flags with FLAG_ONGOING_EVENT marks the notification ongoing and without
		// auto-cancel, matching setAutoCancel(false) above, so the user cannot swipe it away.
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		return notification;
	}

	/**
	 * 画像を読み込む
	 * @param context コンテキスト
	 * @param aUrl 画像URL
	 * @param aWidth 画像幅
	 * @param aHeight 画像高さ
	 * @return 設定幅,高さに成型した画像
	 */
	private static Bitmap loadBitmap(Context context, String aUrl, int aWidth,
									 int aHeight) {

		// A null URL skips Glide entirely and returns null, which callers treat as no image.
		if (aUrl == null) {
			return null;
		}

		Bitmap bmpResult = null;

		// get() blocks the calling thread until Glide finishes; any exception, including a failed
		// or interrupted load, is printed and leaves the result null.
		try {
			//using url bitmap loader
			bmpResult = (Bitmap) Glide.with(context).load(aUrl).asBitmap().fitCenter().into(aWidth, aHeight).get();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bmpResult;
	}

	/**
	 * デフォルト通知のビルド
	 *
	 * @return 建てられたノーティフィケーション
	 */
	public static Notification buildDefaultNotification( final Context context, final Intent pendingInt, final NotificationManagerWrapper wrapper, final int notificationId, final String message) {

		final String CHANNEL_ID = context.getString(R.string.notification_channel_id_default);
		if(isOreoOrLater() && wrapper.getChannel(CHANNEL_ID) == null){

			wrapper.createChannel(context, R.string.notification_channel_id_default);
		}

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(),CHANNEL_ID);

		// TextUtils.isEmpty(null) is true, so the title is always the app name.
		String title = TextUtils.isEmpty(null) ? context.getString(R.string.app_name)	: null;
		builder.setContentTitle(title);
		builder.setContentText(message);
		// The message serves as both the text and the ticker.
		builder.setTicker(message);

		final PendingIntent pitIntent = PendingIntent.getActivity(context, 0,
				pendingInt, 0);
		builder.setContentIntent(pitIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.new_status_icon); // 小
		Bitmap bmpLarge = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		builder.setLargeIcon(bmpLarge);

		Notification notification = builder.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		wrapper.postNotification(notificationId, notification);

		return notification;
	}
}
