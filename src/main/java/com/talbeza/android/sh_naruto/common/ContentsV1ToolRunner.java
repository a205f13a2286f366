/*
 * Write-transaction runner for ContentsV1Tool's empty-file path. It calls the process's
 * onListDatabase with the stored position and flag and turns the boolean outcome into an
 * UpdateDbResult int. Only SQLException is caught, which gives RESULT_NG; other exceptions
 * propagate.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

class ContentsV1ToolRunner implements MGDatabaseManager.WriteTransactinableRunner {

    final ContentsV1Tool tool;
    final ContentsV1Tool.ContentsAdditionProcess process;
    final int listPositionIndex;
    /**
     * Passed to onListDatabase as its overwrite flag. addContentsList fills it with its
     * listPositionModifier argument.
     */
    final boolean isFirst;

    ContentsV1ToolRunner(ContentsV1Tool tool,
                         ContentsV1Tool.ContentsAdditionProcess process,
                         int listPositionIndex,
                         boolean isFirst) {
        this.tool = tool;
        this.process = process;
        this.listPositionIndex = listPositionIndex;
        this.isFirst = isFirst;
    }

    @Override
    public final int run(SQLiteDatabase sqLiteDatabase) {
        boolean result = true;
        try {
            result = process.onListDatabase(sqLiteDatabase, listPositionIndex, isFirst);
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV1Tool : addContentToDbOperation from copyContentItem SQLException received" + e);
            result = false;
        }
        return MGContentsManager.UpdateDbResult.toInt(result ? MGContentsManager.UpdateDbResult.RESULT_OK : MGContentsManager.UpdateDbResult.RESULT_NG);
    }
}
