/*
 * Runs one purchase check or license request on a worker thread and reports the outcome to a
 * CheckOrderConnectionListener. The constructor fixes one ServerApi constant, and each constant
 * pairs the request it sends with how the reply is handed to the listener. run checks for
 * cancellation before and after an optional one-second retry delay, then sends the request. Its
 * finally block reports -7 if the download was cancelled, -4 if no response was obtained, or else
 * the server's error string mapped to a code. The listener, when not null, is thus told once per
 * run on each of these paths.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_naruto.common.MGDownloadManager.DlReqInfo;
import com.talbeza.android.sh_naruto.common.MGTaskManager.CheckOrderConnectionListener;
import com.talbeza.android.sh_naruto.common.connect.FreeDownload;
import com.talbeza.android.sh_naruto.common.connect.FreeDownloadResponseBody;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.util.ScreenUtils;

import java.util.Date;

/**
 * 事前にサービス提供に合ったサーバーAPIを選択し、購入確認・ライセンス取得を実行する。
 * 処理完了時にリスナーにコールバックする。
 */
class LicenseAcquirer implements Runnable {

    private final Context context;
    private final MGDownloadManager downloadManager;
    private final CheckOrderConnectionListener listener;
    /**
     * Set only by the constructor; when true, run waits one second before requesting.
     */
    private boolean retry = false;
    private final String contentsId;
    private final DlReqInfo reqInfo;
    private final String accountId;
    private final String deviceId;
    private final String sessionId;
    private final int version;
    private final String locale;
    private final int width;
    private final int height;
    private final ServerApi api;

    /**
     * Each constant sends its own server request and turns its own reply into one onOrderChecked
     * call, so a new service needs a constant with both methods.
     */
    enum ServerApi {
        /**
         * Passes the response body and purchase date to the listener unchanged; MY_CHECK does the
         * same through a different connection call.
         */
        CHECK {

            @Override
            public MGResponse request(Context context, String contentsId, String accountId, String deviceId, String userKey, int contentsRevision, String locale, int width, int height) {
                return MGConnectionManager.connectUserContentsCheck(context, contentsId, accountId, deviceId, userKey, contentsRevision, locale);
            }

            @Override
            public void notifyListener(CheckOrderConnectionListener listener, int errorCode, byte[] responseBody, Date purchasedDate, String contentsId, DlReqInfo reqInfo) {
                listener.onOrderChecked(errorCode, responseBody, purchasedDate, contentsId, reqInfo);
            }
        },
        MY_CHECK {

            @Override
            public MGResponse request(Context context, String contentsId, String accountId, String deviceId, String userKey, int contentsRevision, String locale, int width, int height) {
                return MGConnectionManager.connectMyContentsCheck(context, contentsId, accountId, deviceId, userKey, contentsRevision, locale);
            }

            @Override
            public void notifyListener(CheckOrderConnectionListener listener, int errorCode, byte[] responseBody, Date purchasedDate, String contentsId, DlReqInfo reqInfo) {
                listener.onOrderChecked(errorCode, responseBody, purchasedDate, contentsId, reqInfo);
            }
        },
        FREE_DOWNLOAD {
            @Override
            public MGResponse request(Context context, String contentsId, String accountId, String deviceId, String userKey, int contentsRevision, String locale, int width, int height) {
                // The width and height passed in are ignored here and replaced with the screen
                // size taken from the context.
                width = ScreenUtils.getScreenWidth(context);
                height = ScreenUtils.getScreenHeight(context);
                FreeDownload freeDownload = new FreeDownload(accountId, deviceId, userKey, contentsId, contentsRevision, locale, width, height);
                return freeDownload.fetch();
            }

            @Override
            public void notifyListener(CheckOrderConnectionListener listener, int errorCode, byte[] responseBody, Date purchasedDate, String contentsId, DlReqInfo reqInfo) {
                // On success the first license becomes the body handed on, and the purchase date
                // passed to the listener is always null.
                FreeDownloadResponseBody parsed = FreeDownloadResponseBody.parse(responseBody);
                byte[] license = null;
                if (errorCode == 0) {
                    // A success reply with no license becomes an error: -43 when this contentsId
                    // appears in unavailableContentIds, otherwise -14.
                    if (!parsed.licenses.isEmpty()) {
                        license = parsed.licenses.get(0);
                        errorCode = 0;
                    } else {
                        if (parsed.unavailableContentIds != null && parsed.unavailableContentIds.contains(contentsId)) {
                            errorCode = -43;
                        } else {
                            errorCode = -14;
                        }
                    }
                }
                listener.onOrderChecked(errorCode, license, null, contentsId, reqInfo);
            }
        },
        CHECK_FOR_PPV {
            @Override
            public MGResponse request(Context context, String contentsId, String accountId, String deviceId, String userKey, int contentsRevision, String locale, int width, int height) {
                // A width of -1 means no request is made; run then sees a null response and
                // reports -4.
                if (width == -1) {
                    return null;
                } else {
                    return MGConnectionManager.connectPpvLicense(userKey, accountId, deviceId, width, contentsRevision);
                }
            }

            @Override
            public void notifyListener(CheckOrderConnectionListener listener, int errorCode, byte[] responseBody, Date purchasedDate, String contentsId, DlReqInfo reqInfo) {
                // The purchase date from the response is replaced by the current time.
                listener.onOrderChecked(errorCode,  responseBody, new Date(), contentsId, reqInfo);

            }
        },
        CHECK_FOR_PPV_RENTAL {
            @Override
            public MGResponse request(Context context, String contentsId, String accountId, String deviceId, String userKey, int contentsRevision, String locale, int width, int height) {
                // Here the height, not the width, gates the request and is passed to the rental
                // call; -1 leads to the -4 report in run.
                if (height == -1) {
                    return null;
                } else {
                    return MGConnectionManager.connectPpvRentalLicense(userKey, accountId, height, contentsRevision);
                }
            }

            @Override
            public void notifyListener(CheckOrderConnectionListener listener, int errorCode, byte[] responseBody, Date purchasedDate, String contentsId, DlReqInfo reqInfo) {
                listener.onOrderChecked(errorCode, responseBody, new Date(), contentsId, reqInfo);
            }
        };

