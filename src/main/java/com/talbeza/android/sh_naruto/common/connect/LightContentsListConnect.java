/*
 * Fetches pages of content from the server on background threads and hands the result code and
 * body to one shared listener. Each of the four fetch methods starts a low-priority thread that
 * makes one ConnectV2Contents request, turns a null response into the "L08" error string, and
 * converts the error string to an int with errorStringToCode. A -5 result starts re-authentication
 * through the account manager. After a successful re-auth, the same fetch is started again with
 * the same arguments through an AcquiringLauncher, so each retry is a new thread and a new request
 * rather than a loop. The retry counter is shared by all four methods, and every result is
 * reported through acquiringListener.
 */
package com.talbeza.android.sh_naruto.common.connect;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

public class LightContentsListConnect {

    /**
     * Shared by all four fetch methods and by concurrent fetches. Any result other than -5 (in
     * fetchContents also running out of retries) resets it to 0, so one completed request clears
     * the retry budget for every other request.
     */
    private volatile int retryCount = 0;

    /**
     * Receives every outcome from every fetch, either on the fetch thread or from inside the auth
     * callback. It is read only when a result arrives, so it may be set after a fetch starts, but
     * while it is null results are dropped without notice.
     */
    MGTaskManager.ContentsAcquiringListener acquiringListener;

    /**
     * Supplies the stored account and password that are sent again to re-authenticate after a -5
     * result.
     */
    private final MGAccountManager accountManager;

    public LightContentsListConnect(MGAccountManager accountManager) {
        this.accountManager = accountManager;
    }

    /**
     * Checks and bumps the shared counter under the object lock, so two calls to this method never
     * see the same value. Counts 0 to 3 pass, which gives four re-auths in a row. Example: 0→1,
     * 1→2, 2→3 and 3→4 each return true; the next call sees 4, resets the counter to 0 and returns
     * false.
     */
    private synchronized boolean tryTakeRetry() {
        if (retryCount <= 3) {
            retryCount++;
            return true;
        }
        retryCount = 0;
        return false;
    }

    /**
     * deviceId is not sent; it is captured only so that the retry launcher can call this method
     * again with identical arguments. The request uses appId, accessToken, contentPath, page and
     * number_of_page.
     */
    public final void fetchContents(final String appId, final String deviceId, final String accessToken,
                                    final String contentPath, final int page, final int number_of_page) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Runs on the new thread, so the caller's thread never waits on the network.
                MGConnectionManager.MGResponse response = ConnectV2Contents.requestContentsPage(
                        appId,
                        accessToken,
                        contentPath,
                        page,
                        number_of_page
                );

