/*
 * Shows a warning dialog with a "don't show again" checkbox on top of the standard in-app browser.
 * Whether it appears depends on the SHOW_OFFER_WALL_WARNING string preference, and the checkbox
 * result is written back to that preference.
 */
package com.talbeza.android.sh_naruto;

import android.os.Bundle;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

/**
 * 広告案件リワードのアクティビティ.
 */
public class CaRewardActivity extends DefaultWebActivity {
    /*
     * 広告案件リワードのアクティビティ
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // super.onCreate must run first because it assigns databaseManager, which the preference
        // lookup below uses.
        super.onCreate(savedInstanceState);
        //非表示設定の場合、アラート表示処理スキップ
        final String isShowAlertDialog = databaseManager.getStringPreference("SHOW_OFFER_WALL_WARNING");
        // Only a missing value or exactly "FALSE" shows the dialog. "TRUE", or any other stored
        // string, skips it.
        if (isShowAlertDialog == null || isShowAlertDialog.equals("FALSE")) {
            //-------------------------------------------------------------------------------------
            // アラートダイアログの拡張画面生成
            //-------------------------------------------------------------------------------------
            MGDialogManager.showCheckBoxDialog(
                    this, getString(R.string.reward_alert_title), getResources().getString(R.string.reward_alert_msg),
                    getResources().getString(R.string.reward_alert_checkbox_msg),
                    new MGDialogManager.CheckBoxDlgListener() {
                        @Override
                        public final void onCheckResult(boolean isChecked) {
                            // The preference is rewritten on every result, so leaving the box
                            // unchecked stores "FALSE" and the warning appears again next launch.
                            if (isChecked) {
                                // 次回以降表示しない場合は
                                // SHOW_OFFER_WALL_WARNING にTRUEをセットする
                                databaseManager.putStringPreference(
                                        "SHOW_OFFER_WALL_WARNING", "TRUE");
                            } else {
                                // 次回以降表示する場合は
                                // SHOW_OFFER_WALL_WARNING にFALSEをセットする
                                databaseManager.putStringPreference(
                                        "SHOW_OFFER_WALL_WARNING", "FALSE");
                            }
                        }
                    }
            );
        }
    }
}
