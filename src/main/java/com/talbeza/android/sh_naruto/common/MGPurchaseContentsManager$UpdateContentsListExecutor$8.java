/*
 * Background task that downloads the user's owned-content list, builds the user-depended item map,
 * and then passes control to the executor's next step. doInBackground calls fetchUserDependedList
 * at minimum thread priority. That method clears userDependedItems, then fetches and parses the
 * JSON and keeps items tied to the app that own contents. It adds owned children missing from the
 * map, copying the parent's purchase data, and stores the result under userDependedItemsLock.
 * onPostExecute checks the stop flag, cancellation and the error code, and on success calls
 * requestNextStep(true).
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.connect.UserContentsListConnect;
import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools;
import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools.UserContentsDependedListParser;
import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem;
import com.talbeza.android.sh_naruto.debug_window.DebugWindow;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

class MGPurchaseContentsManager$UpdateContentsListExecutor$8 extends AsyncTask<Object,Object,Object>
{
    final com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    MGPurchaseContentsManager$UpdateContentsListExecutor$8(final com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager.UpdateContentsListExecutor updateContentsListExecutor) {
        super();
        this.executor = updateContentsListExecutor;
    }

    // thread : other
    @Override
    protected Object doInBackground(final Object... list) {
        return this.fetchUserDependedList();
    }

    // thread : main
    @Override
    protected void onPostExecute(final Object o) {
        final MGConnectionManager.MGResponse mgConnectionTaskResponse = (MGConnectionManager.MGResponse)o;

        // access$10300 is called before any check, both here and in onCancelled, so it runs
        // whatever the outcome.
        MGPurchaseContentsManager.UpdateContentsListExecutor.access$10300(this.executor);
        // A stopped executor gets no further notifications, and the debug flag is left as it is.
        if (this.executor.stopped) {
            return;
        }
        if (this.isCancelled()) {
            this.executor.notifyConnectionResult(-7, this.executor.connectionListener, null);
            this.executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
            DebugWindow.setUserDependedFetching(false);
            return;
        }
        // A nonzero code is a failure: it is passed with the response to access$12500 and reported
        // as a plain NG sync result.
        final int errorStringToCode = MGConnectionManager.errorStringToCode(mgConnectionTaskResponse.errorCode);
        if (errorStringToCode != 0) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:startGetUserDependedContentsIdList onPostExecute() Bad response: " + errorStringToCode);
            MGPurchaseContentsManager.UpdateContentsListExecutor.access$12500(this.executor, errorStringToCode, mgConnectionTaskResponse);
            this.executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG, null);
            DebugWindow.setUserDependedFetching(false);
            return;
        }
        this.executor.taskHandler.requestNextStep(true);
    }

    //
    // thread : other
    //
    private com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse
    fetchUserDependedList(){
        com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse
        mgResponse = null;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // The map is emptied before the request, so a failed fetch leaves it empty instead of
        // holding the previous list.
        synchronized(executor.userDependedItemsLock){
            executor.userDependedItems.clear();
        }

        mgResponse = new MGConnectionManager.MGResponse();

        final MGConnectionManager.MGResponse response = mgResponse;
        // The listener copies the body and error code into response, and this method reads them as
        // soon as fetchUserContents returns, so it relies on the listener having been called by
        // then.
        new UserContentsListConnect(
            executor.appContext,
            executor.databaseManager,
            executor.manager.getAuthInfo()
        )
        .fetchUserContents(
            new MGTaskManager.GetUserDependedDataConnectionListener() {
                @Override
                public final void onUserDataAcquired(final int n, final byte[] body, final String errorCode) {
                    response.body = body;
                    response.errorCode = errorCode;
                }
            }
        );

        int errorStringToCode = MGConnectionManager.errorStringToCode(mgResponse.errorCode);
        if(errorStringToCode != 0) {
            return mgResponse;
        }

        LinkedHashMap<String, UserContentsDependedItem> map = new LinkedHashMap<String, UserContentsDependedItem>();
        try {
            UserContentsDependedListParser parser =
                UserContentsJsonTools
                .parseUserContentsList(mgResponse.body);
            while (parser.hasNext()) {
                UserContentsDependedItem item = parser.next();
                // A null item stops parsing and returns a fresh MGResponse; the items collected so
                // far are never stored.
                if (item == null) {
                    return new MGConnectionManager.MGResponse();
                }

                // Only items that are associated with the app and own at least one content are
                // kept, in parser order because the map is a LinkedHashMap.
                if(   item.associatedWithApp   &&   (! item.ownedContents.isEmpty())  ) {
                    map.put(item.contentId, item);
                }
            }
            parser.position = 0;
        }
        catch (JsonSyntaxException e) {
            e.printStackTrace();
            return new MGConnectionManager.MGResponse();
        }
        catch (JsonIOException e) {
            e.printStackTrace();
            return new MGConnectionManager.MGResponse();
        }
        catch (IOException e) {
            e.printStackTrace();
            return new MGConnectionManager.MGResponse();
        }

        // 所有コンテンツのうちまだ一覧にないものを、親の情報を引き継いで追加する
        ArrayList<String> clone = new ArrayList<String>();
        // The keys are copied first because children are added to map inside the loop, and
        // iterating keySet directly would throw ConcurrentModificationException.
        clone.addAll(map.keySet());
        for(String key : clone){
            UserContentsDependedItem item = map.get(key);
            // Only purchased parents (those with a non-null contentPurchasedDate) pass data on to
            // their children, and a child already in the map keeps its own entry. Example: if
            // parent A owns B and C and B is already listed, only C is added, with A's values, an
            // empty owned list, and key A passed along.
            if(item != null && item.contentPurchasedDate != null){
                for(String child : item.ownedContents){
                    if(! map.containsKey(child)){
                        UserContentsDependedItem newItem = new UserContentsDependedItem(child,
                                item.shared,
                                item.available,
                                item.contentPrice,
                                item.currencyType,
                                item.coinPrice,
                                item.rewardCoinOfReading,
                                item.priceInCoinForPpv,
                                item.contentPurchasedDate,
                                item.associatedWithApp,
                                new ArrayList<String>(0),
                                key,
                                item.purchaseInExternalStore,
                                null,
                                null,
                                false,
                                false);
                        map.put(child, newItem);
                    }
                }
            }
        }
        synchronized(executor.userDependedItemsLock){
            // The finished map is published under the lock in a single putAll.
            executor.userDependedItems.putAll(map);
        }

        return mgResponse;
    }


    @Override
    public void onCancelled() {
        MGPurchaseContentsManager.UpdateContentsListExecutor.access$10300(this.executor);
        this.executor.notifyConnectionResult(-7, this.executor.connectionListener, null);
        this.executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
        DebugWindow.setUserDependedFetching(false);
    }
}
