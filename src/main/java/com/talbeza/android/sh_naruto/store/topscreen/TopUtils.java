/*
 * Gathers helpers for the store top screen: binding a section heading, opening a banner link and
 * logging the tap, reading a stream as text, and sizing views from a base width and height. A
 * group of methods stores top-screen data in one private SharedPreferences file: the XML text, the
 * update time, a secret key string and a comma-joined list of saved image file names. Two
 * AsyncTasks load a heading icon into an ImageView, one from locally saved data through
 * LocalDataSaveManager and one over the network. The network task then encrypts the downloaded
 * image, saves it under its URL-encoded address and appends that name to the saved-file list. Both
 * tasks tag the Bitmap they show so the view's owner can recycle it later.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.util.ScreenUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * トップ画面のユーティリティクラス
 */
public class TopUtils {

    /** ローカルモードの切り替え判断用 */
    private static boolean localMode = false;

    /**
     * 見出しのタイトルを表示する
     * 画像付きのバージョン
     *
     * @param item 見出しの情報
     * @param layoutInflater 見出しのレイアウト
     * @param storeTopView トップ画面のView
     */
    public static void bindSectionTitle(SectionItem item, LinearLayout layoutInflater, StoreTopView storeTopView) {

        /**
         * 見出しに設定された内容に応じてレイアウトを差し替えて表示する
         */

        RelativeLayout titleLayout = (RelativeLayout)layoutInflater.findViewById(R.id.title_layout);

        // The heading text comes from item.subtitle, the description from item.bannerUrl and the
        // icon address from item.moreUrl. Only null counts as absent, so an empty string still
        // shows an empty view.
        String title = item.subtitle;
        String subTitle = item.bannerUrl;
        String url = item.moreUrl;
        // With neither text, the whole heading is hidden and the return skips registering it with
        // storeTopView.
        if (title == null && subTitle == null) {
            titleLayout.setVisibility(View.GONE);
            return;
        }

        TextView titleView = (TextView)layoutInflater.findViewById(R.id.title_text);
        TextView subTitleView = (TextView)layoutInflater.findViewById(R.id.title_description);
        ImageView imageView = (ImageView)layoutInflater.findViewById(R.id.title_icon);
        ImageView invisibleBorderView = (ImageView)layoutInflater.findViewById(R.id.title_section_border);

        // タイトル部分
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        // サブタイトル部分
        if (subTitle == null) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setText(subTitle);
        }

        // 設定された場合は画像を表示する(ローカルから読むかネットワークから取得するかを切り替える)
        if (url != null) {
            // ImageViewを表示させる
            imageView.setVisibility(View.VISIBLE);

            // hasData picks the icon's source. When the top view already holds data, the icon is
            // read from local storage using the given URL. Otherwise it is downloaded, and
            // TopImageLoader also saves it locally.
            if (storeTopView.hasData) {
                // 右側アイコンの画像を表示する
                TopLocalDataLoader loader = new TopLocalDataLoader(imageView, imageView.getContext());
                loader.execute(url);
            } else {
                // 右側アイコンの画像を表示する
                TopImageLoader loader = new TopImageLoader(imageView);
                loader.execute(url);
            }

        }

