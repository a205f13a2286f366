package com.talbeza.android.sh_naruto.viewer.ibunko;

import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.IndexDialog;
import com.talbeza.bookreader.container.EpubNavigationItem;
import com.talbeza.bookreader.container.EpubNavigationList;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.NavigationItem;

import java.util.List;

class ReaderActivity$50 implements IndexDialog.IndexListCreater {
    final ReaderActivity this$0;

    ReaderActivity$50(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override // com.talbeza.android.sh_naruto.viewer.common.IndexDialog.IndexListCreater
    public final void fillList(List<BookMarkListItem> list) {
        EpubNavigationList[] navigationLists = ((EpubPublication) this.this$0.container.getPublication())
                .getEpubNavigationLists();
        // With no navigation lists, the list stays empty.
        if (navigationLists.length == 0) {
            return;
        }
        // Only the first list is used. Items are added in navigation order and get no page index,
        // unlike the asynchronous fragment version.
        EpubNavigationItem[] items = navigationLists[0].getItems();
        int length = items.length;
        for (int i = 0; i < length; i++) {
            NavigationItem navigationItem = items[i];
            BookMarkListItem item = new BookMarkListItem();
            item.title = navigationItem.getCaption();
            item.note = navigationItem.getUri().toString();
            list.add(item);
        }
    }
}
