/*
 * Synchronizes the local bookshelf database with a server: local shelves are serialized to JSON
 * and pushed, then shelf data newer than the stored last-sync date is pulled, parsed and applied
 * back to the database. Control runs sync → pushLocal → connectPush → pullRemote → requestPull →
 * applyJsonData, and each step reports through a listener callback instead of a return value.
 * Shared state is kept in the "BOOK_SHELF_LAST_SYNC_DATE" and "BOOK_SHELF_SYNC_INTERVAL"
 * preferences of the database manager, and in retryCount, which caps re-authentication retries on
 * both the push and pull paths. initialize must run before sync, because every network and
 * database step reads the fields it sets.
 */
package com.talbeza.android.sh_naruto.sync.contents.bookshelf;

import android.util.Log;

import com.talbeza.android.sh_naruto.bookshelf.Bookshelf;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.bookshelf.ShelfUtils;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents.SyncListener;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents.SyncListener.Result;
import com.talbeza.android.sh_naruto.sync.contents.bookshelf.BookShelfJsonTools.BookShelfJsonData;
import com.talbeza.android.sh_naruto.sync.contents.bookshelf.BookShelfJsonTools.BookShelfJsonData.BookshelfInfo;
import com.talbeza.android.util.DateUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Each instance holds the credentials and managers passed to initialize, plus one retry counter,
 * so the push and pull paths of a sync share that state.
 */
public class BookShelfSync implements SyncTargetContents.SyncTargetContentsChild {
    
    // 本棚DBへの反映結果の列挙
    enum ApplyResult {
        /**
         * Also reported by the default apply listener whenever ShelfUtils returns anything other
         * than RESULT_OK, so it covers both "nothing new" and "purchased-book registration did not
         * report success".
         */
        RESULT_NOUPDATE,    // 更新なし
        RESULT_OK,          // 更新成功
        RESULT_NG,          // 更新失敗
    }

    private final BookShelfSyncConnect connection;

    /**
     * These fields are volatile because they are read on the background threads that the
     * authentication retry paths start, not only on the thread that called initialize.
     */
    private volatile String userId;
    private volatile String appId;
    private volatile String appKey;
    public volatile MGDatabaseManager databaseManager;
    private volatile MGPurchaseContentsManager purchaseManager;
    private volatile MGAccountManager accountManager;

    /**
     * Incremented once per authentication callback on either path, and the retry gives up when it
     * reaches 3. It is reset to 0 on give-up and when sync completes. A push that needed one retry
     * leaves it at 1, so a later auth error in the same sync's pull goes to 2 (retry) and then 3
     * (give up).
     */
    volatile int retryCount = 0;
    
    public BookShelfSync() {
        connection = new BookShelfSyncConnect();
    }

    // 同期対象をセットアップします。
    @Override
    public final void initialize(MGPurchaseContentsManager purchaseManager, MGDatabaseManager databaseManager, MGAccountManager accountManager, String userId, String appId, String appKey) {
        // Only stores the values and checks none of them; a null manager surfaces later as an
        // exception inside collectBookshelfData or requestPull.
        this.accountManager = accountManager;
        this.appId = appId;
        this.appKey = appKey;
        this.databaseManager = databaseManager;
        this.purchaseManager = purchaseManager;
        this.userId = userId;
    }

    // 同期を実行します。
    @Override
    public final void sync(final SyncListener listener) {
        // A sync always begins with a push, and the pull runs only after a successful push. The
        // wrapper resets retryCount before forwarding the single final result, so the next sync
        // starts from zero retries.
        pushLocal(new SyncListener() {

            @Override
            public void onSyncComplete(Result result, MGResponse response) {
                retryCount = 0;
                listener.onSyncComplete(result, response);
            }
        });
    }

