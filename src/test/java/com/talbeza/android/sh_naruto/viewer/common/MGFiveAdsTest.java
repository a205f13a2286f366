package com.talbeza.android.sh_naruto.viewer.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 3, the Five video ad in the download dialog of the next volume: it is due at most once per
 * JST day. Once the day's showing is saved, the next check that day finds it not due; a date
 * saved on an earlier day makes it due again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class MGFiveAdsTest {

    @Test
    public void adIsDueOncePerDay() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getFileManager().updateStorage(false);
        MGDatabaseManager db = app.getDatabaseManager();

        MGFiveAds.updateShowFlag(db, null);
        assertTrue(MGFiveAds.consumeShowFlag());
        MGFiveAds.saveShowDate(db);

        MGFiveAds.updateShowFlag(db, null);
        assertFalse(MGFiveAds.consumeShowFlag());

        db.putStringPreference("DATE_SHOW_FIVE", "2000-01-01");
        MGFiveAds.updateShowFlag(db, null);
        assertTrue(MGFiveAds.consumeShowFlag());
    }
}
