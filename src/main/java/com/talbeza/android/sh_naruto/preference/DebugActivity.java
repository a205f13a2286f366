/*
 * Debug settings screen with a back button, a checkbox that switches DebugUtils URL overriding on
 * and off, and two rows enabled only while it is checked. One row asks, in a dialog whose title
 * shows a computed count, whether to clear the stored COUNT_ADSTIR and DATE_ADSTIR preferences.
 * The other edits DebugUtils.defaultUrl in a text dialog. Settings live in static DebugUtils
 * fields and in the application's database manager.
 */
package com.talbeza.android.sh_naruto.preference;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.util.DebugUtils;

public class DebugActivity extends CustomActivity {

    MGDatabaseManager databaseManager;
    private ImageButton backButton;
    private LinearLayout resetAdsLayout;
    private RelativeLayout resetXmlLayout;
    private CheckBox debugCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // The database manager comes from the application object, so this activity requires
        // PBApplication as its application class.
        databaseManager = ((PBApplication)getApplication()).getDatabaseManager();

        backButton = (ImageButton)findViewById(R.id.back_button);
        resetAdsLayout = (LinearLayout)findViewById(R.id.ll_reset_ads);
        resetXmlLayout = (RelativeLayout)findViewById(R.id.rl_reset_xml);
        debugCheckBox = (CheckBox)findViewById(R.id.cb_debug);
        // The checkbox and both rows start from the current static flag, so the screen reflects a
        // state set earlier in the process.
        debugCheckBox.setChecked(DebugUtils.overrideUrlFlag);
        resetAdsLayout.setEnabled(DebugUtils.overrideUrlFlag);
        resetXmlLayout.setEnabled(DebugUtils.overrideUrlFlag);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button behaves like the system back key.
                onBackPressed();
            }
        });

        debugCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Debug logging is switched on by any change, including unchecking; only the URL
                // override follows the checkbox.
                DebugUtils.debugLogFlag = true;
                DebugUtils.overrideUrlFlag = isChecked;
                resetAdsLayout.setEnabled(isChecked);
                resetXmlLayout.setEnabled(isChecked);
            }
        });

        resetAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String count_adstir = databaseManager.getStringPreference("COUNT_ADSTIR");
                String countExpected;

                // Maps the stored count to the number shown in the title: 1 gives 1, 2 gives 0,
                // and an empty, missing or any other value gives 2.
                if (!TextUtils.isEmpty(count_adstir) && count_adstir.equals("1")) {
                    countExpected = "1";
                } else {
                    countExpected = "2";
                }

                if (!TextUtils.isEmpty(count_adstir) && count_adstir.equals("2")) {
                    countExpected = "0";
                }
                String title = getString(R.string.debug_title_reset_ads);
                title = String.format(title, countExpected);

                MGDialogManager.showNamedTwinBtnAlert(
                        DebugActivity.this,
                        "",
                        title,
                        getString(R.string.debug_btn_yes),
                        getString(R.string.debug_btn_no),
                        new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void onCancel() {}
                            @Override
                            public final void onResult(boolean result) {
                                // Choosing no leaves both preferences as they were; yes sets them
                                // to empty strings rather than removing them.
                                if (!result) {    return;    }
                                databaseManager.putStringPreference("DATE_ADSTIR", "");
                                databaseManager.putStringPreference("COUNT_ADSTIR", "");
                            }
                        }).show();
            }
        });

        resetXmlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.debug_title_reset_xml);
                MGDialogManager.showEditTextDialog(
                        DebugActivity.this,
                        title,
                        DebugUtils.defaultUrl,
                        getString(R.string.MGV_DLG_LABEL_OK),
                        getString(R.string.MGV_DLG_LABEL_CANCEL),
                        new MGDialogManager.AlertDlgListenerEditText() {
                            @Override
                            public final void onTextConfirmed(String url) {
                                // The confirmed text becomes the default URL unchanged and debug
                                // logging is switched on; the override flag itself is not touched.
                                DebugUtils.defaultUrl = url;
                                DebugUtils.debugLogFlag = true;
                            }
                        }
                );
            }
        });
    }
}
