/*
 * Confirmation dialog listener: on a positive answer it starts a ContentsDeleteTask over the
 * current shelf's book id list; a negative answer or a cancel does nothing.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

import java.util.ArrayList;

class ShelfActivity$27 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    final ShelfActivity activity;

    ShelfActivity$27(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final void onResult(boolean confirmed) {
        if (confirmed) {
            ArrayList<String> contentIds = this.activity.currentShelf.bookInfos.bookIds;
            // The task is given a single null Void argument.
            this.activity.new ContentsDeleteTask(contentIds).execute(new Void[]{null});
        }
    }

    @Override
    public final void onCancel() {
    }
}
