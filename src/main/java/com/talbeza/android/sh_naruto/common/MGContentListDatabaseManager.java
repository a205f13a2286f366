/*
 * Counts nested users of the database under one reentrant lock: the first openDatabase opens the
 * file and compiles the update statement, and the matching last releaseDatabase closes both. Most
 * reads and single writes wrap themselves in that open and release. The static helpers and the
 * methods taking a SQLiteDatabase work on whatever database the caller passes, so they can run
 * inside runInTransaction. Items are written by storeItem with replace on conflict, keyed by CID,
 * and are read back in pages of LOAD_PAGE_SIZE by loadCategorizedList through readItem. Page id
 * lists live in CONTENTS_ID_LIST, keyed by list type and position.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The second SQLite database, publus_content_list_database.db: the contents list of the store.
 * CONTENTS_LIST holds the list in use and CONTENTS_LIST2 the list being received; a row holds one
 * MGOnlineContentsListItemForDBStore (its columns follow copyFrom). CONTENTS_ID_LIST keeps the
 * content ids of each page of the list.
 */
public class MGContentListDatabaseManager {
    static final String DATABASE_NAME = "publus_content_list_database.db";
    /**
     * Raising this above the version stored in the file makes SQLiteOpenHelper call onUpgrade,
     * which drops every table.
     */
    static final int DATABASE_VERSION = 1;
    private static final String PRIMARY_TABLE = "CONTENTS_LIST";
    private static final String SECONDARY_TABLE = "CONTENTS_LIST2";
    private static final String ID_LIST_TABLE = "CONTENTS_ID_LIST";
    /**
     * CID is the primary key, so a second write of the same content id replaces the whole row
     * rather than adding a new one; V1PAGE is the only column with a default.
     */
    private static final String COLUMNS = "CID text primary key, SHORT_ID text, BILLING_TYPE text, PARENT_ID text, NAME text, "
            + "SUBTITLE text, COVER_URL text, COVER_TIMESTAMP integer, CUSTOM_IMAGE text, PACKED_TITLE text, TITLE_SUFFIX text, "
            + "CODE text, KIND integer, PRICE text, EXTRA text, FREE_FLAG text, SUBSCRIBED integer, CVER text, GENRE text, "
            + "AUTHOR text, PUBLISHER text, PREVIEW text, PUBLISH_DATE text, READY integer, SORT_ORDER integer, DATE text, "
            + "TAG_GROUPS text, TRIAL integer, VOLUME integer, COUNT integer, TAG_NAMES text, AGGREGATED integer, "
            + "MULTI_PART integer, CATEGORIES text, KEYWORDS text, THUMBNAIL_TEXT text, BANNER_TEXT text, ICON_TEXT text, "
            + "PRIORITY integer, BUNDLED integer, DETAIL_TEXT text, LOCKED integer, V1PAGE integer default 0, "
            + "RANGE integer, DAILY_UPDATED text, LAST_UPDATED integer, MULTI_ATTR text, INDEX_VIEW_STYLE text, "
            + "DAILY_PAGE text, DAILY_INDEX text, ORIENTATION_REVERSED integer, SPLIT_COVER integer, CURRENT_EPISODE text, "
            + "REPURCHASE_INFO text, PRIORITY_DOWNLOAD integer, INDIVIDUAL_DOWNLOAD integer";
    /** Rows read by one call of loadCategorizedList. */
    private static final int LOAD_PAGE_SIZE = 200;

    final Context context;
    /** The name that tells this manager's lock from others in logs. */
    final String lockName;
    private final Helper helper;
    /**
     * Guards openCount, database and updateStatement. Because it is reentrant, lockDatabase can
     * hold it across its own call of openDatabase.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * The number of openDatabase calls not yet released; the database is open only while this is
     * above zero.
     */
    private int openCount = 0;
    private SQLiteDatabase database;
    /**
     * Turns the CUSTOM_IMAGE and TAG_GROUPS values into JSON text and back.
     */
    private final Gson gson = new Gson();
    /** ISO dates, as MGDatabaseManager writes them. */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /** Updates the purchase columns of the row of the content bound last (argument 11). */
    SQLiteStatement updateStatement;
    /**
     * Selects this manager's rows in CONTENTS_ID_LIST; the code here leaves it at 0.
     */
    private int listType = 0;
    /** The main database manager, handed to the items read from the list. */
    MGDatabaseManager databaseManager;

