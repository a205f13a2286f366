/*
 * Static helpers for handing work to other apps. They send text or an image to one app found by
 * package-name prefix, launch an installed app or its Play Store page, and open this app's
 * settings screens. They also start the in-app app picker and warn when the installed Play Store
 * is older than a fixed version code. The share methods build an ACTION_SEND intent, pin it to a
 * single resolved activity through setTargetActivityByPackagePrefix or an AppData, and start it
 * directly, so no system chooser appears.
 */
package com.talbeza.android.sh_naruto.external_app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

import java.util.List;

public class ExternalAppUtils {

    /**
     * 指定したパッケージ名プレフィクスのうち、最初に見つかったアクティビティをintentに設定する。
     * 該当のパッケージが存在しない場合はfalseを返却する。
     * @param intent
     * @param packagePrefix
     * @return true:該当あり false:見つからない
     */
    private static boolean setTargetActivityByPackagePrefix(PackageManager pm, Intent intent, String packagePrefix) {
        // 指定intentにあったアプリをすべてリストアップ
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Only activities that accept the DEFAULT category are listed, and the first whose package
        // starts with the prefix wins, in PackageManager's order. Because this is a prefix match,
        // "com.twitter.android" also matches any package whose name begins with that text. Setting
        // the class name makes the intent explicit, so it opens that activity with no chooser.
        for (ResolveInfo extApp : activityList) {
            if (extApp.activityInfo.packageName.startsWith(packagePrefix)) {
                intent.setClassName(extApp.activityInfo.packageName, extApp.activityInfo.name);
                return true;
            }
        }
        return false;
    }

    /**
     * Flags 0 also returns activities without the DEFAULT category, unlike the MATCH_DEFAULT_ONLY
     * lookup used for sharing.
     */
    public static List<ResolveInfo> queryActivities(PackageManager pm, Intent intent) {
        return pm.queryIntentActivities(intent, 0);
    }


