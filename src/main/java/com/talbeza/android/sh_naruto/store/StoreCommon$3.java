package com.talbeza.android.sh_naruto.store;

import android.content.Intent;

import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;

/**
 * Three-button dialog for one item: sign in, carry on with the item's price-button action, or do
 * nothing.
 */
class StoreCommon$3 implements MGDialogManager.TripleBtnAlertDlgListenerWithCancel {
    final MGOnlineContentsListItem item;
    final StoreUtils.ScreenType screenType;
    final StoreCommon storeCommon;

    StoreCommon$3(StoreCommon storeCommon, MGOnlineContentsListItem mGOnlineContentsListItem, StoreUtils.ScreenType screenType) {
        this.storeCommon = storeCommon;
        this.item = mGOnlineContentsListItem;
        this.screenType = screenType;
    }

    // Opens the sign-in screen.
    @Override
    public final void onFirstButtonClick() {
        Intent intent = new Intent();
        intent.setClass(this.storeCommon.context, AccountAuthActivity.class);
        // Same flags and extra as the single-button sign-in listener; keep both in step.
        intent.setFlags(805306368);
        intent.putExtra("intentextra_start_scene", "com-access-signin");
        this.storeCommon.context.startActivity(intent);
    }

    // Continues as if the price button had been pushed.
    @Override
    public final void onSecondButtonClick() {
        StoreCommon.handleActionEvent(this.storeCommon, this.item, ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
    }

    /**
     * The third button has no action; cancel likewise runs no code here.
     */
    @Override
    public final void onThirdButtonClick() {
    }
}
