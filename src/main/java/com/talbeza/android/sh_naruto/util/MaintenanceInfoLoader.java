/*
 * Fetches and parses the maintenance notice off the main thread and hands the result to a listener
 * on the main thread. Each call to requestMaintenanceInfo starts a new AsyncTask on the thread
 * pool, so several requests can run at once. The background step returns null on any failure, and
 * onPostExecute turns that null into onFailure.
 */
package com.talbeza.android.sh_naruto.util;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.connect.gson.MaintenanceInfoForGson;

import java.nio.charset.StandardCharsets;

/**
 * Fetches the maintenance notice ({maintenance:{title, message}}) shown by MaintenanceDialog.
 */
public class MaintenanceInfoLoader {

    /** Called on the main thread with the parsed notice, or onFailure when none could be read. */
    public interface RequestMaintenanceInfoListener {
        void onSuccess(MaintenanceInfoForGson response);
        void onFailure();
    }

    public MaintenanceInfoLoader() {
    }

    /** GETs url on the thread pool and parses the body with Gson. */
    public final void requestMaintenanceInfo(final String url, final RequestMaintenanceInfoListener listener) {
        new AsyncTask<Void, Void, MaintenanceInfoForGson>() {
            @Override
            protected MaintenanceInfoForGson doInBackground(Void... params) {
                MGConnectionManager.MGResponse response =
                        MGConnectionManager.connectGetWithTimeout(url, null, false, false, -1, -1);
                // A null response, a status other than 200 or a null body all become null here,
                // which onPostExecute reports as onFailure.
                if (response == null || response.statusCode != 200 || response.body == null) {
                    return null;
                }
                try {
                    // The body bytes are decoded as UTF-8 before parsing; malformed JSON is caught
                    // below and also yields null.
                    return new Gson().fromJson(new String(response.body, StandardCharsets.UTF_8),
                            MaintenanceInfoForGson.class);
                } catch (JsonSyntaxException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MaintenanceInfoForGson result) {
                if (result == null) {
                    listener.onFailure();
                } else {
                    listener.onSuccess(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