        public abstract MGResponse request(Context context, String contentsId, String accountId, String deviceId, String userKey, int contentsRevision, String locale, int width, int height);

        public abstract void notifyListener(CheckOrderConnectionListener listener, int errorCode, byte[] responseBody, Date purchasedDate, String contentsId, DlReqInfo reqInfo);

    }

    /**
     * The API is chosen in this order: free tag, then fbr, then online license under a right (rental
     * when height > 0), else CHECK. reqInfo is dereferenced unless the id has the free tag.
     * userKey is kept as sessionId and contentsRevision as version.
     */
    public LicenseAcquirer(Context context, MGDownloadManager downloadManager, CheckOrderConnectionListener listener, boolean retry, String contentsId, DlReqInfo reqInfo, String accountId, String deviceId, String userKey, int contentsRevision, String locale, int width, int height) {
        this.downloadManager = downloadManager;
        this.context = context;
        this.listener = listener;
        this.retry = retry;
        this.contentsId = contentsId;
        this.reqInfo = reqInfo;
        this.accountId = accountId;
        this.deviceId = deviceId;
        this.sessionId = userKey;
        this.version = contentsRevision;
        this.locale = locale;
        this.width = width;
        this.height = height;
        if (ViewerUtil.isShsaFreeTag(contentsId)) {
            api = ServerApi.MY_CHECK;
        } else if (reqInfo.plan.fbr) {
            api = ServerApi.FREE_DOWNLOAD;
        } else {
            // With no PPV or rental right (width -1, height not above 0), a title bought outright is checked as any other.
            if (MGContentsManager.isLicensedOnline(contentsId) && (width != -1 || height > 0)) {
                if (height > 0) {
                    api = ServerApi.CHECK_FOR_PPV_RENTAL;
                } else {
                    api = ServerApi.CHECK_FOR_PPV;
                }
            } else {
                api = ServerApi.CHECK;
            }
        }
    }

    @Override
    public void run() {
        // Stays null on each path that skips or aborts the request: a null id, cancellation, or an
        // interrupted wait.
        MGResponse response = null;
        try {
            /* オーダーチェックAPIにリクエストをして、そのレスポンスをリスナーに渡す */
            if (contentsId != null && accountId != null && deviceId != null) {
                // ダウンロードキャンセルチェック
                if (!downloadManager.isDownloadCanceled(contentsId)) {
                    // An interrupt during the wait is swallowed here, leaving response null, so
                    // run ends in a -4 report unless the download was cancelled.
                    try {
                        if (retry) {
                            // リトライ時は１秒待つ
                            Thread.sleep(1000);
                        }
                        // This second check catches a cancel that arrived during the one-second
                        // wait.
                        if (!downloadManager.isDownloadCanceled(contentsId)) {
                            // If this throws, the finally block still notifies the listener, with
                            // -4 since nothing was received, and the exception then propagates;
                            // when the cancel check returns instead, that return in finally
                            // discards it.
                            response = api.request(context, contentsId, accountId, deviceId, sessionId, version, locale, width, height);
                        }
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } finally {
            /* 最後は必ず結果をリスナーに通知する */
            if (isDownloadCancelled()) return;
            // Reached only when not cancelled, since the check above reports -7 itself and
            // returns; a reply that arrives after a cancel is thus dropped.
            if (response != null) {
                // The server's error string is mapped to an int before the constant sees it;
                // FREE_DOWNLOAD may still rewrite a 0.
                int errorCode = MGConnectionManager.mapErrorStringToCode(response.errorCode);
                if (listener != null) {
                    api.notifyListener(listener, errorCode, response.body, response.purchasedDate, contentsId, reqInfo);
                }
            } else {
                if (listener != null) {
                    // -4 covers the cases with no response, such as a null id, a null from
                    // CHECK_FOR_PPV or CHECK_FOR_PPV_RENTAL, an interrupt, or a request that
                    // threw.
                    api.notifyListener(listener, -4, null, null, contentsId, reqInfo);
                }
            }
        }
    }

    /**
     * ライセンス取得キャンセルの場合にキャンセルのエラーコードを通知する
     */
    private boolean isDownloadCancelled() {
        // Besides answering the question, this sends the -7 notice, so each call made while
        // cancelled notifies the listener again.
        if (downloadManager.isDownloadCanceled(contentsId)) {
            if (listener != null) {
                api.notifyListener(listener, -7, null, null, contentsId, reqInfo);
            }
            return true;
        } else {
            return false;
        }
    }
}
