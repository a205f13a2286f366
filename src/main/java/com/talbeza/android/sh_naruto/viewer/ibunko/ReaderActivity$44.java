package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.net.Uri;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

/**
 * ダイアログの操作結果を受け取り、左ボタンが押された場合はURIの参照先へ移動する
 */
class ReaderActivity$44 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    final ReaderActivity this$0;
    final Uri val$uri;

    ReaderActivity$44(ReaderActivity this$0, Uri uri) {
        this.this$0 = this$0;
        this.val$uri = uri;
    }

    @Override
    public final void onResult(boolean isTouchLeftBtn) {
        if (isTouchLeftBtn) {
            ReaderActivity.goToReferencePage(this.this$0, this.val$uri);
        }
    }

    /**
     * Cancelling counts as a right-button press, so the reference page is not opened.
     */
    @Override
    public final void onCancel2() {
        onResult(false);
    }
}
