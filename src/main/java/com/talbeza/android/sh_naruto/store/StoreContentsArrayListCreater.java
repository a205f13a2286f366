package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.util.Pair;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Builds the store's local contents lists (ids with index rows) from the contents list of
 * {@link MGPurchaseContentsManager}, off the UI thread, and hands them to a {@link ContentsListCreatedListener}.
 */
public class StoreContentsArrayListCreater {

    /** How a list is created. */
    public enum ListCreateType {
        NONE,
        TITLE,
        AUTHOR,
        SERIES,
        SERIAL_ID,
        SEARCH,
        TAGGROUP,
        TAGGROUP_WITH_BULK_BUYING,
        TAG_SEARCH_ITEM,
        SUB_CONTENTS,
        NOTIFIED_SEQUEL_CONTENTS,
        ALL_SEQUEL_CONTENTS,
    }

    /** Search option bit: match the title. */
    public static final int SEARCH_TITLE = 1;
    /** Search option bit: match the author. */
    public static final int SEARCH_AUTHOR = 4;

    /** Receives a created list (on the creating thread). */
    public interface ContentsListCreatedListener {
        void onContentsListCreated(ListCreateType type, List<StoreListViewAdapter.ContentIdWithIndex> list);
    }

    /** Creates the list of one {@link StoreConfig.ListCreateItem} from the contents. */
    interface ContentsArrayListCreateInterface {
        StoreConfig.ListCreateItem getListCreateItem();

        void createContentsArrayList(String key, Collection<MGOnlineContentsListItem> src, ArrayList<MGOnlineContentsListItem> dst);
    }

    private final MGPurchaseContentsManager purchaseContentsManager;
    private final Context context;
    private Thread worker;
    private volatile ContentsListCreatedListener listener;

