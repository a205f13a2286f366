package com.talbeza.android.sh_naruto.sync.contents.contentsinfo;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;

/**
 * Chains a push to a pull. A successful push starts sync with the same listener. A failed push is
 * reported as a network error, and no pull runs.
 */
public class ContentsInfoSync$4 implements ContentsInfoSync.ConnectPushResultListener {

    final ContentsInfoSync sync; // = com.talbeza.android.sh_naruto.sync.contents.contentsinfo.ContentsInfoSync.this
    final SyncTargetContents.SyncListener listener;

    public ContentsInfoSync$4(ContentsInfoSync contentsinfosync, SyncTargetContents.SyncListener syncListener)
    {
        sync = contentsinfosync;
        listener = syncListener;
    }

    @Override
    public final void onPushResult(boolean flag, MGConnectionManager.MGResponse mgresponse)
    {
        if (flag)
        {
            sync.sync(listener);
            return;
        } else
        {
            listener.onResult(SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, mgresponse);
            return;
        }
    }
}
