package com.talbeza.android.sh_naruto.viewer.ibunko;

import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;

/**
 * URIを開けるかどうかのチェック結果を受け取るリスナ。
 */
class ReaderActivity$46 implements ExtensionSchemeUtils.CheckUriActionListener {
    final ReaderActivity this$0;
    final String val$uriString;

    ReaderActivity$46(ReaderActivity this$0, String str) {
        this.this$0 = this$0;
        this.val$uriString = str;
    }

    @Override
    public final void onUriActionChecked(boolean canOpenUri, boolean needsUrlChangeCaution) {
        // When the URI cannot be opened, nothing happens and no dialog is shown.
        if (!canOpenUri) {
            return;
        }
        if (!needsUrlChangeCaution) {
            // 確認が不要な場合はそのままURIを開く
            ReaderActivity.openUri(this.this$0, this.val$uriString);
            return;
        }

        // 確認ダイアログを表示し、了承された場合にURIを開く
        ReaderActivity.showFinishWarningDialog(this.this$0, new MGDialogManager.TwinBtnAlertDlgListener() {
            // This reads the outer fields, so the same URI string opens only after the left button
            // is pressed.
            @Override
            public final void onResult(boolean isTouchLeftBtn) {
                if (isTouchLeftBtn) {
                    ReaderActivity.openUri(ReaderActivity$46.this.this$0, ReaderActivity$46.this.val$uriString);
                }
            }
        });
    }
}
