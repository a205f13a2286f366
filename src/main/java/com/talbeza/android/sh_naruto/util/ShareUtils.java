/*
 * Static helpers for sharing text, and for Twitter an optional image, to Twitter, Facebook or LINE
 * from an Activity. Each share method asks ExternalAppUtils to start the native app. If that
 * reports nothing started, Twitter and Facebook fall back to a browser intent, and LINE shows an
 * install dialog instead. After an attempt, recordShareResult stores the given code in static
 * fields shared by every call. Callers read those fields with isShareSucceeded and
 * getLastShareCode, and reset them with resetShareSucceeded.
 */
package com.talbeza.android.sh_naruto.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import androidx.core.content.FileProvider;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SNS共有ボタンクリック時の共有処理を行うクラス
 */
public class ShareUtils {
    /**
     * -1 until the first recorded share; each recordShareResult call overwrites it for the whole
     * process.
     */
    private static int lastShareCode = -1;
    /**
     * Derived only from the last recorded code: true for 7, 8 or 9, otherwise false.
     */
    private static boolean shareSucceeded = false;
    /**
     * 指定文字列をTwitterに共有する。共有に使用するアプリは端末にインストールされているTwitterアプリ等を使用する。
     * Twitterアプリが入っていない場合にはPCサイトのツイート画面が開く。
     *
     * @param context    コンテキスト
     * @param entryTitle 共有する文字列
     * @param bmp        共有するbitmap
     */
    public static void shareToTwitter(Context context, String entryTitle, Bitmap bmp) {
        // -1 falls into the default branch of recordShareResult, so a plain share always records
        // failure.
        shareToTwitterWithCode(context, entryTitle, bmp, -1);
    }

