package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.content.DialogInterface;

class ReaderActivity$65 implements DialogInterface.OnCancelListener {
    final ReaderActivity this$0;

    ReaderActivity$65(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancellations, such as a back press, are forwarded to the activity.
        ReaderActivity.onDialogCanceled(this.this$0);
    }
}
