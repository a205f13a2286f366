package com.talbeza.android.sh_naruto.viewer.common;

class EndFunction$13 implements Runnable {
    final EndFunction this$0;

    EndFunction$13(EndFunction this$02) {
        this.this$0 = this$02;
    }

    @Override
    public void run() {
        // Does nothing unless isActive() holds at the moment this runs.
        if (this.this$0.isActive()) {
            this.this$0.progressDialog.show();
        }
    }
}
