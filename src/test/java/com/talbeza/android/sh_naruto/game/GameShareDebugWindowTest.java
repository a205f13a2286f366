package com.talbeza.android.sh_naruto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.DefaultWebActivity;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.debug_window.DebugWindow;
import com.talbeza.android.sh_naruto.debug_window.DebugWindowServise;
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;
import com.talbeza.android.sh_naruto.external_app.SelectExternalAppActivity;
import com.talbeza.android.sh_naruto.util.DebugUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * On the minigame page (opened as the store's minigame button opens it) a game
 * link opens the game screen, and an app link of an app that is missing opens its store page; the
 * external-app picker shares to the Twitter client the user picks; in a debug build the debug
 * window comes up from its service and the volume-up key toggles it.
 * One test: the app's start-up syncs of one test would run on into the next one's application.
 */
@RunWith(RobolectricTestRunner.class)
public class GameShareDebugWindowTest {

    @Test
    public void gameShareAndDebugWindow() throws Exception {
        StubServer.shared();
        PBApplication app = JobTestSupport.app();

        Bundle extra = new Bundle();
        extra.putBoolean("withoutHeader", true);
        extra.putBoolean("useExtInterface", true);
        // What BrowserStarter.startDefaultBrowser starts for the store top's minigame button.
        Intent toWeb = new Intent(app, DefaultWebActivity.class).setData(Uri.parse(app.getString(R.string.minigame_url)))
                .putExtra("extra", extra);
        DefaultWebActivity page = Robolectric.buildActivity(DefaultWebActivity.class, toWeb).setup().get();
        WebView webView = page.findViewById(R.id.webview_with_footer_webview);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "com-access-game://0"));
        Intent toGame = shadowOf(page).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), toGame.getComponent().getClassName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, toGame).setup().get();
        assertFalse(game.isFinishing());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "com-access-launch-app://open?android_package=com.example.missing");
        assertEquals("market://details?id=com.example.missing", shadowOf(page).getNextStartedActivity().getDataString());

        // A Twitter client is installed; the picker lists it and shares the hash tag to it.
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, send);
        assertTrue(ExternalAppUtils.showExternalAppSelector(page, "twitter"));
        Intent toPicker = shadowOf(page).getNextStartedActivity();
        SelectExternalAppActivity picker = Robolectric.buildActivity(SelectExternalAppActivity.class, toPicker).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView apps = dialog.findViewById(R.id.app_list_view);
        assertEquals(1, apps.getCount());
        shadowOf(apps).performItemClick(0);
        Intent shared = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(twitter, shared.getComponent());
        assertEquals(app.getString(R.string.detail_twitter_hash_comment), shared.getStringExtra(Intent.EXTRA_TEXT));
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());

        // A debug build: the application builds the window, MainActivity starts its service.
        DebugWindow.initialize(app, app.getContentsManager(), app.getNetworkConnection(), app.getSyncManager(), app.getAccountManager());
        DebugUtils.setEnabled(true);
        Robolectric.buildService(DebugWindowServise.class, new Intent(app, DebugWindowServise.class)).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View window = windows.getViews().get(windows.getViews().size() - 1);
        assertTrue(DebugWindow.getInstance().shown);
        assertEquals("ログイン状態:No", ((TextView) window.findViewById(R.id.debug_window_signin_state)).getText().toString());
        // Keys are taken 300 ms after the screen resumes.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(DebugWindow.getInstance().shown);
        assertFalse(windows.getViews().contains(window));
    }
}
