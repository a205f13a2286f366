/*
 * Wraps the OpenIntents file manager screen with the app's custom-event receiver, which is
 * registered in each onResume and removed in onPause, and dismisses this activity's dialogs in
 * onDestroy. Unlike CustomActivity, it has no storage, memory or key-input checks.
 */
package com.talbeza.android.sh_naruto.app;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.content.CustomEventReceiver;

import org.openintents.filemanager.FileManagerActivity;

public class CustomFileManagerActivity extends FileManagerActivity {
    private CustomEventReceiver eventReceiver = null;

    @Override
    protected void onResume() {
        super.onResume();

        PBApplication context = (PBApplication)getApplication();
        context.getDatabaseManager();
        context.getAccountManager();

        // ブロードキャストイベントの受信設定をする
        eventReceiver = new CustomEventReceiver(this);
        eventReceiver.register();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // ブロードキャストイベントの受信設定を消す
        if (eventReceiver != null) {
            // Setting the field to null stops a repeat unregister on a later pause that follows no
            // resume.
            eventReceiver.unregister();
            eventReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        MGDialogManager.dismissDialogsForContext(this);
        super.onDestroy();
    }
}
