/*
 * Lookup strategy with the same cache merge as ContentsV1ToolAddProcess, but fewer fields are
 * carried over. Only purchase, repurchase and download flags are copied, and no ids are recorded.
 * onListDatabase moves the stored id list for a position out of the database into this object's
 * list, reading the ids and then deleting them in the same transaction.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ContentsV1ToolLookupProcess implements ContentsV1Tool.ContentsAdditionProcess {

    final ContentsV1Tool tool;
    final ArrayList list;

    ContentsV1ToolLookupProcess(
            ContentsV1Tool tool,
            ArrayList list) {
        this.tool = tool;
        this.list = list;
    }

    @Override
    public boolean processItems(boolean listPositionModifier, List<MGOnlineContentsListItem> contentsList, Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList, ArrayList<String> list) {
        for (MGOnlineContentsListItem item : contentsList) {
            // すでにキャッシュに登録されているかチェックし、
            MGOnlineContentsListItem cachedItem = tool.itemCache.getCurrentItem((Object) item.contentId);

            // いなければ、順に他の一覧を探す
            if (cachedItem == null) {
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

            MGContentsManager.removeOnlineItem(item.contentId);

            // 見つかった場合は状態を引き継ぐ
            if (cachedItem != null) {
                item.subscribed = cachedItem.subscribed;
                item.repurchaseInfo = cachedItem.repurchaseInfo;
                item.isPriorityDownload = cachedItem.isPriorityDownload;
                item.isIndividualDownload = cachedItem.isIndividualDownload;
            }

            // When called through ContentsV1Tool's list step, this flag is always false.
            MGContentsManager.cacheOnlineItem(listPositionModifier, item);

            // As in the add process, each item has a matching record from parseContents, and the
            // merged flags are copied into it before the DB step stores it.
            MGOnlineContentsListItemForDBStore dbContent = contentsStoreList.get(item.contentId);

            dbContent.isRead = item.subscribed;
            dbContent.repurchaseInfo = item.repurchaseInfo;

            dbContent.isPriorityDownload = item.isPriorityDownload;
            dbContent.isIndividualDownload = item.isIndividualDownload;

        }
        return true;
    }

    @Override
    public boolean onContentsDatabase(SQLiteDatabase db, boolean listPositionModifier, boolean isDatabaseOverwrite, Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList) {
        if (listPositionModifier && isDatabaseOverwrite) {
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
        if (isDatabaseOverwrite) {
            tool.databaseManager.deleteAllData(db);
        }

        //リストをDBから引き出してから削除する
        List<String> tmpList = tool.databaseManager.contentListManager.getContentIds(db, listPositionIndex);
        // The ids are appended, so repeated calls accumulate in the same list until it is cleared
        // elsewhere.
        this.list.addAll(tmpList);
        tool.databaseManager.contentListManager.deleteContentIds(db, listPositionIndex);

        db.setTransactionSuccessful();

        return true;
    }
}
