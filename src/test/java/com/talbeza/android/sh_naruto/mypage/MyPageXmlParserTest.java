/*
 * Checks the my-page grid definition by parsing it through MyPageXmlParser.parseItems and
 * inspecting the resulting cell list by position: how many cells there are, the kind of each
 * checked cell, the label and target activity of a screen-opening cell, and that action cells
 * carry no target class. The plain Application config means Robolectric does not instantiate
 * PBApplication, so none of its start-up work runs before the parse.
 */
package com.talbeza.android.sh_naruto.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talbeza.android.sh_naruto.news.NewsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The my-page grid comes from xml/mypage_item; each process tag is one cell with the title
 * of its MenuItem, the screen it opens or the built-in action it runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyPageXmlParserTest {

    @Test
    public void gridCellsComeFromTheMyPageXml() {
        List<MyPageGridViewAdapter.MyPageGridViewItemData> items =
                MyPageXmlParser.parseItems(RuntimeEnvironment.getApplication());
        // Positions follow the tag order in the XML: index 0 is a category heading, 1 the news
        // cell, and 6 and 7 the two built-in actions. Adding or reordering tags shifts every index
        // checked below.
        assertEquals(8, items.size());
        assertEquals(MyPageGridViewAdapter.ItemType.CATEGORY, items.get(0).type);
        MyPageGridViewAdapter.MyPageGridViewItemData news = items.get(1);
        assertEquals("News", news.label);
        assertEquals(MyPageGridViewAdapter.ItemType.START_ACTIVITY, news.type);
        assertEquals(NewsListActivity.class, news.targetClass);
        MyPageGridViewAdapter.MyPageGridViewItemData reset = items.get(6);
        assertEquals(MyPageGridViewAdapter.ItemType.INITIALIZE_PREFERENCE, reset.type);
        assertNull(reset.targetClass);
        assertEquals(MyPageGridViewAdapter.ItemType.SHOW_VERSION, items.get(7).type);
    }
}
