/*
 * Wraps the system NotificationManager, fetched once in the constructor, and builds channels from
 * NotificationConfig.CHANNELS, resolving the id and name strings from resources.
 */
package com.talbeza.android.sh_naruto.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerWrapper {

    private final NotificationManager mNM;

    public NotificationManagerWrapper(Context context) {
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns true unconditionally, as postNotification does too; the value reports no outcome.
     */
    public final boolean cancelNotification(int id) {
        mNM.cancel(id);
        return true;
    }

    public final boolean postNotification(int id, Notification notification) {
        mNM.notify(id, notification);
        return true;
    }

    public final NotificationChannel getChannel(String id) {
        return mNM.getNotificationChannel(id);
    }

    public final void createChannel(Context context, int channelId) {
        // channelId must be a key of CHANNELS; for any other resource id info is null and the name
        // lookup below throws a NullPointerException.
        NotificationConfig.NotificationInfo info = NotificationConfig.CHANNELS.get(channelId);
        String id = context.getString(channelId);
        String name = context.getString(info.nameResId);
        NotificationChannel channel = new NotificationChannel(id, name, info.importance);
        mNM.createNotificationChannel(channel);
    }
}
