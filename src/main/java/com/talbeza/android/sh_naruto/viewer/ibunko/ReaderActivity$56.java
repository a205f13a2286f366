package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.content.DialogInterface;

class ReaderActivity$56 implements DialogInterface.OnDismissListener {
    final ReaderActivity this$0;

    ReaderActivity$56(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, whatever its cause, is forwarded to the activity.
        ReaderActivity.onDialogDismissed(this.this$0);
    }
}
