/*
 * Reloads a shelf's stored content IDs, filters out hidden ones, and appends the rest to a
 * caller-supplied list when run as a contents-list operation. The write lock is held across the
 * read and the filter, so any rewrite of the shelf by filterShelfContents happens in the same
 * critical section.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

import java.util.ArrayList;
import java.util.List;

class ShelfContentsUpdater implements MGContentsManager.ContentsListOperationRunner {

    final BookshelfDB db;
    final Bookshelf bookshelf;
    final ArrayList list;

    ShelfContentsUpdater(BookshelfDB instance, Bookshelf bookshelf2, ArrayList contentsIds) {
        db = instance;
        bookshelf = bookshelf2;
        list = contentsIds;
    }

    @Override
    public final int run(List<MGOnlineContentsListItem> contentsListItems) {
        BookshelfDB.writeLock.lock();
        try {
            ArrayList<String> contentIds = BookshelfDB.databaseManager.getBookshelfContentIds(bookshelf.id.toString());
            // This appends rather than replaces, so existing elements of list remain.
            // filterShelfContents returns the IDs in hash-set order.
            list.addAll(db.filterShelfContents(bookshelf, contentIds));
        } finally {
            BookshelfDB.writeLock.unlock();
        }
        return 0;
    }
}
