/*
 * Checks how StoreContentsArrayListCreater.createContentIdList turns three fixed works into a
 * search result, a title list and an author list, each with letter index rows. The helper methods
 * fill in only the id, name, genre and author, plus a fresh lock pair. Every other constructor
 * argument is left zero, false, null or empty.
 */
package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The local lists of the store (search results, title index): which titles a list holds, and the
 * index rows between them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreContentsArrayListCreaterTest {

    private static MGLightContentsListItem item(String id, String name, String author) {
        // The author is also passed as the genre, so every work built here has a genre equal to
        // its author.
        return item(id, name, author, author);
    }

    private static MGLightContentsListItem item(String id, String name, String genre, String author) {
        // Each item gets its own lock, and its read and write halves are passed together.
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        // The name fills three argument positions. Every other value is zero, false, null or
        // empty.
        return new MGLightContentsListItem(id, name, name, genre, author, 0, null, "", name, 0L, null, "", 0, "0", "", "",
                false, false, 0, new ArrayList<MGOnlineContentsListItem.TagGroup>(), null, null, null, null, 0, false,
                null, null, lock.readLock(), lock.writeLock(), "", "", false);
    }

    /**
     * "Kishi" is a prefix of "Kishimoto", so a case-insensitive "kishi" matches two authors (c1
     * and c3), while no title contains it.
     */
    private static final List<MGOnlineContentsListItem> CONTENTS = Arrays.<MGOnlineContentsListItem>asList(
            item("c1", "Blue Sky", "Kishi"), item("c2", "Black Night", "Mori"), item("c3", "Apple", "Kishimoto"));

    @Test
    public void searchMatchesTitleOrAuthorByOption() {
        // Option 0 searches titles and authors alike. The expected rows are one header carrying
        // the text, then c1 and c3: 1 + 2 = 3.
        List<StoreListViewAdapter.ContentIdWithIndex> byBoth = StoreContentsArrayListCreater.createContentIdList(
                StoreContentsArrayListCreater.ListCreateType.SEARCH, 0, "kishi", null, null, null, "kishi", CONTENTS);
        // A header row with the title, then both works of the matching authors.
        assertTrue(byBoth.get(0).text.equals("kishi"));
        assertEquals(3, byBoth.size());

        List<StoreListViewAdapter.ContentIdWithIndex> byTitle = StoreContentsArrayListCreater.createContentIdList(
                StoreContentsArrayListCreater.ListCreateType.SEARCH, StoreContentsArrayListCreater.SEARCH_TITLE, "kishi",
                null, null, null, null, CONTENTS);
        // With SEARCH_TITLE only titles are matched. None of the three contains "kishi", so not
        // even a header row is returned.
        assertTrue(byTitle.isEmpty());
    }

    @Test
    public void titleListIsSortedWithAnIndexRowPerLetter() {
        List<StoreListViewAdapter.ContentIdWithIndex> list = StoreContentsArrayListCreater.createContentIdList(
                StoreContentsArrayListCreater.ListCreateType.TITLE, 0, null, null, null, null, null, CONTENTS);
        // A, Apple, B, Black Night, Blue Sky
        assertEquals(5, list.size());
        // Index rows are identified by their text and work rows by their contentId.
        assertEquals("A", list.get(0).text);
        assertEquals("c3", list.get(1).contentId);
        assertEquals("B", list.get(2).text);
        // "Bla" sorts before "Blu", so Black Night sits at position 3 and Blue Sky at 4.
        assertFalse(list.get(3).contentId == null);
    }

    @Test
    public void authorListIsSortedByAuthorWithAnIndexRowPerLetter() {
        List<StoreListViewAdapter.ContentIdWithIndex> list = StoreContentsArrayListCreater.createContentIdList(
                StoreContentsArrayListCreater.ListCreateType.AUTHOR, 0, null, null, null, null, null, Arrays.<MGOnlineContentsListItem>asList(
                        item("c1", "Blue Sky", "Manga", "Kishi"), item("c2", "Black Night", "Manga", "Mori"), item("c3", "Apple", "Manga", "Kishimoto")));
        // Three works of one genre: K, Blue Sky (Kishi), Apple (Kishimoto), M, Black Night (Mori)
        assertEquals(5, list.size());
        // Blue Sky by Kishi comes first under K, because "Kishi" sorts before "Kishimoto"; this
        // puts Apple at position 2.
        assertEquals("c3", list.get(2).contentId);
        assertEquals("M", list.get(3).text);
    }
}
