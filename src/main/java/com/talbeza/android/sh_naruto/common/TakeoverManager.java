/*
 * Issues, keeps and uses up takeover codes. It keeps a newline-separated list of takeover records
 * in a text file on the user's Google Drive, and the last issued record in the local preference
 * store. GetTakeoverCodeFromServerTask asks the server for a code, puts it at the head of the
 * Drive list, saves the list, and then stores the record locally; if Drive needs user consent it
 * opens an auth screen, and saveTakeoverCodeToDrive later repeats the save.
 * PostTakeoverToServerTask sends a code to the server and removes it from the Drive list. Callers
 * set the public fields (account, user, database, listeners) before use; the Drive helpers share
 * one lock and the driveService built by initDriveService.
 */
package com.talbeza.android.sh_naruto.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.takeover.TakeoverConnectTools;
import com.talbeza.android.sh_naruto.takeover.TakeoverDriveAuthActivity;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverCodeData;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverInfoData;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverPostStoreServerResult;
import com.talbeza.android.sh_naruto.util.PermissionUtils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * 引継ぎに纏わる機能を提供する。
 */
public class TakeoverManager extends Observable {

    // 端末に保存する引継ぎ情報の DB キー
    private static final String DB_KEY_TAKEOVER = "DB_KEY_TAKEOVER";
    // Google Drive への引継ぎデータ保存をユーザーが拒否したかどうかの DB キー
    private static final String DB_KEY_REFUSED_SAVE_DRIVE = "DB_KEY_REFUSED_SAVE_DRIVE";

    /**
     * Receives the one result of issuing or re-saving a code; takeoverInfoData is non-null for
     * SUCCESS and null for every other result.
     */
    public interface GetTakeoverCodeListener {
        void onCodeResult(GetTakeoverCodeResult result, TakeoverInfoData takeoverInfoData);
    }

    /**
     * The issuing task yields NETWORK_OFFLINE, NETWORK_ERROR and FAIL_TO_SAVE_DRIVE, while the
     * early checks in saveTakeoverCodeToDrive yield GENERIC_ERROR and REFUSED_SAVE_DRIVE.
     */
    public enum GetTakeoverCodeResult {
        SUCCESS,
        ALREADY_RECEIVED,
        NOW_RUNNING,
        NETWORK_OFFLINE,
        NETWORK_ERROR,
        NOT_HAS_SELF_PERMISSION,
        FAIL_TO_GET_ACCOUNT,
        FAIL_TO_SAVE_DRIVE,
        FAIL_TO_LOAD_DRIVE,
        REFUSED_SAVE_DRIVE,
        GENERIC_ERROR,
    }

    public interface PostTakeoverCodeListener {
        void onPostResult(PostTakeoverCodeResult result, TakeoverPostStoreServerResult postResult);
    }

    /**
     * postToServer maps the server result code to these values: 0 gives SUCCESS or
     * FAIL_TO_SAVE_DRIVE depending on the Drive cleanup, -39 NOT_EXIST_TAKEOVER_CODE, -40
     * ACCESS_BLOCKED_TEMPORARILY, -41 TAKEOVER_SORCE_SIGN_IN, -42 OVER_TAKEOVER_MONTHLY_LIMIT, and
     * any other code NETWORK_ERROR.
     */
    public enum PostTakeoverCodeResult {
        SUCCESS,
        NETWORK_OFFLINE,
        NETWORK_ERROR,
        NOT_EXIST_TAKEOVER_CODE,
        ACCESS_BLOCKED_TEMPORARILY,
        TAKEOVER_SORCE_SIGN_IN,
        OVER_TAKEOVER_MONTHLY_LIMIT,
        FAIL_TO_SAVE_DRIVE,
        GENERIC_ERROR,
    }

    public interface GetTakeoverListListener {
        void onListResult(LoadTakeoverInfoResult result, List<TakeoverInfoData> takeoverInfoList);
    }

    public enum LoadTakeoverInfoResult {
        SUCCESS,
        // ファイルが存在しないなどで読み込みに失敗
        FAIL_TO_LOAD_DRIVE,
        NOW_RUNNING,
        NOT_HAS_SELF_PERMISSION,
        FAIL_TO_GET_ACCOUNT,
        NETWORK_OFFLINE,
        GENERIC_ERROR,
    }

