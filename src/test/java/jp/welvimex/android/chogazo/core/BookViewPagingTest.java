/*
 * Drives BookView, the fixed-layout viewer, on books built in a temporary folder: a zip of images,
 * fixed-layout EPUBs whose pages are SVG pages wrapping images, and pre-rendered folders described
 * by configuration_pack.json. Each test opens a book, lets the main looper and background loading
 * run through settle, and then checks page indexes, the visible spread, reading direction, page
 * locations, thumbnails or link hit tests. The open helper installs a listener that records page
 * changes and moves past either end into the instance's lists. Every test releases the view before
 * closing its container.
 */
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

import static com.talbeza.bookreader.container.ContainerOpenTest.CONTAINER_XML;
import static com.talbeza.bookreader.container.ContainerOpenTest.png;
import static com.talbeza.bookreader.container.ContainerOpenTest.zip;

import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.ImageListZipContainer;
import com.talbeza.bookreader.container.PageProgressionDirection;
import com.talbeza.bookreader.container.PreRenderedFileSystemContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Paging through an image book and a pre-rendered book (its direction and table of contents)
 * on the fixed-layout engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookViewPagingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each page gets its own solid colour, so a thumbnail or page can be identified by a pixel;
     * COLORS[1] is green.
     */
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /**
     * Instance fields, so each test starts with empty lists, as JUnit makes a new instance for
     * each test method.
     */
    final List<Integer> changedPages = new ArrayList<>();
    final List<String> edges = new ArrayList<>();

    /**
     * Sets the content before the view is attached with a 600 by 800 size, then settles so the
     * first page is laid out and loaded before any assertion.
     */
    BookView open(Book book) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookView view = new BookView(activity);
        // A 100 ms slide ends well within the 800 ms of looper time that settle gives.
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

    /**
     * Runs 40 rounds of 20 ms of looper time plus a 5 ms real sleep: 800 ms of animation time, and
     * at least 200 ms of wall time for background loads to post their results.
     */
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
        // The zip helper takes names and contents in alternating slots: even slots hold p0.png to
        // p3.png, odd slots the 60 by 80 image bytes.
        Object[] pages = new Object[8];
        for (int i = 0; i < 4; i++) {
            pages[2 * i] = "p" + i + ".png";
            pages[2 * i + 1] = png(60, 80, COLORS[i]);
        }
        ImageListZipContainer container = new ImageListZipContainer(zip(tmp.newFile("i.zip"), pages));
        BookView view = open(container.getBook());

        assertEquals(4, view.getPageCount());
        assertEquals(0, view.getCurrentPageIndex());
        assertEquals(BookView.ProgressionDirection.LEFT_TO_RIGHT, view.getProgressionDirection());

        // turnPage(true, ...) moves forward and returns true when a turn starts; from page 0 it
        // lands on page 1 and reports that page to the listener.
        assertTrue(view.turnPage(true, null));
        settle();
        assertEquals(1, view.getCurrentPageIndex());
        assertTrue(changedPages.contains(1));

        view.moveToPage(3);
        settle();
        assertEquals(3, view.getCurrentPageIndex());
        // At the last page a forward turn returns false and the listener's after-last-page
        // callback fires, recording "after".
        assertEquals(false, view.turnPage(true, null));
        assertEquals("after", edges.get(edges.size() - 1));

        assertEquals("p2.png", view.getPageLocation(2));
        // A location maps back to its index through the pager.
        assertEquals(2, view.pager.getPageIndexByLocation("p2.png"));

        final Bitmap[] thumbnail = new Bitmap[1];
        // Asks for a 40 by 30 thumbnail of page 1 and delivers it through the callback once the
        // looper runs.
        view.requestPageThumbnail(1, 40, 30, new LoadExecutor.ResultCallback<Bitmap>() {
            @Override
            public void accept(Bitmap result) {
                thumbnail[0] = result;
            }
        });
        settle();
        assertNotNull(thumbnail[0]);
        // The centre pixel is green because page 1 was drawn in COLORS[1].
        assertEquals(Color.GREEN, thumbnail[0].getPixel(thumbnail[0].getWidth() / 2, thumbnail[0].getHeight() / 2));
        view.release();
        container.close();
    }

    /**
     * Builds one fixed-layout page: an SVG with a 60 by 80 viewBox showing image i from the img
     * folder. When a link is given, it adds a rectangle from (0, 0) to (30, 20) that is the link's
     * hit area.
     */
    static String svgPage(int i, String link) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
                + "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" viewBox=\"0 0 60 80\">"
                + "<image width=\"60\" height=\"80\" xlink:href=\"../img/i" + i + ".png\"/>"
                + (link == null ? "" : "<a xlink:href=\"" + link + "\"><rect x=\"0\" y=\"0\" width=\"30\" height=\"20\"/></a>")
                + "</svg></body></html>";
    }

    @Test
    public void fixedLayoutEpubShowsSpreadsFromAStartCfiAndHitsItsLinks() throws Exception {
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            manifest.append("<item id=\"p").append(i).append("\" href=\"xhtml/p").append(i)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\" properties=\"svg\"/>");
            manifest.append("<item id=\"i").append(i).append("\" href=\"img/i").append(i).append(".png\" media-type=\"image/png\"/>");
            spine.append("<itemref idref=\"p").append(i).append("\"/>");
            // Only page 0 links, to p3.xhtml; page i shows COLORS[i % 4], so page 4 repeats red.
            entries.addAll(Arrays.asList("OEBPS/xhtml/p" + i + ".xhtml", svgPage(i, i == 0 ? "p3.xhtml" : null),
                    "OEBPS/img/i" + i + ".png", png(60, 80, COLORS[i % COLORS.length])));
        }
        // The spine is declared right-to-left, which the book and the view must both report.
        entries.addAll(Arrays.asList("META-INF/container.xml", CONTAINER_XML, "OEBPS/content.opf",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Comic</dc:title></metadata>"
                + "<manifest>" + manifest + "</manifest><spine page-progression-direction=\"rtl\">" + spine + "</spine></package>"));
        File file = zip(tmp.newFile("fl.epub"), entries.toArray());
        com.talbeza.bookreader.container.FixedLayoutEpubZipContainer container =
                new com.talbeza.bookreader.container.FixedLayoutEpubZipContainer(file);
        Book book = container.getBook();
        assertEquals("Comic", book.getTitle());
        assertTrue(book.isRtl());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookView view = new BookView(activity);
        view.setSlideAnimationDuration(100);
        // This layout mode shows pages in pairs, as the visible-index checks below confirm.
        view.setLayoutMode(true, BookView.ScaleType.FIT_CENTER);
        // Starts at the fourth spine item (step /6/8).
        view.setContent(book, "epubcfi(/6/8!/4/2)");
        // A landscape 800 by 600 view, in which two pages share the screen.
        activity.setContentView(view, new ViewGroup.LayoutParams(800, 600));
        settle();

        // The start CFI selected spine index 3, so that is the current page.
        assertEquals(3, view.getCurrentPageIndex());
        assertEquals(BookView.ProgressionDirection.RIGHT_TO_LEFT, view.getProgressionDirection());
        // Without page-spread properties the pages pair up from the first: 0-1, 2-3, then 4.
        List<Integer> visible = view.getVisiblePageIndexes();
        assertTrue(visible.toString(), visible.contains(2) && visible.contains(3));
        // Going backward from the spread 2-3 shows the spread 0-1.
        assertTrue(view.turnPage(false, null));
        settle();
        List<Integer> previous = view.getVisiblePageIndexes();
        assertTrue(previous.toString(), previous.contains(0) && previous.contains(1));

        // Sheet item 0 holds page 0, the only page with a link, and (10, 10) falls inside its 30
        // by 20 rectangle.
        ClickableMap.HitTestResult hit = view.pager.getSheetItem(0).item.getClickableMap().hitTest(new PointF(10, 10));
        assertNotNull(hit);
        // The link's href p3.xhtml is resolved against OEBPS/xhtml/p0.xhtml, giving the full path
        // inside the zip, which the pager maps to index 3.
        assertEquals("OEBPS/xhtml/p3.xhtml", hit.name);
        assertEquals(3, view.pager.getPageIndexByLocation(hit.name));
        view.release();
        container.close();
    }

    @Test
    public void preRenderedBookReadsRightToLeftAndHitsItsLinks() throws Exception {
        File dir = tmp.newFolder("pre");
        // The same fixed-layout spec is attached to every page entry below.
        String spec = "\"FixedLayoutSpec\":{\"PageSide\":0,\"RenditionLayout\":2,\"DeviceOrientation\":2,"
                + "\"RenditionSpread\":5,\"AccessOrientation\":1,\"AccessScroll\":1}";
        // The configuration declares right-to-left progression and lists three page files in index
        // order.
        StringBuilder pack = new StringBuilder("{\"configuration\":{\"page-progression-direction\":\"rtl\",\"contents\":[");
        for (int i = 0; i < 3; i++) {
            pack.append(i > 0 ? "," : "").append("{\"file\":\"p").append(i).append(".jpg\",\"index\":").append(i).append(",\"type\":\"jpeg\"}");
        }
        // The navigation list has two entries, the second nested one level down.
        pack.append("],\"nav-lists\":[{\"heading\":\"Contents\",\"types\":[\"toc\"],\"items\":[{\"caption\":\"Start\",\"href\":\"p0.jpg\"},"
                + "{\"caption\":\"Next\",\"href\":\"p1.jpg\",\"nest-level\":1}]}]}");
        for (int i = 0; i < 3; i++) {
            // Only page 0 gets a link, with a rectangle at (10, 10) sized 100 by 50 in the 300 by
            // 400 page size declared next to it.
            String links = i == 0 ? "{\"Link\":{\"Href\":\"http://example.com/more\",\"Rect\":{\"X\":10,\"Y\":10,\"Width\":100,\"Height\":50}}}" : "";
            // Each page file gets its own top-level entry keyed by its name, holding its link info
            // and the fixed-layout spec.
            pack.append(",\"p").append(i).append(".jpg\":{\"FileLinkInfo\":{\"PageCount\":1,\"PageLinkInfoList\":[{\"Page\":{\"No\":1,")
                    .append("\"Size\":{\"Width\":300,\"Height\":400},\"LinkList\":[").append(links).append("]}}]},").append(spec).append("}");
            // A pre-rendered page is a folder holding its image as 0.jpeg.
            File pageDir = new File(dir, "p" + i + ".jpg");
            pageDir.mkdir();
            try (FileOutputStream out = new FileOutputStream(new File(pageDir, "0.jpeg"))) {
                out.write(png(150, 200, COLORS[i]));
            }
        }
        pack.append("}");
        // The container reads its whole description from this one file in the book folder.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "configuration_pack.json"))) {
            out.write(pack.toString().getBytes(StandardCharsets.UTF_8));
        }
        PreRenderedFileSystemContainer container = new PreRenderedFileSystemContainer(dir);
        EpubPublication publication = container.getPublication();
        assertEquals(PageProgressionDirection.RIGHT_TO_LEFT, publication.getPageProgressionDirection());
        assertEquals(2, publication.getNavigationItems().length);
        assertEquals("Next", publication.getNavigationItems()[1].getCaption());
        assertEquals(1, publication.getNavigationItems()[1].getNestLevel());
        assertTrue(container.getBook().isRtl());
        BookView view = open(container.getBook());

        assertEquals(3, view.getPageCount());
        assertEquals(BookView.ProgressionDirection.RIGHT_TO_LEFT, view.getProgressionDirection());
        // A forward turn moves from index 0 to 1 even though the book reads right to left.
        assertTrue(view.turnPage(true, null));
        settle();
        assertEquals(1, view.getCurrentPageIndex());

        // The link rectangle is in the 300x400 pseudo size; the image is 150x200, so it halves.
        ClickableMap map = view.pager.getSheetItem(0).item.getClickableMap();
        assertNotNull(map);
        // The rectangle 10..110 by 10..60 halves to 5..55 by 5..30 in image pixels, so (20, 10)
        // hits the link, while (100, 100) lies outside and gives null.
        ClickableMap.HitTestResult hit = map.hitTest(new PointF(20, 10));
        assertNotNull(hit);
        assertEquals(Uri.parse("http://example.com/more"), hit.uri);
        assertEquals(null, map.hitTest(new PointF(100, 100)));
        view.release();
        container.close();
    }

    /** A pre-rendered page whose link has no Rect still gives its clickable map, where the link hits nowhere. */
    @Test
    public void preRenderedLinkWithoutRectHitsNowhere() throws Exception {
        File dir = tmp.newFolder("norect");
        File pageDir = new File(dir, "p0.jpg");
        pageDir.mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(pageDir, "0.jpeg"))) {
            out.write(png(150, 200, COLORS[0]));
        }
        // The link has an Href and no Rect, and the configuration gives no direction.
        String pack = "{\"configuration\":{\"contents\":[{\"file\":\"p0.jpg\",\"index\":0,\"type\":\"jpeg\"}]},"
                + "\"p0.jpg\":{\"FileLinkInfo\":{\"PageCount\":1,\"PageLinkInfoList\":[{\"Page\":{\"No\":1,"
                + "\"Size\":{\"Width\":300,\"Height\":400},\"LinkList\":[{\"Link\":{\"Href\":\"http://example.com/more\"}}]}}]},"
                + "\"FixedLayoutSpec\":{\"PageSide\":0,\"RenditionLayout\":2,\"DeviceOrientation\":2,"
                + "\"RenditionSpread\":5,\"AccessOrientation\":1,\"AccessScroll\":1}}}";
        try (FileOutputStream out = new FileOutputStream(new File(dir, "configuration_pack.json"))) {
            out.write(pack.getBytes(StandardCharsets.UTF_8));
        }
        PreRenderedFileSystemContainer container = new PreRenderedFileSystemContainer(dir);
        BookView view = open(container.getBook());
        ClickableMap map = view.pager.getSheetItem(0).item.getClickableMap();
        assertNotNull(map);
        // The map exists but the point that hit the link in the previous test now hits nothing.
        assertEquals(null, map.hitTest(new PointF(20, 10)));
        view.release();
        container.close();
    }

    @Test
    public void tapDuringAPageTurnFinishesTheTurn() throws Exception {
        Object[] pages = new Object[8];
        for (int i = 0; i < 4; i++) {
            pages[2 * i] = "p" + i + ".png";
            pages[2 * i + 1] = png(60, 80, COLORS[i]);
        }
        ImageListZipContainer container = new ImageListZipContainer(zip(tmp.newFile("t.zip"), pages));
        BookView view = open(container.getBook());
        final boolean[] finished = new boolean[1];
        // The Runnable is run when the turn completes, which is how the test sees whether the tap
        // finished the turn.
        assertTrue(view.turnPage(true, new Runnable() {
            @Override
            public void run() {
                finished[0] = true;
            }
        }));
        // The user taps as the turn starts, before its next frame.
        assertTrue(view.scroller.isRunning());
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up 10 ms apart at (300, 400), the centre of the 600 by 800 view.
        view.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 300, 400, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, 300, 400, 0));
        settle();
        // The tap must let the turn complete, not cancel it: the callback ran, page 1 is current,
        // and it is the only page visible.
        assertTrue(finished[0]);
        assertEquals(1, view.getCurrentPageIndex());
        assertEquals(Arrays.asList(1), view.getVisiblePageIndexes());
        view.release();
        container.close();
    }

    @Test
    public void fixedLayoutEpubKeepsReadingOrderWhenASpreadFollowsUnsetPages() throws Exception {
        // Spine properties in reading order: two pages with none, then a left page and a right
        // page.
        String[] spreads = {null, null, "page-spread-left", "page-spread-right"};
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < spreads.length; i++) {
            manifest.append("<item id=\"p").append(i).append("\" href=\"xhtml/p").append(i)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\" properties=\"svg\"/>");
            manifest.append("<item id=\"i").append(i).append("\" href=\"img/i").append(i).append(".png\" media-type=\"image/png\"/>");
            // The properties attribute is written only for pages that have a spread value.
            spine.append("<itemref idref=\"p").append(i).append("\"")
                    .append(spreads[i] == null ? "" : " properties=\"" + spreads[i] + "\"").append("/>");
            entries.addAll(Arrays.asList("OEBPS/xhtml/p" + i + ".xhtml", svgPage(i, null),
                    "OEBPS/img/i" + i + ".png", png(60, 80, COLORS[i % COLORS.length])));
        }
        // Left-to-right progression, so spreads pair pages in spine order.
        entries.addAll(Arrays.asList("META-INF/container.xml", CONTAINER_XML, "OEBPS/content.opf",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Comic</dc:title></metadata>"
                + "<manifest>" + manifest + "</manifest><spine page-progression-direction=\"ltr\">" + spine + "</spine></package>"));
        com.talbeza.bookreader.container.FixedLayoutEpubZipContainer container =
                new com.talbeza.bookreader.container.FixedLayoutEpubZipContainer(zip(tmp.newFile("sp.epub"), entries.toArray()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookView view = new BookView(activity);
        view.setSlideAnimationDuration(100);
        view.setLayoutMode(true, BookView.ScaleType.FIT_CENTER);
        view.setContent(container.getBook());
        activity.setContentView(view, new ViewGroup.LayoutParams(800, 600));
        settle();

        // The two unset pages make the first spread, the left and right pages the second.
        for (int i = 0; i < spreads.length; i++) {
            // Page locations stay in spine order; the spread properties must not reorder the
            // pages.
            assertEquals("OEBPS/xhtml/p" + i + ".xhtml", view.getPageLocation(i));
        }
        List<Integer> visible = view.getVisiblePageIndexes();
        // The first spread is pages 0 and 1.
        assertTrue(visible.toString(), visible.contains(0) && visible.contains(1));
        view.release();
        container.close();
    }

    /** Pre-rendered pages keep their reading order when a left and a right page follow two undeclared pages. */
    @Test
    public void preRenderedBookKeepsReadingOrderWhenASpreadFollowsUnsetPages() throws Exception {
        File dir = tmp.newFolder("spreads");
        // PageSide values for the two undeclared pages followed by the left and right pages that
        // the comment above the method describes.
        int[] sides = {0, 0, 1, 2};
        StringBuilder pack = new StringBuilder("{\"configuration\":{\"contents\":[");
        for (int i = 0; i < sides.length; i++) {
            File pageDir = new File(dir, "p" + i + ".jpg");
            pageDir.mkdir();
            try (FileOutputStream out = new FileOutputStream(new File(pageDir, "0.jpeg"))) {
                out.write(png(150, 200, COLORS[i]));
            }
            pack.append(i == 0 ? "" : ",").append("{\"file\":\"p").append(i).append(".jpg\",\"index\":").append(i)
                    .append(",\"type\":\"jpeg\"}");
        }
        // Closes the contents array and the configuration object; the per-page entries are then
        // added as its siblings.
        pack.append("]}");
        for (int i = 0; i < sides.length; i++) {
            pack.append(",\"p").append(i).append(".jpg\":{\"FixedLayoutSpec\":{\"PageSide\":").append(sides[i])
                    .append(",\"RenditionLayout\":2,\"DeviceOrientation\":2,\"RenditionSpread\":5,\"AccessOrientation\":1,\"AccessScroll\":1}}");
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "configuration_pack.json"))) {
            // The added brace closes the top-level object.
            out.write(pack.append("}").toString().getBytes(StandardCharsets.UTF_8));
        }
        PreRenderedFileSystemContainer container = new PreRenderedFileSystemContainer(dir);
        BookView view = open(container.getBook());
        for (int i = 0; i < sides.length; i++) {
            // Each index keeps the file of its place in contents, whatever its PageSide.
            assertEquals("p" + i + ".jpg", view.getPageLocation(i));
        }
        view.release();
        container.close();
    }
}
