package com.talbeza.android.sh_naruto.sync.contents.bookshelf;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Test runnable that pushes s with synchronizeToServer false, then pulls, then reapplies the
 * locally collected data and calls onTestComplete. Each step runs whatever result the previous
 * step had.
 */
public class BookShelfSync$10 implements Runnable
{
    final BookShelfSync sync;
    final String s;
    final BookShelfSync.SyncFunctionTestListener listener;
    
    public BookShelfSync$10(final BookShelfSync sync, final String s, final BookShelfSync.SyncFunctionTestListener listener) {
        this.sync = sync;
        this.s = s;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        final BookShelfSync.ConnectPushResultListener push = new BookShelfSync.ConnectPushResultListener() {
            @Override
            public void onPushResult(final boolean b, final MGResponse mgResponse) {
                // The pull starts on its own new thread rather than inside the push callback.
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final BookShelfSync.ConnectPullResultListener pull = new BookShelfSync.ConnectPullResultListener() {
                            @Override
                            public void onPullResult(final boolean b, final MGResponse mgResponse) {
                                // The verify result is ignored. The data applied next is collected
                                // from the local DB, not parsed from s or from the pull response.
                                BookShelfSync.verifyJsonData(s);
                                final BookShelfSync.DoTestApplyBookshelfDBResultListener doTest = new BookShelfSync.DoTestApplyBookshelfDBResultListener() {
                                    @Override
                                    public void onDbApplied() {
                                        listener.onTestComplete();
                                    }
                                };
                                sync.applyJsonData(sync.collectBookshelfData(), new BookShelfSync.ApplyShelfJsonDataResultListener() {
                                    @Override
                                    public void onApplyResult(final BookShelfSync.ApplyResult applyResult) {
                                        // onTestComplete fires for every apply result, including
                                        // RESULT_NG.
                                        if (doTest != null) {
                                            BookShelfSync.ApplyResult result = BookShelfSync.ApplyResult.RESULT_NG;
                                            doTest.onDbApplied();
                                        }
                                    }
                                });
                            }
                        };
                        try {
                            final BookShelfSync.ConnectPullResultListener connectPullResultListener = new BookShelfSync.ConnectPullResultListener() {
                                @Override
                                public void onPullResult(final boolean b, final MGResponse mgResponse) {
                                    pull.onPullResult(b, mgResponse);
                                }
                            };
                            sync.requestPull(connectPullResultListener);
                        }
                        catch (JSONException ex) {
                            // If requestPull throws, the exception is only printed and
                            // onTestComplete is never called.
                            ex.printStackTrace();
                        }
                        catch (IOException ex2) {
                            ex2.printStackTrace();
                        }
                        catch (ParseException ex3) {
                            ex3.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        };
        this.sync.connectPush(this.s, false, new BookShelfSync.ConnectPushResultListener() {
            @Override
            public void onPushResult(final boolean b, final MGResponse mgResponse) {
                // connectPush always passes a non-null response, so errorCode can be read here.
                // The converted code is discarded.
                MGConnectionManager.errorStringToCode(mgResponse.errorCode);
                push.onPushResult(b, mgResponse);
            }
        });
    }
}