    private Context context;
    public MainActivity mainActivity; // Drive 認証画面の起動元
    public final List<Activity> activities = new ArrayList<Activity>(); // mainActivity が無い場合の起動元候補
    public MGDatabaseManager databaseManager; // 引継ぎ情報の保存先
    /**
     * Google account used for Drive; while it is null, initDriveService returns false and leaves
     * the old client in place.
     */
    public String accountName;
    /**
     * Rebuilt on every successful initDriveService call, together with driveService.
     */
    private GoogleAccountCredential credential;
    /**
     * Sent to the server both when issuing a code and when posting one, and stored in each new
     * record.
     */
    public String userId;
    public String userName;
    /**
     * Non-null while a list fetch is running; it is the busy flag behind NOW_RUNNING and is
     * cleared once the result is delivered.
     */
    private GetTakeoverListListener listListener;
    /**
     * Cleared after each result is delivered, except when the Drive auth screen is opened; it
     * stays set then, so a later saveTakeoverCodeToDrive call still reports to it.
     */
    public GetTakeoverCodeListener codeListener;
    /**
     * Null until initDriveService succeeds; while it is null the Drive helpers return null or
     * false instead of calling Drive.
     */
    private Drive driveService;
    /**
     * Set only when saveTakeoverInfoListToDrive has to create the folder.
     */
    private File driveFolder;

    /**
     * The finished task sets this back to null in onPostExecute.
     */
    public GetTakeoverCodeFromServerTask getCodeTask;

    public TakeoverManager(Context context) {
        this.context = context;
    }


    /**
     * Builds a fresh OAuth2 credential and Drive client on each call. It is synchronized with the
     * Drive helpers, so it waits for a running read or write to finish before replacing
     * driveService. The root URL comes from the sh_naruto.drive_root_url system property, and
     * Drive's default is used when that property is unset.
     */
    public final synchronized boolean initDriveService() {
        if (accountName == null){
            return false;
        }
        credential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
        credential.setSelectedAccountName(accountName);
        Drive.Builder builder = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
        builder.setApplicationName(context.getPackageName());
        builder.setRootUrl(System.getProperty("sh_naruto.drive_root_url", Drive.DEFAULT_ROOT_URL));
        driveService = builder.build();
        return true;
    }