    public StoreContentsArrayListCreater(MGPurchaseContentsManager purchaseContentsManager, Context context) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.context = context;
    }

    /**
     * Starts creating a list; a list still being created for this instance is dropped.
     *
     * @param type         kind of list
     * @param searchOption for SEARCH: {@link #SEARCH_TITLE} and/or {@link #SEARCH_AUTHOR} (0 means both)
     * @param arg          search text (SEARCH) or serial id / series key (SERIAL_ID, SERIES)
     * @param tagGroupType tag group of TAGGROUP lists
     * @param tagValue     tag of TAGGROUP / TAG_SEARCH_ITEM lists, parent content id of SUB_CONTENTS
     * @param comparator   order of the items, or null for the list's own order
     * @param listener     receives the result
     * @param title        text of a leading index row, or null for none
     */
    public synchronized void createList(final ListCreateType type, final int searchOption, final String arg,
                                        final SLIM_CONFIG.TagGroupType tagGroupType, final String tagValue,
                                        final Comparator<MGOnlineContentsListItem> comparator,
                                        ContentsListCreatedListener listener, final String title) {
        cancel();
        this.listener = listener;
        final ContentsListCreatedListener target = listener;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MGOnlineContentsListItem> snapshot = new ArrayList<MGOnlineContentsListItem>();
                MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(List<MGOnlineContentsListItem> cl) {
                        if (cl != null) {
                            snapshot.addAll(cl);
                        }
                        return 0;
                    }
                });
                List<StoreListViewAdapter.ContentIdWithIndex> result =
                        createContentIdList(type, searchOption, arg, tagGroupType, tagValue, comparator, title, snapshot);
                if (!Thread.currentThread().isInterrupted() && StoreContentsArrayListCreater.this.listener == target && target != null) {
                    target.onContentsListCreated(type, result);
                }
            }
        }, "StoreContentsArrayListCreater");
        worker.start();
    }

    /** Stops delivering the list being created. */
    public synchronized void cancel() {
        listener = null;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /** Cancels and forgets the listener; the instance may be reused afterwards. */
    public void release() {
        cancel();
    }

    /**
     * Filters, orders and indexes the contents. Runs on the calling thread.
     */
    static List<StoreListViewAdapter.ContentIdWithIndex> createContentIdList(ListCreateType type, int searchOption, String arg,
                                                                             SLIM_CONFIG.TagGroupType tagGroupType, String tagValue,
                                                                             Comparator<MGOnlineContentsListItem> comparator, String title,
                                                                             Collection<MGOnlineContentsListItem> contents) {
        ArrayList<MGOnlineContentsListItem> items = new ArrayList<MGOnlineContentsListItem>();
        switch (type) {
            case TITLE:
            case AUTHOR:
                for (MGOnlineContentsListItem item : contents) {
                    if (StoreUtils.isDisplayable(item)) {
                        items.add(item);
                    }
                }
                break;
            case SEARCH:
                if (arg != null && arg.length() != 0) {
                    String key = arg.toLowerCase(Locale.ROOT);
                    boolean byTitle = searchOption == 0 || (searchOption & SEARCH_TITLE) != 0;
                    boolean byAuthor = searchOption == 0 || (searchOption & SEARCH_AUTHOR) != 0;
                    for (MGOnlineContentsListItem item : contents) {
                        if (!StoreUtils.isDisplayable(item)) {
                            continue;
                        }
                        if ((byTitle && contains(item.getName(), key)) || (byAuthor && contains(item.getAuthor(), key))) {
                            items.add(item);
                        }
                    }
                }
                break;
            case SERIAL_ID:
                for (MGOnlineContentsListItem item : contents) {
                    if (StoreUtils.isDisplayable(item) && arg != null && item.hasTag(SLIM_CONFIG.TagGroupType.SERIAL, arg)) {
                        items.add(item);
                    }
                }
                break;
            case SERIES:
                createByTag(SLIM_CONFIG.TagGroupType.SERIAL, arg, contents, items);
                break;
            case TAGGROUP:
            case TAGGROUP_WITH_BULK_BUYING:
                createByTag(tagGroupType, tagValue, contents, items);
                break;
            case TAG_SEARCH_ITEM:
                createByTag(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, tagValue, contents, items);
                break;
            case SUB_CONTENTS:
                for (MGOnlineContentsListItem item : contents) {
                    if (tagValue != null && tagValue.equals(item.getParentId())) {
                        items.add(item);
                    }
                }
                break;
            default:
                // NONE and the sequel lists are not made from the local contents.
                break;
        }
        if (comparator != null) {
            Collections.sort(items, comparator);
        } else if (type == ListCreateType.TITLE) {
            Collections.sort(items, MGOnlineContentsListItem.sortByName);
        } else if (type == ListCreateType.AUTHOR) {
            Collections.sort(items, SORT_BY_AUTHOR);
        }

        List<StoreListViewAdapter.ContentIdWithIndex> result = new ArrayList<StoreListViewAdapter.ContentIdWithIndex>();
        if (items.isEmpty()) {
            return result;
        }
        if (title != null) {
            result.add(new StoreListViewAdapter.ContentIdWithIndex(true, title, null, null));
        }
        String lastIndex = null;
        for (MGOnlineContentsListItem item : items) {
            if (type == ListCreateType.TITLE || type == ListCreateType.AUTHOR) {
                // Title and author lists get an index row at each new first letter.
                String text = (type == ListCreateType.TITLE) ? item.getName() : item.getAuthor();
                String index = (text == null || text.length() == 0) ? "" : text.substring(0, 1).toUpperCase(Locale.ROOT);
                if (!index.equals(lastIndex)) {
                    result.add(new StoreListViewAdapter.ContentIdWithIndex(true, index, null, null));
                    lastIndex = index;
                }
            }
            result.add(new StoreListViewAdapter.ContentIdWithIndex(false, item.getName(), item.getAuthor(), item.contentId));
        }
        return result;
    }

    /** Orders items by author, ignoring case; a missing author sorts first. */
    private static final Comparator<MGOnlineContentsListItem> SORT_BY_AUTHOR = new Comparator<MGOnlineContentsListItem>() {
        @Override
        public int compare(MGOnlineContentsListItem a, MGOnlineContentsListItem b) {
            String x = a.getAuthor() == null ? "" : a.getAuthor();
            String y = b.getAuthor() == null ? "" : b.getAuthor();
            return String.CASE_INSENSITIVE_ORDER.compare(x, y);
        }
    };

    private static boolean contains(String text, String lowerKey) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerKey);
    }

    /**
     * Uses the creator that {@link StoreConfig} registers for the tag group.
     */
    private static void createByTag(SLIM_CONFIG.TagGroupType tagGroupType, String key, Collection<MGOnlineContentsListItem> src,
                                    ArrayList<MGOnlineContentsListItem> dst) {
        if (tagGroupType == null || key == null) {
            return;
        }
        StoreConfig.ListCreateItem listCreateItem = StoreConfig.ListCreateItem.NONE;
        for (Pair<SLIM_CONFIG.TagGroupType, StoreConfig.ListCreateItem> p : StoreConfig.listCreateItemsByGroup) {
            if (p.first == tagGroupType) {
                listCreateItem = p.second;
                break;
            }
        }
        for (ContentsArrayListCreateInterface creater : StoreConfig.contentsArrayListCreaters) {
            if (creater.getListCreateItem() == listCreateItem) {
                creater.createContentsArrayList(key, src, dst);
                return;
            }
        }
    }
}
