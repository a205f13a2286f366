/*
 * Static helpers that check and dispatch scheme URIs through a new UriAction made for each call,
 * and that build the intents which route a URI to ToMainActivityAndOtherTranslatorActivity.
 * checkUriAction and doUriAction report their result through a listener call made before they
 * return. saveRequestUriToMain stores a URI on PBApplication for MainActivity, and
 * takeRequestUriToMain returns and clears it. createLauncherIntentForService puts a service class
 * name into the OTHER_SERVICE extra, and startOtherService reads that extra back from the intent
 * it receives.
 */
package com.talbeza.android.sh_naruto.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

/**
 * Schemeによって処理を振り分けるクラス。
 *
 */
public class ExtensionSchemeUtils {

    /**
     * valid is false only when UriAction cannot handle the scheme. require is true only when a
     * completion alert must be shown first.
     */
    public interface CheckUriActionListener {

        /**
         *
         * @param valid 評価可能なURIか
         * @param require メッセージ表示が必要か
         */
        void onUriActionChecked(boolean valid, boolean require);
    }

    /**
     * Receives the three flags worked out by doUriAction.
     */
    public interface DoUriActionListener {

        /**
         *
         * @param internal 内部スキーム実行か
         * @param uriOnly URIのみのアクション
         * @param openBook canOpenBookタグ
         */
        void onUriActionResult(boolean internal, boolean uriOnly, boolean openBook);
    }

    /**
     * schemeをUriActionで処理する。処理できれば登録済みの拡張インターフェースが画面を開く
     *
     * @param context
     * @param scheme
     * @return 処理できたか
     */
    public static boolean canHandleUri(final Context context, final String scheme) {
        // Unlike isUriValid, this runs the action itself and does not only test it.
        UriAction uriAction = new UriAction(context);
        return uriAction.handle(scheme);
    }

    /**
     * scheme動作チェック
     *
     * @param context
     * @param scheme
     * @param contentListItem
     * @param checkCompleteAlert
     * @param checkContentLatest
     * @param listener
     */
    public static void checkUriAction(final Context context, final String scheme, final MGOnlineContentsListItem contentListItem, final boolean checkCompleteAlert, final boolean checkContentLatest, final CheckUriActionListener listener) {
        UriAction uriAction = new UriAction(context);
        // 判定順番厳守
        // 評価可否判定
        if (!uriAction.canHandle(scheme)) {
            // The listener is called exactly once on every path through this method.
            listener.onUriActionChecked(false, false);
            return;
        }

        // URIのみのアクション判定
        if (uriAction.isSpecialAction(scheme)) {
            // A URI-only special action is reported valid with no alert, even for an item that is
            // not completed.
            listener.onUriActionChecked(true, false);
            return;
        }

        // 完結アラート表示判定
        if (contentListItem != null && checkCompleteAlert && !checkContentLatest) {
            // An alert is asked for only when an item is given, checkCompleteAlert is true and
            // checkContentLatest is false. For example, (true, false) on an item that is not
            // completed gives (true, true), and on a completed item gives (true, false).
            if (!contentListItem.isCompleted()) {
                listener.onUriActionChecked(true, true);
                return;
            }
        }

        listener.onUriActionChecked(true, false);
    }

    /**
     * schemeの振り分けようメソッド
     *
     * @param context
     * @param scheme
     * @param listener
     */
    public static void doUriAction(final Context context, final String scheme, final DoUriActionListener listener) {
        // When the scheme matches the redirect pattern, the target URI is taken from the decoded
        // scheme. extractUri may return null, which makes both isInternal and canOpenContent
        // false.
        UriAction uriAction = new UriAction(context);
        // 内部スキーム再評価
        String cleanUrl = uriAction.redirectListener.matches(scheme) ? UriAction.extractUri(Uri.decode(scheme)) : scheme;
        // 内部スキーム判定
        boolean isInternal = cleanUrl == null ? false : uriAction.canHandle(cleanUrl);
        // The URI-only test uses the raw scheme, not the extracted target.
        boolean isUriOnly = uriAction.isSpecialAction(scheme);
        // 内部スキーム再評価
        String cleanUrl2 = uriAction.redirectListener.matches(scheme) ? UriAction.extractUri(Uri.decode(scheme)) : scheme;
        // canOpenContentタグ
        boolean canOpenContent = cleanUrl2 == null || (!uriAction.viewerListener.matches(cleanUrl2) && !uriAction.contentsListener.matches(cleanUrl2)) ? false : true;
        listener.onUriActionResult(isInternal, isUriOnly, canOpenContent);
    }

    /**
     * schemeが正常か判定
     *
     * @param context
     * @param scheme
     * @return
     */
    public static boolean isUriValid(Context context, String scheme) {
        UriAction uriAction = new UriAction(context);
        // 外部スキーム・内部スキームが正常か判定
        return uriAction.canHandle(scheme);
    }

    /**
     * MainActivityに引き継ぐURIの保存。
     */
    public static void saveRequestUriToMain(Activity activity, Uri uri) {
        // A null uri leaves any URI stored earlier in place.
        if (uri == null) {
            // 引き継ぐ情報が無いので処理終了
            return;
        }

        PBApplication pbApp = (PBApplication) activity.getApplication();
        pbApp.setRequestUriToMain(uri.toString());
    }

    /**
     * MainActivityに引き継ぐURIの取得。保持している値をクリアする
     */
    public static String takeRequestUriToMain(Activity activity) {
        PBApplication pbApp = (PBApplication) activity.getApplication();
        return pbApp.getRequestUriToMainAndClear();
    }

    public static Intent createLauncherIntentWithFlags(Context context, final String uri) {
        Intent intent = createTargetIntent(context, uri, null);
        // NO_ANIMATION is added after createTargetIntent returns, because that method overwrites
        // all flags with setFlags.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    public static Intent createLauncherIntentForService(Context context, final String uri, final String otherService) {
        return createTargetIntent(context, uri, otherService);
    }

    public static Intent createMainIntent(Context context, final String uri) {
        return createTargetIntent(context, uri, null);
    }

    private static Intent createTargetIntent(Context context, final String uri, final String otherService) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The explicit component sends every one of these intents to the translator activity, and
        // a null uri leaves the intent without data.
        intent.setComponent(new ComponentName(context, ToMainActivityAndOtherTranslatorActivity.class));
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        // setFlags replaces any flags set before, so extra flags must be added after this line.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

        // 他サービス起動
        if (otherService != null) {
            // Only the service intent carries this extra, and startOtherService reads it back.
            intent.putExtra("OTHER_SERVICE", otherService);
        }

        return intent;
    }


    /**
     * 他サービスを起動する
     * @param activity
     * @param receivedIntent
     * @param uri
     */
    public static void startOtherService(Activity activity, Intent receivedIntent, Uri uri) {
        String otherService = receivedIntent.getStringExtra("OTHER_SERVICE");
        if (otherService == null) {
            // 他サービスはなにも起動しない
            return;
        }

        Intent serviceIntent = new Intent();
        // The context overload of setClassName uses the app's own package, so the named service
        // must belong to this app.
        serviceIntent.setClassName(activity, otherService);
        serviceIntent.setData(uri);
        try {
            // startService can throw IllegalStateException when the app is not allowed to start
            // services at that moment, and that case is ignored.
            activity.startService(serviceIntent);
        } catch (IllegalStateException e) {
            // サービスを起動できない状態では何もしない
        }
    }
}
