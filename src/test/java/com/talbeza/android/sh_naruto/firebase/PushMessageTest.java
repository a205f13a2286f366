/*
 * Simulates Firebase messages by building a RemoteMessage from a Bundle and passing it to a
 * PublusFirebaseMessagingService created by Robolectric. It then reads what the
 * NotificationManager holds under a given ID. Two ints in the "FCM_PROCESS" preferences decide
 * whether a message posts: one general setting and one for sequels. The collapse key selects the
 * notification ID: "other_no1_notification" posts under gcm_collaplse_key_type2 and
 * "contents_notification" under gcm_collaplse_key_type4. With the sequel setting on, a contents
 * message posted only once a sequel_id was present.
 */
package com.talbeza.android.sh_naruto.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.talbeza.android.sh_naruto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * A push message that the user's setting allows posts a notification whose tap opens the
 * app (the launcher with the message's URL); other messages post nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores each setting as 1 or 0. commit() writes synchronously, so the values are in place
     * before the next message is handled.
     */
    private void allow(boolean general, boolean sequel) {
        app.getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.setting_key_gcm), general ? 1 : 0)
                .putInt(app.getString(R.string.setting_key_gcm_sequel), sequel ? 1 : 0)
                .commit();
    }

    /**
     * Each call sets up a new service and sends one message with a fixed text, title and url.
     * sequel_id is added only when it is non-null, so the missing-key case can be tested.
     */
    private void receive(String collapseKey, String sequelId) {
        Bundle bundle = new Bundle();
        bundle.putString("collapse_key", collapseKey);
        bundle.putString("message", "Volume 3 is out");
        bundle.putString("title", "New release");
        bundle.putString("url", "com-access-store://works?id=W1");
        if (sequelId != null) {
            bundle.putString("sequel_id", sequelId);
        }
        PublusFirebaseMessagingService service = Robolectric.setupService(PublusFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(bundle));
        // Runs the tasks posted to the main looper, so any notification they post exists before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when nothing has been posted under that ID.
     */
    private Notification posted(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void allowedMessagePostsANotificationThatOpensTheLink() {
        allow(true, false);
        receive("other_no1_notification", null);
        Notification notification = posted(R.id.gcm_collaplse_key_type2);
        assertNotNull(notification);
        // The tap action is a PendingIntent; its shadow exposes the Intent inside it.
        ShadowPendingIntent pending = shadowOf(notification.contentIntent);
        Intent intent = pending.getSavedIntent();
        assertEquals("com.talbeza.android.sh_naruto.main.ToMainActivityAndOtherTranslatorActivity",
                intent.getComponent().getClassName());
        // The message's url becomes the data URI of the launcher intent.
        assertEquals("com-access-store://works?id=W1", intent.getDataString());
    }

    @Test
    public void settingOffOrMissingSequelIdPostsNothing() {
        // General messages off, sequel messages on.
        allow(false, true);
        receive("other_no1_notification", null);
        // With the general setting off, the other_no1 message posts nothing.
        assertNull(posted(R.id.gcm_collaplse_key_type2));
        receive("contents_notification", null);
        // The sequel setting is on, but without a sequel_id the contents message still posts
        // nothing.
        assertNull(posted(R.id.gcm_collaplse_key_type4));
        receive("contents_notification", "S1");
        assertNotNull(posted(R.id.gcm_collaplse_key_type4));
    }
}