    /**
     * Returns silently only when the Play Store package exists with version code 80230010 or
     * higher. A lower code, for example 80230009, falls through to the dialog at the end. A
     * missing Play Store package is logged and also reaches that dialog. Any other throwable shows
     * the dialog and is rethrown, which compiles because the inner catch already handles the only
     * checked exception.
     */
    public static void checkGooglePlayVersion(Context context) {
        try {
            int versionCode = 0;
            try {
                PackageManager pm = context.getPackageManager();
                versionCode = pm.getPackageInfo("com.android.vending", 0).versionCode;
                if (versionCode >= 80230010) {// google playのバージョンコードが80230010以上ならダイアログは出さない
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            MGDialogManager.showSingleBtnAlertSimple(context, context.getString(R.string.subscription_google_play_old_version),
                                                     context.getString(R.string.dialog_ok),
                                                     null);
            throw e;
        }
        MGDialogManager.showSingleBtnAlertSimple(context, context.getString(R.string.subscription_google_play_old_version),
                                                 context.getString(R.string.dialog_ok),
                                                 null);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen.
     */
    public static void openAppSettings(Context context) {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void openOverlayPermissionSettings(Activity activity) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        // Request code 1 is what the activity's onActivityResult receives when the user returns.
        activity.startActivityForResult(intent, 1);
    }


    /**
     * 与えられたpackage nameを持つアプリが存在する場合、そのアプリに対するintentを配信する
     * 存在しない場合はGoogle playのそのアプリの配布ページに飛ぶ
     * @param uri content URLのうち画像などの必須ではないもの
     */
    public static void launchAppOrMarket(Context context, String packageName, String uri) {
        // First looks for any ACTION_MAIN activity in the package, launcher entry or not. If there
        // is none, it tries a market link. If nothing handles that link, it checks whether the
        // Play Store package has any ACTION_MAIN activity, and shows the unavailable dialog only
        // when it has none. If the store is present but the link could not start, the method ends
        // without a dialog.
        PackageManager pm = context.getPackageManager();

        Intent resolveIntent = new Intent();
        resolveIntent.setPackage(packageName);
        resolveIntent.setAction(Intent.ACTION_MAIN);
        List<ResolveInfo> appList = pm.queryIntentActivities(resolveIntent, 0);
        if (appList == null || appList.isEmpty()) {
            // Google playに飛ぶ
            Intent playIntent = new Intent(Intent.ACTION_VIEW);
            playIntent.setData(Uri.parse("market://details?id=" + packageName));
            try {
                context.startActivity(playIntent);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            resolveIntent = new Intent();
            resolveIntent.setPackage("com.android.vending");
            resolveIntent.setAction(Intent.ACTION_MAIN);
            appList = context.getPackageManager().queryIntentActivities(resolveIntent, 0);

            if (appList == null || appList.isEmpty()) {
                // Google playが利用できないことをユーザーに知らせる
                MGDialogManager.showCancelableSingleBtnAlert(context,
                                                             context.getString(R.string.invalidation_google_play),
                                                             context.getString(R.string.browse_ok),
                                                             true,
                                                             null);
            }
        } else {
            // アプリに飛ぶ
            AppData data = createAppData(context, appList.get(0), AppType.NONE);
            shareToAppComponent(context, data, null, uri);
        }
    }

    /**
     *
     * @param context
     * @param appComponent
     * @param text nullでもいい
     * @param imageUrl nullでもいい
     */
    public static void shareToAppComponent(Context context, AppData appComponent, String text, String imageUrl){
        // Sends to one explicit component, so no chooser is shown. Activity resolution failure is
        // only logged, so the caller gets no signal that nothing opened.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        if (text != null) {
            i.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (imageUrl != null) {
            Uri u = Uri.parse(imageUrl);
            // setDataAndType sets the URI and the same text/plain type together, because setting
            // data alone would clear the type set above.
            i.setDataAndType(u, "text/plain");
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setComponent(new ComponentName(appComponent.packageName, appComponent.activityName));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * メッセージをセットした外部アプリのリストアップダイアログを表示する
     * @param message
     * @param target シェアするリソースのURL
     * @return
     */
    public static boolean showExternalAppSelectorWithMessage(Context context, String message, final String target) {
        // Opens SelectExternalAppActivity with the target under "TARGET" and, when given, the
        // message under "message". Out-of-memory, null-pointer and missing-resource failures
        // during the start are logged and return false; any other exception propagates.
        Intent i = new Intent();
        i.setClass(context, SelectExternalAppActivity.class);
        i.putExtra("TARGET", target);
        if (message != null) {
            i.putExtra("message", message);
        }
        try {
            context.startActivity(i);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 外部アプリのリストアップダイアログを表示する
     * @param target シェアするリソースのURL
     * @return
     */
    public static boolean showExternalAppSelector(Context context, final String target) {
        return showExternalAppSelectorWithMessage(context, null, target);
    }


    /**
     * With an image, the stream is attached as image/png, and the read-permission flag lets the
     * receiving app open that URI. Returns false without starting anything when no installed
     * package matches the prefix.
     */
    public static boolean shareToTwitter(Context context, String text, Uri imageUri) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, text);
        if (imageUri != null) {
            i.putExtra(Intent.EXTRA_STREAM, imageUri);
            i.setType("image/png");
        } else {
            i.setType("text/plain");
        }
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pm = context.getPackageManager();
        if (setTargetActivityByPackagePrefix(pm, i, "com.twitter.android")) {
            context.startActivity(i);
            return true;
        }
        return false;
    }

    public static boolean shareToFacebook(Context context, String text) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.setType("text/plain");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pm = context.getPackageManager();
        // Same flow as shareToTwitter but text only; false when no package with this prefix can
        // take the send intent.
        if (setTargetActivityByPackagePrefix(pm, i, "com.facebook.katana")) {
            context.startActivity(i);
            return true;
        }
        return false;
    }

    public static boolean shareToLine(Context context, String text) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.setType("text/plain");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pm = context.getPackageManager();
        // Same text-only flow, matched by this app's package prefix.
        if (setTargetActivityByPackagePrefix(pm, i, "jp.naver.line.android")) {
            context.startActivity(i);
            return true;
        }
        return false;
    }

    /**
     * アプリの種別を表す定数群
     */
    public static enum AppType {
        TWITTER,
        FACEBOOK,
        LINE,
        MAILER,
        NONE;
        /**
         * Declared final, so no constant body can override it. The text equals the constant's
         * name, for example "LINE".
         */
        @Override
        public final String toString() {
            return name();
        }
    }

    /**
     * Fixed snapshot of one resolved activity: display label and icon, plus the package and class
     * names that shareToAppComponent turns into an explicit component.
     */
    public static final class AppData {
        final String label;
        final Drawable icon;
        final String packageName;
        final String activityName;
        final AppType type;
        AppData(String label, Drawable icon, String packageName, String activityName, AppType type) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.activityName = activityName;
            this.type = type;
        }
    }

    /**
     * AppDataインスタンスを生成する。
     * @param context Context
     * @param app resolveInfo
     * @param type AppType
     * @return インスタンス
     */
    public static AppData createAppData(Context context, ResolveInfo app, AppType type) {
        // The label comes from the ResolveInfo and the icon from its activity, both loaded through
        // the same PackageManager. The package and activity names are copied so the result can
        // target that exact component later.
        PackageManager pm = context.getPackageManager();

        Drawable icon = app.activityInfo.loadIcon(pm);
        return new AppData(app.loadLabel(pm).toString(), icon,
                app.activityInfo.packageName, app.activityInfo.name, type);
    }

}
