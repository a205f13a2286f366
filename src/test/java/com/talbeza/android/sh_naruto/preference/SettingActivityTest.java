package com.talbeza.android.sh_naruto.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The settings menu, built from res/xml/preference.xml: its download-target item opens the storage screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class SettingActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.shared();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theDownloadTargetItemOpensTheStorageScreen() {
        ScreenTestSupport.prepareStorage();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = findList(activity.getWindow().getDecorView());
        assertNotNull(list);
        String wanted = activity.getString(R.string.setting_item_download_target);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount() && position < 0; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.pref_title);
            if (title != null && wanted.contentEquals(title.getText())) {
                position = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SettingDownloadTargetActivity.class.getName(), started.getComponent().getClassName());
    }
}
