/*
 * Fetches the v1 contents list for one sequel id, always authenticating first. The request itself
 * runs inside SequelAuthListener.onAuthResult. Response codes are handled as in the content-id
 * fetch. Codes -24, -17, 0 and 3 are reported with the cache key. Code -5 bumps the owner's
 * retryCount and queues a new authentication with a fresh listener carrying the same arguments.
 * Other codes are reported as -1 with "L08". A failed authentication reports its own code and
 * message. retryCount lives on the owner, so the limit spans the whole chain of listeners. It is
 * reset on every reported outcome except exhaustion.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;

/**
 * Fields are package-private so SequelAuthListener can read and update them.
 */
public class ContentsListBySequelId {
    Context context;
    MGAccountManager accountManager;
    MGFileManager fileManager;
    /**
     * Starts at 0 by default and is shared by every listener created for this instance.
     */
    volatile int retryCount;

    public ContentsListBySequelId(Context context, MGAccountManager accountManager, MGFileManager fileManager) {
        this.context = context;
        this.accountManager = accountManager;
        this.fileManager = fileManager;
    }

    /**
     * Authenticates, then requests the contents list of the sequel series sequelId into cacheKey
     * and reports to listener from the auth callback's thread.
     */
    public final void fetchContentsList(String sequelId, MGTaskManager.GetContentsListJsonListener listener, String cacheKey) {
        accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(),
                new SequelAuthListener(this, sequelId, listener, cacheKey));
    }

    /**
     * Carries the request arguments so each re-authentication can create an equal listener and
     * repeat the same request.
     */
    static class SequelAuthListener implements MGAccountManager.AccountManagerAuthListener {
        final ContentsListBySequelId owner;
        final String sequelId;
        final MGTaskManager.GetContentsListJsonListener listener;
        final String cacheKey;

        private SequelAuthListener(ContentsListBySequelId owner, String sequelId, MGTaskManager.GetContentsListJsonListener listener, String cacheKey) {
            this.owner = owner;
            this.sequelId = sequelId;
            this.listener = listener;
            this.cacheKey = cacheKey;
        }

        public final boolean onAuthError(int errorCode, String errorMessage) {
            // Always returns false and takes no action on the error itself.
            return false;
        }

        public final void onAuthResult(boolean result, int errorCode, String errorMessage) {
            if (result) {
                // Passes the sequel id with no content ids or tags, so the URL carries sequel_id
                // instead of CID.
                MGConnectionManager.MGResponse response = ConnectV1Contents.requestContents(this.owner.context, null, "YOUR_APP_ID", this.sequelId, MGConnectionManager.contentsV1BasePath, SLIM_CONFIG.epubFormats, null, null, null, this.owner.fileManager, this.cacheKey);
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                    response.errorCode = "L08";
                }
                int errorStringToCode = MGConnectionManager.errorStringToCode(response.errorCode);
                switch (errorStringToCode) {
                    case -24:
                    case -17:
                    case 0:
                    case 3:
                        this.owner.retryCount = 0;
                        if (this.listener != null) {
                            this.listener.onContentsListJsonAcquired(errorStringToCode, response.cacheKey, response.errorCode);
                            return;
                        }
                        return;
                    case -5:
                        // Same limit as the content-id fetch: four retries (0→4), then a fifth -5
                        // reports -5 with "L06" and leaves the count at 4.
                        if (this.owner.retryCount > 3) {
                            if (this.listener != null) {
                                this.listener.onContentsListJsonAcquired(-5, null, "L06");
                                return;
                            }
                            return;
                        }
                        // re-authenticate and retry the request
                        this.owner.retryCount = this.owner.retryCount + 1;
                        this.owner.accountManager.enqueueAuth(this.owner.accountManager.getAccount(), this.owner.accountManager.getPassword(), new SequelAuthListener(this.owner, this.sequelId, this.listener, this.cacheKey));
                        return;
                    default:
                        this.owner.retryCount = 0;
                        if (this.listener != null) {
                            this.listener.onContentsListJsonAcquired(-1, null, "L08");
                            return;
                        }
                        return;
                }
            } else {
                // An authentication failure reports the auth result's code and message, not a
                // contents error code.
                this.owner.retryCount = 0;
                if (this.listener != null) {
                    this.listener.onContentsListJsonAcquired(errorCode, null, errorMessage);
                }
            }
        }
    }
}
