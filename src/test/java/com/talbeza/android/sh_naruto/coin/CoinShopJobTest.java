package com.talbeza.android.sh_naruto.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.StorageManager;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.inapp_billing.BillingPurchaseActivity;

import com.talbeza.android.sh_naruto.common.JobTestSupport;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Job 1, coin shop: the screen lists the server's coin products with the prices the billing stand-in
 * gives their SKUs; buying one goes through the billing screen, the stand-in store refuses to sell
 * (nothing is paid), the billing screen says billing is not supported and the row can be bought again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class CoinShopJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }


    /**
     * The device's shared storage, mounted, as the screens find it when they start (see common's
     * JobTestSupport): the contents list update that the screen starts writes there.
     */
    private static void mountStorage(PBApplication app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager.refreshStoragePaths(app);
        try {
            Field stale = StorageManager.class.getDeclaredField("mountListStale");
            stale.setAccessible(true);
            stale.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StorageManager.getMountedPaths().get(0)));
        StorageManager.refreshStoragePaths(app);
        try {
            Method defaultPath = StorageManager.class.getDeclaredMethod("getDefaultPath");
            defaultPath.setAccessible(true);
            PublisPreferenceManager.getInstance().setValue(R.string.setting_key_download_target, (String) defaultPath.invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertEquals(MGFileManager.StorageUpdateResult.OK, app.getFileManager().updateStorage(false));
    }

    @Test
    public void productsAreListedAndBuyingIsRefusedWithAMessage() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        mountStorage(app);
        final AtomicReference<Boolean> signedIn = new AtomicReference<Boolean>();
        app.getAccountManager().enqueueAuth(null, "", new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public void onAuthResult(boolean result, int errCode, String errMessage) {
                signedIn.set(result);
            }

            @Override
            public boolean onAuthError(int errorCode, String errorMessage) {
                return false;
            }
        });
        JobTestSupport.await(() -> signedIn.get() != null);
        final int coinsBefore = server.user(app.getDeviceId_2()).coins;

        final CoinPurchaseActivity shop = Robolectric.buildActivity(CoinPurchaseActivity.class).setup().get();
        JobTestSupport.await(() -> (shop.adapter.items != null && !shop.adapter.items.isEmpty())
                || shop.findViewById(R.id.purchase_coin_product_get_err_text).getVisibility() == android.view.View.VISIBLE
                || shop.findViewById(R.id.purchase_coin_no_product_error_text).getVisibility() == android.view.View.VISIBLE);
        assertNotNull("error text: " + shop.findViewById(R.id.purchase_coin_product_get_err_text).getVisibility(), shop.adapter.items);
        int row = -1;
        for (int i = 0; i < shop.adapter.items.size(); i++) {
            CoinPurchaseListItem item = shop.adapter.items.get(i);
            if (!item.adstirItem && !item.carewardItem && row < 0) {
                row = i;
            }
        }
        CoinPurchaseListItem product = shop.adapter.items.get(row);
        assertEquals("coin_100", product.productInfo.skuDetail.sku);
        Button buy = (Button) shop.adapter.getView(row, null, new FrameLayout(shop)).findViewById(R.id.coin_purchase_btn);
        assertEquals("\u00a5100", buy.getText().toString());

        buy.performClick();
        ShadowLooper.idleMainLooper();
        Intent billing = Shadows.shadowOf(shop).getNextStartedActivity();
        assertNotNull(billing);
        assertEquals(BillingPurchaseActivity.class.getName(), billing.getComponent().getClassName());
        Robolectric.buildActivity(BillingPurchaseActivity.class, billing).setup();
        final String notSupported = shop.getString(R.string.in_app_billing_not_supported);
        JobTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && notSupported.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        JobTestSupport.await(() -> product.getStatus() == CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(coinsBefore, server.user(app.getDeviceId_2()).coins);
    }
}
