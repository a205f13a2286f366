/*
 * Runs three server requests for daily episode settings and series, each on its own
 * minimum-priority background thread, and reports results only through listener callbacks, so
 * callers return at once. Each response's error string is turned into an integer code by
 * MGConnectionManager.errorStringToCode, and a switch on that code chooses between parsing the
 * body, an error callback and re-authentication. For code -5 the get and set requests enqueue
 * authentication on the passed MGAccountManager and call themselves again on success, counting
 * attempts in instance fields. Those counters and mAuthListener live on the one instance from
 * getInstance, so concurrent requests of the same kind share one counter.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Log;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.DailyEpisodeConnectTools;
import com.talbeza.android.sh_naruto.common.DailyEpisodeSeriesInfo;
import com.talbeza.android.sh_naruto.common.DailyEpisodeSettingInfo;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class DailyEpisodeConnect {

    /**
     * Holds the one instance created lazily by getInstance; being static, every caller of
     * getInstance works with the same retry counters.
     */
    private static DailyEpisodeConnect mDailyEpisodeConnect;

    /**
     * Counts re-authentication attempts for requestGetDailyEpisodeSetting. It is reset when a
     * response yields -39, 0 or any other code except -5, and when the limit is hit; a null
     * response leaves it unchanged.
     */
    private int mGetSettingRetryCount = 0;
    /**
     * Same counting for requestSetDailyEpisodeSetting, kept apart so get and set retries do not
     * use up each other's limit.
     */
    private int mSetSettingRetryCount = 0;

    /**
     * Holds the listener built in the latest -5 branch of either request; each new -5 overwrites
     * it just before enqueueAuth receives it.
     */
    private MGAccountManager.AccountManagerAuthListener mAuthListener = null;

    private static DailyEpisodeConnectTools mDailyEpisodeConnectTools;

    public static void initTools() {
        mDailyEpisodeConnectTools = new DailyEpisodeConnectTools();
    }
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DailyEpisodeConnect getInstance() {
        if(mDailyEpisodeConnect == null){
            mDailyEpisodeConnect = new DailyEpisodeConnect();
        }
        return mDailyEpisodeConnect;
    }

    /**
     * 連載設定を取得するメソッド
     *
     * @param accountManager 認証のリトライに用いるAccountManager
     * @param userId UserId
     * @param listener 連載設定のリスナー
     * @param seriesListener 未登録時の連載一覧のリスナー
     */
    public final void requestGetDailyEpisodeSetting(
            final MGAccountManager accountManager,
            final String userId,
            final GetDailyEpisodeSettingListener listener,
            final GetDailyEpisodeSeriesListener seriesListener){
        // The request and all callbacks run on this new thread, so listeners are called off the
        // caller's thread and the method returns as soon as the thread starts.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run(){
                int responseCode;

                // サーバアクセス
                MGConnectionManager.MGResponse response = MGConnectionManager.connectUserSequentialDelivery("SHXM04A", "2.1.6", userId);

                // HTTPレスポンスコードを評価
                if(response == null){
                    // A null response is reported to listener as code -4; seriesListener is not
                    // called and the retry counter is left as it is.
                    Log.e("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSetting() response is null.");
                    if (listener != null) {
                        listener.onError(-4);
                    }

                }else{
                    // Code 0 is the success case in the switch below, and any code not listed
                    // falls to default.
                    responseCode = MGConnectionManager.errorStringToCode(response.errorCode);
                    switch (responseCode) {

                        // 未登録
                        case -39:
                            //エラー記憶クリア
                            mGetSettingRetryCount = 0;
                            // レスポンス解析
                            List<DailyEpisodeSeriesInfo> infoList = new ArrayList<DailyEpisodeSeriesInfo>();
                            // The body is parsed into infoList in place and goes to
                            // seriesListener, not listener; its onSuccess receives -39 as the
                            // response code, not 0.
                            DailyEpisodeConnectTools.parseNotRegisteredResponseJson(response.body, infoList);

                            if (seriesListener != null) {
                                seriesListener.onSuccess(responseCode, infoList);
                            }
                            return ;
                        // 認証エラー時の回復処置
                        case -5:
                            // The check comes before the increment, so with the counter at 0 the
                            // first four consecutive -5 replies each trigger re-authentication
                            // (counter 1 to 4), and the fifth finds 4 > 3, resets and reports -5.
                            if (mGetSettingRetryCount > 3) {
                                mGetSettingRetryCount = 0;
                                if (listener != null) {
                                    listener.onError(responseCode);
                                }
                                return;
                            }
                            mGetSettingRetryCount++;

                            // onAuthError returns false for every error; onAuthResult either
                            // starts the whole request again on a fresh thread, with the counter
                            // kept, or passes the auth error code to listener.
                            mAuthListener = new MGAccountManager.AccountManagerAuthListener() {
                                @Override
                                public boolean onAuthError(int error, String message) {
                                    return false;
                                }
                                @Override
                                public void onAuthResult(boolean success, int auth_error, String message) {
                                    if (success) {
                                        // 認証が成功した場合リトライを行う
                                        requestGetDailyEpisodeSetting(accountManager, userId, listener, seriesListener);

                                    } else {
                                        // 失敗した場合はエラーを返す
                                        if (listener != null) {
                                            Log.w("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSetting() failed to get DailyEpisodeSetting code=" + auth_error);
                                            listener.onError(auth_error);
                                        }
                                    }
                                }
                            };
                            // Uses the account and password stored in accountManager; the break
                            // then ends the worker thread without a callback, so the caller hears
                            // back only through the retried request or the auth failure.
                            accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), mAuthListener);
                            break;

                        case 0:
                            //エラー記憶クリア
                            mGetSettingRetryCount = 0;
                            // レスポンス解析
                            List<DailyEpisodeSettingInfo> eventList = new ArrayList<DailyEpisodeSettingInfo>();
                            // The same setting parser handles the success body of the set request.
                            DailyEpisodeConnectTools.parseEpisodeSettingJson(response.body, eventList);
                            if (listener != null) {
                                listener.onSuccess(eventList);
                            }
                            return;
                        // その他のエラーの場合
                        default:
                            //エラー記憶クリア
                            mGetSettingRetryCount = 0;
                            // Any code other than -39, -5 and 0 is logged and passed to listener
                            // unchanged.
                            Log.w("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSetting() failed to get DailyEpisodeSetting code=" + responseCode);

                            if (listener != null) {
                                listener.onError(responseCode);
                            }
                            return;
                    }
                }
            }
        });

        // The thread reference is local and not kept, so callers get results only through the
        // listeners.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }


    /**
     * 連載予定の連載設定をするメソッド
     *
     * @param accountManager 認証のリトライに用いるAccountManager
     * @param userId UserId
     * @param seriesId 連載タイトルID
     * @param stategyInt 連載設定種類
     * @param listener リスナー
     */
    public final void requestSetDailyEpisodeSetting(
            final MGAccountManager accountManager,
            final String userId,
            final String seriesId,
            final int stategyInt,
            final SetDailyEpisodeSettingListener listener) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run(){
                int responseCode;

                // サーバアクセス
                MGConnectionManager.MGResponse response = MGConnectionManager.connectSequentialDeliveryRegister("SHXM04A", "2.1.6", userId, seriesId, stategyInt);

                // HTTPレスポンスコードを評価
                if(response == null){
                    // As in the get request, a null response becomes onError(-4) and leaves
                    // mSetSettingRetryCount unchanged.
                    Log.e("PUBLIS", "DailyEpisodeConnect::requestSetDailyEpisodeSetting() response is null.");
                    if (listener != null) {
                        listener.onError(-4);
                    }

                }else{
                    responseCode = MGConnectionManager.errorStringToCode(response.errorCode);
                    switch (responseCode) {

                        // Unlike the get request, -39 here is an error passed to listener, not a
                        // parsed series list.
                        case -39: {
                            //エラー記憶クリア
                            mSetSettingRetryCount = 0;

                            if (listener != null) {
                                listener.onError(responseCode);
                            }
                            break;
                        }
                        // -19 is handled the same way as -39: the counter is reset and the code
                        // passed on.
                        case -19: {
                            //エラー記憶クリア
                            mSetSettingRetryCount = 0;

                            if (listener != null) {
                                listener.onError(responseCode);
                            }
                            break;
                        }
                        // 認証エラー時の回復処置
                        case -5:
                            // Same limit as the get request: four re-authentications, with the
                            // fifth consecutive -5 reported as an error.
                            if (mSetSettingRetryCount > 3) {
                                mSetSettingRetryCount = 0;

                                if (listener != null) {
                                    listener.onError(responseCode);
                                }
                                break;
                            }
                            mSetSettingRetryCount++;

                            // On auth success the retry calls requestSetDailyEpisodeSetting again,
                            // which also sends the analytics dimension again; on failure
                            // auth_error goes to listener without logging.
                            mAuthListener = new MGAccountManager.AccountManagerAuthListener() {
                                @Override
                                public boolean onAuthError(int error, String message) {
                                    return false;
                                }
                                @Override
                                public void onAuthResult(boolean success, int auth_error, String message) {
                                    if (success) {
                                        // 認証が成功した場合リトライを行う
                                        requestSetDailyEpisodeSetting(accountManager, userId, seriesId, stategyInt, listener);

                                    } else {
                                        // 失敗した場合はエラーを返す
                                        if (listener != null) {
                                            listener.onError(auth_error);
                                        }
                                    }
                                }
                            };
                            accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), mAuthListener);
                            break;
                        case 0:
                            //エラー記憶クリア
                            mSetSettingRetryCount = 0;

                            // レスポンス解析
                            List<DailyEpisodeSettingInfo> eventList = new ArrayList<DailyEpisodeSettingInfo>();
                            // A successful set response is parsed with the same parser as the get
                            // request, so listener receives a setting list here too.
                            DailyEpisodeConnectTools.parseEpisodeSettingJson(response.body, eventList);
                            if (listener != null) {
                                listener.onSuccess(eventList);
                            }
                            break;
                        // その他のエラーの場合
                        default:
                            //エラー記憶クリア
                            mSetSettingRetryCount = 0;
                            Log.w("PUBLIS", "DailyEpisodeConnect::requestSetDailyEpisodeSetting() failed to set. code: " + responseCode);
                            if (listener != null) {
                                listener.onError(responseCode);
                            }
                            break;
                    }
                }
            }
        });

        thread.setPriority(Thread.MIN_PRIORITY);
        // The analytics dimension below is sent on the caller's thread without waiting for the
        // request, so it is recorded whether the request succeeds or fails.
        thread.start();

        // タイトル登録or解除 カスタムディメンションの設定
        AnalyticsConfig.getAnalyticsAction().sendCustomDimension(AnalyticsConfig.CustomDimensionIndex.DAILY_SERIES_ID.index, seriesId);
    }


    /**
     * 連載予定のタイトル一覧を取得するメソッド
     *
     * @param listener リスナー
     */
    public final void requestGetDailyEpisodeSeries(final GetDailyEpisodeSeriesListener listener){
        // Fetches the series list with no authentication handling: there is no retry counter, and
        // every non-zero code ends in a no-argument onError.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int responseCode;

                // サーバアクセス
                MGConnectionManager.MGResponse response = MGConnectionManager.connectSerialSequentialDelivery("SHXM04A", "2.1.6");
                // Both failure paths call onError() with no code, so listeners cannot tell a null
                // response from a server error code.
                if (response == null) {
                    Log.e("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSeries() response is null.");
                    listener.onError();

                } else {
                    // HTTPレスポンスコードを評価
                    responseCode = MGConnectionManager.errorStringToCode(response.errorCode);
                    switch (responseCode) {

                        case 0:
                            // レスポンス解析
                            List<DailyEpisodeSeriesInfo> list = new ArrayList<DailyEpisodeSeriesInfo>();

                            // Uses a different parser from the -39 branch of
                            // requestGetDailyEpisodeSetting, though both fill
                            // DailyEpisodeSeriesInfo lists; onSuccess here always receives 0 as
                            // the response code.
                            DailyEpisodeConnectTools.parseDailyEpisodeSeriesJson(response.body, list);
                            if (listener != null) {
                                listener.onSuccess(responseCode, list);
                            }
                            break;

                        default:
                            Log.w("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSeries() failed to get. code: " + responseCode);

                            if (listener != null) {
                                listener.onError();
                            }
                            return;
                    }
                }
            }
        });

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }


    /**
     * Used by requestGetDailyEpisodeSeries and by the -39 branch of requestGetDailyEpisodeSetting;
     * onSuccess gets 0 from the former and -39 from the latter.
     */
    public interface GetDailyEpisodeSeriesListener {
        void onError();
        void onSuccess(int responseCode, List<DailyEpisodeSeriesInfo> infoList);
    }

    public interface SetDailyEpisodeSettingListener {
        /**
         * Receives a response code, -4 for a null response, or the auth error from
         * re-authentication, not a count.
         */
        void onError(int errCounts);
        void onSuccess(List<DailyEpisodeSettingInfo> eventList);
    }

    public interface GetDailyEpisodeSettingListener {
        /**
         * Receives the same values as SetDailyEpisodeSettingListener.onError: a response code, -4,
         * or an auth error.
         */
        void onError( int errCounts);
        void onSuccess(List<DailyEpisodeSettingInfo> eventList);
    }

}