    // サーバから最新状態を取得し前回以降で変更点がある場合棚DBに反映させます。 変更点があった場合には前回同期時間を更新します。
    @Override
    public final void pullRemote(final SyncListener listener) {

        try {
            // requestPull may call this listener at once on the current thread, or later from a
            // retry thread after re-authentication.
            this.requestPull(new BookShelfSync.ConnectPullResultListener() {

                @Override
                public void onPullResult(boolean result, MGResponse response) {
                    if (!result) {
                        listener.onSyncComplete(Result.RESULT_NG_WITH_NETWORK, response);
                        return;
                    }

                    // On the success path requestPull only delivers error codes 0 and 3, so at
                    // this point errCode is one of those two.
                    int errCode = MGConnectionManager.errorStringToCode(response.errorCode);

                    // With code 3 the body is not parsed at all; the listener receives a null
                    // response and OK or OK_NOUPDATE, depending only on the ShelfUtils result.
                    if (errCode == 3) {
                        // エラーコード3の場合はエラーにせず、購入済みの本を本棚に登録するのみとする
                        MGPurchaseContentsManager purchaseManager = BookShelfSync.this.purchaseManager;
                        MGDatabaseManager databaseManager = BookShelfSync.this.databaseManager;
                        ShelfUtils.addPurchasedToBookshelves(databaseManager, new ShelfUtils.AddToBookshelvesResultListener() {

                            @Override
                            public void onResult(ShelfUtils.Result result) {
                                Result rs = Result.RESULT_OK_NOUPDATE;
                                if (result == ShelfUtils.Result.RESULT_OK) {
                                    rs = Result.RESULT_OK;
                                }
                                listener.onSyncComplete(rs, null);
                            }
                        });
                        return;
                    }

                    // A code-0 reply with no body is reported as a network failure, and the
                    // response is passed along so the caller can inspect it.
                    if (response.body == null) {
                        listener.onSyncComplete(Result.RESULT_NG_WITH_NETWORK, response);
                        return;
                    }

                    BookShelfJsonData jsonData = null;
                    try {
                        byte[] body = response.body;
                        BookshelfDB.getInstance();
                        // Parse exceptions are only printed here and leave jsonData null. A
                        // malformed body therefore ends as RESULT_NG, which is distinct from the
                        // network failure results above.
                        jsonData = BookShelfJsonTools.parseShelfJson(body);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JsonIOException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (jsonData == null) {
                        listener.onSyncComplete(Result.RESULT_NG, null);
                        return;
                    }
                    // Maps the three apply outcomes onto sync results, and any RESULT_NG from the
                    // database write becomes RESULT_NG_WITH_APPLY_DATABASE.
                    BookShelfSync.this.applyJsonData(jsonData, new BookShelfSync.ApplyShelfJsonDataResultListener() {

                        @Override
                        public void onApplyResult(ApplyResult result) {
                            switch (result) {
                            case RESULT_OK:
                                listener.onSyncComplete(Result.RESULT_OK, null);
                                break;
                            case RESULT_NOUPDATE:
                                listener.onSyncComplete(Result.RESULT_OK_NOUPDATE, null);
                                break;
                            default:
                                listener.onSyncComplete(Result.RESULT_NG_WITH_APPLY_DATABASE, null);
                                break;
                            }
                        }
                    });
                }
            });
            
        } catch (JSONException e) {
            // These catches see only exceptions thrown by the first, synchronous requestPull call;
            // exceptions raised during an auth retry are turned into failure responses inside
            // requestPull's own thread.
            e.printStackTrace();
            listener.onSyncComplete(Result.RESULT_NG, null);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onSyncComplete(Result.RESULT_NG, null);
        } catch (ParseException e) {
            e.printStackTrace();
            listener.onSyncComplete(Result.RESULT_NG, null);
        }
    }

    /**
     * ローカルの棚DBをサーバ上にアップロードし、成功した場合はサーバから最新状態を取得します。
     */
    private void pushLocal(final SyncListener listener) {
        // A null here means the stored last-sync date could not be parsed, and it is reported as a
        // database read failure before any network call is made.
        BookShelfJsonData jsonData = collectBookshelfData();
        if (jsonData == null) {
            listener.onSyncComplete(Result.RESULT_NG_WITH_READ_DATABASE, null);
            return;
        }

        String json;
        try {
            BookshelfDB.getInstance();
            json = BookShelfJsonTools.serializeShelfJson(jsonData);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onSyncComplete(Result.RESULT_NG_WITH_READ_DATABASE, null);
            return;
        }

        // 前回同期日時が EPOCH_DATE（未同期）の場合は初回プッシュとする
        boolean initialPush = jsonData.timestamp == BookShelfJsonData.EPOCH_DATE;
        System.gc();
        // The == test compares references, so initialPush is true only when collectBookshelfData
        // substituted the EPOCH_DATE constant for a missing preference. A stored string that
        // parses to the same instant yields a new Date object and gives false. The flag reaches
        // the server call as synchronizeToServer.
        BookShelfSync.this.connectPush(json, initialPush, new BookShelfSync.ConnectPushResultListener() {

            @Override
            public void onPushResult(boolean result, MGResponse response) {
                if (!result) {
                    listener.onSyncComplete(Result.RESULT_NG_WITH_NETWORK, response);
                    return;
                }
                // The caller's listener is handed on to the pull, so the caller receives exactly
                // one callback covering both the push and the pull.
                BookShelfSync.this.pullRemote(listener);
            }
        });
    }

    /**
     * 本棚DBから、最終同期時間と同期間隔とを含む BookShelfJsonData オブジェクトを生成し、それを返します。 前回同期日時を解析できなかった場合は null を返します。
     */
    final BookShelfJsonData collectBookshelfData() {
        // A parse failure of the stored date is the only error this method turns into a null
        // return; the database reads are not wrapped in any other catch.
        SimpleDateFormat sdf = DateUtils.getIsoDateFormat();

        Date lastSync;
        String lastSyncDateStr;
        BookShelfJsonData jsondata = null;

        try {
            lastSyncDateStr = databaseManager.getStringPreference("BOOK_SHELF_LAST_SYNC_DATE");
            if (lastSyncDateStr == null) {
                lastSync = BookShelfJsonData.EPOCH_DATE;
            } else {
                lastSync = sdf.parse(lastSyncDateStr);
            }

            // The interval comes from the preference, or 600 when it is absent. It is sent along
            // with the shelves so the server-side value can be round-tripped.
            int syncInterval = this.getSyncInterval();

            ArrayList<BookShelfJsonData.BookshelfInfo> jsonShelfInfoList = new ArrayList<BookshelfInfo>();
            BookshelfDB db = BookshelfDB.getInstance();
            ArrayList<Bookshelf> shelves = db.getShelves();
            BookshelfInfo shelfInfo;
            String id;
            // 前回同期時間が初期値の場合には、とにかく変更があったとする
            boolean bInitial = (lastSync == BookShelfJsonData.EPOCH_DATE) ? true : false;
            boolean bTemp;
            boolean bChanged;
            for (Bookshelf sf : shelves) {

                // Only main and user shelves are serialized, and series shelves are skipped. This
                // filter also keeps convertShelfTypeBookshelfToBookshelfInfo from reaching its
                // throwing default branch.
                if ((sf.shelfType == Bookshelf.ShelfType.ALL_SHELF) || (sf.shelfType == Bookshelf.ShelfType.MY_SHELF)) {
                    id = sf.id.toString();
                    BookshelfDB.getInstance();
                    bTemp = BookshelfDB.containsBook(sf.id.toString());
                    // A shelf is flagged changed when BookshelfDB.containsBook returns true for
                    // its id string, or on a first sync.
                    bChanged = bTemp || bInitial;
                    shelfInfo = new BookshelfInfo(bChanged, id, sf.title, sf.category, convertShelfTypeBookshelfToBookshelfInfo(sf.shelfType), sf.sortType, sf.getPurchasedBookIds());
                    jsonShelfInfoList.add(shelfInfo);
                }
            }

            // The timestamp sent is the last successful sync date, not the current time, which
            // lets the server compare against the device's previous sync.
            jsondata = new BookShelfJsonData(lastSync, syncInterval, jsonShelfInfoList);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return jsondata;
    }

    // 指定されたJSON文字列をサーバに送信します。
    final void connectPush(final String json, final boolean synchronizeToServer, final ConnectPushResultListener listener) {
        // The network call runs synchronously on the calling thread, so connectPush blocks until
        // the server answers or the call returns null.
        MGResponse response = BookShelfSyncConnect.pushShelfInfo(userId, appId, appKey, json, synchronizeToServer);
        if (response == null) {
            // null の場合は通信エラーとして扱うレスポンスを生成する。
            response = new MGResponse();
            // A missing response is replaced by an "L08" / -1 response, so it falls through the
            // same error-code switch as a server-reported failure and reaches the default branch.
            response.errorCode = "L08";
            response.statusCode = -1;
        }

        int res = MGConnectionManager.errorStringToCode(response.errorCode);
        switch (res) {
        // Codes 0 and 3 both count as a successful push and lead on to the pull.
        case 0: // 更新成功
            listener.onPushResult(true, response);
            break;

        case -5: // 認証エラー
            // On an auth error the method enqueues re-authentication and returns without calling
            // the listener, which is called later from the thread started in onAuthResult. From
            // retryCount 0, three consecutive auth errors give counts 1 (retry), 2 (retry) and 3
            // (give up), so there are at most three push attempts.
            MGAccountManager.AccountManagerAuthListener authListener = new MGAccountManager.AccountManagerAuthListener() {

                @Override
                public void onAuthResult(final boolean authResult, final int errCode, final String errResult) {
                    Thread thread = (new Thread(new Runnable() {

                        public void run() {
                            BookShelfSync.this.retryCount++;
                            if (!authResult || BookShelfSync.this.retryCount >= 3) {
                                Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() auth error");

                                int code = -5;
                                // An errResult of "010" gives status code -17 in the failure
                                // response, and every other errResult gives -5. The errResult
                                // string itself is copied into errorCode.
                                if (errResult.equals("010")) {
                                    code = -17;
                                }

                                MGResponse response = new MGResponse();
                                response.errorCode = errResult;
                                response.statusCode = code;

                                BookShelfSync.this.retryCount = 0;
                                listener.onPushResult(false, response);
                                return;
                            }
                            // The retry re-sends the same JSON and flag with the same listener, so
                            // the caller still receives exactly one result however many attempts
                            // are made.
                            BookShelfSync.this.connectPush(json, synchronizeToServer, listener);
                        }
                    }));
                    // The retry runs on a new low-priority thread, so the final listener call
                    // comes from that thread and not from the caller's thread or the auth
                    // callback's thread.
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                }

                @Override
                public boolean onAuthError(final int errCode, final String errResult) {
                    return false;
                }
            };

            accountManager.enqueueAuth(null, null, authListener);
            Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() session timeout");
            break;

        case 3:
            listener.onPushResult(true, response);
            break;

        default:
            // Any other code is logged together with its raw error string and reported as a failed
            // push with the server's response attached.
            Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() error code=" + res + " res=" + response.errorCode);
            listener.onPushResult(false, response);
        }

    }

    // 前回同期日時以降の本棚情報をサーバから取得し、結果を通知します。
    final void requestPull(final ConnectPullResultListener listener) throws JSONException, IOException, ParseException {
        // With no stored sync date, the epoch Date(0) is formatted in the same ISO format, so a
        // first pull asks for everything since 1970-01-01.
        String ts = databaseManager.getStringPreference("BOOK_SHELF_LAST_SYNC_DATE");
        if (ts == null) {
            SimpleDateFormat sdf = DateUtils.getIsoDateFormat();
            Date d = new Date(0L);
            ts = sdf.format(d);
        }

        // Like the push, this request blocks the calling thread until it returns.
        MGResponse response = BookShelfSyncConnect.pullShelfInfo(userId, appId, appKey, ts);
        if (response == null) {
            // null の場合はエラーコード L08/-1 のレスポンスにしておく
            response = new MGResponse();
            response.errorCode = "L08";
            response.statusCode = -1;
        }

        // The switch mirrors connectPush: 0 and 3 succeed, -5 triggers re-authentication, and
        // every other code fails with the server's response.
        int res = MGConnectionManager.errorStringToCode(response.errorCode);
        switch (res) {
        case 0:
        case 3:
            listener.onPullResult(true, response);
            break;

        case -5: // 認証エラー
            // リトライ
            MGAccountManager.AccountManagerAuthListener listener2 = new MGAccountManager.AccountManagerAuthListener() {

                @Override
                public void onAuthResult(final boolean result, final int code, final String message) {
                    Thread thread = (new Thread(new Runnable() {

                        public void run() {
                            BookShelfSync.this.retryCount++;
                            // This is the inverse of the push test but keeps the same limit: a
                            // retry happens only when authentication succeeded and fewer than 3
                            // callbacks have occurred.
                            if (result && BookShelfSync.this.retryCount < 3) {
                                try {
                                    BookShelfSync.this.requestPull(listener);
                                } catch (JSONException e) {
                                    // The retry thread has no caller to throw to, so each checked
                                    // exception is turned into the same "L08" / -1 failure
                                    // response and delivered through the listener.
                                    MGResponse response = new MGResponse();
                                    response.errorCode = "L08";
                                    response.statusCode = -1;
                                    listener.onPullResult(false, response);
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    MGResponse response = new MGResponse();
                                    response.errorCode = "L08";
                                    response.statusCode = -1;
                                    listener.onPullResult(false, response);
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    MGResponse response = new MGResponse();
                                    response.errorCode = "L08";
                                    response.statusCode = -1;
                                    listener.onPullResult(false, response);
                                    e.printStackTrace();
                                }
                                // The nested requestPull reports through the same listener, so
                                // returning here avoids a second, failure callback for the same
                                // request.
                                return;
                            }

                            int newCode = -5;
                            if (message.equals("010")) {
                                newCode = -17;
                            }

                            MGResponse response = new MGResponse();
                            response.errorCode = message;
                            response.statusCode = newCode;

                            // The counter is cleared on give-up, so a later sync is not affected
                            // by this failure.
                            BookShelfSync.this.retryCount = 0;
                            Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData() auth error");
                            listener.onPullResult(false, response);
                        }
                    }));
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                }

                @Override
                public boolean onAuthError(final int code, final String message) {
                    return false;
                }
            };

            // enqueueAuth is passed null for both of its first arguments, and the pull result
            // comes only through listener2's callback on a new thread.
            accountManager.enqueueAuth(null, null, listener2);
            Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData() session timeout");
            break;

        default:
            Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData code=" + res + " res=" + response.errorCode);
            listener.onPullResult(false, response);
        }

    }

    // 引数 jsondata のデータを本棚DBに反映させます。
    // データの反映が成功した場合は、「最終同期日時」の更新も同時に行います。
    final void applyJsonData(final BookShelfJsonData jsonData, final ApplyShelfJsonDataResultListener listener) {
        // The same formatter is captured by the internal listener and is used to compare the
        // server timestamp with the stored string.
        SimpleDateFormat sdf = DateUtils.getIsoDateFormat();

        // Used where the stored sync date is not rewritten by the listener: it maps the ShelfUtils
        // result to OK or NOUPDATE and tolerates a null listener.
        ShelfUtils.AddToBookshelvesResultListener defaultListener = new ShelfUtils.AddToBookshelvesResultListener() {

            @Override
            public void onResult(ShelfUtils.Result result) {
                ApplyResult r = ApplyResult.RESULT_NOUPDATE;
                if (result == ShelfUtils.Result.RESULT_OK) {
                    r = ApplyResult.RESULT_OK;
                }
                if (listener != null) {
                    listener.onApplyResult(r);
                }
            }
        };

        // Used after shelves are rewritten: it stores the server timestamp and interval and
        // reports RESULT_OK whatever ShelfUtils returned.
        ShelfUtils.AddToBookshelvesResultListener internalListener = new ShelfUtils.AddToBookshelvesResultListener() {

            @Override
            public void onResult(ShelfUtils.Result result) {
                databaseManager.putStringPreference("BOOK_SHELF_LAST_SYNC_DATE", sdf.format(jsonData.timestamp));
                databaseManager.putStringPreference("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(jsonData.syncInterval));
                if (listener != null) {
                    listener.onApplyResult(ApplyResult.RESULT_OK);
                }
            }
        };

        boolean changed = false;
        BookshelfDB db = BookshelfDB.getInstance();
        // Both dates are compared as formatted strings, so two timestamps that differ only below
        // the format's precision count as the same sync date.
        String sJsonDate = sdf.format(jsonData.timestamp);
        String sLastSyncDate = databaseManager.getStringPreference("BOOK_SHELF_LAST_SYNC_DATE");

        // The shelves are rebuilt when the server sends no shelves, when no sync date is stored,
        // or when the server date differs from the stored one. Otherwise the method falls through
        // to registering purchased books only.
        if (jsonData.shelves.isEmpty() || (sLastSyncDate == null) || !sLastSyncDate.equals(sJsonDate)) {
            if (!jsonData.shelves.isEmpty()) {
                BookShelfJsonData bfData = collectBookshelfData();
                // The comparison is positional and uses BookshelfInfo.equals, so order matters.
                // For example, local [main, A] against server [main, B] is flagged as changed at
                // index 1, and two shelves against three is flagged by the size check.
                if ((bfData == null) || bfData.shelves.isEmpty() || (bfData.shelves.size() != jsonData.shelves.size())) {
                    // 端末で棚情報を得られない、もしくは本棚数が異なる場合は変更があったとみなす
                    changed = true;
                } else {
                    List<BookshelfInfo> currentBookshelves = bfData.shelves;
                    List<BookshelfInfo> receivedBookshelves = jsonData.shelves;
                    int receiveSize = receivedBookshelves.size();
                    for (int i = 0; i < receiveSize; i++) {
                        if (!currentBookshelves.get(i).equals(receivedBookshelves.get(i))) {
                            changed = true;
                            break;
                        }
                    }
                }
                // With no difference, nothing is rewritten. The change flag is cleared and the
                // server's date and interval are stored directly, so the next pull with the same
                // timestamp takes the cheap path at the end of the method.
                if (!changed) {
                    // 変更がなければ同期日時と同期間隔のみ更新する
                    databaseManager.clearBookshelfInfoChanged();
                    databaseManager.putStringPreference("BOOK_SHELF_LAST_SYNC_DATE", sdf.format(jsonData.timestamp));
                    databaseManager.putStringPreference("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(jsonData.syncInterval));
                    ShelfUtils.addPurchasedToBookshelves(databaseManager, defaultListener);
                    return;
                }
                // The new shelf list is built from the server's data, and these objects replace
                // the local main and user shelves when saved.
                ArrayList<Bookshelf> shelves2 = new ArrayList<Bookshelf>();
                for (BookshelfInfo s : jsonData.shelves) {

                    Bookshelf.ShelfType shelfType = convertShelfType(s.type);
                    final Bookshelf shelf;

                    // The first server shelf is treated as the main shelf. It takes the device's
                    // main-shelf title, category and id, and its contents are not stored here but
                    // added after saving through addToBookshelvesAsync.
                    if (jsonData.shelves.get(0) == s) {
                        // 先頭の棚は端末のメイン棚のタイトル・カテゴリ・IDを引き継ぐ
                        shelf = new Bookshelf(s.id, s.name, s.description, s.sortMode, shelfType, db);
                        BookshelfDB.getInstance();
                        Bookshelf mainShelf = BookshelfDB.getMainShelf();
                        shelf.title = mainShelf.title;
                        shelf.category = mainShelf.category;
                        // The id is rebuilt from its string form, so the new shelf holds its own
                        // UUID object with the same value.
                        shelf.id = UUID.fromString(mainShelf.id.toString());
                        shelves2.add(shelf);
                    } else {
                        shelf = new Bookshelf(s.id, s.name, s.description, s.sortMode, shelfType, db);
                        // Other shelves receive a copy of the server's book id list, so later
                        // changes to s.contents do not reach the shelf.
                        shelf.storeBookIds(new ArrayList<String>(s.contents));
                        shelves2.add(shelf);
                    }
                }
                // Local series shelves are appended after the server shelves, because the server
                // data never contains them and they would otherwise be dropped by saveShelves.
                ArrayList<Bookshelf> shelves = db.getShelves();

                for (Bookshelf s : shelves) {
                    if ((s.shelfType == Bookshelf.ShelfType.SERIES_SHELF) || (s.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF)) {
                        shelves2.add(s);
                    }
                }
                boolean bsave = db.saveShelves(shelves2);
                // On a save failure, RESULT_NG is reported and the stored sync date is left as it
                // was, so the next pull with the same server timestamp takes the rebuild branch
                // again.
                if (!bsave) {
                    if (listener != null) {
                        listener.onApplyResult(ApplyResult.RESULT_NG);
                    }
                } else {
                    // The first server shelf's contents are added asynchronously. Only after that
                    // are the change flag cleared and purchased books added, and the internal
                    // listener then stores the new sync date.
                    List<String> bookids = jsonData.shelves.get(0).contents;
                    ShelfUtils.addToBookshelvesAsync(bookids, databaseManager, new ShelfUtils.AddToBookshelvesResultListener() {

                        @Override
                        public void onResult(ShelfUtils.Result result) {
                            databaseManager.clearBookshelfInfoChanged();
                            ShelfUtils.addPurchasedToBookshelves(databaseManager, internalListener);
                        }
                    });
                }
                return;
            }

            // サーバの棚情報が空の場合は、メイン棚とシリーズ棚のみを残す
            ArrayList<Bookshelf> shelves = new ArrayList<Bookshelf>();
            shelves.add(BookshelfDB.getMainShelf());
            ArrayList<Bookshelf> allShelves = BookshelfDB.getShelves();

            for (Bookshelf s : allShelves) {
                if ((s.shelfType == Bookshelf.ShelfType.SERIES_SHELF) || (s.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF)) {
                    shelves.add(s);
                }
            }

            databaseManager.clearBookshelfInfoChanged();
            db.saveShelves(shelves);
            BookshelfDB.deleteShelves(shelves);
            ShelfUtils.addPurchasedToBookshelves(databaseManager, internalListener);
            return;
        }

        // 前回同期日時と同じ場合は、購入済みの本を本棚に登録するのみとする
        ShelfUtils.addPurchasedToBookshelves(databaseManager, defaultListener);
    }

    // 本棚情報の種類（BookshelfInfo.ShelfType）を Bookshelf.ShelfType へ変換します。
    private static Bookshelf.ShelfType convertShelfType(final BookshelfInfo.ShelfType type) {
        Bookshelf.ShelfType result;

        // MAIN maps to ALL_SHELF, MY maps to MY_SHELF, and any other value becomes NONE, so this
        // direction never throws for a non-null type; a null type throws from the enum switch.
        switch (type) {
        case MAIN:
            result = Bookshelf.ShelfType.ALL_SHELF;
            break;
        case MY:
            result = Bookshelf.ShelfType.MY_SHELF;
            break;
        default:
            result = Bookshelf.ShelfType.NONE;
            break;
        }
        return result;
    }

    // 本棚の種類（Bookshelf.ShelfType）を BookshelfInfo.ShelfType へ変換します。
    private static BookshelfInfo.ShelfType convertShelfTypeBookshelfToBookshelfInfo(final Bookshelf.ShelfType type) {
        BookshelfInfo.ShelfType result;

        // Only ALL_SHELF and MY_SHELF are accepted, and series or other types throw, which is why
        // collectBookshelfData filters shelves before calling this.
        switch (type) {
        case ALL_SHELF:
            result = BookshelfInfo.ShelfType.MAIN;
            break;
        case MY_SHELF:
            result = BookshelfInfo.ShelfType.MY;
            break;
        default:
            throw new IllegalArgumentException("BookShelfSync: convertShelfTypeBookshelfToBookshelfInfo shelfType is invalid");
        }
        return result;
    }

    // 同期間隔を返します。未設定の場合は 600 を返します。
    public final int getSyncInterval() {
        int x = 600;
        // The stored value is parsed with Integer.valueOf, which throws NumberFormatException for
        // a non-numeric string, since nothing here catches it.
        String inter = databaseManager.getStringPreference("BOOK_SHELF_SYNC_INTERVAL");
        if (inter != null) {
            x = Integer.valueOf(inter);
        }
        return x;
    }
    
    // 棚DBのデータをJSON化された文字列を返します。
    // 変換に失敗した場合はnullを返します。
    public final String serializeBookshelves() {
        String json;
        try {
            // Only an IOException from serialization is turned into null here; a null from
            // collectBookshelfData is passed straight on to serializeShelfJson.
            BookShelfJsonData jsonData = collectBookshelfData();
            BookshelfDB.getInstance();
            json = BookShelfJsonTools.serializeShelfJson(jsonData);
            return json;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    // Test

    static boolean verifyJsonData(final String json) {
        // The result depends only on whether parseShelfJson throws one of the four caught
        // exceptions.
        BookShelfJsonData jsonData = null;
        try {
            BookshelfDB.getInstance();
            Bookshelf myShelfWithoutConcatenatedBook = BookshelfDB.getMainShelf();
            ArrayList<String> bookIds = myShelfWithoutConcatenatedBook.getPurchasedBookIds();
            BookshelfDB.getInstance();
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android, so
            // the bytes match what the server response parser receives.
            jsonData = BookShelfJsonTools.parseShelfJson(json.getBytes());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (JsonIOException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Pushes the given JSON string as-is, then on a new thread pulls, re-applies data collected
     * from the local database and signals onTestComplete. The push and pull results are passed
     * along but are not checked before the next step runs.
     */
    public class FunctionTest implements Runnable
    {
        final BookShelfSync sync;
        final String s;
        final BookShelfSync.SyncFunctionTestListener listener;
    
        public FunctionTest(final String s, final BookShelfSync.SyncFunctionTestListener listener) {
            this.sync = BookShelfSync.this;
            this.s = s;
            this.listener = listener;
        }
    
        @Override
        public void run() {
            // Whatever the push outcome, this starts a separate thread for the pull step, so the
            // pull does not run on the thread that delivered the push result.
            final BookShelfSync.ConnectPushResultListener push = new BookShelfSync.ConnectPushResultListener() {
                @Override
                public void onPushResult(final boolean b, final MGResponse mgResponse) {
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final BookShelfSync.ConnectPullResultListener pull = new BookShelfSync.ConnectPullResultListener() {
                                @Override
                                public void onPullResult(final boolean b, final MGResponse mgResponse) {
                                    BookShelfSync.verifyJsonData(s);
                                    final BookShelfSync.DoTestApplyBookshelfDBResultListener doTest = new BookShelfSync.DoTestApplyBookshelfDBResultListener() {
                                        @Override
                                        public void onDbApplied() {
                                            listener.onTestComplete();
                                        }
                                    };
                                    // The data applied is gathered from the local database again,
                                    // not taken from the pulled response body, so this step
                                    // rewrites the shelves from their own current state.
                                    sync.applyJsonData(sync.collectBookshelfData(), new BookShelfSync.ApplyShelfJsonDataResultListener() {
                                        @Override
                                        public void onApplyResult(final BookShelfSync.ApplyResult applyResult) {
                                            if (doTest != null) {
                                                BookShelfSync.ApplyResult result = BookShelfSync.ApplyResult.RESULT_NG;
                                                doTest.onDbApplied();
                                            }
                                        }
                                    });
                                }
                            };
                            // If requestPull throws here, the exception is only printed and
                            // onTestComplete is never called.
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
            // The test push always passes false as the first-push flag, whatever the local sync
            // date is.
            this.sync.connectPush(this.s, false, new BookShelfSync.ConnectPushResultListener() {
                @Override
                public void onPushResult(final boolean b, final MGResponse mgResponse) {
                    MGConnectionManager.errorStringToCode(mgResponse.errorCode);
                    push.onPushResult(b, mgResponse);
                }
            });
        }
    }
    
    // Callback Interface

    public static interface SyncFunctionTestListener {
        /**
         * Called once the apply step of FunctionTest has finished, on whichever thread delivered
         * the apply result.
         */
        void onTestComplete();
    }

    /**
     * applyJsonData checks for a null listener of this type before calling it, and each call path
     * delivers one result.
     */
    interface ApplyShelfJsonDataResultListener {
        void onApplyResult(ApplyResult result);
    }

    // アップロード結果の通知用リスナー
    interface ConnectPushResultListener {
        /**
         * result is true for error codes 0 and 3; on failure the response carries the server's or
         * a substituted error code and status.
         */
        void onPushResult(boolean result, MGResponse response);
    }
    
    // 取得結果の通知用リスナー
    interface ConnectPullResultListener {
        void onPullResult(boolean result, MGResponse response);    // true:送受信完了 false:送受信失敗
    }
    
    // 本棚DBへの適用完了を通知するリスナー
    interface DoTestApplyBookshelfDBResultListener {
        /**
         * Signalled by FunctionTest after applyJsonData reports a result, whichever of the three
         * results it was.
         */
        void onDbApplied();
    }
}
