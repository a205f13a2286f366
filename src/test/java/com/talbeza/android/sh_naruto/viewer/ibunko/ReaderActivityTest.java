package com.talbeza.android.sh_naruto.viewer.ibunko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.talbeza.android.sh_naruto.PBApplication;

import jp.welvimex.android.mars.core.MarsView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job 1, reading an EPUB: the reader opens a local book (as the file browser starts it), shows
 * its first page, and a tap on the right or left third turns the page forwards or back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ReaderActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File book() throws Exception {
        String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>R</dc:title></metadata><manifest>"
                + "<item id=\"p1\" href=\"p1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"p2\" href=\"p2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"p3\" href=\"p3.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine page-progression-direction=\"ltr\"><itemref idref=\"p1\"/><itemref idref=\"p2\"/><itemref idref=\"p3\"/></spine></package>";
        String[] entries = {
                "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
                "OEBPS/content.opf", opf,
                "OEBPS/p1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>one</p></body></html>",
                "OEBPS/p2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>two</p></body></html>",
                "OEBPS/p3.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>three</p></body></html>"};
        File file = tmp.newFile("local.epub");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** Runs animation frames until the turn is over, as a device's choreographer would. */
    private static void runFrames(MarsView marsView) throws InterruptedException {
        for (int i = 0; i < 200 && (i < 2 || marsView.isBusy()); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            marsView.computeScroll();
        }
        marsView.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void opensALocalEpubAndTurnsPagesBothWays() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getFileManager().updateStorage(false);
        File file = book();

        Intent intent = new Intent(app, ReaderActivity.class);
        intent.putExtra("CONTENT_ID", "local");
        intent.putExtra("RAW_FILE_FULLPATH", file.getPath());
        intent.putExtra("IsStreaming", false);
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).create().get();
        MarsView marsView = (MarsView) activity.pageView.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(marsView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(marsView.getHolder(), 0, 480, 800);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(3, activity.pageView.getTotalPageCount());
        assertArrayEquals(new int[]{1}, activity.pageView.getCurrentPageNumbers());

        activity.turnPage(false);
        runFrames(marsView);
        assertEquals(2, activity.getCurrentPageNumber());

        activity.turnPage(true);
        runFrames(marsView);
        assertEquals(1, activity.getCurrentPageNumber());
    }
}
