/*
 * Deletes every subdirectory of each storage directory except those named tmp on the IntentService
 * worker thread, then broadcasts a finish action, even when deletion throws.
 */
package com.talbeza.android.sh_naruto.util;

import android.app.IntentService;
import android.content.Intent;

import com.talbeza.android.sh_naruto.common.MGFileManager;

import java.io.File;

/**
 * 全ストレージ上のコンテンツディレクトリ（tmpを除く）を削除し、完了をブロードキャストするIntentService。
 */
public class ContentsFileDeleteAllIntentService extends IntentService {

    public ContentsFileDeleteAllIntentService() {
        super("ContentsFileDeleteAllIntentService");
    }

    /**
     * 各ストレージ直下のディレクトリを削除する。
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            for (String dirs : MGFileManager.getStorageDirs()) {
                File file = new File(dirs);
                File[] files = file.listFiles();
                // listFiles returns null when the path is not a readable directory, so that
                // storage is skipped.
                if (files == null) {
                    continue;
                }
                for (File children : files) {
                    // Plain files directly under a storage directory are left in place.
                    if (children.isDirectory()) {
                        // tmpフォルダは削除しない
                        if (children.getName().equals("tmp")) {
                            continue;
                        }
                        MGFileManager.deleteRecursively(children.getAbsolutePath());
                    }
                }
            }
        } finally {
            // 完了通知を送る
            Intent fin = new Intent();
            // The broadcast carries only this action, with no extras and no success flag.
            fin.setAction("ContentsFileDeleteAllIntentServiceFinish");
            sendBroadcast(fin);
        }
    }
}
