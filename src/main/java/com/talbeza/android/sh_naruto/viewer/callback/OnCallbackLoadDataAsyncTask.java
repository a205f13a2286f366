/*
 * Callback pair for a background load: one call before it starts, and one after it finishes with
 * its result.
 */
package com.talbeza.android.sh_naruto.viewer.callback;

public interface OnCallbackLoadDataAsyncTask<T> {

  void onPreExecute();

  void onPostExecute(T result);
}
