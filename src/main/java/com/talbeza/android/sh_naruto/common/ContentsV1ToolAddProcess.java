/*
 * Regular list-addition strategy. processItems records each content id, merges state from a
 * previously held copy of the item and re-registers the item as an online item. It then writes the
 * purchase and download state into the batch's DB record. Because ContentsV1Tool runs processItems
 * before onContentsDatabase, the stored records carry the merged state. onListDatabase stores the
 * id list given to the constructor under a list position.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ContentsV1ToolAddProcess implements ContentsV1Tool.ContentsAdditionProcess {
    final ContentsV1Tool tool;
    /**
     * The id list written by onListDatabase, given at construction. It is separate from the list
     * parameter of processItems.
     */
    final List list;

    ContentsV1ToolAddProcess(ContentsV1Tool v1Tool,List list) {
        this.tool = v1Tool;
        this.list = list;
    }

    @Override
    public boolean processItems (boolean listPositionModifier,
                                 List<MGOnlineContentsListItem> contentsList,
                                 Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList,
                                 ArrayList<String> list) {
        for(MGOnlineContentsListItem item: contentsList) {
            // Every item's id is appended to the caller's list, duplicates included, before any
            // lookup.
            list.add(item.contentId);

            // すでにキャッシュに登録されているかチェックし、
            MGOnlineContentsListItem cachedItem = tool.itemCache.getCurrentItem((Object)item.contentId);

            // いなければ、順に他の一覧を探す
            if (cachedItem == null) {
                // Search order is the cache, then the temp, downloading and advance-get caches. A
                // hit in one of those takes the item out of it.
                cachedItem = tool.itemCache.getDetailItem(item.contentId);
                if (cachedItem != null) {
                    tool.itemCache.removeDetailItem(item.contentId);
                }
            }

            if (cachedItem == null) {
                cachedItem = tool.itemCache.getPageItem(item.contentId);
                if (cachedItem != null) {
                    tool.itemCache.removePageItem(item.contentId);
                }
            }

            if (cachedItem == null) {
                cachedItem = tool.itemCache.getRecentItem(item.contentId);
                if (cachedItem != null) {
                    tool.itemCache.removeRecentItem(item.contentId);
                }
            }

            // The old online entry is removed before cacheOnlineItem below registers the new item.
            MGContentsManager.removeOnlineItem(item.contentId);


            // 見つかった場合は状態を引き継ぐ
            if (cachedItem != null) {
                item.subscribed = cachedItem.subscribed;
                item.repurchaseInfo = cachedItem.repurchaseInfo;
                // 購入済みの場合は価格も引き継ぐ
                if (cachedItem.subscribed) {
                    item.setPrice(cachedItem.getPrice());
                    item.setPrice(cachedItem.getPrice());
                    item.kind = cachedItem.kind;
                }
                item.isPriorityDownload = cachedItem.isPriorityDownload;
                item.isIndividualDownload = cachedItem.isIndividualDownload;
                item.count = cachedItem.count;
                // A status in progress (downloading, ...) goes on, shared with the old item; it
                // reads the purchase from the new item.
                item.copyStatusFrom(cachedItem);
                item.status.setStatusSource(item);
            }

            // During a list update the screens read the saved list: the new item takes the old one's place there too.
            MGContentsManager.cacheOnlineItem(true, item);

            // parseContents stores a record for each item it adds, so this lookup finds one for
            // every item in contentsList.
            MGOnlineContentsListItemForDBStore dbContent = contentsStoreList.get(item.contentId);

            dbContent.isRead = item.subscribed;
            dbContent.repurchaseInfo = item.repurchaseInfo;
            // For purchased items, the code, price and kind replace the parsed price text, coin
            // price and foreign-currency flag that parseContents put in these record fields.
            if (item.subscribed) {
                dbContent.sourceUrl = item.getCode();
                dbContent.language = item.getPrice();
                dbContent.fileSize = item.kind;
            }

            dbContent.isPriorityDownload = item.isPriorityDownload;
            dbContent.isIndividualDownload = item.isIndividualDownload;

            // The record's chapter, which parseContents set to listPositionIndex, is replaced with
            // item.count for every item.
            dbContent.chapter = item.count;
        }

        return true;
    }

    @Override
    public boolean onContentsDatabase (SQLiteDatabase db,
                                       boolean listPositionModifier,
                                       boolean isDatabaseOverwrite,
                                       Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList) {
        // Old data is cleared only when both flags are set. In ContentsV1Tool that happens only on
        // the first batch.
        if(listPositionModifier && isDatabaseOverwrite) {
            // DBの全データ削除
            tool.databaseManager.deleteAllData(db);
        }
        List<MGOnlineContentsListItemForDBStore> contentsStoreValues = new ArrayList<MGOnlineContentsListItemForDBStore>(contentsStoreList.values());
        tool.databaseManager.saveOnlineContentsList(db, contentsStoreValues);

        db.setTransactionSuccessful();
        return true;
    }

    @Override
    public boolean onListDatabase(SQLiteDatabase db, int listPositionIndex, boolean isDatabaseOverwrite) {
        // ListDBの保存を行う。
        if(isDatabaseOverwrite) {
            // With the overwrite flag, all data is cleared before the constructor's id list is
            // inserted at listPositionIndex.
            tool.databaseManager.deleteAllData(db);
        }

        //リストをDBに保存
        MGContentListDatabaseManager listDatabaseManager = tool.databaseManager.contentListManager;
        MGContentListDatabaseManager.insertContentIds(db, listDatabaseManager.getListName(), listDatabaseManager.getListType(), listPositionIndex, this.list, false);

        db.setTransactionSuccessful();

        return true;
    }
}
