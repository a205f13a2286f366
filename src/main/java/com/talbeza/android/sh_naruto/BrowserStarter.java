/*
 * Opens a URL in one of the app's in-app browser screens. Callers either use startDefaultBrowser
 * or pass a BrowserType to startBrowser, which picks a private launcher. The default launcher
 * starts DefaultWebActivity with the URL as intent data. The header/footer-less launcher starts
 * MGBrowserActivity with the URL as a "url" extra. Both forward the optional Bundle under the
 * "extra" key.
 */
package com.talbeza.android.sh_naruto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talbeza.android.sh_naruto.viewer.magazine.MGBrowserActivity;

/**
 * ブラウザを起動するクラス
 */
public class BrowserStarter {
    
    private BrowserStarter() {
    }
    
    /** ブラウザの種類 */
    public enum BrowserType {
        DEFAULT,                    // 標準のアプリ内ブラウザを起動する
        WITHOUT_FOOTER,             // フッター無し(起動処理は行わない)
        WITHOUT_HEADER_FOOTER,      // ヘッダ・フッター無しのアプリ内ブラウザを起動する
    }
    
    /**
     * 標準のアプリ内ブラウザを起動する
     * @param context　コンテキスト
     * @param url URL
     * @param extra 引数
     */
    public static void startDefaultBrowser(Context context, String url, Bundle extra) {
        startBrowser(context, url, BrowserType.DEFAULT, extra);
    }
        
    /**
     * 指定したブラウザの種類に応じて、アプリ内ブラウザを起動する
     * @param context コンテキスト
     * @param url URL
     * @param type ブラウザの種類
     * @param extra 引数
     */
    public static void startBrowser(Context context, String url, BrowserType type, Bundle extra) {
        // A null URL or type launches nothing, so callers get no error for a missing URL.
        if (url == null || type == null) {
            return;
        }
        switch (type) {
        case DEFAULT:
            defaultBrowser(context, url, extra);
            break;
        case WITHOUT_HEADER_FOOTER:
            withoutHeaderFooterBrowser(context, url, extra);
            break;
        // WITHOUT_FOOTER deliberately falls through to nothing, the same as the default branch.
        case WITHOUT_FOOTER:
            break;
        default:
            break;
        }
    }
    /**
     * 標準のアプリ内ブラウザを起動する
     * @param context コンテキスト
     * @param url URL
     * @param extra 引数
     */
    private static void defaultBrowser(final Context context, final String url, final Bundle extra) {

        Intent intent = new Intent();
        intent.setClass(context, DefaultWebActivity.class);
        // The URL travels as intent data because DefaultWebActivity reads it with
        // getIntent().getData() and loads it in its WebView.
        intent.setData(Uri.parse(url));
        if (extra != null) {
            // DefaultWebActivity reads this bundle with getBundleExtra("extra") to decide header,
            // footer, orientation, fullscreen and domain handling.
            intent.putExtra("extra", extra);
        }
        try {
            context.startActivity(intent);
            // setClass always targets DefaultWebActivity, so this runs after every successful
            // start. Because of the cast, context must be an Activity here.
            if (DefaultWebActivity.class.getName().equals(intent.getComponent().getClassName())) {
                ((Activity) context).overridePendingTransition(R.anim.webview_open_animation, R.anim.webview_stay_animation);
            }
        } catch (ActivityNotFoundException e) {
            // A missing activity is only logged; the caller is not told the browser did not open.
            e.printStackTrace();
        }
    }

    /**
     * アプリ内ブラウザを起動する(ヘッダ・フッター無し)
     * @param context　コンテキスト
     * @param url URL
     * @param extra 引数
     */
    private static void withoutHeaderFooterBrowser(final Context context, final String url, final Bundle extra) {
        Intent intent = new Intent();
        intent.setClass(context, MGBrowserActivity.class);
        intent.putExtra("url", url);
        if (extra != null) {
            intent.putExtra("extra", extra);
        }
        // This launcher has no catch, so an ActivityNotFoundException reaches the caller.
        context.startActivity(intent);
    }

}
