package com.talbeza.android.sh_naruto.viewer.ibunko;

import androidx.annotation.Nullable;

import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.IndexFragment;
import com.talbeza.bookreader.ResultCallback;
import com.talbeza.bookreader.container.EpubNavigationItem;
import com.talbeza.bookreader.container.EpubNavigationList;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.NavigationItem;

import java.util.List;

public class ReaderActivity$48 implements IndexFragment.IndexListCreater {
    final ReaderActivity this$0;

    public ReaderActivity$48(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override // com.talbeza.android.sh_naruto.viewer.common.IndexFragment.IndexListCreater
    public final void fillList(final IndexFragment indexFragment, final List<BookMarkListItem> list) {
        EpubNavigationList[] navigationLists = ((EpubPublication) this.this$0.container.getPublication())
                .getEpubNavigationLists();
        // With no navigation lists, the list stays untouched and no callbacks are registered.
        if (navigationLists.length == 0) {
            return;
        }
        // Only the first navigation list is used.
        EpubNavigationItem[] items = navigationLists[0].getItems();
        // count is the number of items expected. A callback adds an item only when the page number
        // is non-null and not -1.
        final int count = items.length;
        int length = items.length;
        for (int i = 0; i < length; i++) {
            final NavigationItem navigationItem = items[i];
            // 各目次項目のページ番号を非同期に取得し、全件揃ったら選択状態を更新する
            this.this$0.pageView.requestPageNumberAtReference(navigationItem.getUri(), new ResultCallback() {
                @Override
                public void accept(@Nullable Object obj) {
                    Integer pageNumber = (Integer) obj;
                    if (pageNumber != null && pageNumber.intValue() != -1) {
                        BookMarkListItem item = new BookMarkListItem();
                        item.title = navigationItem.getCaption();
                        item.note = navigationItem.getUri().toString();
                        item.index = pageNumber;
                        list.add(item);
                        // The selection is refreshed only when every item has arrived. If any item
                        // resolves to null or -1, the size never reaches count and this never
                        // runs. Items are added in the order the callbacks arrive.
                        if (list.size() == count) {
                            indexFragment.adapter.setSelectedIndex(indexFragment.selectedIndex);
                            indexFragment.updateSelection(ReaderActivity$48.this.this$0.getCurrentPageNumber());
                        }
                    }
                }
            });
        }
    }
}
