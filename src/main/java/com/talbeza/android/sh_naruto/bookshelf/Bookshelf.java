/*
 * Holds one shelf's identity, type and sort order, together with its book ids and the current
 * selection, and moves the id list to and from BookshelfDB. reload replaces the in-memory ids with
 * the stored ones. sortBooks reorders them by sortType, using database dates and ShelfUtils
 * comparators. The selection methods toggle ids, and removeSelectedBooks then drops those ids and
 * stores the list. getBookInfo serves the adapter from either the primary or the secondary list.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Bookshelf {

    public UUID id;
    public String title;
    public String category;
    public SortType sortType;
    public ShelfType shelfType;
    ShelfBookInfoArray bookInfos;
    boolean modified;

    private BookshelfDB database = null;

    /** 本棚の種類。 */
    public enum ShelfType {
        /** 本棚でない */
        NONE,
        /** すべて */
        ALL_SHELF,
        /** マイ本棚 */
        MY_SHELF,
        /** シリーズ本棚 */
        SERIES_SHELF,
        /** 各シリーズ本棚 */
        EACH_SERIES_SHELF;

        /**
         * @param index インデックス
         * @return インデックスに応じた本棚タイプ
         */
        public static ShelfType fromIndex(int index) {
            ShelfType[] value = ShelfType.values();
            // Out-of-range indexes, including negative ones, map to NONE instead of throwing.
            if (index < 0 || value.length <= index) {
                return NONE;
            }
            return value[index];
        }

        /**
         * @param type 本棚種類
         * @return その本棚種類のインデックス
         */
        public static int indexOf(ShelfType type) {
            ShelfType[] value = ShelfType.values();
            for (int i = 0, len = value.length; i < len; i++) {
                // Returns the value's position in values(); a null type throws
                // NullPointerException at equals.
                if (type.equals(value[i])) {
                    return i;
                }
            }
            return 0;
        }
    }

    /** ソートの種類。 */
    public enum SortType {
        /** 指定なし */
        NONE,
        /** 最終読了日 */
        LAST_OPEN_DATE,
        /** 購入日 */
        PURCHASED_DATE,
        /** シリーズ・巻数順 */
        SERIES,
        /** ジャンル別 */
        GENRE,
        /** 本棚作品一覧のソートで巻数順に並べ替えるときに使用する */
        SERIAL_VOLUME,
        /** シリーズ名(カタカナ順) */
        SERIES_SHELF_TITLE_HURIGANA;

        /**
         * @param index インデックス
         * @return インデックスに応じたソートタイプ
         */
        public static SortType fromIndex(int index) {
            SortType[] value = SortType.values();
            if (index < 0 || value.length <= index) {
                return NONE;
            }
            return value[index];
        }

        /**
         * @param type ソートタイプ
         * @return そのソートタイプのインデックス
         */
        public static int indexOf(SortType type) {
            // Same lookup as ShelfType.indexOf, including the NullPointerException on a null type.
            SortType[] value = SortType.values();
            for (int i = 0, len = value.length; i < len; i++) {
                if (type.equals(value[i])) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * @param uuid UUID
     * @param title タイトル
     * @param category カテゴリ
     * @param sortType ソートタイプ
     * @param shelfType 本棚タイプ
     * @param database DBオブジェクト
     */
    public Bookshelf(String uuid, String title, String category, SortType sortType,
            ShelfType shelfType, BookshelfDB database) {
        modified = false;
        // A null uuid gives a new shelf with a random id. A non-null uuid must be in UUID form, or
        // fromString throws IllegalArgumentException.
        if (uuid == null) {
            this.id = UUID.randomUUID();
        } else {
            this.id = UUID.fromString(uuid);
        }
        this.title = title;
        this.category = category;
        this.sortType = sortType;
        this.shelfType = shelfType;
        this.database = database;

        // Starts empty; the ids are filled by reload, or replaced in the copy constructor.
        bookInfos = new ShelfBookInfoArray(new ArrayList<String>());
    }

    /**
     * @param title タイトル
     * @param category カテゴリ
     * @param shelfType 本棚タイプ
     * @param database DBオブジェクト
     */
    public Bookshelf(String title, String category, ShelfType shelfType, BookshelfDB database) {
        // New shelves take the sort type configured in ShelfConfig.
        this(null, title, category, ShelfConfig.sortType, shelfType, database);
    }

    public Bookshelf(Bookshelf from) {
        this(from.id.toString(), from.title, from.category, from.sortType, from.shelfType,
                from.database);
        // A copy keeps the same id and database but gets its own ShelfBookInfoArray, built from
        // the source's.
        this.bookInfos = new ShelfBookInfoArray(from.bookInfos);
        this.modified = from.modified;
    }

    public final ArrayList<String> getPurchasedBookIds() {
        return database.getShelfContents(this);
    }

    public final ArrayList<String> getBookIds() {
        return new ArrayList<String>(this.bookInfos.primaryIds);
    }

    public final ArrayList<String> loadBookIds() {
        return database.getShelfContents(this);
    }

    public final boolean saveBookIds(List<String> ids) {
        BookshelfDB db = this.database;
        // Writes through the shared database manager under the class-wide write lock, and notifies
        // observers only after the lock is released; always returns true.
        BookshelfDB.writeLock.lock();
        try {
            BookshelfDB.databaseManager.replaceBookshelfContents(this.id.toString(), ids);
        } finally {
            BookshelfDB.writeLock.unlock();
        }
        db.dataSetObservable.notifyChanged();
        return true;
    }

    /**
     * Always returns true, and removeSelectedBooks passes that result on.
     */
    public final boolean storeBookIds(ArrayList<String> ids) {
        database.setShelfContents(this, ids);
        return true;
    }

    @SuppressWarnings("unchecked")
    public final void reload(boolean restoreSelection) {
        ShelfBookInfoArray infos = this.bookInfos;
        ArrayList<String> ids = database.getShelfContents(this);
        // The selection is copied before it is cleared, so it can be restored afterwards.
        ArrayList<String> oldSelection = (ArrayList<String>) infos.selectedIds.clone();
        infos.primaryIds.clear();
        infos.primaryIds = ids;
        infos.selectedIds.clear();
        infos.extraIds.clear();
        // Restore the previous selection without duplicates.
        if (restoreSelection) {
            for (String selectedId : oldSelection) {
                if (!infos.selectedIds.contains(selectedId)) {
                    infos.selectedIds.add(selectedId);
                }
            }
        }
        // The secondary list, which getBookInfo reads when isSecondary is true, is dropped and has
        // to be built again.
        if (infos.secondaryIds != null) {
            infos.secondaryIds.clear();
            infos.secondaryIds = null;
        }
    }

    public final void sortBooks() {
        ShelfBookInfoArray infos = this.bookInfos;
        // The date sorts put undated books last, with each group ordered by its own comparator;
        // e.g. under PURCHASED_DATE, a book without a publish date follows every dated one.
        switch (this.sortType) {
            case LAST_OPEN_DATE: {
                // Books never opened come after the dated ones.
                ArrayList<String> dated = new ArrayList<String>();
                ArrayList<String> undated = new ArrayList<String>();
                for (String bookId : infos.primaryIds) {
                    if (BookshelfDB.getLastOpenDate(bookId) == null) {
                        undated.add(bookId);
                        continue;
                    }
                    dated.add(bookId);
                }
                Collections.sort(dated, ShelfUtils.sortByAltDateThenContents);
                Collections.sort(undated, ShelfUtils.byContentsOrder);
                infos.primaryIds.clear();
                infos.primaryIds.addAll(dated);
                infos.primaryIds.addAll(undated);
                return;
            }
            case PURCHASED_DATE: {
                ArrayList<String> dated = new ArrayList<String>();
                ArrayList<String> undated = new ArrayList<String>();
                for (String bookId : infos.primaryIds) {
                    if (BookshelfDB.getPublishDate(bookId) == null) {
                        undated.add(bookId);
                        continue;
                    }
                    dated.add(bookId);
                }
                Collections.sort(dated, ShelfUtils.sortByDateThenContents);
                Collections.sort(undated, ShelfUtils.byContentsOrder);
                infos.primaryIds.clear();
                infos.primaryIds.addAll(dated);
                infos.primaryIds.addAll(undated);
                return;
            }
            case SERIES:
                // The other sort types reorder primaryIds in place; NONE and GENRE leave the order
                // unchanged.
                Collections.sort(infos.primaryIds, ShelfUtils.bySeriesName);
                return;
            case SERIES_SHELF_TITLE_HURIGANA:
                Collections.sort(infos.primaryIds, ShelfUtils.byTitleThenRank);
                return;
            case SERIAL_VOLUME:
                Collections.sort(infos.primaryIds, ShelfUtils.byRankDescending);
                break;
            default:
                break;
        }
    }

    public final void removeBook(String id) {
        // Only changes the selection state; primaryIds itself is edited by removeSelectedBooks.
        bookInfos.toggleSelected(id);
    }

    public final boolean containsBook(String id) {
        return bookInfos.isSelected(id);
    }

    public final int getSelectedCount() {
        return this.bookInfos.selectedIds.size();
    }

    public final boolean removeSelectedBooks() {
        // Each selected id is removed from primaryIds (first match only); then the selection is
        // cleared and the remaining list is stored.
        for (String selectedId : this.bookInfos.selectedIds) {
            this.bookInfos.primaryIds.remove(selectedId);
        }
        this.bookInfos.selectedIds.clear();
        return storeBookIds(this.bookInfos.primaryIds);
    }

    public final ShelfBookInfo getBookInfo(int index, boolean isSecondary) {
        // The adapter passes its search mode as isSecondary.
        return isSecondary ? this.bookInfos.getSecondaryBookInfo(index) :
            this.bookInfos.getPrimaryBookInfo(index);
    }
}
