package com.talbeza.android.sh_naruto.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDownloadService;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Job 1 of the shelf: a volume bought with coins is on the main shelf, the shelf search finds it and a tap opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ShelfJobTest {

    private static Dialog shown(int viewId) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
    }

    @Test
    public void aBoughtBookIsOnTheMainShelfFoundAndOpened() throws Exception {
        StubServer.shared();
        PBApplication app = JobTestSupport.app();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MGDownloadService.class),
                Robolectric.setupService(MGDownloadService.class).onBind(null));
        ScreenTestSupport.signInAsOnStart();
        JobTestSupport.await(app.getContentsManager()::isContentsListReceived, 30000);

        // The purchase as the store's buy button makes it: confirm with coins, then OK.
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        ActivitySettingUtils.addActivity(store);
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("HL-V001");
        app.getContentsManager().purchaseContent(store, item, null, false, false, false, null, MGPurchaseContentsManager.PurchaseProcess.NORMAL);
        JobTestSupport.await(() -> shown(R.id.dialog_positive_button) != null
                && shown(R.id.dialog_positive_button).findViewById(R.id.dialog_positive_button).isEnabled());
        shown(R.id.dialog_positive_button).findViewById(R.id.dialog_positive_button).performClick();
        JobTestSupport.await(() -> shown(android.R.id.message) instanceof AlertDialog);
        ((AlertDialog) shown(android.R.id.message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);

        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        JobTestSupport.await(() -> shelf.currentShelf.getBookIds().contains("HL-V001"));
        shelf.gridSearchEdit.setText("Harbor");
        JobTestSupport.await(() -> shelf.currentShelf.bookInfos.secondaryIds != null
                && shelf.currentShelf.bookInfos.secondaryIds.contains("HL-V001"));
        shelf.onItemClick("HL-V001");
        final Intent[] started = {null};
        JobTestSupport.await(() -> (started[0] = shadowOf(shelf).getNextStartedActivity()) != null);
        assertEquals(MGViewerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("HL-V001", started[0].getStringExtra("CONTENT_ID"));
    }
}
