package com.talbeza.android.sh_naruto.permission;

import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;

class PermissionActivity$2 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {

    final PermissionActivity activity;

    PermissionActivity$2(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(boolean isConfirmOk) {
        if (isConfirmOk) {
            this.activity.dismissDialog();
            ExternalAppUtils.openAppSettings(this.activity);
            // Set after settings are opened, so the next onResume finishes the activity.
            this.activity.returnedFromSettings = true;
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
