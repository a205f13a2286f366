package com.talbeza.android.sh_naruto.sync.contents.contentsinfo;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;

/**
 * Clears retryCount before forwarding each result. This way the next sync starts with a full set
 * of re-authentication retries instead of inheriting earlier failures.
 */
public class ContentsInfoSync$1 implements SyncTargetContents.SyncListener {

    final ContentsInfoSync sync; // = com.talbeza.android.sh_naruto.sync.contents.contentsinfo.ContentsInfoSync.this
    final SyncTargetContents.SyncListener listener;

    public ContentsInfoSync$1(ContentsInfoSync contentsinfosync, SyncTargetContents.SyncListener syncListener)
    {
        sync = contentsinfosync;
        listener = syncListener;
    }

    @Override
    public final void onResult(SyncTargetContents.SyncListener.Result result, MGConnectionManager.MGResponse mgresponse)
    {
        sync.retryCount = 0;
        listener.onResult(result, mgresponse);
    }
}
