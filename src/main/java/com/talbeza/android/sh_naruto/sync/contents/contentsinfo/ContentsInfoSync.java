/*
 * Synchronizes per-content shelf entries, resume positions, bookmarks and bookmark counters
 * between the local database and a server. sync serializes database state to JSON and pushes it,
 * then pullRemote fetches changes since the stored last-sync date and hands them to applyData,
 * whose converters turn each server entry into database records according to its format type.
 * initialize must run first, because every path reads the fields it sets. An auth error (code -5)
 * re-authenticates and retries on a new thread, counting attempts in the shared retryCount, so
 * results can arrive on a thread other than the caller's.
 */
package com.talbeza.android.sh_naruto.sync.contents.contentsinfo;

import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.util.DateUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 継続作品情報の送受信を担うクラスです。
 */
public class ContentsInfoSync implements SyncTargetContents.SyncTargetContentsChild {

    /**
     * Reports a pull: networkSuccess is false for transport or server errors and also when a
     * code-0 body fails to parse; jsonData is null whenever there is nothing to apply, as for code
     * 3.
     */
    interface ConnectPullResultListener {
        void onPullResult (boolean networkSuccess, MGConnectionManager.MGResponse res, ContentsInfoJsonTools.ContentsInfoJsonData jsonData);
    }

    /**
     * Reports a push: codes 0 and 3 both arrive as networkSuccess true; every other code,
     * including an exhausted auth retry, arrives as false.
     */
    public interface ConnectPushResultListener {
        void onPushResult (boolean networkSuccess, MGConnectionManager.MGResponse res);
    }

    /**
     * Checked by isCancelled between pull steps; a null value means the sync is never treated as
     * cancelled.
     */
    public volatile MGTaskManager.Cancellable cancellable;

    public volatile MGDatabaseManager databaseManager;
    private volatile MGPurchaseContentsManager purchaseManager;

    private volatile String deviceId;
    private volatile String accountId;
    private volatile String appVersion;

    private final ContentsInfoSyncConnect connect = new ContentsInfoSyncConnect();

    /**
     * Re-authentication attempt counter shared by connectPush and connectPull, incremented on the
     * retry threads and reset to 0 when the retry limit is hit or a sync result is delivered. It
     * is package-private so the listener wrapper class in this package can clear it.
     */
    volatile int retryCount = 0;

    public ContentsInfoSync() {}

    /**
     * Must run before sync, pullRemote or connectPush. deviceId must be non-null because the request builders
     * call length() on it. An empty deviceId makes every request fail with code "100" without
     * reaching the server. accountManager is needed to re-authenticate on code -5.
     */
    @Override
    public final void initialize(MGPurchaseContentsManager purchaseManager, MGDatabaseManager databaseManager,
                             MGAccountManager accountManager, String deviceId, String accountId,
                             String appVersion) {
        this.databaseManager = databaseManager;
        this.purchaseManager = purchaseManager;
        this.accountManager = accountManager;
        this.deviceId = deviceId;
        this.accountId = accountId;
        this.appVersion = appVersion;
    }

    /**
     * Set by initialize; used only by the code -5 branches to enqueue re-authentication.
     */
    private volatile MGAccountManager accountManager;

    /**
     * Pushes the local data; a successful push is followed by pullRemote with the same listener.
     * A failed push is reported as a network error, and no pull runs. The listener wrapper clears
     * retryCount before forwarding each result, so the next sync starts with a full set of
     * re-authentication retries instead of inheriting earlier failures.
     */
    @Override
    public final void sync(final SyncTargetContents.SyncListener listener) {
        final SyncTargetContents.SyncListener resetListener = new SyncTargetContents.SyncListener() {
            @Override
            public final void onSyncComplete(SyncTargetContents.SyncListener.Result result, MGConnectionManager.MGResponse mgresponse) {
                retryCount = 0;
                listener.onSyncComplete(result, mgresponse);
            }
        };
        // No stored date means nothing was synced yet, so this push is the first one.
        boolean firstSync = databaseManager.getStringPreference("CONTENTS_INFO_LAST_SYNC_DATE") == null;
        // The push runs on the calling thread; the listener below may instead be invoked later
        // from a retry thread if the server asks for re-authentication.
        connectPush(ContentsInfoJsonTools.toJsonString(buildJsonData()), firstSync, new ConnectPushResultListener() {
            @Override
            public final void onPushResult(boolean flag, MGConnectionManager.MGResponse mgresponse) {
                if (flag) {
                    // The pull reuses resetListener, so its outcome, not the push's, is what the
                    // caller receives.
                    pullRemote(resetListener);
                    return;
                } else {
                    resetListener.onSyncComplete(SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, mgresponse);
                    return;
                }
            }
        });
    }

