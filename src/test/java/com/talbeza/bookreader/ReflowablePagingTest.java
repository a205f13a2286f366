package com.talbeza.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivityTest;
import com.talbeza.bookreader.container.PageProgressionDirection;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import jp.welvimex.android.mars.core.MarsView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A reflowable book on the renderer stand-in (one page per spine item) is paged through
 * with the slide animation, and its position (CFI) is saved and restored on a new open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReflowablePagingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the book in a new BookPageView and hands MarsView a 480x800 surface, as a device would. */
    private BookPageView open(Activity activity, File file, Uri position,
                              BookPageView.PageAnimationType animation) throws Exception {
        BookPageView view = new BookPageView(activity);
        view.setPageAnimationType(animation);
        activity.setContentView(view);
        view.openBook(new ReflowableEpubZipContainer(file.getPath()), position);
        MarsView marsView = (MarsView) view.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(marsView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(marsView.getHolder(), 0, 480, 800);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return view;
    }

    /** Runs animation frames until the view is idle; the curl runs on the wall clock, so the turn gets 2 s to end. */
    private void runFrames(BookPageView view) throws InterruptedException {
        ReaderActivityTest.runFrames((MarsView) view.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Turns to the next page: the turn is reported once its animation frames have run. */
    private void turnNext(BookPageView view) throws InterruptedException {
        final boolean[] turned = new boolean[1];
        assertTrue(view.goNextPage(unused -> turned[0] = true));
        assertFalse(turned[0]);
        runFrames(view);
        assertTrue(turned[0]);
    }

    @Test
    public void pagesThroughAndRestoresTheSavedPosition() throws Exception {
        File file = ReaderActivityTest.book(tmp, "ltr");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookPageView view = open(activity, file, null, BookPageView.PageAnimationType.SLIDE);
        assertEquals(3, view.getTotalPageCount());
        assertArrayEquals(new int[]{1}, view.getCurrentPageNumbers());

        turnNext(view);
        assertArrayEquals(new int[]{2}, view.getCurrentPageNumbers());

        // The bookmark is the CFI of the page now shown; its page number is looked up through it.
        final AtomicReference<Uri> saved = new AtomicReference<>();
        view.requestPageReference(new ResultCallback<Uri>() {
            @Override
            public void accept(Uri uri) {
                saved.set(uri);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#epubcfi(/6/4!/4/2/1:0)", saved.get().toString());
        final AtomicReference<Integer> pageNumber = new AtomicReference<>();
        view.requestPageNumberAtReference(saved.get(), new ResultCallback<Integer>() {
            @Override
            public void accept(Integer number) {
                pageNumber.set(number);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Integer.valueOf(2), pageNumber.get());

        view.goPreviousPage(null);
        runFrames(view);
        assertArrayEquals(new int[]{1}, view.getCurrentPageNumbers());
        view.destroy();

        // A new open at the saved position shows that page again.
        BookPageView reopened = open(activity, file, saved.get(), BookPageView.PageAnimationType.SLIDE);
        assertArrayEquals(new int[]{2}, reopened.getCurrentPageNumbers());
        reopened.destroy();
    }

    /**
     * A right-to-left book reports its direction; with the curl animation it turns forward by curling
     * toward the left, and the turn completes when the curl has run its course.
     */
    @Test
    public void curlTurnsTheNextPageOfARightToLeftBook() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookPageView view = open(activity, ReaderActivityTest.book(tmp, "rtl"), null, BookPageView.PageAnimationType.CURL);
        AtomicReference<PageProgressionDirection> direction = new AtomicReference<>();
        view.requestPageProgressionDirection(direction::set);
        assertEquals(PageProgressionDirection.RIGHT_TO_LEFT, direction.get());
        turnNext(view);
        assertArrayEquals(new int[]{2}, view.getCurrentPageNumbers());
        view.destroy();
    }

    /** A saved position that the book no longer holds is reported, and the book opens at its start. */
    @Test
    public void positionOutsideTheBookIsReportedAndOpensAtTheStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookPageView view = new BookPageView(activity);
        final AtomicReference<ViewerError> error = new AtomicReference<>();
        view.setViewerErrorListener(new ViewerErrorListener() {
            @Override
            public void onError(ViewerError viewerError) {
                error.set(viewerError);
            }
        });
        activity.setContentView(view);
        view.openBook(new ReflowableEpubZipContainer(ReaderActivityTest.book(tmp, "ltr").getPath()), Uri.parse("#epubcfi(/6/20!/4/2/1:0)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ViewerError.ErrorType.INVALID_CFI, error.get().errorType);
        assertArrayEquals(new int[]{1}, view.getCurrentPageNumbers());
        view.destroy();
    }
}
