/*
 * Sends a viewer/link analytics event for a tapped link. It looks up the online item for the
 * activity's content id and sends its id and name with the link type given at construction.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.util.Log;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class SendLinkEventRunnable implements Runnable
{
    final MgvGLSurfaceView.GLHandler handler;
    final String linkType;
    
    SendLinkEventRunnable(MgvGLSurfaceView.GLHandler h, String linkType) {
        this.handler = h;
        this.linkType = linkType;
    }
    
    public void run() {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(handler.surfaceView.activity.contentId);
        // When no online item matches, nothing is sent and only an error is logged.
        if (item == null) {
            // The log shows handler.contentId, not the activity's contentId that the lookup used.
            Log.e("PUBLIS", "MgvGLSurfaceView::GLHandler#sendLinkEvent MGOnlineContentsListItem is null. contentId = " + handler.contentId);
            return;
        }
        AnalyticsConfig.getAnalyticsAction().sendEvent("viewer", "link", item.contentId, item.getName(), this.linkType, null);
    }
}
