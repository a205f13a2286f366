/*
 * Drives MainDialogManager's shared queue through its static methods. requestSkipDialog marks a
 * type as done, setDialogRequestable(type, false) releases a type, and requestShowDialog queues a
 * dialog with a listener whose onShow records its name. A queued dialog waits while types ranked
 * above it are unsettled, and a dialog that is showing holds back the rest until it is released.
 * The statuses outlive each test, so @Before resets them.
 */
package com.talbeza.android.sh_naruto.main;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Start-up dialog queue: dialogs show one at a time in priority order, and a skipped
 * higher one releases the lower ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainDialogManagerTest {

    /**
     * Names in the order onShow was called, compared through its toString.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void reset() {
        MainDialogManager.resetDialogStatuses();
    }

    private MainDialogManager.ShowDialogInterface record(final String name) {
        return new MainDialogManager.ShowDialogInterface() {
            @Override
            public void onShow() {
                shown.add(name);
            }
        };
    }

    /**
     * Marks each given type as skipped, in argument order.
     */
    private void skip(MainDialogConfig.MainDialogType... types) {
        for (MainDialogConfig.MainDialogType type : types) {
            MainDialogManager.requestSkipDialog(type);
        }
    }

    @Test
    public void lowerDialogsWaitUntilSignInAndSeriesSelectionAreSettled() {
        // Skipping these three is not enough: the fcm and coin requests below still wait.
        skip(MainDialogConfig.MainDialogType.EULA, MainDialogConfig.MainDialogType.TUTORIAL,
                MainDialogConfig.MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB);
        MainDialogManager.requestShowDialog(MainDialogConfig.MainDialogType.FCM_TOKEN, record("fcm"));
        MainDialogManager.requestShowDialog(MainDialogConfig.MainDialogType.COIN_FOR_FIRST_INSTALL, record("coin"));
        assertEquals("[]", shown.toString());

        skip(MainDialogConfig.MainDialogType.FORCE_SIGNIN);
        // Once FORCE_SIGNIN is skipped and SELECT_SERIES released, the coin dialog shows while fcm
        // stays queued.
        MainDialogManager.setDialogRequestable(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
        assertEquals("[coin]", shown.toString());

        // The coin dialog is showing, so nothing else comes up until it is done.
        skip(MainDialogConfig.MainDialogType.COIN_FOR_SEQUENCE_SIGNIN, MainDialogConfig.MainDialogType.RSS_GET_COIN_NOTIFICATION,
                MainDialogConfig.MainDialogType.RSS_NOTIFICATION, MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT);
        assertEquals("[coin]", shown.toString());
        // Releasing the coin dialog lets the queued fcm dialog show.
        MainDialogManager.setDialogRequestable(MainDialogConfig.MainDialogType.COIN_FOR_FIRST_INSTALL, false);
        assertEquals("[coin, fcm]", shown.toString());
    }

    @Test
    public void onResumeShowsARequestThatWasReleasedMeanwhile() {
        // Skips every type except LATEST_VIEWED_CONTENT, so nothing ranked above it can block it.
        for (MainDialogConfig.MainDialogType type : MainDialogConfig.MainDialogType.values()) {
            if (type != MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT) {
                skip(type);
            }
        }
        MainDialogManager.DialogItem item = MainDialogConfig.findDialogItem(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT);
        // Marks the item as requested directly, without calling requestShowDialog, so only
        // onResume can show it.
        item.status = MainDialogManager.DialogStatus.RECEIVED_REQUEST;
        item.showListener = record("last book");
        MainDialogManager.getInstance().onResume();
        assertEquals("[last book]", shown.toString());
    }
}
