package com.talbeza.android.sh_naruto.store;

import android.content.Intent;

import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;

class StoreCommon$2 implements MGDialogManager.SingleBtnAlertDlgListener {
    final StoreCommon storeCommon;

    StoreCommon$2(StoreCommon storeCommon) {
        this.storeCommon = storeCommon;
    }

    // Opens the sign-in screen.
    @Override
    public final void onClick() {
        Intent intent = new Intent();
        intent.setClass(this.storeCommon.context, AccountAuthActivity.class);
        // 805306368 is 0x30000000, FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP; NEW_TASK is
        // required when the context is not an Activity.
        intent.setFlags(805306368);
        intent.putExtra("intentextra_start_scene", "com-access-signin");
        this.storeCommon.context.startActivity(intent);
    }
}
