/*
 * Holds debug switches and helpers: an enabled flag, a default top.xml URL and an override flag,
 * and a debug-log flag. handleKeyEvent and showDebugMessage do nothing until setEnabled(true).
 * With debugging on, volume keys toggle the DebugWindow or start a contents reload, and messages
 * go to that window through the main thread. buildAuthorizedUrl turns credentials embedded in a
 * URL into a Basic auth header for Glide.
 */
package com.talbeza.android.sh_naruto.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.debug_window.DebugWindow;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaderFactory;
import com.bumptech.glide.load.model.LazyHeaders;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * デバッグ用ユーティリティ
 */
public class DebugUtils {

    /**
     * コンストラクタ(ユーティリティクラスは利用不可)
     */
    private DebugUtils() {
        //なにもしない
    }

    /** デバッグが必要な状況時のみ有効にすること。 */
    private static boolean enabled = false;

    /**
     * The host comes from the system property of that name, and when the property is unset the
     * same string is used as the host.
     */
    public static String defaultUrl = com.talbeza.android.sh_naruto.common.SLIM_CONFIG.scheme + "://" + System.getProperty("www.comicapp.example", "www.comicapp.example") + "/009/top.xml";

    public static String defaultErrorMessage = "Error";

    public static boolean overrideUrlFlag = false;

    public static boolean debugLogFlag    = false;

    /**
     * DebugUtilsを利用可能な状態に設定する。
     */
    public static void setEnabled(boolean enabled) {
        DebugUtils.enabled = enabled;
    }

    /**
     * DebugUtilsが利用可能な状態か否か
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * DebugUtils、デバッグ設定をリセットする。
     */
    public static void resetDebugSettings() {
        // Rebuilt from the same expression as the initializer, so any change to defaultUrl is
        // discarded.
        defaultUrl = com.talbeza.android.sh_naruto.common.SLIM_CONFIG.scheme + "://" + System.getProperty("www.comicapp.example", "www.comicapp.example") + "/009/top.xml";
        overrideUrlFlag = false;
    }

    /**
     * デバッグモジュールに対して、KeyEventを送信。
     * @param activity Toast表示に使うActivity
     * @param purchaseContentsManager MGPurchaseContentsManager
     * @param networkConnection list.json取得に使うNetworkConnection
     * @param event event
     * @return イベントを処理した場合true
     */
    public static boolean handleKeyEvent(Activity activity, MGPurchaseContentsManager purchaseContentsManager,
                                       NetworkConnection networkConnection, KeyEvent event) {

        if (enabled == false) {
            return false;
        }

        // The volume-up branch only applies while a DebugWindow instance exists. Otherwise the key
        // falls through and is not handled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && DebugWindow.getInstance() != null){
            // The window toggles only on key release, but true is also returned for the key press,
            // so the system volume never changes.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                DebugWindow debugWindow = DebugWindow.getInstance();
                if (debugWindow.shown) {
                    debugWindow.hide();
                } else {
                    debugWindow.show();
                }
            }
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Refuses to start a second contents reload while one is still running.
                if (purchaseContentsManager.isUpdatingContents()) {
                    Toast.makeText(activity, "list.jsonは取得中です", Toast.LENGTH_SHORT).show();
                }
                else{

                    networkConnection.loadContents(false);

                    Toast.makeText(activity, "list.json取得を開始しました", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * デバッグウィンドウにメッセージを表示
     * @param text 表示するテキスト nullの場合、defaultErrorMessageを表示する
     */
    public static void showDebugMessage(String text) {
        if (enabled == false) {
            return;
        }

        if (text == null) {
            text = defaultErrorMessage;
        }

        final String message = text;
        // The DebugWindow is updated on the main looper, so this method can be called from any
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugWindow debugWindow = DebugWindow.getInstance();
                if (debugWindow != null) {
                    debugWindow.setLastServerResponse(message);
                }
            }
        });

    }

    /**
     * Glide用, URLのユーザー情報からBasic認証用ヘッダーを付けたGlideUrlを作る
     */
    public static GlideUrl buildAuthorizedUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            if (!TextUtils.isEmpty(url.getUserInfo())) {
                // NO_WRAP keeps the Base64 text on one line, since a line break inside a header
                // value would break the header.
                final String authorization = "Basic " +
                        new String(Base64.encode(url.getUserInfo().getBytes(), Base64.NO_WRAP));
                LazyHeaders.Builder builder = new LazyHeaders.Builder();

                builder.addHeader("Authorization", authorization);

                return new GlideUrl(url, builder.build());
            } else {
                return new GlideUrl(urlString);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Reached only on MalformedURLException. Glide then gets the raw string without an auth
        // header.
        return new GlideUrl(urlString);
    }
}
