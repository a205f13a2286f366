package com.talbeza.android.sh_naruto.permission;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class PermissionActivity$3 implements MGDialogManager.SingleBtnAlertDlgListener {

    final PermissionActivity activity;

    PermissionActivity$3(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
        // The single button only acknowledges the notice; the permission is reported as denied.
        this.activity.denyAndFinish();
    }
}
