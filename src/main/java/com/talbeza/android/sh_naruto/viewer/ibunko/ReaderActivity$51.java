package com.talbeza.android.sh_naruto.viewer.ibunko;

import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.IndexDialog;

class ReaderActivity$51 implements IndexDialog.OnDoneIndexAdoptionListener {
    final ReaderActivity this$0;

    ReaderActivity$51(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override // com.talbeza.android.sh_naruto.viewer.common.IndexDialog.OnDoneIndexAdoptionListener
    public final void onAdopted(BookMarkListItem clickedItem) {
        // Unlike the fragment listener, this does not close the drawer or hide the popup before
        // moving.
        ReaderActivity.moveToBookMark(this.this$0, clickedItem);
    }
}
