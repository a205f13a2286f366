/*
 * Holds the coin feature's fixed settings as static constants: two read-only host lists, the coin
 * mode and the default login-recommendation dialog type.
 */
package com.talbeza.android.sh_naruto.coin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** コイン機能の設定値をまとめて保持するクラス */
public class CoinConfig {
    /**
     * Empty, and wrapped read-only, so it stays empty.
     */
    public static final List<String> excludedHosts = Collections.unmodifiableList(new ArrayList<String>());

    /**
     * The six hosts are added in the instance initializer of an anonymous ArrayList subclass; the
     * wrapper makes add or remove throw UnsupportedOperationException.
     */
    public static final List<String> trackingHosts = Collections.unmodifiableList(new ArrayList<String>() {{
        add("sw.mobadme.jp");
        add("upm.mobadme.jp");
        add("sr.ca-mpr.jp");
        add("growth.mobadme.jp");
        add("crowd.mobadme.jp");
        add("cpn.airtrack.jp");
    }});

    /**
     * Coin operating modes; coinMode below is fixed to FULL_COIN_MODE.
     */
    public enum ConfigCoinMode {
        FULL_COIN_MODE,
        PARTIAL_COIN_MODE;
    }
    /** コインの動作モード */
	public static final ConfigCoinMode coinMode = ConfigCoinMode.FULL_COIN_MODE;

    /**
     * ログイン推奨ダイアログの表示種別.
     *
     * @see ShowRecommendLoginDialogType
     */
    public static final ShowRecommendLoginDialogType defaultLoginDialogType = ShowRecommendLoginDialogType.NONE;

    public enum ShowRecommendLoginDialogType {
        NONE,                    // ログインダイアログを表示させない
        OPEN_PURCHASE_COIN_SCREEN, // コイン購入画面を開いたときに表示させる
        AFTER_PURCHASE_COIN      // コイン購入完了後に表示させる
    }
}
