/*
 * Runs the coin features against the shared StubServer after a sign-in, taking expected numbers
 * from the server's record of the user so the checks follow whatever balance it holds. Results
 * arrive asynchronously, so each step waits with JobTestSupport.await on a view, dialog, toast or
 * a listener result captured in an AtomicReference. The steps build on each other: the bonus
 * raises the balance the coin-lack dialog later shows, and the event link is checked against the
 * balance read just before it.
 */
package com.talbeza.android.sh_naruto.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.DefaultWebActivity;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinHistory;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

import com.talbeza.android.sh_naruto.common.JobTestSupport;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Coin balance: after sign-in the balance view shows the server's coins, the login bonus the
 * server grants is shown in its dialog and listed in the coin history, the coin-lack dialog shows
 * the balance, and a page's event link credits its event once ("already received" when tapped again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class CoinJobTest {
    /**
     * Obtained once for the class in startServer and shared with the other job tests.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void balanceLoginBonusHistoryAndCoinLack() {
        PBApplication app = JobTestSupport.app();
        assertEquals(Boolean.TRUE, JobTestSupport.signIn(app, null, ""));
        // The server's record for this device; its coins field is read afresh at each check, so it
        // always holds the current server balance.
        final StubServer.User user = server.user(app.getDeviceId_2());
        CoinManager coinManager = app.getCoinManager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The balance view reads the server's balance.
        final CoinInfoView view = new CoinInfoView(activity);
        // The view is built by hand, so its CoinManager is set directly before loading.
        view.coinManager = coinManager;
        view.loadCoinInfo(true);
        final String balance = String.valueOf(user.coins);
        // The balance arrives asynchronously; the wait ends when the text equals the server's
        // count, e.g. "250" for 250 coins.
        JobTestSupport.await(() -> balance.equals(view.totalCoinText.getText().toString()));

        // The server grants today's login bonus: its dialog is shown and the balance grows.
        final AtomicReference<CoinManager.CoinManagerResponse> bonus = new AtomicReference<CoinManager.CoinManagerResponse>();
        CoinBonusEventTools.getInstance().startLoginEventForBonusCoin(activity, coinManager, app.getDatabaseManager(),
                new CoinManager.NotificationForBonusCoinListener() {
                    @Override
                    public void onBonusCoinResult(CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistories) {
                        bonus.set(response);
                    }
                });
        // Both conditions are needed: a showing dialog alone could still be the progress dialog,
        // which the tool clears once the bonus request has finished.
        JobTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && CoinBonusEventTools.getInstance().progressDialog == null);
        Dialog bonusDialog = CoinBonusEventTools.getInstance().dialog;
        assertNotNull(bonusDialog);
        assertTrue(bonusDialog.isShowing());
        // The server credits the bonus before the dialog shows: 250 coins become 255.
        assertEquals(Integer.parseInt(balance) + 5, user.coins);
        // The test taps OK before awaiting the listener, which it expects to fire only once the
        // bonus dialog is closed.
        bonusDialog.findViewById(R.id.custom_event_get_coin_dialog_ok_btn).performClick();
        JobTestSupport.await(() -> bonus.get() != null);
        assertEquals(CoinManager.CoinManagerResult.RESULT_OK, bonus.get().result);

        // The history lists the bonus.
        final AtomicReference<List<CoinHistory>> histories = new AtomicReference<List<CoinHistory>>();
        coinManager.getCoinHistories(null, 20, new CoinManager.GetCoinHistoriesListener() {
            @Override
            public void onCoinHistories(CoinManager.CoinManagerResponse response, List<CoinHistory> list) {
                histories.set(list);
            }
        });
        JobTestSupport.await(() -> histories.get() != null);
        // At least one entry, the bonus just granted, must be present.
        assertTrue(histories.get().size() >= 1);

        // The coin-lack dialog shows the cached balance.
        MGDialogManager.showCoinLackDialog(activity, null);
        // The dialog is posted to the main looper, so the looper is idled before the latest dialog
        // is read.
        ShadowLooper.idleMainLooper();
        Dialog lack = ShadowDialog.getLatestDialog();
        TextView balanceText = (TextView) lack.findViewById(R.id.chakra_balance_value);
        assertTrue(balanceText.getText().toString(), balanceText.getText().toString().contains(String.valueOf(user.coins)));

        // An event link on a page of the app's browser credits its event once with the bonus toast; again, "already received".
        Bundle extra = new Bundle();
        extra.putBoolean("useExtInterface", true);
        DefaultWebActivity page = Robolectric.buildActivity(DefaultWebActivity.class, new Intent(app, DefaultWebActivity.class)
                .setData(Uri.parse(server.base() + "/articles/2.html")).putExtra("extra", extra)).setup().get();
        WebView webView = page.findViewById(R.id.webview_with_footer_webview);
        String link = "com-access-coin://notifyevent?event_id_token=week50&result_code=read";
        int coins = user.coins;
        // Calling the page's WebViewClient directly delivers the link as a tap would; true means
        // the page handled it instead of loading it.
        assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        JobTestSupport.await(() -> ShadowToast.getLatestToast() != null);
        // First delivery: the toast's bonus field shows the 10 coins credited for this event.
        assertEquals("10", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.reader_text_reading_bonus)).getText().toString());
        // Cleared so the next wait sees only the toast of the second delivery.
        ShadowToast.reset();
        assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        JobTestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.VISIBLE, ShadowToast.getLatestToast().getView().findViewById(R.id.reader_text_reading_bonus_recieved).getVisibility());
        // Two deliveries credited once: the balance is 10 above its value before the first, not
        // 20.
        assertEquals(coins + 10, user.coins);
    }
}
