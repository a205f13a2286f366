/*
 * Builds a 500 by 100 RecyclerView of 1000 empty tabs, each 100 wide, and attaches
 * CircleLayoutManager with ScaleTransformer at position 500. It then lays the row out and checks
 * where that tab sits and how it is scaled. Next it scrolls by one tab width and reports an idle
 * scroll state, after which the listener must have received the next position. The listener's
 * calls are collected in a list so the latest selection can be read after the scroll.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter.tabview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapter tab row of the store top: the tab of the chosen chapter sits in the middle, drawn
 * largest by the arc transformer, and a stop on another tab selects that chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleLayoutManagerTest {

    /**
     * Width of each tab. It is also the scroll distance that moves the row exactly one tab.
     */
    private static final int ITEM_WIDTH = 100;

    private RecyclerView createRow(Activity activity) {
        RecyclerView row = new RecyclerView(activity);
        // Tabs are empty Views and nothing is bound to them, since only their positions, bounds
        // and scale are checked.
        row.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View tab = new View(parent.getContext());
                tab.setLayoutParams(new RecyclerView.LayoutParams(ITEM_WIDTH, 50));
                return new RecyclerView.ViewHolder(tab) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // A count of 1000 leaves room on both sides of position 500, so the chosen tab can
                // be centered with neighbours laid out to its left and right.
                return 1000;
            }
        });
        activity.setContentView(row, new FrameLayout.LayoutParams(500, 100));
        return row;
    }

    /**
     * Measure and layout run twice with a looper idle in between. Anything the first pass posts to
     * the main looper has therefore run before the second pass places the tabs that the test
     * reads.
     */
    private static void layout(RecyclerView row) {
        row.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 500, 100);
        ShadowLooper.idleMainLooper();
        row.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 500, 100);
    }

    @Test
    public void chosenChapterIsCenteredAndLargestAndStoppingSelects() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView row = createRow(activity);
        CircleLayoutManager manager = new CircleLayoutManager(RecyclerView.HORIZONTAL);
        final List<Integer> selected = new ArrayList<>();
        manager.setItemTransformer(new ScaleTransformer());
        manager.setOnItemSelectedListener(new CircleLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                selected.add(position);
            }
        });
        // Attaching with 500 makes position 500 the chosen tab, as the checks on its center and
        // scale below confirm.
        manager.attach(row, 500);
        layout(row);

        View chosen = manager.findViewByPosition(500);
        assertNotNull(chosen);
        float center = (chosen.getLeft() + chosen.getRight()) / 2f;
        // The row is 500 wide, so its middle is 250; a centered 100-wide tab spans 200 to 300. The
        // 1px tolerance absorbs rounding.
        assertEquals(250f, center, 1f);
        // ScaleTransformer draws the centered tab at 1.9 and a tab one step away at 1.0.
        assertEquals(1.9f, chosen.getScaleX(), 0.01f);
        // Position 501 sits one step away, so it must be laid out and drawn smaller than the
        // centered tab.
        View next = manager.findViewByPosition(501);
        assertNotNull(next);
        assertTrue(next.getScaleX() < chosen.getScaleX());

        // Scrolling 100px brings tab 501 to the middle. Calling onScrollStateChanged with IDLE
        // directly plays the end of a scroll. Only the last recorded selection is checked, since
        // earlier entries may come from the first layout.
        row.scrollBy(ITEM_WIDTH, 0);
        manager.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(Integer.valueOf(501), selected.get(selected.size() - 1));
    }
}