    /**
     * Google Account の利用許可を確認する
     */
    public final boolean hasAccountPermission(){
        // Checks the GET_ACCOUNTS runtime permission, which the Drive flows need before they
        // choose an account.
        return PermissionUtils.hasPermission(context, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     *
     * @param listener 結果が非同期で送られてくるイベントリスナー
     */
    public void fetchTakeoverList(GetTakeoverListListener listener) {

        // The checks run in this order, and the first one that fails reports on the caller's
        // thread with no background work started. For example, a device that is offline and lacks
        // the permission gets NOT_HAS_SELF_PERMISSION.
        if(!hasAccountPermission()){
            listener.onListResult(LoadTakeoverInfoResult.NOT_HAS_SELF_PERMISSION,null);
            return;
        }
        if(!initDriveService()){
            listener.onListResult(LoadTakeoverInfoResult.FAIL_TO_GET_ACCOUNT,null);
            return;
        }
        if (listListener != null) {
            listener.onListResult(LoadTakeoverInfoResult.NOW_RUNNING, null);
            return;
        }
        if (MGConnectionManager.isOffline()){
            listener.onListResult(LoadTakeoverInfoResult.NETWORK_OFFLINE,null);
            return;
        }

        // Set before the task starts so that a second call made while this one runs gets
        // NOW_RUNNING.
        listListener = listener;
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return fetchListInBackground();
            }
            @Override
            protected void onPostExecute(Object result) {
                // Null means the client was missing or a Drive call threw; an empty list still
                // counts as SUCCESS.
                List<TakeoverInfoData> takeoverInfoList = (List<TakeoverInfoData>) result;
                if (listListener == null) {
                    Log.e("PUBLIS", "TakeoverManager::getTakeoverInfoOnGoogleDrive#onPostExecute mGetTakeoverCodeListener is null");
                } else {
                    if (takeoverInfoList == null) {
                        listListener.onListResult(LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, null);
                    } else {
                        listListener.onListResult(LoadTakeoverInfoResult.SUCCESS, takeoverInfoList);
                    }
                    listListener = null;
                }
            }

            private List<TakeoverInfoData> fetchListInBackground() {
                List<TakeoverInfoData> takeoverInfoList = null;
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                // Auth and I/O exceptions are only logged, which leaves the list null and ends in
                // FAIL_TO_LOAD_DRIVE.
                try {
                    // Drive上のファイルリスト
                    takeoverInfoList = listTakeoverInfoOnDrive();
                } catch (UserRecoverableAuthIOException e) {
                    e.printStackTrace();
                } catch (GoogleAuthIOException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return takeoverInfoList;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Runs the whole issuing flow against the enclosing manager's state, so userId, userName,
     * accountName, databaseManager and codeListener must be set before execute.
     */
    public class GetTakeoverCodeFromServerTask extends AsyncTask {

        /**
         * Set only when Drive reports a user-recoverable auth failure; it makes onPostExecute open
         * the consent screen instead of reporting.
         */
        private Intent authIntent = null;
        /**
         * The record built for the new code; it is reported on SUCCESS and its code is handed to
         * the auth screen.
         */
        private TakeoverInfoData takeoverInfo = null;

        private GetTakeoverCodeFromServerTask() {}

        // 外部から生成するためのコンストラクタ
        public GetTakeoverCodeFromServerTask(byte unused) {
            // Public entry for outside callers; the byte argument is ignored and construction goes
            // through the private constructor.
            this();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTakeoverCode();
        }

        /**
         * Runs on the UI thread; the manager's task reference is cleared before any result is
         * delivered.
         */
        @Override
        protected void onPostExecute(Object result) {
            GetTakeoverCodeResult takeoverCodeResult = (GetTakeoverCodeResult) result;
            getCodeTask = null;
            if (codeListener == null) {
                Log.e("PUBLIS", "TakeoverManager::GetTakeoverCodeFromServerTask#onPostExecute mGetTakeoverCodeListener is null");
            } else {
                // FAIL_TO_SAVE_DRIVE と UserRecoverableAuthIOException の authIntent が
                // 含まれている場合は GoogleDrive 権限の確認が必要なため、Activity を起動する
                if (takeoverCodeResult == GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE && authIntent != null) {
                    // The launching activity is mainActivity when it is set, and otherwise the
                    // first entry in activities that is not finishing.
                    Activity activity = null;
                    if (mainActivity != null) {
                        activity = mainActivity;
                    } else {
                        for (Activity ac : activities) {
                            if (!ac.isFinishing()) {
                                activity = ac;
                                break;
                            }
                        }
                    }
                    if (activity != null) {
                        Intent intent = new Intent(activity, TakeoverDriveAuthActivity.class);
                        intent.putExtra("KEY_DRIVE_AUTH_INTENT", authIntent);
                        // Carries the issued code, so the save can be repeated for the same code
                        // after consent without asking the server again.
                        intent.putExtra("KEY_TAKEOVER_CODE", takeoverInfo.takeoverCode);
                        activity.startActivity(intent);
                    } else {
                        // With no activity able to open the consent screen, FAIL_TO_SAVE_DRIVE is
                        // reported directly and the listener is released.
                        codeListener.onCodeResult(takeoverCodeResult, null);
                        codeListener = null;
                    }
                } else {
                    TakeoverInfoData takeoverInfoParam = null;
                    if (takeoverCodeResult == GetTakeoverCodeResult.SUCCESS) {
                        takeoverInfoParam = takeoverInfo;
                    }
                    codeListener.onCodeResult(takeoverCodeResult, takeoverInfoParam);
                    codeListener = null;
                }
            }
        }

        /**
         * 引継ぎコードの発行を行う。
         * 発行された引継ぎ情報は Drive と端末に保存する。
         * @return 引継ぎコード発行結果
         */
        private GetTakeoverCodeResult fetchTakeoverCode() {
            // Starts from SUCCESS and downgrades it along the way: offline gives NETWORK_OFFLINE;
            // a server error code, an unparsable body or a missing code gives NETWORK_ERROR; any
            // Drive save that does not complete gives FAIL_TO_SAVE_DRIVE.
            GetTakeoverCodeResult result = GetTakeoverCodeResult.SUCCESS;
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (MGConnectionManager.isOffline()) {
                result = GetTakeoverCodeResult.NETWORK_OFFLINE;
            } else {
                // 引継ぎコードの発行依頼
                MGConnectionManager.MGResponse dummyResponse = null;
                MGConnectionManager.MGResponse response = MGConnectionManager.connectTakeoverCode(userId);
                if (response == null) {
                    // An empty response stands in for a null one, so the error-code check below
                    // runs instead of dereferencing null.
                    dummyResponse = new MGConnectionManager.MGResponse();
                    response = (MGConnectionManager.MGResponse)dummyResponse;
                }
                int retryableErrorCode = MGConnectionManager.errorStringToCode(response.errorCode);
                if (retryableErrorCode != 0) {
                    result = GetTakeoverCodeResult.NETWORK_ERROR;
                } else {
                    TakeoverCodeData postData = TakeoverConnectTools.parseTakeoverCodeData(response.body);
                    if (postData == null) {
                        result = GetTakeoverCodeResult.NETWORK_ERROR;
                    } else {
                        String takeoverCode = postData.code;
                        if (takeoverCode == null) {
                            result = GetTakeoverCodeResult.NETWORK_ERROR;
                        } else {
                            // The result of initDriveService is ignored here. If accountName is
                            // null, the previous client, which may be null, is used, and a null
                            // client makes the save return false.
                            boolean saveResult = false;
                            // Drive with the account chosen on the screen, as the restore does
                            initDriveService();
                            try {
                                // takeoverInfoData の生成
                                takeoverInfo = new TakeoverInfoData(userId, userName, takeoverCode, new Date());
                                // takeoverInfoList の生成
                                List<TakeoverInfoData> takeoverInfoList = new ArrayList<>();
                                // The new record goes first, followed by the Drive records that
                                // are not isSameAs it. For example, if Drive holds A and B and C
                                // is new, the saved list is C, A, B.
                                takeoverInfoList.add(takeoverInfo);
                                // If this read throws, the save is skipped, so saveResult stays
                                // false.
                                List<TakeoverInfoData> ids = listTakeoverInfoOnDrive();
                                if (ids != null) {
                                    for (TakeoverInfoData info : ids) {
                                        if (!info.isSameAs(takeoverInfo)) { // 重複データを排除
                                            takeoverInfoList.add(info);
                                        }
                                    }
                                }
                                saveResult = saveTakeoverInfoListToDrive(takeoverInfoList);
                            } catch (UserRecoverableAuthIOException e) {
                                e.printStackTrace();
                                // The cause's intent is the Google consent screen that
                                // onPostExecute opens through TakeoverDriveAuthActivity.
                                authIntent = e.getCause().getIntent();
                            } catch (GoogleAuthIOException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Drive への引継ぎデータ保存に成功したら、takeoverInfo の保存を行う
                            if (saveResult) {
                                if (takeoverInfo == null) {
                                    Log.e("PUBLIS", "TakeoverManager::saveTakeoverInfoDataToDatabase takeoverInfoData is null");
                                } else {
                                    // Runs only after the Drive write succeeded, so the local
                                    // record is one that Drive also holds. It is stored as
                                    // toString and read back with parseTakeoverInfo in
                                    // getSavedTakeoverInfo.
                                    databaseManager.putStringPreference(DB_KEY_TAKEOVER, takeoverInfo.toString());
                                }
                            }

                            // Drive への引継ぎデータ保存成否
                            if (!saveResult) {
                                // Covers a null client, every swallowed exception and a consent
                                // request; the consent case differs only in authIntent being set.
                                result = GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
                            }
                        }
                    }
                }
            }

            return result;
        }

    }

    /**
     * Repeats the Drive merge and save for a code that is already issued, without contacting the
     * server, and reuses the existing driveService rather than rebuilding it. The two early checks
     * report on the caller's thread, and only when codeListener is set; a missing client gives
     * GENERIC_ERROR and a refused save gives REFUSED_SAVE_DRIVE.
     */
    public void saveTakeoverCodeToDrive(final boolean isAllowSaveDrive, final String takeoverCode) {
        if (!isDriveReady()) {
            if (codeListener != null) {
                codeListener.onCodeResult(GetTakeoverCodeResult.GENERIC_ERROR, null);
                codeListener = null;
            }
            return;
        }
        if(!isAllowSaveDrive){
            if (codeListener != null) {
                codeListener.onCodeResult(GetTakeoverCodeResult.REFUSED_SAVE_DRIVE, null);
                codeListener = null;
            }
            return;
        }

        new AsyncTask() {

            // Written on the background thread and read in onPostExecute; AsyncTask makes that
            // hand-off visible.
            private TakeoverInfoData takeoverInfo = null;
            @Override
            protected Object doInBackground(Object[] params) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                boolean result = false;
                try {
                    // takeoverInfoData の生成
                    takeoverInfo = new TakeoverInfoData(userId, userName, takeoverCode, new Date());
                    // takeoverInfoList の生成
                    List<TakeoverInfoData> takeoverInfoList = new ArrayList<>();
                    // Same merge as the issuing task: the new record comes first and duplicates
                    // already on Drive are dropped.
                    takeoverInfoList.add(takeoverInfo);
                    List<TakeoverInfoData> ids = listTakeoverInfoOnDrive();
                    if (ids != null) {
                        for (TakeoverInfoData info : ids) {
                            if (!info.isSameAs(takeoverInfo)) { // 重複データを排除
                                takeoverInfoList.add(info);
                            }
                        }
                    }
                    // Any exception leaves result false, which onPostExecute reports as
                    // FAIL_TO_SAVE_DRIVE.
                    result = saveTakeoverInfoListToDrive(takeoverInfoList);
                } catch (UserRecoverableAuthIOException e) {
                    e.printStackTrace();
                } catch (GoogleAuthIOException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Drive への引継ぎデータ保存に成功したら、takeoverInfo の保存を行う
                if (result) {
                    if (takeoverInfo == null) {
                        Log.e("PUBLIS", "TakeoverManager::saveTakeoverInfoDataToDatabase takeoverInfoData is null");
                    } else {
                        databaseManager.putStringPreference(DB_KEY_TAKEOVER, takeoverInfo.toString());
                    }
                }
                // The boolean is boxed here and unboxed in onPostExecute.
                return result;
            }
            @Override
            protected void onPostExecute(Object result) {
                boolean isSuccess = (boolean) result;
                if (codeListener == null) {
                    Log.e("PUBLIS", "TakeoverManager::notifyAllowedSaveDrive#onPostExecute mGetTakeoverCodeListener is null");
                } else {
                    if(isSuccess){
                        codeListener.onCodeResult(GetTakeoverCodeResult.SUCCESS, takeoverInfo);
                    } else {
                        codeListener.onCodeResult(GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE, null);
                    }
                    codeListener = null;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Synchronized so that it sees a driveService assigned by initDriveService on another thread.
     */
    private synchronized boolean isDriveReady(){
        if (driveService == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns null only when there is no client. It returns an empty list when no file is named
     * test_takeover, and throws IOException when that file cannot be downloaded. Every file the
     * client can list is scanned, and the last one with that name wins.
     */
    private synchronized List<TakeoverInfoData> listTakeoverInfoOnDrive()
            throws UserRecoverableAuthIOException, GoogleAuthIOException, IOException {
        if (driveService == null) {
            return null;
        }
        String fileId = null;
        for (File file : listAllDriveFiles(driveService)) {
            if ("test_takeover".equals(file.getName())) {
                fileId = file.getId();
            }
        }
        String takeoverData = null;
        if (fileId != null) {
            takeoverData = downloadDriveFileContent(driveService, fileId);
            if (takeoverData == null) {
                throw new IOException("failed to download takeover data");
            }
        }
        List<TakeoverInfoData> takeoverInfoList = new ArrayList<>();
        if (takeoverData != null) {
            List<String> takeoverDataList = new ArrayList<>();
            // split drops trailing empty strings, so "a\nb\n" gives two lines; lines that
            // parseTakeoverInfo rejects are skipped.
            takeoverDataList.addAll(Arrays.asList(takeoverData.split("\n")));
            for (String dataValue : takeoverDataList) {
                TakeoverInfoData takeoverInfo = TakeoverInfoData.parseTakeoverInfo(dataValue);
                if (takeoverInfo != null) {
                    takeoverInfoList.add(takeoverInfo);
                }
            }
        }
        return takeoverInfoList;
    }

    /**
     * @param takeoverInfoList 追加するデータを含めたリスト
     * @return 成否
     */
    private synchronized boolean saveTakeoverInfoListToDrive(List<TakeoverInfoData> takeoverInfoList)
            throws UserRecoverableAuthIOException, GoogleAuthIOException, IOException {
        // Writes each record's toString followed by "\n", so an empty list writes empty content
        // and still returns true. Drive failures come out as exceptions rather than false.
        if (driveService == null) {
            return false;
        }
        if (takeoverInfoList == null) {
            return false;
        }
        String takeoverDataListValue = null;
        if (takeoverInfoList != null) {
            StringBuilder takeoverDataListBuilder = new StringBuilder();
            for( TakeoverInfoData takeoverInfo : takeoverInfoList) {
                takeoverDataListBuilder.append(takeoverInfo.toString());
                takeoverDataListBuilder.append("\n");
            }
            takeoverDataListValue = takeoverDataListBuilder.toString();
        }
        if (takeoverDataListValue == null) {
            return false;
        }
        String folderId = null;
        String fileId = null;
        // Looks up the folder and the file by name among every listed file, and stops once both
        // have been found.
        for (File file : listAllDriveFiles(driveService)) {
            if ("test_folder".equals(file.getName())) {
                folderId = file.getId();
            }
            if ("test_takeover".equals(file.getName())) {
                fileId = file.getId();
            }
            if (folderId != null && fileId != null) {
                break;
            }
        }

        // folder がなければ作成する
        if (folderId == null) {
            // Created only when no test_folder exists; driveFolder keeps the created metadata.
            File dirInfo = new File();
            dirInfo.setName("test_folder");
            dirInfo.setDescription("test_folder");
            dirInfo.setMimeType("application/vnd.google-apps.folder");

            driveFolder = driveService.files().create(dirInfo).execute();

            folderId = driveFolder.getId();
        }

        // data を設定する
        File fileInfo = new File();
        // UTF-8 bytes here match the UTF-8 decoding in downloadDriveFileContent.
        fileInfo.setName("test_takeover");
        fileInfo.setMimeType("text/plain");
        ByteArrayContent contents = new ByteArrayContent(fileInfo.getMimeType(),
                takeoverDataListValue.getBytes(Charset.forName("UTF-8")));

        if (fileId == null) {
            // ファイルを新規作成する
            fileInfo.setParents(Arrays.asList(folderId));
            // Only a new file is placed in the folder; the update below overwrites the existing
            // file's content in place.
            driveService.files().create(fileInfo, contents).execute();
        } else {
            // ファイルを上書きする
            driveService.files().update(fileId, fileInfo, contents).execute();
        }
        return true;
    }

    /**
     * Loads the file's media bytes into memory and decodes them as UTF-8; on IOException it
     * returns null, which the caller turns into an exception.
     */
    private static String downloadDriveFileContent(Drive driveService, String fileId) {
        try {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            return outputStream.toString("UTF-8");
        } catch(IOException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pages through the unfiltered file list: the first request carries a null token, and requests
     * repeat until Drive returns no next-page token.
     */
    private static List<File> listAllDriveFiles(Drive driveService) throws IOException {
        List<File> files = new ArrayList<>();
        String pageToken = null;
        do {
            FileList fileList = driveService.files().list().setPageToken(pageToken).execute();
            files.addAll(fileList.getFiles());
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    /**
     * 端末に保存されている引き継ぎ情報を読み込み、それがDrive上でも存在確認する
     *
     * @param listener 結果
     */
    public void loadSavedTakeoverInfo(final GetTakeoverListListener listener){
        // Checks that the locally saved code still exists on Drive. A missing saved record gives
        // FAIL_TO_LOAD_DRIVE. A record with no code gives the same result and clears it.
        // Otherwise, after the asynchronous fetch, the first Drive record with that code is
        // reported in a one-element list; when no record matches, the local record is cleared.
        // Drive fetch failures pass through unchanged and leave the local record in place.
        TakeoverInfoData savedInfo = getSavedTakeoverInfo();
        if(savedInfo == null){
            listener.onListResult(LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, null);
            return;
        }
        final String takeoverCode = savedInfo.takeoverCode;
        if(takeoverCode ==null){
            listener.onListResult(LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, null);
            clearSavedTakeoverInfo();
            return;
        }

        fetchTakeoverList(new GetTakeoverListListener() {
            @Override
            public void onListResult(LoadTakeoverInfoResult driveResult, List<TakeoverInfoData> takeoverInfoList) {
                if (driveResult != LoadTakeoverInfoResult.SUCCESS) {
                    listener.onListResult(driveResult, null);
                    return;
                }

                for (TakeoverInfoData takeoverInfo : takeoverInfoList) {
                    String tmpTakeoverCode = takeoverInfo.takeoverCode;
                    if (tmpTakeoverCode != null && tmpTakeoverCode.equals(takeoverCode)) {
                        List<TakeoverInfoData> param = new ArrayList<TakeoverInfoData>();
                        param.add(takeoverInfo);
                        listener.onListResult(LoadTakeoverInfoResult.SUCCESS, param);
                        return;
                    }
                }
                clearSavedTakeoverInfo();
                listener.onListResult(LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, null);
            }
        });
    }

    /**
     * 引き継ぎ情報の保存データを取得する
     *
     * @return 端末に保存されている引き継ぎ情報
     */
    public TakeoverInfoData getSavedTakeoverInfo() {
        // Parses whatever string is stored under DB_KEY_TAKEOVER, which fetchTakeoverCode and
        // saveTakeoverCodeToDrive write.
        return TakeoverInfoData.parseTakeoverInfo(databaseManager.getStringPreference(DB_KEY_TAKEOVER));
    }

    /**
     * 引き継ぎ情報の保存データをクリアする
     */
    public void clearSavedTakeoverInfo(){
        // Writing null under the key is what later makes getSavedTakeoverInfo read nothing back.
        databaseManager.putStringPreference(DB_KEY_TAKEOVER, (String) null);
    }

    /**
     * Driveに引き継ぎデータを保存するか否かの選択を保存する
     */
    public void setRefusedSaveDrive(boolean isAllow){
        // Stores the argument as the string "true" or "false".
        databaseManager.putStringPreference(DB_KEY_REFUSED_SAVE_DRIVE, Boolean.toString(isAllow));
    }

    /**
     * Posts a code to the server and, on result 0 or -39, strips that code from the Drive list.
     * onPostExecute calls resultListener without a null check, so a listener must be given, and
     * storeResult is passed on as null when the server was never reached or its reply could not be
     * parsed.
     */
    public class PostTakeoverToServerTask extends AsyncTask {
        private PostTakeoverCodeListener resultListener = null;
        private String takeoverCode;
        private TakeoverPostStoreServerResult storeResult = null;
        @Override
        protected Object doInBackground(Object[] params) {
            return postToServer(takeoverCode);
        }

        @Override
        protected void onPostExecute(Object result) {
            PostTakeoverCodeResult postresult = (PostTakeoverCodeResult) result;
            resultListener.onPostResult(postresult, storeResult);
        }

        public PostTakeoverToServerTask(PostTakeoverCodeListener listener, String code) {
            super();
            resultListener = listener;
            takeoverCode = code;
        }

        /**
         * Rebuilds the Drive client, reads the list, removes every record with the code and writes
         * the list back. It returns false when there is no account, when the read returns null, or
         * when a Drive call throws.
         */
        private boolean replaceTakeoverInfo(String takeoverCode) {
            boolean ret = false;
            if(!initDriveService()){
                return false;
            }
            try {
                // Driveからリストを取得
                List<TakeoverInfoData> takeoverInfoList = listTakeoverInfoOnDrive();
                if (takeoverInfoList == null) {
                    return false;
                }
                // Edits the list in place, so its return value is not needed.
                TakeoverManager.removeTakeoverInfoByCode(takeoverInfoList, takeoverCode);
                saveTakeoverInfoListToDrive(takeoverInfoList);
                ret = true;
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
            } catch (GoogleAuthIOException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }

        private PostTakeoverCodeResult postToServer(String takeoverCode) {
            PostTakeoverCodeResult result = PostTakeoverCodeResult.SUCCESS;
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // ネットワークに接続されているか
            if (MGConnectionManager.isOffline()) {
                // Under NETWORK_OFFLINE and NETWORK_ERROR storeResult stays null, and the listener
                // receives that null.
                result = PostTakeoverCodeResult.NETWORK_OFFLINE;
            } else {
                // 引継ぎコードを元に引継ぎ元データをサーバから取得する
                MGConnectionManager.MGResponse dummyResponse = null;
                MGConnectionManager.MGResponse response = MGConnectionManager.connectTakeover(userId, takeoverCode);
                if (response == null) {
                    dummyResponse = new MGConnectionManager.MGResponse();
                    response = (MGConnectionManager.MGResponse) dummyResponse;
                }
                int retryableErrorCode = MGConnectionManager.errorStringToCode(response.errorCode);
                if (retryableErrorCode != 0) {
                    result = PostTakeoverCodeResult.NETWORK_ERROR;
                } else {
                    storeResult = TakeoverConnectTools.parseTakeoverPostResult(response.body);
                    if (storeResult == null) { //レスポンスの形式が不正
                        result = PostTakeoverCodeResult.NETWORK_ERROR;
                    } else {
                        switch (storeResult.resultCode) {
                            case 0:
                            case -39:
                                // Without GET_ACCOUNTS the Drive cleanup is skipped, so -39 still
                                // gives NOT_EXIST_TAKEOVER_CODE and 0 gives FAIL_TO_SAVE_DRIVE.
                                if (!hasAccountPermission()) {
                                    return storeResult.resultCode == -39 ? PostTakeoverCodeResult.NOT_EXIST_TAKEOVER_CODE : PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
                                }
                                // Drive 上の引継ぎ情報から使用した引継ぎコードを削除する
                                boolean hasSaveDriveResult = replaceTakeoverInfo(takeoverCode);

                                // The cleanup above also runs for -39, so a code the server does
                                // not know is removed from Drive as well. With code 0, a cleanup
                                // that returns true gives SUCCESS.
                                if (storeResult.resultCode == -39) { // 引継ぎコードが存在しない
                                    result = PostTakeoverCodeResult.NOT_EXIST_TAKEOVER_CODE;
                                } else if (hasSaveDriveResult) {
                                    result = PostTakeoverCodeResult.SUCCESS;
                                } else {
                                    //Driveの更新に問題
                                    result = PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
                                }
                                break;
                            case -41:
                                result = PostTakeoverCodeResult.TAKEOVER_SORCE_SIGN_IN;
                                break;
                            case -42:
                                result = PostTakeoverCodeResult.OVER_TAKEOVER_MONTHLY_LIMIT;
                                break;
                            case -40:
                                result = PostTakeoverCodeResult.ACCESS_BLOCKED_TEMPORARILY;
                                break;
                            default:
                                result = PostTakeoverCodeResult.NETWORK_ERROR;
                                break;
                        }
                    }
                }
            }
            return result;
        }

    }

    /**
     * Removes matching records from the given list itself and returns that same list; a null list
     * returns null. Iterator.remove lets entries be dropped during the loop without a
     * ConcurrentModificationException.
     */
    public static List<TakeoverInfoData> removeTakeoverInfoByCode(List<TakeoverInfoData> takeoverInfoList, String code){
        if(takeoverInfoList == null){
            return null;
        }
        Iterator<TakeoverInfoData> iterator = takeoverInfoList.iterator();
        while(iterator.hasNext()){
            TakeoverInfoData info = iterator.next();
            if(info.takeoverCode.equals(code)){
                iterator.remove();
            }
        }
        return takeoverInfoList;
    }

}
