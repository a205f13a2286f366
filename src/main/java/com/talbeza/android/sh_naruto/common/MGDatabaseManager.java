package com.talbeza.android.sh_naruto.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.Bookshelf;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.news.RSSTextView;
import com.talbeza.android.sh_naruto.preference.AccountAuthEventObserver;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.sh_naruto.viewer.ibunko.DownloadFont;
import com.talbeza.android.util.DateUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance owns one helper and its open count; callers never close the helper themselves but
 * pair every openDatabase with one releaseDatabase, and the delayed close on the handler thread
 * does the rest.
 */
public class MGDatabaseManager {
    /**
     * Both last-read readers build LastReadContentInfo from cursor positions 0 to 4, so this order
     * must match the argument order used there: work id, kind, content id, last-page flag, next
     * content id.
     */
    private static final String[] lastReadColumns = new String[]{"WORK_ID", "CONTENT_KIND", "CONTENT_ID", "IS_LAST_PAGE", "NEXT_CONTENT_ID"};
    /**
     * Built in the constructor and handed a back reference to this manager; the contents-list
     * tables, their prepared update statement and their own open count live there.
     */
    public final MGContentListDatabaseManager contentListManager;
    /**
     * Null before the first openDatabase and again after closeRunnable has run; volatile so that
     * the null written on the handler thread is seen by other threads. It may only be dereferenced
     * while the caller holds an open count, because the close can only happen at count zero.
     */
    public volatile MGDatabaseHelper databaseHelper;
    /**
     * Starts null and is only used here during migration, where migrateResumeAndBookmarks calls
     * setCurrentContents on it; it therefore has to be assigned before the first open of a file
     * that needs the resume-page migration.
     */
    public volatile MGContentsManager contentsManager = null;
    final Context context;
    /**
     * One formatter serves DOWNLOADED_DATE, the rental dates and the subscription dates, so the
     * text written by format is exactly what parse reads back.
     */
    private final SimpleDateFormat dateFormat = DateUtils.getIsoDateFormat();
    /**
     * Runs on the handler thread once the delay has passed. It takes the same lock as openDatabase
     * and checks openCount again, so an openDatabase that came in just before it keeps the helper
     * alive and the close is skipped.
     */
    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            MGDatabaseManager.this.lock.lock();
            try {
                if (MGDatabaseManager.this.databaseHelper != null && MGDatabaseManager.this.openCount == 0) {
                    MGDatabaseManager.this.databaseHelper.close();
                    MGDatabaseManager.this.databaseHelper = null;
                }
            } finally {
                MGDatabaseManager.this.lock.unlock();
            }
        }
    };
    /**
     * Guards openCount together with creating and nulling databaseHelper, so a count change and a
     * helper swap are never seen half done.
     */
    private final ReentrantLock lock;
    private final Handler handler;
    /**
     * Number of openDatabase calls not yet matched by releaseDatabase; nested calls, such as
     * getResumePage calling getResumePageData, raise it to two and back.
     */
    private volatile int openCount = 0;

    /**
     * The context is kept for the helper and the preferences; the looper thread started here only
     * ever runs the delayed close.
     */
    public MGDatabaseManager(Context context) {
        this.context = context;
        lock = new ReentrantLock();
        HandlerThread handlerThread = new HandlerThread("DbMgrHandler", -2);
        handlerThread.setPriority(10);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // The same string names the SharedPreferences file that getPreferences opens, so the
        // contents-list manager and the preference methods below share that name.
        contentListManager = new MGContentListDatabaseManager(context, "com.talbeza.android.sh_naruto.MGDatabaseManager");
        contentListManager.databaseManager = this;
    }

    /**
     * Cancels a pending close before anything else, so a helper already scheduled for closing is
     * reused rather than closed under the new caller. A helper is only constructed here; the file
     * is opened lazily by getReadableDatabase or getWritableDatabase. Example: release drops the
     * count to zero and schedules a close, then openDatabase two seconds later removes that close
     * and raises the count to one with the same helper.
     */
    public final void openDatabase() {
        lock.lock();
        try {
            handler.removeCallbacks(closeRunnable);
            // A new helper is needed only when nobody holds one and the last one was really
            // closed; a helper whose close was just cancelled is kept.
            if (openCount == 0 && databaseHelper == null) {
                databaseHelper = new MGDatabaseHelper(context);
            }
            openCount++;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every decrement must match an earlier openDatabase; releasing more often than opening drives
     * the count below zero and the close is then never scheduled again.
     */
    public final void releaseDatabase() {
        lock.lock();
        try {
            openCount--;
            if (openCount == 0) {
                // The helper is closed only after it has stayed unused for a while.
                handler.removeCallbacks(closeRunnable);
                // Removing the callback first keeps at most one close pending, so the 5000 ms
                // window always restarts from the most recent release. Example: open, release at
                // t=0, open and release at t=3s gives one close at t=8s.
                handler.postDelayed(closeRunnable, 5000L);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The transaction is ended without setTransactionSuccessful here, so the runner's writes
     * persist only if the runner marks the transaction successful on the database it receives; the
     * runner's int is returned unchanged.
     */
    public final int runInTransaction(WriteTransactinableRunner writeTransactinableRunner) {
        openDatabase();
        SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            int run = writeTransactinableRunner.run(writableDatabase);
            return run;
        } finally {
            // Ends the transaction before the release, so the helper cannot be closed while the
            // transaction is still open.
            writableDatabase.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Delegates to the contents-list manager, which opens and releases its own database for the
     * duration.
     */
    public final int runInContentListTransaction(WriteTransactinableRunner writeTransactinableRunner) {
        return contentListManager.runInTransaction(writeTransactinableRunner);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the file name matches the one handed to the contents-list
     * manager in the constructor.
     */
    final SharedPreferences getPreferences() {
        return context.getSharedPreferences("com.talbeza.android.sh_naruto.MGDatabaseManager", 0);
    }

    /**
     * Returns null both when the key was never stored and when putStringPreference removed it.
     */
    public final String getStringPreference(String key) {
        return getPreferences().getString(key, null);
    }

    public final boolean getBooleanPreference(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * commit writes synchronously and returns whether the write reached storage, and that result
     * is passed back to the caller.
     */
    public final boolean putBooleanPreference(String key, boolean value) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        return edit.commit();
    }

    /**
     * A null value removes the key instead of storing null, so getStringPreference returns null in
     * both cases.
     */
    public final boolean putStringPreference(String key, String value) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        if (value == null) {
            edit.remove(key);
        } else {
            edit.putString(key, value);
        }
        return edit.commit();
    }

    public final boolean putStringSetPreference(String key, Set<String> set) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putStringSet(key, set);
        return edit.commit();
    }

    /**
     * Matches the fragment anywhere in the key, not only as a prefix: "abc" removes both "abc" and
     * "xabcx". All removals go into one editor and one commit, so they are stored together or not
     * at all.
     */
    public final boolean removePreferencesContaining(String fragment) {
        SharedPreferences preferences = getPreferences();
        Set<String> keySet = preferences.getAll().keySet();
        SharedPreferences.Editor edit = preferences.edit();
        for (String key : keySet) {
            if (key.contains(fragment)) {
                edit.remove(key);
            }
        }
        return edit.commit();
    }

    final void createTables(SQLiteDatabase sQLiteDatabase) throws SQLException {
        contentListManager.createTables(sQLiteDatabase);
    }

    /**
     * A null database only logs. Ids are bound as arguments, never pasted into the SQL; an empty
     * list issues no statement.
     */
    final void deleteContentListItems(SQLiteDatabase sQLiteDatabase, List<String> list) {
        if (sQLiteDatabase == null) {
            Log.e("PUBLIS", "MGContentListDatabaseManage::deleteContentsListItem() Bad condition");
        } else if (list.size() != 0) {
            int i;
            int end;
            int size = list.size();
            // Deletes in chunks of 100 ids per statement.
            for (i = 0; i < size; i = end) {
                // Example with 250 ids: the chunks are [0,100), [100,200) and [200,250), so the
                // statements carry 100, 100 and 50 placeholders.
                end = i + 100;
                if (end > size) {
                    end = size;
                }
                List<String> subList = list.subList(i, end);
                StringBuilder stringBuilder = new StringBuilder();
                int size2 = subList.size();
                // Builds "CID in(?,?,...)" with one "?," per id in the chunk; the trailing comma
                // is then swapped for the closing parenthesis.
                stringBuilder.append("CID in(");
                for (int j = 0; j < size2; j++) {
                    stringBuilder.append("?,");
                }
                stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), ")");
                // The sub-list is turned into the argument array in the same order as the
                // placeholders.
                sQLiteDatabase.delete(contentListManager.getPrimaryTableName(), stringBuilder.toString(), subList.toArray(new String[0]));
            }
        }
    }

    /** Empties the contents list table of the given database before it is written whole again. */
    final void deleteAllData(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.delete(contentListManager.getPrimaryTableName(), null, null);
    }

    /**
     * Delegates to the contents-list manager, which looks up the column for one content id.
     */
    public final String getContentListField(String contentId, String column) {
        return contentListManager.getContentListField(contentId, column);
    }

    /**
     * Removes the listed ids from both the primary and the secondary contents table through the
     * contents-list manager's static helper, on the database the caller passes in.
     */
    final boolean removeContentListEntries(SQLiteDatabase sQLiteDatabase, List<String> list) {
        return MGContentListDatabaseManager.removeEntries(sQLiteDatabase, contentListManager.getPrimaryTableName(), contentListManager.getSecondaryTableName(), list, true);
    }

    /**
     * Writes the items through the contents-list manager on the database the caller passes in, so
     * they join that caller's transaction.
     */
    final boolean saveOnlineContentsList(SQLiteDatabase sQLiteDatabase, List<MGOnlineContentsListItemForDBStore> list) throws SQLException {
        return contentListManager.saveOnlineContentsList(sQLiteDatabase, list);
    }

    /**
     * Loads every DOWNLOAD_LIST row into the caller's map, keyed by content id, and returns the
     * number of rows read. The map is not cleared first, so existing keys are overwritten and
     * other keys stay.
     */
    public final int loadDownloadedContents(Map<String, MGDownloadedContentsListItem> map) {
        int i = 0;
        openDatabase();
        try {
            SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
            // The read runs inside a transaction that is marked successful only after all rows are
            // read; an SQLException stops the loop and the count read so far is returned.
            readableDatabase.beginTransaction();
            Cursor rawQuery = null;
            try {
                rawQuery = readableDatabase.rawQuery("SELECT CID,LOOKINSIDE,CVER FROM DOWNLOAD_LIST;", null);
                if (rawQuery.moveToFirst()) {
                    do {
                        String contentId = !rawQuery.isNull(0) ? rawQuery.getString(0) : null;
                        boolean lookInside = true;
                        // A NULL LOOKINSIDE reads as 0 and so becomes false; only a non-zero value
                        // makes the item a look-inside entry.
                        int lookInsideFlag = !rawQuery.isNull(1) ? rawQuery.getInt(1) : 0;
                        String defaultVersion = "1.0.0";
                        // A NULL CVER falls back to "1.0.0", so every loaded item carries a
                        // version string.
                        String version = !rawQuery.isNull(2) ? rawQuery.getString(2) : defaultVersion;
                        if (lookInsideFlag == 0) {
                            lookInside = false;
                        }
                        MGDownloadedContentsListItem mGDownloadedContentsListItem = new MGDownloadedContentsListItem(contentId, lookInside, version);
                        map.put(mGDownloadedContentsListItem.contentId, mGDownloadedContentsListItem);
                        i++;
                    } while (rawQuery.moveToNext());
                }
                readableDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
                readableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        // Counts rows, not distinct map keys; two rows with a null CID both count but leave one
        // map entry.
        return i;
    }

    /**
     * Takes an open count of its own around loadContentsInfos, which opens once more; the first
     * loaded entry is returned, or null when none is found.
     */
    public final ContentsInfo getContentsInfo(String contentId) {
        openDatabase();
        try {
            ArrayList<ContentsInfo> arrayList = new ArrayList<>();
            return loadContentsInfos(arrayList, contentId) > 0 ? arrayList.get(0) : null;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Works on the caller's database, so it can run inside migration and inside saveContentsInfos;
     * a null or empty id returns null without any query.
     */
    private final ContentsInfo queryContentsInfo(SQLiteDatabase sQLiteDatabase, String contentId) {
        if (contentId == null || contentId.length() == 0) {
            return null;
        }
        ArrayList<ContentsInfo> arrayList = new ArrayList<>();
        return queryContentsInfos(sQLiteDatabase, arrayList, contentId) > 0 ? arrayList.get(0) : null;
    }

    /**
     * Appends to the caller's list and returns the list's total size, which includes any entries
     * the list held before the call. Columns are found by name, so column order in the table does
     * not matter.
     */
    private int readContentsInfos(Cursor cursor, ArrayList<ContentsInfo> arrayList) {
        if (!cursor.moveToFirst()) {
            return arrayList.size();
        }
        do {
            // NULL text columns become null and NULL integer columns become 0, except the
            // permission columns below.
            int columnIndex = cursor.getColumnIndex("CID");
            String contentId = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex("NAME");
            String contentName = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex("FORMAT");
            int contentFormat = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("PAGE_NUM");
            int pageCount = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("SCROLL_MODE");
            int bindingType = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("IMG_FNAME");
            String imagePrefix = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex("IMG_SUFFIX");
            String imageSuffix = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex("TEXT_SUFFIX");
            String textSuffix = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex("COVER_TYPE");
            int coverType = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("M_IMG_W");
            int mediumImageWidth = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("M_IMG_H");
            int mediumImageHeight = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("L_IMG_W");
            int largeImageWidth = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("L_IMG_H");
            int largeImageHeight = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("CVER");
            String licenseVersion = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);

            // List columns are stored as "<marker>,<value>,<value>..."; the marker is skipped.
            String[] split;
            columnIndex = cursor.getColumnIndex("LANGUAGE");
            ArrayList<String> languages;
            boolean isMultiLanguage;
            // Example: "MULTI,ja,en" gives languages [ja, en] and the multi-language flag;
            // "DEFAULT" has one part only, so the list is null and the flag false. A "MULTI"
            // marker with no values also reads as not multi-language.
            if (!cursor.isNull(columnIndex) && (split = cursor.getString(columnIndex).split(",")) != null
                    && 1 < split.length) {
                languages = new ArrayList<>();
                for (int i = 1; i < split.length; i++) {
                    languages.add(split[i]);
                }
                isMultiLanguage = true;
            } else {
                languages = null;
                isMultiLanguage = false;
            }
            columnIndex = cursor.getColumnIndex("INDEXVIEW");
            ArrayList<Integer> indexViewPages;
            boolean isIndex;
            if (!cursor.isNull(columnIndex) && (split = cursor.getString(columnIndex).split(",")) != null
                    && 1 < split.length) {
                indexViewPages = new ArrayList<>();
                for (int i = 1; i < split.length; i++) {
                    indexViewPages.add(Integer.valueOf(split[i]));
                }
                isIndex = true;
            } else {
                indexViewPages = null;
                isIndex = false;
            }
            columnIndex = cursor.getColumnIndex("JSON_SUFFIX");
            String jsonSuffix = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex("DAILYPAGE");
            ArrayList<Integer> dailyPages;
            boolean isDailyPage;
            if (!cursor.isNull(columnIndex) && (split = cursor.getString(columnIndex).split(",")) != null
                    && 1 < split.length) {
                dailyPages = new ArrayList<>();
                for (int i = 1; i < split.length; i++) {
                    dailyPages.add(Integer.valueOf(split[i]));
                }
                isDailyPage = true;
            } else {
                dailyPages = null;
                isDailyPage = false;
            }
            columnIndex = cursor.getColumnIndex("DAILYINDEX");
            ArrayList<Integer> dailyIndexes = null;
            // The daily index is read only when daily pages were found; otherwise it stays null
            // whatever the column holds, which mirrors how upsertContentsInfo writes it.
            if (isDailyPage && !cursor.isNull(columnIndex)) {
                split = cursor.getString(columnIndex).split(",");
                if (split != null && 1 < split.length) {
                    dailyIndexes = new ArrayList<>();
                    for (int i = 1; i < split.length; i++) {
                        dailyIndexes.add(Integer.valueOf(split[i]));
                    }
                }
            }
            columnIndex = cursor.getColumnIndex("ORIENTATION");
            int screenOrientation = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("LOOKINSIDE");
            // Any non-zero value counts as true; NULL counts as false.
            boolean isLookInside = (cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex)) != 0;
            columnIndex = cursor.getColumnIndex("PERMISSION_HEAD");
            // A NULL permission reads as -1 rather than 0, so callers can tell a missing value
            // from a stored zero.
            int permissionHead = cursor.isNull(columnIndex) ? -1 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("PERMISSION_TAIL");
            int permissionTail = cursor.isNull(columnIndex) ? -1 : cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("DOWNLOADED_DATE");
            // Starts at epoch 0, so a NULL column or a string that fails to parse leaves the date
            // at 1970 rather than null.
            Date date = new Date(0L);
            if (!cursor.isNull(columnIndex)) {
                try {
                    date = dateFormat.parse(cursor.getString(columnIndex));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // The constructor takes most fields; the look-inside flag and the two permission
            // values are set after construction.
            ContentsInfo contentsInfo = new ContentsInfo(null, contentId, contentName, licenseVersion, contentFormat, isMultiLanguage, languages, isIndex, indexViewPages, isDailyPage,
                    dailyPages, dailyIndexes, screenOrientation, pageCount, bindingType, imagePrefix, imageSuffix, textSuffix, jsonSuffix, coverType, mediumImageWidth, mediumImageHeight, largeImageWidth, largeImageHeight, date);
            contentsInfo.isLookInside = isLookInside;
            contentsInfo.permissionHead = permissionHead;
            contentsInfo.permissionTail = permissionTail;
            arrayList.add(contentsInfo);
        } while (cursor.moveToNext());
        return arrayList.size();
    }

    /**
     * A null id loads every row; a non-null id loads at most one, since CID is the primary key.
     */
    public final int loadContentsInfos(ArrayList<ContentsInfo> arrayList, String contentId) {
        openDatabase();
        try {
            return queryContentsInfos(databaseHelper.getReadableDatabase(), arrayList, contentId);
        } finally {
            releaseDatabase();
        }
    }

    /**
     * The id is bound as an argument; the cursor is closed once the rows are read.
     */
    private int queryContentsInfos(SQLiteDatabase sQLiteDatabase, ArrayList<ContentsInfo> arrayList, String contentId) {
        Cursor rawQuery = contentId != null
                ? sQLiteDatabase.rawQuery("SELECT * FROM DOWNLOAD_LIST WHERE CID=?;", new String[]{contentId})
                : sQLiteDatabase.rawQuery("SELECT * FROM DOWNLOAD_LIST;", null);
        int readContentsInfos = readContentsInfos(rawQuery, arrayList);
        rawQuery.close();
        return readContentsInfos;
    }

    /**
     * Writes every item in one transaction: all are committed, or on any exception none, and the
     * result is false. An empty list commits nothing and still returns true.
     */
    public final boolean saveContentsInfos(ArrayList<ContentsInfo> arrayList) {
        boolean success = true;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                int i = 0;
                while (true) {
                    if (i >= arrayList.size()) {
                        writableDatabase.setTransactionSuccessful();
                        break;
                    }
                    // Reads the stored row on the same writable database, inside the open
                    // transaction, before overwriting it.
                    ContentsInfo queryContentsInfo = queryContentsInfo(writableDatabase, arrayList.get(i).contentId);
                    // When the stored row is already a look-inside entry, the caller's item is
                    // changed to not look-inside before it is written, so the caller's object is
                    // modified as well.
                    if (queryContentsInfo != null && queryContentsInfo.isLookInside) {
                        arrayList.get(i).isLookInside = false;
                    }
                    upsertContentsInfo(writableDatabase, arrayList.get(i));
                    i++;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                success = false;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } finally {
                // Without setTransactionSuccessful, which only the loop's exit sets, ending here
                // rolls back every upsert of this call.
                writableDatabase.endTransaction();
            }
            return success;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Tries UPDATE on CID first and inserts only when no row matched; returns true when a row was
     * updated or inserted, and false only when the insert fails.
     */
    private boolean upsertContentsInfo(SQLiteDatabase sQLiteDatabase, ContentsInfo contentsInfo) throws SQLException {
        String value;
        boolean inserted = true;
        ContentValues contentValues = new ContentValues();
        contentValues.put("CID", contentsInfo.contentId);
        contentValues.put("NAME", contentsInfo.contentName);
        contentValues.put("FORMAT", Integer.valueOf(contentsInfo.contentFormat));
        contentValues.put("PAGE_NUM", Integer.valueOf(contentsInfo.pageCount));
        contentValues.put("SCROLL_MODE", Integer.valueOf(contentsInfo.bindingType));
        contentValues.put("IMG_FNAME", contentsInfo.imagePrefix);
        contentValues.put("IMG_SUFFIX", contentsInfo.imageSuffix);
        contentValues.put("TEXT_SUFFIX", contentsInfo.textSuffix);
        contentValues.put("COVER_TYPE", Integer.valueOf(contentsInfo.coverType));
        contentValues.put("M_IMG_W", Integer.valueOf(contentsInfo.mediumImageWidth));
        contentValues.put("M_IMG_H", Integer.valueOf(contentsInfo.mediumImageHeight));
        contentValues.put("L_IMG_W", Integer.valueOf(contentsInfo.largeImageWidth));
        contentValues.put("L_IMG_H", Integer.valueOf(contentsInfo.largeImageHeight));
        contentValues.put("CVER", contentsInfo.licenseVersion);
        // List fields are stored as "MARKER,v1,v2,...", which readContentsInfos splits again.
        // Example: languages [ja, en] with the flag set are stored as "MULTI,ja,en"; without the
        // flag "DEFAULT" is stored and any list is ignored.
        String column = "LANGUAGE";
        if (contentsInfo.isMultiLanguage) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MULTI");
            // An empty list with the flag set writes "MULTI" alone, which reads back as not
            // multi-language.
            for (int i = 0; i < contentsInfo.multiLanguageList.size(); i++) {
                stringBuilder.append(",");
                stringBuilder.append(contentsInfo.multiLanguageList.get(i));
            }
            value = stringBuilder.toString();
        } else {
            value = "DEFAULT";
        }
        contentValues.put(column, value);
        column = "INDEXVIEW";
        if (contentsInfo.isIndex) {
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("ENABLE");
            for (int i = 0; i < contentsInfo.indexList.size(); i++) {
                stringBuilder2.append(",");
                stringBuilder2.append(contentsInfo.indexList.get(i));
            }
            value = stringBuilder2.toString();
        } else {
            value = "DISABLE";
        }
        contentValues.put(column, value);
        contentValues.put("JSON_SUFFIX", contentsInfo.jsonSuffix);
        column = "DAILYPAGE";
        if (contentsInfo.isDailyPage) {
            StringBuilder stringBuilder3 = new StringBuilder();
            stringBuilder3.append("DAILY");
            for (int i = 0; i < contentsInfo.dailyPageList.size(); i++) {
                stringBuilder3.append(",");
                stringBuilder3.append(contentsInfo.dailyPageList.get(i));
            }
            value = stringBuilder3.toString();
        } else {
            value = "NONE";
        }
        contentValues.put(column, value);
        column = "DAILYINDEX";
        // The daily index is written only with daily pages and a non-empty index list; every other
        // case stores "NONE", which reads back as a null list.
        if (!contentsInfo.isDailyPage || contentsInfo.indexDailyList == null || contentsInfo.indexDailyList.size() <= 0) {
            value = "NONE";
        } else {
            StringBuilder stringBuilder4 = new StringBuilder();
            stringBuilder4.append("DAILY");
            for (int i = 0; i < contentsInfo.indexDailyList.size(); i++) {
                stringBuilder4.append(",");
                stringBuilder4.append(contentsInfo.indexDailyList.get(i));
            }
            value = stringBuilder4.toString();
        }
        contentValues.put(column, value);
        contentValues.put("ORIENTATION", Integer.valueOf(contentsInfo.screenOrientation));
        // Booleans are stored as 1 or 0 so readContentsInfos can test for non-zero.
        contentValues.put("LOOKINSIDE", Integer.valueOf(contentsInfo.isLookInside ? 1 : 0));
        contentValues.put("PERMISSION_HEAD", Integer.valueOf(contentsInfo.permissionHead));
        contentValues.put("PERMISSION_TAIL", Integer.valueOf(contentsInfo.permissionTail));
        // Written with the shared formatter so readContentsInfos can parse it with the same one.
        contentValues.put("DOWNLOADED_DATE", dateFormat.format(contentsInfo.createdDate));
        // A non-zero update count means the row existed and now holds the new values, so no insert
        // follows.
        if (sQLiteDatabase.update("DOWNLOAD_LIST", contentValues, "CID=?", new String[]{contentsInfo.contentId}) != 0) {
            return true;
        }
        if (-1L == sQLiteDatabase.insert("DOWNLOAD_LIST", "", contentValues)) {
            inserted = false;
        }
        return inserted;
    }

    /**
     * Commits only when a row was deleted; deleting an unknown id leaves nothing to commit and the
     * transaction just ends.
     */
    public final void deleteContentsInfo(String contentId) {
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                if (writableDatabase.delete("DOWNLOAD_LIST", "CID=?", new String[]{contentId}) > 0) {
                    writableDatabase.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Returns the stored page, -1 when the content has no row, and 1 when the query throws.
     */
    public final int getResumePage(String contentId) {
        openDatabase();
        try {
            return getResumePageData(contentId).page;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * On SQLException returns page 1 with extras 0 and an empty reference, which differs from the
     * -1 values queryResumePageData gives for a missing row.
     */
    public final ResumePageData getResumePageData(String contentId) {
        openDatabase();
        try {
            return queryResumePageData(databaseHelper.getReadableDatabase(), contentId);
        } catch (SQLException e) {
            e.printStackTrace();
            return new ResumePageData(1, 0, 0, 0, "");
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Static so that migration can call it with the upgrade's database. CID is the primary key, so
     * at most one row is read.
     */
    private static ResumePageData queryResumePageData(SQLiteDatabase sQLiteDatabase, String contentId) {
        int i = -1;
        Cursor rawQuery = sQLiteDatabase.rawQuery("SELECT PAGE,EX1,EX2,EX3,PAGEREF FROM RESUME_PAGE WHERE CID=?", new String[]{contentId});
        // Only the first row is read; getCount decides between the stored values and the defaults.
        rawQuery.moveToFirst();
        String pageRef;
        int pageNumber;
        int extra1;
        int extra2;
        int extra3;
        // Each NULL integer column becomes -1 and a NULL PAGEREF becomes an empty string; without
        // a row every value is -1 and the reference empty.
        if (rawQuery.getCount() > 0) {
            pageNumber = !rawQuery.isNull(0) ? rawQuery.getInt(0) : -1;
            extra1 = !rawQuery.isNull(1) ? rawQuery.getInt(1) : -1;
            extra2 = !rawQuery.isNull(2) ? rawQuery.getInt(2) : -1;
            if (!rawQuery.isNull(3)) {
                i = rawQuery.getInt(3);
            }
            // EX3 goes through the local i, which keeps -1 when the column is NULL.
            pageRef = !rawQuery.isNull(4) ? rawQuery.getString(4) : "";
            extra3 = i;
        } else {
            pageRef = "";
            pageNumber = -1;
            extra1 = -1;
            extra2 = -1;
            extra3 = -1;
        }
        rawQuery.close();
        return new ResumePageData(pageNumber, extra1, extra2, extra3, pageRef);
    }

    // Returns null when RESUME_PAGE has no rows.
    private static List<String> queryResumePageIds(SQLiteDatabase sQLiteDatabase) {
        // Ids come in cursor order and NULL ids are skipped; migrateResumeAndBookmarks stops when
        // it gets null.
        List<String> arrayList = new ArrayList<>();
        Cursor rawQuery = sQLiteDatabase.rawQuery(new String("SELECT CID FROM RESUME_PAGE"), null);
        try {
            // No rows means null rather than an empty list, unlike queryBookmarkContentIds.
            if (rawQuery.getCount() <= 0) {
                return null;
            }
            rawQuery.moveToFirst();
            do {
                if (!rawQuery.isNull(0)) {
                    arrayList.add(rawQuery.getString(0));
                }
            } while (rawQuery.moveToNext());
        } finally {
            rawQuery.close();
        }
        return arrayList;
    }

    /**
     * Upserts every pair in one transaction and returns true only when all of them went through. A
     * null list returns false after taking and giving back an open count.
     */
    private boolean saveResumePageDataList(List<Pair<String, ResumePageData>> list) {
        boolean saved = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            // The check comes after getWritableDatabase, so the file is still opened for a null
            // list.
            if (list == null) {
                return false;
            }
            // When called from saveResumePageDataListIfChanged this transaction nests inside that
            // method's, and the rows become durable only when the outer one commits.
            writableDatabase.beginTransaction();
            try {
                for (Pair<String, ResumePageData> pair : list) {
                    upsertResumePage(writableDatabase, pair.first, pair.second);
                }
                writableDatabase.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                // The failure is reported through the return value.
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return saved;
    }

    /**
     * Writes the list only when at least one pair has no stored row with the same CID, EX1, EX2,
     * EX3 and PAGEREF, and returns whether it did. PAGE is not part of the comparison, so a pair
     * that differs only in page counts as unchanged. An empty or null list returns false.
     */
    public final boolean saveResumePageDataListIfChanged(List<Pair<String, ResumePageData>> list) {
        boolean changed = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            if (list == null) {
                return false;
            }
            writableDatabase.beginTransaction();
            try {
                for (Pair<String, ResumePageData> pair : list) {
                    String contentId = new String(pair.first);
                    ResumePageData resumePageData = pair.second;
                    List<String> selectionArgs = new ArrayList<>();
                    selectionArgs.add(contentId);
                    // The extras are pasted in as quoted numbers; SQLite converts them for the
                    // integer columns, so EX1='5' matches a stored 5. Only the id and the
                    // reference are bound.
                    StringBuilder query = new StringBuilder("SELECT CID FROM RESUME_PAGE WHERE ")
                            .append("CID=? AND EX1='").append(resumePageData.extra1)
                            .append("' AND EX2='").append(resumePageData.extra2).append("' AND EX3='")
                            .append(resumePageData.extra3).append("' AND PAGEREF");
                    // "= ?" never matches NULL in SQL, so a null reference has to be matched with
                    // IS NULL.
                    if (resumePageData.pageRef == null) {
                        query.append(" IS NULL");
                    } else {
                        query.append("=?");
                        selectionArgs.add(resumePageData.pageRef);
                    }
                    query.append(";");
                    Cursor rawQuery = writableDatabase.rawQuery(query.toString(), selectionArgs.toArray(new String[0]));
                    try {
                        rawQuery.moveToFirst();
                        // The first pair without a match is enough to rewrite the whole list, so
                        // the remaining pairs are not queried.
                        if (rawQuery.getCount() == 0) {
                            changed = true;
                            break;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        rawQuery.close();
                    }
                }
                // Runs inside this transaction, so the check and the rewrite commit together.
                if (changed) {
                    saveResumePageDataList(list);
                }
                // Marked successful even when nothing changed, since the reads alone leave nothing
                // to undo.
                writableDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return changed;
    }

    /**
     * Upserts one entry in its own transaction and returns whether it committed; a null entry
     * returns false without writing.
     */
    public final boolean saveResumePageData(String contentId, ResumePageData resumePageData) {
        boolean saved = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            // Checked after getWritableDatabase, so the file is opened even for a null entry.
            if (resumePageData == null) {
                return false;
            }
            writableDatabase.beginTransaction();
            try {
                upsertResumePage(writableDatabase, contentId, resumePageData);
                writableDatabase.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                // The failure is reported through the return value.
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return saved;
    }

    /**
     * Static and without its own transaction, so callers and the migration run it inside theirs.
     * Updates the row with this CID, or inserts one when none matched.
     */
    static void upsertResumePage(SQLiteDatabase sQLiteDatabase, String contentId, ResumePageData resumePageData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("CID", contentId);
        contentValues.put("PAGE", Integer.valueOf(resumePageData.page));
        contentValues.put("EX1", Integer.valueOf(resumePageData.extra1));
        contentValues.put("EX2", Integer.valueOf(resumePageData.extra2));
        contentValues.put("EX3", Integer.valueOf(resumePageData.extra3));
        contentValues.put("PAGEREF", resumePageData.pageRef);
        if (sQLiteDatabase.update("RESUME_PAGE", contentValues, "CID=?", new String[]{contentId}) == 0) {
            sQLiteDatabase.insert("RESUME_PAGE", "", contentValues);
        }
    }

    /**
     * Deletes the resume row for one id in the caller's transaction; an unknown id deletes
     * nothing.
     */
    public static void deleteResumePage(SQLiteDatabase sQLiteDatabase, String contentId) {
        sQLiteDatabase.delete("RESUME_PAGE", "CID=?", new String[]{contentId});
    }

    /**
     * A type of 1 upserts every item; any other type deletes each item by its bookmark id. An
     * empty list returns false without opening the database. The whole batch shares one
     * transaction, so one failure rolls back all items and returns false.
     */
    public final boolean saveBookmarks(int type, ArrayList<BookMarkListItem> items) {
        boolean res = true;
        if (items.isEmpty()) {
            return false;
        }
        openDatabase();
        try {
            SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                int i;
                if (type == 1) {
                    for (i = 0; i < items.size(); i++) {
                        upsertBookmark(db, items.get(i));
                    }
                } else {
                    for (i = 0; i < items.size(); i++) {
                        deleteBookmark(db, items.get(i));
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "MGDatabaseManager:setBookMarkPageSafe error" + e.toString());
                res = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PUBLIS", "MGDatabaseManager:addBookMarkInfo error" + e.toString());
                res = false;
            } finally {
                db.endTransaction();
            }
            return res;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * The key is the content id followed by the timestamp digits, built the same way as
     * makeBookmarkId, e.g. "c1" and 42 give "c142". Returns true when a row was removed.
     */
    private static boolean deleteBookmark(SQLiteDatabase sqLiteDatabase, BookMarkListItem bookMarkListItem) throws SQLException {
        return sqLiteDatabase.delete("BOOKMARK_PAGE", "BID = ?", new String[]{bookMarkListItem.contentId + bookMarkListItem.timestamp}) > 0;
    }

    /**
     * Appends the bookmarks of one id, or of all ids when the id is null, and returns the number
     * read; an SQLException returns 0.
     */
    public final int loadBookmarks(List<BookMarkListItem> list, String contentId) {
        openDatabase();
        try {
            int queryBookmarks;
            try {
                queryBookmarks = queryBookmarks(databaseHelper.getReadableDatabase(), list, contentId);
            } catch (SQLException e) {
                e.printStackTrace();
                queryBookmarks = 0;
            }
            return queryBookmarks;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Static so migration can read bookmarks from the upgrade's database. Columns map as EX1 to
     * chapter, EX2 to volume, EX3 to type, BOOKMARK_DESCRIPTION to title, BOOKMARK_DATE to
     * timestamp and PAGEREF to note.
     */
    private static int queryBookmarks(SQLiteDatabase sqLiteDatabase, List<BookMarkListItem> list, String contentId) {
        String query;
        String[] selectionArgs;
        if (contentId != null) {
            query = "SELECT CID,PAGE,EX1,EX2,EX3,BOOKMARK_DESCRIPTION,BOOKMARK_DATE,PAGEREF FROM BOOKMARK_PAGE WHERE CID=?;";
            selectionArgs = new String[]{contentId};
        } else {
            query = "SELECT CID,PAGE,EX1,EX2,EX3,BOOKMARK_DESCRIPTION,BOOKMARK_DATE,PAGEREF FROM BOOKMARK_PAGE;";
            selectionArgs = null;
        }
        Cursor rawQuery = sqLiteDatabase.rawQuery(query, selectionArgs);
        try {
            int count;
            rawQuery.moveToFirst();
            count = rawQuery.getCount();
            // No rows returns 0 and leaves the list untouched.
            if (count <= 0) {
                return 0;
            }
            do {
                BookMarkListItem bookMarkListItem = new BookMarkListItem();
                // NULL columns leave the item's default value in place.
                if (!rawQuery.isNull(0)) {
                    bookMarkListItem.contentId = rawQuery.getString(0);
                }
                if (!rawQuery.isNull(1)) {
                    bookMarkListItem.pageNumber = rawQuery.getInt(1);
                }
                if (!rawQuery.isNull(2)) {
                    bookMarkListItem.chapter = rawQuery.getInt(2);
                }
                if (!rawQuery.isNull(3)) {
                    bookMarkListItem.volume = rawQuery.getInt(3);
                }
                if (!rawQuery.isNull(4)) {
                    bookMarkListItem.type = rawQuery.getInt(4);
                }
                if (!rawQuery.isNull(5)) {
                    bookMarkListItem.title = rawQuery.getString(5);
                }
                if (!rawQuery.isNull(6)) {
                    bookMarkListItem.timestamp = rawQuery.getLong(6);
                }
                if (!rawQuery.isNull(7)) {
                    bookMarkListItem.note = rawQuery.getString(7);
                }
                list.add(bookMarkListItem);
            } while (rawQuery.moveToNext());
            // Returns the cursor's row count, not the size of the caller's list.
            return count;
        } finally {
            rawQuery.close();
        }
    }

    /**
     * An empty list returns false and never touches the table; otherwise returns whether the table
     * was rewritten.
     */
    public final boolean saveBookmarkList(List<BookMarkListItem> list) {
        if (list.isEmpty()) {
            return false;
        }
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            boolean replaceBookmarks;
            try {
                // The check and the rewrite run in one transaction, so a failure leaves the old
                // rows.
                replaceBookmarks = replaceBookmarks(db, list);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
            return replaceBookmarks;
        } finally {
            releaseDatabase();
        }
    }

    // Rewrites the bookmark table only when the stored rows differ from the given list.
    static boolean replaceBookmarks(SQLiteDatabase sQLiteDatabase, List<BookMarkListItem> list) {
        // A different row count already proves a change, so the per-item queries run only when the
        // counts match.
        Cursor rawQuery2 = sQLiteDatabase.rawQuery("SELECT BID FROM BOOKMARK_PAGE", null);
        boolean changed;
        try {
            rawQuery2.moveToFirst();
            changed = rawQuery2.getCount() != list.size();
        } finally {
            rawQuery2.close();
        }
        // Each item must match a row on every column, with the bookmark id rebuilt from content id
        // and timestamp; the first item without a match ends the scan.
        if (!changed) {
            for (BookMarkListItem item : list) {
                List<String> selectionArgs = new ArrayList<>();
                selectionArgs.add(makeBookmarkId(item.contentId, item.timestamp));
                selectionArgs.add(item.contentId);
                // Numbers are pasted in as quoted literals and rely on SQLite's column
                // conversions, e.g. PAGE='12' matches a stored 12; the id and the text fields are
                // bound.
                StringBuilder query = new StringBuilder("SELECT BID FROM BOOKMARK_PAGE WHERE BID=? AND CID=? AND PAGE='")
                        .append(item.pageNumber).append("' AND EX1='")
                        .append(item.chapter).append("' AND EX2='")
                        .append(item.volume).append("' AND EX3='")
                        .append(item.type).append("' AND BOOKMARK_DESCRIPTION");
                // NULL columns need IS NULL because "= ?" never matches NULL.
                if (item.title == null) {
                    query.append(" IS NULL");
                } else {
                    query.append("=?");
                    selectionArgs.add(item.title);
                }
                query.append(" AND BOOKMARK_DATE='")
                        .append(item.timestamp).append("' AND PAGEREF");
                if (item.note == null) {
                    query.append(" IS NULL");
                } else {
                    query.append("=?");
                    selectionArgs.add(item.note);
                }
                query.append(";");
                // Arguments are bound in the same order as the placeholders: bookmark id, content
                // id, then title and note when present.
                Cursor rawQuery = sQLiteDatabase.rawQuery(query.toString(), selectionArgs.toArray(new String[0]));
                int count;
                try {
                    rawQuery.moveToFirst();
                    count = rawQuery.getCount();
                } finally {
                    rawQuery.close();
                }
                // Example: five rows and five items where only the third item's note differs, so
                // the third query finds nothing and the table is rewritten.
                if (count == 0) {
                    changed = true;
                    break;
                }
            }
        }
        // The rewrite empties the whole table, so the list must hold every bookmark of every
        // content, not only those of one id.
        if (changed) {
            clearAndInsertBookmarks(sQLiteDatabase, list);
        }
        return changed;
    }

    /**
     * Always returns true; items that share a bookmark id collapse into one row because each is
     * upserted.
     */
    private static boolean clearAndInsertBookmarks(SQLiteDatabase sQLiteDatabase, List<BookMarkListItem> list) {
        // Clears every row first, so rows missing from the list are gone afterwards.
        sQLiteDatabase.delete("BOOKMARK_PAGE", null, null);
        if (list.isEmpty()) {
            return true;
        }
        for (int i = 0; i < list.size(); i++) {
            upsertBookmark(sQLiteDatabase, list.get(i));
        }
        return true;
    }

    /**
     * Returns each content id that has a bookmark, once, in first-seen order.
     */
    public final List<String> getBookmarkContentIds() {
        openDatabase();
        try {
            return queryBookmarkContentIds(databaseHelper.getReadableDatabase());
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Duplicate content ids are dropped while reading; an empty table returns an empty list, never
     * null.
     */
    private static List<String> queryBookmarkContentIds(SQLiteDatabase sQLiteDatabase) {
        List<String> arrayList = new ArrayList<>();
        Cursor rawQuery = sQLiteDatabase.rawQuery(new String("SELECT CID FROM BOOKMARK_PAGE;"), null);
        try {
            String contentId;
            if (rawQuery.getCount() <= 0) {
                return arrayList;
            }
            rawQuery.moveToFirst();
            do {
                if (!rawQuery.isNull(0)) {
                    contentId = rawQuery.getString(0);
                    if (!arrayList.contains(contentId)) {
                        arrayList.add(contentId);
                    }
                }
            } while (rawQuery.moveToNext());
            return arrayList;
        } finally {
            rawQuery.close();
        }
    }

    /**
     * Returns true when a new row was inserted and false when an existing row with the same
     * bookmark id was updated.
     */
    private static boolean upsertBookmark(SQLiteDatabase sqLiteDatabase, BookMarkListItem bookMarkListItem) throws SQLException {
        String bookmarkId = makeBookmarkId(bookMarkListItem.contentId, bookMarkListItem.timestamp);
        ContentValues contentValues = new ContentValues();
        contentValues.put("BID", bookmarkId);
        contentValues.put("CID", bookMarkListItem.contentId);
        contentValues.put("PAGE", Integer.valueOf(bookMarkListItem.pageNumber));
        contentValues.put("EX1", Integer.valueOf(bookMarkListItem.chapter));
        contentValues.put("EX2", Integer.valueOf(bookMarkListItem.volume));
        contentValues.put("EX3", Integer.valueOf(bookMarkListItem.type));
        contentValues.put("BOOKMARK_DESCRIPTION", bookMarkListItem.title);
        contentValues.put("BOOKMARK_DATE", Long.valueOf(bookMarkListItem.timestamp));
        contentValues.put("PAGEREF", bookMarkListItem.note);
        // The bookmark id is the key, so a second bookmark with the same content id and timestamp
        // overwrites the first.
        if (sqLiteDatabase.update("BOOKMARK_PAGE", contentValues, "BID=?", new String[]{bookmarkId}) == 0) {
            sqLiteDatabase.insert("BOOKMARK_PAGE", "", contentValues);
            return true;
        }
        return false;
    }

    /**
     * Plain concatenation with no separator; the timestamp's decimal digits follow the content id.
     */
    private static String makeBookmarkId(String contentId, Long timeStamp) {
        return contentId + timeStamp;
    }

    /**
     * Returns the stored value, or null when the row or the value is missing.
     */
    public final String getLastModified(String contentId, String column) {
        String value = null;
        openDatabase();
        try {
            SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
            // The column name is concatenated into the SQL, so it must be a column of
            // LAST_MODIFIED such as DAILYLMD or RSSLMD; only the id is bound.
            Cursor rawQuery = readableDatabase.rawQuery("SELECT " + column + " FROM LAST_MODIFIED WHERE CID=?", new String[]{contentId});
            rawQuery.moveToFirst();
            if (rawQuery.getCount() > 0 && !rawQuery.isNull(0)) {
                value = rawQuery.getString(0);
            }
            rawQuery.close();
        } finally {
            releaseDatabase();
        }
        return value;
    }

    /**
     * Upserts one column for one id and returns whether the transaction committed.
     */
    public final boolean saveLastModified(String contentId, String column, String value) {
        boolean saved;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("CID", contentId);
                // Only the named column is set; on insert the other column stays NULL, on update
                // it keeps its value.
                contentValues.put(column, value);
                if (writableDatabase.update("LAST_MODIFIED", contentValues, "CID=?", new String[]{contentId}) == 0) {
                    writableDatabase.insert("LAST_MODIFIED", "", contentValues);
                }
                writableDatabase.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                e.printStackTrace();
                saved = false;
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return saved;
    }

    /**
     * True only when a row for the shelf exists and its CHANGED value is exactly 1.
     */
    public final boolean isBookshelfInfoChanged(String uuid) {
        boolean changed = false;
        openDatabase();
        try {
            SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
            Cursor rawQuery = readableDatabase.rawQuery("SELECT CHANGED FROM BOOKSHELF_INFO_CHANGED WHERE UUID=?", new String[]{uuid});
            try {
                rawQuery.moveToFirst();
                // A NULL or zero flag counts as unchanged.
                if (rawQuery.getCount() > 0 && !rawQuery.isNull(0) && rawQuery.getInt(0) == 1) {
                    changed = true;
                }
            } finally {
                rawQuery.close();
            }
        } finally {
            releaseDatabase();
        }
        return changed;
    }

    /**
     * Returns every UUID in the table whatever its CHANGED value, including rows written with 0 by
     * createDefaultShelves.
     */
    public final ArrayList<String> getChangedBookshelfUuids() {
        ArrayList<String> uuids = new ArrayList<>();
        openDatabase();
        try {
            SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
            Cursor c = readableDatabase.rawQuery(new StringBuilder().append("SELECT UUID FROM BOOKSHELF_INFO_CHANGED ").toString(), null);
            try {
                c.moveToFirst();
                // moveToFirst comes before getCount so the loop starts on the first row.
                if (c.getCount() > 0) {
                    do {
                        uuids.add(c.getString(0));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        } finally {
            releaseDatabase();
        }
        return uuids;
    }

    /**
     * Upserts the shelf's row with CHANGED set to 1; returns whether it committed.
     */
    public final boolean markBookshelfInfoChanged(String uuid) {
        boolean marked = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("UUID", uuid);
                contentValues.put("CHANGED", Integer.valueOf(1));
                // A shelf appears at most once because UUID is the key and the update is tried
                // first.
                if (writableDatabase.update("BOOKSHELF_INFO_CHANGED", contentValues, "UUID=?", new String[]{uuid}) == 0) {
                    writableDatabase.insert("BOOKSHELF_INFO_CHANGED", null, contentValues);
                }
                writableDatabase.setTransactionSuccessful();
                marked = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return marked;
    }

    /**
     * Clears the flags by deleting every row rather than setting them to 0; an exception rolls
     * back and propagates to the caller.
     */
    public final void clearBookshelfInfoChanged() {
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            try {
                writableDatabase.beginTransaction();
                // Deletes every row, so getChangedBookshelfUuids returns an empty list afterwards.
                writableDatabase.delete("BOOKSHELF_INFO_CHANGED", null, null);
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts one shelf by UUID and returns whether it committed.
     */
    public final boolean saveBookshelf(Bookshelf bookshelf) {
        boolean saved = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                // Sort and shelf types are stored as the indexes their enums' indexOf returns, and
                // queryBookshelves maps them back with fromIndex.
                putBookshelfValues(values, bookshelf.id.toString(), bookshelf.title, bookshelf.category, Bookshelf.SortType.indexOf(bookshelf.sortType), Bookshelf.ShelfType.indexOf(bookshelf.shelfType));
                if (writableDatabase.update("BOOKSHELF_INFO", values, "UUID=?", new String[]{bookshelf.id.toString()}) == 0) {
                    writableDatabase.insert("BOOKSHELF_INFO", null, values);
                }
                writableDatabase.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return saved;
    }

    /**
     * Returns a new list holding every stored shelf.
     */
    public final ArrayList<Bookshelf> getBookshelves() {
        openDatabase();
        try {
            return queryBookshelves(databaseHelper.getReadableDatabase());
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Columns are read by position, which follows the table layout UUID, NAME, DESCRIPTION,
     * SORT_TYPE, SHELF_TYPE.
     */
    private static ArrayList<Bookshelf> queryBookshelves(SQLiteDatabase sqLiteDatabase) {
        ArrayList<Bookshelf> bookshelfList = new ArrayList<>();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM BOOKSHELF_INFO", null);
        try {
            if (c.moveToFirst()) {
                do {
                    // Rows without UUID, name or description are skipped instead of producing a
                    // partial shelf.
                    if (!(c.isNull(0) || c.isNull(1) || c.isNull(2))) {
                        String uuid = c.getString(0);
                        String name = c.getString(1);
                        String description = c.getString(2);
                        Bookshelf.SortType sortType = Bookshelf.SortType.fromIndex(c.getInt(3));
                        Bookshelf.ShelfType shelf = Bookshelf.ShelfType.fromIndex(c.getInt(4));
                        // Each shelf is handed the BookshelfDB singleton.
                        bookshelfList.add(new Bookshelf(uuid, name, description, sortType, shelf, BookshelfDB.getInstance()));
                    }
                } while (c.moveToNext());
            }
            return bookshelfList;
        } finally {
            c.close();
        }
    }

    /**
     * Commits only when the replace reports success; otherwise ending the transaction rolls back
     * the delete, and the old shelves stay.
     */
    public final boolean saveBookshelves(ArrayList<Bookshelf> arrayList) {
        boolean replaceBookshelves;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            replaceBookshelves = replaceBookshelves(writableDatabase, arrayList);
            // A false result from the replace leaves the transaction unmarked, so the later
            // endTransaction undoes both the delete and the inserts.
            if (replaceBookshelves) {
                writableDatabase.setTransactionSuccessful();
            }
            writableDatabase.endTransaction();
        } finally {
            releaseDatabase();
        }
        return replaceBookshelves;
    }

    /**
     * Replaces the whole table with the list; the caller's transaction decides whether the result
     * is kept.
     */
    private static boolean replaceBookshelves(SQLiteDatabase sqLiteDatabase, ArrayList<Bookshelf> arrayList) {
        boolean replaced;
        try {
            // Deletes every shelf first, so shelves missing from the list disappear.
            sqLiteDatabase.delete("BOOKSHELF_INFO", null, null);
            for (Bookshelf shelf : arrayList) {
                ContentValues values = new ContentValues();
                putBookshelfValues(values, shelf.id.toString(), shelf.title, shelf.category, Bookshelf.SortType.indexOf(shelf.sortType), Bookshelf.ShelfType.indexOf(shelf.shelfType));
                sqLiteDatabase.insert("BOOKSHELF_INFO", null, values);
            }
            replaced = true;
        } catch (SQLException e) {
            e.printStackTrace();
            replaced = false;
        }
        return replaced;
    }

    /**
     * Returns the content ids stored for one shelf; an unknown shelf gives an empty list.
     */
    public final ArrayList<String> getBookshelfContentIds(String uuid) {
        ArrayList<String> arrayList;
        openDatabase();
        try {
            arrayList = new ArrayList<>();
            Cursor rawQuery = databaseHelper.getWritableDatabase().rawQuery("SELECT CID FROM BOOKSHELF_CONTENT_LIST WHERE UUID=?", new String[]{uuid});
            if (rawQuery.moveToFirst()) {
                do {
                    arrayList.add(rawQuery.getString(0));
                } while (rawQuery.moveToNext());
            }
            rawQuery.close();
        } finally {
            releaseDatabase();
        }
        return arrayList;
    }

    /**
     * Returns every stored item; an SQLException, for example a missing table, gives the empty
     * list instead.
     */
    public final ArrayList<String> getSearchListItems() {
        ArrayList<String> arrayList = new ArrayList<>();
        openDatabase();
        try {
            Cursor rawQuery = databaseHelper.getWritableDatabase().rawQuery("SELECT SEARCH_LIST_ITEMS FROM TAG_GROUP_SEARCH_LIST_ITEMS", null);
            try {
                if (rawQuery.moveToFirst()) {
                    do {
                        arrayList.add(rawQuery.getString(0));
                    } while (rawQuery.moveToNext());
                }
            } finally {
                rawQuery.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseDatabase();
        }
        return arrayList;
    }

    /**
     * Replaces a shelf's contents: it clears them and then inserts each id, returning whether the
     * inserts committed.
     */
    public final boolean addBookshelfContents(String uuid, ArrayList<String> arrayList) {
        boolean saved = false;
        openDatabase();
        try {
            // The clear runs and commits in its own transaction before the insert transaction
            // starts, so the two steps are not one unit.
            clearBookshelfContents(uuid);
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                for (String contentId : arrayList) {
                    ContentValues values = new ContentValues();
                    values.put("UUID", uuid);
                    values.put("CID", contentId);
                    writableDatabase.insert("BOOKSHELF_CONTENT_LIST", null, values);
                }
                writableDatabase.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return saved;
    }

    /**
     * Only inserts: rows already stored for the shelf stay, and an id that is already there gains
     * a second row, since the table has no unique key on UUID and CID.
     */
    public final boolean replaceBookshelfContents(String uuid, List<String> list) {
        boolean saved = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                // Each insert gets a new autoincrement ID, so the insert order is kept.
                for (String contentId : list) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("UUID", uuid);
                    contentValues.put("CID", contentId);
                    writableDatabase.insert("BOOKSHELF_CONTENT_LIST", null, contentValues);
                }
                writableDatabase.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return saved;
    }

    /**
     * Deletes each listed id from one shelf in one transaction; pairs that are not stored are
     * ignored.
     */
    public final void removeBookshelfContents(String uuid, List<String> list) {
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = this.databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                for (String contentId : list) {
                    writableDatabase.delete("BOOKSHELF_CONTENT_LIST", "UUID= ? AND CID = ?", new String[]{uuid, contentId});
                }
                writableDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Commits only when at least one row was deleted; a shelf without contents leaves nothing to
     * commit.
     */
    public final void clearBookshelfContents(String uuid) {
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                // UUID is bound, so the delete never reaches other shelves.
                if (writableDatabase.delete("BOOKSHELF_CONTENT_LIST", "UUID=?", new String[]{uuid}) > 0) {
                    writableDatabase.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Updates the shelf state from the list and then resets every CHANGED flag, both inside this
     * transaction. Returns whether the table was rewritten; afterwards no row has CHANGED set to 1
     * unless clearing failed.
     */
    public final boolean saveShelfContents(List<ShelfContentsInfo> list) {
        boolean changed = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                // Has to run before the flags are cleared, since the rewrite stores each item's
                // own changed flag, which the clear then resets.
                changed = updateShelfContents(list);
                // Its result is ignored; a failure there only prints its stack trace.
                clearChangedFlags();
                writableDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return changed;
    }

    // Rewrites the shelf contents when any entry is not stored yet with the same state.
    private boolean updateShelfContents(List<ShelfContentsInfo> list) {
        boolean updated = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                boolean changed = false;
                // Compares on CID, last open time and the finished flag; the download date and the
                // changed flag are not compared.
                String queryString = new String("SELECT CID FROM SHELF_CONTENT_INFO WHERE CID = ? AND LAST_OPEN_DATE = ? AND FINISH_READING = ?");
                for (ShelfContentsInfo shelfContentsInfo : list) {
                    // Dates are stored as epoch milliseconds, so the time is compared as its
                    // decimal string; example: last open 1000 ms and finished give the arguments
                    // (id, "1000", "1").
                    String lastOpenMillis = String.valueOf(shelfContentsInfo.lastOpenDate.getTime());
                    String finishedFlag = String.valueOf(shelfContentsInfo.finishedReading ? 1 : 0);
                    Cursor rawQuery = writableDatabase.rawQuery(queryString, new String[]{shelfContentsInfo.contentId
                            , lastOpenMillis
                            , finishedFlag});
                    try {
                        // Rows stored for ids missing from the list are never looked at, so they
                        // alone do not cause a rewrite; when a rewrite happens they are deleted.
                        if (rawQuery.getCount() == 0) {
                            changed = true;
                            break;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        rawQuery.close();
                    }
                }
                // The rewrite joins this transaction as a nested one, so the check and the rewrite
                // commit together.
                updated = changed;
                if (updated) {
                    insertShelfContents(list);
                }
                writableDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return updated;
    }

    /**
     * Replaces the whole table with the list, one row per item, and returns whether it committed.
     */
    private boolean insertShelfContents(List<ShelfContentsInfo> list) {
        boolean saved = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                // Every stored row is removed first, including those of ids missing from the list.
                writableDatabase.delete("SHELF_CONTENT_INFO", null, null);
                for (ShelfContentsInfo shelfContentsInfo : list) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("CID", shelfContentsInfo.contentId);
                    // Dates are stored as epoch milliseconds, and the booleans as 1 or 0.
                    contentValues.put("DOWNLOAD_DATE", Long.valueOf(shelfContentsInfo.downloadDate.getTime()));
                    contentValues.put("LAST_OPEN_DATE", Long.valueOf(shelfContentsInfo.lastOpenDate.getTime()));
                    contentValues.put("FINISH_READING", Integer.valueOf(shelfContentsInfo.finishedReading ? 1 : 0));
                    contentValues.put("CHANGED", Integer.valueOf(shelfContentsInfo.changed ? 1 : 0));
                    writableDatabase.insert("SHELF_CONTENT_INFO", null, contentValues);
                }
                writableDatabase.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return saved;
    }

    /**
     * Returns a new list with every stored row; an empty table gives an empty list.
     */
    public final List<ShelfContentsInfo> getShelfContents() {
        openDatabase();
        try {
            List<ShelfContentsInfo> arrayList = new ArrayList<>();
            Cursor rawQuery = databaseHelper.getReadableDatabase()
                    .rawQuery(new String("SELECT CID,DOWNLOAD_DATE,LAST_OPEN_DATE,FINISH_READING,CHANGED FROM SHELF_CONTENT_INFO")
                            , null);
            try {
                if (rawQuery.getCount() <= 0) {
                    return arrayList;
                }
                rawQuery.moveToFirst();
                do {
                    // getLong returns 0 for a NULL column, so a missing date becomes epoch 0. The
                    // constructor takes lastOpenDate before downloadDate, hence lastOpenDate comes first.
                    String contentId = rawQuery.getString(0);
                    Date downloadDate = new Date(rawQuery.getLong(1));
                    Date lastOpenDate = new Date(rawQuery.getLong(2));
                    boolean finishedReading = true;
                    // Any non-zero FINISH_READING value counts as finished.
                    if (rawQuery.getInt(3) == 0) {
                        finishedReading = false;
                    }
                    // Any non-zero CHANGED value counts as changed.
                    boolean changed = rawQuery.getInt(4) != 0;
                    arrayList.add(new ShelfContentsInfo(contentId, lastOpenDate, finishedReading, changed, downloadDate));
                } while (rawQuery.moveToNext());
                return arrayList;
            } finally {
                rawQuery.close();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * True when at least one row still has CHANGED set to 1.
     */
    public final boolean hasChangedShelfContents() {
        boolean changed = false;
        openDatabase();
        try {
            Cursor rawQuery = databaseHelper.getReadableDatabase()
                    .rawQuery(new StringBuilder().append("SELECT ").append("CHANGED").append(" FROM SHELF_CONTENT_INFO WHERE CHANGED=1").toString()
                            , null);
            if (rawQuery.getCount() > 0) {
                changed = true;
            }
            rawQuery.close();
        } finally {
            releaseDatabase();
        }
        return changed;
    }

    /**
     * Resets every row with CHANGED 1 to 0 in its own transaction, which nests when
     * saveShelfContents calls it; returns false only on SQLException.
     */
    private boolean clearChangedFlags() {
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("CHANGED", Integer.valueOf(0));
                // The 1 is pasted into the condition as a quoted literal, and SQLite compares it
                // with the integer column as a number.
                if (writableDatabase.update("SHELF_CONTENT_INFO", contentValues, new StringBuilder().append("CHANGED='").append(1).append("'").toString()
                        , null) == 0) {
                    writableDatabase.insert("SHELF_CONTENT_INFO", null, contentValues);
                }
                writableDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } finally {
                writableDatabase.endTransaction();
            }
            return true;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts the content's row with CHANGED set to 1; a new row gets NULL dates and
     * FINISH_READING defaults to 0.
     */
    public final boolean markShelfContentChanged(String contentId) {
        boolean marked = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("CID", contentId);
                contentValues.put("CHANGED", Integer.valueOf(1));
                // Only CID and CHANGED are written, so on update the dates and the finished flag
                // keep their values.
                if (writableDatabase.update("SHELF_CONTENT_INFO", contentValues, "CID=?", new String[]{contentId}) == 0) {
                    writableDatabase.insert("SHELF_CONTENT_INFO", null, contentValues);
                }
                writableDatabase.setTransactionSuccessful();
                marked = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return marked;
    }

    /**
     * Returns epoch 0 when no date is stored, never null.
     */
    public final Date getLastOpenDate(String contentId) {
        return getShelfDate(contentId, "LAST_OPEN_DATE");
    }

    /**
     * Returns the id with the newest last open time, or null when no row has one.
     */
    public final String getLastOpenedContentId() {
        String contentId = null;
        openDatabase();
        SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
        try {
            try {
                // NULL dates are excluded and the DESC order with LIMIT 1 leaves only the newest
                // row.
                String query = new String("SELECT CID FROM SHELF_CONTENT_INFO WHERE LAST_OPEN_DATE IS NOT NULL ORDER BY LAST_OPEN_DATE DESC LIMIT 1");
                readableDatabase.beginTransaction();
                Cursor rawQuery = readableDatabase.rawQuery(query, null);
                try {
                    rawQuery.moveToFirst();
                    if (rawQuery.getCount() > 0 && !rawQuery.isNull(0)) {
                        contentId = rawQuery.getString(0);
                    }
                } finally {
                    if (rawQuery != null) {
                        rawQuery.close();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            readableDatabase.endTransaction();
            releaseDatabase();
        }
        return contentId;
    }

    /**
     * Returns a new map from content id to last open date.
     */
    public final Map<String, Date> getLastOpenDates() {
        openDatabase();
        try {
            Map<String, Date> hashMap = new HashMap<>();
            Cursor rawQuery = databaseHelper.getReadableDatabase()
                    .rawQuery(new String("SELECT CID,LAST_OPEN_DATE FROM SHELF_CONTENT_INFO"), null);
            try {
                if (!rawQuery.moveToFirst() || rawQuery.getCount() <= 0) {
                    return hashMap;
                }
                do {
                    if (!rawQuery.isNull(0)) {
                        Date date;
                        // A missing date becomes epoch 0, so every stored id gets an entry; rows
                        // without an id are skipped.
                        if (rawQuery.isNull(1)) {
                            date = new Date(0L);
                        } else {
                            date = new Date(rawQuery.getLong(1));
                        }
                        hashMap.put(rawQuery.getString(0), date);
                    }
                } while (rawQuery.moveToNext());
                return hashMap;
            } finally {
                rawQuery.close();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Returns the stored date in the given column, or epoch 0 when the row or value is missing.
     */
    public final Date getShelfDate(String contentId, String column) {
        Date date = null;
        openDatabase();
        try {
            SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
            // The column name is concatenated into the SQL, so it must be a date column of
            // SHELF_CONTENT_INFO, DOWNLOAD_DATE or LAST_OPEN_DATE; only the id is bound.
            Cursor rawQuery = readableDatabase.rawQuery("SELECT " + column + " FROM SHELF_CONTENT_INFO" + " WHERE CID=?", new String[]{contentId});
            rawQuery.moveToFirst();
            if (rawQuery.getCount() > 0 && !rawQuery.isNull(0)) {
                date = new Date(rawQuery.getLong(0));
            }
            rawQuery.close();
            // Epoch 0 stands in for "no date" so callers never get null.
            return date == null ? new Date(0L) : date;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts one date column for one content; the date type is the column name, DOWNLOAD_DATE or
     * LAST_OPEN_DATE.
     */
    public final boolean saveShelfDate(String contentId, String dateType, Date date) {
        boolean saved = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                upsertShelfDate(writableDatabase, contentId, dateType, date);
                writableDatabase.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return saved;
    }

    /**
     * All pairs share one transaction and one column, so they commit together or not at all.
     */
    public final boolean saveShelfDates(List<Pair<String, Date>> list, String dateType) {
        boolean saved = false;
        openDatabase();
        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                for (Pair<String, Date> pair : list) {
                    upsertShelfDate(writableDatabase, pair.first, dateType, pair.second);
                }
                writableDatabase.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return saved;
    }

    /**
     * Stores the date as epoch milliseconds and always returns true; a failing update surfaces as
     * SQLException.
     */
    private static boolean upsertShelfDate(SQLiteDatabase db, String cId, String dateType, Date date) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("CID", cId);
        values.put(dateType, Long.valueOf(date.getTime()));
        // Any date other than the download date also sets CHANGED to 1, so saving a last open date
        // is picked up by hasChangedShelfContents while saving a download date is not.
        if (!dateType.equals("DOWNLOAD_DATE")) {
            values.put("CHANGED", Integer.valueOf(1));
        }
        if (db.update("SHELF_CONTENT_INFO", values, "CID=?", new String[]{cId}) == 0) {
            db.insert("SHELF_CONTENT_INFO", null, values);
        }
        return true;
    }

    /**
     * Returns the ids whose FINISH_READING is exactly 1; an empty table gives an empty list.
     */
    public final List<String> getFinishedContentIds() {
        openDatabase();
        try {
            Cursor c;
            List<String> finishedIds = new ArrayList<>();
            c = databaseHelper.getReadableDatabase().rawQuery(new String("SELECT CID,FINISH_READING FROM SHELF_CONTENT_INFO"), null);
            try {
                if (c.getCount() <= 0) {
                    return finishedIds;
                }
                c.moveToFirst();
                do {
                    // Rows with a NULL id or flag are skipped.
                    if (!c.isNull(0) && !c.isNull(1) && c.getInt(1) == 1) {
                        finishedIds.add(c.getString(0));
                    }
                } while (c.moveToNext());
                return finishedIds;
            } finally {
                c.close();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * True only when a row exists and its flag is exactly 1; a missing row means not finished.
     */
    public final boolean isFinishedReading(String cId) {
        boolean result = false;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT FINISH_READING FROM SHELF_CONTENT_INFO WHERE CID=?", new String[]{cId});
            c.moveToFirst();
            if (!(c.getCount() <= 0 || c.isNull(0) || c.getInt(0) != 1)) {
                result = true;
            }
            c.close();
            return result;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts the finished flag and returns whether it committed.
     */
    public final boolean setFinishedReading(String cId, boolean isFinished) {
        boolean result = false;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", cId);
                if (isFinished) {
                    values.put("FINISH_READING", Integer.valueOf(1));
                } else {
                    values.put("FINISH_READING", Integer.valueOf(0));
                }
                // Setting the flag also sets CHANGED, so the next saveShelfContents or
                // hasChangedShelfContents sees this row as changed.
                values.put("CHANGED", Integer.valueOf(1));
                if (db.update("SHELF_CONTENT_INFO", values, "CID=?", new String[]{cId}) == 0) {
                    db.insert("SHELF_CONTENT_INFO", null, values);
                }
                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts one entry in its own transaction; a failure is only printed and nothing is returned.
     */
    public final void saveContentsInfo(ContentsInfo contentsInfo) {
        openDatabase();
        try {
            SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                upsertContentsInfo(db, contentsInfo);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Returns the stored number, or 0 when the row or value is missing.
     */
    public final int getBookmarkNumber(String cId) {
        int bookmarkNumber = 0;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT NUMBER FROM BOOKMARK_NUMBER WHERE CID=?", new String[]{cId});
            c.moveToFirst();
            if (!(c.getCount() <= 0 || c.isNull(0))) {
                bookmarkNumber = c.getInt(0);
            }
            c.close();
            return bookmarkNumber;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts one number and returns whether the transaction committed.
     */
    public final boolean saveBookmarkNumber(String cId, int number) {
        boolean result = false;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                upsertBookmarkNumber(db, cId, number);
                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Writes every pair only when at least one pair has no stored row with the same id and number,
     * and returns whether it did. Ids missing from the list are neither compared nor deleted,
     * unlike the shelf contents rewrite.
     */
    public final boolean saveBookmarkNumbers(List<Pair<String, Integer>> numbers) {
        boolean result = false;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            // The transaction has already begun, so it is ended here before the early return.
            if (numbers == null) {
                db.endTransaction();
                return false;
            }
            try {
                // The number is bound as its decimal string, e.g. 3 becomes "3", which SQLite
                // compares with the integer column as a number.
                String queryString = new String("SELECT CID FROM BOOKMARK_NUMBER WHERE CID = ? AND NUMBER = ?");
                for (Pair<String, Integer> numberPair : numbers) {
                    Cursor rawQuery = db.rawQuery(queryString, new String[]{numberPair.first
                            , Integer.toString(numberPair.second.intValue())});
                    try {
                        rawQuery.moveToFirst();
                        if (rawQuery.getCount() == 0) {
                            result = true;
                            break;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        rawQuery.close();
                    }
                }
                // The upserts run as a nested transaction inside this one, so the check and the
                // writes commit together.
                if (result) {
                    insertBookmarkNumbers(numbers);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return result;
    }

    /**
     * Upserts every pair in its own transaction, nested when saveBookmarkNumbers calls it, and
     * returns whether it committed.
     */
    private boolean insertBookmarkNumbers(List<Pair<String, Integer>> numbers) {
        boolean result = false;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Pair<String, Integer> numberPair : numbers) {
                    upsertBookmarkNumber(db, numberPair.first, numberPair.second.intValue());
                }
                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Catches SQLException itself and returns false, so one failing pair does not throw out of the
     * caller's loop and the other pairs are still written.
     */
    private static boolean upsertBookmarkNumber(SQLiteDatabase db, String cId, int bookmarkNumber) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("CID", cId);
            values.put("NUMBER", Integer.valueOf(bookmarkNumber));
            if (db.update("BOOKMARK_NUMBER", values, "CID=?", new String[]{cId}) == 0) {
                db.insert("BOOKMARK_NUMBER", "", values);
            }
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Appends every stored item to the caller's list and returns how many were read; a null list
     * returns 0 without opening the database.
     */
    public final int loadRssItems(ArrayList<RSSTextView.RssItem> rssItems) {
        int count = 0;
        if (rssItems == null) {
            return 0;
        }
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM RSS_LIST;", null);
            if (c.moveToFirst()) {
                do {
                    RSSTextView.RssItem rssItem = new RSSTextView.RssItem();
                    // Columns are read by position after the autoincrement CID: TITLE,
                    // DESCRIPTION, URL, PUBDATE, AUTHOR, GUID, CATEGORY, matching the table
                    // layout. NULL columns keep the item's default.
                    if (!c.isNull(1)) {
                        rssItem.title = c.getString(1);
                    }
                    if (!c.isNull(2)) {
                        rssItem.body = c.getString(2);
                    }
                    if (!c.isNull(3)) {
                        rssItem.link = c.getString(3);
                    }
                    if (!c.isNull(4)) {
                        rssItem.pubDate = c.getString(4);
                    }
                    if (!c.isNull(5)) {
                        rssItem.extra = c.getString(5);
                    }
                    if (!c.isNull(6)) {
                        rssItem.itemKey = c.getString(6);
                    }
                    if (!c.isNull(7)) {
                        rssItem.category = c.getString(7);
                    }
                    rssItems.add(rssItem);
                    count++;
                } while (c.moveToNext());
            }
            c.close();
            return count;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Replaces the whole table with the list; returns false when an insert fails or an
     * SQLException occurs.
     */
    public final boolean saveRssItems(ArrayList<RSSTextView.RssItem> rssItems) {
        // Iterates over a copy, so changes the caller makes to the list during the write do not
        // affect the loop.
        List<RSSTextView.RssItem> copyRssItems = new ArrayList<>(rssItems);
        boolean result = true;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Every old row is removed first, so the table then holds only this list.
                db.delete("RSS_LIST", null, null);
                for (RSSTextView.RssItem item : copyRssItems) {
                    ContentValues values = new ContentValues();
                    values.put("TITLE", item.title);
                    values.put("DESCRIPTION", item.body);
                    values.put("URL", item.link);
                    values.put("PUBDATE", item.pubDate);
                    values.put("AUTHOR", item.extra);
                    values.put("GUID", item.itemKey);
                    values.put("CATEGORY", item.category);
                    if (-1L == db.insert("RSS_LIST", null, values)) {
                        // Stops at the first failed insert; the rows written so far are kept.
                        result = false;
                        break;
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                return false;
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts one content's cover timestamp and returns false on SQLException.
     */
    public final boolean saveCoverTimestamp(String cId, long coverTimeStamp) {
        boolean result = true;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", cId);
                values.put("COVER_TIMESTAMP", Long.valueOf(coverTimeStamp));
                // Only COVER_TIMESTAMP is written, so the custom image timestamps in the same row
                // keep their values.
                if (db.update("DOWNLOADED_COVER_TIMESTAMP", values, "CID=?", new String[]{cId}) == 0) {
                    db.insert("DOWNLOADED_COVER_TIMESTAMP", null, values);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                result = false;
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Appends each stored GUID and returns the row count; a null list returns 0 without opening
     * the database.
     */
    public final int loadReadRssGuids(ArrayList<String> itemKeys) {
        int count = 0;
        if (itemKeys == null) {
            return 0;
        }
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM READ_RSS_GUID_LIST;", null);
            if (c.moveToFirst()) {
                do {
                    if (!c.isNull(1)) {
                        itemKeys.add(c.getString(1));
                    }
                    // The count includes rows whose GUID is NULL even though nothing is added for
                    // them, so it can exceed the number of added keys.
                    count++;
                } while (c.moveToNext());
            }
            c.close();
            return count;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Replaces the whole table with the list; returns false when an insert fails or an
     * SQLException occurs.
     */
    public final boolean saveReadRssGuids(ArrayList<String> itemKeys) {
        List<String> copyItemKeys = new ArrayList<>(itemKeys);
        boolean result = true;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("READ_RSS_GUID_LIST", null, null);
                for (String itemKey : copyItemKeys) {
                    ContentValues values = new ContentValues();
                    values.put("GUID", itemKey);
                    if (-1L == db.insert("READ_RSS_GUID_LIST", null, values)) {
                        // Stops at the first failed insert; the rows written so far are kept.
                        result = false;
                        break;
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                return false;
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts the first custom image timestamp in the row shared with the cover timestamps; the
     * other two columns keep their values.
     */
    public final boolean saveCustomImageTimestamp(String cId, long customImageTimestamp) {
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", cId);
                values.put("CUSTOM_IMAGE_TIMESTAMP", Long.valueOf(customImageTimestamp));
                if (db.update("DOWNLOADED_COVER_TIMESTAMP", values, new String("CID=?"), new String[]{cId}) == 0) {
                    db.insert("DOWNLOADED_COVER_TIMESTAMP", null, values);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                return false;
            } finally {
                db.endTransaction();
            }
            return true;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts the second custom image timestamp in the same row; the other two columns keep their
     * values.
     */
    public final boolean saveCustomImage2Timestamp(String cId, long customImage2Timestamp) {
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", cId);
                values.put("CUSTOM_IMAGE2_TIMESTAMP", Long.valueOf(customImage2Timestamp));
                if (db.update("DOWNLOADED_COVER_TIMESTAMP", values, new String("CID=?"), new String[]{cId}) == 0) {
                    db.insert("DOWNLOADED_COVER_TIMESTAMP", null, values);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                return false;
            } finally {
                db.endTransaction();
            }
            return true;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Adds one TimeStamps per content id to the caller's map and returns how many were added.
     */
    public final int loadCoverTimestamps(HashMap<String, TimeStamps> coverTimestamps) {
        int count = 0;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT CID, COVER_TIMESTAMP, CUSTOM_IMAGE_TIMESTAMP, CUSTOM_IMAGE2_TIMESTAMP FROM DOWNLOADED_COVER_TIMESTAMP", null);
                if (c == null || !c.moveToFirst() || c.getCount() == 0) {
                    return 0;
                }
                do {
                    // A row is used only with an id and at least one timestamp; each missing
                    // timestamp becomes 0.
                    if (!c.isNull(0) && (!c.isNull(1) || !c.isNull(2) || !c.isNull(3))) {
                        coverTimestamps.put(c.getString(0), new TimeStamps(c.isNull(1) ? 0L : c.getLong(1), c.isNull(2) ? 0L : c.getLong(2), c.isNull(3) ? 0L : c.getLong(3)));
                        count++;
                    }
                } while (c.moveToNext());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return count;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts one row keyed by the first argument and returns false on SQLException.
     */
    public final boolean saveAlreadyReadContent(String workToken, String contentToken) {
        boolean result = true;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                // The first argument is the row key (CID) and the second is stored in WORK_ID;
                // READING_COMPLETED is not written.
                values.put("CID", workToken);
                values.put("WORK_ID", contentToken);
                if (db.update("ALREADY_READ_CONTENTS_LIST", values, "CID=?", new String[]{workToken}) == 0) {
                    db.insert("ALREADY_READ_CONTENTS_LIST", null, values);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                result = false;
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Returns the key itself when it is stored and an empty list otherwise, since CID is the
     * primary key and the query selects only CID.
     */
    public final ArrayList<String> queryAlreadyReadContentIds(String storeKey) {
        ArrayList<String> ids;
        openDatabase();
        try {
            ids = new ArrayList<>();
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            StringBuilder queryString = new StringBuilder().append("SELECT CID FROM ALREADY_READ_CONTENTS_LIST WHERE CID= ?;");
            String[] selectionArgs = new String[]{storeKey};
            Cursor c = null;
            try {
                c = db.rawQuery(queryString.toString(), selectionArgs);
                if (c.moveToFirst()) {
                    do {
                        ids.add(c.getString(0));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } finally {
            releaseDatabase();
        }
        return ids;
    }

    /**
     * Returns every stored key in cursor order.
     */
    public final ArrayList<String> getAlreadyReadContentIds() {
        ArrayList<String> ids;
        openDatabase();
        try {
            ids = new ArrayList<>();
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            StringBuilder queryString = new StringBuilder().append("SELECT CID FROM ALREADY_READ_CONTENTS_LIST;");
            Cursor c = null;
            try {
                c = db.rawQuery(queryString.toString(), null);
                if (c.moveToFirst()) {
                    do {
                        ids.add(c.getString(0));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } finally {
            releaseDatabase();
        }
        return ids;
    }

    /**
     * Returns the rental rights id stored for the content, or -1 when there is none.
     */
    public final int getPpvRentalRightsId(String contentToken) {
        int rightsId = -1;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            Cursor c = db.query("RENTAL_OF_CONTENTS_LIST_USING_COIN", null, null, null, null, null, null, null);
            if (c == null) {
                return -1;
            }
            try {
                // Scans the whole table and compares ids in Java; the first matching row with a
                // rights id stops the scan.
                while (c.moveToNext()) {
                    int i = c.getColumnIndex("CID");
                    if (!c.isNull(i) && c.getString(i).equals(contentToken)) {
                        int rightsIdIndex = c.getColumnIndex("PPV_RENTAL_RIGHTS_ID");
                        if (!c.isNull(rightsIdIndex)) {
                            rightsId = c.getInt(rightsIdIndex);
                            break;
                        }
                    }
                }
            } finally {
                c.close();
            }
        } finally {
            releaseDatabase();
        }
        return rightsId;
    }

    /**
     * Returns the rental record for the content, or null when no row matches.
     */
    public final PpvRentalRight getPpvRentalRight(String contentToken) {
        PpvRentalRight ppvRentalRight = null;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            Cursor c = db.query("RENTAL_OF_CONTENTS_LIST_USING_COIN", null, null, null, null, null, null, null);
            if (c == null) {
                return null;
            }
            int rightsId = -1;
            String rentalStartDate = null;
            String rentalStopDate = null;
            try {
                // Reads the whole table and compares ids in Java; a row with NULL columns gives -1
                // or null for those fields.
                while (c.moveToNext()) {
                    int i = c.getColumnIndex("CID");
                    if (!c.isNull(i)) {
                        String storedContentId = c.getString(i);
                        if (storedContentId.equals(contentToken)) {
                            int rightsIdIndex = c.getColumnIndex("PPV_RENTAL_RIGHTS_ID");
                            if (!c.isNull(rightsIdIndex)) {
                                rightsId = c.getInt(rightsIdIndex);
                            }
                            rightsIdIndex = c.getColumnIndex("RENTAL_START_DATE");
                            if (!c.isNull(rightsIdIndex)) {
                                rentalStartDate = c.getString(rightsIdIndex);
                            }
                            rightsIdIndex = c.getColumnIndex("RENTAL_STOP_DATE");
                            if (!c.isNull(rightsIdIndex)) {
                                rentalStopDate = c.getString(rightsIdIndex);
                            }
                            ppvRentalRight = new PpvRentalRight(rightsId, storedContentId, rentalStartDate, rentalStopDate);
                        }
                    }
                }
            } finally {
                c.close();
            }
        } finally {
            releaseDatabase();
        }
        return ppvRentalRight;
    }

    /**
     * Inserts one rental row; a null key returns false without opening the database, and every
     * other call returns true.
     */
    public final boolean saveRentalRight(String storeKey, String contentToken, int rentalStatus, Date rentalStartDate, Date rentalStopDate) {
        if (storeKey == null) {
            return false;
        }
        openDatabase();
        try {
            SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", storeKey);
                values.put("WORK_ID", contentToken);
                values.put("PPV_RENTAL_RIGHTS_ID", Integer.valueOf(rentalStatus));
                values.put("RENTAL_START_DATE", this.dateFormat.format(rentalStartDate));
                values.put("RENTAL_STOP_DATE", this.dateFormat.format(rentalStopDate));
                // A plain insert: when a row with the same CID already exists, the insert fails
                // without throwing and the stored row stays as it is.
                db.insert("RENTAL_OF_CONTENTS_LIST_USING_COIN", null, values);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return true;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Sets all five bookshelf columns, so one ContentValues can be reused from row to row, as
     * createDefaultShelves does.
     */
    private static void putBookshelfValues(ContentValues contentValues, String uuid, String name, String description, int sortType, int shelfType) {
        contentValues.put("UUID", uuid);
        contentValues.put("NAME", name);
        contentValues.put("DESCRIPTION", description);
        contentValues.put("SORT_TYPE", Integer.valueOf(sortType));
        contentValues.put("SHELF_TYPE", Integer.valueOf(shelfType));
    }

    /**
     * Writes one subscription with REPLACE on the caller's database; a null database only logs and
     * returns false.
     */
    final boolean savePurchasedSubscription(SQLiteDatabase db, PurchasedSubscriptionInfo info) {
        boolean s = true;
        if (db == null) {
            Log.e("PUBLIS", "MGDatabaseManager:setPurchasedSubscriptionInfo() Bad condition");
            s = false;
        } else {
            String sc = info.contentId;
            Date ss = info.startDate;
            Date se = info.expireDate;
            boolean holdP = info.isHoldAccount;
            String ssp = null;
            String sep = null;
            ContentValues cvs = new ContentValues();
            cvs.put("CID", sc);
            if (ss != null) {
                ssp = this.dateFormat.format(ss);
            }
            cvs.put("START_DATE", ssp);
            if (se != null) {
                sep = this.dateFormat.format(se);
            }
            cvs.put("EXPIRE_DATE", sep);
            // The Boolean is stored as 1 or 0, which queryPurchasedSubscriptions reads back with
            // getInt and compares with 1.
            cvs.put("IS_HOLD_ACCOUNT", Boolean.valueOf(holdP));
            // REPLACE deletes a row with the same CID before inserting, so each content keeps one
            // subscription; -1 means the write failed.
            if (((int) db.replace("PURCHASED_SUBSCRIPTION_INFO", null, cvs)) == -1) {
                s = false;
            }
        }
        return s;
    }

    /**
     * Returns every stored subscription read on the readable database.
     */
    public final List<PurchasedSubscriptionInfo> getPurchasedSubscriptions() {
        openDatabase();
        try {
            List<PurchasedSubscriptionInfo> ss = queryPurchasedSubscriptions(this.databaseHelper.getReadableDatabase());
            return ss;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Reads the subscriptions in cursor order; a date that fails to parse ends the read, and only
     * the entries before that row are returned.
     */
    final List<PurchasedSubscriptionInfo> queryPurchasedSubscriptions(SQLiteDatabase db) {
        List<PurchasedSubscriptionInfo> list = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.append("SELECT * FROM ").append("PURCHASED_SUBSCRIPTION_INFO").toString(), null);
            while (cursor.moveToNext()) {
                int cid_indx = cursor.getColumnIndex("CID");
                int sdate_indx = cursor.getColumnIndex("START_DATE");
                int edate_indx = cursor.getColumnIndex("EXPIRE_DATE");
                int holdA_indx = cursor.getColumnIndex("IS_HOLD_ACCOUNT");
                String cid_s = cursor.getString(cid_indx);
                String sdate_s = cursor.getString(sdate_indx);
                String edate_s = cursor.getString(edate_indx);
                int holdA_s = cursor.getInt(holdA_indx);
                Date ssp;
                Date sep;
                try {
                    // Both dates are parsed with the shared formatter that
                    // savePurchasedSubscription wrote them with.
                    ssp = this.dateFormat.parse(sdate_s);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "MGDatabaseManager:getPurchasedSubscriptionInfo() Subscription start date parse error:" + e);
                    return list;
                }
                try {
                    sep = this.dateFormat.parse(edate_s);
                } catch (ParseException e2) {
                    e2.printStackTrace();
                    Log.e("PUBLIS", "MGDatabaseManager:getPurchasedSubscriptionInfo() Subscription expire date parse error:" + e2);
                    return list;
                }
                boolean holdP = false;
                if (holdA_s == 1) {
                    holdP = true;
                }
                list.add(new PurchasedSubscriptionInfo(cid_s, ssp, sep, holdP));
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true only when a row was deleted; a null database or id only logs.
     */
    static boolean deletePurchasedSubscription(SQLiteDatabase db, String sc) {
        boolean s = false;
        if (db == null || sc == null) {
            Log.e("PUBLIS", "MGDatabaseManager:deletePurchasedSubscriptionInfo() Bad condition");
            s = false;
        } else if (db.delete("PURCHASED_SUBSCRIPTION_INFO", "CID=?", new String[]{sc}) > 0) {
            s = true;
        }
        return s;
    }

    /**
     * True when any of the five contents-related tables exists in the file.
     */
    public final boolean hasContentsTables() {
        openDatabase();
        boolean h = false;
        try {
            SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
            if (tableExists(db, "CONTENTS_LIST")
                    || tableExists(db, "CONTENTS_LIST2")
                    || tableExists(db, "SUB_CONTENTS_INFO")
                    || tableExists(db, "PREVIOUS_CONTENTS_INFO")
                    || tableExists(db, "NEXT_CONTENTS_INFO")) {
                h = true;
            }
        } finally {
            releaseDatabase();
        }
        return h;
    }

    /**
     * Copies one table into a database the caller has attached as new_db; a table missing here is
     * skipped.
     */
    static void copyTableToNewDb(SQLiteDatabase db, String tableName) {
        if (!tableExists(db, tableName)) {
            return;
        }
        // SELECT * copies by position, so the target table needs the same column order; OR IGNORE
        // skips rows whose key is already there.
        db.execSQL("INSERT OR IGNORE INTO new_db." + tableName + " select * from " + tableName);
    }

    /**
     * Drops every table whose name starts with TAG_GROUP_, listed from sqlite_master.
     */
    static void dropTagGroupTables(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select name from sqlite_master where type='table' order by name;", null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    String tableName = c.getString(0);
                    // The prefix test keeps every table without that prefix.
                    if (tableName.startsWith("TAG_GROUP_")) {
                        db.execSQL("DROP TABLE " + tableName + ";");
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Checks sqlite_master for a table of exactly this name; views and indexes do not count.
     */
    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursorOnExist = db.query("sqlite_master", new String[]{"name"}, "type=? AND name=?", new String[]{"table", tableName}, null, null, null);
        if (cursorOnExist == null) {
            return false;
        }
        try {
            return cursorOnExist.moveToFirst() && cursorOnExist.getCount() > 0;
        } finally {
            cursorOnExist.close();
        }
    }

    /**
     * Binds the values to the contents-list manager's prepared update statement, runs it and
     * returns whether any row changed.
     */
    final boolean bindAndExecuteContentStatement(String contentId, boolean subscribed, Date purchasedDate, int kind, String code, String price, String extra, String freeFlag, String parentId, boolean aggregated, boolean multiPart) {
        MGContentListDatabaseManager mGContentListDatabaseManager = this.contentListManager;
        SQLiteStatement sQLiteStatement = mGContentListDatabaseManager.updateStatement;
        // Positions must match the statement's placeholders: booleans go in as 1 or 0, the date as
        // text from the list manager's formatter, and the content id last, at position 11.
        MGContentListDatabaseManager.bind(sQLiteStatement, 1, subscribed ? 1L : 0L);
        MGContentListDatabaseManager.bind(sQLiteStatement, 2, purchasedDate == null ? null : mGContentListDatabaseManager.dateFormat.format(purchasedDate));
        MGContentListDatabaseManager.bind(sQLiteStatement, 3, code);
        MGContentListDatabaseManager.bind(sQLiteStatement, 4, kind);
        MGContentListDatabaseManager.bind(sQLiteStatement, 5, price);
        MGContentListDatabaseManager.bind(sQLiteStatement, 6, extra);
        MGContentListDatabaseManager.bind(sQLiteStatement, 7, freeFlag);
        MGContentListDatabaseManager.bind(sQLiteStatement, 8, parentId);
        MGContentListDatabaseManager.bind(sQLiteStatement, 9, aggregated ? 1L : 0L);
        MGContentListDatabaseManager.bind(sQLiteStatement, 10, multiPart ? 1L : 0L);
        MGContentListDatabaseManager.bind(sQLiteStatement, 11, contentId);
        // executeUpdateDelete returns the number of changed rows, so 0 means no stored entry has
        // this id.
        int executeUpdateDelete = mGContentListDatabaseManager.updateStatement.executeUpdateDelete();
        // Clearing the bindings leaves the shared statement empty for the next call.
        mGContentListDatabaseManager.updateStatement.clearBindings();
        return executeUpdateDelete > 0;
    }

    /**
     * Stores one item in the primary contents table and, only when that succeeds, in the secondary
     * one, using the list manager's own open count.
     */
    public final void saveOnlineContentsItem(MGOnlineContentsListItem mGOnlineContentsListItem) {
        MGContentListDatabaseManager mGContentListDatabaseManager = this.contentListManager;
        mGContentListDatabaseManager.openDatabase();
        try {
            SQLiteDatabase database = mGContentListDatabaseManager.getDatabase();
            MGOnlineContentsListItemForDBStore mGOnlineContentsListItemForDBStore = new MGOnlineContentsListItemForDBStore().copyFrom(mGOnlineContentsListItem);
            // Converts the item into its storage form once and writes the same object to both
            // tables.
            if (mGContentListDatabaseManager.storeItem(database, mGContentListDatabaseManager.getPrimaryTableName(), mGOnlineContentsListItemForDBStore)) {
                mGContentListDatabaseManager.storeItem(database, mGContentListDatabaseManager.getSecondaryTableName(), mGOnlineContentsListItemForDBStore);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mGContentListDatabaseManager.releaseDatabase();
        }
    }

    /**
     * Inserts one settings row through insertRow, which reports true unless an SQLException is
     * thrown; a key that is already stored is not overwritten, so callers can empty the table
     * first with clearDailyEpisodeTable.
     */
    public final boolean saveDailyEpisodeSetting(String workIdToken, String startDate, int startEpisode, String deliveryState, String currentDownloadableEpisode) {
        ContentValues values = new ContentValues();
        values.put("WORK_ID_TOKEN", workIdToken);
        values.put("START_DATE", startDate);
        values.put("START_EPISODE", Integer.valueOf(startEpisode));
        values.put("CURRENT_DOWNLOADABLE_EPISODE", currentDownloadableEpisode);
        values.put("DELIVERY_STATE", deliveryState);
        return insertRow("DAILY_EPISODE_SETTING", values);
    }

    /**
     * Inserts one series row through insertRow with the same insert-only behaviour.
     */
    public final boolean saveDailyEpisodeSeries(String individualSequentialDeliveryId, String workIdToken, String title, int episodeNumber, String coverUrl) {
        ContentValues values = new ContentValues();
        values.put("INDIVIDUAL_SEQUENTIAL_DELIVERY_ID", individualSequentialDeliveryId);
        values.put("WORK_ID_TOKEN", workIdToken);
        values.put("TITLE", title);
        values.put("LATEST_SERIES_EPISODE", Integer.valueOf(episodeNumber));
        values.put("COVER_URL", coverUrl);
        return insertRow("DAILY_EPISODE_SERIES", values);
    }

    /**
     * Inserts one row in its own transaction; the result is false only when an SQLException is
     * thrown.
     */
    private boolean insertRow(String tableName, ContentValues values) {
        boolean insertRow = false;
        openDatabase();
        try {
            SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.insert(tableName, null, values);
                db.setTransactionSuccessful();
                insertRow = true;
            } catch (SQLException e) {
                // The failure is reported through the return value.
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return insertRow;
    }

    /**
     * Deletes every row of the named table without a transaction of its own; an SQLException is
     * logged and swallowed.
     */
    public final void clearDailyEpisodeTable(String target) {
        openDatabase();
        try {
            this.databaseHelper.getWritableDatabase().delete(target, null, null);
        } catch (SQLException e) {
            Log.w("PUBLIS", "MGDatabaseManager:clearDailyEpisodeTableData() failed. target: " + target);
            e.printStackTrace();
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Returns the work token from the first settings row, or null when the table is empty.
     */
    public final String getDailyEpisodeWorkIdToken() {
        return (String) querySettingValue("WORK_ID_TOKEN", "DAILY_EPISODE_SETTING", true);
    }

    /**
     * Returns the first parsed episode, or null when nothing is stored or nothing parses.
     */
    public final String getCurrentDownloadableEpisode() {
        ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> currentDownloadableContentInfoList = new ArrayList<>();
        loadDailyEpisodeInfos(currentDownloadableContentInfoList);
        return currentDownloadableContentInfoList.isEmpty() ? null : currentDownloadableContentInfoList.get(0).episode;
    }

    /**
     * Returns the episodes in the order the parser produced them; empty when nothing is stored.
     */
    public final List<String> getCurrentDownloadableEpisodes() {
        ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> currentDownloadableContentInfoList = new ArrayList<>();
        loadDailyEpisodeInfos(currentDownloadableContentInfoList);
        List<String> currentDownloadableEpisodeList = new ArrayList<>();
        for (DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo info : currentDownloadableContentInfoList) {
            currentDownloadableEpisodeList.add(info.episode);
        }
        return currentDownloadableEpisodeList;
    }

    /**
     * Reads the given column of the first row of a table; returns a String or, with isStr false, a
     * Double, and null when there is no row or the value is NULL.
     */
    public final Object querySettingValue(String column, String table, boolean isStr) {
        Object result = null;
        openDatabase();
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        try {
            try {
                db.beginTransaction();
                // Column and table are concatenated into the SQL, so both must come from code, not
                // from input.
                Cursor c = db.rawQuery("SELECT " + column + " FROM " + table, null);
                try {
                    c.moveToFirst();
                    if (c.getCount() > 0 && !c.isNull(0)) {
                        if (isStr) {
                            result = c.getString(0);
                        } else {
                            // getDouble is used, so integer columns come back as a Double, e.g. 3
                            // becomes 3.0.
                            result = Double.valueOf(c.getDouble(0));
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        } finally {
            db.endTransaction();
            releaseDatabase();
        }
        return result;
    }

    /**
     * Parses the stored episode string into the caller's list; a null value leaves the list
     * unchanged.
     */
    private void loadDailyEpisodeInfos(ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> list) {
        String currentDownloadableEpisode = (String) querySettingValue("CURRENT_DOWNLOADABLE_EPISODE", "DAILY_EPISODE_SETTING", true);
        if (currentDownloadableEpisode != null) {
            // getBytes uses the platform default charset.
            DailyEpisodeConnectTools.parseCurrentDownloadableEpisode(currentDownloadableEpisode.getBytes(), list);
        }
    }

    /**
     * Returns the last-read entry for a work and content kind, or null when the id is null or no
     * row matches.
     */
    public final LastReadContentInfo getLastReadContent(String cId, int contentKind) {
        if (cId == null) {
            Log.e("PUBLIS", "MGDatabaseManager:getLastReadContents() contentId is null.");
            return null;
        }
        // replace removes every occurrence of the prefix, the same way saveLastReadContent does,
        // so lookups and saves use one form of the id.
        cId = cId.replace("MAINICHI_", "");
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            LastReadContentInfo lastReadContentInfo;
            try {
                // The kind is bound as a string, matching the text column that the Integer was
                // written into.
                cursor = db.query(true, "LAST_READ_CONTENTS", lastReadColumns, "WORK_ID=? and CONTENT_KIND=?", new String[]{cId, String.valueOf(contentKind)}, null, null, null, null);
                if (cursor == null) {
                    Log.e("PUBLIS", "MGDatabaseManager:getLastReadContents() cursor is null.");
                    return null;
                }
                if (!cursor.moveToFirst() || cursor.getCount() <= 0) {
                    return null;
                }
                // IS_LAST_PAGE was written from a Boolean as 1 or 0, so only 1 counts as true.
                lastReadContentInfo = new LastReadContentInfo(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getLong(3) == 1L, cursor.getString(4));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
            return lastReadContentInfo;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Returns the first kind-0 entry whose work id is one of the given ids, or null; the ids are
     * used as given, without stripping any prefix.
     */
    public final LastReadContentInfo getLastReadContentByIds(String[] contentIds) {
        if (contentIds == null) {
            Log.e("PUBLIS", "MGDatabaseManager:getLastReadContents() contentId is null.");
            return null;
        }
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            LastReadContentInfo lastReadContentInfo;
            try {
                // One placeholder per id: three ids give "WORK_ID IN (?,?,?) and
                // CONTENT_KIND='0'".
                String prepareStatement = "WORK_ID IN (" + TextUtils.join(",", Collections.nCopies(contentIds.length, "?")) + ") and CONTENT_KIND='0'";
                cursor = db.query(true, "LAST_READ_CONTENTS", lastReadColumns, prepareStatement, contentIds, null, null, null, null);
                if (cursor == null) {
                    Log.e("PUBLIS", "MGDatabaseManager:getLastReadContents() cursor is null.");
                    return null;
                }
                if (!cursor.moveToFirst() || cursor.getCount() <= 0) {
                    return null;
                }
                lastReadContentInfo = new LastReadContentInfo(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getLong(3) == 1L, cursor.getString(4));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
            return lastReadContentInfo;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Stores one last-read entry per work and kind and, for grouped works, removes the entries of
     * the other works in the group.
     */
    public final void saveLastReadContent(LastReadContentInfo mLastReadContentInfo) {
        openDatabase();
        try {
            SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();
            writeableDatabase.beginTransaction();
            try {
                // The prefix is removed before saving so getLastReadContent, which removes it too,
                // finds the row.
                String replaceWorkId = mLastReadContentInfo.workId.replace("MAINICHI_", "");
                ContentValues values = new ContentValues();
                values.put("WORK_ID", replaceWorkId);
                values.put("CONTENT_KIND", Integer.valueOf(mLastReadContentInfo.contentKind));
                values.put("CONTENT_ID", mLastReadContentInfo.contentId);
                values.put("IS_LAST_PAGE", Boolean.valueOf(mLastReadContentInfo.isLastPage));
                values.put("NEXT_CONTENT_ID", mLastReadContentInfo.nextContentId);
                // REPLACE on the composite key of work id and kind overwrites the previous entry
                // for that pair.
                writeableDatabase.replace("LAST_READ_CONTENTS", null, values);

                // Works grouped together keep only one last-read entry per content kind.
                List<String> removeWorkIds = new ArrayList<>();
                if (SLIM_CONFIG.ignoredStrings.contains(replaceWorkId)) {
                    removeWorkIds.addAll(SLIM_CONFIG.ignoredStrings);
                } else if (SLIM_CONFIG.allowedStrings.contains(replaceWorkId)) {
                    removeWorkIds.addAll(SLIM_CONFIG.allowedStrings);
                }
                // Example: when the group holds A, B and C and B is saved, the rows of A and C
                // with the same kind are deleted and B's row stays.
                if (!removeWorkIds.isEmpty()) {
                    removeWorkIds.remove(replaceWorkId);
                    // The kind is pasted into the condition in quotes and the work ids are bound.
                    String prepareStatement = "WORK_ID IN (" + TextUtils.join(",", Collections.nCopies(removeWorkIds.size(), "?")) + ") and CONTENT_KIND='" + String.valueOf(mLastReadContentInfo.contentKind) + "'";
                    writeableDatabase.delete("LAST_READ_CONTENTS", prepareStatement, removeWorkIds.toArray(new String[0]));
                }
                writeableDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                writeableDatabase.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts one completion row and returns whether the transaction committed.
     */
    public final boolean saveCompleteContent(String workId, boolean isMono, int serialVolume) {
        boolean saved;
        openDatabase();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", workId);
                // IS_MONO is written as 0 when isMono is true and 1 when false; whoever reads the
                // column must use the same mapping.
                if (isMono) {
                    values.put("IS_MONO", Integer.valueOf(0));
                } else {
                    values.put("IS_MONO", Integer.valueOf(1));
                }
                values.put("SERIAL_VOLUME", Integer.valueOf(serialVolume));
                if (db.update("ALREADY_READ_CONTENTS_COMPLETE_LIST", values, "CID=?", new String[]{workId}) == 0) {
                    db.insert("ALREADY_READ_CONTENTS_COMPLETE_LIST", null, values);
                }
                db.setTransactionSuccessful();
                saved = true;
            } catch (SQLException e) {
                saved = false;
            } finally {
                db.endTransaction();
            }
            return saved;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * A missing, empty or "ON" value counts as on; any other stored value counts as off.
     */
    public final boolean isCaRewardOn() {
        String rewardStatus = getStringPreference("key_ca_reward_on");
        if (rewardStatus == null || rewardStatus.isEmpty() || rewardStatus.equals("ON")) {
            return true;
        }
        return false;
    }

    /**
     * Non-static so the upgrade can reach the manager's preferences, contentListManager and
     * contentsManager.
     */
    public class MGDatabaseHelper extends SQLiteOpenHelper {
        private final Context context;
        /**
         * Set by the first migrateResumeAndBookmarks call, so the fall-through from the version 16
         * step into the 17 to 29 step converts the data only once.
         */
        private boolean upgraded = false;

        /**
         * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the file's stored
         * version is lower than 1282.
         */
        public MGDatabaseHelper(Context context) {
            super(context, "publis_database.db", null, 1282);
            this.context = context;
        }

        /**
         * Builds the current layout of every table listed here in one step.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper already runs onCreate inside a transaction, so this one nests in it
            // and commits with it.
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE DOWNLOAD_LIST (CID text primary key, NAME text, FORMAT integer, PAGE_NUM integer, SCROLL_MODE integer, IMG_FNAME text, IMG_SUFFIX text, TEXT_SUFFIX text, COVER_TYPE integer, M_IMG_W integer, M_IMG_H integer, L_IMG_W integer, L_IMG_H integer, CVER text, LANGUAGE text, INDEXVIEW text, JSON_SUFFIX text, DAILYPAGE text, DAILYINDEX text, ORIENTATION integer, LOOKINSIDE integer, PERMISSION_HEAD integer, PERMISSION_TAIL integer, DOWNLOADED_DATE text);");
                db.execSQL("CREATE TABLE RESUME_PAGE (CID text primary key, PAGE integer, EX1 integer, EX2 integer, EX3 integer, PAGEREF text);");
                db.execSQL("CREATE TABLE LAST_MODIFIED (CID text primary key, DAILYLMD text, RSSLMD text);");
                db.execSQL("CREATE TABLE BOOKMARK_PAGE (BID text primary key, CID text, PAGE integer, EX1 integer, EX2 integer, EX3 integer, BOOKMARK_DESCRIPTION text, BOOKMARK_DATE text, PAGEREF text);");
                db.execSQL("CREATE TABLE BOOKMARK_NUMBER (CID text primary key, NUMBER integer);");
                db.execSQL("CREATE TABLE DOWNLOAD_ALERT (CTYPE text primary key, ALERTED integer );");
                db.execSQL("CREATE TABLE RSS_LIST (CID integer primary key autoincrement, TITLE text, DESCRIPTION text, URL text, PUBDATE text, AUTHOR text, GUID text, CATEGORY text);");

                db.execSQL("CREATE TABLE READ_RSS_GUID_LIST (CID integer primary key autoincrement, GUID text);");
                db.execSQL("CREATE TABLE BOOKSHELF_INFO (UUID text primary key not null, NAME text not null, DESCRIPTION text, SORT_TYPE integer default 0, SHELF_TYPE integer);");
                db.execSQL("CREATE TABLE BOOKSHELF_INFO_CHANGED (UUID text primary key not null, CHANGED integer default 1);");
                db.execSQL("CREATE TABLE BOOKSHELF_CONTENT_LIST (ID integer primary key autoincrement, UUID text not null, CID text not null);");
                db.execSQL("CREATE TABLE SHELF_CONTENT_INFO (CID text primary key, DOWNLOAD_DATE long, LAST_OPEN_DATE long, FINISH_READING integer default 0, CHANGED integer default 1);");

                db.execSQL("CREATE TABLE DOWNLOADED_COVER_TIMESTAMP (CID text primary key, COVER_TIMESTAMP integer, CUSTOM_IMAGE_TIMESTAMP integer, CUSTOM_IMAGE2_TIMESTAMP integer);");
                db.execSQL("CREATE TABLE PURCHASED_SUBSCRIPTION_INFO (CID text primary key, START_DATE text, EXPIRE_DATE text, IS_HOLD_ACCOUNT text);");
                db.execSQL("CREATE TABLE IF NOT EXISTS LAST_READ_CONTENTS (WORK_ID text not null ,CONTENT_KIND text not null ,CONTENT_ID text not null ,IS_LAST_PAGE bool not null ,NEXT_CONTENT_ID text ,primary key (WORK_ID,CONTENT_KIND));");
                db.execSQL("CREATE TABLE ALREADY_READ_CONTENTS_LIST (CID text primary key, READING_COMPLETED integer, WORK_ID text);");
                db.execSQL("CREATE TABLE RENTAL_OF_CONTENTS_LIST_USING_COIN (CID text primary key, WORK_ID text, PPV_RENTAL_RIGHTS_ID integer, RENTAL_START_DATE text, RENTAL_STOP_DATE text);");

                db.execSQL("CREATE TABLE DAILY_EPISODE_SETTING (WORK_ID_TOKEN text primary key, START_DATE text, START_EPISODE integer, CURRENT_DOWNLOADABLE_EPISODE text, DELIVERY_STATE text);");
                db.execSQL("CREATE TABLE DAILY_EPISODE_SERIES (INDIVIDUAL_SEQUENTIAL_DELIVERY_ID text primary key, WORK_ID_TOKEN text, TITLE text, LATEST_SERIES_EPISODE integer, COVER_URL text);");

                db.execSQL("CREATE TABLE ALREADY_READ_CONTENTS_COMPLETE_LIST (CID text primary key, IS_MONO integer default 0, SERIAL_VOLUME integer default 0);");

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Files already at or past the current version are left alone.
            if (1282 <= oldVersion) {
                return;
            }

            db.beginTransaction();
            try {
                // Each step falls through to the later ones, so every migration after oldVersion runs in order.
                switch (oldVersion) {
                    case 13:
                        // Creates the tables that may be missing with IF NOT EXISTS and adds
                        // columns without checking for them first, so this step expects the exact
                        // older layout.
                        db.execSQL("CREATE TABLE IF NOT EXISTS CONTENTS_LIST2 (CID text primary key, NAME text, NAME2 text, COVER_URL text, DESCRIPTION text, DESCRIPTION2 text, PRICE text, CURRENCY integer, PURCHASED integer, CVER text, TAGS text, SERIES text, VOLUME integer, AUTHOR text, AUTHOR2 text, RATING integer, GENRE text, PREVIEW text, PURCHASED_DAY text, FREEPERIOD_START text, FREEPERIOD_END text, LOOKINSIDE integer, SORTCODE integer, DELIVER_START text, PID text);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO (UUID text primary key not null, NAME text not null, DESCRIPTION text, SORT_TYPE integer default 0);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_CONTENT_LIST (ID integer primary key autoincrement, UUID text not null, CID text not null);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS SHELF_CONTENT_INFO (CID text primary key, DOWNLOAD_DATE long, LAST_OPEN_DATE long, FINISH_READING integer default 0);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_STORE_FRONT (ID integer primary key autoincrement, CID text, STORE_FRONT text, SORT_CODE integer);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_CONTENT_TYPE (ID integer primary key autoincrement, CID text, CONTENT_TYPE text, SORT_CODE integer);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_SERIES (ID integer primary key autoincrement, CID text, SERIES text, SORT_CODE integer);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_GENRE (ID integer primary key autoincrement, CID text, GENRE text, SORT_CODE integer);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_SORT50ON (ID integer primary key autoincrement, CID text, SORT50ON text, SORT_CODE integer);");
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD DELIVER_START text;");
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD PID text;");
                        db.execSQL("ALTER TABLE DOWNLOAD_LIST ADD DOWNLOADED_DATE text;");
                        db.execSQL("ALTER TABLE RESUME_PAGE ADD EX3 integer;");
                        // SQLite's ALTER TABLE can rename a table or add a column but not rename a
                        // column, so BOOKMARK_PAGE is rebuilt: the old table is renamed, a new one
                        // is created and the rows are copied over.
                        db.execSQL("ALTER TABLE BOOKMARK_PAGE RENAME TO BOOKMARK_PAGE_OLD;");
                        db.execSQL("CREATE TABLE BOOKMARK_PAGE (BID text primary key, CID text, PAGE integer, EX1 integer, EX2 integer, EX3 integer, BOOKMARK_DESCRIPTION text, BOOKMARK_DATE text);");
                        // STARTLINE and STARTWORD are copied into EX1 and EX2; EX3 stays NULL.
                        db.execSQL("INSERT INTO BOOKMARK_PAGE (BID, CID, PAGE, EX1, EX2, BOOKMARK_DESCRIPTION, BOOKMARK_DATE) SELECT BID, CID, PAGE, STARTLINE, STARTWORD, BOOKMARK_DESCRIPTION, BOOKMARK_DATE FROM BOOKMARK_PAGE_OLD;");
                        db.execSQL("DROP TABLE BOOKMARK_PAGE_OLD;");
                    case 14:
                        // The column checks make the step harmless when a column was already added
                        // by an earlier run.
                        if (!hasColumn(db, "CONTENTS_LIST", "AVAILABLE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD AVAILABLE integer;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "AVAILABLE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD AVAILABLE integer;");
                        }
                    case 15:
                        db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO_CHANGED (UUID text primary key not null, CHANGED integer default 1);");
                        if (!hasColumn(db, "SHELF_CONTENT_INFO", "CHANGED")) {
                            db.execSQL("ALTER TABLE SHELF_CONTENT_INFO ADD CHANGED integer default 1;");
                        }
                        // Both contents tables are emptied; their rows are not carried over.
                        db.execSQL("DELETE FROM CONTENTS_LIST;");
                        db.execSQL("DELETE FROM CONTENTS_LIST2;");
                    case 16:
                        // The same call follows in the next step; the upgraded flag makes the
                        // second call return at once.
                        migrateResumeAndBookmarks(db, oldVersion);
                        db.execSQL("DELETE FROM CONTENTS_LIST;");
                        db.execSQL("DELETE FROM CONTENTS_LIST2;");
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29: {
                        migrateResumeAndBookmarks(db, oldVersion);
                        // Moves the old APPDATA key/value rows into the shared preferences.
                        Cursor sharedPreCursor = db.rawQuery("SELECT * FROM APPDATA", null);
                        try {
                            sharedPreCursor.moveToFirst();
                            // Rows with a NULL key or value are skipped; APPDATA is emptied only
                            // when it had rows.
                            if (sharedPreCursor.getCount() > 0) {
                                SharedPreferences.Editor kvsEdit = getPreferences().edit();
                                do {
                                    String kStr;
                                    String vStr;
                                    if (sharedPreCursor.isNull(0)) {
                                        kStr = null;
                                    } else {
                                        kStr = new String(sharedPreCursor.getString(0));
                                    }
                                    if (sharedPreCursor.isNull(1)) {
                                        vStr = null;
                                    } else {
                                        vStr = new String(sharedPreCursor.getString(1));
                                    }
                                    if (!(kStr == null || vStr == null)) {
                                        kvsEdit.putString(kStr, vStr);
                                    }
                                } while (sharedPreCursor.moveToNext());
                                sharedPreCursor.close();

                                // Deleting the rows is part of the upgrade transaction, but the
                                // preference commit below is not, so the copied values stay even
                                // if a later step rolls the upgrade back.
                                db.delete("APPDATA", null, null);
                                kvsEdit.commit();
                            }
                        } finally {
                            sharedPreCursor.close();
                        }
                        db.execSQL("DELETE FROM CONTENTS_LIST;");
                        db.execSQL("DELETE FROM CONTENTS_LIST2;");
                    }
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39: {
                        // The checks before each ALTER let files that already have a column pass
                        // through this step.
                        if (!hasColumn(db, "CONTENTS_LIST", "CONTENT_FORMAT")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD CONTENT_FORMAT integer;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "CONTENT_FORMAT")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD CONTENT_FORMAT integer;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST", "V1PAGE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD V1PAGE integer;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "V1PAGE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD V1PAGE integer;");
                        }
                        if (!hasColumn(db, "BOOKSHELF_INFO", "SHELF_TYPE")) {
                            db.execSQL("ALTER TABLE BOOKSHELF_INFO ADD SHELF_TYPE integer;");
                        }
                        // The first shelf becomes the "all" shelf, every other one a user shelf.
                        Cursor cursorOnExist = db.rawQuery("SELECT UUID, SHELF_TYPE FROM BOOKSHELF_INFO", null);
                        boolean needsShelfTypes = false;
                        String allShelfUuid = null;
                        try {
                            // Only the first row is examined: when its shelf type is NULL or not
                            // the all-shelves type, it becomes that type and every other shelf
                            // becomes a user shelf.
                            if (cursorOnExist.moveToFirst() && cursorOnExist.getCount() != 0
                                    && (cursorOnExist.isNull(1) || cursorOnExist.getInt(1) != Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.ALL_SHELF))) {
                                allShelfUuid = cursorOnExist.getString(0);
                                needsShelfTypes = true;
                            }
                        } finally {
                            cursorOnExist.close();
                        }
                        // Nothing changes when the first shelf already has the all-shelves type or
                        // the table is empty.
                        if (needsShelfTypes) {
                            String[] selectionArg = new String[]{allShelfUuid};
                            int type = Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.ALL_SHELF);
                            ContentValues values = new ContentValues();
                            values.put("SHELF_TYPE", Integer.valueOf(type));
                            db.update("BOOKSHELF_INFO", values, "UUID = ?", selectionArg);
                            values.put("SHELF_TYPE", Integer.valueOf(Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.MY_SHELF)));
                            // "UUID <> ?" selects every shelf except the first, reusing the same
                            // values object with the new type.
                            db.update("BOOKSHELF_INFO", values, "UUID <> ?", selectionArg);
                        }
                        // Adds the series shelf unless a series or each-series shelf already
                        // exists.
                        createDefaultShelves(db);
                        db.execSQL("DELETE FROM CONTENTS_LIST;");
                        db.execSQL("DELETE FROM CONTENTS_LIST2;");
                        // Runs after the contents tables are emptied; it reads and rewrites only
                        // the bookmark table.
                        migrateBookmarkPages(db);
                    }
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                        // Most later steps start with this call; once a series shelf exists
                        // createDefaultShelves returns early, so the repeats add nothing.
                        updateBookshelvesAndConnections(db);
                        if (!hasColumn(db, "CONTENTS_LIST", "COVER_TIMESTAMP")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD COVER_TIMESTAMP integer default 0;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "COVER_TIMESTAMP")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD COVER_TIMESTAMP integer default 0;");
                        }
                        // Created with the cover timestamp only; the two custom image columns are
                        // added by the 130 to 134 step.
                        db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADED_COVER_TIMESTAMP (CID text primary key, COVER_TIMESTAMP integer);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS SUB_CONTENTS_INFO (ID integer primary key autoincrement, CID text, SUB_CONTENT_ID text);");
                        if (!hasColumn(db, "CONTENTS_LIST", "PARENT_ID")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD PARENT_ID text;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "PARENT_ID")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PARENT_ID text;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST", "PURCHASED_IN_EXT_STORE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD PURCHASED_IN_EXT_STORE integer;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "PURCHASED_IN_EXT_STORE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PURCHASED_IN_EXT_STORE integer;");
                        }
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                        updateBookshelvesAndConnections(db);
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 85:
                    case 86:
                    case 87:
                    case 88:
                    case 89:
                        updateBookshelvesAndConnections(db);
                        // Brings every each-series shelf to the serial volume sort when the first
                        // one is not already on it.
                        fixEachSeriesSortType(db);
                        db.execSQL("CREATE TABLE IF NOT EXISTS PREVIOUS_CONTENTS_INFO (ID integer primary key autoincrement, CID text, PREVIOUS_CONTENT_ID text);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS NEXT_CONTENTS_INFO (ID integer primary key autoincrement, CID text, NEXT_CONTENT_ID text);");
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                    case 95:
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                        updateBookshelvesAndConnections(db);
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 114:
                    case 115:
                    case 116:
                    case 117:
                    case 118:
                    case 119:
                    case 120:
                    case 121:
                    case 122:
                    case 123:
                    case 124:
                    case 125:
                    case 126:
                    case 127:
                    case 128:
                    case 129:
                        updateBookshelvesAndConnections(db);
                        if (!hasColumn(db, "CONTENTS_LIST", "ITUNES_PRODUCT_TYPE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD ITUNES_PRODUCT_TYPE integer;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "ITUNES_PRODUCT_TYPE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD ITUNES_PRODUCT_TYPE integer;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST", "DELIVERED_BY_SUBSCRIPTION")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD DELIVERED_BY_SUBSCRIPTION integer default 0;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "DELIVERED_BY_SUBSCRIPTION")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD DELIVERED_BY_SUBSCRIPTION integer default 0;");
                        }
                        // Created without IS_HOLD_ACCOUNT, which the 1224 step adds.
                        db.execSQL("CREATE TABLE IF NOT EXISTS PURCHASED_SUBSCRIPTION_INFO (CID text primary key, START_DATE text, EXPIRE_DATE text);");
                        // Forces the series sort type on every series shelf, whatever it was.
                        fixSeriesSortType(db);
                    case 130:
                    case 131:
                    case 132:
                    case 133:
                    case 134:
                        updateBookshelvesAndConnections(db);
                        if (!hasColumn(db, "CONTENTS_LIST", "CUSTOM_IMAGE2_URL")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD CUSTOM_IMAGE2_URL text;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "CUSTOM_IMAGE2_URL")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD CUSTOM_IMAGE2_URL text;");
                        }
                        if (!hasColumn(db, "DOWNLOADED_COVER_TIMESTAMP", "CUSTOM_IMAGE_TIMESTAMP")) {
                            db.execSQL("ALTER TABLE DOWNLOADED_COVER_TIMESTAMP ADD CUSTOM_IMAGE_TIMESTAMP integer default 0;");
                        }
                        if (!hasColumn(db, "DOWNLOADED_COVER_TIMESTAMP", "CUSTOM_IMAGE2_TIMESTAMP")) {
                            db.execSQL("ALTER TABLE DOWNLOADED_COVER_TIMESTAMP ADD CUSTOM_IMAGE2_TIMESTAMP integer default 0;");
                        }
                        fixSeriesSortType(db);
                    case 135:
                    case 136:
                    case 137:
                    case 138:
                    case 139:
                    case 140:
                    case 141:
                    case 142:
                    case 143:
                    case 144:
                    case 145:
                    case 146:
                    case 147:
                    case 148:
                    case 149: {
                        updateBookshelvesAndConnections(db);
                        // APPDATA was copied into preferences by the 17 to 29 step, so the table
                        // is dropped here.
                        db.execSQL("DROP TABLE IF EXISTS APPDATA;");
                        String selectionPurchased = "PURCHASED = ? ";
                        String[] sArgs = new String[]{"0"};

                        // Rows whose PURCHASED value is 0 are deleted from both contents tables;
                        // purchased rows stay.
                        db.delete("CONTENTS_LIST", selectionPurchased, sArgs);
                        db.delete("CONTENTS_LIST2", selectionPurchased, sArgs);

                        // Each rebuild copies only the columns still in use, so the legacy columns
                        // disappear with the old table.
                        dropLegacyContentColumns(db, "CONTENTS_LIST");
                        dropLegacyContentColumns(db, "CONTENTS_LIST2");
                        dropLegacyDownloadColumns(db);
                        dropLegacyLastModifiedColumns(db);

                        // Shelves of the each-series type are removed together with their changed
                        // flags and contents.
                        removeEachSeriesShelves(db);
                        addSerialColumns(db);
                    }
                    case 1000:
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                    case 1006:
                    case 1007:
                    case 1008:
                    case 1009:
                    case 1010:
                    case 1011:
                    case 1012:
                    case 1013:
                    case 1014:
                    case 1015:
                    case 1016:
                    case 1017:
                    case 1018:
                    case 1019:
                        updateBookshelvesAndConnections(db);
                    case 1020:
                    case 1021:
                    case 1022:
                    case 1023:
                    case 1024:
                    case 1025:
                    case 1026:
                    case 1027:
                    case 1028:
                    case 1029:
                    case 1030:
                    case 1031:
                    case 1032:
                    case 1033:
                    case 1034:
                    case 1035:
                    case 1036:
                    case 1037:
                    case 1038:
                    case 1039:
                        updateBookshelvesAndConnections(db);
                        if (!hasColumn(db, "CONTENTS_LIST", "COIN_PRICE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD COIN_PRICE text;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "COIN_PRICE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD COIN_PRICE text;");
                        }
                        db.execSQL("CREATE TABLE IF NOT EXISTS DAILY_EPISODE_SETTING (WORK_ID_TOKEN text primary key, START_DATE text, START_EPISODE integer, CURRENT_DOWNLOADABLE_EPISODE text, DELIVERY_STATE text);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS DAILY_EPISODE_SERIES (INDIVIDUAL_SEQUENTIAL_DELIVERY_ID text primary key, WORK_ID_TOKEN text, TITLE text, LATEST_SERIES_EPISODE integer, COVER_URL text);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS READ_RSS_GUID_LIST (CID integer primary key autoincrement, GUID text);");
                        if (!hasColumn(db, "CONTENTS_LIST", "PPV_PRICE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD PPV_PRICE text;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST", "EPISODE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD EPISODE integer;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "PPV_PRICE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PPV_PRICE text;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "EPISODE")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD EPISODE integer;");
                        }
                        db.execSQL("CREATE TABLE IF NOT EXISTS LAST_READ_CONTENTS (WORK_ID text not null ,CONTENT_KIND text not null ,CONTENT_ID text not null ,IS_LAST_PAGE bool not null ,NEXT_CONTENT_ID text ,primary key (WORK_ID,CONTENT_KIND));");
                    case 1040:
                        updateBookshelvesAndConnections(db);
                        if (!hasColumn(db, "CONTENTS_LIST", "READING_BONUS_COIN")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD READING_BONUS_COIN text;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "READING_BONUS_COIN")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD READING_BONUS_COIN text;");
                        }
                    case 1041:
                    case 1042:
                    case 1043:
                    case 1044:
                    case 1045:
                    case 1046:
                    case 1047:
                    case 1048:
                    case 1049:
                    case 1050:
                    case 1051:
                    case 1052:
                    case 1053:
                    case 1054:
                    case 1055:
                    case 1056:
                    case 1057:
                    case 1058:
                    case 1059:
                        updateBookshelvesAndConnections(db);
                    case 1060:
                    case 1061:
                    case 1062:
                    case 1063:
                    case 1064:
                    case 1065:
                    case 1066:
                    case 1067:
                    case 1068:
                    case 1069:
                    case 1070:
                    case 1071:
                    case 1072:
                    case 1073:
                    case 1074:
                    case 1075:
                    case 1076:
                    case 1077:
                    case 1078:
                    case 1079:
                        updateBookshelvesAndConnections(db);
                        db.execSQL("CREATE TABLE IF NOT EXISTS ALREADY_READ_CONTENTS_LIST (CID text primary key, READING_COMPLETED integer);");
                    case 1080:
                        updateBookshelvesAndConnections(db);
                        if (!hasColumn(db, "CONTENTS_LIST", "WORK_ID_TOKEN")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST ADD WORK_ID_TOKEN text;");
                        }
                        if (!hasColumn(db, "CONTENTS_LIST2", "WORK_ID_TOKEN")) {
                            db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD WORK_ID_TOKEN text;");
                        }
                    case 1081:
                    case 1082:
                    case 1083:
                    case 1084:
                    case 1085:
                    case 1086:
                    case 1087:
                    case 1088:
                    case 1089:
                    case 1090:
                    case 1091:
                    case 1092:
                    case 1093:
                    case 1094:
                    case 1095:
                    case 1096:
                    case 1097:
                    case 1098:
                    case 1099:
                        updateBookshelvesAndConnections(db);
                    case 1100:
                    case 1101:
                    case 1102:
                    case 1103:
                    case 1104:
                    case 1105:
                    case 1106:
                    case 1107:
                    case 1108:
                    case 1109:
                    case 1110:
                    case 1111:
                    case 1112:
                    case 1113:
                    case 1114:
                    case 1115:
                    case 1116:
                    case 1117:
                    case 1118:
                    case 1119:
                        updateBookshelvesAndConnections(db);
                        // The contents-list manager applies its own migration for the same old
                        // version inside this transaction.
                        MGDatabaseManager.this.contentListManager.upgrade(db, oldVersion);
                    case 1200:
                    case 1201:
                    case 1202:
                    case 1203:
                    case 1204:
                    case 1205:
                    case 1206:
                    case 1207:
                    case 1208:
                    case 1209:
                    case 1210:
                    case 1211:
                    case 1212:
                    case 1213:
                    case 1214:
                    case 1215:
                    case 1216:
                    case 1217:
                    case 1218:
                    case 1219:
                        updateBookshelvesAndConnections(db);
                    case 1220:
                        updateBookshelvesAndConnections(db);
                        db.execSQL("CREATE TABLE IF NOT EXISTS ALREADY_READ_CONTENTS_COMPLETE_LIST (CID text primary key, IS_MONO integer default 0, SERIAL_VOLUME integer default 0);");
                    case 1221:
                        updateBookshelvesAndConnections(db);
                    case 1222:
                        updateBookshelvesAndConnections(db);
                        if (!hasColumn(db, "ALREADY_READ_CONTENTS_LIST", "WORK_ID")) {
                            db.execSQL("ALTER TABLE ALREADY_READ_CONTENTS_LIST ADD WORK_ID text;");
                        }
                    case 1223:
                        updateBookshelvesAndConnections(db);
                    case 1224:
                        updateBookshelvesAndConnections(db);
                        if (!hasColumn(db, "PURCHASED_SUBSCRIPTION_INFO", "IS_HOLD_ACCOUNT")) {
                            db.execSQL("ALTER TABLE PURCHASED_SUBSCRIPTION_INFO ADD IS_HOLD_ACCOUNT text;");
                        }
                    case 1225:
                        updateBookshelvesAndConnections(db);
                    case 1226:
                        updateBookshelvesAndConnections(db);
                        // Created without the date columns, which the 1227 step adds right after.
                        db.execSQL("CREATE TABLE IF NOT EXISTS RENTAL_OF_CONTENTS_LIST_USING_COIN (CID text primary key, WORK_ID text, PPV_RENTAL_RIGHTS_ID integer);");
                    case 1227:
                        if (!hasColumn(db, "RENTAL_OF_CONTENTS_LIST_USING_COIN", "RENTAL_START_DATE")) {
                            db.execSQL("ALTER TABLE RENTAL_OF_CONTENTS_LIST_USING_COIN ADD RENTAL_START_DATE text;");
                        }
                        if (!hasColumn(db, "RENTAL_OF_CONTENTS_LIST_USING_COIN", "RENTAL_STOP_DATE")) {
                            db.execSQL("ALTER TABLE RENTAL_OF_CONTENTS_LIST_USING_COIN ADD RENTAL_STOP_DATE text;");
                        }
                    case 1228:
                        updateBookshelvesAndConnections(db);
                    case 1229:
                        updateBookshelvesAndConnections(db);
                    case 1230: {
                        updateBookshelvesAndConnections(db);
                        // A font file found at the old path is moved into the current font
                        // directory under the gothic file name.
                        File oldGothicFont = new File(DownloadFont.mGothicFontPath);
                        if (oldGothicFont.exists()) {
                            oldGothicFont.renameTo(new File(DownloadFont.getFontDirectory(this.context), DownloadFont.getGothicFileName()));
                        }

                        // Maps the stored font name to the font setting: "Serif" gives 1,
                        // "Sansserif" gives 2 and any other string gives 0; when no string is
                        // stored the setting is left alone.
                        Object activeFontName = Config.getInstance().getObject("fontname", null);
                        if (activeFontName != null && (activeFontName instanceof String)) {
                            String activeFontFormat = (String) activeFontName;
                            PublisPreferenceManager pgm = PublisPreferenceManager.getInstance();
                            if (activeFontFormat.equals("Serif")) {
                                pgm.setValue(R.string.setting_key_font, Integer.valueOf(1));
                            } else if (activeFontFormat.equals("Sansserif")) {
                                pgm.setValue(R.string.setting_key_font, Integer.valueOf(2));
                            } else {
                                pgm.setValue(R.string.setting_key_font, Integer.valueOf(0));
                            }
                        }
                    }
                    case 1231:
                    case 1232:
                    case 1233:
                    case 1234:
                    case 1235:
                    case 1236:
                    case 1237:
                    case 1238:
                    case 1239:
                    case 1240:
                    case 1241:
                    case 1242:
                    case 1243:
                    case 1244:
                    case 1245:
                    case 1246:
                    case 1247:
                    case 1248:
                    case 1249:
                    case 1250:
                    case 1251:
                    case 1252:
                    case 1253:
                    case 1254:
                    case 1255:
                    case 1256:
                    case 1257:
                    case 1258:
                    case 1259:
                    case 1260:
                    case 1261:
                    case 1262:
                    case 1263:
                    case 1264:
                    case 1265:
                    case 1266:
                    case 1267:
                    case 1268:
                    case 1269:
                    case 1270:
                    case 1271:
                    case 1272:
                    case 1273:
                    case 1274:
                    case 1275:
                    case 1276:
                    case 1277:
                    case 1278:
                    case 1279:
                        updateBookshelvesAndConnections(db);
                    case 1280: {
                        updateBookshelvesAndConnections(db);
                        // Sets IS_FORCE_GET_FCM_TOKEN in the FCM_TOKEN preference file; apply
                        // writes asynchronously and outside the database transaction.
                        SharedPreferences prefs = MGDatabaseManager.this.context.getSharedPreferences("FCM_TOKEN", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("IS_FORCE_GET_FCM_TOKEN", true);
                        editor.apply();
                    }
                    case 1281:
                        updateBookshelvesAndConnections(db);
                        // The newest step; every path through the switch that does not throw ends
                        // here.
                        break;

                    // Versions without a label, such as 0 to 12, 150 to 999 and 1120 to 1199,
                    // throw; the transaction is left unmarked, so the finally rolls every change
                    // back and the open fails.
                    default:
                        Log.e("PUBLIS", "MGDatabaseManager:onUpgrade() this database version is nothing.");
                        RuntimeException rte = new RuntimeException("Database migration process is missing version " + oldVersion + " .");
                        rte.printStackTrace();
                        throw rte;
                }

                // Copies settings kept in Config into the shared preferences.
                Integer mStateDefault = Config.getInstance().getInteger("AccountAuthProcessMediatorState", Integer.valueOf(AccountAuthEventObserver.ProcessState.FINISHED_SIGNOUT_PROCESS.ordinal()));
                // When Config holds no state, the ordinal of the finished sign-out state is
                // stored; the value is saved as its decimal string.
                putStringPreference("AccountAuthProcessMediatorState", String.valueOf(mStateDefault));

                // Defaults to 1 when Config holds no value; stored as a string like the state
                // above.
                Integer LAST_NOTICE_ID_Default = Config.getInstance().getInteger("LAST_NOTIFY_ID", Integer.valueOf(1));
                putStringPreference("LAST_NOTIFY_ID", String.valueOf(LAST_NOTICE_ID_Default));

                // The integer list is stored as a set of decimal strings, so duplicate ids
                // collapse; when Config has no list the preference is not touched.
                ArrayList NOTICE_ID_Default = Config.getInstance().getArrayList("MGDownloadService.NOTIFICATIONS_KEY");
                if (NOTICE_ID_Default != null) {
                    Set<String> MSPreference = new HashSet<>();
                    for (Integer noticeID : (ArrayList<Integer>) NOTICE_ID_Default) {
                        MSPreference.add(String.valueOf(noticeID));
                    }
                    putStringSetPreference("MGDownloadService.NOTIFICATIONS_KEY", MSPreference);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Rebuilds a contents table when any of the legacy columns is present, keeping only the
         * listed columns.
         */
        private static void dropLegacyContentColumns(SQLiteDatabase db, String tName) {
            if (hasColumn(db, tName, "TAGS") || hasColumn(db, tName, "RATING") || hasColumn(db, tName, "SERIES") || hasColumn(db, tName, "VOLUME") || hasColumn(db, tName, "FREEPERIOD_START") || hasColumn(db, tName, "FREEPERIOD_END")) {

                // The temporary name is the table name with the prefix, e.g. TMP_CONTENTS_LIST.
                String tmpName = "TMP_".concat(String.valueOf(tName));
                String selectColumnNames = "CID, NAME, NAME2, COVER_URL, DESCRIPTION, DESCRIPTION2, PRICE, " +
                        "CURRENCY, PURCHASED, CVER, AUTHOR, AUTHOR2, GENRE, PREVIEW, PURCHASED_DAY, " +
                        "LOOKINSIDE, SORTCODE, DELIVER_START, PID, AVAILABLE, CONTENT_FORMAT, V1PAGE, " +
                        "COVER_TIMESTAMP, PARENT_ID, PURCHASED_IN_EXT_STORE, ITUNES_PRODUCT_TYPE, DELIVERED_BY_SUBSCRIPTION";

                db.execSQL("CREATE TABLE " + tmpName + " (CID text primary key, NAME text, NAME2 text, COVER_URL text, DESCRIPTION text, DESCRIPTION2 text, PRICE text, CURRENCY integer, PURCHASED integer, CVER text, AUTHOR text, AUTHOR2 text, GENRE text, PREVIEW text, PURCHASED_DAY text, LOOKINSIDE integer, SORTCODE integer, DELIVER_START text, PID text, AVAILABLE integer, CONTENT_FORMAT integer, V1PAGE integer, COVER_TIMESTAMP integer default 0, PARENT_ID text, PURCHASED_IN_EXT_STORE integer, ITUNES_PRODUCT_TYPE text, DELIVERED_BY_SUBSCRIPTION integer);");

                // The explicit column list has to match the new table's column order, since INSERT
                // without a column list fills by position.
                db.execSQL("INSERT INTO " + tmpName + " SELECT " + selectColumnNames + " FROM " + tName + ";");
                db.execSQL("DROP TABLE " + tName + ";");
                db.execSQL("ALTER TABLE " + tmpName + " RENAME TO " + tName + ";");
            }
        }

        /**
         * Rebuilds DOWNLOAD_LIST with the same layout onCreate uses, keeping the listed columns;
         * it runs when any of the checked columns is present.
         */
        private static void dropLegacyDownloadColumns(SQLiteDatabase db) {
            String tName = "DOWNLOAD_LIST";
            if (hasColumn(db, tName, "NAME") || hasColumn(db, tName, "DESCRIPTION")
                    || hasColumn(db, tName, "COVER_FNAME") || hasColumn(db, tName, "COVER_SUFFIX")
                    || hasColumn(db, tName, "TEXT_FNAME") || hasColumn(db, tName, "COPYRIGHT")
                    || hasColumn(db, tName, "ISSUER_NAME") || hasColumn(db, tName, "ISSUER_URL")
                    || hasColumn(db, tName, "LAST_UPDATE")) {

                String tmpName = "TMP_".concat(String.valueOf(tName));
                String selectColumnNames = "CID, NAME, FORMAT, PAGE_NUM, SCROLL_MODE, IMG_FNAME, IMG_SUFFIX, TEXT_SUFFIX, COVER_TYPE, M_IMG_W, M_IMG_H, L_IMG_W, L_IMG_H, CVER, LANGUAGE, INDEXVIEW, JSON_SUFFIX, DAILYPAGE, DAILYINDEX, ORIENTATION, LOOKINSIDE, PERMISSION_HEAD, PERMISSION_TAIL, DOWNLOADED_DATE";

                db.execSQL("CREATE TABLE " + tmpName + " (CID text primary key, NAME text, FORMAT integer, PAGE_NUM integer, SCROLL_MODE integer, IMG_FNAME text, IMG_SUFFIX text, TEXT_SUFFIX text, COVER_TYPE integer, M_IMG_W integer, M_IMG_H integer, L_IMG_W integer, L_IMG_H integer, CVER text, LANGUAGE text, INDEXVIEW text, JSON_SUFFIX text, DAILYPAGE text, DAILYINDEX text, ORIENTATION integer, LOOKINSIDE integer, PERMISSION_HEAD integer, PERMISSION_TAIL integer, DOWNLOADED_DATE text);");

                db.execSQL("INSERT INTO " + tmpName + " SELECT " + selectColumnNames + " FROM " + tName + ";");
                db.execSQL("DROP TABLE " + tName + ";");
                db.execSQL("ALTER TABLE " + tmpName + " RENAME TO " + tName + ";");
            }
        }

        /**
         * Rebuilds LAST_MODIFIED without JARLMD, keeping CID, DAILYLMD and RSSLMD.
         */
        private static void dropLegacyLastModifiedColumns(SQLiteDatabase db) {
            String tName = "LAST_MODIFIED";
            if (hasColumn(db, tName, "JARLMD")) {

                String tmpName = "TMP_".concat(String.valueOf(tName));
                String selectColumnNames = "CID, DAILYLMD, RSSLMD";

                db.execSQL("CREATE TABLE " + tmpName + " (CID text primary key, DAILYLMD text, RSSLMD text);");
                db.execSQL("INSERT INTO " + tmpName + " SELECT " + selectColumnNames + " FROM " + tName + ";");
                db.execSQL("DROP TABLE " + tName + ";");
                db.execSQL("ALTER TABLE " + tmpName + " RENAME TO " + tName + ";");
            }
        }

        /**
         * Deletes every each-series shelf together with its rows in the changed-flag and
         * shelf-contents tables.
         */
        private static void removeEachSeriesShelves(SQLiteDatabase db) {
            String selectionEachSeries = "SHELF_TYPE = ?";
            String[] sArgunemtEachSeries = new String[]{String.valueOf(Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.EACH_SERIES_SHELF))};

            // The shelf type is bound as the index that ShelfType.indexOf returns.
            Cursor cursorOnDbExist = db.query("BOOKSHELF_INFO", new String[]{"UUID"}, selectionEachSeries, sArgunemtEachSeries, null, null, null);
            if (cursorOnDbExist == null) {
                return;
            }
            try {
                if (cursorOnDbExist.moveToFirst() && cursorOnDbExist.getCount() != 0) {
                    do {
                        String selectionUUID = "UUID = ?";
                        String[] sArgumentUUID = new String[]{cursorOnDbExist.getString(0)};

                        // The three deletes share one UUID, so no contents or flags stay behind
                        // without their shelf.
                        db.delete("BOOKSHELF_INFO", selectionUUID, sArgumentUUID);
                        db.delete("BOOKSHELF_INFO_CHANGED", selectionUUID, sArgumentUUID);
                        db.delete("BOOKSHELF_CONTENT_LIST", selectionUUID, sArgumentUUID);
                    } while (cursorOnDbExist.moveToNext());
                }
            } finally {
                cursorOnDbExist.close();
            }
        }

        /**
         * Adds the four serial columns to both contents tables, each only when it is missing.
         */
        private static void addSerialColumns(SQLiteDatabase db) {
            if (!hasColumn(db, "CONTENTS_LIST", "SERIAL_NAME")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST ADD SERIAL_NAME text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST2", "SERIAL_NAME")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SERIAL_NAME text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST", "SERIAL_NAME_PRONUNCIATION")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST ADD SERIAL_NAME_PRONUNCIATION text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST2", "SERIAL_NAME_PRONUNCIATION")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SERIAL_NAME_PRONUNCIATION text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST", "SERIAL_NAME_ABBREVIATION")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST ADD SERIAL_NAME_ABBREVIATION text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST2", "SERIAL_NAME_ABBREVIATION")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SERIAL_NAME_ABBREVIATION text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST", "SERIAL_VOLUME")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST ADD SERIAL_VOLUME integer;");
            }
            if (!hasColumn(db, "CONTENTS_LIST2", "SERIAL_VOLUME")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SERIAL_VOLUME integer;");
            }
        }

        /**
         * Runs the series shelf check, then calls MGConnectionManager.hasStoredEtag() and ignores
         * its result.
         */
        private void updateBookshelvesAndConnections(SQLiteDatabase db) {
            createDefaultShelves(db);
            // The returned value is discarded.
            MGConnectionManager.hasStoredEtag();
        }

        // Adds the series shelf right after the first shelf unless a series shelf already exists.
        private void createDefaultShelves(SQLiteDatabase db) {
            // The same id is used for the new shelf row and for its changed-flag row written at
            // the end.
            String newSeriesShelfId = UUID.randomUUID().toString();
            Cursor cursor = db.rawQuery("SELECT * FROM BOOKSHELF_INFO", null);
            try {
                // An empty shelf table gets no series shelf.
                if (!cursor.moveToFirst() || cursor.getCount() == 0) {
                    return;
                }
                do {
                    // Column 4 is SHELF_TYPE, which every caller's table has by then, since the 30
                    // to 39 step adds it before any of these calls.
                    if (cursor.getInt(4) == Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.SERIES_SHELF) || cursor.getInt(4) == Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.EACH_SERIES_SHELF)) {
                        return;
                    }
                } while (cursor.moveToNext());

                // The rows are deleted and inserted again from the cursor so the series shelf
                // comes second, e.g. [All, A, B] becomes [All, Series, A, B] in insertion order.
                db.delete("BOOKSHELF_INFO", null, null);
                cursor.moveToFirst();
                ContentValues contentValues = new ContentValues();
                putBookshelfValues(contentValues, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4));
                db.insert("BOOKSHELF_INFO", null, contentValues);
                // The reused values object gets all five columns overwritten, so nothing from the
                // first shelf carries over.
                putBookshelfValues(contentValues, newSeriesShelfId, context.getString(R.string.preset_shelf_title_series), context.getString(R.string.preset_shelf_desc_series), Bookshelf.SortType.indexOf(Bookshelf.SortType.SERIES_SHELF_TITLE_HURIGANA), Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.SERIES_SHELF));
                db.insert("BOOKSHELF_INFO", null, contentValues);
                while (cursor.moveToNext()) {
                    putBookshelfValues(contentValues, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4));
                    db.insert("BOOKSHELF_INFO", null, contentValues);
                }
            } finally {
                cursor.close();
            }

            // Reached only when the series shelf was inserted; its changed flag is stored as 0.
            ContentValues contentValues = new ContentValues();
            contentValues.put("UUID", newSeriesShelfId);
            contentValues.put("CHANGED", Integer.valueOf(0));
            db.insert("BOOKSHELF_INFO_CHANGED", null, contentValues);
        }

        /**
         * Puts every each-series shelf on the serial volume sort when the first such shelf is not
         * already on it.
         */
        private static void fixEachSeriesSortType(SQLiteDatabase db) {
            String selectionEachSeries = "SELECT SORT_TYPE FROM BOOKSHELF_INFO WHERE SHELF_TYPE='" + Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.EACH_SERIES_SHELF) + "'";

            Cursor cursorEachSeries = db.rawQuery(selectionEachSeries, null);
            if (cursorEachSeries == null) {
                return;
            }
            boolean needsUpdate;
            try {
                if (!cursorEachSeries.moveToFirst() || cursorEachSeries.getCount() == 0) {
                    return;
                }
                // A NULL sort type also counts as needing the update.
                needsUpdate = cursorEachSeries.isNull(0) || cursorEachSeries.getInt(0) != Bookshelf.SortType.indexOf(Bookshelf.SortType.SERIAL_VOLUME);
            } finally {
                cursorEachSeries.close();
            }
            if (!needsUpdate) {
                return;
            }
            int selectType = Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.EACH_SERIES_SHELF);
            ContentValues values = new ContentValues();
            values.put("SORT_TYPE", Integer.valueOf(Bookshelf.SortType.indexOf(Bookshelf.SortType.SERIAL_VOLUME)));
            // The shelf type index is pasted into the condition as a quoted literal.
            db.update("BOOKSHELF_INFO", values, "SHELF_TYPE='" + selectType + "'", null);
        }

        /**
         * Sets the series title sort on every series shelf, with no check of the current value.
         */
        private static void fixSeriesSortType(SQLiteDatabase db) {
            String seriesWhere = "SHELF_TYPE=?";
            String[] sArgsSeries = new String[]{String.valueOf(Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.SERIES_SHELF))};

            ContentValues contentValues = new ContentValues();
            contentValues.put("SORT_TYPE", Integer.valueOf(Bookshelf.SortType.indexOf(Bookshelf.SortType.SERIES_SHELF_TITLE_HURIGANA)));
            db.update("BOOKSHELF_INFO", contentValues, seriesWhere, sArgsSeries);
        }

        /**
         * Returns whether the table has a column of exactly this name.
         */
        private static boolean hasColumn(SQLiteDatabase db, String tName, String sName) {
            Cursor tmpIter = db.rawQuery("PRAGMA table_info(" + tName + ");", null);
            try {
                tmpIter.moveToFirst();
                // Walks the rows until a name matches; the end of the cursor returns false.
                while (!tmpIter.getString(1).equals(sName)) {
                    if (!tmpIter.moveToNext()) {
                        return false;
                    }
                }
                return true;
            } finally {
                tmpIter.close();
            }
        }

        // Runs once per upgrade: converts the stored resume pages and bookmarks of downloaded contents.
        private void migrateResumeAndBookmarks(SQLiteDatabase db, int oldVersion) {
            // Returns at once on the second call of the same upgrade, so the fall-through from the
            // 16 step does not convert the same rows twice.
            if (this.upgraded) {
                return;
            }
            this.upgraded = true;

            // The reference columns are added before any row is read or rewritten, since
            // upsertResumePage and upsertBookmark write PAGEREF.
            if (!hasColumn(db, "RESUME_PAGE", "PAGEREF")) {
                db.execSQL("ALTER TABLE RESUME_PAGE ADD PAGEREF text;");
            }
            if (!hasColumn(db, "BOOKMARK_PAGE", "PAGEREF")) {
                db.execSQL("ALTER TABLE BOOKMARK_PAGE ADD PAGEREF text;");
            }

            // A null list means RESUME_PAGE is empty, and bookmarks are then not converted either.
            List<String> resumePageCidList = MGDatabaseManager.queryResumePageIds(db);
            if (resumePageCidList == null) {
                return;
            }
            // Bookmarks are converted only for ids that also have a resume row.
            List<String> bookmarkCidList = MGDatabaseManager.queryBookmarkContentIds(db);
            try {
                for (String contentId : resumePageCidList) {
                    ResumePageData savedData = queryResumePageData(db, contentId);
                    // Only rows in the old form are converted, so rows already in the new form are
                    // left as they are.
                    if (savedData != null && isLegacyResumePage(savedData)) {
                        // The "_lookinside" suffix is removed to find the downloaded entry, while
                        // the resume and bookmark rows keep the suffixed id.
                        ContentsInfo ci = queryContentsInfo(db, contentId.replaceAll("_lookinside", ""));
                        contentsManager.setCurrentContents(ci);
                        migrateResumePage(db, oldVersion, ci, savedData, contentId);
                        if (bookmarkCidList.contains(contentId)) {
                            migrateBookmarkItem(db, oldVersion, ci, contentId);
                        }
                    }
                }
            } finally {
                // Reset in finally so the last converted entry does not stay current in the
                // contents manager, even when a conversion throws.
                contentsManager.setCurrentContents((ContentsInfo) null);
            }
        }

        /**
         * A row is in the old form when EX3 is -1 and the reference is empty: (page 5, EX3 -1, "")
         * qualifies, (EX3 -1, "p3") does not.
         */
        private static boolean isLegacyResumePage(ResumePageData savedData) {
            return savedData.extra3 == -1 && (savedData.pageRef == null || savedData.pageRef.length() == 0);
        }

        /**
         * Converts the bookmarks of one id for the given old version; when the downloaded entry is
         * gone, every bookmark of the id is deleted.
         */
        private void migrateBookmarkItem(SQLiteDatabase db, int oldVersion, ContentsInfo cInfo, String id) {
            List<BookMarkListItem> bookmarks = new ArrayList<BookMarkListItem>();
            queryBookmarks(db, bookmarks, id);

            for (BookMarkListItem bookmark : bookmarks) {
                // Without a downloaded entry the bookmark cannot be converted, so it is deleted.
                if (cInfo == null) {
                    deleteBookmark(db, bookmark);
                    continue;
                }
                switch (oldVersion) {
                    // From versions 14 to 16 the chapter takes the clamped page and the volume
                    // becomes 0, which leads into the conversion below.
                    case 14:
                    case 15:
                    case 16:
                        bookmark.chapter = MGContentsManager.clampPageNumber(bookmark.pageNumber, cInfo.pageCount);
                        bookmark.volume = 0;
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        break;
                    // Other versions skip the bookmark; continue here moves on to the next
                    // bookmark in the loop.
                    default:
                        continue;
                }
                // Only bookmarks whose volume is 0 are rewritten, with the chapter clamped to the
                // page count and volume and type set to -1.
                if (bookmark.volume == 0) {
                    bookmark.chapter = MGContentsManager.clampPageNumber(bookmark.chapter, cInfo.pageCount);
                    bookmark.volume = -1;
                    bookmark.type = -1;
                    upsertBookmark(db, bookmark);
                }
            }
        }

        /**
         * Rewrites one resume row in the new form, or deletes it when its content or its preview
         * is gone.
         */
        private static void migrateResumePage(SQLiteDatabase db, int oldVersion, ContentsInfo cInfo, ResumePageData savedData, String id) {
            if (cInfo == null) {
                // The content no longer exists.
                deleteResumePage(db, id);
                return;
            }
            if (id.endsWith("_lookinside") && !cInfo.isLookInside) {
                // The preview of the content no longer exists.
                deleteResumePage(db, id);
                return;
            }
            int page = savedData.page;
            int extra1 = savedData.extra1;
            String pageRef = savedData.pageRef;

            // Versions 14 to 16 first drop EX1 and fall through, so their page is always moved
            // into EX1 below.
            switch (oldVersion) {
                case 14:
                case 15:
                case 16:
                    extra1 = -1;
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    // When EX1 is unset the page moves into it, clamped to the page count, and the
                    // page becomes -1.
                    if (extra1 == -1) {
                        extra1 = MGContentsManager.clampPageNumber(page, cInfo.pageCount);
                        page = -1;
                    }
                    break;
                default:
                    break;
            }
            // The row is rewritten with EX2 and EX3 at -1 and the reference kept; versions outside
            // 14 to 29 keep their page and EX1.
            upsertResumePage(db, id, new ResumePageData(page, extra1, -1, -1, pageRef));
        }

        /**
         * Reads every bookmark, lets ViewerUtil adjust each time, and rewrites the table when
         * anything differs.
         */
        private static void migrateBookmarkPages(SQLiteDatabase db) {
            List<BookMarkListItem> list = new ArrayList<>();
            if (queryBookmarks(db, list, null) != 0) {
                for (BookMarkListItem bookmark : list) {
                    ViewerUtil.truncateBookmarkTime(bookmark);
                }
                // The bookmark id is rebuilt from content id and timestamp during the rewrite, so
                // a changed timestamp also changes the row's id.
                replaceBookmarks(db, list);
            }
        }
    }

    /**
     * runInTransaction passes the int the runner returns back to its caller.
     */
    interface WriteTransactinableRunner {
        int run(SQLiteDatabase sQLiteDatabase);
    }

    /**
     * Immutable snapshot of one SHELF_CONTENT_INFO row as getShelfContents reads it and
     * insertShelfContents writes it.
     */
    public static class ShelfContentsInfo {
        public final boolean changed;
        public final String contentId;
        public final Date downloadDate;
        public final boolean finishedReading;
        public final Date lastOpenDate;

        public ShelfContentsInfo(String contentId, Date lastOpenDate, boolean finishedReading, boolean changed, Date downloadDate) {
            this.contentId = contentId;
            this.lastOpenDate = lastOpenDate;
            this.finishedReading = finishedReading;
            this.changed = changed;
            this.downloadDate = downloadDate;
        }
    }

    /**
     * One row of DOWNLOADED_COVER_TIMESTAMP; 0 in a field means no timestamp is stored.
     */
    public static class TimeStamps {
        public final long coverTimestamp;
        public final long customImage2Timestamp;
        public final long customImageTimestamp;

        private TimeStamps() {
            coverTimestamp = 0L;
            customImageTimestamp = 0L;
            customImage2Timestamp = 0L;
        }

        public TimeStamps(long coverTimestamp, long customImageTimestamp, long customImage2Timestamp) {
            this.coverTimestamp = coverTimestamp;
            this.customImageTimestamp = customImageTimestamp;
            this.customImage2Timestamp = customImage2Timestamp;
        }
    }

    /**
     * Immutable resume position; -1 in an int field marks a value missing in the table, and a page
     * of -1 with EX1 set is the form the migration writes.
     */
    public static class ResumePageData {
        public final int extra1;
        public final int extra2;
        public final int extra3;

        public final String pageRef;
        public final int page;

        public ResumePageData(int pageNumber, int extra1, int extra2, int extra3, String pageRef) {
            this.page = pageNumber;
            this.extra1 = extra1;
            this.extra2 = extra2;
            this.extra3 = extra3;
            this.pageRef = pageRef;
        }
    }
}
