/*
 * Loads in the background the list of light content items for one chapter entry, using a per-index
 * in-memory cache held by LoadingDataServer, and hands the result to a callback. onPreExecute adds
 * the selected HenItem's title to the API parameters. doInBackground then returns a cached list or
 * calls a web API and parses its body through the application's contents manager. onPostExecute
 * fills the cache on a miss and passes the list, or null, to the callback.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.LoadingDataServer;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;
import com.talbeza.android.sh_naruto.viewer.callback.OnCallbackLoadDataAsyncTask;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;

public class MGLoadDataChapter extends AsyncTask {

	private Context context;
	/**
	 * Only a weak reference to the caller's context is held, so its liveness can be checked; the
	 * cache lookups use the application context stored in the field above instead.
	 */
	private WeakReference<Context> contextRef;
	private LinkedHashMap<String, String> apiParams = new LinkedHashMap<String, String>();

	private OnCallbackLoadDataAsyncTask callback;

	private boolean useCache = true;

	/**
	 * This offset is added to startIndex to form the cache key, so startIndex 3 with offset 10
	 * reads and writes the entry at key 13.
	 */
	private int cacheOffset = 0;

	private WorkItem workItem;
	private boolean isHen;
	private int startIndex;
	private final String dateKey = "deliver_start_date";

	public MGLoadDataChapter(Context context, boolean useCache, int startIndex , int cacheOffset , WorkItem workItem , boolean  isHen, OnCallbackLoadDataAsyncTask callback) {
		this.context = context != null ? context.getApplicationContext() : null;
		this.contextRef = new WeakReference<Context>(context);
		this.startIndex = startIndex;
		this.useCache = useCache;
		this.callback = callback;
		this.cacheOffset = cacheOffset;
		this.workItem = workItem;
		this.isHen = isHen;
	}

	private String getDeliverUrl() {
		// The isHen flag chooses which label is sent to the server as the delivery URL.
		return isHen ? workItem.altLabel : workItem.label;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// startIndex is 1-based: a value of 1 reads filtered item 0, and a value of 0 throws
		// IndexOutOfBoundsException. The parameter key is the work title and its value is that
		// item's title.
		apiParams.put(workItem.title , ((HenItem) workItem.getFilteredHenItems(isHen).get(startIndex - 1)).title);
		if (callback != null) {
			callback.onPreExecute();
		}
	}

	private boolean isContextAlive() {
		// A load is alive only while the caller's context has not been collected and the task has
		// not been cancelled.
		return contextRef.get() != null && !isCancelled();
	}

	protected Object doInBackground(final Object[] params) {

		if (!isContextAlive()) {
			return null;
		}
		MGConnectionManager.MGResponse mgr = null;
		List<MGLightContentsListItem> list = null;

		if (useCache) {
			//キャッシュが存在すれば、それを返す
			list = LoadingDataServer.getInstance(context).getCache(isHen).get(startIndex + cacheOffset);
			if (list != null) {
				return list;
			}
			// On a cache miss, the tag-based endpoint is called with the encoded parameters; the
			// non-cache branch instead calls the volume-order endpoint without them.
			mgr = MGConnectionManager.connectWorkEpisodesByTags("SHXM04A", dateKey, GeneralWebApiParamCreater.createParams(apiParams), getDeliverUrl());
		} else {
			GeneralWebApiParamCreater.createParams(apiParams);
			mgr = MGConnectionManager.connectWorkVolumesByOrder("SHXM04A", dateKey, getDeliverUrl());
		}

		// A result is parsed only when the error string maps to code 0; any other code, or a null
		// response, leaves list as null.
		if (mgr != null && MGConnectionManager.errorStringToCode(mgr.errorCode) == 0) {
			Context tempcontext = contextRef.get().getApplicationContext();
			if (tempcontext != null && tempcontext instanceof PBApplication) {
				list = ((PBApplication) tempcontext).getContentsManager().getLightContentsList(mgr.body, null).items;
			}
		}

		return list;

	}

	protected void onPostExecute(Object object) {

		@SuppressWarnings("unchecked")
		List<MGLightContentsListItem> result = (List<MGLightContentsListItem>) object;
		super.onPostExecute(result);

		// A dead context and a failed load both reach the callback as null.
		if (!isContextAlive() || result == null) {
			if (callback != null) {
				callback.onPostExecute(null);
			}
		} else {
			if (useCache) {
				// The result is stored only if no entry exists yet, so a list cached by a
				// concurrent load is not overwritten.
				if (LoadingDataServer.getInstance(context).getCache(isHen).get(startIndex + cacheOffset) == null) {
					LoadingDataServer.getInstance(context).getCache(isHen).put(startIndex + cacheOffset, result);
				}
			}
			if (callback != null) {
				callback.onPostExecute(result);
			}
		}
	}

}
