/*
 * Runs the job queued by PublusFirebaseMessagingService and turns its extras into a posted
 * notification. The url becomes the tap intent. The collapse key selects both the notification id
 * and the channel, and the title, message and image URLs go to
 * NotificationUtils.buildPictureNotification.
 */
package com.talbeza.android.sh_naruto.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_naruto.util.NotificationUtils;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.SimpleJobService;

public class PublusJobService extends SimpleJobService {
    @Override
    public final int onRunJob(final JobParameters myJob) {
        // A job without extras is reported for retry, and no notification is posted.
        if(myJob.getExtras() == null) {
            return JobService.RESULT_FAIL_RETRY;
        }else {
            Context context = this.getApplicationContext();
            Bundle notificationInfo = myJob.getExtras();
            final String message = notificationInfo.getString("message");
            final String title = notificationInfo.getString("title");
            final String url = notificationInfo.getString("url");
            String largeIconUrl = notificationInfo.getString("large_icon_url");
            String pictureUrl = notificationInfo.getString("picture_url");
            String collapseKey = notificationInfo.getString("collapse_key");

            Intent mainIntent = ExtensionSchemeUtils.createMainIntent(context, url);
            NotificationManagerWrapper notificationManagerWrapper = new NotificationManagerWrapper(context);
            // Unboxing needs collapseKey to be one of the notificationIds keys; onMessageReceived
            // only schedules jobs with such a key, and any other key would throw here.
            int id = PublusFirebaseMessagingService.notificationIds.get(collapseKey);
            // new_pub_notification と contents_notification は専用のチャンネルIDで、
            // それ以外はデフォルトのチャンネルIDで処理する
            int channelIdSet = R.string.notification_channel_id_default;
            if (collapseKey.equals("new_pub_notification")
                    || collapseKey.equals("contents_notification")) {
                channelIdSet = R.string.notification_channel_id_new;
            }

            NotificationUtils.buildPictureNotification(
                    context, mainIntent, notificationManagerWrapper,
                    id,  channelIdSet, title, message, largeIconUrl,
                    pictureUrl
            );
        }
        // Reached only after the notification has been built; no failure from the build step is
        // reported back to the dispatcher.
        return JobService.RESULT_SUCCESS;
    }
}
