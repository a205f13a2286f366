/*
 * Background task that requests one page of the user-depended contents list and passes the result
 * to the executor's page handling. fetchUserContentsV1 first asks the executor whether to skip. If
 * not, it derives the page count from userDependedItems, requests the content IDs of the current
 * page, and returns the response. onPostExecute then takes one of three paths: the skip path;
 * advancing the page and passing the response to access$12400; or reporting a network error.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.connect.ConnectV1Contents;
import com.talbeza.android.sh_naruto.debug_window.DebugWindow;

import java.util.List;
import java.util.UUID;

class MGPurchaseContentsManager$UpdateContentsListExecutor$9 extends AsyncTask<Object,Object,Object>{

	/**
	 * Written on the background thread and read in onPostExecute on the main thread, which is why
	 * it is volatile.
	 */
	private volatile boolean              skipUpdate      = false;
	final                    Runnable     callback;
	final                    boolean      flag;
	final                    MGPurchaseContentsManager.UpdateContentsListExecutor   executor;

	MGPurchaseContentsManager$UpdateContentsListExecutor$9(
			MGPurchaseContentsManager.UpdateContentsListExecutor       _executor,
			Runnable            callback,
			boolean               flag
			)
	{
		super();
		this.executor     = _executor;
		this.callback = callback;
		this.flag = flag;
	}

	// thread : other
	@Override
	protected Object doInBackground(final Object... list){
		return fetchUserContentsV1();
	}


	@Override
	protected void onPostExecute(Object result) {
		MGConnectionManager.MGResponse response = (MGConnectionManager.MGResponse)result;

		MGPurchaseContentsManager.UpdateContentsListExecutor.access$10300(executor);
		if (executor.stopped) {
			return;
		}

		if(isCancelled()){
			executor.notifyConnectionResult(-7, executor.connectionListener, null);
			executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
			DebugWindow.setUserDependedFetching(false);
			return;
		}

		// A skipped update runs callback on a separate low-priority thread and posts the
		// completion step to taskHandler; the empty response is ignored.
		if(skipUpdate == true){
			Thread dummyThread = new Thread(new MGPurchaseContentsManager$UpdateContentsListExecutor$9$1(this));
			dummyThread.setPriority(Thread.MIN_PRIORITY);
			dummyThread.start();

			executor.taskHandler.post(new MGPurchaseContentsManager$UpdateContentsListExecutor$9$2(this));
			return;
		}

		int errorCode = MGConnectionManager.errorStringToCode(response.errorCode);
		// Code 11 is handled like success, but the URL passed on is "empty_v1_json" instead of the
		// response's cache key.
		if(errorCode == 0 || 11 == errorCode) {
			final String url = (errorCode == 0) ? response.cacheKey : "empty_v1_json";
			// Page and page count are read before access$12200 and access$12100 run, so the values
			// passed on belong to the page just fetched.
			final int page              = executor.getCurrentPage();
			final int last_page         = executor.getPageCount();
			final boolean complete      = MGPurchaseContentsManager.UpdateContentsListExecutor.access$12200(executor);
			MGPurchaseContentsManager.UpdateContentsListExecutor.access$12100(executor);
			final Runnable nextTask;
			// Only the last page passes callback on. Otherwise the executor moves to page + 1 and
			// requests the next step before this page is handled.
			if (complete) {
				nextTask = callback;
			} else {
				MGPurchaseContentsManager.UpdateContentsListExecutor.access$9800(executor, page + 1);
				executor.taskHandler.requestNextStep(false);
				nextTask = null;
			}
			MGPurchaseContentsManager.UpdateContentsListExecutor.access$12400(
				executor,
				url,
				response,
				flag,
				complete,
				page,
				last_page,
				MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED,
				nextTask
			);
			return;
		}
		//error
		Log.e("PUBLIS", "MGPurchaseContentsManager:startUpdateUserDependedContentsList onPostExecute() skip because isCancel or task is already cleared");
		// Any other code, including one from a null request result, is reported as a network
		// failure.
		MGPurchaseContentsManager.UpdateContentsListExecutor.access$12500(executor, errorCode, response);
		executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK, response);
		DebugWindow.setUserDependedFetching(false);
	}


	private MGConnectionManager.MGResponse fetchUserContentsV1(){

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		// When the executor says to skip, access$12800 is still called for the user-depended type
		// and an empty response is returned.
		skipUpdate = executor.shouldSkipUpdate();
		if(skipUpdate == true){
			MGPurchaseContentsManager.UpdateContentsListExecutor.access$12800(executor, MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED);
			return (new MGConnectionManager.MGResponse());//invalid response
		}

		// 最初のページは50件、以降は200件ずつとしてページ数を求める
		int lastPage = 0;
		synchronized(executor.userDependedItemsLock){
			int size = executor.userDependedItems.size();
			if(size == 0){
				lastPage = 0;
			} else {
				// Example: 50 items give 1 + 199/200 = 1 page, 51 give 1 + 200/200 = 2, 250 give
				// 2, and 251 give 3; fewer than 50 items still give 1.
				lastPage = 1
							   + (size-50+200-1)/200;
			}
		}
		executor.setPageCount(lastPage);

		int page = executor.getCurrentPage();
		List items = executor.getPageContentIds(page);

		String typeExtra = MGPurchaseContentsManager.UpdateContentsListExecutor.access$12900(page);

		String conId      = MGPurchaseContentsManager.CONNECTION_ID_PREFIX+UUID.randomUUID().toString();

		MGConnectionManager.MGResponse response;
		response = ConnectV1Contents
					.requestContentsDefault(
						executor.manager.context,
						null,
						"SHXM04A",
						typeExtra,
						SLIM_CONFIG.epubFormats,
						null,
						null,
						items,
						executor.requestOptions,
						conId
					);
		if(response != null){
			//OK.
			return response;
		} else {
			//error
			response = new MGConnectionManager.MGResponse();
			// A null request result becomes a response with a null error code, which onPostExecute
			// passes to errorStringToCode.
			response.errorCode = null;
			return response;
		}
	}




	@Override
	public void onCancelled() {
		// Cancellation clears the debug flag and reports connection code -7, then OK with no
		// update, in the same way as a cancelled onPostExecute.
		MGPurchaseContentsManager.UpdateContentsListExecutor.access$10300(executor);
		executor.notifyConnectionResult(-7, executor.connectionListener, null);
		executor.notifySyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
		DebugWindow.setUserDependedFetching(false);
	}
}
