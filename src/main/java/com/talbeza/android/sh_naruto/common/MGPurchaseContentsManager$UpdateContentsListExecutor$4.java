/*
 * Handles the result of writing one fetched page of contents metadata to the database for the
 * contents-list update executor. onDbUpdated first checks whether the executor was stopped, then
 * maps the database result to sync and connection notifications, returning early on failure or
 * cancellation. For usable pages it copies keep-metadata items and adds content IDs to the
 * executor's per-type pending lists. It flushes those lists to the database in a write transaction
 * after the final page, or on pages 1, 6, 11 and so on. After the final page it refreshes the
 * contents list, saves the last-update stamp, finishes the update and queues cover downloads;
 * notifyUpdateFinished then posts a notification to the task handler.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_naruto.debug_window.DebugWindow;
import com.talbeza.android.sh_naruto.util.CoverUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MGPurchaseContentsManager$UpdateContentsListExecutor$4 implements MGPurchaseContentsManager.DbUpdatedListener {
    final MGConnectionManager.MGResponse response;
    final MGContentsManager.ContentsItemType itemType;
    /**
     * True when this result is for the last page; it selects the finishing branch in onDbUpdated.
     */
    final boolean allPagesFetched;
    /**
     * Runs after finishUpdate, and only on the last page; it may be null.
     */
    final Runnable onComplete;
    /**
     * In the non-final branch, pending IDs are flushed only when page % 5 == 1.
     */
    final int page;
    final int lastPage;
    final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    MGPurchaseContentsManager$UpdateContentsListExecutor$4(final MGPurchaseContentsManager.UpdateContentsListExecutor updateContentsListExecutor, final MGConnectionManager.MGResponse amgResponse, final MGContentsManager.ContentsItemType aContentsItemType, final boolean b, final Runnable runnable, final int n, final int n2) {
        this.executor = updateContentsListExecutor;
        this.response = amgResponse;
        this.itemType = aContentsItemType;
        this.allPagesFetched = b;
        this.onComplete = runnable;
        this.page = n;
        this.lastPage = n2;
    }

    @Override
    public final void onDbUpdated(final MGContentsManager.UpdateDbResult updateDbResult, final ArrayList<String> list) {
        // A stopped executor discards this result: the update is aborted and reported as OK with
        // no update, and the debug window is not touched.
        if (this.executor.stopped) {
            this.executor.abortUpdate();
            this.executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
            return;
        }

        boolean b = true;
        switch (updateDbResult) {
            // Any result not listed below is reported as a plain failure, without calling
            // abortUpdate.
            default:
                this.executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG, null);
                this.updateDebugWindow();
                return;
            case RESULT_OK:
                // メタデータ一覧の更新処理を行ったので、フラグを立てる。
                this.executor.metadataUpdated = true;
                // etag を保存
                this.executor.etagMap.put(this.response.url, this.response.etag);
                break;
            case RESULT_NG:
                // A database failure aborts the update and reports connection code -1 and the
                // database-specific NG result.
                this.executor.abortUpdate();
                this.executor.notifyConnectionResult(-1, this.executor.connectionListener, null);
                this.executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_DATABASE, null);
                this.updateDebugWindow();
                return;
            // An empty page sets neither the flag nor the etag, but it still continues to the page
            // handling below.
            case RESULT_OK_RECEIVE_CONTENT_EMPTY:
                break;
            case RESULT_CANCEL:
                // Cancellation aborts the update and reports connection code -7, then OK with no
                // update, just as a stop does.
                this.executor.abortUpdate();
                this.executor.notifyConnectionResult(-7, this.executor.connectionListener, null);
                this.executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
                this.updateDebugWindow();
                return;
        }

        // メタ情報を取得している場合、そのコンテンツIDをすべて保持しておく
        if (this.itemType == MGContentsManager.ContentsItemType.TYPE_KEEP_METADATA) {
            // The copy runs through runContentsListOperation and under keepMetadataLock. The IDs
            // come from the list the database update returned, and any ID with no entry in
            // onlineItemCache is skipped.
            MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                public final int operate(final List<MGOnlineContentsListItem> items) {
                    synchronized (MGPurchaseContentsManager$UpdateContentsListExecutor$4.this.executor.keepMetadataLock) {
                        MGOnlineContentsListItem itemcache;
                        for (final String contentId : list) {
                            itemcache = MGContentsManager.onlineItemCache.getItem(contentId);
                            if (itemcache != null) {
                                MGPurchaseContentsManager$UpdateContentsListExecutor$4.this.executor.keepMetadataItems.put(contentId, itemcache);
                            }
                        }
                        return 0;
                    }
                }
            });
        }

        if (this.allPagesFetched) {
            // すべてのデータの取得が終わっている場合の処理
            final boolean b2 = MGPurchaseContentsManager.UpdateContentsListExecutor.access$12800(this.executor, this.itemType);

            // While updates are suspended, the pending list is neither extended nor written.
            if (!this.executor.manager.isUpdateSuspended()) {
                final List<String> list2 = this.getPendingContentIds(this.itemType);
                // 新規に取得できたコンテンツIDをDBに格納する。
                if (list2 != null) {
                    // Only IDs from a RESULT_OK update are appended, so an empty-content page adds
                    // nothing.
                    if (MGContentsManager.UpdateDbResult.RESULT_OK == updateDbResult && null != list) {
                        list2.addAll(list);
                    }
                    if (list2 != null && !list2.isEmpty()) {
                        // DBにcontentIDを格納する
                        this.executor.databaseManager.executeWriteTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
                            public final int execute(final SQLiteDatabase sqLiteDatabase) {
                                // setTransactionSuccessful is called only when insertContentIds
                                // reports success, so a failed insert leaves the transaction
                                // unmarked.
                                if (MGPurchaseContentsManager$UpdateContentsListExecutor$4.this.executor.databaseManager.insertContentIds(sqLiteDatabase, list2)) {
                                    sqLiteDatabase.setTransactionSuccessful();
                                }
                                return 0;
                            }
                        });
                        // The pending list belongs to the executor, so clearing it stops the same
                        // IDs from being queued for insertion again.
                        list2.clear();
                    }
                }
            }
            // A full refresh happens only if some page returned RESULT_OK or b2 is true. b then
            // records whether refreshContentsList returned nonzero, and that gates the cover
            // download below.
            if (this.executor.metadataUpdated || b2) {
                b = (this.executor.manager.refreshContentsList(false, true) != 0);
                this.executor.manager.refreshPurchasedContents();
                final MGContentsManager manager = this.executor.manager;
                String lastUpdate;
                // lastUpdate is read under lastUpdateLock, then saved to the LIST_LASTUP
                // preference outside the lock.
                synchronized (manager.lastUpdateLock) {
                    lastUpdate = manager.lastUpdate;
                }
                manager.preferences.putStringPreference("LIST_LASTUP", lastUpdate);
            }
            else {
                b = false;
            }
            // コンテンツの取得処理を終了。
            this.executor.finishUpdate();
            if (this.onComplete != null) {
                this.onComplete.run();
            }
            // On the last page the notification always passes finished and list-changed as true,
            // whatever b holds.
            this.notifyUpdateFinished(true, true, this.response);
            // 表紙の取得が必要なコンテンツを登録して取得を開始する
            if (b) {
                final MGPurchaseContentsManager purchaseManager = this.executor.manager;
                final List<MGOnlineContentsListItem> locallist = new ArrayList<MGOnlineContentsListItem>();
                // locallist is handed to MGPurchaseContentsManager$5 through
                // runContentsListOperation and then scanned for items that need covers.
                MGPurchaseContentsManager.runContentsListOperation(new MGPurchaseContentsManager$5(purchaseManager, locallist));
                synchronized (purchaseManager.coverLock) {
                    boolean b3 = false;
                    final Iterator<MGOnlineContentsListItem> iterator = locallist.iterator();
                    while (iterator.hasNext()) {
                        final MGOnlineContentsListItem mgOnlineContentsListItem = iterator.next();
                        final Map<String, MGDatabaseManager.TimeStamps> loadTimeStamps = CoverUtils.loadTimeStamps(purchaseManager.timeStampSource);
                        // A cover is queued when the item has none, or when CoverUtils.isStale
                        // reports it out of date against the time stamps loaded from
                        // timeStampSource.
                        if (!MGPurchaseContentsManager.hasCover(mgOnlineContentsListItem.contentId) || CoverUtils.isStale(mgOnlineContentsListItem.contentId, loadTimeStamps)) {
                            // The register is created on first need, sized to the whole candidate
                            // list, and reused if one already exists.
                            if (null == purchaseManager.coverRetrieveRegister) {
                                purchaseManager.coverRetrieveRegister = new MGPurchaseContentsManager.CoverRetreiveRegister(locallist.size());
                            }
                            synchronized (purchaseManager.coverLock) {
                                purchaseManager.coverRetrieveRegister.addItem(mgOnlineContentsListItem);
                                b3 = true;
                            }
                        }
                    }
                    // The complete listener is set and the download posted to coverHandler only
                    // when at least one item was added.
                    if (b3) {
                        purchaseManager.coverRetrieveRegister.setCompleteListener(new MGPurchaseContentsManager$6(purchaseManager));
                        purchaseManager.coverHandler.post(new MGPurchaseContentsManager$7(purchaseManager));
                    }
                }
            }
            this.updateDebugWindow();
            return;
        } else {
            // 全ページの取得が終わっていない場合
            if (!this.executor.manager.isUpdateSuspended()) {
                // Pending IDs build up across intermediate pages until a flushing page writes
                // them.
                final List<String> list2 = this.getPendingContentIds(this.itemType);
                if (list2 != null && MGContentsManager.UpdateDbResult.RESULT_OK == updateDbResult && null != list) {
                    list2.addAll(list);
                }
                // 一定ページごとに取得したcontentIdをDBに追加
                if (this.page % 5 != 1) {
                    b = false;
                }
                if (b) {
                    MGPurchaseContentsManager.UpdateContentsListExecutor.access$12800(this.executor, this.itemType);
                    if (list2 != null && !list2.isEmpty()) {
                        // DBにcontentIDを格納する
                        this.executor.databaseManager.executeWriteTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
                            public final int execute(final SQLiteDatabase sqLiteDatabase) {
                                if (MGPurchaseContentsManager$UpdateContentsListExecutor$4.this.executor.databaseManager.insertContentIds(sqLiteDatabase, list2)) {
                                    sqLiteDatabase.setTransactionSuccessful();
                                }
                                return 0;
                            }
                        });
                        list2.clear();
                    }
                }

                // Both refreshes run through runContentsListOperation under updateLock, so the
                // partial list and the purchased contents are reloaded after every page. The
                // second refresh also calls notifyContentsReloaded.
                MGPurchaseContentsManager
                        .runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                            public final int operate(final List<MGOnlineContentsListItem> items) {
                                synchronized (MGPurchaseContentsManager$UpdateContentsListExecutor$4.this.executor.updateLock) {
                                    MGPurchaseContentsManager$UpdateContentsListExecutor$4.this.executor.manager.refreshContentsList(false, false);
                                    return 0;
                                }
                            }
                        });
                MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                    public final int operate(final List<MGOnlineContentsListItem> items) {
                        synchronized (MGPurchaseContentsManager$UpdateContentsListExecutor$4.this.executor.updateLock) {
                            MGPurchaseContentsManager$UpdateContentsListExecutor$4.this.executor.manager
                                    .refreshPurchasedContents();
                            MGPurchaseContentsManager.notifyContentsReloaded();
                            return 0;
                        }
                    }
                });
            } else {
                // When updates are suspended nothing is stored or refreshed, and b reports no list
                // change.
                b = false;
            }
        }
        // Intermediate pages notify with finished set to false; b is true only on a flushing page
        // while updates are not suspended.
        this.notifyUpdateFinished(false, b, this.response);
    }

    /**
     * アップデートの通知をリスナに送る。
     */
    private void notifyUpdateFinished(final boolean b, final boolean b2, final MGConnectionManager.MGResponse amgResponse) {
        boolean hasPending;
        // 保留中のアップデートがあるか調べる。
        synchronized (this.executor.updateLock) {
            // hasPendingUpdate and access$9700 are called in the same updateLock block, and the
            // outcome is captured for the posted task.
            if (this.executor.hasPendingUpdate()) {
                MGPurchaseContentsManager.UpdateContentsListExecutor.access$9700(this.executor);
                hasPending = true;
            } else {
                hasPending = false;
            }
        }

        // The notification runs later on taskHandler; the argument b is passed twice, once on each
        // side of hasPending.
        this.executor.taskHandler.post(new MGPurchaseContentsManager$UpdateContentsListExecutor$4$6(this, b, hasPending, b, b2, amgResponse));
    }

    /**
     * Returns the executor's own pending list for the two ID-collecting types, so callers change
     * shared state. Any other type returns null, which skips the database write.
     */
    private List<String> getPendingContentIds(final MGContentsManager.ContentsItemType type) {
        switch (type) {
            case TYPE_USER_DEPENDED:
                return this.executor.userDependedIds;
            case TYPE_KEEP_METADATA:
                return this.executor.keepMetadataIds;
            default:
                return null;
        }
    }

    /**
     * Clears the debug window's user-depended fetching flag for that type, and the keep-metadata
     * flag for every other type.
     */
    private void updateDebugWindow() {
        if (this.itemType == MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED) {
            DebugWindow.setUserDependedFetching(false);
        } else {
            DebugWindow.setKeepMetaFetching(false);
        }
    }
}
