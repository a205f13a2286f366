/*
 * Keeps the reader's preference values in one process-wide instance, linking each settings-screen
 * item (a string resource ID) to a key in the shared Config store and converting between screen
 * values and stored values. init must run before getInstance. The constructor seeds Config from
 * the saved CustomConfig, loads the download folder from SharedPreferences and builds the table of
 * default values. setValue and getValue translate per key, and setValue tells Observers the
 * changed key ID. updateSetting and applyInitialValues reset items to their defaults, and save
 * writes the CustomConfig, the Config and the download folder back to storage.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.Window;
import android.view.WindowManager;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderSettingsDlg;
import com.talbeza.android.util.ScreenUtils;

import java.util.HashMap;
import java.util.Observable;

public class PublisPreferenceManager extends Observable {
    /**
     * Set by init and replaced on each later init call; getInstance throws IllegalStateException
     * until init has run once.
     */
    private static PublisPreferenceManager sInstance = null;

    public final Context context;
    /**
     * Window whose brightness applyBrightness changes; it is assigned from outside, and while it
     * is null brightness values are stored but not applied to the screen.
     */
    public Window window;

    private final Config config;
    private final CustomPreferenceManager customPreferenceManager;
    /**
     * Default for each settings item, keyed by its string resource ID and filled by initValues;
     * getValue uses these when Config has no stored value.
     */
    private HashMap<Integer, Integer> values;

    /**
     * Background settings persisted as one object under the Config key "syscfg"; setBackground
     * updates its fields and save writes it back.
     */
    private CustomConfig customConfig;
    /**
     * Folder path for downloads, kept outside Config in its own SharedPreferences file and
     * persisted only by save.
     */
    private String downloadTarget;

    /**
     * Always returns true; calling it again discards the previous instance together with its
     * registered Observers.
     */
    public static boolean init(Context context) {
        sInstance = new PublisPreferenceManager(context);
        return true;
    }

    public static PublisPreferenceManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(
                    "PublisPreferenceManager:PublisPrefenceManager is not initialized");
        }
        return sInstance;
    }

    /**
     * Order matters: Config must be obtained before "syscfg" is read, and initValues must run
     * before any getValue call because getValue reads the defaults map.
     */
    private PublisPreferenceManager(Context context) {
        this.context = context;
        this.config = Config.getInstance();
        // A missing "syscfg" entry yields a fresh CustomConfig, whose field values then seed the
        // Config keys below.
        this.customConfig = (CustomConfig) this.config.getObject("syscfg", (Object) null);
        if (this.customConfig == null) {
            this.customConfig = new CustomConfig();
        }
        // Copies each saved CustomConfig field into its own Config key, so the background choice
        // written by setBackground and saved last time is in force again at start-up.
        this.config.setIfChanged("colorfore", this.customConfig.brightness);
        this.config.setIfChanged("colorback", this.customConfig.contrast);
        this.config.setIfChanged("background", this.customConfig.gamma);
        this.config.setIfChanged("background_index", this.customConfig.gradation);
        this.config.setIfChanged("bgfile", this.customConfig.name);

        String keyDownloadTarget = context.getString(R.string.setting_key_download_target);
        // The SharedPreferences file and the entry inside it share one name, taken from the
        // download-target key string.
        SharedPreferences sp = context.getSharedPreferences(keyDownloadTarget, Context.MODE_PRIVATE);
        // A stored value that is not a String makes getString throw ClassCastException; that entry
        // is then removed and the internal storage path is used instead.
        try {
            this.downloadTarget = sp.getString(keyDownloadTarget, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
            SharedPreferences.Editor edit = sp.edit();
            edit.remove(keyDownloadTarget);
            edit.commit();
        }
        // Covers both a first run with no entry and an entry just removed as the wrong type.
        if (this.downloadTarget == null) {
            this.downloadTarget = MGFileManager.getInternalStoragePath();
        }

        this.initValues(context);
        this.customPreferenceManager = new CustomPreferenceManager();
    }

    /**
     * 環境設定画面の項目の初期値を設定する
     */
    private void initValues(Context context) {
        // The two arrays are parallel: entry i of the order array names a setting key and entry i
        // of this array holds that key's default.
        TypedArray initValues = context.getResources().obtainTypedArray(
                R.array.preference_initvalue_array);
        TypedArray keyIds = context.getResources().obtainTypedArray(
                R.array.preference_initvalue_order_array);
        if (initValues == null || keyIds == null) {
            throw new Resources.NotFoundException(
                    "PublisPreferenceManager:The value to initialize preference is missing.");
        }

        values = new HashMap<Integer, Integer>();
        int numKeys = keyIds.length();
        for (int index = 0; index < numKeys; index++) {
            // Entries that are not resource references give -1 and are skipped.
            int key = keyIds.getResourceId(index, -1);
            if (key != -1) {
                if (key == R.string.setting_key_pagedirection_by_tap || key == R.string.setting_key_page_animation) {
                    // テキスト値または TypedArray のインデックスとなる値を setValue(int, Object) にて値の設定をしている
                    // TypedArray のインデックスとなる値はstringのidが入っているので getResourceId で取得する
                    values.put(key, initValues.getResourceId(index, -1));
                } else if (key == R.string.setting_key_novel_tap_page_move_area) {
                    // Tap areas ignore the array and take 30% of the screen size, e.g. a size of
                    // 1080 gives 324.
                    values.put(key, getDefaultTapPageMoveArea());
                } else if (key == R.string.setting_key_comic_tap_page_move_area) {
                    values.put(key, getDefaultTapPageMoveArea());
                } else {
                    // Any other key reads its default as an integer, or -1 if the entry has none.
                    values.put(key, initValues.getInteger(index, -1));
                }
            }
        }
        // Both TypedArrays are recycled only after the loop, since the loop reads from both of
        // them.
        initValues.recycle();
        keyIds.recycle();
    }

    /**
     * 初期値を各項目に適用する
     */
    public final void applyInitialValues() {
        // Resets every item listed in the order array, one updateSetting call per key, so each
        // changed item sends its own notification.
        TypedArray keyIds = context.getResources().obtainTypedArray(
                R.array.preference_initvalue_order_array);
        int numKeys = keyIds.length();
        for (int i = 0; i < numKeys; ++i) {
            // A -1 ID from a non-reference entry is dropped by the key <= 0 check in
            // updateSetting.
            updateSetting(keyIds.getResourceId(i, -1));
        }
        keyIds.recycle();
    }

    /**
     * 環境設定画面の各項目を初期値に更新する
     * @param key 環境設定画面の項目を表す文字列リソースID
     */
    public final void updateSetting(int key) {
        if (key <= 0) {
            // key に有効な値が与えられない場合には何もせずに return する
            return;
        }

        // Compares the current value, parsed to int from getValue's result, with the default; only
        // items that differ are rewritten and announced.
        if (Integer.parseInt(getValue(key).toString()) != values.get(key)) {
            // For line spacing the default d is passed as d - 10 and setValue stores it as lsratio
            // d, e.g. a default of 15 is passed as 5 and saved as 15.
            if (key == R.string.setting_key_line_space) {
                // setValue では +10 して保存されるため、-10 して渡す
                setValue(key, values.get(key) - 10);
            } else {
                setValue(key, values.get(key));
            }
            // setValue already notifies for most keys, so their Observers hear of the key twice;
            // for the brightness keys, where setValue stays silent, this is the only notice.
            setChanged();
            notifyObservers(key);
            clearChanged();
        }
    }

    /**
     * ページめくり範囲設定　初期値
     */
    public final int getDefaultTapPageMoveArea() {
        // ページめくり領域デフォルトは画面サイズの3割
        return (int) (ScreenUtils.getScreenSize(context) * 0.3f);
    }

    /**
     * 何かしら値の割り当てがあった場合、Configへの代入と、Observeを呼び出す
     */
    public final void setValue(int key, Object object) {
        // The argument's runtime type picks one of three slots: String, Boolean, or otherwise
        // Integer; the unused slots keep null, false or -1.
        String settingValue = null;
        int settingValueInt = -1;
        boolean settingValueBoolean = false;
        if (object instanceof String) {
            settingValue = (String) object;
        } else if (object instanceof Boolean) {
            settingValueBoolean = (Boolean) object;
        } else {
            // A null argument fails here with NullPointerException on unboxing, and any other
            // non-Integer type with ClassCastException.
            settingValueInt = (Integer) object;
        }
        switch (key) {
            case R.string.setting_key_novel_tap_page_move_area:
                config.setIfChanged("novel_tap_page_move_area", settingValueInt);
                key = R.string.setting_key_novel_tap_page_move_area;
                break;
            case R.string.setting_key_comic_tap_page_move_area:
                config.setIfChanged("comic_tap_page_move_area", settingValueInt);
                key = R.string.setting_key_comic_tap_page_move_area;
                break;
            case R.string.setting_key_doublespread:
                config.setIfChanged("doublespread", settingValueInt);
                key = R.string.setting_key_doublespread;
                break;
            case R.string.setting_key_touchavailable_area_range:
                // The stored "taparea" value is the screen value plus 16, e.g. 4 is saved as 20.
                config.setIfChanged("taparea", settingValueInt + 16);
                key = R.string.setting_key_touchavailable_area_range;
                break;
            case R.string.setting_key_fontsize:
                // Converts the 0–4 index to a percentage before storing it.
                this.setFontSizeIndex(settingValueInt);
                key = R.string.setting_key_fontsize;
                break;
            case R.string.setting_key_font:
                this.setFontName(settingValueInt);
                key = R.string.setting_key_font;
                break;
            case R.string.setting_key_comic_brightness:
                // Brightness is stored under the key string itself and applied to the window at
                // once.
                config.setIfChanged(context.getString(key), settingValueInt);
                this.applyBrightness(BrightnessType.COMIC);
                // 明るさの変更は通知しない
                key = -1;
                break;
            case R.string.setting_key_novel_brightness:
                config.setIfChanged(context.getString(key), settingValueInt);
                this.applyBrightness(BrightnessType.NOVEL);
                // 明るさの変更は通知しない
                key = -1;
                break;
            case R.string.setting_key_follow_system_brightness:
                // Keeps its key, so Observers are notified; the stored value also decides whether
                // later applyBrightness calls do anything.
                config.setIfChanged(context.getString(key), settingValueInt);
                break;
            case R.string.setting_key_fontsize_percent:
                this.setFontSizePercent(settingValueInt);
                key = R.string.setting_key_fontsize_percent;
                break;
            case R.string.setting_key_background:
                // Both slots are passed; a String argument leaves the int at -1, which selects the
                // image-file branch in setBackground.
                this.setBackground(settingValue, settingValueInt);
                key = R.string.setting_key_background;
                break;
            case R.string.setting_key_line_space:
                // Stored with 10 added, e.g. 5 becomes lsratio 15; getValue subtracts it again.
                config.setIfChanged("lsratio", settingValueInt + 10);
                key = R.string.setting_key_line_space;
                break;
            case R.string.setting_key_rubi_size:
                config.setIfChanged("rubratio", settingValueInt);
                key = R.string.setting_key_rubi_size;
                break;
            case R.string.setting_key_binding:
                config.setIfChanged("binding", settingValueInt);
                key = R.string.setting_key_binding;
                break;
            case R.string.setting_key_pagedirection_by_tap:
                config.setIfChanged("tapflip", settingValueInt);
                key = R.string.setting_key_pagedirection_by_tap;
                break;
            case R.string.setting_key_page_animation:
                ReaderSettingsDlg readerSettingsDlg = new ReaderSettingsDlg();
                // The incoming value is a resource ID, translated to the animation ID kept under
                // "pageanim".
                int pageAnimId = readerSettingsDlg.pageAnimationFromResId(settingValueInt);
                config.setIfChanged("pageanim", pageAnimId);
                key = R.string.setting_key_page_animation;
                break;
            case R.string.setting_key_download_target:
                // Only kept in memory here; save persists it.
                downloadTarget = settingValue;
                key = R.string.setting_key_download_target;
                break;
            case R.string.setting_key_sound:
                config.setIfChanged("sound", settingValueInt);
                key = R.string.setting_key_sound;
                break;
            case R.string.setting_key_slide_speed:
                config.setIfChanged("slideanimspeed", settingValueInt);
                key = R.string.setting_key_slide_speed;
                break;
            case R.string.setting_key_gcm:
                config.setIfChanged("gcm", settingValueInt);
                key = R.string.setting_key_gcm;
                break;
            case R.string.setting_key_gcm_sequel:
                config.setIfChanged("gcm_sequel", settingValueInt);
                key = R.string.setting_key_gcm_sequel;
                break;
            case R.string.pref_book_shelf_guide_view:
                config.setIfChanged(context.getString(key), settingValueInt);
                break;
            case R.string.pref_offline_content_view_mode:
                // The only key stored as a boolean, so callers pass a Boolean for it.
                config.setIfChanged(context.getString(key), settingValueBoolean);
                key = R.string.pref_offline_content_view_mode;
                break;
            default:
                // 対象外のキーは何もしない
                key = -1;
                break;
        }
        // Keys set to -1 above are not announced; every other case leaves a positive resource ID.
        if (key >= 0) {
            setChanged();
            notifyObservers(key);
            clearChanged();
        }
    }

    /**
     * @param key 呼び出すKey
     * @return 各々のKeyから値を呼び出す.環境設定メニューのInitを想定
     */
    public final Object getValue(int key) {
        Object value = null;
        switch (key) {
            case R.string.setting_key_novel_tap_page_move_area:
                // Most cases read Config with the initValues default as the fallback.
                value = config.getInteger("novel_tap_page_move_area", values.get(key));
                break;
            case R.string.setting_key_comic_tap_page_move_area:
                value = config.getInteger("comic_tap_page_move_area", values.get(key));
                break;
            case R.string.setting_key_doublespread:
                value = config.getInteger("doublespread", values.get(key));
                break;
            case R.string.setting_key_font:
                value = config.getInteger("fontname", values.get(key));
                break;
            case R.string.setting_key_fontsize:
                // Returns the 0–4 index derived from the stored percent, not the percent itself.
                return getFontSizeIndex();
            case R.string.setting_key_comic_brightness:
            case R.string.setting_key_novel_brightness:
                value = config.getInteger(context.getString(key), values.get(key));
                break;
            case R.string.setting_key_follow_system_brightness:
                value = config.getInteger(context.getString(key), values.get(key));
                break;
            case R.string.setting_key_fontsize_percent:
                value = config.getInteger("fontsizepercent", values.get(key));
                break;
            case R.string.setting_key_background:
                value = this.getBackground();
                break;
            case R.string.setting_key_line_space:
                // Undoes the +10 added by setValue, e.g. lsratio 15 reads as 5.
                value = config.getInteger("lsratio", values.get(key)) - 10;
                break;
            case R.string.setting_key_rubi_size:
                value = config.getInteger("rubratio", values.get(key));
                break;
            case R.string.setting_key_binding:
                value = config.getInteger("binding", values.get(key));
                break;
            case R.string.setting_key_pagedirection_by_tap:
                value = config.getInteger("tapflip", values.get(key));
                break;
            case R.string.setting_key_text_direction:
                value = config.getInteger("directionindex", values.get(key));
                break;
            case R.string.setting_key_page_animation:
                ReaderSettingsDlg readerSettingsDlg = new ReaderSettingsDlg();
                // Reads the animation back as a resource ID, the same form setValue accepts.
                value = readerSettingsDlg.savedPageAnimationResId();
                break;
            case R.string.setting_key_download_target:
                value = downloadTarget;
                break;
            case R.string.setting_key_sound:
                value = config.getInteger("sound", values.get(key));
                break;
            case R.string.setting_key_slide_speed:
                value = config.getInteger("slideanimspeed", values.get(key));
                break;
            case R.string.setting_key_gcm:
                value = config.getInteger("gcm", values.get(key));
                break;
            case R.string.setting_key_gcm_sequel:
                value = config.getInteger("gcm_sequel", values.get(key));
                break;
            case R.string.pref_book_shelf_guide_view:
                // This key is not in the defaults map, so its fallback is a fixed 2.
                value = config.getInteger(context.getString(key), 2);
                break;
            case R.string.pref_offline_content_view_mode:
                // Returns a Boolean, unlike the integer results of the other cases.
                value = config.getObject(context.getString(key), Boolean.FALSE);
                break;
            default:
                // Keys outside this switch throw rather than return null.
                throw new Resources.NotFoundException("PublisPreferenceManager:Not found specified key Id");
        }
        return value;
    }

    /**
     * 各々のKeyに割り当てられたデフォルトの値を呼び出す
     * 基本的にこのメソッドは一部のKeyにしか対応していないのでそれ以外が来た場合は例外を吐く。
     * どうしてもデフォルト値が必要な場合は initValues に追加する
     * @param key 調べるKey
     * @return 何かしらのValue. ただし対応していないKeyは例外を吐く
     */
    public final Object getDefaultValue(int key) {
        switch (key) {
            case R.string.setting_key_comic_brightness:
            case R.string.setting_key_novel_brightness:
            case R.string.setting_key_follow_system_brightness:
                // Brightness defaults come from the defaults map; the others are fixed, with font
                // size index 2 matching the 100 percent default.
                return values.get(key);
            case R.string.setting_key_font:
                return 0;
            case R.string.setting_key_fontsize:
                return 2;
            case R.string.setting_key_fontsize_percent:
                return 100;
            default:
                throw new Resources.NotFoundException("Not found specified key Id");
        }
    }

    /**
     * 値をセーブする
     */
    public final void save() {
        // The CustomConfig is put into Config before saveConfig so it is written in the same save.
        config.setIfChanged("syscfg", customConfig);
        this.config.saveConfig();

        String keyDownloadTarget = context.getString(R.string.setting_key_download_target);
        SharedPreferences sp = context.getSharedPreferences(keyDownloadTarget, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(keyDownloadTarget, downloadTarget);
        // commit writes synchronously and blocks until the file is written.
        edit.commit();
    }

    /**
     * Prefから得た値を割り当て、フォントサイズを設定する
     * Config上は文字サイズの指定にパーセントを使用しているため、
     * Configに渡す際は変換処理を行う
     * @param fontsizeindex 文字サイズ 0 - 4 min to max
     */
    private void setFontSizeIndex(int fontsizeindex) {
        // Indexes outside 0–4 keep 100 percent.
        int percent = 100;
        switch (fontsizeindex) {
            case 0:
                percent = 74; break;
            case 1:
                percent = 86; break;
            case 2:
                percent = 100; break;
            case 3:
                percent = 113; break;
            case 4:
                percent = 126; break;
            default: break;
        }
        this.setFontSizePercent(percent);
    }

    /**
     * 現在のフォントサイズ設定をインデックスに変換して返す
     * @return 文字サイズ 0 - 4 min to max
     */
    private int getFontSizeIndex() {
        // Maps percent ranges back to indexes so each value from setFontSizeIndex round-trips:
        // below 80 is 0, 80–89 is 1, 90–109 is 2, 110–119 is 3, 120 and above is 4; e.g. 113 gives
        // 3.
        int fontsizeper = config.getInteger("fontsizepercent", 100);
        if (fontsizeper < 80) {
            return 0;
        } else if (80 <= fontsizeper && fontsizeper < 90) {
            return 1;
        } else if (110 <= fontsizeper && fontsizeper < 120) {
            return 3;
        } else if (120 <= fontsizeper) {
            return 4;
        } else {
            return 2;
        }
    }

    /**
     * フォントサイズを設定する
     * @param fontsizeper フォントサイズ パーセント指定
     */
    private void setFontSizePercent(int fontsizeper) {
        // Skips the write when the stored percent already matches.
        if (config.getInteger("fontsizepercent", 100) == fontsizeper) {
            return;
        }
        config.setIfChanged("fontsizepercent", fontsizeper);
    }

    /**
     * Prefから得た値を割り当て、フォント名を設定する
     * @param fontIndex フォントのインデックス
     */
    private void setFontName(int fontIndex) {
        config.setIfChanged("fontname", fontIndex);
    }

    /**
     * カスタム画像ファイルとグラデーションの項目の設定を行う
     * @param bgfile 背景画像ファイル
     * @param gradationnum グラデーション色指定
     */
    private void setBackground(String bgfile, int gradationnum) {
        // Encodes the mode in "background": 0 none, 2 gradation with its index in
        // "background_index", 1 image file; the same values go into CustomConfig so that save
        // keeps them.
        if (gradationnum == 0) {
            // グラデーション無し
            config.setIfChanged("background", 0);
            customConfig.gamma = 0;
        } else if (gradationnum > 0) {
            // グラデーション使用
            config.setIfChanged("background", 2);
            config.setIfChanged("background_index", gradationnum);
            customConfig.gamma = 2;
            customConfig.gradation = gradationnum;
        } else {
            // 背景 画像ファイル
            if (bgfile != null) {
                // Reached only with a negative number and a non-null file; a negative number with
                // a null file leaves everything unchanged.
                config.setIfChanged("background", 1);
                config.setIfChanged("bgfile", bgfile);
                customConfig.gamma = 1;
                customConfig.name = bgfile;
            }
        }
    }

    /**
     * @return 背景色の種別を返す。グラデーションの場合はそのインデックスを返す
     */
    private int getBackground() {
        // Returns the gradation index in mode 2, otherwise the stored mode itself; e.g. background
        // 2 with index 3 returns 3.
        int background = config.getInteger("background", 0);
        if (background == 2) {
            return config.getInteger("background_index", 0);
        } else {
            return background;
        }
    }

    /**
     * Selects which stored brightness applyBrightness uses.
     */
    enum BrightnessType {
        NOVEL,
        COMIC
    }
    /**
     * 指定した書籍種別に応じて明るさを設定する。
     * @param brightnessType 書籍の種別
     */
    private void applyBrightness(BrightnessType brightnessType) {
        // Without a window there is nothing to apply the brightness to.
        if (this.window == null) {
            return;
        }

        int key;
        // A follow-system value of 1 leaves the window brightness untouched.
        if (Integer.parseInt(getValue(R.string.setting_key_follow_system_brightness).toString()) == 1) {
            // 「システム設定に従う」が選択されている場合は何もしない
            return;
        } else {
            if (brightnessType == BrightnessType.NOVEL) {
                key = R.string.setting_key_novel_brightness;
            } else {
                key = R.string.setting_key_comic_brightness;
            }
        }

        WindowManager.LayoutParams params = this.window.getAttributes();
        // Stored values are percentages, e.g. 50 becomes 0.5.
        params.screenBrightness = Float.parseFloat(getValue(key).toString()) / 100f;
        // 0以下の場合は最小値0.01にする
        if (params.screenBrightness <= 0.0f) {
            // A negative screenBrightness means no override, so a stored 0 or less still gives a
            // dim override rather than falling back to the system level.
            params.screenBrightness = 0.01f;
        }
        // The attributes must be set back on the window for the change to take effect.
        this.window.setAttributes(params);
    }
}
