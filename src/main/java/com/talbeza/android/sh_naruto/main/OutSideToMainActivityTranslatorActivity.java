/*
 * Relays an incoming intent's URI to ToMainActivityAndOtherTranslatorActivity as a launcher-style
 * intent, appending a dummy parameter that holds the current time, then finishes.
 */
package com.talbeza.android.sh_naruto.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

/**
 * ToMainActivityAndOtherTranslatorActivityに転送するActivity
 * 
 */
public class OutSideToMainActivityTranslatorActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        
        Intent requestIntent = getIntent();
        Intent dummyMain = new Intent(Intent.ACTION_MAIN);
        dummyMain.addCategory(Intent.CATEGORY_LAUNCHER);
        dummyMain.setComponent(new ComponentName(this, ToMainActivityAndOtherTranslatorActivity.class));
        
        // A null URI is passed on as null, without the dummy parameter.
        Uri data = requestIntent.getData();
        // URIに現在時刻のdummyパラメータを付与する
        if (data != null) {
            String uriString = data.toString();
            // The suffix starts with "?" when the URI has no query yet, otherwise with "&".
            String separator = data.getQuery() == null ? "?" : "&";
            data = Uri.parse(uriString + separator + "dummy=" + System.currentTimeMillis());
        }
        dummyMain.setData(data);
        // NO_HISTORY keeps the target out of the back stack; NEW_TASK lets it start as a new task.
        dummyMain.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dummyMain);

        finish();
    }
}
