package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.view.View;

class ReaderActivity$60 implements View.OnClickListener {
    final ReaderActivity this$0;

    ReaderActivity$60(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        // This mirrors the before button: it moves forward for right page direction and backward
        // otherwise.
        if (this.this$0.isPageDirectionRight()) {
            ReaderActivity.moveForward(this.this$0, this.this$0.contentsItem.getContentId());
        } else {
            ReaderActivity.moveBackward(this.this$0, this.this$0.contentsItem.getContentId());
        }
    }
}
