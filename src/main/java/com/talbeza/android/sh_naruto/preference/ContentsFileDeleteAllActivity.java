/*
 * Shows a progress dialog while ContentsFileDeleteAllIntentService removes content files, then
 * closes itself. A receiver for the service's finish broadcast waits half a second before
 * dismissing the dialog and finishing. Back presses and account-change closing are ignored, so the
 * screen stays up until that broadcast.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.util.ContentsFileDeleteAllIntentService;

public class ContentsFileDeleteAllActivity extends CustomActivity {


    private MGDialogManager progressDialog;
    private BroadcastReceiver finishReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new MGDialogManager(this);
        progressDialog.showProgress(
                null,
                this.getString(R.string.content_delete_all_progress),
                true);

        IntentFilter finishIntent = new IntentFilter();
        finishIntent.addAction("ContentsFileDeleteAllIntentServiceFinish");
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context appContext, Intent intent) {
                // The Handler binds to the main looper because receivers registered without a
                // handler run on the main thread; the 500 ms delay keeps the dialog on screen a
                // moment before closing.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismissProgress();
                        finish();
                    }
                }, 500);


            }
        };
        registerReceiver(finishReceiver, finishIntent);

        Intent serviceIntent = new Intent(this, ContentsFileDeleteAllIntentService.class);
        // If startService throws IllegalStateException, no finish broadcast will come, so the screen closes itself.
        try {
            startService(serviceIntent);
        } catch (IllegalStateException e) {
            progressDialog.dismissProgress();
            finish();
        }

    }

    @Override
    public void onBackPressed() {
    }
    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate; the two calls must stay paired.
        this.unregisterReceiver(this.finishReceiver);
        super.onDestroy();
    }
    @Override
    public final void closeOnAccountChange() {
    }

}