    /**
     * 指定文字列をTwitterに共有する。共有に使用するアプリは端末にインストールされているTwitterアプリ等を使用する。
     * Twitterアプリが入っていない場合にはPCサイトのツイート画面が開く。
     *
     * @param context      コンテキスト
     * @param entryTitle   共有する文字列
     * @param bmp          共有するbitmap
     * @param shareApiCode 記録する共有コード
     */
    public static void shareToTwitterWithCode(Context context, String entryTitle, Bitmap bmp, int shareApiCode) {
        Uri uri = null;
        if (bmp != null) {
            // Stays null when there is no bitmap or saving fails; the share then goes ahead
            // without an image.
            uri = saveShareImage(context, bmp);
        }

        // Throws ClassCastException unless the context is an Activity.
        Activity activity = (Activity) context;
        boolean isStarted = ExternalAppUtils.shareToTwitter(activity, entryTitle, uri);

        if (!isStarted) {
            // Twitterアプリ不在時の処理
            // PCサイトツイート画面を起動
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
                    + Uri.encode(entryTitle)));
            // The browser fallback carries only the encoded text; any saved image is not attached.
            activity.startActivity(intent);
        }
        // Recorded whether the app or the browser was launched, so the code alone decides success.
        recordShareResult(shareApiCode);
    }

    /**
     * 指定文字列をFacebookに共有する。共有に使用するアプリは端末にインストールされているFacebookアプリ等を使用する。
     * Facebookアプリが入っていない場合にはPCサイトのシェア画面が開く。
     *
     * @param context    コンテキスト
     * @param entryTitle 共有する文字列
     */
    public static void shareToFacebook(Context context, String entryTitle) {
        shareToFacebookWithCode(context, entryTitle, -1);
    }

    /**
     * 指定文字列をFacebookに共有する。共有に使用するアプリは端末にインストールされているFacebookアプリ等を使用する。
     * Facebookアプリが入っていない場合にはPCサイトのシェア画面が開く。
     *
     * @param context      コンテキスト
     * @param entryTitle   共有する文字列
     * @param shareApiCode 記録する共有コード
     */
    public static void shareToFacebookWithCode(Context context, String entryTitle, int shareApiCode) {
        Activity activity = (Activity) context;
        boolean isStarted = ExternalAppUtils.shareToFacebook(activity, entryTitle);

        if (!isStarted) {
            // Facebookアプリ不在時の処理
            // PCサイトシェア画面を起動
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer.php?u="
                    + Uri.encode(entryTitle)));
            activity.startActivity(intent);
        }
        // As with Twitter, recorded on both the app path and the browser path.
        recordShareResult(shareApiCode);
    }

    /**
     * 指定文字列をLINEに共有する。共有に使用するアプリは端末にインストールされているLINEアプリ等を使用する。
     * LINEアプリが入っていない場合はインストールを促すダイアログを表示する。
     * 共有成功とみなすコードは、7,8,9。(取得方法は、getLastShareCode())
     *
     * @param context    コンテキスト
     * @param entryTitle 共有する文字列
     */
    public static void shareToLine(Context context, String entryTitle) {
        shareToLineWithCode(context, entryTitle, -1);
    }

    /**
     * 指定文字列をLINEに共有する。共有に使用するアプリは端末にインストールされているLINEアプリ等を使用する。
     * LINEアプリが入っていない場合はインストールを促すダイアログを表示する。
     * 共有成功とみなすコードは、7,8,9。(取得方法は、getLastShareCode())
     *
     * @param context      コンテキスト
     * @param entryTitle   共有する文字列
     * @param shareApiCode 記録する共有コード
     */
    public static void shareToLineWithCode(final Context context, final String entryTitle, final int shareApiCode) {
        Activity activity = (Activity) context;
        boolean isStarted = ExternalAppUtils.shareToLine(activity, entryTitle);

        if (!isStarted) {
            // 端末にLINEアプリが入っていない場合に表示するダイアログ
            // Handlerでダイアログの表示タイミングをずらす
            Handler handler = new Handler();
            // The Handler is bound to the calling thread's Looper, so the caller must be on a
            // thread that has one. Posting runs the dialog after this method returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String dialogMsg = context.getString(R.string.line_not_installed_dialog_title_text);
                    String middleBtnText = context.getString(R.string.line_not_installed_dialog_positive_button);
                    String btnText = context.getString(R.string.line_not_installed_dialog_negative_button);
                    MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                        @Override
                        public void onResult(boolean isRightPressed) {
                            // Only the right button opens the install URL taken from resources;
                            // the other button does nothing.
                            if (isRightPressed) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.line_install_intent_url)));
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling is handled like the non-install button, so it also does
                            // nothing.
                            onResult(false);
                        }
                    };
                    MGDialogManager.buildTwinBtnDialog(context, dialogMsg,
                        middleBtnText, btnText, true, true, listener);
                }
            });
        } else {
            // Recorded only when LINE started; with the install dialog, the previous success flag
            // and code stay as they were.
            recordShareResult(shareApiCode);
        }

    }

    /**
     * 共有するbitmapを外部キャッシュディレクトリに保存する
     * @param context コンテキスト
     * @param bmp 共有するbitmap
     * @return 保存したファイルのURI
     */
    private static Uri saveShareImage(Context context, Bitmap bmp) {
        // 作業ディレクトリの取得
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable; the share then has
        // no image.
        if (dir == null) {
            return null;
        }
        FileOutputStream fileOutStream = null;
        try {
            // A fixed file name, so each share overwrites the previous image.
            fileOutStream = new FileOutputStream(dir + "/share_image.png");
            // PNG is lossless and ignores the quality value.
            boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);
            fileOutStream.close();
            if (!written) {
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        File shareFile = new File(dir, "share_image.png");
        // The authority must match a FileProvider declared for this package whose paths cover the
        // external cache; otherwise getUriForFile throws IllegalArgumentException.
        Uri result = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", shareFile);
        return result;
    }

    /**
     * シェアの成功/失敗をコードから判定して記録する。
     * @param code 判定したいコード
     */
    private static void recordShareResult(int code) {
        // For example, code 8 sets success to true, while 3 or the default -1 sets it to false.
        switch (code) {
            case 7:
            case 8:
            case 9:
                shareSucceeded = true;
                break;
            default:
                shareSucceeded = false;
        }
        ShareUtils.lastShareCode = code;
    }
    /**
     * シェアの成功可否を取得する。
     * @return 成功したらtrue, 失敗したらfalseが返る。
     */
    public static boolean isShareSucceeded(){
        return shareSucceeded;
    }
    /**
     * シェアの成功可否を初期化する。
     */
    public static void resetShareSucceeded(){
        // Clears only the flag; lastShareCode keeps its last value.
        shareSucceeded = false;
    }
    /**
     * 前回、共有に使用したコードを取得
     *
     * @return 前回共有に使用したコード
     */
    public static int getLastShareCode() {
        return ShareUtils.lastShareCode;
    }

}
