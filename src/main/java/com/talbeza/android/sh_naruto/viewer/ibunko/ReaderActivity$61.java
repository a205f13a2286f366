package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.view.View;

class ReaderActivity$61 implements View.OnClickListener {
    final ReaderActivity this$0;

    ReaderActivity$61(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        // This mirrors the next button: it moves backward for right page direction and forward
        // otherwise.
        if (this.this$0.isPageDirectionRight()) {
            ReaderActivity.moveBackward(this.this$0, this.this$0.contentsItem.getContentId());
        } else {
            ReaderActivity.moveForward(this.this$0, this.this$0.contentsItem.getContentId());
        }
    }
}