    private final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Whatever oldVersion is, the stored list rows and page ids are all lost, because the
            // tables are dropped and made again.
            upgrade(db, oldVersion);
        }
    }

    public MGContentListDatabaseManager(Context context, String lockName) {
        this.context = context;
        this.lockName = lockName;
        // Only builds the helper; the file is first opened by openDatabase or getDatabase.
        this.helper = new Helper(context);
    }

    /** Calls nest: each openDatabase must be matched by one releaseDatabase. */
    public final void openDatabase() {
        lock.lock();
        try {
            // Only the first of nested opens opens the file and compiles the statement; later
            // calls just count. Example: open, open, release, release opens the file once and
            // closes it once.
            if (openCount++ == 0) {
                database = helper.getWritableDatabase();
                updateStatement = database.compileStatement("UPDATE " + PRIMARY_TABLE + " SET SUBSCRIBED=?, PUBLISH_DATE=?, CODE=?, "
                        + "KIND=?, PRICE=?, EXTRA=?, FREE_FLAG=?, PARENT_ID=?, AGGREGATED=?, MULTI_PART=? WHERE CID=?");
            }
        } finally {
            lock.unlock();
        }
    }

    public final void releaseDatabase() {
        lock.lock();
        try {
            // The openCount > 0 check turns an unmatched release into a no-op, so the count never
            // goes negative.
            if (openCount > 0 && --openCount == 0) {
                if (updateStatement != null) {
                    // The compiled statement is closed before the helper, so it is not left tied
                    // to a closed database.
                    updateStatement.close();
                    updateStatement = null;
                }
                helper.close();
                database = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /** Opens the database and holds its lock until unlockDatabase. */
    public final void lockDatabase() {
        // Takes the lock first; openDatabase then locks and unlocks it again. The hold count drops
        // back to one, so this thread keeps the lock until unlockDatabase.
        lock.lock();
        openDatabase();
    }

    public final void unlockDatabase() {
        // The release runs while the lock is still held, so a last release and its close finish
        // before another thread can get in.
        releaseDatabase();
        lock.unlock();
    }

    public final SQLiteDatabase getDatabase() {
        // With no open active, this falls back to the helper's writable database, and that use is
        // not counted in openCount.
        return database != null ? database : helper.getWritableDatabase();
    }

    /** Creates the tables in this manager's own database. */
    public final void createTables() {
        createTables(getDatabase());
    }

    /** Creates the tables in the given database (the main one before the move, or this one). */
    public final void createTables(SQLiteDatabase db) throws SQLException {
        // IF NOT EXISTS makes repeated calls harmless. Both list tables share COLUMNS, so a row
        // has the same shape in either.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PRIMARY_TABLE + " (" + COLUMNS + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SECONDARY_TABLE + " (" + COLUMNS + ");");
        // This table has no key, so one id can be stored twice for a page; rowid keeps the order
        // of insertion.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ID_LIST_TABLE + " (LIST_TYPE integer, POSITION integer, CID text);");
    }

    /** Version upgrades of the main database that reach the list tables: they are made again. */
    public final void upgrade(SQLiteDatabase db, int oldVersion) {
        // The drops come before createTables, so the tables return empty and with the current
        // COLUMNS.
        db.execSQL("DROP TABLE IF EXISTS " + PRIMARY_TABLE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + SECONDARY_TABLE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + ID_LIST_TABLE + ";");
        createTables(db);
    }

    public final String getPrimaryTableName() {
        return PRIMARY_TABLE;
    }

    public final String getSecondaryTableName() {
        return SECONDARY_TABLE;
    }

    /** The table of the content id lists. */
    public final String getListName() {
        return ID_LIST_TABLE;
    }

    /** The kind of list the ids belong to (0: the contents list). */
    public final int getListType() {
        return listType;
    }

    /** Runs the runner in one transaction of this database; it commits when the runner marks it successful. */
    public final int runInTransaction(MGDatabaseManager.WriteTransactinableRunner runner) {
        // Opening before beginTransaction keeps the connection open for the whole transaction.
        // endTransaction runs before releaseDatabase for the same reason, and it also runs when
        // the runner throws, which rolls the work back.
        openDatabase();
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            return runner.run(db);
        } finally {
            db.endTransaction();
            releaseDatabase();
        }
    }

    /** Writes the items into the primary table; false when one write fails. */
    public final boolean saveOnlineContentsList(SQLiteDatabase db, List<MGOnlineContentsListItemForDBStore> list) throws SQLException {
        // Stops at the first failed write; rows written before it stay unless the caller's
        // transaction is rolled back.
        for (MGOnlineContentsListItemForDBStore item : list) {
            if (!storeItem(db, PRIMARY_TABLE, item)) {
                return false;
            }
        }
        return true;
    }

    /** Inserts or replaces the row of the item in the table. */
    public final boolean storeItem(SQLiteDatabase db, String table, MGOnlineContentsListItemForDBStore item) throws SQLException {
        // Column names are used as they stand, each taking the field shown, and readItem reads
        // them back by name. A replace resets every column not put here: V1PAGE goes to 0, and
        // RANGE, DAILY_UPDATED and the others go to NULL.
        ContentValues v = new ContentValues();
        v.put("CID", item.contentsId);
        v.put("SHORT_ID", item.title);
        v.put("BILLING_TYPE", item.path);
        v.put("PARENT_ID", item.subTitle);
        v.put("NAME", item.thumbnailPath);
        v.put("SUBTITLE", item.thumbnailUrl);
        v.put("COVER_URL", item.key);
        v.put("COVER_TIMESTAMP", item.timestamp);
        // Objects are stored as Gson JSON text; a null field stays SQL NULL, and readItem gives it
        // back as null.
        v.put("CUSTOM_IMAGE", item.customImage == null ? null : gson.toJson(item.customImage));
        v.put("PACKED_TITLE", item.coverUrl);
        v.put("TITLE_SUFFIX", item.coverText);
        v.put("CODE", item.sourceUrl);
        v.put("KIND", item.fileSize);
        v.put("PRICE", item.language);
        v.put("EXTRA", item.category);
        v.put("FREE_FLAG", item.status);
        // Booleans are stored as 1 or 0, and readItem treats any non-zero value as true.
        v.put("SUBSCRIBED", item.isRead ? 1 : 0);
        v.put("CVER", item.sortKey);
        v.put("GENRE", item.seriesName);
        v.put("AUTHOR", item.publisherName);
        v.put("PUBLISHER", item.imprint);
        v.put("PREVIEW", item.summary);
        // Dates are written in dateFormat's pattern, and date() parses them back with the same
        // format.
        v.put("PUBLISH_DATE", item.publishDate == null ? null : dateFormat.format(item.publishDate));
        v.put("READY", item.isEncrypted ? 1 : 0);
        v.put("SORT_ORDER", item.pageCount);
        v.put("DATE", item.lastOpenedDate == null ? null : dateFormat.format(item.lastOpenedDate));
        v.put("TAG_GROUPS", item.tagGroups == null ? null : gson.toJson(item.tagGroups));
        v.put("TRIAL", item.isFavorite ? 1 : 0);
        v.put("VOLUME", item.volume);
        v.put("COUNT", item.chapter);
        // String arrays are stored as one text joined by tabs; split reverses this.
        v.put("TAG_NAMES", join(item.categories));
        v.put("AGGREGATED", item.isCompleted ? 1 : 0);
        v.put("MULTI_PART", item.isPreview ? 1 : 0);
        v.put("CATEGORIES", join(item.authors));
        v.put("KEYWORDS", join(item.artists));
        v.put("THUMBNAIL_TEXT", item.thumbnailText);
        v.put("BANNER_TEXT", item.series);
        v.put("ICON_TEXT", item.edition);
        v.put("PRIORITY", item.rating);
        v.put("BUNDLED", item.isDownloaded ? 1 : 0);
        v.put("DETAIL_TEXT", item.copyright);
        v.put("LOCKED", item.isNew ? 1 : 0);
        v.put("REPURCHASE_INFO", item.repurchaseInfo);
        v.put("PRIORITY_DOWNLOAD", item.isPriorityDownload ? 1 : 0);
        v.put("INDIVIDUAL_DOWNLOAD", item.isIndividualDownload ? 1 : 0);
        // insertWithOnConflict returns -1 on failure, so false means the row was not written.
        return db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1L;
    }

    public final void saveItemToCurrentTable(MGOnlineContentsListItemForDBStore item) throws SQLException {
        saveItemTo(PRIMARY_TABLE, item);
    }

    public final void saveItemToUpdatingTable(MGOnlineContentsListItemForDBStore item) throws SQLException {
        // The secondary table holds the list being received, so writes here leave the list in use
        // untouched.
        saveItemTo(SECONDARY_TABLE, item);
    }

    private void saveItemTo(String table, MGOnlineContentsListItemForDBStore item) {
        openDatabase();
        try {
            // There is no transaction here, so each call commits on its own.
            storeItem(getDatabase(), table, item);
        } finally {
            releaseDatabase();
        }
    }

    public final boolean hasContent(String contentId, String table) {
        openDatabase();
        try {
            Cursor c = getDatabase().query(table, new String[]{"CID"}, "CID=?", new String[]{contentId}, null, null, null);
            try {
                // True when at least one row has the id.
                return c.moveToFirst();
            } finally {
                c.close();
            }
        } finally {
            releaseDatabase();
        }
    }

    /** One column of the content's row in the primary table, or null. */
    public final String getContentListField(String contentId, String column) {
        openDatabase();
        try {
            Cursor c = getDatabase().query(PRIMARY_TABLE, new String[]{column}, "CID=?", new String[]{contentId}, null, null, null);
            try {
                // Null both when no row exists and when the column holds NULL; a column of any
                // type comes back as text.
                return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
            } finally {
                c.close();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Reads up to LOAD_PAGE_SIZE rows of the primary table from offset into items (keyed by
     * content id) and returns the number of rows read; 0 at the end.
     */
    public final int loadCategorizedList(Map<String, MGOnlineContentsListItem> loaded, ReentrantReadWriteLock.ReadLock readLock,
                                         ReentrantReadWriteLock.WriteLock writeLock, int offset) {
        openDatabase();
        try {
            // Ordering by SORT_ORDER and then by the unique CID gives a fixed order, so
            // consecutive offsets neither skip nor repeat rows while the table stays unchanged.
            // The limit uses SQLite's offset,count form: offset 400 reads rows 401 to 600.
            Cursor c = getDatabase().query(PRIMARY_TABLE, null, null, null, null, null, "SORT_ORDER, CID",
                    offset + "," + LOAD_PAGE_SIZE);
            try {
                // Counts rows read, even when two of them land on the same map key.
                int n = 0;
                while (c.moveToNext()) {
                    MGOnlineContentsListItem item = readItem(c, readLock, writeLock);
                    loaded.put(item.contentId, item);
                    n++;
                }
                return n;
            } finally {
                c.close();
            }
        } finally {
            releaseDatabase();
        }
    }

    private MGOnlineContentsListItem readItem(Cursor c, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock) {
        String customImage = str(c, "CUSTOM_IMAGE");
        String tagGroups = str(c, "TAG_GROUPS");
        // Gson reads an array, and copying it into an ArrayList gives a list that can grow, unlike
        // the fixed-size one from Arrays.asList.
        ArrayList<MGOnlineContentsListItem.TagGroup> groups = tagGroups == null ? null : new ArrayList<MGOnlineContentsListItem.TagGroup>(
                Arrays.asList(gson.fromJson(tagGroups, MGOnlineContentsListItem.TagGroup[].class)));
        // Columns are read by name, so their order in the table does not matter. Through str and
        // num, a missing or NULL text gives null and a missing or NULL number gives 0.
        MGOnlineContentsListItem item = new MGOnlineContentsListItem(str(c, "CID"), str(c, "NAME"), str(c, "SUBTITLE"), str(c, "COVER_URL"),
                c.getLong(c.getColumnIndex("COVER_TIMESTAMP")),
                customImage == null ? null : gson.fromJson(customImage, MGOnlineContentsListItem.CustomImageInfo.class),
                str(c, "PACKED_TITLE"), str(c, "TITLE_SUFFIX"), str(c, "CODE"), num(c, "KIND"), str(c, "PRICE"),
                str(c, "EXTRA"), str(c, "FREE_FLAG"), str(c, "CVER"), str(c, "GENRE"), str(c, "AUTHOR"), str(c, "PUBLISHER"),
                str(c, "PREVIEW"), num(c, "SORT_ORDER"), date(c, "DATE"), str(c, "SHORT_ID"), str(c, "BILLING_TYPE"),
                str(c, "PARENT_ID"), groups, num(c, "TRIAL") != 0, num(c, "SUBSCRIBED") != 0, date(c, "PUBLISH_DATE"),
                num(c, "READY") != 0, num(c, "VOLUME"), num(c, "COUNT"), databaseManager, split(str(c, "TAG_NAMES")), null,
                num(c, "MULTI_PART") != 0, num(c, "AGGREGATED") != 0, split(str(c, "CATEGORIES")), split(str(c, "KEYWORDS")),
                str(c, "THUMBNAIL_TEXT"), str(c, "BANNER_TEXT"), str(c, "ICON_TEXT"), num(c, "PRIORITY"),
                num(c, "BUNDLED") != 0, str(c, "DETAIL_TEXT"), num(c, "LOCKED") != 0, readLock, writeLock);
        // These three columns are set on the item after it is built. V1PAGE, RANGE and the other
        // columns not named in this method are not read back.
        item.repurchaseInfo = str(c, "REPURCHASE_INFO");
        item.isPriorityDownload = num(c, "PRIORITY_DOWNLOAD") != 0;
        item.isIndividualDownload = num(c, "INDIVIDUAL_DOWNLOAD") != 0;
        return item;
    }

    private static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // An index below 0 means the cursor has no such column; both that case and SQL NULL give
        // null.
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    private static int num(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // As in str, a missing column or NULL gives 0, so the boolean checks in readItem read it
        // as false.
        return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
    }

    private Date date(Cursor c, String column) {
        String s = str(c, column);
        if (s == null) {
            return null;
        }
        try {
            // The Z pattern reads numeric offsets such as +0900. Text in any other form gives null
            // rather than an exception.
            return dateFormat.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Example: {"a","b"} gives "a\tb", and an empty array gives the empty string.
     */
    private static String join(String[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(v);
        }
        return sb.toString();
    }

    private static ArrayList<String> split(String value) {
        if (value == null) {
            return null;
        }
        // The -1 limit keeps trailing empty strings, so "a\t" gives ["a", ""]. The empty string
        // gives an empty list, which matches what join makes of an empty array.
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split("\t", -1)));
    }

    /** The content ids stored for the page at listPositionIndex, in order. */
    public final List<String> getContentIds(SQLiteDatabase db, int listPositionIndex) {
        List<String> ids = new ArrayList<String>();
        Cursor c = db.query(ID_LIST_TABLE, new String[]{"CID"}, "LIST_TYPE=? AND POSITION=?",
                new String[]{String.valueOf(listType), String.valueOf(listPositionIndex)}, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public final void deleteContentIds(SQLiteDatabase db, int listPositionIndex) {
        // Only rows of this manager's listType are removed; other list types at the same position
        // stay.
        db.delete(ID_LIST_TABLE, "LIST_TYPE=? AND POSITION=?", new String[]{String.valueOf(listType), String.valueOf(listPositionIndex)});
    }

    /** Stores the ids of the page at listPositionIndex; unless append is set, the ids stored before for that page go first. */
    public static void insertContentIds(SQLiteDatabase db, String listName, int listType, int listPositionIndex, List<String> ids, boolean append) {
        if (!append) {
            db.delete(listName, "LIST_TYPE=? AND POSITION=?", new String[]{String.valueOf(listType), String.valueOf(listPositionIndex)});
        }
        // Each id gets its own row in list order, so getContentIds returns the same order;
        // duplicates in ids are kept.
        for (int i = 0; i < ids.size(); i++) {
            ContentValues v = new ContentValues();
            v.put("LIST_TYPE", listType);
            v.put("POSITION", listPositionIndex);
            v.put("CID", ids.get(i));
            db.insert(listName, null, v);
        }
    }

    /** Deletes the rows of the ids from both tables (the secondary only when both is set). */
    public static boolean removeEntries(SQLiteDatabase db, String primaryTable, String secondaryTable, List<String> ids, boolean both) {
        // The first SQLException ends the loop and gives false; deletes done before it stay unless
        // the caller's transaction rolls back. An id with no row is not an error.
        try {
            for (String id : ids) {
                db.delete(primaryTable, "CID=?", new String[]{id});
                if (both) {
                    db.delete(secondaryTable, "CID=?", new String[]{id});
                }
            }
            return true;
        } catch (SQLException e) {
            Log.e("PUBLIS", "MGContentListDatabaseManager:removeEntries() " + e);
            return false;
        }
    }

    /** Sets the price text of one content; true when a row changed. */
    public static boolean updatePriceText(SQLiteDatabase db, String table, String contentId, String priceText) {
        ContentValues v = new ContentValues();
        v.put("PRICE", priceText);
        // False when no row of the table has this id.
        return db.update(table, v, "CID=?", new String[]{contentId}) > 0;
    }

    public static void bind(SQLiteStatement statement, int index, String value) {
        // bindString rejects null, so a null value is bound as SQL NULL.
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    public static void bind(SQLiteStatement statement, int index, long value) {
        statement.bindLong(index, value);
    }
}
