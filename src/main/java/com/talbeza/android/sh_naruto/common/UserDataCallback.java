/*
 * Handles the response to a user-dependent data request and turns it into a sync result. A
 * non-zero response code maps straight to a result. A zero code has its body parsed into a map of
 * purchased items, which is widened with dependents derived from their parents. That map is then
 * written to the database and to the cached online items, by UserDataListOperation and by the sync
 * tools' reset of purchased contents. The counts from those two steps choose the result. With
 * forceUpdate, the changed items are refreshed under the write lock, the manager is told of
 * success or failure, and a notification is posted to its handler. The result listener is called
 * in every case.
 */
package com.talbeza.android.sh_naruto.common;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools;
import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools.UserContentsDependedListParser;
import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UserDataCallback implements MGTaskManager.GetUserDependedDataConnectionListener {
    final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener resultListener;
    /**
     * Controls whether changed items are collected and refreshed, whether onSyncSucceeded or
     * onSyncFailed runs, and whether a SyncResultRunnable is posted.
     */
    final boolean forceUpdate;
    final ContentsManagerSyncTools sync;

    UserDataCallback(final ContentsManagerSyncTools sync, final boolean forceUpdate,
                     final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener listener) {
        this.sync = sync;
        this.forceUpdate = forceUpdate;
        this.resultListener = listener;
    }

    @Override
    public final void onUserDataAcquired(final int n, final byte[] array, final String s) {
        boolean succeeded = false;
        String responseCode = s;
        MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result;
        if (n != 0) {
            // Code 3 counts as success with nothing changed, and any other non-zero code as a
            // network failure; the body is not read on either path.
            if (n == 3) {
                succeeded = true;
                result = MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                responseCode = s;
            } else {
                result = MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK;
            }
        } else {
            // ユーザデータの取得に成功
            final Map<String, UserContentsDependedItem> dependedItems = new HashMap<String, UserContentsDependedItem>();
            boolean parsed;
            try {
                // データをパースしてMapに登録していく
                final UserContentsDependedListParser parseUserContentsList = UserContentsJsonTools.parseUserContentsList(array);
                while (parseUserContentsList.hasNext()) {
                    final UserContentsDependedItem userContentsDependedItem = parseUserContentsList.next();
                    // One null entry fails the whole parse: the exception is caught below and the
                    // result becomes RESULT_NG_WITH_NETWORK, discarding entries already collected.
                    if (userContentsDependedItem == null) {
                        Log.e("PUBLIS", "MGPurchaseContentsManager:OnGetUserDependedDataConnection Illegal UserContentsDependedItem");
                        throw new JsonSyntaxException("Illegal UserContentsDependedItem");
                    }
                    // Only items tied to the app and owning at least one content are kept; a
                    // repeated contentId replaces the earlier entry.
                    if (userContentsDependedItem.associatedWithApp && !userContentsDependedItem.ownedContents.isEmpty()) {
                        dependedItems.put(userContentsDependedItem.contentId, userContentsDependedItem);
                    }
                }
                parseUserContentsList.index = 0;
                parsed = true;
            } catch (final JsonSyntaxException | JsonIOException | IOException ex) {
                ex.printStackTrace();
                parsed = false;
            }
            if (!parsed) {
                result = MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK;
                responseCode = s;
            } else {
                // 未登録の依存コンテンツを、親の情報とオンラインアイテムから補完する
                final List<String> copyDependSet = new ArrayList<>();
                copyDependSet.addAll(dependedItems.keySet());
                for (final String parentId : copyDependSet) {
                    final UserContentsDependedItem parentItem = dependedItems.get(parentId);
                    // Parents without a purchase date add no dependents.
                    if (parentItem != null && parentItem.contentPurchasedDate != null) {
                        for (final String dependedId : parentItem.ownedContents) {
                            // Entries already in the map, from the response or from an earlier
                            // parent, are kept as they are.
                            if (!dependedItems.containsKey(dependedId)) {
                                final MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(dependedId);
                                if (onlineItem == null) {
                                    continue;
                                }
                                // Example: a parent P owning [A, B], where A is already in the map
                                // and B is in the online list, adds B with P's purchase date and
                                // parent id P, prices from the online item, and null subscription
                                // dates.
                                dependedItems.put(
                                        dependedId,
                                        new UserContentsDependedItem(dependedId,
                                                parentItem.shared,
                                                parentItem.available,
                                                onlineItem.getCode(),
                                                onlineItem.getKind(),
                                                onlineItem.getPrice(),
                                                onlineItem.getExtraText(),
                                                onlineItem.getFreeFlagText(),
                                                parentItem.contentPurchasedDate,
                                                parentItem.associatedWithApp,
                                                new ArrayList<String>(0), // no owned contents
                                                parentId, // parent id
                                                parentItem.purchaseInExternalStore,
                                                null, // subscribeOriginalPurchaseDate
                                                null, // subscribeExpiresDate
                                                false, // issued
                                                false
                                        )
                                );
                            }
                        }
                    }
                }
                final Map<String, MGOnlineContentsListItem> addedItems = new HashMap<String, MGOnlineContentsListItem>();
                // Runs subscription writes, then item updates; the item updater itself yields the
                // number of items written, or -1 on a null entry.
                final int updatedCount = MGPurchaseContentsManager.runContentsListOperation(new UserDataListOperation(this,
                        dependedItems,
                        addedItems));

                final Map<String, MGOnlineContentsListItem> refreshItems = new HashMap<String, MGOnlineContentsListItem>();
                // resetPurchasedContents fills refreshItems. Its count is combined with updatedCount below.
                final int update = ContentsManagerSyncTools.resetPurchasedContents(this.sync, dependedItems, this.forceUpdate, refreshItems);

                if (this.forceUpdate) {
                    ItemRefreshRunner refresh = null;
                    if (updatedCount > 0 || update > 0) {
                        // refreshItems is added last, so it wins when both maps hold the same id.
                        final Map<String, MGOnlineContentsListItem> combinedMap = new HashMap<String, MGOnlineContentsListItem>();
                        combinedMap.putAll(addedItems);
                        combinedMap.putAll(refreshItems);
                        refresh = new ItemRefreshRunner(this, combinedMap);
                    }
                    if (refresh != null) {
                        // Under the write lock: the runner takes it again, which a read lock holder cannot.
                        MGPurchaseContentsManager.runContentsListOperationWrite(refresh);
                    }
                }

                // Example: updatedCount -1 and update 0 give RESULT_NG_WITH_DATABASE; 0 and 0 give
                // RESULT_OK_NOUPDATE with code "200"; -1 and 2 give RESULT_OK, because any
                // positive count wins.
                if (updatedCount <= 0 && update <= 0) {
                    if (updatedCount != 0 || update != 0) {
                        result = MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_DATABASE;
                        responseCode = s;
                    } else {
                        succeeded = true;
                        responseCode = "200";
                        result = MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                    }
                } else {
                    succeeded = true;
                    result = MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK;
                    responseCode = s;
                }
            }
        }
        if (this.forceUpdate) {
            if (succeeded) {
                this.sync.manager.onSyncSucceeded();
            } else {
                MGPurchaseContentsManager.onSyncFailed();
            }
            // The posted runnable gets the raw code n rather than responseCode, and runs later on
            // the handler's looper thread rather than this one.
            this.sync.manager.handler.post(new SyncResultRunnable(this, result, n));
        }
        // errorCode is the server's string s, except after a successful parse with nothing
        // changed, where it is "200".
        final MGResponse mgResponse = new MGResponse();
        mgResponse.errorCode = responseCode;
        // Called directly on this thread for every outcome, whether or not forceUpdate is set.
        this.resultListener.onSyncResult(result, mgResponse);
    }
}
