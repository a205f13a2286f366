/*
 * Holds a fixed table, built once in a static block, that maps channel-id string resource ids to a
 * channel-name resource id and an importance; NotificationManagerWrapper.createChannel looks
 * channels up in it by that resource id.
 */
package com.talbeza.android.sh_naruto.notification;

import android.app.NotificationManager;

import com.talbeza.android.sh_naruto.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知系の設定クラス
 */
public class NotificationConfig {
    public static final Map<Integer, NotificationInfo> CHANNELS;

    public static class NotificationInfo {
        public final int nameResId;
        public final int importance;

        NotificationInfo(int nameResId, int importance) {
            this.nameResId = nameResId;
            this.importance = importance;
        }

    }

    static {
        CHANNELS = new HashMap<>();
        CHANNELS.put(R.string.notification_channel_id_default, new NotificationInfo(R.string.notification_channel_name_default, NotificationManager.IMPORTANCE_DEFAULT));
        CHANNELS.put(R.string.notification_channel_id_new, new NotificationInfo(R.string.notification_channel_name_new, NotificationManager.IMPORTANCE_DEFAULT));
        // The download channel uses IMPORTANCE_LOW, which shows notifications without sound.
        CHANNELS.put(R.string.notification_channel_id_download, new NotificationInfo(R.string.notification_channel_name_download, NotificationManager.IMPORTANCE_LOW));
    }


}