    // 通信→DBの順番で更新する
    @Override
    public final void pullRemote(final SyncTargetContents.SyncListener listener) {
        // Only exceptions from the first pull attempt on this thread reach the catches below;
        // retries after re-authentication turn their own exceptions into failure results.
        try {
            final ContentsInfoSync sync = this;
            connectPull(new ConnectPullResultListener() {
                @Override
                public void onPullResult(boolean networkSuccess, MGConnectionManager.MGResponse res, ContentsInfoJsonTools.ContentsInfoJsonData jsonData) {
                    if (!networkSuccess) {
                        listener.onSyncComplete(SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, res);
                        return;
                    }
                    // Code 3 is checked before jsonData because connectPull delivers it with
                    // networkSuccess true but no data.
                    int errorCode = MGConnectionManager.errorStringToCode(res.errorCode);
                    // 3: 更新なし
                    if (errorCode == 3) {
                        listener.onSyncComplete(SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE, res);
                        return;
                    }

                    // A success without parsed data is reported as a plain failure rather than
                    // passed to applyData.
                    if (jsonData == null) {
                        listener.onSyncComplete(SyncTargetContents.SyncListener.Result.RESULT_NG, res);
                        return;
                    }

                    // applyData writes to the database on whichever thread delivered this result,
                    // which after a re-authentication retry is a background thread.
                    boolean applyData = sync.applyData(jsonData);

                    // A cancellation seen now takes precedence over applyData's return value, even
                    // if some saves already ran.
                    if (sync.isCancelled()) {
                        listener.onSyncComplete(SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE, res);
                        return;
                    }

                    // true means at least one save reported a change; false without cancellation
                    // means the server data matched the database. Unlike the other results, this
                    // one carries a null response.
                    listener.onSyncComplete(applyData ?
                                SyncTargetContents.SyncListener.Result.RESULT_OK :
                                (sync.isCancelled() ? SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE : SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE),
                            null);
                }
            });
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            listener.onSyncComplete(SyncTargetContents.SyncListener.Result.RESULT_NG, null);
        } catch (JsonIOException e) {
            e.printStackTrace();
            listener.onSyncComplete(SyncTargetContents.SyncListener.Result.RESULT_NG, null);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onSyncComplete(SyncTargetContents.SyncListener.Result.RESULT_NG, null);
        } catch (ParseException e) {
            e.printStackTrace();
            listener.onSyncComplete(SyncTargetContents.SyncListener.Result.RESULT_NG, null);
        }
    }

    private boolean isCancelled() {
        if (cancellable == null) {
            return false;
        }

        return cancellable.checkCancelled();
    }

    /**
     * Saves four converted views of jsonData.contents in a fixed order and returns true when any
     * save reports a change. contents must be non-null, since each converter iterates it directly.
     * Cancellation is checked only before the first two saves; once the second check passes, the
     * remaining saves and the date update run to completion.
     */
    public final boolean applyData(ContentsInfoJsonTools.ContentsInfoJsonData jsonData) {
        if (jsonData == null) return false;

        List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo> contents = jsonData.contents;

        if (isCancelled()) return false;

        boolean changed = false;
        changed = databaseManager.saveShelfContents(
                toShelfContentsInfo(contents));

        if (isCancelled()) return false;

        // The save call stays on the left of || so it runs even when changed is already true;
        // writing changed || save(...) would skip every later save after the first change.
        changed = databaseManager.saveResumePageDataListIfChanged(
                toResumePageList(contents)) || changed;

        changed = databaseManager.saveBookmarkList(
                toBookmarkListItems(contents)) || changed;

        changed = databaseManager.saveBookmarkNumbers(
                toLabelPairs(contents)) || changed;

        // The server's timestamp, not the local clock, becomes the next LAST_SYNC that connectPull
        // sends, and its presence makes sync stop flagging pushes as first_sync. It is stored even
        // when nothing changed.
        databaseManager.putStringPreference("CONTENTS_INFO_LAST_SYNC_DATE",
                DateUtils.getIsoDateFormat().format(jsonData.timestamp));

        return changed;
    }

