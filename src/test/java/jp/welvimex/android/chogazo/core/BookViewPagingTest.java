package jp.welvimex.android.chogazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.app.Activity;
import android.view.ViewGroup;

import com.talbeza.bookreader.container.ImageListZipContainer;
import com.talbeza.bookreader.container.PreRenderedFileSystemContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 2: paging through an image book and a pre-rendered book on the fixed-layout engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookViewPagingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    static byte[] png(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    final List<Integer> changedPages = new ArrayList<>();
    final List<String> edges = new ArrayList<>();

    BookView open(Book book) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookView view = new BookView(activity);
        view.setSlideAnimationDuration(100);
        view.setOnPageChangedListener(new BookView.OnPageChangedListener() {
            @Override
            public void onPageChanged(int pageIndex, List<Integer> pageIndexes, boolean isFirstPage, boolean isLastPage) {
                changedPages.add(pageIndex);
            }

            @Override
            public void onMoveToBeforeFirstPage(BookView.ProgressionDirection direction, boolean isLeftEnd) {
                edges.add("before");
            }

            @Override
            public void onMoveToAfterLastPage(BookView.ProgressionDirection direction, boolean isRightEnd) {
                edges.add("after");
            }
        });
        view.setContent(book);
        activity.setContentView(view, new ViewGroup.LayoutParams(600, 800));
        settle();
        return view;
    }

    static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Test
    public void imageBookTurnsPagesStopsAtTheEndAndGivesThumbnails() throws Exception {
        File file = tmp.newFile("i.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < 4; i++) {
                out.putNextEntry(new ZipEntry("p" + i + ".png"));
                out.write(png(60, 80, COLORS[i]));
                out.closeEntry();
            }
        }
        ImageListZipContainer container = new ImageListZipContainer(file);
        BookView view = open(container.getBook());

        assertEquals(4, view.getPageCount());
        assertEquals(0, view.getCurrentPageIndex());
        assertEquals(BookView.ProgressionDirection.LTR, view.getProgressionDirection());

        assertTrue(view.turnPage(true, null));
        settle();
        assertEquals(1, view.getCurrentPageIndex());
        assertTrue(changedPages.contains(1));

        view.moveToPage(3);
        settle();
        assertEquals(3, view.getCurrentPageIndex());
        assertEquals(false, view.turnPage(true, null));
        assertEquals("after", edges.get(edges.size() - 1));

        assertEquals("p2.png", view.getPageLocation(2));
        assertEquals(2, view.pager.getPageIndexByLocation("p2.png"));

        final Bitmap[] thumbnail = new Bitmap[1];
        view.requestPageThumbnail(1, 40, 30, new LoadExecutor.ResultCallback<Bitmap>() {
            @Override
            public void accept(Bitmap result) {
                thumbnail[0] = result;
            }
        });
        settle();
        assertNotNull(thumbnail[0]);
        assertEquals(Color.GREEN, thumbnail[0].getPixel(thumbnail[0].getWidth() / 2, thumbnail[0].getHeight() / 2));
        view.release();
        container.close();
    }

    @Test
    public void preRenderedBookReadsRightToLeftAndHitsItsLinks() throws Exception {
        File dir = tmp.newFolder("pre");
        String spec = "\"FixedLayoutSpec\":{\"PageSide\":0,\"RenditionLayout\":2,\"DeviceOrientation\":2,"
                + "\"RenditionSpread\":5,\"AccessOrientation\":1,\"AccessScroll\":1}";
        StringBuilder pack = new StringBuilder("{\"configuration\":{\"page-progression-direction\":\"rtl\",\"contents\":[");
        for (int i = 0; i < 3; i++) {
            pack.append(i > 0 ? "," : "").append("{\"file\":\"p").append(i).append(".jpg\",\"index\":").append(i).append(",\"type\":\"jpeg\"}");
        }
        pack.append("]}");
        for (int i = 0; i < 3; i++) {
            String links = i == 0 ? "{\"Link\":{\"Href\":\"http://example.com/more\",\"Rect\":{\"X\":10,\"Y\":10,\"Width\":100,\"Height\":50}}}" : "";
            pack.append(",\"p").append(i).append(".jpg\":{\"FileLinkInfo\":{\"PageCount\":1,\"PageLinkInfoList\":[{\"Page\":{\"No\":1,")
                    .append("\"Size\":{\"Width\":300,\"Height\":400},\"LinkList\":[").append(links).append("]}}]},").append(spec).append("}");
            try (FileOutputStream out = new FileOutputStream(new File(dir, "p" + i + ".jpg"))) {
                out.write(png(150, 200, COLORS[i]));
            }
        }
        pack.append("}");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "configuration_pack.json"))) {
            out.write(pack.toString().getBytes(StandardCharsets.UTF_8));
        }
        PreRenderedFileSystemContainer container = new PreRenderedFileSystemContainer(dir);
        BookView view = open(container.getBook());

        assertEquals(3, view.getPageCount());
        assertEquals(BookView.ProgressionDirection.RTL, view.getProgressionDirection());
        assertTrue(view.turnPage(true, null));
        settle();
        assertEquals(1, view.getCurrentPageIndex());

        // The link rectangle is in the 300x400 pseudo size; the image is 150x200, so it halves.
        ClickableMap map = view.pager.getSheetItem(0).item.getClickableMap();
        assertNotNull(map);
        ClickableMap.HitTestResult hit = map.hitTest(new PointF(20, 10));
        assertNotNull(hit);
        assertEquals(Uri.parse("http://example.com/more"), hit.uri);
        assertEquals(null, map.hitTest(new PointF(100, 100)));
        view.release();
        container.close();
    }
}
