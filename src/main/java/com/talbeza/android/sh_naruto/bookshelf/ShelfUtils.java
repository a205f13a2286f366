/*
 * Bookshelf helpers for a manga/book reader app. They compute cover layout offsets, add content
 * ids to the main shelf and rebuild one shelf per series from it, and give comparators that order
 * content ids by dates, titles or volume numbers. They also read shelf flags and the stored
 * current-shelf id, and run a bounded cover bitmap cache plus a cover-load queue that passes work
 * from the main thread to a background HandlerThread and back. Shelf writes run on worker threads:
 * an AsyncTask in addToBookshelfWithProgress, or a plain thread locked on ShelfUtils.class in
 * addToBookshelvesAsync. Both paths finish by calling rebuildEachSeriesShelves, so the series
 * shelf follows the main shelf.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public final class ShelfUtils {


    /**
     * @return カバー画像の上端からカード上部までのマージン
     */
    public static int calcCoverTopOffset(Context context, float coverScale, int indicatorHeight) {
        // The cast applies to coverScale alone, so its fraction is dropped before the pixel sizes
        // are added; for example a scale of 12.7 adds 12 to the shadow size, the grid top margin
        // and the indicator height.
        Resources res = context.getResources();
        return (int) coverScale + res.getDimensionPixelSize(R.dimen.cover_shadow_size) +
                res.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_top) +
                indicatorHeight;
    }


    public static boolean addToBookshelfWithProgress(final Activity activity, final String contentsId) {
        final PBApplication application = (PBApplication)activity.getApplication();
        MGPurchaseContentsManager contentsManager = application.getContentsManager();
        // The merge below needs the store's contents list, so the method stops with a toast and
        // returns false before any dialog or task is made.
        if(!contentsManager.isContentsListReceived()) {
            Toast.makeText(activity, "process cancelled: store is not prepared yet.", Toast.LENGTH_SHORT).show();
            return false;
        }

        final ProgressDialog dialog = new ProgressDialog(activity);
        // The dialog is registered with the dialog manager before the task starts, so it is known
        // there before onPreExecute shows it.
        MGDialogManager.registerDialogContext(dialog, activity);

        new AsyncTask<Void, Integer, Void>() {
            @Override protected void onPreExecute() {
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog cannot be cancelled, and the key listener consumes each key for which
                // MGDialogManager.isDismissKey returns true, so the dialog stays up until
                // onPostExecute dismisses it.
                dialog.setCancelable(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        return MGDialogManager.isDismissKey(keyCode);
                    }
                });
                dialog.setMax(1);
                dialog.setMessage("loading…");
                dialog.show();
            }

            @Override
            protected void onPostExecute(Void unused) {
                dialog.dismiss();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Each update carries (progress, max). When the two are equal the merge loop is
                // done and the text switches to the database save. With an empty contents list the
                // (0, 0) update already makes this switch.
                dialog.setProgress(values[0]);
                dialog.setMax(values[1]);
                if(values[0].equals(values[1])) {
                    dialog.setMessage("save to database…");
                }
            }

            @Override protected Void doInBackground(Void... params) {
                MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(final List<MGOnlineContentsListItem> contentsItems) {
                        // This update is published before the item count is read. Its values are 0
                        // and -1, which differ, so the message stays on loading.
                        publishProgress(0, -1);
                        int items = contentsItems.size();
                        publishProgress(0, items);
                        MGDatabaseManager dbManager = application.getDatabaseManager();
                        // The ids already stored for contentsId come first in this list, and each
                        // id from the store that is not yet present is appended after them.
                        // contains is a linear scan, so the list keeps its order and gets no
                        // duplicates.
                        ArrayList<String> contentsIdArray = dbManager.getBookshelfContentIds(contentsId);
                        int progress = 0;
                        for(MGOnlineContentsListItem item : contentsItems) {
                            if(!contentsIdArray.contains(item.getContentsId())) {
                                contentsIdArray.add(item.getContentsId());
                            }
                            ++progress;
                            // Progress is sent every tenth item to limit UI updates. With 25
                            // items, updates go out at 10 and 20, and the call after the loop
                            // sends 25 of 25.
                            if(progress % 10 == 0) {
                                publishProgress(progress, items);
                            }
                        }
                        publishProgress(progress, items);
                        // The merged list is written in one call after the loop finishes.
                        dbManager.addBookshelfContents(contentsId, contentsIdArray);
                        return 0;
                    }
                });
                // The series shelves are rebuilt here, still on the background thread, after the
                // contents list operation returns. The dialog is dismissed only after this
                // rebuild.
                rebuildEachSeriesShelves();
                return null;
            }
        }.execute();

        // true means only that the task was started. The merge and the rebuild finish later, when
        // the dialog closes.
        return true;
    }


    /**
     * shelf flags Utils
     */
    final static int FLAG_HAS_BOOKMARK = 0x01;
    /**
     * Each flag is a distinct single bit, so adding them in getShelfFlags gives the same value as
     * OR-ing them.
     */
    final static int FLAG_FINISH_READING = 0x02;
    final static int FLAG_ON_SHELF = 0x04;

    /**
     * @param contentsId 調べるコンテンツのID
     * @param bookshelf 調べる対象の本棚インスタンス
     * @return flag bits: bit0 is bookmark, bit1 is "finish reading", bit2 is on shelf.
     */
    static int getShelfFlags(String contentsId, Bookshelf bookshelf) {
        int flagBits = 0;
        // Each test adds its bit or 0. A book that is on the shelf and has a bookmark but is not
        // finished gives 4 + 1 = 5.
        flagBits += bookshelf.containsBook(contentsId) ? FLAG_ON_SHELF : 0;
        flagBits += (BookshelfDB.isFinishReading(contentsId)) ? FLAG_FINISH_READING : 0;
        flagBits += (BookshelfDB.hasBookmark(contentsId)) ? FLAG_HAS_BOOKMARK : 0;
        return flagBits;
    }

    /**
     * @param contentsId 調べるコンテンツのIDのリスト
     * @param bookshelf 調べる対象の本棚インスタンス
     * @return 各コンテンツのフラグ値のリスト
     */
    static ArrayList<Integer> getShelfFlagsList(ArrayList<String> contentsId, Bookshelf bookshelf) {
        // The output has one entry per input id, in the same order, and each entry holds the full
        // flag bits, not only the bookmark bit.
        ArrayList<Integer> isHasBookmarkList = new ArrayList<Integer>();
        for(String id : contentsId) {
            isHasBookmarkList.add(getShelfFlags(id, bookshelf));
        }
        return isHasBookmarkList;
    }


    public static final Comparator<String> sortByDateThenContents = new Comparator<String>() {
        @Override
        public int compare(String contentsIdLhs, String contentsIdRhs) {
            // The download date decides first. byContentsOrder only breaks ties, including the
            // case where neither id has a date.
            int r = byDownloadDate.compare(contentsIdLhs, contentsIdRhs);
            if(r == 0) {
                return byContentsOrder.compare(contentsIdLhs, contentsIdRhs);
            }
            return r;
        }
    };
    public static final Comparator<String> byDownloadDate = new Comparator<String>() {
        @Override
        public int compare(String contentsIdLhs, String contentsIdRhs) {
            Date lhsDate = BookshelfDB.getDownloadDate(contentsIdLhs);
            Date rhsDate = BookshelfDB.getDownloadDate(contentsIdRhs);
            // Ids without a download date sort after dated ones. The comparison result is negated,
            // so a later date comes before an earlier one.
            if(lhsDate == null && rhsDate == null) {
                return 0;
            }
            if(lhsDate == null) {
                return 1;
            }
            if(rhsDate == null) {
                return -1;
            }
            return lhsDate.compareTo(rhsDate) * -1; // invert order, display a newer item first.
        }
    };

    public static final Comparator<String> sortByAltDateThenContents = new Comparator<String>() {

        @Override
        public int compare(String contentsIdLhs, String contentsIdRhs) {
            // This is the same pattern as sortByDateThenContents, but it uses the last-open date
            // from byAltDate as the primary key.
            int r = byAltDate.compare(contentsIdLhs, contentsIdRhs);
            if(r == 0) {
                return byContentsOrder.compare(contentsIdLhs, contentsIdRhs);
            }
            return r;
        }
    };
    public static final Comparator<String> byAltDate = new Comparator<String>() {

        @Override
        public int compare(String contentsIdLhs, String contentsIdRhs) {
            Date lhsDate = BookshelfDB.getLastOpenDate(contentsIdLhs);
            Date rhsDate = BookshelfDB.getLastOpenDate(contentsIdRhs);
            // The last-open date follows the same rules as the download date: undated ids go last
            // and the most recently opened come first.
            if(lhsDate == null && rhsDate == null) {
                return 0;
            }
            if(lhsDate == null) {
                return 1;
            }
            if(rhsDate == null) {
                return -1;
            }
            return lhsDate.compareTo(rhsDate) * -1; // invert order, display a newer item first.
        }
    };

    public static final Comparator<String> byContentsOrder = new Comparator<String>() {
        @Override
        public int compare(String contentsIdLhs, String contentsIdRhs) {
            // Items are looked up in BookshelfDB. Ids with no item sort last, and two such ids
            // compare equal. Known items are ordered by the item class's own
            // date-descending-then-sort-order comparator.
            MGOnlineContentsListItem itemLhs = BookshelfDB.getContentsItem(contentsIdLhs);
            MGOnlineContentsListItem itemRhs = BookshelfDB.getContentsItem(contentsIdRhs);
            if(itemLhs == null && itemRhs == null) {
                return 0;
            }
            if(itemLhs == null) {
                return 1;
            }
            if(itemRhs == null) {
                return -1;
            }
            return MGOnlineContentsListItem.sortByDateDescThenSortOrder.compare(itemLhs, itemRhs);
        }
    };

    public static final Comparator<String> byTitleThenRank = new Comparator<String>() {
        @Override
        public int compare(String contentsIdLhs, String contentsIdRhs) {

            // Items come from MGContentsManager, not BookshelfDB, so an id missing from the online
            // list sorts after every known one.
            MGOnlineContentsListItem itemLhs = MGContentsManager.getOnlineItem(contentsIdLhs);
            MGOnlineContentsListItem itemRhs = MGContentsManager.getOnlineItem(contentsIdRhs);

            if( itemLhs == null && itemRhs == null ) {
                return  0;
            }
            if( itemLhs == null ) {
                return  1;
            }
            if( itemRhs == null ) {
                return  -1;
            }
            String lhsContentsTitle = itemLhs.getThumbnailText();
            String rhsContentsTitle = itemRhs.getThumbnailText();

            // A missing thumbnail text sorts after a present one. When both are missing, they are
            // treated as equal empty strings, so the volume and subtitle still decide the order.
            if(lhsContentsTitle == null && rhsContentsTitle == null) {
                lhsContentsTitle = "";
                rhsContentsTitle = "";
            }else{
                if(lhsContentsTitle == null) {
                    return  1;
                }
                if(rhsContentsTitle == null) {
                    return  -1;
                }
            }

            // Titles compare with String.compareTo, which is case-sensitive and ordered by UTF-16
            // code units.
            int r = lhsContentsTitle.compareTo(rhsContentsTitle);
            if( r != 0 )     return  r;

            int lhsRank = itemLhs.serialVolume;
            int rhsRank = itemRhs.serialVolume;
            // Within one title, the higher serialVolume comes first. Volumes 3 and 5 give 5 - 3 =
            // 2, which is positive, so volume 5 sorts ahead of volume 3.
            r = rhsRank - lhsRank;
            if( r != 0 )     return  r;

            String lhsContentsSubtitle = itemLhs.getSubtitle();
            String rhsContentsSubtitle = itemRhs.getSubtitle();

            // A null subtitle counts as empty, so it sorts before any non-empty subtitle.
            if(lhsContentsSubtitle == null) {
                lhsContentsSubtitle = "";
            }
            if(rhsContentsSubtitle == null) {
                rhsContentsSubtitle = "";
            }

            r = lhsContentsSubtitle.compareTo(rhsContentsSubtitle);
            return  r;
        }
    };
    public static final Comparator<String> bySeriesName = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            // The series name is the item's thumbnail text. Unknown ids and missing names become
            // "", which sorts before any non-empty name.
            String lhsSeries = getSeriesNameOrNull(lhs);
            lhsSeries = (lhsSeries == null) ? "" : lhsSeries;
            String rhsSeries = getSeriesNameOrNull(rhs);
            rhsSeries = (rhsSeries == null) ? "" : rhsSeries;
            return lhsSeries.compareTo(rhsSeries);
        }
    };

    public static final Comparator<String> byRankDescending = new Comparator<String>() {
        @Override
        public int compare(String contentsIdLhs, String contentsIdRhs) {

            // This orders by volume alone, higher first, with unknown ids last. It uses the same
            // rhs - lhs difference as byTitleThenRank.
            MGOnlineContentsListItem itemLhs = MGContentsManager.getOnlineItem(contentsIdLhs);
            MGOnlineContentsListItem itemRhs = MGContentsManager.getOnlineItem(contentsIdRhs);

            if( itemLhs == null && itemRhs == null ) {
                return  0;
            }
            if( itemLhs == null ) {
                return  1;
            }
            if( itemRhs == null ) {
                return  -1;
            }
            int lhsRank = itemLhs.serialVolume;
            int rhsRank = itemRhs.serialVolume;
            return rhsRank - lhsRank;
        }
    };

    /**
     * addToBookshelvesAsync calls this on its worker thread, not the main thread, after it
     * releases the ShelfUtils.class lock.
     */
    public interface AddToBookshelvesResultListener {
        void onResult(ShelfUtils.Result result);
    }

    static public void addToBookshelf(String contentsId, MGDatabaseManager databaseManager) {
        // An id that is not in the online contents list is dropped here without any callback. A
        // known id is sent as a one-element list with no listener, so its Result is never
        // reported.
        MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(contentsId);
        if(contentsItem == null) {
            return;
        }

        List<String> contentsIdListToAdd = new ArrayList<String>();
        contentsIdListToAdd.add(contentsId);
        addToBookshelvesAsync(contentsIdListToAdd, databaseManager, null);
    }

    static String getContentsTitle(String contentsId) {
        // This returns null when the id is unknown in the online contents list, otherwise the
        // item's name.
        MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(contentsId);
        if(contentsItem == null) {
            return null;
        }
        return contentsItem.getName();
    }

    public static String getSeriesIdOrNull(String contentsId) {
        MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(contentsId);
        if(contentsItem == null) {
            return null;
        }
        // The series id is the item's detail text. rebuildEachSeriesShelves groups books by this
        // same value.
        return contentsItem.getDetailText();
    }

    public static String getSeriesNameOrNull(String contentsId) {
        MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(contentsId);
        if(contentsItem == null) {
            return null;
        }
        // The series name is the item's thumbnail text, which is also the title that existing
        // per-series shelves are matched by.
        return contentsItem.getThumbnailText();
    }

    /** 現在表示中の本棚種別の Config 設定名 */
    private static final String CURR_SHELF_ID_KEY = "CurrentShelfId";

    /**
     * 現在表示中の本棚種別のIDを取得する。
     *
     * @return 現在表示中の本棚種別のID
     */
    static int getCurrentShelfId() {
        // The fallback of 0 is used when no shelf id has been stored yet, so the first entry of
        // ShelfConfig.shelfTypes counts as current by default.
        return Config.getInstance().getInteger(CURR_SHELF_ID_KEY, 0);
    }

    /**
     * 現在表示中の本棚種別のIDを設定する。設定値はConfigに保存する。
     */
    static void setCurrentShelfId(int shelfId) {
        // setIfChanged is used, so storing the current value again leaves the Config as it is.
        Config.getInstance().setIfChanged(CURR_SHELF_ID_KEY, shelfId);
    }

    /**
     * 本棚を ShelfConfig の種別順、マイ本棚、シリーズ別本棚の順に並べ替える。
     */
    public static ArrayList<Bookshelf> sortShelves(ArrayList<Bookshelf> shelves) {
        // ALL_SHELF and SERIES_SHELF are kept in a map with at most one shelf per type, so a later
        // shelf of the same type replaces an earlier one. MY_SHELF and EACH_SERIES_SHELF shelves
        // are all kept, in their input order. Types not listed in the switch are dropped.
        HashMap<Bookshelf.ShelfType, Bookshelf> fixedShelves = new HashMap<Bookshelf.ShelfType, Bookshelf>();
        ArrayList<Bookshelf> myShelves = new ArrayList<Bookshelf>();
        ArrayList<Bookshelf> eachSeriesShelves = new ArrayList<Bookshelf>();
        for (Bookshelf bookshelf : shelves) {
            switch (bookshelf.shelfType) {
                case ALL_SHELF:
                    fixedShelves.put(Bookshelf.ShelfType.ALL_SHELF, bookshelf);
                    break;
                case MY_SHELF:
                    myShelves.add(bookshelf);
                    break;
                case SERIES_SHELF:
                    fixedShelves.put(Bookshelf.ShelfType.SERIES_SHELF, bookshelf);
                    break;
                case EACH_SERIES_SHELF:
                    eachSeriesShelves.add(bookshelf);
                    break;
                default:
                    break;
            }
        }
        ArrayList<Bookshelf> sortedShelves = new ArrayList<Bookshelf>();
        // Fixed shelves follow the order of ShelfConfig.shelfTypes, and a type with no shelf is
        // skipped. If shelfTypes lists ALL_SHELF then SERIES_SHELF, the input [series A, my B, all
        // C] becomes [C, B, A].
        for (Bookshelf.ShelfType shelfType : ShelfConfig.shelfTypes) {
            Bookshelf bookshelf = fixedShelves.get(shelfType);
            if (bookshelf != null) {
                sortedShelves.add(bookshelf);
            }
        }
        sortedShelves.addAll(myShelves);
        sortedShelves.addAll(eachSeriesShelves);
        return sortedShelves;
    }


    static void rebuildEachSeriesShelves() {
        BookshelfDB bookshelfDB = BookshelfDB.getInstance();

        // Only books on the main shelf are grouped here. Books whose online item is unknown or has
        // no detail text get no series shelf.
        ArrayList<Bookshelf> allEditableShelves = BookshelfDB.getShelves();
        ArrayList<String> allShelfItems = bookshelfDB.getShelfContents(BookshelfDB.getMainShelf());

        // 既存の Bookshelf を探す
        HashMap<String, Bookshelf> contentsSeriesMap = new HashMap<String, Bookshelf>();
        // Existing per-series shelves are keyed by their title, the series name they are created with.
        for (Bookshelf bookshelf : allEditableShelves) {
            // Existing per-series shelves are found by title so they can be reused. Other editable
            // shelf types are ignored by this rebuild.
            if( bookshelf.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF )
                contentsSeriesMap.put(bookshelf.title, bookshelf);
        }

        // コンテンツからシリーズ情報と、新しいBookshelfListに加えるべきコンテンツを持ったリストを作成
        HashMap<String, String> seriesWithNameMap = new HashMap<String, String>();
        ArrayList<MGOnlineContentsListItem> seriesItems = new ArrayList<MGOnlineContentsListItem>();
        for (String contentsId : allShelfItems) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
            if (item != null && item.getDetailText() != null) {
                // When several items share a series id, the thumbnail text of the last one read
                // wins as the series name.
                seriesWithNameMap.put(item.getDetailText(), item.getThumbnailText());
                seriesItems.add(item);
            }
        }

        // シリーズIDごとに本棚情報をまとめる
        TreeMap<String, BookshelfDB.EachSeriesShelfInfo> newBookshelfMap = new TreeMap<String, BookshelfDB.EachSeriesShelfInfo>(
                bookshelfDB.createSeriesComparator(seriesWithNameMap));
        // The TreeMap uses the comparator built from the id-to-name map, so the per-series shelves
        // come out in the order that comparator defines, not in main-shelf order.
        for (MGOnlineContentsListItem item : seriesItems) {
            String seriesId = item.getDetailText();

            BookshelfDB.EachSeriesShelfInfo shelfInfo = newBookshelfMap.get(seriesId);
            if (shelfInfo == null) {
                // 既存の本棚を探す
                Bookshelf knownShelf = contentsSeriesMap.get(seriesWithNameMap.get(seriesId));
                // Each new info gets the series name and the existing shelf that has the same
                // title, or null when there is none. The info is created only on the first book of
                // its series, and every book appends its id after that.
                shelfInfo = bookshelfDB.new EachSeriesShelfInfo(seriesWithNameMap.get(seriesId), knownShelf);
                newBookshelfMap.put(seriesId, shelfInfo);
            }

            String contentsId = item.getContentsId();
            shelfInfo.bookIds.add(contentsId);
        }

        ArrayList<String> seriesShelfIds = new ArrayList<String>();
        ArrayList<Bookshelf> allSeriesBookshelf = new ArrayList<Bookshelf>();
        // 新しいリストの各本棚インスタンスに中身を追加する
        for (BookshelfDB.EachSeriesShelfInfo shelfInfo : newBookshelfMap.values()) {
            String representativeContentsId = null;

            ArrayList<String> bookIds = shelfInfo.bookIds;
            if (bookIds == null || bookIds.isEmpty()) {
                // 空なら作る必要がない
            } else {
                // Each series' ids are sorted with BookshelfDB's item comparator. The first id
                // after sorting represents the series on the series shelf.
                Collections.sort(bookIds, bookshelfDB.itemComparator);
                representativeContentsId = bookIds.get(0);
            }

            if (representativeContentsId != null) {
                seriesShelfIds.add(representativeContentsId);
                Bookshelf shelf = shelfInfo.bookshelf;
                // The sorted ids become the contents of that series' shelf, and the shelf is
                // collected for the replacement below.
                BookshelfDB.updateShelfContents(shelf, bookIds);
                allSeriesBookshelf.add(shelf);
            }
        }

        // 各シリーズ本棚の更新を反映させる
        boolean ok = bookshelfDB.replaceEditableShelves(allSeriesBookshelf);
        // If replacing the editable shelves fails, the series shelf is emptied, so it never lists
        // representatives of shelves that were not stored.
        if (!ok) {
            seriesShelfIds.clear();
        }
        bookshelfDB.setShelfContents(BookshelfDB.getSeriesShelf(), seriesShelfIds);
    }

    public static boolean canShowOnShelf(String contentsId, int contentsStatusMask) {
        // Only the status mask value 2 gets the extra check. Every other mask value can always be
        // shown.
        if (contentsStatusMask != 2) {
            return true;
        }
        // The current shelf id is compared with ALL_SHELF's position in ShelfConfig.shelfTypes.
        // indexOf gives -1 when ALL_SHELF is not listed, which then matches only a stored id of
        // -1. On that shelf, the result is whatever MGDownloadManager.isDownloadBlocked returns
        // for the id.
        if (Arrays.asList(ShelfConfig.shelfTypes).indexOf(Bookshelf.ShelfType.ALL_SHELF) == getCurrentShelfId()) {
            return MGDownloadManager.isDownloadBlocked(contentsId);
        }
        return true;
    }

    public static int getShelfConfigValue(int position, Bookshelf.ShelfType shelfType){
        int value = 0;
        switch (shelfType) {
            case EACH_SERIES_SHELF:
                // Each shelf type reads its own array, and the modulo cycles through it: position
                // 5 in a 3-entry array reads index 2. A negative position gives a negative index,
                // and an empty array makes the modulo throw. A type not matched by the switch
                // returns 0.
                value = (ShelfConfig.compactBackground)[position % ShelfConfig.compactBackground.length];
                break;
            case MY_SHELF:
                value = (ShelfConfig.landscapeBackground)[position % ShelfConfig.landscapeBackground.length];
                break;
            case SERIES_SHELF:
                value = (ShelfConfig.tabletBackground)[position % ShelfConfig.tabletBackground.length];
                break;
            case ALL_SHELF:
                value = (ShelfConfig.portraitBackground)[position % ShelfConfig.portraitBackground.length];
                break;
        }

        return value;
    }

    abstract public static class CoverCache {
        /**
         * The map is private, so subclasses can only drop entries through remove or clear. Each
         * public method locks on the cache instance.
         */
        private final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
        int maxSize = 10;

        abstract protected void evictOldest();

        /**
         * A missing key and a key stored with a null bitmap both return null.
         */
        public final synchronized Bitmap get(String key) {
            Bitmap bitmap = bitmaps.get(key);
            if (bitmap != null)
                return bitmap;
            return null;
        }

        public final synchronized void put(String key, Bitmap bitmap) {
            // Eviction runs only when the map is full and the key is new, so replacing an existing
            // key never evicts. evictOldest runs while the lock is held and may call remove,
            // because Java monitors are reentrant. The size stays at maxSize only if evictOldest
            // removes an entry.
            if (bitmaps.size() >= maxSize && !bitmaps.containsKey(key)) {
                // リソースの上限に達したので適当のものを破棄
                evictOldest();
            }
            bitmaps.put(key, bitmap);
        }

        public final synchronized void remove(String key) {
            bitmaps.remove(key);
        }

        public final synchronized void clear() {
            bitmaps.clear();
        }
    }

    public abstract static class CoverLoadManager {
        /** 表示中でないカバーのロード要求は無効にする。 */
        protected abstract boolean isRequestWanted(int coverId);

        /**
         * This field is null whenever the worker thread is not running. The main handler's
         * dispatch checks it before handing work over.
         */
        private Handler subThreadHandler = null;
        private boolean paused = false;
        public final void stop() {
            // paused is set first, so dispatch messages, the worker and the completion post all
            // return early while the thread and the queue are torn down.
            paused = true;
            stopSubThread();
            requests.clear();
        }


        public final void start() {
            // Clearing paused before starting the thread lets enqueue accept requests again.
            // Requests dropped by stop are not restored.
            paused = false;
            startSubThread();
        }

        /**
         * ロード要求を積む
         */
        public final void enqueue(CoverLoadRequest request) {
            if (paused)
                return;

            // 規定量を超えた要求は、表示されてないものの要求を破棄し、それでも超えていた場合は最も古い要求を破棄する。
            boolean isDuplicated = false;
            // The duplicate check runs only when the queue is full. Below capacity, an equal
            // request is appended again.
            if(requests.size() == maxRequests) {
                // まず、表示されていないcoverIdの要求
                for(Iterator<CoverLoadRequest> itr = requests.iterator(); itr.hasNext(); ) {
                    CoverLoadRequest r = itr.next();
                    // A full queue first drops requests for covers isRequestWanted rejects. It
                    // keeps wanted ones and notes whether one of them equals the new request.
                    if(!isRequestWanted(r.coverId)) {
                        itr.remove();
                    }else{
                        if(r.equals(request)) {
                            // 要求重複なので無視する
                            isDuplicated = true;
                        }
                    }
                }
            }
            if(isDuplicated) {
                return;
            }

            // 余裕がなければ最も古い要求を破棄する。
            if(requests.size() == maxRequests) {
                requests.remove(0);
            }
            requests.add(request);
            scheduleDispatch();
        }

        /** ロード要求を配信する。 */
        private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Dispatch always takes the head of the queue. A head that is no longer
                        // wanted is dropped and a new dispatch is scheduled, so stale requests are
                        // skipped one per message until a wanted one or an empty queue is reached.
                        if (paused || requests.isEmpty())
                            return;

                        CoverLoadRequest request = requests.get(0); // dispatch oldest item always.
                        if (!isRequestWanted(request.coverId)) {
                            requests.remove(0);
                            scheduleDispatch();
                            return;
                        }

                        // With no worker thread the request stays queued and is not sent.
                        if (subThreadHandler != null)
                            subThreadHandler.sendMessage(Message.obtain(subThreadHandler, 1, request));

                        break;
                    default:
                        Log.w("PUBLIS", "ShelfUtils:CoverLoadManager mMainHandler catch unknown message.");
                }
            }
        };

        private final ArrayList<CoverLoadRequest> requests = new ArrayList<CoverLoadRequest>();
        /**
         * Capacity of the request queue. At 1, a new request replaces the queued one unless it is
         * kept as a duplicate.
         */
        int maxRequests = 1;

        private void scheduleDispatch() {
            if(paused)
                return;
            // The hasMessages check keeps at most one dispatch message pending, so several
            // enqueues in a row schedule a single dispatch. The zero delay still puts it behind
            // messages already in the main looper.
            if(!mainHandler.hasMessages(1))
                mainHandler.sendMessageDelayed(Message.obtain(mainHandler, 1, null), 0);
        }

        private void startSubThread() {
            if (subThreadHandler != null)
                return;

            // The worker runs at background priority on its own HandlerThread, so the cover-load
            // tasks run off the main thread.
            HandlerThread thread = new HandlerThread("CoverLoadThreadManager",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            subThreadHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            final CoverLoadRequest request = (CoverLoadRequest)msg.obj;

                            // paused is checked again on the worker, so a request already handed
                            // over is skipped if stop ran in between.
                            if(paused)
                                return;
                            request.task.run();

                            // The completed request is removed and the next dispatch is scheduled
                            // on the main thread, where enqueue and dispatch also work on the
                            // list. remove uses equals, so it drops the first equal request.
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    requests.remove(request);
                                    if(paused) {
                                        // UI thread: カバーロード要求スレッドが停止された
                                        return;
                                    }
                                    scheduleDispatch();
                                }
                            });
                            break;
                        default:
                            Log.w("PUBLIS", "ShelfUtils:CoverLoadManager mSubThreadHandler catch unknown message.");
                    }
                }
            };
        }

        private void stopSubThread() {
            if (subThreadHandler == null)
                return;

            // The looper is quit before the handler is cleared. Messages still pending on both
            // handlers are removed, so no dispatch reaches the worker after this.
            subThreadHandler.getLooper().quit();
            subThreadHandler.removeMessages(1);
            subThreadHandler.removeMessages(0);
            subThreadHandler = null;
            mainHandler.removeMessages(1);
            mainHandler.removeMessages(0);
        }

    }

    public static class CoverLoadRequest {
        interface RunnableEndListener {
        }

        final Runnable task;
        private final String key;
        final int coverId;
        private final int variant;

        private RunnableEndListener endListener = null;

        public CoverLoadRequest(String key, int coverId, int variant,
                final Runnable task) {
            // The caller's task is wrapped in a new Runnable that only delegates to it, so the
            // stored task is never the caller's own object.
            this.task = new Runnable() {
                @Override
                public void run() {
                    task.run();
                }
            };
            this.key = key;
            this.coverId = coverId;
            this.variant = variant;
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends on coverId, variant and key, not on the task. Two requests for the
            // same cover and variant count as duplicates even with different tasks. key must not
            // be null here.
            if (!(o instanceof CoverLoadRequest))
                return false;

            CoverLoadRequest r = (CoverLoadRequest) o;
            if (coverId != r.coverId)
                return false;
            if (variant != r.variant)
                return false;
            if (!key.equals(r.key))
                return false;
            return true;
        }
    }


    public static void addPurchasedToBookshelves(final MGDatabaseManager databaseManager, final AddToBookshelvesResultListener resultListener) {
        final List<String> contentsIdsToAdd = new ArrayList<String>();
        MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public int run(final List<MGOnlineContentsListItem> contentsItems) {
                // Only items that are purchased or match status mask 129 are collected. Their ids
                // then go through addToBookshelvesAsync, which applies its own filters.
                for (MGOnlineContentsListItem item : contentsItems) {
                    if(item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                        @Override
                        public boolean check(MGOnlineContentsListItem item) {
                            return (item.isPurchased() || item.matchesStatusMask(129));
                        }
                    })) {
                        contentsIdsToAdd.add(item.contentId);
                    }
                }

                return 0;
            }
        });
        // The listener is passed through unchanged and receives the Result from the worker thread.
        addToBookshelvesAsync(contentsIdsToAdd, databaseManager, resultListener);
    }


    public static void addToBookshelvesAsync(final List<String> contentsIdListToAdd,
                                             final MGDatabaseManager databaseManager,
                                             final AddToBookshelvesResultListener resultListener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // result starts as RESULT_NG and is replaced on both branches below.
                ShelfUtils.Result result = ShelfUtils.Result.RESULT_NG;
                // The lock on ShelfUtils.class makes concurrent adds run one after another, so
                // each run reads a main shelf that already includes the previous run's additions.
                synchronized (ShelfUtils.class) {
                    BookshelfDB.getInstance();
                    ArrayList<String> originMainShelf = BookshelfDB.getMainShelf().getPurchasedBookIds();

                    /* 本棚に追加 */
                    List<Pair<String, Date>> contentIdDateArrayList = new ArrayList<Pair<String, Date>>();
                    // This working copy gets every id as it is accepted, so an id listed twice in
                    // the input is added only once.
                    List<String> mainShelf = new ArrayList<String>(originMainShelf);
                    Date firstNulldate = null;
                    for(String contentsId : contentsIdListToAdd) {
                        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                        if(item == null) {
                            continue;
                        }
                        // The flag is true for purchased or mask-129 items that are not
                        // bulk_buying. Only those items, not already on the shelf and not
                        // auto-renewable, are added.
                        boolean skipAddSubscribe = (item.isPurchased() || item.matchesStatusMask(129)) &&
                                item.getContentsType() != MGOnlineContentsListItem.ContentsType.bulk_buying;
                        if(!skipAddSubscribe || mainShelf.contains(contentsId)) {
                            // 本棚にすでに追加済み、または購読中ではないので、何もしない。
                        }else{
                            if(!item.isAutoRenewable()) {
                                Date date = item.getLastUpdated();
                                // Items without a last-updated date all get one shared timestamp,
                                // created at the first such item, so they tie on the download-date
                                // sort.
                                if(date == null) {
                                    if(firstNulldate == null) {
                                        firstNulldate = new Date();
                                        date = firstNulldate;
                                    }else{
                                        date = firstNulldate;
                                    }
                                }
                                mainShelf.add(contentsId);
                                contentIdDateArrayList.add( new Pair<String, Date>(contentsId, date));
                            }
                        }
                    }

                    // With nothing added, nothing is written. This is reported as
                    // RESULT_OK_NOUPDATE.
                    if(contentIdDateArrayList.size() == 0) {
                        result = ShelfUtils.Result.RESULT_OK_NOUPDATE;
                    }else{
                        // Dates are saved under DOWNLOAD_DATE before the ids are added to the main
                        // shelf. byDownloadDate reads these dates when it sorts.
                        databaseManager.saveShelfDates(contentIdDateArrayList, "DOWNLOAD_DATE");
                        BookshelfDB.getInstance();
                        Bookshelf mainBookshelf = BookshelfDB.getMainShelf();
                        List<String> addedContentsIds = new ArrayList<String>();
                        for (Pair<String, Date> contentIdDate : contentIdDateArrayList) {
                            addedContentsIds.add(contentIdDate.first);
                        }
                        mainBookshelf.saveBookIds(addedContentsIds);
                        result = ShelfUtils.Result.RESULT_OK;
                    }

                    // 本棚からのシリーズ構築を行う。
                    if(result == ShelfUtils.Result.RESULT_OK) {
                        ShelfUtils.rebuildEachSeriesShelves();
                    }else if(result == ShelfUtils.Result.RESULT_OK_NOUPDATE) {
                        // Without new books, the series shelves are rebuilt only if the series
                        // shelf lists an item BookshelfDB counts as hidden. If no per-series
                        // shelves exist, they are rebuilt whenever the main shelf has any book.
                        boolean shouldRebuild = false;
                        BookshelfDB.getInstance();
                        if(BookshelfDB.getEachSeriesShelfCount() > 0) {
                            ArrayList<String> seriesContents = BookshelfDB.readShelfContents(BookshelfDB.getSeriesShelf());
                            for (String seriesContentId : seriesContents) {
                                if(BookshelfDB.isHiddenItem(MGContentsManager.getOnlineItem(seriesContentId))) {
                                    shouldRebuild = true;
                                    break;
                                }
                            }
                        }else{
                            shouldRebuild = (BookshelfDB.getMainShelf().loadBookIds().size() != 0);
                        }
                        if(shouldRebuild) {
                            ShelfUtils.rebuildEachSeriesShelves();
                        }
                    }
                }
                // The listener runs after the lock is released, on this worker thread.
                if(resultListener != null) {
                    resultListener.onResult(result);
                }
            }
        });
        // The worker runs at minimum priority so the shelf writes compete less with the UI thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static int getReadButtonLabel(String contentsId){

        int resoucesId = R.string.shelf_btn_read;
        // Only the WALLPAPER category changes the label to open. A null or other category keeps
        // the read label.
        final BookInfoUtils.Category category = BookshelfDB.getBookCategory(contentsId);
        if (category != null) {
            switch (category) {
                case WALLPAPER :
                    resoucesId = R.string.shelf_btn_open;
                    break;
                default:
                    break;
            }
        }

        return resoucesId;
    }

    /** 本棚への追加処理の結果 */
    public enum Result {
        /** 失敗 */
        RESULT_NG,
        /** 成功 */
        RESULT_OK,
        /** 成功(追加項目なし) */
        RESULT_OK_NOUPDATE
    }
}
