package com.talbeza.android.sh_naruto.permission;

import androidx.core.app.ActivityCompat;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

/**
 * 説明ダイアログで許可が選ばれた場合、権限を再リクエストする。
 */
class PermissionActivity$1 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {

    final PermissionActivity activity;

    PermissionActivity$1(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(boolean isConfirmOk) {
        // OK re-requests with code 1, so the result goes through onRequestPermissionsResult again.
        // The dialog is dismissed and nulled first so a new one can be shown.
        if (isConfirmOk) {
            this.activity.dismissDialog();
            ActivityCompat.requestPermissions(this.activity, new String[]{this.activity.permissionInfo.permission}, 1);
        } else {
            this.activity.denyAndFinish();
        }
    }


    @Override
    public final void onCancel2() {
        // Cancelling the dialog counts as a refusal.
        this.onResult(false);
    }
}
