/*
 * Wraps a SyncListener so that each result first clears the owning ContentsInfoSync's retryCount
 * and is then forwarded unchanged to the wrapped listener.
 */
package com.talbeza.android.sh_naruto.sync.contents.contentsinfo;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;

public class ContentsInfoSync$2 implements SyncTargetContents.SyncListener {

    final ContentsInfoSync sync; // = com.talbeza.android.sh_naruto.sync.contents.contentsinfo.ContentsInfoSync.this
    final SyncTargetContents.SyncListener listener;

    public ContentsInfoSync$2(ContentsInfoSync contentsinfosync, SyncTargetContents.SyncListener syncListener)
    {
        sync = contentsinfosync;
        listener = syncListener;
    }

    @Override
    public final void onResult(SyncTargetContents.SyncListener.Result result, MGConnectionManager.MGResponse mgresponse)
    {
        // Clearing first gives the next sync a fresh re-authentication budget, which push and pull
        // share.
        sync.retryCount = 0;
        listener.onResult(result, mgresponse);
    }
}
