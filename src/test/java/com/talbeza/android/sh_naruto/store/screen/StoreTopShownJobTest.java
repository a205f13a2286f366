package com.talbeza.android.sh_naruto.store.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGDownloadService;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.series.SeriesScreenActivity;
import com.talbeza.android.sh_naruto.store.topscreen.ChapterbarView;
import com.talbeza.android.sh_naruto.store.topscreen.chakrameter.ChakraMeterView;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * Store top: after the app's start, MainActivity's store page fetches 009/top.xml from the
 * stand-in server and shows its sections: banner carousel, bottom menu, daily episodes, the chapter
 * bar (whose work's episodes are fetched), the chakra meter, the chapter tabs and the banner grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class StoreTopShownJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        return type.cast(find(v, (Predicate<View>) type::isInstance));
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View t = find(g.getChildAt(i), p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The episode row of a chapter tab whose price field reads price. */
    private static View episodeRow(MainActivity activity, String price) {
        return find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.tv_price && price.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void storeTopIsFetchedAndShown() throws Exception {
        PBApplication app = JobTestSupport.app();
        // The platform binds the download service for MGDownloadServiceManager.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MGDownloadService.class),
                Robolectric.setupService(MGDownloadService.class).onBind(null));
        server.requests.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JobTestSupport.passEulaAndTutorial();
        StoreTopView top = null;
        LinearLayout sections = null;
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            top = find(activity.getWindow().getDecorView(), StoreTopView.class);
            if (top != null) {
                sections = (LinearLayout) top.findViewById(R.id.layout_top);
                if (sections != null && find(sections, ChakraMeterView.class) != null) {
                    break;
                }
            }
        }
        assertNotNull(top);
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/009/top.xml"));
        // The banner carousel: top_banner_view's pager with the banners of the first section.
        ViewPager banners = (ViewPager) sections.findViewById(R.id.view_pager);
        assertTrue(banners.getAdapter().getCount() > 0);
        assertNotNull(find(sections, ChapterbarView.class));
        assertNotNull(find(sections, ChakraMeterView.class));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/api4app/v2/works/w0001/episodes"));
        assertNotNull(((ViewPager) top.findViewById(R.id.view_page_chapter)).getAdapter());
        assertTrue(top.findViewById(R.id.chapter_tab).getVisibility() == View.VISIBLE);

        // A banner tap opens its work's screen; so does a banner of the banner grid.
        banners.findViewById(R.id.top_image).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesScreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("w0001", opened.getStringExtra("KEY_WORK_ID_TOKEN"));
        GridLayout grid = (GridLayout) sections.findViewById(R.id.banner_grid_layout);
        grid.getChildAt(1).findViewById(R.id.banner_image).performClick();
        assertEquals("w0002", shadowOf(activity).getNextStartedActivity().getStringExtra("KEY_WORK_ID_TOKEN"));

        // The chapter tab lists its episode after the ad row; tapping the row opens the episode in its viewer.
        final RecyclerView episodes = (RecyclerView) top.findViewById(R.id.rcv_episode);
        JobTestSupport.await(() -> episodes.findViewHolderForAdapterPosition(1) != null);
        View row = episodes.findViewHolderForAdapterPosition(1).itemView;
        // A free episode shows its Free button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_free).getVisibility());
        // The row splits the name "Episode 1: The Lamp" at its spaces.
        assertEquals("Episode 1:", ((TextView) row.findViewById(R.id.tv_title)).getText() + " " + ((TextView) row.findViewById(R.id.tv_name)).getText());
        row.findViewById(R.id.rl_bg_item).performClick();
        JobTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // The episode downloads behind the ad view, whose read button then opens it in the viewer.
        JobTestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ll_dowload) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        JobTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MGViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("HL-E0000001", viewer.getStringExtra("CONTENT_ID"));
        // The viewer opens on the episode's first page.
        final MGViewerActivity reader = Robolectric.buildActivity(MGViewerActivity.class, viewer).setup().get();
        assertFalse(reader.isFinishing());
        JobTestSupport.await(() -> ((ImageView) reader.findViewById(R.id.mg_page_image)).getDrawable() != null, 30000);

        // The next tab's paid episode (30 coins) shows the buy button with its price; a tap on it offers the episode for coins.
        ViewPager chapters = (ViewPager) top.findViewById(R.id.view_page_chapter);
        chapters.setCurrentItem(chapters.getCurrentItem() + 1);
        JobTestSupport.await(() -> episodeRow(activity, "30") != null);
        View buy = (View) episodeRow(activity, "30").getParent();
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, ((View) buy.getParent()).findViewById(R.id.btn_free).getVisibility());
        assertEquals("Buy 30", JobTestSupport.findAll(buy, TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.joining(" ")));
        // The finger lands on the button's middle in the tab's list.
        View list = (View) buy.getParent().getParent();
        int[] at = new int[2], from = new int[2];
        buy.getLocationInWindow(at);
        list.getLocationInWindow(from);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] - from[0] + buy.getWidth() / 2, at[1] - from[1] + buy.getHeight() / 2, 0));
        }
        JobTestSupport.await(() -> ShadowDialog.getLatestDialog().isShowing() && JobTestSupport.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                TextView.class).stream().anyMatch(t -> "Read this episode for 30 coins?".contentEquals(t.getText())));
    }
}
