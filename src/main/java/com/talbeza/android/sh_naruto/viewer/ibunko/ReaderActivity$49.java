package com.talbeza.android.sh_naruto.viewer.ibunko;

import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.IndexFragment;

class ReaderActivity$49 implements IndexFragment.OnDoneIndexAdoptionListener {
    final ReaderActivity this$0;

    ReaderActivity$49(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onAdopted(BookMarkListItem clickedItem) {
        // The drawer is closed only if it is open. The popup is hidden before jumping to the
        // item's page.
        if (this.this$0.isDrawerOpen()) {
            this.this$0.drawerLayout.closeDrawers();
        }
        this.this$0.hidePopupMenu();
        ReaderActivity.moveToBookMark(this.this$0, clickedItem);
    }
}