                // Mapping a null response to "L08" means the code below never dereferences null,
                // and a network failure goes through the same switch as a server error code.
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                    response.errorCode = "L08";
                }

                final MGConnectionManager.MGResponse finalResponse = response;
                // Calling launch re-enters fetchContents with the captured arguments, which starts
                // a fresh thread and a fresh request. It is only called after a successful
                // re-auth.
                AcquiringLauncher launcher = new AcquiringLauncher() {
                    @Override
                    public void launch() {
                        fetchContents(appId, deviceId, accessToken, contentPath, page, number_of_page);
                    }
                };

                int result = MGConnectionManager.errorStringToCode(finalResponse.errorCode);
                byte[] resultBody;
                switch(result) {
                    // -5 is handled as an authentication failure: the code re-authenticates and
                    // then retries, for as long as the shared budget lasts.
                    case -5:
                        if (tryTakeRetry()) {
                            // Re-authenticates with the stored credentials. If that fails, the
                            // listener gets the auth error code with no body instead of the
                            // original -5, and no retry happens.
                            accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                                @Override
                                public void onAuthResult(boolean success, int errorCode, String message) {
                                    if (success) {
                                        launcher.launch();
                                    } else {
                                        if (acquiringListener != null) {
                                            acquiringListener.onContentsAcquired(errorCode, null);
                                        }
                                    }
                                }

                                @Override
                                public boolean onAuthError(int errorCode, String message) {
                                    return false;
                                }

                            });
                        } else {
                            // The budget is spent, so the original -5 is reported with a null
                            // body. tryTakeRetry has already reset the counter to 0, so the next
                            // -5 starts a fresh budget.
                            if (acquiringListener != null) {
                                acquiringListener.onContentsAcquired(result, null);
                            }
                        }
                        break;
                    default:
                        // Any other code, success or server error, clears the shared budget and
                        // passes the response body through as it is. The listener must therefore
                        // check the code before it trusts the body.
                        retryCount = 0;
                        resultBody = finalResponse.body;
                        if (acquiringListener != null) {
                            acquiringListener.onContentsAcquired(result, resultBody);
                        }
                        break;
                }
            }
        });

        // Minimum priority lets the scheduler favour other threads over these fetches.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Same flow as fetchContents, except that the request goes to requestSerialContents with an
     * extra options string, and the retry check is done inline instead of through tryTakeRetry.
     */
    public final void fetchContentsWithExtra(final String appId, final String deviceId, final String accessToken, final String contentPath,
                                             final int page, final int number_of_page, final String options) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                MGConnectionManager.MGResponse response = ConnectV2Contents.requestSerialContents(
                        appId,
                        accessToken,
                        contentPath,
                        page,
                        number_of_page,
                        options
                );

                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                    response.errorCode = "L08";
                }

                final MGConnectionManager.MGResponse finalResponse = response;
                AcquiringLauncher launcher = new AcquiringLauncher() {
                    @Override
                    public void launch() {
                        fetchContentsWithExtra(appId, deviceId, accessToken, contentPath, page, number_of_page, options);
                    }
                };

                int result = MGConnectionManager.errorStringToCode(finalResponse.errorCode);
                byte[] resultBody;
                switch(result) {
                    case -5:
                        // Running out of retries here leaves the counter above 3 without resetting
                        // it. Every later -5, in any of the four methods, is then reported at
                        // once, until some other result resets the counter to 0 or fetchContents
                        // resets it when its own retries run out.
                        if (retryCount <= 3) {
                            retryCount++;
                            accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                                @Override
                                public void onAuthResult(boolean success, int errorCode, String message) {
                                    if (success) {
                                        // Repeats the request with the same page, page size and
                                        // options after the credentials have been refreshed.
                                        launcher.launch();
                                    } else {
                                        if (acquiringListener != null) {
                                            acquiringListener.onContentsAcquired(errorCode, null);
                                        }
                                    }
                                }

                                @Override
                                public boolean onAuthError(int errorCode, String message) {
                                    return false;
                                }

                            });
                        } else {
                            if (acquiringListener != null) {
                                acquiringListener.onContentsAcquired(result, null);
                            }
                        }
                        break;
                    default:
                        retryCount = 0;
                        resultBody = finalResponse.body;
                        if (acquiringListener != null) {
                            acquiringListener.onContentsAcquired(result, resultBody);
                        }
                        break;
                }
            }
        });

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * The request carries query, toRank, fromMonth, orders, seriesId and shuppanSaFlag. deviceId,
     * page and numberOfPage are not passed to it; they are captured only so that the retry calls
     * this method with identical arguments.
     */
    public final void fetchContentsFiltered(final String appId, final String deviceId, final String accessToken,
                                            final String contentPath, final String query, final String toRank,
                                            final String fromMonth, final int page, final int numberOfPage,
                                            final String orders, final Integer seriesId,
                                            final Integer shuppanSaFlag) {
        Thread fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MGConnectionManager.MGResponse response = ConnectV2Contents.requestFilteredLightContents(
                        appId, accessToken, contentPath, query, toRank, fromMonth, orders, seriesId,
                        shuppanSaFlag);

                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                    response.errorCode = "L08";
                }

                final MGConnectionManager.MGResponse finalResponse = response;
                AcquiringLauncher launcher = new AcquiringLauncher() {
                    @Override
                    public void launch() {
                        fetchContentsFiltered(appId, deviceId, accessToken, contentPath, query, toRank,
                                fromMonth, page, numberOfPage, orders, seriesId, shuppanSaFlag);
                    }
                };

                int result = MGConnectionManager.errorStringToCode(finalResponse.errorCode);
                byte[] resultBody;
                switch(result) {
                    case -5:
                        // A retry is allowed while the shared counter is 0 to 3, so a run of -5
                        // results gets four re-auths before the -5 is reported.
                        if (retryCount <= 3) {
                            retryCount++;
                            accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                                @Override
                                public void onAuthResult(boolean success, int errorCode, String message) {
                                    if (success) {
                                        launcher.launch();
                                    } else {
                                        if (acquiringListener != null) {
                                            acquiringListener.onContentsAcquired(errorCode, null);
                                        }
                                    }
                                }

                                @Override
                                public boolean onAuthError(int errorCode, String message) {
                                    return false;
                                }

                            });
                        } else {
                            if (acquiringListener != null) {
                                acquiringListener.onContentsAcquired(result, null);
                            }
                        }
                        break;
                    default:
                        // Any non -5 result, including a failure, clears the budget that all four
                        // methods share.
                        retryCount = 0;
                        resultBody = finalResponse.body;
                        if (acquiringListener != null) {
                            acquiringListener.onContentsAcquired(result, resultBody);
                        }
                        break;
                }
            }
        });

        fetchThread.setPriority(Thread.MIN_PRIORITY);
        fetchThread.start();
    }

    /**
     * page and limit are strings passed directly to requestLightContentsByDelivery. pageSuffix,
     * deliveryType and deviceId are captured only for the retry call.
     */
    public final void fetchContentsPaged(final String appId, final String deviceId, final String accessToken,
                                         final String contentPath, final String page, final String limit,
                                         final int pageSuffix, final int deliveryType) {
        Thread fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MGConnectionManager.MGResponse response = ConnectV2Contents.requestLightContentsByDelivery(
                        appId, accessToken, contentPath, page, limit);

                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                    response.errorCode = "L08";
                }

                final MGConnectionManager.MGResponse finalResponse = response;
                AcquiringLauncher launcher = new AcquiringLauncher() {
                    @Override
                    public void launch() {
                        fetchContentsPaged(appId, deviceId, accessToken, contentPath, page, limit,
                                pageSuffix, deliveryType);
                    }
                };

                int result = MGConnectionManager.errorStringToCode(finalResponse.errorCode);
                byte[] resultBody;
                switch(result) {
                    case -5:
                        if (retryCount <= 3) {
                            retryCount++;
                            accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                                @Override
                                public void onAuthResult(boolean success, int errorCode, String message) {
                                    if (success) {
                                        // After a successful auth the whole request repeats with
                                        // the same page and limit strings.
                                        launcher.launch();
                                    } else {
                                        if (acquiringListener != null) {
                                            acquiringListener.onContentsAcquired(errorCode, null);
                                        }
                                    }
                                }

                                @Override
                                public boolean onAuthError(int errorCode, String message) {
                                    return false;
                                }

                            });
                        } else {
                            if (acquiringListener != null) {
                                acquiringListener.onContentsAcquired(result, null);
                            }
                        }
                        break;
                    default:
                        retryCount = 0;
                        resultBody = finalResponse.body;
                        if (acquiringListener != null) {
                            acquiringListener.onContentsAcquired(result, resultBody);
                        }
                        break;
                }
            }
        });

        fetchThread.setPriority(Thread.MIN_PRIORITY);
        fetchThread.start();
    }

    /**
     * Callback that repeats one fetch with its original arguments. Each fetch builds its own
     * callback before the switch, so the auth listener can restart that exact request.
     */
    interface AcquiringLauncher {
        void launch();
    }
}
