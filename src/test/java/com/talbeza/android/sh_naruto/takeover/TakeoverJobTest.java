package com.talbeza.android.sh_naruto.takeover;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.main.ToMainActivityAndOtherTranslatorActivity;
import com.talbeza.android.sh_naruto.mypage.MyPageActivity;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;
import com.talbeza.android.sh_naruto.store.ContentsDetailViewActivity;
import com.talbeza.android.sh_naruto.util.StringUtils;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * Takeover: a phone that holds a Google account shows its takeover code, saved on that account's Drive (the
 * stand-in server's); a wrong code, without the accounts permission, does not exist. A second phone (the next test,
 * fresh app data, another device id) picks the first phone's code from the restore screen's list of the account's
 * codes and gets its coins, and its purchases by its next start from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TakeoverJobTest {
    private static StubServer server;
    /** The first phone's device id (the second phone's test runs after the first's, by name). */
    private static String firstPhone;

    /** The second phone: its own device id (ANDROID_ID). */
    public static class SecondPhone extends PBApplication {
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "second-phone");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    /** Settings → Takeover, with the permission and a Google account picked in the chooser: the code (or an error) shown. */
    private static ActivityController<SettingTakeoverActivity> takeoverScreen(PBApplication app, String account) {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<SettingTakeoverActivity> controller = Robolectric.buildActivity(SettingTakeoverActivity.class).setup();
        SettingTakeoverActivity screen = controller.get();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", account));
        JobTestSupport.await(() -> screen.codeText.length() > 0 || screen.errorText.getVisibility() == View.VISIBLE, 30000);
        return controller;
    }

    /** A start from the launcher, as a home screen makes it (the first one passes the EULA and the tutorial). */
    private static void launch(PBApplication app, boolean first) {
        Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, ExtensionSchemeUtils.createMainIntent(app, null)).setup();
        Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        if (first) {
            JobTestSupport.passEulaAndTutorial();
        }
    }

    /** Restore with the code in the input, "yes" in the confirmation. */
    private static void restore(SettingTakeoverActivity screen) {
        screen.findViewById(R.id.takeover_restore_button).performClick();
        ScreenTestSupport.waitForAlert();
        ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void firstPhoneShowsItsCodeAndAWrongCodeDoesNotExist() {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signIn(app, null, "");
        firstPhone = app.getDeviceId_2();
        server.user(firstPhone).purchased.add("HL-V0000001");

        SettingTakeoverActivity screen = Robolectric.buildActivity(SettingTakeoverActivity.class).setup().get();
        screen.takeoverCodeInput.setText("00009999");
        restore(screen);
        JobTestSupport.await(() -> screen.restoreErrorText.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.setting_takeover_dialog_start_restore_not_exist_takeover_code),
                screen.restoreErrorText.getText().toString());

        ActivityController<SettingTakeoverActivity> mine = takeoverScreen(app, "reader@gmail.example");
        String shown = mine.get().codeText.getText().toString();
        assertEquals(server.user(firstPhone).takeoverCode, shown);
        // Left, then opened again with an account whose Drive cannot be read: the code the phone saved is shown.
        mine.pause().stop().destroy();
        assertEquals(shown, takeoverScreen(app, "other@gmail.example").get().codeText.getText().toString());
    }

    @Test
    @Config(application = SecondPhone.class)
    public void secondPhoneRestoresTheFirstPhonesCodeFromTheList() {
        PBApplication app = JobTestSupport.app();
        launch(app, true);
        JobTestSupport.signInWithDownloads(app);
        StubServer.User source = server.user(firstPhone);
        String code = source.takeoverCode;
        int coins = server.user(app.getDeviceId_2()).coins + source.coins;
        SettingTakeoverActivity screen = takeoverScreen(app, "reader@gmail.example").get();

        screen.findViewById(R.id.takeover_list_button).performClick();
        ShadowActivity.IntentForResult listIntent = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        TakeoverListActivity list = Robolectric.buildActivity(TakeoverListActivity.class, listIntent.intent).setup().get();
        ListView rows = list.findViewById(R.id.takeover_code_list);
        JobTestSupport.await(() -> rows.getAdapter() != null, 30000);
        int row = 0;
        while (!code.equals(list.takeoverInfoList.get(row).takeoverCode)) {
            row++;
        }
        assertEquals(Build.MODEL, list.takeoverInfoList.get(row).modelName);
        rows.performItemClick(null, row, row);
        Shadows.shadowOf(screen).receiveResult(listIntent.intent, Shadows.shadowOf(list).getResultCode(),
                Shadows.shadowOf(list).getResultIntent());
        restore(screen);
        assertEquals(app.getString(R.string.setting_takeover_dialog_start_restore_success), ScreenTestSupport.waitForAlert());

        MyPageActivity myPage = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        JobTestSupport.await(() -> StringUtils.formatInteger(coins).contentEquals(
                myPage.<TextView>findViewById(R.id.mypage_total_coin_value).getText()));
        // The purchases come with the next start from the launcher: the title's page shows it bought.
        launch(app, false);
        Intent detail = new Intent(app, ContentsDetailViewActivity.class).putExtra("content_id", "HL-V0000001");
        View price = Robolectric.buildActivity(ContentsDetailViewActivity.class, detail).setup().get()
                .findViewById(R.id.contents_detail_price_button);
        JobTestSupport.await(() -> app.getString(R.string.MGV_ALREADY_BOUGHT).contentEquals(((Button) price).getText()), 30000);
    }
}
