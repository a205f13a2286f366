package com.talbeza.android.sh_naruto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
 * Job 1 and 2, up to MainActivity: the application builds its managers on SDK 35 by itself, the
 * launcher hands the link on to MainActivity, and a VIEW on the app's scheme goes through the
 * launcher.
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
    public void launcherHandsTheLinkToMainActivity() {
        Intent launch = ExtensionSchemeUtils.createMainIntent(RuntimeEnvironment.getApplication(), "com-access-news://list");
        ToMainActivityAndOtherTranslatorActivity launcher =
                Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, launch).setup().get();
        assertTrue(launcher.isFinishing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.talbeza.android.sh_naruto.main.MainActivity", started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        assertEquals("com-access-news://list", app.getRequestUriToMainAndClear());
        assertNull(app.getRequestUriToMainAndClear());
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
