package com.talbeza.android.sh_naruto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Job 3: the drawer lists the entries of xml/main_menu under their headings; headings and the
 * version row cannot be tapped, and the version row shows the app version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainMenuTest {

    @Test
    public void drawerShowsTheMenuXmlEntries() {
        Context context = RuntimeEnvironment.getApplication();
        List<MainDrawerAdapter.ItemInfo> items = MainMenuXmlParser.parseItems(context);
        assertEquals(10, items.size());
        assertEquals(MainDrawerAdapter.ItemType.CATEGORY, items.get(0).type);
        assertEquals("Shelf", items.get(1).title);
        assertEquals(MainDrawerAdapter.ItemType.START_ACTIVITY, items.get(1).type);
        assertEquals(MainDrawerAdapter.ItemType.INITIALIZE_PREFERENCE, items.get(8).type);

        MainDrawerAdapter adapter = new MainDrawerAdapter(context, items);
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertTrue(adapter.isEnabled(8));
        assertFalse(adapter.isEnabled(9));
        TextView version = (TextView) adapter.getView(9, null, new FrameLayout(context)).findViewById(R.id.item_title);
        assertTrue(version.getText().toString(), version.getText().toString().startsWith("Version "));
    }
}