    /**
     * Builds one resume entry per content whose position parses for its format type; contents with
     * a null position, an unhandled type or a malformed value are left out. type must be non-null,
     * because a switch on a null enum throws NullPointerException.
     */
    private static List<Pair<String, MGDatabaseManager.ResumePageData>> toResumePageList (
            List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo> list) {
        List<Pair<String, MGDatabaseManager.ResumePageData>> rst = new ArrayList<Pair<String, MGDatabaseManager.ResumePageData>>();

        for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contents : list) {
            if (contents.position == null) continue;
            String s;
            int spinePositionBox = -1;
            int pageBox = -1;
            int pagePositionInSpineBox = -1;
            String pagePositionInSpineString = null;

            // Fields a format does not use keep -1, or null for the string form.
            switch (contents.type) {
                // Page-based formats store a single page number; for example, "37" gives pageBox
                // 37.
                case PDF:
                case MAGAZINE: {
                    try {
                        pageBox = Integer.valueOf(contents.position);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        continue;
                    }
                    break;
                }
                // Novel positions are three comma-separated integers: "12,3,450" gives pageBox 12,
                // spinePositionBox 3 and pagePositionInSpineBox 450, while "12,3" splits into two
                // parts and is skipped.
                case NOVEL: {
                    s = contents.position;
                    String[] split = s.split(",");
                    if (split.length != 3) {
                        continue;
                    }
                    try {
                        pageBox = Integer.valueOf(split[0]);
                        spinePositionBox = Integer.valueOf(split[1]);
                        pagePositionInSpineBox = Integer.valueOf(split[2]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        continue;
                    }
                    break;
                }
                // These formats keep the position string unparsed in pagePositionInSpineString.
                case EPUB:
                case XMDF: {
                    pagePositionInSpineString = contents.position;
                    break;
                }
                default:
                    continue;
            }

            rst.add(new Pair<String, MGDatabaseManager.ResumePageData>(contents.contentsId,
                    new MGDatabaseManager.ResumePageData(
                            -1, // newest resume always use resumeIndex = -1
                            pageBox,
                            spinePositionBox,
                            pagePositionInSpineBox,
                            pagePositionInSpineString))
            );
        }

        return rst;
    }

