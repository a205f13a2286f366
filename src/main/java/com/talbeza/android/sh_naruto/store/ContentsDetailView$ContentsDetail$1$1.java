package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$ContentsDetail$1$1 implements Runnable {
    final ContentsDetailView$ContentsDetail$1 parent;
    final MGOnlineContentsListItem item;


        /**
         * Passes item.getBitmap(false, true) to access$13300, for the detail held by parent.
         */
        @Override
        public void run() {
            ContentsDetailView.ContentsDetail.access$13300(parent.detail, item.getBitmap(false, true));
        }

        ContentsDetailView$ContentsDetail$1$1(ContentsDetailView$ContentsDetail$1 parent, MGOnlineContentsListItem item)
        {
            this.parent = parent;
            this.item = item;
        }
}
