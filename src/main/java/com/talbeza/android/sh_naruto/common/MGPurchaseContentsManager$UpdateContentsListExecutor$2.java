/*
 * Fetches the content list on a background thread and hands the response to the executor on the
 * main thread. doInBackground sends a request with a fresh request id, replaces a null response
 * with an empty one, and updates the retry count for usable responses. onPostExecute releases the
 * sync lock before anything else. A usable response (code 0 or 11) goes through prepare, full-sync
 * decision and processContentsResponse. Any other code is reported as a network failure. The
 * cancellation paths report -7 and RESULT_OK_NOUPDATE.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.connect.ConnectV1Contents;
import com.talbeza.android.sh_naruto.debug_window.DebugWindow;

import java.util.UUID;

class MGPurchaseContentsManager$UpdateContentsListExecutor$2 extends AsyncTask<Object, Void, MGConnectionManager.MGResponse> {
    final MGPurchaseContentsManager.UpdateContentsListExecutor this$1;
    final String val$cacheKey;
    final boolean val$isFirstTime;
    final Runnable val$onPostProcessingFinished;

    MGPurchaseContentsManager$UpdateContentsListExecutor$2(final MGPurchaseContentsManager.UpdateContentsListExecutor this$1, final String val$cacheKey, final boolean val$isFirstTime, final Runnable val$onPostProcessingFinished) {
        this.this$1 = this$1;
        this.val$cacheKey = val$cacheKey;
        this.val$isFirstTime = val$isFirstTime;
        this.val$onPostProcessingFinished = val$onPostProcessingFinished;
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(final MGConnectionManager.MGResponse mgResponse) {
        // Released first so the lock is freed on every outcome, including when syncFinished
        // suppresses all reporting.
        MGPurchaseContentsManager.UpdateContentsListExecutor.releaseSyncLock(this.this$1);
        if (!this.this$1.syncFinished) {
            // Reports cancellation exactly as onCancelled does.
            if (this.isCancelled()) {
                this.this$1.notifyResult(-7, this.this$1.listener, null);
                this.this$1.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
                DebugWindow.setKeepMetaFetching(false);
                return;
            }
            final int errorStringToCode = MGConnectionManager.errorStringToCode(mgResponse.errorCode);
            Label_0199: {
                // Only codes 0 and 11 continue to processing; every other code jumps to the error
                // handling below.
                if (errorStringToCode != 0 && 11 != errorStringToCode) {
                    break Label_0199;
                }
                // For example, code 11 processes the response under the key "empty_v1_json"
                // instead of the response's own cacheKey.
                final String s = (errorStringToCode == 0) ? mgResponse.cacheKey : "empty_v1_json";
                // Both counts are read before prepareContentsSync runs, so processContentsResponse
                // receives the values from before preparation.
                final int retryCount = this.this$1.getRetryCount();
                final int pageCount = this.this$1.getPageCount();
                MGPurchaseContentsManager.UpdateContentsListExecutor.prepareContentsSync(this.this$1);
                // The full-sync decision is computed once and passed to both applyFullSync and
                // processContentsResponse, so the two agree.
                final boolean fullSync = MGPurchaseContentsManager.UpdateContentsListExecutor.needsFullSync(this.this$1);
                MGPurchaseContentsManager.UpdateContentsListExecutor.applyFullSync(this.this$1, fullSync);
                MGPurchaseContentsManager.UpdateContentsListExecutor.processContentsResponse(this.this$1, s, mgResponse, this.val$isFirstTime, fullSync, retryCount, pageCount, MGContentsManager.ContentsItemType.TYPE_KEEP_METADATA, this.val$onPostProcessingFinished);
                return;
            }
            // Error path: handleErrorResponse runs before the RESULT_NG_WITH_NETWORK result is
            // sent, and the keep-metadata flag is then cleared.
            MGPurchaseContentsManager.UpdateContentsListExecutor.handleErrorResponse(this.this$1, errorStringToCode, mgResponse);
            this.this$1.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK, mgResponse);
            DebugWindow.setKeepMetaFetching(false);
        }
    }

    @Override // android.os.AsyncTask
    public void onCancelled() {
        MGPurchaseContentsManager.UpdateContentsListExecutor.releaseSyncLock(this.this$1);
        this.this$1.notifyResult(-7, this.this$1.listener, null);
        this.this$1.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
        DebugWindow.setKeepMetaFetching(false);
    }

    protected MGConnectionManager.MGResponse doInBackground(final Object... array) {
        // Priority 1 is Thread.MIN_PRIORITY, the lowest priority, for the network fetch.
        Thread.currentThread().setPriority(1);
        // Each request gets its own id from the shared prefix plus a random UUID.
        final String requestId = MGPurchaseContentsManager.requestIdPrefix + UUID.randomUUID().toString();
        MGConnectionManager.MGResponse contentsJson = ConnectV1Contents.requestContentsDefault(this.this$1.purchaseContentsManager.context, this.this$1.connectInfo, "SHXM04A", this.val$cacheKey, SLIM_CONFIG.epubFormats, SLIM_CONFIG.metadataTagGroup, SLIM_CONFIG.clientParams, null, this.this$1.fileManager, requestId);
        // A null result becomes an empty response with a null errorCode, so the code below and
        // onPostExecute never handle a null response.
        if (contentsJson == null) {
            contentsJson = new MGConnectionManager.MGResponse();
            contentsJson.errorCode = null;
        }
        final int errorStringToCode = MGConnectionManager.errorStringToCode(contentsJson.errorCode);
        // The retry count is set on this background thread and read in onPostExecute. For example,
        // code 0 with totalPages 5 sets it to 5, while code 11 with a current count of 2 sets it
        // to 3.
        if (errorStringToCode == 0 || 11 == errorStringToCode) {
            final MGPurchaseContentsManager.UpdateContentsListExecutor this$1 = this.this$1;
            int n;
            if (errorStringToCode == 0) {
                n = contentsJson.totalPages;
            }
            else {
                n = 1 + this.this$1.getRetryCount();
            }
            this$1.setRetryCount(n);
        }
        return contentsJson;
    }
}