        // 罫線のViewを表示する
        invisibleBorderView.setVisibility(View.VISIBLE);
        // 見出しのレイアウトをStoreTopViewに登録する
        LinearLayout linearLayout = (LinearLayout)layoutInflater.findViewById(R.id.title_layout_set);
        // The heading set is added at the middle position, so the top view lays it out at full
        // width.
        storeTopView.addEffectView(linearLayout, StoreTopView.enumViewPosition.middle);
    }

    /**
     * バナーのリンク先を開く
     *
     * @param activity 親アクティビティのインスタンス
     * @param linkUrl リンク先のURL
     */
    public static void openBannerLink(Activity activity, String linkUrl) {

        Uri uri = Uri.parse(linkUrl);

        // URLのスキームを取得する
        String scheme = uri.getScheme();
        // A link with no scheme, such as a bare path, is neither opened nor logged.
        if (scheme == null) {
            return;
        }

        // http(s)の場合はWebView用のスキームでラップする
        String openUrl = linkUrl;
        // The scheme check ignores case, so HTTPS and http both qualify, and the address is
        // appended unchanged after the web-view scheme prefix. The result of canHandleUri is not
        // checked, so the tap is logged whether or not anything handled the URL.
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            openUrl = "com-access-webview://?url=" + linkUrl;
        }

        // URLを開く
        ExtensionSchemeUtils.canHandleUri(activity, openUrl);

        // バナータップのログを送信する
        AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("top", "banner_view", "banner_tap",
                null, AnalyticsConfig.getGaQueryParam(linkUrl), linkUrl, null);
    }

    /**
     * ストリームの内容を文字列として読み込む
     *
     * @param stream 読み込むストリーム
     * @return 読み込んだ文字列(失敗時はnull)
     */
    public static String readStreamAsString(InputStream stream) {
        String line;
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;

        try {
            // The bytes are always decoded as UTF-8, whatever the platform default.
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            // readLine drops line terminators, so the lines are joined with nothing between them:
            // a stream holding a, newline, b comes back as ab.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException ie) {
            // A read failure returns null rather than partial text, and the finally block still
            // closes the reader, which also closes the given stream.
            return null;
        } finally {
            if (reader != null) {
                try{
                    reader.close();
                } catch (IOException ie) {}
            }
        }

        // An empty stream returns an empty builder's text rather than null, so callers can tell it
        // apart from a failure.
        return builder.toString();
    }

    /**
     * Topの画像等の要素以外の部分のXMLデータをPreferenceに保存する
     *
     * @param context アプリケーションContext
     * @param data 保存するXMLのデータ
     */
    public static void saveTopXmlData(Context context, String data) {

        // All preference helpers here share the pref_store_top_view file. commit writes
        // synchronously, and its success flag is ignored.
        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("key_top_xml_data", data);
        editor.commit();
    }

    /**
     * 保存されたXMLデータをPreferenceから読み出す
     *
     * @param context アプリケーションContext
     * @return 見つかったデータ
     */
    public static String loadTopXmlData(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        // Returns null when no XML has been saved.
        String data = pref.getString("key_top_xml_data", null);
        return data;
    }

    /**
     * データ取得時刻をPreferenceに保存する
     *
     * @param context アプリケーションContext
     * @param time データ取得時刻
     */
    public static void saveUpdateTime(Context context, long time) {

        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("key_top_update_time", time);
        editor.commit();
    }

    /**
     * データダウンロード時刻をPreferenceから読み出す
     *
     * @param context アプリケーションContext
     * @return 見つかった取得時刻
     */
    public static long loadUpdateTime(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        // 0 means no update time has been saved yet.
        long time = pref.getLong("key_top_update_time", 0L);
        return time;
    }

    /**
     * SecretKeyをPreferenceに保存する(既に保持されている場合は何もしない)
     *
     * @param context アプリケーションContext
     * @param key 保存するSecretKey
     */
    public static void saveSecretKey(Context context, String key) {

        // The check reads the key held in memory by LocalDataSaveManager, not this preference, so
        // once that instance has a key, nothing is written here.
        boolean isExist = LocalDataSaveManager.getInstance().secretKey != null ? true : false;
        if (isExist) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("key_secret_key", key);
        editor.commit();
    }

    /**
     * 保存されたSecretKeyを読み出す
     *
     * @param context アプリケーションContext
     * @return 保存されたSecretKey
     */
    public static String loadSecretKey(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        String key = pref.getString("key_secret_key", null);
        return key;
    }

    /**
     * ローカルに保存したファイル名をリストに追加する
     *
     * @param context アプリケーションContext
     * @param filePath 保存したファイル名
     */
    public static void addLocalSaveFile(Context context, String filePath) {

        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        String fileList = pref.getString("key_local_save_file_list", null);

        // Names are kept as one comma-separated string. Each call appends, so saving the same name
        // twice lists it twice. Names made by TopImageLoader are URL-encoded, which turns any
        // comma into %2C and keeps the separator unambiguous.
        if (fileList != null) {
            fileList += ("," + filePath);
        } else {
            fileList = filePath;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("key_local_save_file_list", fileList);
        editor.commit();
    }

    /**
     * ローカルに保存したファイル名のリストを読み出す
     *
     * @param context アプリケーションContext
     * @return ファイル名のリスト(未保存ならnull)
     */
    public static String[] loadLocalSaveFileList(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        String fileList = pref.getString("key_local_save_file_list", null);
        if (fileList != null) {
            // For example, a,b gives an array of a and b, and trailing empty entries are dropped
            // by split.
            return fileList.split(",");
        }

        return null;
    }

    /**
     * Preferenceに保存されたローカル保存ファイル一覧を削除する
     *
     * @param context アプリケーションContext
     */
    public static void clearLocalSaveFileList(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Only the list entry is removed; the files it named are not touched by this method.
        editor.remove("key_local_save_file_list");
        editor.commit();
    }

    /**
     * Preferenceに保存された広告のリストの数を取得する
     *
     * @param context アプリケーションContext
     * @return 保存されたリストの数、未保存なら-1を返す
     */
    public static int loadAdListCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
        // -1 tells never-saved apart from a saved count of 0, and none of the helpers here writes
        // this key.
        return pref.getInt("key_adlist_count", -1);
    }

    /**
     * 与えられたViewをスクリーンの幅に応じてサイズ調整する
     *
     * @param context アプリケーションContext
     * @param view サイズ調整を行うView
     * @param basisHeight 基準となる高さ
     * @param basisWidth 基準となる幅
     */
    public static void fitImageToScreenWidth(Context context, View view, float basisHeight, float basisWidth) {

        // 画面幅に合わせ、基準の縦横比を保って高さを決める
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int screenWidth = ScreenUtils.getScreenWidth(context);
        lp.width = screenWidth;
        // The height keeps the base aspect ratio: a base 600 wide and 300 high on a 1080 px screen
        // gives 300 × 1080 / 600 = 540, with any fraction cut off by the cast.
        lp.height = (int)(basisHeight * screenWidth / basisWidth);
        // Setting the params back asks the view for a new layout, so the size takes effect.
        view.setLayoutParams(lp);
    }

    /**
     * 与えられたViewを位置(中央・左・右)に応じてサイズ調整する
     *
     * @param context アプリケーションContext
     * @param view サイズ調整を行うView
     * @param pos Viewの位置
     * @param basisHeight 基準となる高さ
     * @param basisWidth 基準となる幅
     */
    public static void setLayoutForPosition(Context context, View view, StoreTopView.enumViewPosition pos,
                                             float basisHeight, float basisWidth) {

        // レイアウトパラメータ
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        int width = ScreenUtils.getScreenWidth(context);
        float density = context.getResources().getDisplayMetrics().density;

        // 外側と内側の余白(dpをpxに変換)
        int outerPadding = (int)(9.0f * density + 0.5f);
        int innerPadding = (int)(density * 4.0f + 0.5f);
        int height;

        if (pos == StoreTopView.enumViewPosition.middle) {
            // 中央の場合は画面幅いっぱいに配置する
            view.setPadding(outerPadding, 0, outerPadding, 0);
            // In the middle, the view spans the screen and the image fits inside both outer
            // paddings: 1080 px at density 2.0 leaves 1080 - 36 = 1044 px, so a 600 by 300 base
            // gives a height of 522.
            height = (int)(basisHeight * (width - (outerPadding + outerPadding)) / basisWidth);
        } else {
            // 左右の場合は画面幅の半分に配置する
            width /= 2;
            // Side views take half the screen width, with the wider outer padding on the screen
            // edge and the narrower inner padding facing the other half.
            if (pos == StoreTopView.enumViewPosition.left) {
                view.setPadding(outerPadding, 0, innerPadding, 0);
            } else {
                view.setPadding(innerPadding, 0, outerPadding, 0);
            }
            // For example, 540 px at density 2.0 leaves 540 - 26 = 514 px, so a 600 by 300 base
            // gives a height of 257.
            height = (int)(basisHeight * (width - (outerPadding + innerPadding)) / basisWidth);
        }
        // The params object is changed in place and not set back, unlike in fitImageToScreenWidth,
        // so the new size is read when the view is next measured.
        lp.width = width;
        lp.height = height;
    }

    /**
     * ローカルモードへの切り替え判断用のBoolean値を設定する
     */
    public static void setLocalMode(boolean isLocalMode) {
        // A static flag shared by the whole process; it is not stored, so it starts as false again
        // in a new process.
        localMode = isLocalMode;
    }

    /**
     * ローカルモードの状態を返す
     */
    public static boolean isLocalMode() {
        return localMode;
    }

    /**
     * トップ画像のロードを非同期で行うタスクとなるクラス
     * ローカルファイルから読み出す
     */
    public static class TopLocalDataLoader extends AsyncTask<String, Void, Bitmap> {

        /** 表示先ImageView */
        private ImageView imageView = null;
        /** 親Context */
        private Context context = null;

        public TopLocalDataLoader(ImageView view, Context context) {
            imageView = view;
            this.context = context;
        }
        /**
         * 非同期な処理タスクを行う実装メソッド
         */
        @Override
        protected Bitmap doInBackground(String... args) {

            // ローカルから画像を読み出す
            return loadBitmap(args);
        }

        /**
         * 非同期処理で結果が得られたBitmapを表示する
         */
        @Override
        protected void onPostExecute(Bitmap bmp) {
            // UIスレッドから呼び出されるためViewの描画処理が可能

            // ローカルからの画像読み出しが完了したら表示と後処理を行う
            if (bmp != null) {
                // A null result from a failed load leaves whatever the view already showed.
                imageView.setImageBitmap(bmp);
                // ImageViewにBitmapを記録して後で解放できるようにする
                imageView.setTag(R.id.hadanan_image_data, bmp);
            }
        }

        /**
         * ローカルの暗号化ファイルに保存された画像を読み出す
         */
        private Bitmap loadBitmap(String... args) {
            // Only the first argument is used, as the file name, so the task must be run with at
            // least one argument.
            String fileName = args[0];
            Bitmap bmp = null;

            try {
                // Any exception from the local read is logged and turned into null, so
                // onPostExecute leaves the view alone.
                bmp = LocalDataSaveManager.getInstance().loadBitmap(fileName, context);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                bmp = null;
            }

            return bmp;
        }
    }

    /**
     * トップ画像のロードを非同期で行うタスクとなるクラス
     * ネットワークからのダウンロード、ローカルへの保存処理を行う
     */
    public static class TopImageLoader extends AsyncTask<String, Void, Bitmap> {

        /** 画像URL */
        private String imageUrl = null;
        /** 表示先ImageView */
        private ImageView imageView = null;

        public TopImageLoader(ImageView imageView) {
            this.imageView = imageView;
        }
        /**
         * 非同期な処理タスクを行う実装メソッド
         */
        @Override
        protected Bitmap doInBackground(String... args) {
            // 画像のダウンロードを行う
            return downloadBitmap(args);
        }

        /**
         * 非同期処理で結果が得られたBitmapを表示する
         */
        @Override
        protected void onPostExecute(Bitmap bmp) {
            // UIスレッドから呼び出されるためViewの描画処理が可能

            // ネットワークからのダウンロードが完了したら表示と後処理を行う
            if (bmp != null) {
                // Display comes first, so the image is on screen even if the encrypted save below
                // fails.
                imageView.setImageBitmap(bmp);

                // ImageViewにBitmapを記録して後で解放できるようにする
                imageView.setTag(R.id.hadanan_image_data, bmp);

                // ダウンロードした画像をローカルのストレージに暗号化して保存する
                LocalDataSaveManager instance = LocalDataSaveManager.getInstance();

                // The application context is used for the key lookup and the file save, so the
                // saved work holds no reference to the Activity.
                Context context = imageView.getContext().getApplicationContext();
                SecretKeySpec secretKey = instance.getSecretKey(context);

                // PNGの圧縮フォーマットで保存
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                byte[] saveData = out.toByteArray();
                saveData = LocalDataSaveManager.DataEncryptExecutor.encrypt(secretKey, saveData);

                if (saveData != null) {
                    // URL-encoding turns characters such as slash and colon into percent escapes,
                    // so the whole address can serve as one file name. A failure while encoding,
                    // saving or listing ends the save without affecting the shown image.
                    try {
                        // URLをファイル名として使える形式に変換する
                        String fileName = URLEncoder.encode(imageUrl, "UTF-8");

                        // 保存実行
                        LocalDataSaveManager.DataEncryptExecutor.saveFile(fileName, saveData, context);

                        // 保存されたファイルリストに保存
                        TopUtils.addLocalSaveFile(context, fileName);

                    } catch (Exception e) {
                        // 失敗してもアプリは継続する
                    }
                }
            }
        }

        /**
         * 指定のURLから画像をダウンロードする
         */
        private Bitmap downloadBitmap(String... args) {
            URL url = null;
            InputStream input = null;
            URLConnection conn = null;
            Bitmap bmp = null;

            try {
                // The URL is kept in a field because onPostExecute needs it later to name the
                // saved file.
                imageUrl = args[0];
                url = new URL(imageUrl);
                // Basic認証対応
                conn = url.openConnection();
                String userInfo = url.getUserInfo();
                if (!TextUtils.isEmpty(userInfo)) {
                    // User info in the URL, written as user:password before the host, becomes a
                    // Basic Authorization header. NO_WRAP keeps the Base64 text on one line, as a
                    // header value needs.
                    byte[] auth64 = Base64.encode(userInfo.getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", "Basic " + new String(auth64));
                }
                input = conn.getInputStream();
                // decodeStream returns null for data that is not a decodable image, which
                // onPostExecute handles like a failed download.
                bmp = BitmapFactory.decodeStream(input);

            } catch(IOException e) {
                // A network error is logged and bmp stays null, so nothing is shown or saved.
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // 解放に失敗しても無視する
                    }
                }
            }

            return bmp;
        }
    }

}
