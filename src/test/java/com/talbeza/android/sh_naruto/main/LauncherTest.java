package com.talbeza.android.sh_naruto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.news.RSSItemCache;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1 and 2, up to MainActivity: the application builds its managers on SDK 35 by itself, and a
 * VIEW on the app's scheme goes through the launcher (StartJobTest launches with a link).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void applicationBuildsItsManagersWithoutTheLauncher() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getContentsManager());
        assertNotNull(app.getNetworkConnection());
        assertNotNull(app.getCoinManager());
        assertNotNull(app.getDownloadManager());
        assertTrue(app.getAccountManager().countObservers() > 0);
        assertNotNull(PublisPreferenceManager.getInstance());
        assertTrue(RSSItemCache.reloadItems().isEmpty());
    }

    @Test
    public void externalLinkIsForwardedToTheLauncherWithAFreshParameter() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com-example-app01://open?uri=com-access-news%3A%2F%2Flist"));
        Robolectric.buildActivity(OutSideToMainActivityTranslatorActivity.class, view).setup();
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ToMainActivityAndOtherTranslatorActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(forwarded.getDataString().startsWith("com-example-app01://open?uri=com-access-news%3A%2F%2Flist&dummy="));
    }
}
