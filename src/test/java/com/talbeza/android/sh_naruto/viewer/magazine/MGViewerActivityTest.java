package com.talbeza.android.sh_naruto.viewer.magazine;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

/**
 * Job 2, reading an image book: the viewer opens a downloaded book (its info_1_0_0.json and page
 * images, as the stand-in server delivers them), shows the first page and turns to the next one
 * on a page event; past the last page it stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class MGViewerActivityTest {
    private static final String CID = "T-IMG01";

    private static void write(String name, byte[] data) throws Exception {
        String path = MGFileManager.getFilePathWithLookup(CID + "/" + name, false);
        MGFileManager.ensureParentDirectory(path);
        MGFileManager.writeBytesToFile(data, path);
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void opensTheFirstPageAndTurnsToTheNext() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getFileManager().updateStorage(false);
        write("info_1_0_0.json", ("[{\"version\":\"1.0.0\",\"issues\":[{\"content_id\":\"" + CID + "\",\"content_name\":\"Test Book\","
                + "\"content_version\":\"1.0.0\",\"content_format\":\"jpg\",\"number_of_pages\":2,\"binding_type\":\"BoundOnTheRightHandSide\","
                + "\"image_prefix\":\"p\",\"image_suffix\":\".png\",\"screen_orientation\":\"portrait\",\"medium_image_width\":30,"
                + "\"medium_image_height\":40,\"large_image_width\":60,\"large_image_height\":80}]}]").getBytes("UTF-8"));
        write("p_001_large.png", png(0xFFFF0000));
        write("p_002_large.png", png(0xFF0000FF));

        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", CID);
        intent.putExtra("CONTENT_TITLE", "Test Book");
        MGViewerActivity activity = Robolectric.buildActivity(MGViewerActivity.class, intent).create().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Test Book", activity.contentsManager.getCurrentContentsInfo().contentName);
        assertEquals(0, activity.glSurfaceView.currentPage);

        activity.glSurfaceView.glHandler.sendEvent(26, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.glSurfaceView.currentPage);

        activity.glSurfaceView.glHandler.sendEvent(26, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.glSurfaceView.currentPage);
    }
}
