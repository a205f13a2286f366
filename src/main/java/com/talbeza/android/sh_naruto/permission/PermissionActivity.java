/*
 * Requests one runtime permission, chosen by the KEY_PERMISSION_INFO_ID intent extra, reports the
 * outcome through PermissionUtils.notifyResult and finishes. onCreate looks up the PermissionInfo
 * and makes the request. onRequestPermissionsResult then reports success, shows a rationale dialog
 * whose OK repeats the request, or shows a denial dialog that may open the app settings. At most
 * one dialog is held in rationaleDialog, denyAndFinish is the shared exit for refusals, and
 * onDestroy clears the pending listener on every exit.
 */
package com.talbeza.android.sh_naruto.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;
import com.talbeza.android.sh_naruto.util.PermissionUtils;

/**
 * 権限リクエストのためのアクティビティ。
 */
public class PermissionActivity extends Activity {

    /**
     * Set in onCreate; when the lookup yields null the activity finishes before any request, so
     * later callbacks rely on it being non-null.
     */
    PermissionConfig.PermissionInfo permissionInfo;

    /**
     * Matches the literal 1 passed to requestPermissions here and in the rationale dialog. Results
     * with any other code are ignored.
     */
    private final int requestCode = 1;

    /**
     * Non-null while a dialog is shown; a result arriving then shows no second dialog.
     */
    private AlertDialog rationaleDialog = null;
    /**
     * Set right after the settings screen is opened, so the next onResume finishes the activity.
     */
    boolean returnedFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields -1; any id without a PermissionInfo finishes here without calling
        // notifyResult.
        final int permId = getIntent().getIntExtra("KEY_PERMISSION_INFO_ID", -1);
        permissionInfo = PermissionUtils.getPermissionInfo(permId);
        if (permissionInfo == null) {
            finish();
            return;
        }

        ActivityCompat.requestPermissions(this, new String[] { permissionInfo.permission }, 1);
    }


    /**
     * 設定ページから戻ってきたときに、自動的に画面制御をアプリに戻すためのもの。
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Finishes only after the settings dialog has opened app settings. No result is reported
        // here; onDestroy clears the pending listener.
        if (!returnedFromSettings) {
            // The onResume right after onCreate also returns here, because the flag starts false.
            return;
        }

        finish();
    }


    /**
     * 権限リクエストの結果に応じて処理を分岐する。
     * 許可された場合、説明付きで再リクエストする場合、設定画面へ誘導する場合に分かれて対応を行う。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array is what Android delivers when the request is interrupted; it
        // is ignored and the activity stays open.
        if (requestCode != this.requestCode || grantResults.length == 0) {
            return;
        }

        if (PermissionUtils.allGranted(grantResults)) {
            // 権限付与が成功する
            PermissionUtils.notifyResult(true);
            finish();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionInfo.permission)) {
            // ダイアログ表示により権限を許可させる
            if (permissionInfo.rationaleResId == -1) {
                denyAndFinish();
                return;
            }
            if (rationaleDialog == null) {
                rationaleDialog = MGDialogManager.showCancelableTwinBtnAlert(this,
                        getString(permissionInfo.rationaleResId),
                        getString(R.string.MGV_DLG_LABEL_GIVE_PERMISSION),
                        getString(R.string.MGV_DLG_LABEL_NOT_GIVE_PERMISSION), true,
                        new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                            /**
                             * 説明ダイアログで許可が選ばれた場合、権限を再リクエストする。
                             */
                            @Override
                            public final void onResult(boolean isConfirmOk) {
                                if (isConfirmOk) {
                                    // Dismissing first clears rationaleDialog, so the result of
                                    // the repeated request can show a dialog again.
                                    dismissDialog();
                                    ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{permissionInfo.permission}, 1);
                                } else {
                                    denyAndFinish();
                                }
                            }

                            @Override
                            public final void onCancel() {
                                // Cancelling the dialog counts as refusal.
                                this.onResult(false);
                            }
                        });
            }
        } else {
            // アプリの権限設定画面に連れていき、そこで権限付与を促す
            if (permissionInfo.deniedResId == -1) {
                denyAndFinish();
                return;
            }
            if (rationaleDialog == null) {
                // With a cancel button the user can go to the app settings; without one the single
                // OK button only acknowledges and denies.
                if (permissionInfo.hasCancelButton) {
                    rationaleDialog = MGDialogManager.showCancelableTwinBtnAlert(this,
                            getString(permissionInfo.deniedResId),
                            getString(R.string.MGV_DLG_LABEL_GIVE_PERMISSION),
                            getString(R.string.MGV_DLG_LABEL_NOT_GIVE_PERMISSION), true,
                            new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                @Override
                                public final void onResult(boolean isConfirmOk) {
                                    if (isConfirmOk) {
                                        dismissDialog();
                                        ExternalAppUtils.openAppSettings(PermissionActivity.this);
                                        // This path calls no notifyResult; onResume finishes the
                                        // activity on return and onDestroy clears the pending
                                        // listener.
                                        returnedFromSettings = true;
                                    } else {
                                        denyAndFinish();
                                    }
                                }

                                @Override
                                public final void onCancel() {
                                    this.onResult(false);
                                }
                            });
                } else {
                    rationaleDialog = MGDialogManager.showSingleBtnAlertSimple(this,
                            getString(permissionInfo.deniedResId),
                            getString(R.string.MGV_DLG_LABEL_OK),
                            new MGDialogManager.SingleBtnAlertDlgListener() {
                                @Override
                                public final void onConfirm() {
                                    denyAndFinish();
                                }
                            });
                }
            }
        }
    }


    /* package */final void dismissDialog() {
        // Does nothing when no dialog is shown, so denyAndFinish can call it on any path.
        if (rationaleDialog == null) {
            return;
        }
        rationaleDialog.dismiss();
        rationaleDialog = null;
    }


    /* package */final void denyAndFinish() {
        dismissDialog();
        // Reports false before finishing; onDestroy clears the listener afterwards.
        PermissionUtils.notifyResult(false);
        finish();
    }


    /**
     * 終了時に待機中のリスナーを解放します。
     */
    @Override
    protected void onDestroy() {
        PermissionUtils.setPendingListener(null);
        super.onDestroy();
    }
}
