/*
 * Moves the content-list tables from the main database into the separate content-list database
 * file on a background thread. Afterwards it tells the owning purchase manager to finish the move,
 * refresh purchased contents and announce the list. The target tables are created first and the
 * file is attached to the main connection. Every table is then copied and its original dropped
 * inside one transaction, and the file is detached again. A SQLException during the move is
 * printed and not rethrown, so onPostExecute still runs.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class DatabaseCleanupTask extends AsyncTask {
    final MGPurchaseContentsManager owner;
    /**
     * Always 7; it is handed unchanged as the last argument of notifyContentsListReceived.
     */
    private final int mode;

    DatabaseCleanupTask(final MGPurchaseContentsManager owner) {
        super();
        this.owner = owner;
        this.mode = 7;
    }

    @Override
    protected void onPostExecute(final Object o) {
        this.owner.finishContentListMove();
        this.owner.refreshPurchasedContents();
        this.owner.notifyContentsListReceived(false, true, false, true, this.mode);
    }

    /** True while the tables are being moved. */
    public final boolean isMoving() {
        // Status stays PENDING until execute and turns FINISHED only after onPostExecute returns,
        // so this is also true while the post-execute notifications run.
        return getStatus() == Status.RUNNING;
    }

    @Override
    protected Object doInBackground(final Object[] array) {
        final MGDatabaseManager db = this.owner.databaseManager;
        db.openDatabase();
        try {
            db.contentListManager.openDatabase();
            try {
                db.contentListManager.createTables();
            } finally {
                db.contentListManager.releaseDatabase();
            }
            final SQLiteDatabase writableDatabase = db.databaseHelper.getWritableDatabase();
            try {
                // コンテンツリスト用DBをアタッチし、テーブルを移してから元のテーブルを削除する
                writableDatabase.execSQL("attach database '" + db.context.getDatabasePath("publus_content_list_database.db").getPath() + "' as new_db");
                // The transaction begins after ATTACH and ends before DETACH because SQLite
                // refuses both statements inside an open transaction.
                writableDatabase.beginTransaction();
                try {
                    MGDatabaseManager.copyTableToNewDb(writableDatabase, "CONTENTS_LIST");
                    MGDatabaseManager.copyTableToNewDb(writableDatabase, "CONTENTS_LIST2");
                    for (final SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.searchTagGroups) {
                        MGDatabaseManager.copyTableToNewDb(writableDatabase, "TAG_GROUP_" + tagGroupType.toString());
                    }
                    MGDatabaseManager.copyTableToNewDb(writableDatabase, "SUB_CONTENTS_INFO");
                    MGDatabaseManager.copyTableToNewDb(writableDatabase, "PREVIOUS_CONTENTS_INFO");
                    MGDatabaseManager.copyTableToNewDb(writableDatabase, "NEXT_CONTENTS_INFO");
                    // The drops share the copies' transaction: if any copy throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls back the drops
                    // too, leaving the original tables in place.
                    writableDatabase.execSQL("DROP TABLE IF EXISTS CONTENTS_LIST;");
                    writableDatabase.execSQL("DROP TABLE IF EXISTS CONTENTS_LIST2;");
                    writableDatabase.execSQL("DROP TABLE IF EXISTS SUB_CONTENTS_INFO;");
                    writableDatabase.execSQL("DROP TABLE IF EXISTS PREVIOUS_CONTENTS_INFO;");
                    writableDatabase.execSQL("DROP TABLE IF EXISTS NEXT_CONTENTS_INFO;");
                    MGDatabaseManager.dropTagGroupTables(writableDatabase);
                    writableDatabase.setTransactionSuccessful();
                } finally {
                    writableDatabase.endTransaction();
                    writableDatabase.execSQL("detach database new_db");
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        } finally {
            db.releaseDatabase();
        }
        return null;
    }
}
