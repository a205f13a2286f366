package com.talbeza.android.sh_naruto.viewer.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Five video ad in the download dialog of the next volume: it is due at most once per
 * JST day. Once the day's showing is saved, the next check that day finds it not due; a date
 * saved on an earlier day makes it due again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class MGFiveAdsTest {

    @Test
    public void adIsDueOncePerDay() {
        PBApplication app = JobTestSupport.app();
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
