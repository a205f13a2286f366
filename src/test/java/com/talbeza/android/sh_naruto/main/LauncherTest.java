package com.talbeza.android.sh_naruto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Up to MainActivity: a VIEW on the app's scheme goes through the launcher (StartJobTest
 * launches with a link; the job tests use the managers that the application builds without it).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void externalLinkIsForwardedToTheLauncherWithAFreshParameter() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com-example-app01://open?uri=com-access-news%3A%2F%2Flist"));
        Robolectric.buildActivity(OutSideToMainActivityTranslatorActivity.class, view).setup();
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ToMainActivityAndOtherTranslatorActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(forwarded.getDataString().startsWith("com-example-app01://open?uri=com-access-news%3A%2F%2Flist&dummy="));
    }
}