    /**
     * Pairs every content with its bookmarkSuffixMax without filtering, so the result is as long
     * as the input.
     */
    private static List<Pair<String, Integer>> toLabelPairs (
            List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo> list) {
        List<Pair<String, Integer>> rst = new ArrayList<Pair<String, Integer>>(list.size());
        for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contents : list) {
            rst.add(new Pair<String, Integer>(contents.contentsId, contents.bookmarkSuffixMax));
        }
        return rst;
    }

    /**
     * Maps each content one-to-one. The last field is a fresh local Date created per item,
     * recording when this sync applied it rather than any server time.
     */
    private static List<MGDatabaseManager.ShelfContentsInfo> toShelfContentsInfo (
            List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo> list) {
        List<MGDatabaseManager.ShelfContentsInfo> rst = new ArrayList<MGDatabaseManager.ShelfContentsInfo>(list.size());
        for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contents : list) {
            rst.add(new MGDatabaseManager.ShelfContentsInfo(
                    contents.contentsId, contents.date, contents.finished,
                    contents.changed, new Date())); // store sync time;
        }

        return rst;
    }

    /**
     * Concatenates the bookmarks of all contents into one flat list, each converted against its
     * own content's type.
     */
    private static List<BookMarkListItem> toBookmarkListItems (
            List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo> list) {
        List<BookMarkListItem> rst = new ArrayList<BookMarkListItem>();
        for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contents : list) {
            rst.addAll(convertBookMarkListItem(
                    contents.contentsId,
                    contents.bookmarks,
                    contents.position,
                    contents.type)
            );
        }

        return rst;
    }

    /**
     * Parses each bookmark position with the same per-type rules as toResumePageList, except that
     * string-form formats default pagePositionInSpineString to an empty string instead of null.
     * Once position is non-null, bookmarkInfoList must be non-null too, since it is iterated
     * without a check.
     */
    private static List<BookMarkListItem> convertBookMarkListItem(String contentsId,
            List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo> bookmarkInfoList,
            String position, ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType type) {
        List<BookMarkListItem> rst = new ArrayList<BookMarkListItem>();
        if (position == null) {
            // 位置情報がない作品のブックマークはスキップする
            return rst;
        }
        for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo bookmark : bookmarkInfoList) {
            String s;
            int spinePositionBox = -1;
            int pageBox = -1;
            int pagePositionInSpineBox = -1;
            String pagePositionInSpineString = "";

            switch (type) {
                case MAGAZINE:
                case PDF: {
                    try {
                        pageBox = Integer.valueOf(bookmark.position);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        continue;
                    }
                    break;
                }
                case NOVEL: {
                    s = bookmark.position;
                    String[] split = s.split(",");
                    if (split.length != 3) {
                        continue;
                    }
                    try {
                        pageBox = Integer.valueOf(split[0]);
                        spinePositionBox = Integer.valueOf(split[1]);
                        pagePositionInSpineBox = Integer.valueOf(split[2]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        continue;
                    }
                    break;
                }
                case EPUB:
                case XMDF: {
                    pagePositionInSpineString = bookmark.position;
                    break;
                }
                default:
                    continue;
            }
            int labelValue;
            // A null label would throw here, so labels are expected to be present, though they may
            // be empty.
            if (bookmark.label.equals("")) {
                // ラベルが空の場合は label = -1として処理をする
                labelValue = -1;
            } else {
                try {
                    labelValue = Integer.valueOf(bookmark.label);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // 数値に変換できないラベルはスキップしておく。
                    Log.e("PUBLIS", "ContentsInfoSync:convertBookMarkListItem fail to parce label as integer.");
                    continue;
                }
            }
            // The bookmark date is stored as epoch milliseconds via getTime; a null date would
            // throw here.
            rst.add(new BookMarkListItem(
                    contentsId,
                    labelValue,
                    pageBox,
                    spinePositionBox,
                    pagePositionInSpineBox,
                    bookmark.name,
                    bookmark.date.getTime(),
                    pagePositionInSpineString));
        }

        return rst;
    }

    /**
     * Reads from databaseManager, so initialize must have run; sync serializes this result for the
     * push.
     */
    public final ContentsInfoJsonTools.ContentsInfoJsonData buildJsonData() {
        return new ContentsInfoJsonDataGererator(databaseManager).buildJsonData();
    }

    /**
     * Performs the push synchronously on the calling thread and reports through listener; for code
     * -5 the report comes later, from a new low-priority thread, after re-authentication.
     */
    public final void connectPush(final String jsonData, final boolean firstSync, final ConnectPushResultListener listener) {
        MGConnectionManager.MGResponse res = ContentsInfoSyncConnect.pushContentsInfo(this.deviceId, this.accountId, this.appVersion, jsonData, firstSync);
        // A null response becomes a local failure object, so the code below never dereferences
        // null; here the status is -15, whereas connectPull uses -1.
        if (res == null) {
            res = new MGConnectionManager.MGResponse();
            res.errorCode = "L08";
            res.statusCode = -15;
        }

        int errorCode = MGConnectionManager.errorStringToCode(res.errorCode);
        switch (errorCode) {
            case 0: {
                listener.onPushResult(true, res);
                return;
            }
            // Code 3 counts as a successful push, so sync goes on to pull.
            case 3: {
                listener.onPushResult(true, res);
                return;
            }
            // 認証エラー: 再認証してからリトライする
            case -5: {
                // Re-authentication, successful or not, retries until retryCount reaches 3, e.g.
                // attempts counted 1 and 2 retry, and the third reports the error.
                accountManager.enqueueAuth(null, null, new MGAccountManager.AccountManagerAuthListener() {
                    @Override
                    public void onAuthResult(final boolean success, int resultCode, final String errorCode) {
                        // The retry runs on a fresh minimum-priority thread rather than inside the
                        // auth callback, so the recursive connectPush and its network call happen
                        // outside that callback.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                retryCount++;
                                if (retryCount >= 3) {
                                    Log.e("PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() auth error");
                                    // On the final failure, the response carries the auth
                                    // callback's errorCode, not the server's, and statusCode is
                                    // -17 only when that code is "010", otherwise -5.
                                    int statusCode = "010".equals(errorCode) ? -17 : -5;
                                    MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
                                    res.errorCode = errorCode;
                                    res.statusCode = statusCode;

                                    // Resetting before notifying lets a later push or pull start
                                    // with a full budget.
                                    retryCount = 0;
                                    listener.onPushResult(false, res);
                                } else {
                                    connectPush(jsonData, firstSync, listener);
                                }
                            }
                        });
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.start();
                    }
                    @Override
                    public boolean onAuthError(int resultCode, String errorCode) {
                        return false;
                    }
                });
                // This is logged right after enqueuing; the push result is still pending at this
                // point.
                Log.e("PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() session timeout");
                return;
            }
            default: {
                Log.e("PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() error code=" + errorCode + " res=" + res.errorCode);
                listener.onPushResult(false, res);
            }
        }
    }

    /**
     * Performs the pull synchronously on the calling thread and reports through listener; for code
     * -5 the report arrives later from a retry thread.
     */
    private void connectPull (final ConnectPullResultListener listener)
    throws JsonSyntaxException, JsonIOException, IOException, ParseException {
        // PULLする
        String lastSyncStr = databaseManager.getStringPreference("CONTENTS_INFO_LAST_SYNC_DATE");

        // With no stored date, the request asks for everything since the Unix epoch, formatted in
        // the same ISO format that applyData stores.
        if (lastSyncStr == null) {
            Date date = new Date(0); // UNIX時間
            lastSyncStr = DateUtils.getIsoDateFormat().format(date);
        }
        MGConnectionManager.MGResponse res = ContentsInfoSyncConnect.pullContentsInfo(this.deviceId, this.accountId, this.appVersion, lastSyncStr);
        // A null response becomes a local failure, so the switch below can read errorCode without
        // a null check.
        if (res == null) {
            res = new MGConnectionManager.MGResponse();
            res.errorCode = "L08";
            res.statusCode = -1;
        }
        int errorCode = MGConnectionManager.errorStringToCode(res.errorCode);
        switch (errorCode) {
            case 0: {
                ContentsInfoJsonTools.ContentsInfoJsonData jsonData = ContentsInfoJsonTools.parseContentsInfo(res.body);
                // An unparsable code-0 body is reported as a network failure, so pullRemote
                // answers RESULT_NG_WITH_NETWORK rather than RESULT_NG.
                if (jsonData == null) {
                    Log.e("PUBLIS", "jsonData == null in connectPullContentsInfoData case MGV_HTTP_RESPONSECODE_OK");
                    listener.onPullResult(false, res, jsonData);
                    return;
                }
                listener.onPullResult(true, res, jsonData);
                return;
            }
            case 3: {
                listener.onPullResult(true, res, null);
                return;
            }
            // 認証エラー: 再認証してからリトライする
            case -5: {
                accountManager.enqueueAuth(null, null, new MGAccountManager.AccountManagerAuthListener() {
                    @Override
                    public void onAuthResult(final boolean success, final int resultCode, final String errorCode) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // retryCount is shared with connectPush, so re-authentications the
                                // push spent in the same sync leave fewer retries here; for
                                // example, after one push retry, the pull reports failure on its
                                // second -5.
                                retryCount++;
                                if (retryCount >= 3) {
                                    int statusCode = "010".equals(errorCode) ? -17 : -5;
                                    MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
                                    res.errorCode = errorCode;
                                    res.statusCode = statusCode;

                                    retryCount = 0;
                                    Log.e("PUBLIS", "ContentsInfoSync#connectPullContentsInfoData() auth error");
                                    listener.onPullResult(false, res, null);
                                } else {
                                    // Exceptions from this retry cannot reach pullRemote's catch
                                    // blocks on the original thread, so each one is turned into an
                                    // L08 failure result here.
                                    try {
                                        connectPull(listener);
                                    } catch (JsonSyntaxException e) {
                                        MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
                                        res.errorCode = "L08";
                                        res.statusCode = -1;
                                        listener.onPullResult(false, res, null);
                                        e.printStackTrace();
                                    } catch (JsonIOException e) {
                                        MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
                                        res.errorCode = "L08";
                                        res.statusCode = -1;
                                        listener.onPullResult(false, res, null);
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
                                        res.errorCode = "L08";
                                        res.statusCode = -1;
                                        listener.onPullResult(false, res, null);
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
                                        res.errorCode = "L08";
                                        res.statusCode = -1;
                                        listener.onPullResult(false, res, null);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.start();
                    }
                    @Override
                    public boolean onAuthError(int resultCode, String errorCode) {
                        return false;
                    }
                });
                Log.e("PUBLIS", "ContentsInfoSync#connectPullContentsInfoData() session timeout");
                return;
            }
            default: {
                Log.e("PUBLIS", "ContentsInfoSync#connectPullContentsInfoData code=" + errorCode + " res=" + res.errorCode);
                listener.onPullResult(false, res, null);
                return;
            }
        }
    }

    /**
     * Static helper that parses a stream with the same parser connectPull applies to response
     * bodies.
     */
    public static ContentsInfoJsonTools.ContentsInfoJsonData parseJsonData (InputStream in) {
        return ContentsInfoJsonTools.parseContentsInfo(in);
    }
}
