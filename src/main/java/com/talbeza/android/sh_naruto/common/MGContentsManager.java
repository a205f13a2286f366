/*
 * Keeps the app's in-memory view of works and drives their state. It holds a process-wide cache of
 * online list items guarded by one static fair read/write lock, a per-instance map of downloaded
 * items guarded by its own lock, and the currently open work with its page-name and link-history
 * state. Info JSON and license files are read from each work's folder; a license is decrypted
 * natively with up to three keys, parsed with Gson, and the files it lists are checked on disk,
 * with missing or bad ones deleted and recorded in removedFiles. Status changes reach Observers
 * through the notify methods, and deletions queue on a low-priority background executor. The
 * constructor only stores the context and keys, so initialize must run before any method that
 * touches the database, file manager, renderer or PPV manager.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.util.EpubFileListComparator;
import com.talbeza.android.sh_naruto.common.util.EpubJpegFileListComparator;
import com.talbeza.android.sh_naruto.util.ContentPermissionUtil;
import com.talbeza.android.sh_naruto.util.CoverRenderer;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.sh_naruto.viewer.magazine.MGLinkHistory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作品リストと作品の状態遷移を管理するクラス.
 */
public class MGContentsManager extends Observable {
    /**
     * Size limit that starts at 20; the static block below raises it to 100 on API level 14 or
     * newer. The check runs once when the class loads, so the value is fixed for the life of the
     * process.
     */
    static int cacheLimit = 20;

    static {
        if (Build.VERSION.SDK_INT >= 14) {
            cacheLimit = 100;
        }
    }

    /**
     * コンテンツデータの処理スレッド共有ロック
     */
    protected static final ReentrantReadWriteLock contentsLock = new ReentrantReadWriteLock(true);
    /**
     * Static and fair, so every instance and every static helper share this one lock, and a
     * waiting writer is not starved by readers that arrive after it. The read and write views are
     * also handed to ContentsV1Tool, ContentsV2Tool and deserialized light items, so all of them
     * lock the same cache.
     */
    protected static final ReentrantReadWriteLock.ReadLock contentsReadLock = contentsLock.readLock();
    protected static final ReentrantReadWriteLock.WriteLock contentsWriteLock = contentsLock.writeLock();

    /**
     * コンテンツリストの全体情報
     */
    protected static final OnlineContentsItemCache onlineItemCache = new OnlineContentsItemCache();

    /**
     * Keyed by content id. cacheSubContents puts into it directly and getSubContents reads it
     * under contentsReadLock; a second put for the same id replaces the earlier array.
     */
    protected static final Map<String, MGOnlineContentsListItem.V2StyleSubContents[]> subContentsCache = new HashMap<String, MGOnlineContentsListItem.V2StyleSubContents[]>();

    /**
     * 内部のデータ構造を保護するためのロック
     */
    protected final ReentrantReadWriteLock listLock = new ReentrantReadWriteLock(true);
    /**
     * listLock guards downloadedItems and exists per instance. refreshContentsList takes it after
     * the contents lock; taking the two in the other order elsewhere risks a deadlock.
     */
    protected final ReentrantReadWriteLock.ReadLock listReadLock = listLock.readLock();
    /**
     * The write side is taken by reloadDownloadedItems and deleteContents. The read side is taken
     * by getDownloadedItem, runDownloadedListOperation and the status walk inside
     * refreshContentsList.
     */
    protected final ReentrantReadWriteLock.WriteLock listWriteLock = listLock.writeLock();

    /**
     * Used for drawable resources in createImage and handed to the CoverRenderer built in
     * initialize.
     */
    protected Context context;

    /**
     * データベースを操作する MGDatabaseManager のインスタンス
     */
    MGDatabaseManager databaseManager;

    /**
     * ファイルを操作する MGFileManager のインスタンス
     */
    public MGFileManager fileManager;

    /**
     * ダウンロード済みのコンテンツリスト
     */
    protected volatile Map<String, MGDownloadedContentsListItem> downloadedItems = new HashMap<String, MGDownloadedContentsListItem>();

    /**
     * カバー表示用の画像を生成するレンダラ
     */
    CoverRenderer coverRenderer;

    /**
     * Built in initialize with the shared onlineItemCache and both contents locks. It is volatile
     * so that threads other than the one that ran initialize see the assigned tool.
     */
    volatile ContentsV1Tool contentsV1Tool;

    /**
     * Stays null until initialize runs; getLightContentsList checks for that and logs instead of
     * parsing.
     */
    private volatile ContentsV2Tool contentsV2Tool;

    /**
     * 最終更新時間
     */
    String lastUpdate = null;

    /**
     * 課金管理クラス.
     */
    public PpvManager ppvManager;

    /**
     * 作品リストのスナップショット
     */
    protected static volatile List<MGOnlineContentsListItem> contentsListSnapshot = null;

    private final Object licenseLock = new Object();
    /**
     * Static, so deleteContentsFiles calls from every instance run one at a time and two folder
     * deletions never interleave.
     */
    private static final Object deletionLock = new Object();

    /**
     * Turned into bytes with getBytes for decryptLicense. secondaryKey may be null, in which case
     * the third decryption attempt is skipped.
     */
    protected String primaryKey;
    protected String secondaryKey;

    /**
     * ライセンスファイルをパースするための型
     */
    private static final Type licenseListType = new TypeToken<ArrayList<Object>>(){}.getType();

    private volatile int updateCount = 0;

    /**
     * 現在選択中の作品
     */
    private volatile ContentsInfo currentContents = null;
    /**
     * clearPendingId sets this to the empty string rather than null, and getPendingId returns it
     * unchanged, so callers may see null when it was never set or "" after it was cleared.
     */
    protected String pendingContentId = null;

    /**
     * ページ画像ファイル名の構成情報
     */
    protected volatile String pageNameInfix = null;
    /**
     * Stored 1-based by setPageState: an index of 0 is kept as 1. The value -1 means no page state
     * is set, and getPageFilePath then returns null.
     */
    protected volatile int currentPage = -1;
    /**
     * Page count given to setPageState; -1 when unset. It is only used when pageDirection is 1, to
     * count indexes from the end.
     */
    protected volatile int pageTotal = -1;
    /**
     * When 1, getPageFilePath mirrors the index: with pageTotal 5, index 0 becomes 4. Any other
     * value keeps the index as given.
     */
    protected volatile int pageDirection = 0;

    /**
     * 本文中のリンク先履歴
     */
    protected ArrayList<MGLinkHistory> linkHistory = new ArrayList<MGLinkHistory>();

    /** 最終更新日時を示す文字列を保護するためのロック */
    final Object stringLock = new Object();

    /**
     * コンテンツ情報保持オブジェクトのリスト
     */
    protected ArrayList<ContentsInfo> contentsInfoList = new ArrayList<ContentsInfo>();

    protected String contentsPath = null;

    protected final String checkoutsDir = SLIM.buildHttpsUrl("checkouts/pnew2");

    /**
     * 文字列テーブル(同じような文字列を使いまわして省メモリ化する)
     */
    private final Map<String, String> internedStrings = new HashMap<String, String>();

    /**
     * Only passed on to the CoverRenderer that initialize builds.
     */
    private MGTaskManager taskManager;

    /**
     * コンテンツ削除等の非同期タスクを実行するバックグラウンドスレッド
     */
    private final ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor(1, 5, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // Each worker gets the lowest scheduling priority, so queued deletions yield
                    // CPU to other threads.
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
    });

    // 作品の状態変化を通知し、未購入・試し読みダウンロード済みになった作品をダウンロード中キャッシュから外す
    private final OnContentsStatusChangedListener statusChangedListener = new OnContentsStatusChangedListener() {
            @Override
            public final void onStatusChanged(final String contentId, final ContentsListStatus.ContentsStatus status) {
                // Observers are told first, synchronously on the thread that changed the status;
                // the cache change below happens afterwards.
                notifyContentsStatusChanged(contentId, status);
                switch (status) {
                case NOPURCHASED_NODOWNLOADED:
                case LOOKINSIDE_DOWNLOADED:
                    // A new low-priority thread is started per event instead of using
                    // backgroundExecutor. promotePendingItem waits for contentsWriteLock, so
                    // running it here keeps the status callback from waiting for that lock. It
                    // removes the id from the cache's page items.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            promotePendingItem(contentId);
                        }
                    });
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();
                    break;
                default:
                    break;
                }
            }
        };

    /**
     * Only stores the context and keys; the managers, renderer and tools are all set later by
     * initialize.
     */
    public MGContentsManager(Context context, String primaryKey, String secondaryKey) {
        this.context = context;

        // ライセンスの復号に使うキー
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
    }

    public final void initialize(MGDatabaseManager databaseManager, MGFileManager fileManager, MGTaskManager taskManager,
            PpvManager ppvManager) {
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.taskManager = taskManager;

        // The renderer is built before the two tools because both receive it in their
        // constructors; building them first would hand them a null renderer.
        this.coverRenderer = new CoverRenderer(context, this.fileManager, this.taskManager, this.databaseManager);

        this.contentsV1Tool = new ContentsV1Tool(this, this.databaseManager, onlineItemCache, contentsReadLock,
                contentsWriteLock, coverRenderer);
        this.contentsV2Tool = new ContentsV2Tool(this, this.databaseManager, contentsReadLock, contentsWriteLock,
                coverRenderer);

        // Assigned last. requestPpvRights and the other PPV delegates dereference this field, so
        // they need initialize to have run.
        this.ppvManager = ppvManager;
    }

    /**
     * 購入済みコンテンツ情報の取得
     *
     * @param listener リスナ
     */
    public final void requestPpvRights(PpvManager.GetPpvRightsListener listener) {
        this.ppvManager.getPpvRights(listener);
    }

    /**
     * 購入済みコンテンツ情報の削除
     *
     * @param listener リスナ
     */
    public final void deletePpvRights(int contentsNo, PpvManager.DeletePpvRightsListener listener) {
        this.ppvManager.deletePpvRights(contentsNo, listener);
    }

    public final void getPpvRentalRight(String contentId,
            PpvManager.GetPpvRentalRightListener listener) {
        // Each call passes a new empty list for PpvManager to fill, so results from earlier calls
        // are never mixed into this one.
        this.ppvManager.getPpvRentalRight2(1, 200, new ArrayList<PpvRentalRight>(), contentId, listener);
    }

    public final void fetchPpvRentalRights(final int fetchCount,
            final PpvManager.GetPpvRentalRightListener listener) {
        this.ppvManager.fetchPpvRentalRights(fetchCount, listener);
    }

    public final PpvRentalRight getCachedPpvRentalRight(String contentId,
            String transactionNo) {
        return this.ppvManager.getCachedPpvRentalRight2(contentId, transactionNo);
    }

    /**
     * 指定されたコンテンツの情報ファイルのバイト配列を取得する。
     *
     * @param contentsId
     * @return 読み込めなかった場合はnull
     */
    private static byte[] loadInfoBytes(String contentsId) {
        // Tries "<id>/info_1_0_0.json" first. If readFileBytes returns null, the name is chosen by
        // the online item's type: wallpaper uses wallpaper_info_1_0_0.json, bunko and novel use
        // aozora_info_1_0_0.json, and every other type retries info_1_0_0.json. For example, a
        // novel that only has "<id>/aozora_info_1_0_0.json" on disk fails the first read and
        // succeeds on the second.
        StringBuilder contentsFilePath = new StringBuilder(contentsId);
        contentsFilePath.append(File.separatorChar);
        contentsFilePath.append("info_1_0_0.json");

        byte[] infoBytes = null;
        try {
            infoBytes = MGFileManager.readFileBytes(contentsFilePath.toString());
            if (infoBytes == null) {
                // 作品種別に応じた情報ファイル名を探す
                MGOnlineContentsListItem contentsListitem = findOnlineItem(contentsId, false);
                String fileName = null;
                if (contentsListitem != null) {
                    switch (contentsListitem.getContentsType()) {
                    case wallpaper:
                        fileName = "wallpaper_info_1_0_0.json";
                        break;
                    case bunko:
                    case novel:
                        fileName = "aozora_info_1_0_0.json";
                        break;
                    default:
                        fileName = "info_1_0_0.json";
                        break;
                    }
                }

                contentsFilePath = new StringBuilder(contentsId);
                contentsFilePath.append(File.separatorChar);
                contentsFilePath.append(fileName);
                infoBytes = MGFileManager.readFileBytes(contentsFilePath.toString());
            }

        } catch (IOException e) {
            // An IOException from either read is swallowed here; callers only ever see null.
            return null;
        }

        return infoBytes;
    }

    public static ArrayList<ContentsInfo> loadContentsInfo(String contentsId) {
        // Returns null when no info file can be read or when parseContentsInfo rejects it.
        // Otherwise the list holds one ContentsInfo per entry of the file's "issues" array.
        byte[] infoBytes = loadInfoBytes(contentsId);
        if (infoBytes == null)
            return null;
        else
            return parseContentsInfo(infoBytes);
    }

    public static boolean importInfoFile(String contentsId, MGFileManager fm, MGDatabaseManager dm,
            String primaryKey, String secondaryKey, boolean exclusiveImportMode) {
        // addContentsInfo runs whenever the bytes load; the mode flag is checked after it. With
        // exclusiveImportMode false the info is still saved to the database, but the files stay
        // and the method returns false.
        byte[] infoBytes = loadInfoBytes(contentsId);
        if (infoBytes != null && addContentsInfo(infoBytes, dm, primaryKey, secondaryKey) && exclusiveImportMode) {
            // All three info names are deleted whichever one was actually read, so no info file of
            // another type is left in the folder.
            MGFileManager.deleteRecursively(new StringBuilder(contentsId).append(File.separatorChar)
                    .append("info_1_0_0.json").toString());
            MGFileManager.deleteRecursively(new StringBuilder(contentsId).append(File.separatorChar)
                    .append("aozora_info_1_0_0.json").toString());
            MGFileManager.deleteRecursively(new StringBuilder(contentsId).append(File.separatorChar)
                    .append("wallpaper_info_1_0_0.json").toString());
            return true;
        }
        return false;
    }

    public static boolean saveBookMarks(MGDatabaseManager dm, ArrayList<BookMarkListItem> target) {
        // Every bookmark is filed under the first item's contentId with type 1. An empty list
        // returns true without touching the database, whereas saveBookMarksOfType returns false
        // for an empty list.
        if (target.size() > 0)
            return saveBookMarksOfType(1, dm, target.get(0).contentId, target);
        else
            return true;
    }

    public static boolean saveSecondaryBookMarks(MGDatabaseManager dm, ArrayList<BookMarkListItem> target) {
        // Same as saveBookMarks but files the bookmarks under type 2.
        if (target.size() > 0)
            return saveBookMarksOfType(2, dm, target.get(0).contentId, target);
        else
            return true;
    }

    /**
     * 読み込んだバイト列からコンテンツ情報をパースする。
     *
     * @return パースできなかった場合や1件もなかった場合はnull
     */
    private static ArrayList<ContentsInfo> parseContentsInfo(byte[] infoBytes) {
        if (infoBytes == null) {
            return null;
        }
        ArrayList<ContentsInfo> extracted = new ArrayList<ContentsInfo>();

        try {

            // The bytes are decoded with the platform default charset. Only element 0 of the
            // top-level array is used; its "version" applies to every issue. Any JSONException or
            // NumberFormatException, for example a missing content_id, is caught below and makes
            // the whole parse return null, not just that issue.
            JSONArray jsonArray = new JSONArray(new String(infoBytes));

            // [version] JSONのフォーマットバージョン
            if (jsonArray.length() <= 0)
                return null;
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String version = jsonObject.getString("version");

            JSONArray jsonFileArray = jsonObject.getJSONArray("issues");
            for (int i = 0; i < jsonFileArray.length(); ++i) {
                JSONObject jsonFileItem = jsonFileArray.getJSONObject(i);
                // コンテンツID
                String contentId = jsonFileItem.getString("content_id");
                // コンテンツ名
                String contentName = jsonFileItem.getString("content_name");
                // コンテンツバージョン
                String licenseVersion = jsonFileItem.getString("content_version");

                // 多言語かどうかのチェック
                boolean isMultiLanguage = false;
                ArrayList<String> multiLanguageList = null;
                // Each element must be an object with a "language" string. An empty array leaves
                // isMultiLanguage false and the list null.
                if (jsonFileItem.has("multi_language")) {
                    JSONArray multiLanguage = jsonFileItem.getJSONArray("multi_language");
                    if (multiLanguage.length() > 0) {
                        multiLanguageList = new ArrayList<String>();
                        isMultiLanguage = true;
                        for (int j = 0; j < multiLanguage.length(); ++j) {
                            JSONObject jsonLanguage = multiLanguage.getJSONObject(j);

                            // 各言語
                            String language = jsonLanguage.getString("language");

                            multiLanguageList.add(language);
                        }
                    }
                }

                // 日ごとページかどうかのチェック
                boolean isDailyPage = false;
                ArrayList<Integer> dailyPageList = null;
                if (jsonFileItem.has("daily_page")) {
                    String dailyPage = jsonFileItem.getString("daily_page");
                    // Only strings made of digits, commas and hyphens are parsed. "1,3-5,8" gives
                    // [1, 3, 4, 5, 8], and "7-5" is swapped to give [5, 6, 7]. A piece such as
                    // "3-" splits into one part and is skipped. An empty piece, as in "1,,2",
                    // reaches Integer.valueOf("") and throws, which fails the whole parse.
                    if (dailyPage.matches("[0-9,-]+")) {
                        dailyPageList = new ArrayList<Integer>();
                        String[] tempPageList = dailyPage.split(",");
                        for (int tempIdx = 0; tempIdx < tempPageList.length; ++tempIdx) {
                            if (-1 == tempPageList[tempIdx].indexOf("-")) {
                                dailyPageList.add(Integer.valueOf(tempPageList[tempIdx]));
                            } else {
                                String[] delimiterString = tempPageList[tempIdx].split("-");
                                if (2 == delimiterString.length) {
                                    int tempStartPage = Integer.valueOf(delimiterString[0]);
                                    int tempEndPage = Integer.valueOf(delimiterString[1]);
                                    if (tempEndPage < tempStartPage) {
                                        int tempMid = tempEndPage;
                                        tempEndPage = tempStartPage;
                                        tempStartPage = tempMid;
                                    }
                                    while (tempStartPage <= tempEndPage) {
                                        dailyPageList.add(Integer.valueOf(tempStartPage));
                                        ++tempStartPage;
                                    }
                                }
                            }
                        }
                        // isDailyPage becomes true only when at least one page number was
                        // collected.
                        if (dailyPageList.size() > 0) {
                            isDailyPage = true;
                        }
                    }
                }

                // 目次があるかどうかのチェック
                boolean isIndex = false;
                ArrayList<Integer> indexList = null;
                ArrayList<Integer> indexDailyList = null;
                // link_page is 1-based in the file and stored 0-based: link_page 5 is stored as 4.
                // daily_index is only honoured when daily_page was parsed first and produced
                // pages. An index entry at position j then adds the pair (j+1)*2-1 and (j+1)*2, so
                // j=0 adds 1 and 2 and j=2 adds 5 and 6. checkFileForLicense matches these numbers
                // against the three digits after "<prefix>_index_".
                if (jsonFileItem.has("index_view")) {
                    JSONArray indexView = jsonFileItem.getJSONArray("index_view");
                    if (indexView.length() > 0) {
                        indexList = new ArrayList<Integer>();
                        isIndex = true;
                        for (int j = 0; j < indexView.length(); ++j) {
                            JSONObject jsonIndex = indexView.getJSONObject(j);

                            // リンクがはられたページ
                            int index = Integer.valueOf(jsonIndex.getInt("link_page"));

                            // 0始まりのインデックスとして保持する
                            indexList.add(index - 1);
                            if (isDailyPage && jsonIndex.has("daily_index") && jsonIndex.getBoolean("daily_index")) {
                                if (indexDailyList == null) {
                                    indexDailyList = new ArrayList<Integer>();
                                }
                                indexDailyList.add((j + 1) * 2 - 1);
                                indexDailyList.add((j + 1) * 2);
                            }
                        }
                    }
                }

                // 表示の向き
                int screenOrientation = 0;
                if (jsonFileItem.has("screen_orientation")) {
                    String orientation = jsonFileItem.getString("screen_orientation");
                    if (orientation != null) {
                        if (orientation.equals("landscape")) {
                            screenOrientation = 1;
                        } else if (orientation.equals("portrait")) {
                            screenOrientation = 2;
                        }
                    }
                }

                // コンテンツフォーマット
                int contentsFormat = 1;
                if (jsonFileItem.has("content_format")) {
                    String format = jsonFileItem.getString("content_format");
                    contentsFormat = MGContentsManager.getContentFormatCode(format);
                }

                int pageCount = 0;
                if (jsonFileItem.has("number_of_pages"))
                    pageCount = jsonFileItem.getInt("number_of_pages");

                // 綴じ方
                int binding = 0;
                if (jsonFileItem.has("binding_type"))
                    binding = jsonFileItem.getString("binding_type").equals("BoundOnTheLeftHandSide") ? 0 : 1;

                // 本文ファイル名のprefix部分
                String imagePrefix = "null";
                if (jsonFileItem.has("image_prefix"))
                    imagePrefix = jsonFileItem.getString("image_prefix");

                String imageSuffix = "";
                if (jsonFileItem.has("image_suffix"))
                    imageSuffix = jsonFileItem.getString("image_suffix");
                String textSuffix = "";
                if (jsonFileItem.has("text_suffix"))
                    textSuffix = jsonFileItem.getString("text_suffix");
                // The JSON suffix defaults to ".enc", while the image and text suffixes default to
                // empty.
                String jsonSuffix = ".enc";
                if (jsonFileItem.has("json_suffix"))
                    jsonSuffix = jsonFileItem.getString("json_suffix");

                // Only cover types 1, 2 and 3 are kept; any other number leaves 0.
                int coverType = 0;
                if (jsonFileItem.has("cover_type")) {
                    int type = jsonFileItem.getInt("cover_type");
                    if (1 == type)
                        coverType = 1;
                    else if (2 == type)
                        coverType = 2;
                    else if (3 == type)
                        coverType = 3;
                }

                int mediumImageWidth = 0;
                if (jsonFileItem.has("medium_image_width"))
                    mediumImageWidth = jsonFileItem.getInt("medium_image_width");
                int mediumImageHeight = 0;
                if (jsonFileItem.has("medium_image_height"))
                    mediumImageHeight = jsonFileItem.getInt("medium_image_height");
                int largeImageWidth = 0;
                if (jsonFileItem.has("large_image_width"))
                    largeImageWidth = jsonFileItem.getInt("large_image_width");
                int largeImageHeight = 0;
                if (jsonFileItem.has("large_image_height"))
                    largeImageHeight = jsonFileItem.getInt("large_image_height");

                // createdDate is the time of this parse. removeOldestContents later compares these
                // stored dates to find the oldest look-inside work.
                ContentsInfo info = new ContentsInfo(version, contentId, contentName, licenseVersion, contentsFormat,
                        isMultiLanguage, multiLanguageList, isIndex, indexList, isDailyPage, dailyPageList,
                        indexDailyList, screenOrientation, pageCount, binding, imagePrefix, imageSuffix, textSuffix,
                        jsonSuffix, coverType, mediumImageWidth, mediumImageHeight, largeImageWidth,
                        largeImageHeight, new Date());
                extracted.add(info);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // An "issues" array with no entries also yields null, so callers never get an empty list.
        if (extracted.size() <= 0)
            return null;
        else
            return extracted;
    }

    /**
     * DBへContents情報を保存する。ライセンスファイルが読み込めない場合は保存しない
     *
     * @return 保存に成功した場合true
     */
    static boolean addContentsInfo(byte[] infoBytes, MGDatabaseManager dm, String primaryKey, String secondaryKey) {
        // 読み込んだバイト列からコンテンツ情報をパースする。
        ArrayList<ContentsInfo> parsedContents = parseContentsInfo(infoBytes);
        // Parsing fails as a whole or succeeds as a whole; null stops the import before any
        // license is read.
        if (parsedContents == null) {
            return false;
        }
        ArrayList<ContentsInfo> removedList = new ArrayList<ContentsInfo>();
        for (ContentsInfo parsedContent : parsedContents) {
            // ライセンスファイルが存在しているかどうかを確認する。
            MGLicense lic = loadLicenseWithKeys(parsedContent.contentId, primaryKey, secondaryKey, LoadLicenseSortMode.NONE);
            if (null == lic) {
                Log.e("PUBLIS", "MGContentsManager:addContentInfo() license == null");
                return false;
            }
            // バージョンだけライセンスの値に差し替える
            ContentsInfo info = new ContentsInfo(parsedContent.version, parsedContent.contentId,
                    parsedContent.contentName, lic.getVersionString(), parsedContent.contentFormat,
                    parsedContent.isMultiLanguage, parsedContent.multiLanguageList, parsedContent.isIndex,
                    parsedContent.indexList, parsedContent.isDailyPage, parsedContent.dailyPageList,
                    parsedContent.indexDailyList, parsedContent.screenOrientation, parsedContent.pageCount,
                    parsedContent.bindingType, parsedContent.imagePrefix, parsedContent.imageSuffix,
                    parsedContent.textSuffix, parsedContent.jsonSuffix, parsedContent.coverType,
                    parsedContent.mediumImageWidth, parsedContent.mediumImageHeight, parsedContent.largeImageWidth,
                    parsedContent.largeImageHeight, parsedContent.createdDate);
            removedList.add(info);

        }
        // All rebuilt entries are handed to the database manager together in one call.
        return dm.saveContentsInfos(removedList);
    }

    /**
     * 画像をBitmapでリサイズ&新規保存する。
     *
     * @param path 保存先パス
     * @param width 保存イメージの画像幅
     * @param height 保存イメージ高さ
     * @param srcImgR 保存対象画像のリソースID
     * @return
     */
    private boolean createImage(String path, int width, int height, int srcImgR) {
        // Decodes a drawable at its raw pixel size (inScaled false) as RGB_565, which uses 2 bytes
        // per pixel. It scales the bitmap to width×height without filtering and writes it as JPEG
        // at quality 100 through a buffered stream. Any failure, including the early return below,
        // reaches the finally block, which deletes whatever was written at path.
        boolean isSaved = false;
        OutputStream os = null;
        OutputStream os_buf = null;
        try {
            // 対象画像のリサイズ
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // Collects garbage before the decode so the bitmap allocation has as much free heap as
            // possible.
            System.gc();
            final Bitmap org = BitmapFactory.decodeResource(context.getResources(), srcImgR, options);
            final Bitmap newImg = Bitmap.createScaledBitmap(org, width, height, false);

            // ファイル保存
            if (!MGFileManager.ensureParentDirectory(path)) {
                Log.e("PUBLIS", "MGContentsManager:createImage fail to create parent directory");
                return isSaved;
            }
            os_buf = new FileOutputStream(path);

            // Bitmap保存
            os = new BufferedOutputStream(os_buf);
            isSaved = newImg.compress(Bitmap.CompressFormat.JPEG, 100, os);
            newImg.recycle();

        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The buffered stream is closed first so its buffered bytes are flushed into os_buf. A
            // failure while closing turns a successful compress into false, and the file is then
            // deleted.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    isSaved = false;
                }
            }

            if (os_buf != null) {
                try {
                    os_buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    isSaved = false;
                }
            }
            if (!isSaved) {
                MGFileManager.deleteRecursively(path);
                Log.e("PUBLIS", "MGContentsManager:createImage fail to create image file");
            }
        }
        return isSaved;
    }

    /**
     * 画像ファイルが存在しない時画像ファイルを生成する
     *
     * @param imageWidth
     * @param imageHeight
     * @param filePath
     * @param originalResourceId
     * @return
     */
    private synchronized boolean createImageIfMissing(int imageWidth, int imageHeight, String filePath, int originalResourceId) {
        // An existing file counts as success without checking its size or contents. The method is
        // synchronized on the instance, so two threads cannot both find the file missing and write
        // it at the same time.
        if (MGFileManager.existsFile(filePath))
            return true;
        boolean createSuccess = false;
        try {
            createSuccess = createImage(filePath, imageWidth, imageHeight, originalResourceId);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return createSuccess;
    }

    /**
     * ダミー画像の(なければ)生成
     */
    private boolean createDummyImagesIfNecessary(ContentsInfo targetContent) {
        // Both dummy images come from R.drawable.viewer_dummy: "dummy_middle" scaled to the medium
        // size and "dummy_large" scaled to the large size. The first failure stops the method, so
        // a missing middle image means the large one is never attempted.
        if (targetContent == null) {
            Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary contentsInfo is null");
            return false;
        }

        // ダミー画像（中）を生成
        String filePath_dummy_middle = getContentsPath(targetContent, "dummy_middle", true);
        if (filePath_dummy_middle == null) {
            Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create path to middle dummy image");
            return false;
        }
        if (!createImageIfMissing(targetContent.mediumImageWidth, targetContent.mediumImageHeight,
                filePath_dummy_middle, R.drawable.viewer_dummy)) {
            Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create middle dummy image");
            return false;
        }

        // ダミー画像（大）を生成
        String filePath_dummy_large = getContentsPath(targetContent, "dummy_large", true);
        if (filePath_dummy_large == null) {
            Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create path to large dummy image");
            return false;
        }
        if (!createImageIfMissing(targetContent.largeImageWidth, targetContent.largeImageHeight,
                filePath_dummy_large, R.drawable.viewer_dummy)) {
            Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create large dummy image");
            return false;
        }
        return true;
    }

    /**
     * ローディング画像の生成
     */
    private boolean createLoadingImagesIfNecessary(ContentsInfo targetContent) {
        // Both loading images are scaled from R.drawable.loading_middle, "loading_image" to the
        // medium size and "loading_large" to the large size. As with the dummy images, the first
        // failure returns false.
        if (targetContent == null) {
            Log.e("PUBLIS", "MGContentsManager:createLoadingImagIfNecessarye contentsInfo is null");
            return false;
        }

        String filePath_loading_middle = getContentsPath(targetContent, "loading_image", true);
        if (filePath_loading_middle == null) {
            Log.e("PUBLIS",
                    "MGContentsManager:createLoadingImageIfNecessary fail to create path to middle loading image");
            return false;
        }
        if (!createImageIfMissing(targetContent.mediumImageWidth, targetContent.mediumImageHeight,
                filePath_loading_middle, R.drawable.loading_middle)) {
            Log.e("PUBLIS", "MGContentsManager:createLoadingImageIfNecessary fail to create middle loading image");
            return false;
        }

        String filePath_loading_large = getContentsPath(targetContent, "loading_large", true);
        if (filePath_loading_large == null) {
            Log.e("PUBLIS",
                    "MGContentsManager:createLoadingImageIfNecessary fail to create path to large loading image");
            return false;
        }
        if (!createImageIfMissing(targetContent.largeImageWidth, targetContent.largeImageHeight,
                filePath_loading_large, R.drawable.loading_middle)) {
            Log.e("PUBLIS", "MGContentsManager:createLoadingImageIfNecessary fail to create large loading image");
            return false;
        }
        return true;
    }

    public final boolean createLocalImageForId(String contentId) {
        if (contentId == null) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary contentId is null");
            return false;
        }
        // Only the first ContentsInfo from the info file is used; further issues in the same file
        // are ignored.
        ArrayList<ContentsInfo> infoList = loadContentsInfo(contentId);
        if (infoList == null || infoList.isEmpty()) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary fail to get ContentsInfo for " + contentId);
            return false;
        }

        return createLocalImages(infoList.get(0));
    }

    /**
     * ローカル画像の(なければ)生成
     *
     * @param targetContent 対象作品のContentsInfo
     */
    public final boolean createLocalImages(ContentsInfo targetContent) {
        // A false result means either an error or a work whose format is not 1, because only
        // format-1 works get generated images.
        if (targetContent == null) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary contentsInfo is null");
            return false;
        }

        // コンテンツフォーマットが1の作品のみダミー画像/ローディング画像を生成する
        if (targetContent.contentFormat != 1) {
            return false;
        }
        /* ダミー画像生成 */
        if (!createDummyImagesIfNecessary(targetContent)) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary fail to create dummy image for "
                    + targetContent.contentId);
            return false;
        }

        /* ローディング画像生成 */
        if (!createLoadingImagesIfNecessary(targetContent))
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary fail to create loading image for "
                    + targetContent.contentId);

        return true;
    }

    /**
     * ブックマークをまとめて保存する。
     *
     * @param bookmarkType ブックマークタイプ
     * @param array 保存するブックマークのリスト
     * @return 保存に成功した場合true
     */
    private static boolean saveBookMarksOfType(int bookmarkType, MGDatabaseManager dm, String targetId,
            ArrayList<BookMarkListItem> array) {
        // Unlike the public wrappers, an empty list returns false here.
        if (array.isEmpty())
            return false;

        // アイテムの保存
        boolean saveSuccess = dm.saveBookmarks(bookmarkType, array);
        // The shelf entry is marked changed only after the save succeeds, so a failed save leaves
        // the shelf untouched.
        if (saveSuccess) {
            dm.markShelfContentChanged(targetId);
        }
        return saveSuccess;
    }

    /**
     * 引数の文字列と同じ文字列が既に登録されていればそれを返し、なければ登録して返す.
     *
     * @param value 対象の文字列
     * @return 登録済みの同じ文字列
     */
    final synchronized String internString(String value) {
        // Returns the first instance stored for an equal string, so equal strings share one
        // object. The table grows without bound and holds every distinct value for the life of the
        // instance; the method is synchronized because a HashMap cannot take concurrent puts.
        String ret = internedStrings.get(value);
        if (ret != null)
            return ret;

        ret = value;
        internedStrings.put(value, ret);
        return ret;
    }

    /**
     * tagGroupSummaryのMapを読み取ってtagGroupの配列に格納する.
     *
     * @param tagGroupSummaryObj tagGroupSummaryのMap
     * @param toTagGroupArray 格納先のtagGroupの配列
     * @throws JSONException
     */
    final void addTagGroups(Map<String, Object> tagGroupSummaryObj,
            ArrayList<MGOnlineContentsListItem.TagGroupInfo> toTagGroupArray) throws JSONException {
        for (String key : tagGroupSummaryObj.keySet()) {

            String tagGroupType = internString(key);
            // Values come from Gson-built maps, where every JSON number is a Double; intValue
            // truncates, so 3.0 becomes 3. A value that is not a Double throws ClassCastException
            // instead of the declared JSONException. The interned key is equal to the map key, so
            // the lookup finds the same entry.
            int count = ((Double) tagGroupSummaryObj.get(tagGroupType)).intValue();

            MGOnlineContentsListItem.TagGroupInfo t = new MGOnlineContentsListItem.TagGroupInfo(tagGroupType, count);
            toTagGroupArray.add(t);
        }
    }

    /**
     * Jsonのバイト配列からコンテンツリストを取得,パースする。
     *
     * @return パース結果
     */
    public final LightContentsList getLightContentsList(final byte[] byteArray,
            final MGTaskManager.Cancellable cancellable) {
        // Never returns null. Before initialize, or when parsing adds nothing, the result keeps an
        // empty item list.
        LightContentsList result = new LightContentsList();
        if (this.contentsV2Tool != null) {
            this.contentsV2Tool.parseLightContentsJson(byteArray, cancellable, result);
        } else {
            Log.e("PUBLIS", "MGContentsManager:getLightContentsListAndTotalEntries() "
                    + "mContentsV2Tool = " + this.contentsV2Tool);
        }
        return result;
    }

    /**
     * DBアクセス処理をトランザクション内で実施するランナー呼び出しを行う。
     * @param runner 実行するDB処理ランナー
     * @return 実行結果
     */
    /** Logs a numbered point of a long list update, with the free memory at that point. */
    final void logCheckpoint(String point) {
        // freeMemory reports the unused part of the heap in bytes, so successive checkpoints show
        // how much memory the update is using.
        Log.d("PUBLIS", "MGContentsManager: checkpoint " + point + " free=" + Runtime.getRuntime().freeMemory());
    }

    final UpdateDbResult runDbTransaction(MGDatabaseManager.WriteTransactinableRunner runner) {
        try {
            // The database layer returns an int that fromInt maps by ordinal: 0 is RESULT_OK, 1 is
            // RESULT_OK_RECEIVE_CONTENT_EMPTY, 2 is RESULT_NG and 3 is RESULT_CANCEL. Any other
            // value becomes RESULT_NG. The gc in finally runs even when the runner throws.
            int rawResult = databaseManager.runInContentListTransaction(runner);
            return UpdateDbResult.fromInt(rawResult);
        } finally {
            System.gc();
        }
    }

    static void cacheOnlineItem(boolean hasSavedItems, MGOnlineContentsListItem item) {
        // Once the cache reports 10000 entries, new ids are dropped, but an id that is already
        // cached is still refreshed.
        if (onlineItemCache.size() >= 10000 && !onlineItemCache.containsKey(item.contentId))
            return;
        OnlineContentsItemCache cache = onlineItemCache;
        cache.totalItems.put(item.contentId, item);
        // The saved list gets the item only when the caller asks for it, an update is running
        // (savedItems is non-null) and the id is not there yet. The saved list therefore keeps the
        // first version it was given.
        if (hasSavedItems && cache.savedItems != null && !cache.savedItems.containsKey(item.contentId)) {
            cache.savedItems.put(item.contentId, item);
        }
    }

    /**
     * 最近開いた作品のキャッシュにある作品を保存中のリストに戻す。
     *
     * @param cid 作品ID
     */
    static void restoreItemFromCache(String cid) {
        // Only items in the recent cache can be restored. The call needs an update to be running,
        // because savedItems is dereferenced directly. The same 10000 cap as cacheOnlineItem
        // applies to new ids.
        MGOnlineContentsListItem item = onlineItemCache.recentCache.get(cid);
        if (item == null)
            return;
        if (onlineItemCache.savedItems.size() >= 10000 && !onlineItemCache.savedItems.containsKey(cid))
            return;
        onlineItemCache.savedItems.put(cid, item);
    }

    static void cacheItemIfAbsent(String cid, MGOnlineContentsListItem item) {
        // The item goes only into the recent cache, and only when no cache layer already holds the
        // id.
        if (!onlineItemCache.containsKey(cid)) {
            onlineItemCache.recentCache.put(cid, item);
        }
    }

    static void cacheSubContents(String contentId, MGOnlineContentsListItem.V2StyleSubContents[] subContents) {
        subContentsCache.put(contentId, subContents);
    }

    static void promoteDownloadingItem(String cid) {
        OnlineContentsItemCache cache = onlineItemCache;
        MGOnlineContentsListItem item = cache.detailItems.get(cid);
        // && binds tighter than ||, so the move is skipped when the item is absent, when no update
        // is running, or when the saved list is at 10000 and the id is new. With 10000 saved items
        // that already include cid, the entry is overwritten and the move still happens.
        if (item == null
                || cache.savedItems == null
                || cache.savedItems.size() >= 10000
                && !cache.savedItems.containsKey(cid))
            return;
        // The item is moved from the detail cache into the saved list, so it stays in the saved
        // list after the update ends.
        cache.savedItems.put(cid, item);
        cache.detailItems.remove(cid);
    }

    /**
     * ダウンロード済み作品リスト(MGDownloadedContentsListItem)を作品IDから取得する.
     *
     * @param contentsId 作品ID
     * @return 作品IDに対応するMGDownloadedContentsListItem.(ない場合null).
     */
    public final MGDownloadedContentsListItem getDownloadedItem(String contentsId) {
        listReadLock.lock();
        try {
            return downloadedItems.get(contentsId);
        } finally {
            listReadLock.unlock();
        }
    }

    /**
     * 作品リストに読み取りロックをかけた上で
     * 与えられたrunnerの動作を実施する。
     *
     * @param runner
     * @return
     */
    public static int runContentsListOperation(ContentsListOperationRunner runner) {
        contentsReadLock.lock();
        try {
            // The snapshot helper takes the read lock again, which a reentrant lock allows. The
            // runner gets the same unmodifiable list object until a writer clears
            // contentsListSnapshot.
            return runner.run(getContentsListSnapshot());
        } finally {
            contentsReadLock.unlock();
        }
    }

    public interface ContentsListOperationRunner {
        public int run(List<MGOnlineContentsListItem> cl);
    }

    /**
     * 作品リストに書き込みロックをかけた上で
     * 与えられたrunnerの動作を実施する。
     *
     * @param runner
     * @return
     */
    public static int runContentsListOperationWrite(ContentsListOperationRunner runner) {
        contentsWriteLock.lock();
        try {
            // Holding the write lock, this thread may still take the read lock inside
            // getContentsListSnapshot, because ReentrantReadWriteLock lets a writer also acquire
            // the read lock. The runner therefore sees the snapshot while no reader can run.
            return runner.run(getContentsListSnapshot());
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * ダウンロード済み作品リストに読み取りロックをかけた上で
     * 与えられたrunnerの動作を実施する。
     *
     * @param runner
     * @return 常に0
     */
    public final int runDownloadedListOperation(DownloadedListOperationRunner runner) {
        listReadLock.lock();
        try {
            Collections.unmodifiableList(
                    new ArrayList<MGDownloadedContentsListItem>(downloadedItems.values()));

            // The runner's own int is discarded, and the method always returns 0. The runner runs
            // while listReadLock is held, so taking listWriteLock inside it would block forever,
            // because a read lock cannot be upgraded.
            runner.run();

        } finally {
            listReadLock.unlock();
        }
        return 0;
    }

    public interface DownloadedListOperationRunner {
        public int run();
    }

    public static boolean isContentsCacheEmpty() {
        contentsReadLock.lock();
        try {
            // Emptiness is judged by OnlineContentsItemCache, under the read lock so a concurrent
            // writer cannot be halfway through a change.
            return onlineItemCache.isEmpty();
        }finally {
            contentsReadLock.unlock();
        }
    }

    public static int getContentsCacheSize() {
        contentsReadLock.lock();
        try {
            return onlineItemCache.size();
        }finally {
            contentsReadLock.unlock();
        }
    }

    private static List<MGOnlineContentsListItem> getContentsListSnapshot() {
        contentsReadLock.lock();
        try {
            if (contentsListSnapshot != null)
                return contentsListSnapshot;

            // Built lazily and then reused. setContentPurchasedDate2, updateContentField,
            // applyUpdatedItems and clearContentsCache set contentsListSnapshot to null, so the
            // next call copies onlineItemCache.values() again. The copy is wrapped as
            // unmodifiable, so runners cannot change the shared list.
            return contentsListSnapshot = Collections.unmodifiableList(
                    new ArrayList<MGOnlineContentsListItem>(onlineItemCache.values())
            );

        } finally {
            contentsReadLock.unlock();
        }
    }

    /**
     * ダウンロード済みのコンテンツリストを再読み込みする
     */
    public final int reloadDownloadedItems() {
        listWriteLock.lock();
        try {
            // Clearing and reloading happen under one write-lock hold, so a reader never sees the
            // map empty or half filled. The return value is whatever count loadDownloadedContents
            // reports.
            downloadedItems.clear();
            return databaseManager.loadDownloadedContents(downloadedItems);
        } finally {
            listWriteLock.unlock();
        }
    }

    /**
     * 作品リストの更新中に、必要ならDBから作品リストを読み込み直し、各作品の状態を更新する。
     *
     * @return 更新後の作品数
     */
    final int refreshContentsList(final boolean isUserDataRefresh, final boolean lockRequired) {
        // Requires a list update to be in progress, meaning the cache holds a saved list;
        // otherwise it throws IllegalStateException.
        if (!onlineItemCache.hasSavedItems())
            throw new IllegalStateException("this method MUST be called while contents list is updating.");

        final Map<String, MGOnlineContentsListItem> loaded = new HashMap<String, MGOnlineContentsListItem>();
        if (isUserDataRefresh) {
            contentsReadLock.lock();
            int offset = 0, loadCount = 1;
            try {
                // Loads the database list in pages, advancing the offset by each call's count
                // until a call returns 0. For example, counts of 120, 80 and 0 read from offsets
                // 0, 120 and 200. The read lock is released before the write lock is taken below,
                // because a read lock cannot be upgraded; another writer may run in between.
                while (loadCount > 0) {
                    loadCount = databaseManager.contentListManager.loadCategorizedList(loaded, contentsReadLock,
                            contentsWriteLock, offset);
                    offset += loadCount;
                }
            } finally {
                contentsReadLock.unlock();
            }
        }
        // A user data refresh replaces the current map, so it takes the write lock.
        (isUserDataRefresh ? contentsWriteLock : contentsReadLock).lock();
        try {
            final Map<String, MGOnlineContentsListItem> dbList = loaded;
            onlineItemCache.applyOperator(new OnlineContentsItemCache.CacheOperator() {
                @Override
                public final void operate(
                        Map<String, MGOnlineContentsListItem> list,
                        Map<String, MGOnlineContentsListItem> saved
                        ) {
                    Collection<MGOnlineContentsListItem> targetList = null;
                    if (isUserDataRefresh) {
                        // On a user-data refresh the cached map is replaced by the rows just
                        // loaded, and each item gets the shared CoverRenderer again.
                        list.clear();
                        list.putAll(dbList);

                        targetList = list.values();
                        for (MGOnlineContentsListItem item : targetList)
                            item.setCoverRenderer(coverRenderer);
                    }

                    if (targetList == null)
                        targetList = list.values();

                    // updateItemStatus reads downloadedItems, so listReadLock is held for the
                    // walk; it is taken after the contents lock.
                    listReadLock.lock();
                    try {
                        // The caller's lockRequired is passed as updateItemStatus's
                        // removeNonPurchased argument, and item locking is passed as false. So
                        // lockRequired here decides whether downloaded copies of unpurchased items
                        // are queued for deletion.
                        for (MGOnlineContentsListItem item : targetList)
                            updateItemStatus(item, lockRequired, false);
                    } finally {
                        listReadLock.unlock();
                    }
                }
            });
            // Counts totalItems after the operator has run, so a user-data refresh reports the
            // number of rows loaded from the database.
            return onlineItemCache.totalItems.size();

        } finally {
            (isUserDataRefresh ? contentsWriteLock : contentsReadLock).unlock();
        }
    }

    /**
     * ダウンロード状態と初期状態を作品に反映させる
     *
     * @param item 対象作品
     */
    public final boolean updateItemStatus(MGOnlineContentsListItem item, boolean removeNonPurchased, boolean lockRequired) {
        // A null item returns false; any other item ends with true. The method reads
        // downloadedItems without taking listLock itself; refreshContentsList holds listReadLock
        // around its calls.
        if ( item == null ) {
            Log.w("PUBLIS", "MGContentsManager:refreshOnlineContentsList skip because item == null");
            return false;
        }

        // ダウンロード状態の反映
        if (item != null && downloadedItems.containsKey(item.contentId)) {
            MGDownloadedContentsListItem downloadedItem = downloadedItems.get(item.contentId);
            // Recomputed only while the item reports not purchased and not downloaded. A locked
            // download becomes LOOKINSIDE_DOWNLOADED; a download of a purchased or bundled item
            // becomes PURCHASED_AND_DOWNLOADED; a purchase without download becomes
            // PURCHASED_AND_NODOWNLOADED; anything else becomes NOPURCHASED_NODOWNLOADED.
            if (item.isNotPurchasedNotDownloaded()) {
                ContentsListStatus.ContentsStatus reqStatus;
                if (downloadedItem != null && downloadedItem.isLocked) {
                    reqStatus = ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED;
                }else if (downloadedItem != null
                        && (item.isPurchased() || item.bundled)) {
                    reqStatus = ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED;
                } else if (item.isPurchased()) {
                    reqStatus  = ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED;
                } else {
                    reqStatus = ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED;
                }
                // lockRequired picks setStatus over updateStatus. The same choice recurs for every
                // status change below.
                if (lockRequired) {
                    item.setStatus(reqStatus);
                } else {
                    item.updateStatus(reqStatus);
                }
            }

           // If the item still reports not purchased and not downloaded after the update above,
           // its downloaded copy is deleted in the background. lockRequired is passed as
           // deleteContentsAsync's isUserDataRefresh, which chooses between setHidden and writing
           // the hidden field directly.
           if (removeNonPurchased && downloadedItem != null && (item.isNotPurchasedNotDownloaded())) {
               deleteContentsAsync(item.contentId, lockRequired);
            }
        } else {
            Log.w("PUBLIS",
                    "MGContentsManager:setDownloadedStatus skip because item == null or not saved mDownloadContentsList");
        }

        // 初期状態の反映
        if (item == null) {
            Log.w("PUBLIS", "MGContentsManager:setInitialStatus skip because item == null");
        } else {
            // The ready mark is applied under the item's own write lock when lockRequired is set.
            if (item.isReady()) {
                if (lockRequired) {
                    item.writeLock.lock();
                    try {
                        item.markReady();
                    } finally {
                        item.writeLock.unlock();
                    }
                } else {
                    item.markReady();
                }
            }

            // An item that is purchased and downloaded has that status asserted again. Otherwise
            // the status is reset unless it is one of the look-inside or download states listed in
            // the check below, so a transfer in progress is never reset here.
            if (item.isPurchasedAndDownloaded()) {
                if (lockRequired) {
                    item.setStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED);
                } else {
                    item.updateStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED);
                }
            } else if (item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                @Override
                public boolean check(MGOnlineContentsListItem checkedItem) {
                    // A download or look-inside in progress keeps its status.
                    ContentsListStatus.ContentsStatus status = checkedItem.getStatus();
                    return status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED
                        && status != ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
                        && status != ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                        && status != ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
                        && status != ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                        && status != ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING
                        && status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
                        && status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
                        && status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
                        && status != ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING;
                }
            })) {
                // A purchased item that is free falls into the else branch: for example, a
                // purchased free item with no download ends up NOPURCHASED_NODOWNLOADED.
                if (item.isPurchased() && (!item.isFree())) {
                    if (lockRequired) {
                        item.setStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                    } else {
                        item.updateStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                    }
                } else {
                    if (lockRequired) {
                        item.setStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
                    } else {
                        item.updateStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
                    }
                }
            }
        }

        // Attaches the manager's listener, so later status changes of this item reach observers
        // and, for the two statuses handled in the listener, leave the page cache.
        item.status.setStatusChangedListener(statusChangedListener);
        return true;
    }

    /**
     * 作品データの削除 ダウンロード済管理リストからも除去する
     *
     * @param contentsId
     */
    public final void deleteContents(String contentsId, DeletionTarget deletionTarget) {
        // The online item is hidden while its data goes away, so list views skip it. It is shown
        // again after the files are deleted.
        MGOnlineContentsListItem onlineItem = findOnlineItem(contentsId, false);
        if (onlineItem != null) {
            onlineItem.setHidden(true);
        }

        // The database row and the in-memory entry are removed together under the list write lock,
        // so a reader never finds one without the other. The files are deleted after this lock is
        // released, under deletionLock instead.
        listWriteLock.lock();
        try {
            databaseManager.deleteContentsInfo(contentsId);
            downloadedItems.remove(contentsId);
        } finally {
            listWriteLock.unlock();
        }

        deleteContentsFiles(contentsId, deletionTarget);

        if (onlineItem != null)
            onlineItem.setHidden(false);
    }

    /**
     * 非同期で作品データを削除する.
     * @param contentId
     * @param isUserDataRefresh
     */
    protected final void deleteContentsAsync(final String contentId, boolean isUserDataRefresh) {
        // A null id does nothing. The item is hidden right away, before the deletion is queued, so
        // the list hides it at once.
        if (contentId == null)
            return;
        final MGOnlineContentsListItem item = findOnlineItem(contentId, false);
        // The else pairs with the inner if, so when the item exists isUserDataRefresh chooses
        // between setHidden and setting the field directly. When no item is found, nothing is
        // hidden.
        if (item != null)
            if (isUserDataRefresh)
                item.setHidden(true);
            else
                item.hidden = true;

        try {
            backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    deleteContents(contentId, DeletionTarget.DELETE_ALL);
                    if (item != null)
                        item.setHidden(false);
                }
            });
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            // 削除を実行できなかったので非表示状態を戻す
            if (item != null)
                if (isUserDataRefresh)
                    item.setHidden(false);
                else
                    item.hidden = false;
        }
    }

    public enum DeletionTarget {
        /**
         * DELETE_ALL removes the whole work folder, while KEEP_LICENSE deletes every file in it
         * except the license file.
         */
        DELETE_ALL,
        KEEP_LICENSE,
    }

    public final boolean hasCurrentContents() {
        return currentContents != null;
    }

    public final ContentsInfo getCurrentContentsInfo() {
        // Returns the volatile field as it is, which is null when no work is selected.
        if (currentContents != null)
            return currentContents;
        else
            return null;
    }

    /**
     * 作品IDからオンライン作品リストのアイテムを取得.
     *
     * @param contentsId
     * @return 見つからなければnull
     */
    public static MGOnlineContentsListItem getOnlineItem(String contentsId) {
        return findOnlineItem(contentsId, false);
    }

    public static MGOnlineContentsListItem findOnlineItem(String contentsId, boolean restrict) {
        // The lock is taken before the null check and released on both return paths. With restrict
        // false the search order is current list, detail, recent and then page cache, and the
        // first hit wins. With restrict true only the current list is consulted: an id held only
        // in the recent cache is found without restrict but gives null with it.
        contentsReadLock.lock();
        if ( null == contentsId ) {
            contentsReadLock.unlock();
            return null;
        }
        try {
            MGOnlineContentsListItem i = onlineItemCache.getCurrentItem((Object) contentsId);
            if (!restrict && i == null)
                i = onlineItemCache.getDetailItem(contentsId);
            if (!restrict && i == null)
                i = onlineItemCache.getRecentItem(contentsId);
            if (!restrict && i == null)
                i = onlineItemCache.getPageItem(contentsId);
            return i;

        } finally {
            contentsReadLock.unlock();
        }
    }

    public static MGOnlineContentsListItem.V2StyleSubContents[] getSubContents(String contentId) {
        contentsReadLock.lock();
        try {
            return subContentsCache.get(contentId);
        } finally {
            contentsReadLock.unlock();
        }
    }

    interface OnContentsStatusChangedListener {
        public void onStatusChanged(final String contentId, final ContentsListStatus.ContentsStatus status);
    }

    public static String replaceCachedItem(MGOnlineContentsListItem item) {
        contentsReadLock.lock();
        try {

            // The id is copied into a new String so the cache key is a separate object from the
            // item's own id. Removing before putting replaces any earlier entry for the same id.
            String cid = new String(item.getContentsId());
            onlineItemCache.recentCache.remove(cid);
            onlineItemCache.recentCache.put(cid, item);
            return cid;
        } finally {
            contentsReadLock.unlock();
        }
    }

    /**
     * 指定したコンテンツのファイルを削除する
     *
     * @param contentsId
     */
    public static void deleteContentsFiles(String contentsId, DeletionTarget deletionTarget) {
        synchronized (deletionLock) {

            // The trailing separator makes the folder path "<id>/".
            String folderToDelete = contentsId + File.separatorChar;

            switch (deletionTarget) {
            case DELETE_ALL:
                MGFileManager.deleteRecursively(folderToDelete);
                break;
            case KEEP_LICENSE:
                // Every name except exactly "license" matches one of the three alternatives: names
                // that do not start with "license", names with a character before "license", and
                // "license" followed by more characters. So "page_001" and "license.bak" are
                // deleted and "license" is kept.
                String regex = "^(?!license).*$|.+license.*|license.+"; // license ファイル以外を削除する
                MGFileManager.deleteMatchingFiles(folderToDelete, regex);
                break;
            default:
                break;
            }
        }
    }

    /**
     * 引数で指定したページ数と画像タイプに対応したファイルのパスを返す
     *
     * @param pageNum ページ数 0始まり
     * @param imageType 1:大 2:中 3:サムネイル 4:テキスト 5:レイヤー
     * @return ないときはnull
     */
    public final String getContentsFilePath(int pageNum, int imageType) {

        // Builds "<id>/<prefix>_NNN..." where NNN is the 1-based page padded to three digits. For
        // id "A", prefix "p", page 0, type 1 and suffix ".jpg" the result is "A/p_001_large.jpg".
        // Type 4 adds only the text suffix, and type 5 adds "_layer" with the JSON suffix. A page
        // index of 999 or more produces four or more digits. Any other type returns null.
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null)
            return null;

        if (contentsInfo != null) {
            StringBuilder sb = new StringBuilder(contentsInfo.contentId);
            sb.append(File.separatorChar);
            sb.append(contentsInfo.imagePrefix);
            switch (imageType) {
            case 1:
                sb.append(String.format("_%03d", pageNum + 1));
                sb.append("_large");
                return sb.append(contentsInfo.imageSuffix).toString();
            case 2:
                sb.append(String.format("_%03d", pageNum + 1));
                sb.append("_medium");
                return sb.append(contentsInfo.imageSuffix).toString();
            case 3:
                sb.append(String.format("_%03d", pageNum + 1));
                sb.append("_thumbnail");
                return sb.append(contentsInfo.imageSuffix).toString();
            case 4:
                sb.append(String.format("_%03d", pageNum + 1));
                return sb.append(contentsInfo.textSuffix).toString();
            case 5:
                sb.append(String.format("_%03d", pageNum + 1));
                sb.append("_layer");
                return sb.append(contentsInfo.jsonSuffix).toString();
            default:
                break;
            }
        }
        return null;
    }

    /**
     * setPageStateで設定したページ情報から、ページ画像のパスを取得する.
     * @param imageType ページのインデックス (pageDirectionが1の場合は逆順で数える)
     * @return 画像パス. ページ情報が未設定の場合はnull
     */
    public final String getPageFilePath(int imageType) {
        // Each volatile field is read once into a local, so one path is built from the values read
        // at that moment even if setPageState runs during the call.
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null || this.currentPage == -1 || this.pageTotal == -1
                || this.pageNameInfix == null)
            return null;

        int tempCurrentPage = this.currentPage;
        int tempPageDirection = this.pageDirection;
        int tempPageTotal = this.pageTotal;
        String tempPageNameInfix = this.pageNameInfix;

        if (contentsInfo == null)
            return null;

        StringBuilder sb = new StringBuilder(contentsInfo.contentId);
        sb.append(File.separatorChar);
        sb.append(contentsInfo.imagePrefix);

        // Mirroring uses pageTotal. For example, with currentPage 3, infix "sp", pageTotal 5 and
        // direction 1, index 0 becomes 4, and the path is "<id>/<prefix>_003_sp_005" followed by
        // the image suffix.
        if (tempPageDirection == 1)
            imageType = tempPageTotal - 1 - imageType;
        sb.append(String.format("_%03d_", tempCurrentPage));
        sb.append(tempPageNameInfix);
        sb.append(String.format("_%03d", imageType + 1));
        return appendPath(sb.toString(), contentsInfo.imageSuffix);
    }

    /**
     * 二つの文字列を連結する
     *
     * @param prefixPath
     * @param suffix
     * @return
     */
    public static String appendPath(String prefixPath, String suffix) {
        return new StringBuilder(prefixPath).append(suffix).toString();
    }

    public final String getCommonDummyLargePath() {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null)
            return null;

        if (contentsInfo == null)
            return null;
        // Gives "<id>/<prefix>_common_dummy_large<suffix>", one file per work rather than per
        // page.
        return new StringBuilder(contentsInfo.contentId).append(File.separatorChar).append(contentsInfo.imagePrefix)
                .append("_common_dummy_large").append(contentsInfo.imageSuffix).toString();
    }

    /**
     * ビューア表示ページ数をファイル名の番号に変換する.
     *
     * @param pageNum ビューアのページ数
     * @return ファイル名の番号
     */
    public final int convertPageToFileSuffix(int pageNum) {
        ContentsInfo info = getCurrentContentsInfo();
        if (info == null) {
            // Throws IllegalStateException instead of returning a sentinel when no work is
            // selected.
            throw new IllegalStateException(
                    "MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
        }
        // clampPageNumber turns the 0-based index into a 1-based number kept within the work's
        // pageCount.
        return clampPageNumber(pageNum, info.pageCount);
    }

    public final int convertNativePage(int pageNum) {
        ContentsInfo info = getCurrentContentsInfo();
        if (info == null) {
            throw new IllegalStateException(
                    "MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
        }
        // Turns a 1-based page into a 0-based index with wrap-around. With 10 pages, 5 gives 4, 10
        // gives 9, -1 gives 9 and 11 gives 1, while 0 falls through to the last branch and gives
        // -1.
        int pages = info.pageCount;
        if (pageNum < 0)
            pageNum = pages - 1;
        else if (pageNum > pages)
            pageNum = 1;
        else
            pageNum -= 1;

        return pageNum;
    }

    /**
     * ページ番号を逆順のインデックスに変換する
     *
     * @param pageNum ビューアのページ数
     * @return 逆順のインデックス
     */
    public final int reversePageIndex(int pageNum) {

        ContentsInfo info = getCurrentContentsInfo();
        if (info == null) {
            throw new IllegalStateException(
                    "MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
        }
        // For a look-inside work, the page count comes from the license range and the page is
        // first shifted down by one.
        int count = 0;
        // 試し読みの場合は許可されたページ数を使う
        if (info.isLookInside) {
            count = getLookInsidePageCount();
            pageNum--;
        } else
            count = info.pageCount;

        // With count 10, 0 gives 9 and 3 gives 6. A page above count gives 9, a negative page
        // gives 0, and a page exactly equal to count gives -1.
        pageNum = pageNum < 0 ? 0 : pageNum > count ? count - 1 : count - pageNum - 1;
        return pageNum;
    }

    // バイト列よりライセンス(JSON)をパースする。
    private static MGLicense parseLicenseJson(byte[] json) {
        // Gson reads JSON numbers as Double, which explains the Double casts below. Only the first
        // license object is used. Fields read: agreement.content_id, permission, url_prefix,
        // content_version, content_format, jar_file_name and jar_file_size, the optional layer
        // jar, and the "contents" list of name and size pairs. A missing required key or a wrong
        // type throws inside the try, and the method returns null.
        if (json == null)
            return null;

        MGLicense lic = null;
        try {
            Gson gson = new Gson();
            List<Map> array = null;
            try {
                array = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(json)),
                        licenseListType);
            }catch (JsonSyntaxException e) {
                // 配列でない場合は単一のオブジェクトとして読み直す
                Map licMap = gson.fromJson(
                        new InputStreamReader(new ByteArrayInputStream(json)), Map.class);
                array = Collections.singletonList(licMap);
            }
            if (array.size() > 0) {
                Map<String, Object> jsonObject = array.get(0);
                // [version]
                jsonObject.get("version");
                // [agreement] 使用許諾
                Map<String, Object> agreementObject = (Map<String, Object>) jsonObject.get("agreement");
                // 使用許諾[content_id]
                String content_id = (String) agreementObject.get("content_id");
                // 使用許諾[key]
                agreementObject.get("key");
                // 使用許諾[permission]
                String permission = null;
                if (agreementObject.containsKey("permission")) {
                    // A nested object comes back as a Gson map whose toString looks like "{a=b}".
                    // Replacing '=' with ':' turns it into "{a:b}", and it also changes any '='
                    // inside the values.
                    permission = agreementObject.get("permission").toString();
                    permission = permission.replace('=', ':');
                }
                // 使用許諾[content_type]
                agreementObject.get("content_type");
                // 使用許諾[url_prefix]
                String urlPrefix = (String) agreementObject.get("url_prefix");
                // 使用許諾[datetime]
                if (agreementObject.containsKey("datetime"))
                    agreementObject.get("datetime");
                // 使用許諾[content_version]
                String content_version = null;
                if (agreementObject.containsKey("content_version")) {
                    // For example, 102.0 becomes 102 and then "1.0.2". When content_version is
                    // absent, the version stays null, the MGLicense constructor throws inside
                    // parseVersionNumber, and the method returns null.
                    content_version = formatVersion(((Double) agreementObject.get("content_version")).intValue(),
                            null);
                }
                // 使用許諾[content_format]
                int content_format = 1;
                if (agreementObject.containsKey("content_format")) {
                    String sContentFormat = (String) agreementObject.get("content_format");
                    content_format = getContentFormatCode(sContentFormat);
                }

                // 使用許諾[jar_file_name]
                String jar_file_name = (String) agreementObject.get("jar_file_name");
                // 使用許諾[jar_file_size]
                long jar_file_size = ((Double) agreementObject.get("jar_file_size")).intValue();

                String layer_jar_file_name = null;
                long layer_jar_file_size = 0;
                if (agreementObject.containsKey("layer_jar_file_name")) {
                    layer_jar_file_name = (String) agreementObject.get("layer_jar_file_name");
                    // The layer jar size is read only for a non-empty name. Otherwise it stays 0,
                    // and verifyLicenseJar then skips the jar check.
                    if (layer_jar_file_name.length() != 0) {
                        layer_jar_file_size = ((Double) agreementObject.get("layer_jar_file_size")).intValue();
                    }
                }

                ArrayList<MGDLFileItem> contentsList = new ArrayList<MGDLFileItem>();
                ArrayList list = (ArrayList) jsonObject.get("contents");
                for (int i = 0; i < list.size(); ++i) {
                    Map<String, Object> item = (Map<String, Object>) list.get(i);
                    // [content_file_name]
                    String fileName = (String) item.get("content_file_name");
                    // [content_file_size]
                    long fileSize = ((Double) item.get("content_file_size")).intValue();
                    contentsList.add(new MGDLFileItem(fileName, fileSize));
                }
                lic = new MGLicense(content_id, permission, urlPrefix, content_version, content_format, jar_file_name,
                        jar_file_size, layer_jar_file_name, layer_jar_file_size, contentsList);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lic;
    }

    // 購入情報に包まれた形式のライセンスをパースする。
    private static MGLicense parseLicenseFromPurchase(byte[] json) {
        if (json == null) {
            return null;
        }

        MGLicense lic = null;
        try {
            Gson gson = new Gson();
            // The file is an outer object whose "license" key holds the license object. It is
            // wrapped back into a one-element array and serialized again, so parseLicenseJson
            // handles every license format with one parser. A missing "license" key yields a null
            // element, which that parser turns into null.
            Map<String, Object> o = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(json)), Map.class);
            // [purchased_date]
            o.get("purchased_date");
            Map<String, Object> agreementObject = (Map<String, Object> )(o.get("license"));
            // 配列形式に戻してからパースする
            ArrayList<Map<String,Object>> list = new ArrayList<Map<String, Object>>();
            list.add(agreementObject);
            String licJSONString = gson.toJson(list, licenseListType);
            lic  = parseLicenseJson(licJSONString.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lic;
    }

    // "license" キーの下にライセンスが入った形式のライセンスをパースする。
    private static MGLicense parseLicenseFromEnvelope(byte[] json) {
        if (json == null) {
            return null;
        }

        MGLicense lic = null;
        try {
            Gson gson = new Gson();
            // Same unwrapping as parseLicenseFromPurchase, reading the "license" key directly from
            // the parsed object.
            Map<String, Object> agreementObject = (Map<String, Object>) gson.fromJson(
                    new InputStreamReader(new ByteArrayInputStream(json)), Map.class).get("license");
            // 配列形式に戻してからパースする
            ArrayList<Map<String,Object>> list = new ArrayList<Map<String, Object>>();
            list.add(agreementObject);
            String licJSONString = gson.toJson(list, licenseListType);
            lic  = parseLicenseJson(licJSONString.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return lic;
    }

    /**
     * 再ダウンロード予定の作品IDをクリアする。
     *
     * @return クリアした場合true
     */
    public final boolean clearPendingId() {
        // Returns false when no work is open. Otherwise any value that is not the empty string,
        // including null, is replaced by "" and the method reports true.
        if (currentContents == null)
            return false;
        if (!"".equals(pendingContentId)) {
            pendingContentId = "";
            return true;
        }
        return false;
    }

    /**
     * 再ダウンロード予定の作品のcontent idを返す.
     *
     * @return 再ダウンロード予定の作品のcontent id.
     */
    public final String getPendingId() {
        return this.pendingContentId;
    }

    /**
     * 作品IDとファイル名からファイルのパスを取得する。
     *
     * @param info
     * @param fileName
     * @param lookupInfix
     * @return infoがnullの場合はnull
     */
    private static String getContentsPath(ContentsInfo info, String fileName, boolean lookupInfix) {
        if (info == null)
            return null;

        // Joins "<id>/<fileName>" and lets MGFileManager resolve the actual location; lookupInfix
        // is passed through unchanged.
        return MGFileManager.getFilePathWithLookup(info.contentId + File.separatorChar + fileName, lookupInfix);
    }

    /**
     * 現在選択されている作品のファイルのパスを取得する。
     *
     * @param fileName
     * @return
     */
    public final String getCurrentPath(String fileName) {
        ContentsInfo info = getCurrentContentsInfo();
        if (info == null)
            return null;
        return getContentsPath(info, fileName, false);
    }

    /**
     * ライセンスファイルをバイト配列として読み込む。読み込めなければnullを返す。
     *
     * @param aContentFolder
     * @return
     */
    public static byte[] readLicenseFile(String aContentFolder) {
        // The license always sits at "<folder>/license". An IOException is logged and gives null.
        StringBuilder licenseFilePath = new StringBuilder(aContentFolder);
        licenseFilePath.append(File.separatorChar);
        licenseFilePath.append("license");

        byte[] licenseBuffer = null;
        try {
            licenseBuffer = MGFileManager.readFileBytes(licenseFilePath.toString());
        } catch (IOException e) {
            e.printStackTrace();

        }
        return licenseBuffer;
    }

    private static void loadLookInsideInfo(ContentsInfo info, String primaryKey, String secondaryKey) {
        // Returns early once both bounds are known, so the license is read only the first time.
        // While either bound is still -1, every call reads and decrypts the license again.
        if (info.lookInsideFirstPage != -1 && info.lookInsideLastPage != -1)
            return;

        byte[] licenseBuffer = readLicenseFile(info.contentId);
        licenseBuffer = decryptLicense(licenseBuffer, primaryKey.getBytes(),
                secondaryKey != null ? secondaryKey.getBytes() : null);

        // ライセンスファイルをパース開始
        MGLicense license = null;
        // The parser is chosen by how the license arrived. Online-licensed items that are not free
        // use the purchase wrapper, episode content uses the "license" envelope, and everything
        // else is read as a bare license.
        MGOnlineContentsListItem contentsItem = findOnlineItem(info.contentId, false);
        if (isLicensedOnline(info.contentId) && contentsItem != null && !contentsItem.isFree()) {
            license = parseLicenseFromPurchase(licenseBuffer);
        } else if (ViewerUtil.isEpisodeContent(info.contentId)) {
            license = parseLicenseFromEnvelope(licenseBuffer);
        } else {
            license = parseLicenseJson(licenseBuffer);
        }

        // A license that cannot be read leaves both bounds at -1. getLookInsidePage then returns
        // -1, and the next call tries the license again.
        if (license == null) {
            Log.e("PUBLIS", "loadLookInSideInfoIfNecessary license is null");
            return;
        }

        // ライセンスファイルの情報を元にContentsInfoを更新する
        int[] lookinsideInfo = { 1, 1 };
        MGLicensePermissionType permissionType = ContentPermissionUtil.getPermissionType(license);
        switch (permissionType) {
        case page:
            lookinsideInfo = ContentPermissionUtil.getPageRange(license);
            break;
        case epub_last_page:
            lookinsideInfo = ContentPermissionUtil.getEpubLastPageRange(license);
            break;
        case none:
            lookinsideInfo[0] = lookinsideInfo[1] = -2;
            break;
        default:
            Log.w("PUBLIS", "MGContentsManager:loadLookInSideInfoIfNecessary unknown lookinside permission type");
            break;
        }
        info.lookInsideFirstPage = lookinsideInfo[0];
        info.lookInsideLastPage = lookinsideInfo[1];
    }

    /**
     * ContentsInfoに読み込んだ試し読みの範囲から、指定に応じた値を返す。
     *
     * @param requestType
     *            0:ページ数 1:開始ページ 2:最終ページ
     * @return 0以上の数値：許可されるページ範囲に基づく値
     *         -1：ContentsInfoの試し読み情報が未初期化の場合や不正な指定の場合のエラー値
     */
    private static final int getLookInsidePage(ContentsInfo info, int requestType) {

        // -1 means the range was never loaded, and -2 means the whole work is allowed. With a
        // range of 3 to 7, type 0 gives 5, type 1 gives 3 and type 2 gives 7. With -2 and
        // pageCount 120, type 0 gives 120, type 1 gives 1 and type 2 gives 120.
        if (info.lookInsideFirstPage == -1 || info.lookInsideLastPage == -1) {
            Log.e("PUBLIS", "MGContentsManager:getLookInsidePage lookinside info is uninitialized");
            return -1;
        }

        if (info.lookInsideFirstPage == -2 || info.lookInsideLastPage == -2) {
            switch (requestType) {
            case 0:
            case 2:
                return info.pageCount;
            case 1:
                return 1;
            default:
                Log.w("PUBLIS", "MGContentsManager:getDummyPageNumOnNoPermissionTypeLookInside "
                        + "requestType is invalid");
                return -1;
            }
        }

        switch (requestType) {
        case 0:
            return info.lookInsideLastPage - info.lookInsideFirstPage + 1;
        case 1:
            return info.lookInsideFirstPage;
        case 2:
            return info.lookInsideLastPage;
        default:
            Log.e("PUBLIS", "MGContentsManager:getLookInsidePage requestType is invalid");
            break;
        }

        return -1;
    }

    /**
     * <code>contentsId</code>のライセンスファイルを読み込み、復号して
     * <code>MGLicense</code>にパースする.
     *
     * @param contentsId
     * @param primaryKey
     * @param secondaryKey
     * @param sortMode
     * @return 読み込めなかった場合はnull
     */
    private static MGLicense loadLicenseWithKeys(String contentsId, String primaryKey, String secondaryKey,
            LoadLicenseSortMode sortMode) {

        // Reads and decrypts the license and picks the parser as loadLookInsideInfo does. The
        // result is then sorted unless NONE is asked for; SORT_MINIMAL passes true to the
        // comparators' flag and SORT_FULL passes false.
        byte[] licenseBuffer = readLicenseFile(contentsId);
        licenseBuffer = decryptLicense(licenseBuffer, primaryKey.getBytes(),
                secondaryKey != null ? secondaryKey.getBytes() : null);

        // ライセンスファイルをパース開始
        MGLicense license = null;
        MGOnlineContentsListItem contentsItem = findOnlineItem(contentsId, false);

        if (isLicensedOnline(contentsId) && contentsItem != null && !contentsItem.isFree()) {
            license = parseLicenseFromPurchase(licenseBuffer);
        } else if (ViewerUtil.isEpisodeContent(contentsId)) {
            license = parseLicenseFromEnvelope(licenseBuffer);
        } else {
            license = parseLicenseJson(licenseBuffer);
        }
        if (license != null && sortMode != LoadLicenseSortMode.NONE) {
            sortLicenseFiles(license, sortMode == LoadLicenseSortMode.SORT_MINIMAL);
        }

        return license;
    }

    /**
     * <code>contentsId</code>のライセンスファイルを読み込み、
     * <code>MGLicense</code>にパースする.
     *
     * @param contentsId
     * @param sortMode
     * @return
     */
    public final MGLicense loadLicenseForId(String contentsId, LoadLicenseSortMode sortMode) {
        return loadLicenseWithKeys(contentsId, primaryKey, secondaryKey, sortMode);
    }

    /**
     * licFileをprimaryKey、空のキー、secondaryKeyの順に試して復号する
     *
     * @return
     */
    private static byte[] decryptLicense(byte[] licFile, byte[] primaryKey, byte[] secondaryKey) {
        // The first attempt that returns a non-null result is used, and later keys are not tried.
        // Null from all attempts means the license could not be decrypted.
        byte[] license = nativeDecryptLicense(licFile, primaryKey);
        if (license == null) {
            license = nativeDecryptLicense(licFile, new byte[0]);
        }

        if (license == null && secondaryKey != null) {
            license = nativeDecryptLicense(licFile, secondaryKey);
        }
        return license;
    }

    public enum LoadLicenseSortMode {
        SORT_FULL,
        SORT_MINIMAL,
        /** ソートしない場合 */
        NONE,
    }

    private static void sortLicenseFiles(MGLicense license, boolean info_sort) {
        // Formats 6, 9, 11 and 12 use the EPUB comparator, and 13 and 14 use the EPUB-JPEG
        // comparator. All others, including 1 and 8, use prioritizeLicenseFiles. Collections.sort
        // is stable, so files the comparator ranks equal keep their license order.
        switch (license.contentFormat) {
        case 6:
        case 9:
        case 11:
        case 12:
            sortEpubFiles(license, info_sort);
            break;
        case 13:
        case 14:
            sortEpubJpegFiles(license, info_sort);
            break;
        default:
            prioritizeLicenseFiles(license);
        }
    }

    private static void prioritizeLicenseFiles(MGLicense license) {
        // 優先してダウンロードするファイルを先頭に並び替える.
        List<MGDLFileItem> contents = license.files;
        // リストの先頭にinfo_1_0_0.jsonを移動
        for (MGDLFileItem item : contents) {
            // Only the first info file is moved. The loop must break right after changing the
            // list, because continuing a for-each over a list it just modified throws
            // ConcurrentModificationException.
            if (isInfoFile(item.fileName)) {
                contents.remove(item);
                contents.add(0, item);
                break;
            }
        }
        // ローディング画像を削除
        for (int i = 0; i < contents.size(); i++) {
            MGDLFileItem item = contents.get(i);
            // Every name containing "loading" is dropped from the download list.
            // createLoadingImagesIfNecessary generates loading_image and loading_large locally
            // instead.
            if (isLoadingFile(item.fileName)) {
                contents.remove(item); // ループ中なのでインデックスをデクリメント
                i--;
            }
        }
        // ダミー画像（中）をリストの先頭に移動
        for (int i = 0; i < contents.size(); i++) {
            MGDLFileItem item = contents.get(i);
            // Removing at i and inserting at 0 shifts only the earlier elements, so the next index
            // is not skipped. Each match ends up in front of those moved before it, which reverses
            // their order: [a, d1, b, d2] becomes [d2, d1, a, b].
            if (isDummyMediumFile(item.fileName)) {
                contents.remove(item);
                contents.add(0, item);
            }
        }
        // レイヤー画像をリストの先頭に移動
        for (int i = 0; i < contents.size(); i++) {
            MGDLFileItem item = contents.get(i);
            // Runs after the dummy pass, so the list ends up as layer files in reverse order, then
            // medium dummies, then the info file, then everything else.
            if (isLayerFile(item.fileName)) {
                contents.remove(item);
                contents.add(0, item);
            }
        }
    }

    private static void sortEpubFiles(MGLicense license, boolean isInfoOnly) {
        EpubFileListComparator comparator = new EpubFileListComparator(isInfoOnly);
        Collections.sort(license.files, comparator);
    }

    private static void sortEpubJpegFiles(MGLicense license, boolean isInfoOnly) {
        EpubJpegFileListComparator comparator = new EpubJpegFileListComparator(isInfoOnly);
        Collections.sort(license.files, comparator);
    }

    static public boolean isLoadingFile(String filePath) {

        // Matches "loading" anywhere in the path, not only in the file name.
        if (filePath.contains("loading"))
            return true;
        else
            return false;
    }

    /**
     * ファイル名が中サイズのダミー画像か否か返す.
     *
     * @param filePath ファイル名
     * @return ダミー画像（中）だったらtrue, それ以外はfalse.
     */
    static public boolean isDummyMediumFile(String filePath) {
        if (filePath.contains("dummy_medium")) {
            return true;
        } else {
            return false;
        }
    }

    static public boolean isLayerFile(String filePath) {

        // A plain substring test, so a name such as "player_001.jpg" also counts as a layer file.
        if (filePath.contains("layer"))
            return true;
        else
            return false;
    }

    static public boolean isInfoFile(String filePath) {

        // A substring test, so "aozora_info_1_0_0.json" and "wallpaper_info_1_0_0.json" also
        // match. isInfoJsonFile, by contrast, needs the exact name.
        if (filePath.contains("info_1_0_0.json"))
            return true;
        else
            return false;
    }

    /**
     * 現在の作品の試し読みで許可されているページ枚数を返す.
     *
     * @return ページ枚数, 取得できなかった場合は-1
     */
    public final int getLookInsidePageCount() {
        // -1 covers both no open work and a license that cannot be read.
        final ContentsInfo info = getCurrentContentsInfo();
        if (info == null)
            return -1;
        loadLookInsideInfo(info, primaryKey, secondaryKey);
        return getLookInsidePage(info, 0);
    }

    /**
     * 現在の作品の試し読みの開始ページを返す.
     *
     * @return 開始ページ, 取得できなかった場合は-1
     */
    public final int getLookInsideFirstPage() {
        final ContentsInfo info = getCurrentContentsInfo();
        if (info == null)
            return -1;
        loadLookInsideInfo(info, primaryKey, secondaryKey);
        return getLookInsidePage(info, 1);
    }

    /**
     * 現在の作品の試し読みの最終ページを返す.
     *
     * @return 最終ページ, 取得できなかった場合は-1
     */
    public final int getLookInsideLastPage() {
        final ContentsInfo info = getCurrentContentsInfo();
        if (info == null)
            return -1;
        loadLookInsideInfo(info, primaryKey, secondaryKey);
        return getLookInsidePage(info, 2);
    }

    public enum LookInsideType
    {
        PERMISSION_TYPE,
        NO_PERMISSION_TYPE,
        ERROR,
    }

    /**
     * コンテンツのルックインサイドタイプを返す.
     * @return ルックインサイドタイプ
     */
    public final LookInsideType getLookInsideType() {
        // ERROR is returned only when no work is open. An unreadable license leaves both bounds at
        // -1, which is not -2, so it is reported as PERMISSION_TYPE.
        final ContentsInfo info = getCurrentContentsInfo();
        if (info == null)
            return LookInsideType.ERROR;
        loadLookInsideInfo(info, primaryKey, secondaryKey);
        if (info.lookInsideFirstPage != -2 && info.lookInsideLastPage != -2)
            return LookInsideType.PERMISSION_TYPE;
        else
            return LookInsideType.NO_PERMISSION_TYPE;
    }

    // レイヤーjarファイルのサイズと、中の各エントリのサイズがライセンスの記載と一致するかを確認する。
    // 一致しない場合はjarファイルを削除する。
    public static boolean verifyLicenseJar(MGLicense license, MGFileManager fmgr) {
        // A license without a layer jar, or with size 0, passes straight away.
        if (license.layerJarFileName == null || license.layerJarFileSize == 0L)
            return true;

        StringBuilder pathBuffer = new StringBuilder(license.directory);
        pathBuffer.append(File.separatorChar);
        pathBuffer.append(license.layerJarFileName);
        boolean isValid = false;
        // The file must first match the listed size. Then every jar entry must appear in
        // license.files by name with exactly the listed size, and the first mismatch stops the
        // walk. A jar with no entries passes.
        if (fmgr.isFileValid(pathBuffer.toString(), license.layerJarFileSize)) {
            JarInputStream is_jis = null;
            InputStream jarStream = null;
            try {
                final String joinedPath = MGFileManager.getFilePathWithLookup(pathBuffer.toString(), false);
                jarStream = new FileInputStream(joinedPath);
                is_jis = new JarInputStream(jarStream);
                boolean entriesValid = true;
                for (;;) {
                    final JarEntry jarEntry = is_jis.getNextJarEntry();
                    if (jarEntry == null)
                        break;

                    // ライセンスに記載のないエントリは不正とみなす
                    entriesValid = false;
                    for (int idx = 0; idx < license.files.size(); idx++) {
                        final MGDLFileItem item = license.files.get(idx);
                        if (jarEntry.getName().equals(item.fileName)) {
                            entriesValid = jarEntry.getSize() == item.fileSize;
                            break;
                        }
                    }

                    if (!entriesValid)
                        break;
                }
                isValid = entriesValid;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is_jis != null)
                    try {
                        is_jis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (jarStream != null)
                    try {
                        jarStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        // An invalid jar is deleted whatever the reason: a wrong file size, an entry mismatch or
        // an IOException.
        if (!isValid)
            MGFileManager.deleteRecursively(pathBuffer.toString());
        return isValid;
    }

    private static void addLicenseJarItem(MGLicense license, MGFileManager fmgr) {
        // A valid jar needs nothing. A deleted one is added to files and placed first in
        // removedFiles, so it is the first missing file reported.
        if (verifyLicenseJar(license, fmgr))
            return;

        final MGDLFileItem lfi =
                new MGDLFileItem(license.layerJarFileName, license.layerJarFileSize);
        license.files.add(lfi);
        license.removedFiles.add(0, lfi);
    }

    /**
     * 存在しないファイルが不足扱いかどうかを判定する。
     * 日ごとページに含まれるファイルは不足扱いにしない。
     *
     * @return 不足扱いにした場合はfalse, それ以外はtrue
     */
    private static boolean checkFileForLicense(MGLicense license, MGDLFileItem item, String contentsPath,
            ContentsInfo info, boolean hasIndexImageFile) {

        // Runs only for files missing from disk. A missing info file counts as missing only when
        // no ContentsInfo was given; with cached info it is tolerated. Any other missing file
        // counts as missing unless it belongs to a daily page.
        boolean deleted = false;
        if (isInfoJsonFile(item.fileName)) {
            if (info == null)
                deleted = true;
        } else {
            boolean isDailyPageFile = false;
            if (hasIndexImageFile) {

                // hasIndexImageFile being true guarantees info is non-null and has a non-empty
                // dailyPageList. The index prefix is tested first because "<prefix>_index_" also
                // starts with "<prefix>_".
                String thumbFlag = info.imagePrefix + "_";
                String indexThumbFlag = info.imagePrefix + "_index_";
                if (item.fileName.startsWith(indexThumbFlag)) {
                    if (info.indexDailyList != null && info.indexDailyList.size() > 0) {
                        int idxStart = indexThumbFlag.length();
                        try {
                            // The three characters after the prefix are read as a number. With
                            // prefix "p" and indexDailyList [1, 2], a missing "p_index_002.jpg" is
                            // tolerated; with dailyPageList [3, 4], "p_004_large.jpg" is tolerated
                            // but "p_005_large.jpg" is not. Names whose three characters do not
                            // parse are treated as not daily.
                            int idx = Integer.parseInt(item.fileName.substring(idxStart, idxStart + 3));
                            for (Integer page : info.indexDailyList) {
                                if (idx == page.intValue()) {
                                    isDailyPageFile = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            isDailyPageFile = false;
                        }
                    }
                } else if (item.fileName.startsWith(thumbFlag)) {
                    int idxStart = thumbFlag.length();
                    try {
                        int idx = Integer.parseInt(item.fileName.substring(idxStart, idxStart + 3));
                        for (Integer page : info.dailyPageList) {
                            if (idx == page.intValue()) {
                                isDailyPageFile = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        isDailyPageFile = false;
                    }
                }
            }

            if (!isDailyPageFile) {
                deleted = true;
            }

        }

        if (deleted) {
            // The file itself is absent, so only "<path>_dat" is removed before the item is
            // recorded as missing.
            MGFileManager.deleteRecursively(contentsPath + "_dat");
            license.removedFiles.add(item);
            return false;
        }
        return true;
    }

    private static void resetKeptState(MGLicense license) {
        if (!license.removedFiles.isEmpty())
            license.removedFiles.clear();
        // -1 marks the count as not yet taken, until countKeptFiles runs again.
        license.keptCount = -1;
    }

    /**
     * 引数itemのファイルが揃っているかを検証する. 不正なファイルは削除して不足扱いにする
     *
     * @param item 検証対象
     * @return 不足扱いにした場合はfalse, それ以外はtrue.
     */
    private static boolean checkLicenseItem(MGDLFileItem item, MGLicense contentsLicense, boolean hasIndexImageFile,
            ContentsInfo info, MGFileManager fmgr) {
        String contentsPath = new StringBuilder(contentsLicense.directory).append(File.separatorChar)
                .append(item.fileName).toString();
        boolean success = true;
        if (MGFileManager.existsFile(contentsPath)) {
            // An existing info file is always deleted and recorded so it is fetched again. Other
            // existing files must pass isFileValid with the listed size.
            if (isInfoJsonFile(item.fileName)) {
                // 情報ファイルは常に取得し直す
                success = false;
            } else {
                success = fmgr.isFileValid(contentsPath, item.fileSize);
            }

            if (!success) {
                MGFileManager.deleteRecursively(contentsPath);
                contentsLicense.removedFiles.add(item);
                return false;
            }

        } else {

            return checkFileForLicense(contentsLicense, item, contentsPath, info,
                    hasIndexImageFile);
        }

        return true;
    }

    private static boolean hasIndexPages(ContentsInfo info) {
        // True only for daily-page works with at least one daily page, which is what
        // checkFileForLicense relies on.
        return info != null && info.isDailyPage && info.dailyPageList.size() > 0;
    }

    /**
     * ライセンスに記載されたファイルの存在確認を行い、不足分をremovedFilesに記録する。
     *
     * @param contentsLicense
     * @return contentsLicenseがnullの場合false
     */
    private static boolean checkLicenseFiles(MGLicense contentsLicense, ContentsInfo info,
            MGFileManager fmgr, boolean fullCheck) {

        boolean checkResult = contentsLicense != null;

        if (!checkResult)
            return checkResult;

        final MGLicense license = contentsLicense;
        // Synchronized on the license; the monitor is reentrant, so callers that already hold it
        // can call in. removedFiles is rebuilt from scratch, the layer jar is checked, and every
        // other listed file is checked. Problems are reported only through removedFiles; the
        // return value is true for any non-null license.
        synchronized (contentsLicense) {
            resetKeptState(license);
            addLicenseJarItem(license, fmgr);

            final boolean hasIndexImageFile = hasIndexPages(info);

            for (MGDLFileItem item : license.files) {
                if (item.fileName.equals(license.layerJarFileName))
                    continue;
                else if (fullCheck)
                    checkLicenseItem(item, contentsLicense, hasIndexImageFile, info,fmgr);
                else
                    checkLicenseFileItem(contentsLicense, item, info, hasIndexImageFile, fmgr);
            }
            return true;
        }
    }

    private static boolean checkLicenseFilesLoop(MGLicense contentsLicense, ContentsInfo info,
            MGFileManager fmgr, boolean fullCheck) {

        boolean checkResult = contentsLicense != null;

        if (!checkResult)
            return checkResult;

        final MGLicense license = contentsLicense;
        resetKeptState(license);

        addLicenseJarItem(license, fmgr);

        final boolean hasIndexImageFile = hasIndexPages(info);

        // Stops at the first missing file and returns false, or at the first info file and returns
        // true, so files listed after the info file are not checked. With the order
        // prioritizeLicenseFiles produces, only the layer and medium dummy files come before it.
        for (int idx = 0; idx < license.files.size(); idx++) {
            final MGDLFileItem item = license.files.get(idx);
            if (item.fileName.equals(license.layerJarFileName))
                continue;

            if (isInfoJsonFile(item.fileName)) {
                // 情報ファイルに到達したら確認を終える
                // info が渡されていない場合は, 情報ファイルから読み込めるかを確認する.
                ContentsInfo noCacheInfo = null;
                // Without cached info, the info file must exist and parse into at least one issue;
                // otherwise the check fails.
                if (info == null) {
                    if (!MGFileManager.existsFile(
                            license.directory + File.separatorChar + item.fileName))
                        return false;

                    ArrayList<ContentsInfo> infolist = loadContentsInfo(license.directory);
                    if (infolist == null || infolist.isEmpty())
                        return false;
                    else
                        noCacheInfo = infolist.get(0);
                }

                final ContentsInfo currentInfo =
                        info != null ? info : noCacheInfo;
                if (currentInfo.contentFormat == 1) {
                    final int bindingType = currentInfo.bindingType;
                }

                break;
            }

            // result is true when the item failed, meaning it was deleted or recorded as missing.
            final boolean result = fullCheck ? !checkLicenseItem(item, license, hasIndexImageFile,
                    info, fmgr) : !checkLicenseFileItem(contentsLicense, item, info,
                    hasIndexImageFile, fmgr);

            if (result)
                return false;
        }
        return true;
    }

    static boolean checkLicenseFilesAll(MGLicense contentsLicense, ContentsInfo info,
            MGFileManager fmgr) {
        // Uses the loop variant with full checks and no synchronization of its own.
        return checkLicenseFilesLoop(contentsLicense, info, fmgr, true);
    }

    /**
     * 作品ライセンスファイル内で要求されたファイルが、すべて揃っているかを検証する。
     *
     * @return すべて揃っていればtrue
     */
    static boolean validateLicenseFiles(MGLicense contentsLicense, ContentsInfo info,
            MGFileManager fmgr) {

        boolean result = contentsLicense != null;

        if (!result)
            return result;

        synchronized (contentsLicense) {
            // Holding the license monitor, the full check is run. If any file is missing and info
            // is given, the kept files are counted by the info's format. Returns true only when
            // nothing was recorded as missing.
            if (!checkLicenseFiles(contentsLicense, info, fmgr, true))
                return false;

            result = contentsLicense.removedFiles.size() > 0;
            if (result) {

                if (info != null) {
                    countKeptFiles(contentsLicense, info.contentFormat);
                }
            }
        }

        return !result;
    }

    /**
     * 作品ライセンスファイル内で要求されたファイルが、すべて揃っているかを検証する。
     *
     * @return すべて揃っていればtrue
     */
    static boolean isLicenseComplete(MGLicense contentsLicense, MGFileManager fmgr) {
        if (contentsLicense == null)
            return false;

        // ファイル数チェック
        boolean isFileOK = verifyLicenseFiles(contentsLicense, fmgr);
        if (!isFileOK)
            return false;

        return true;
    }

    /**
     * ライセンスファイルに記載されているファイルが揃っているかを検証する。 揃っていない場合はjarファイルを削除する。
     *
     * @return すべて揃っていればtrue
     */
    private static boolean verifyLicenseFiles(MGLicense contentsLicense, MGFileManager fmgr) {
        boolean result = true;
        String contentsPath = new StringBuilder(contentsLicense.directory).append(File.separatorChar).toString();
        String jarFilePath = contentsPath + contentsLicense.jarFileName;
        // Names ending in info_1_0_0.json are skipped, which also covers the aozora_ and
        // wallpaper_ variants. The first file that fails verifyOrRepair, or throws IOException,
        // deletes the main jar and returns false.
        for (MGDLFileItem item : contentsLicense.files) {
            try {
                String fullPath = contentsPath + item.fileName;
                if (!fullPath.endsWith("info_1_0_0.json"))
                    result = fmgr.verifyOrRepair(fullPath, item.fileSize, false);
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
            if (!result) {
                MGFileManager.deleteRecursively(jarFilePath);
                return false;
            }
        }
        return true;
    }

    public static class MGDLFileItem implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * ファイル名, ファイル長.
         */
        public volatile String fileName;
        /**
         * volatile also makes reads and writes of this long atomic, which plain long fields do not
         * guarantee.
         */
        volatile long fileSize;

        /**
         * コンストラクタ
         *
         * @param file_name ファイル名
         * @param file_size ファイルサイズ
         */
        public MGDLFileItem(String file_name, long file_size) {
            this.fileName = file_name;
            this.fileSize = file_size;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(fileName);
            out.writeLong(fileSize);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Must read in exactly the order writeObject writes: the default fields, then the
            // name, then the size.
            in.defaultReadObject();
            fileName = (String) in.readObject();
            fileSize = in.readLong();
        }
    }

    public enum MGLicensePermissionType {
        /**
         * ContentPermissionUtil.getPermissionType picks one of these. Only page, epub_last_page
         * and none change the look-inside range; the others keep the defaults of their caller.
         */
        epub_index, index, epub_last_page, page, unknown,
        none,
    }

    /**
     * ライセンスファイルの記載データ
     */
    public static class MGLicense {

        public final String directory;
        public final String permission;
        public final String urlPrefix;
        private final int versionNumber;
        public final int contentFormat;
        /** ダウンロードするファイル一覧. */
        volatile ArrayList<MGDLFileItem> files;
        /** 不足しているファイルの一覧. */
        volatile ArrayList<MGDLFileItem> removedFiles;

        final String jarFileName;
        final long jarFileSize;
        public final String layerJarFileName;
        final long layerJarFileSize;

        /**
         * -1 until countKeptFiles runs; resetKeptState sets it back to -1 before every check.
         */
        volatile int keptCount = -1;

        /**
         * コンストラクタ.
         *
         * @param contentId 作品ID
         * @param permission 使用許諾の権限情報
         * @param urlPrefix 各ファイルのURLプレフィックス
         * @param version バージョン文字列
         */
        public MGLicense(String contentId, String permission, String urlPrefix, String version,
                int contentFormat, String jarFileName, long jarFileSize,
                String layerJarFileName, long layerJarFileSize,
                ArrayList<MGDLFileItem> files) {
            this.directory = contentId;
            this.permission = permission;
            this.urlPrefix = urlPrefix;
            // The version is kept as a number: "1.0.2" becomes 102. A null or non-numeric string
            // throws here, so the license object is never built.
            this.versionNumber = parseVersionNumber(version);
            this.contentFormat = contentFormat;
            this.jarFileName = jarFileName;
            this.jarFileSize = jarFileSize;
            this.layerJarFileName = layerJarFileName;
            this.layerJarFileSize = layerJarFileSize;
            this.files = files;
            this.removedFiles = new ArrayList<MGDLFileItem>();
        }

        public final void resetFiles() {
            // Replaces the list rather than clearing it, so code still holding the old list keeps
            // its contents.
            this.files = new ArrayList<MGDLFileItem>();
        }

        public final void resetRemovedFiles() {
            this.removedFiles = new ArrayList<MGDLFileItem>();
        }

        final String getVersionString() {
            return formatVersion(versionNumber, null);
        }
    }

    /**
     * バージョンを比較する。
     *
     * @param oldVer 存在するコンテンツのバージョン
     * @param newVer 比較対象のバージョン
     * @return newVer>oldVerの時true/それ以外でfalse
     */
    public static boolean isVersionOlder(String oldVer, String newVer) {

        // Compares major, then minor, then patch as numbers. "1.2.9" against "1.10.0" is older
        // because 2 < 10, and equal versions give false. A string with fewer than three parts
        // counts as 0.0.0, and a part that is not a number throws NumberFormatException.
        MGVersion oVer = new MGVersion(oldVer), nVer = new MGVersion(newVer);

        if (oVer.major < nVer.major) {
            return true;
        } else if (oVer.major == nVer.major && oVer.minor < nVer.minor) {
            return true;
        } else if (oVer.major == nVer.major && oVer.minor == nVer.minor && oVer.patch < nVer.patch) {
            return true;
        }

        return false;
    }

    public static class MGVersion {
        final int major;
        final int minor;
        final int patch;

        MGVersion(String v) {
            String[] ver = (v == null ? "" : v).split("\\.");
            if (ver.length < 3) {
                major = 0;
                minor = 0;
                patch = 0;
            } else {
                major = Integer.valueOf(ver[0]);
                minor = Integer.valueOf(ver[1]);
                patch = Integer.valueOf(ver[2]);
            }
        }
    }

    /**
     * 現在選択中のコンテンツを設定する
     *
     * @param contentsInfo
     * @return contentsInfoがnullでなければtrue
     */
    public final boolean setCurrentContents(ContentsInfo contentsInfo) {

        // Passing null clears the selection, and the method then returns false.
        currentContents = contentsInfo;
        return contentsInfo != null;
    }

    /**
     * 作品IDから作品情報を読み込み、現在選択中のコンテンツに設定する。
     * 情報ファイルから読み込めない場合はDBから取得する。
     *
     * @param contentsId
     * @return 設定できた場合true
     */
    public final boolean setCurrentContentsById(String contentsId) {

        // The first issue from the info file wins. The database copy is used only when no info
        // file parses, and false means neither source had the work.
        ArrayList<ContentsInfo> list = loadContentsInfo(contentsId);
        return setCurrentContents((list == null || list.isEmpty()) ? databaseManager
                .getContentsInfo(contentsId) : list.get(0));
    }

    /**
     * ページ画像ファイル名の構成情報を保存する
     *
     * @param pageNameInfix ファイル名の中間部分
     * @param currentPage 0始まりの番号
     * @param pageTotal ページ数
     * @param direction ページの並び方向
     */
    public final void setPageState(String pageNameInfix, int currentPage, int pageTotal, int direction) {
        this.pageNameInfix = pageNameInfix;
        // The index is stored 1-based, so 0 is kept as 1 and used as "_001_" in page paths.
        this.currentPage = 1 + currentPage;
        this.pageDirection = direction;
        this.pageTotal = pageTotal;
    }

    /**
     * ページの保持情報を初期化する。
     */
    public final void resetPageState() {
        this.pageNameInfix = null;
        this.currentPage = -1;
        this.pageTotal = -1;
        this.pageDirection = 0;
    }

    /**
     * リンク先履歴をリセットする
     */
    public final void resetLinkHistory() {
        // Always ends with a new empty list, even after clearLinkHistory has set it to null.
        if (linkHistory != null && linkHistory.size() > 0) {
            linkHistory.clear();
            linkHistory = null;
        }
        linkHistory = new ArrayList<MGLinkHistory>();
    }

    /**
     * ページ情報を履歴にPUSHする。
     *
     * @param page
     */
    public final int pushLinkHistory(int page) {
        // Returns -1 after clearLinkHistory until resetLinkHistory runs. A page is added when the
        // history is empty, or when the last entry has type 0 and a different page. With [page 4],
        // pushing 4 keeps the size at 1 and pushing 7 makes it 2. After a link entry, no page is
        // added.
        if (linkHistory == null)
            return -1;

        if (linkHistory.size() == 0) {
            linkHistory.add(MGLinkHistory.fromPage(page));
        } else {
            final MGLinkHistory item = linkHistory.get(linkHistory.size() - 1);
            if (item.type == 0 && page != item.page) {
                linkHistory.add(MGLinkHistory.fromPage(page));
            }
        }
        return linkHistory.size();
    }

    /**
     * リンク情報を履歴に追加する
     *
     * @param link
     */
    public final int appendLinkHistory(int link) {
        if (linkHistory == null)
            return -1;

        // Links are always appended, even when they repeat.
        linkHistory.add(MGLinkHistory.fromLink(link));
        return linkHistory.size();
    }

    /**
     * 履歴をPOPする。
     *
     * @return 履歴がなければnull
     */
    public final MGLinkHistory popLinkHistory() {

        if (linkHistory == null || linkHistory.size() == 0)
            return null;

        // Last in, first out: the newest entry is returned and removed.
        final MGLinkHistory result = linkHistory.get(linkHistory.size() - 1);
        linkHistory.remove(linkHistory.size() - 1);
        return result;
    }

    /**
     * リンク先履歴を破棄する
     */
    public final void clearLinkHistory() {
        // After this, push and append return -1 and pop returns null until resetLinkHistory runs.
        if (linkHistory != null) {
            linkHistory.clear();
            linkHistory = null;
        }
    }

    /**
     * contentsListを受信した旨をObserverに通知する
     */
    protected final void notifyContentsListReceived(boolean result, boolean bRead, boolean bUnRead, boolean bBookmarkFile, int err){
        ObserverNotificationInfo.ContentsListReceivedInfo info =
            new ObserverNotificationInfo.ContentsListReceivedInfo( result, bRead, bUnRead, bBookmarkFile, err);
        ObserverNotificationInfo obrec = new ObserverNotificationInfo();
        obrec.observerType = ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER;
        obrec.contentsListReceivedInfo = info;
        // Observable ignores notifyObservers unless setChanged was called first. Observers run
        // synchronously on the calling thread, and the changed flag is cleared afterwards.
        this.setChanged();
        notifyObservers(obrec);
    }

    /**
     * 作品IDとステータス値を指定して, ContentsStatusChanged のObserver通知を飛ばす。
     */
    protected final void notifyContentsStatusChanged(String contentsId,
            ContentsListStatus.ContentsStatus status) {
        ObserverNotificationInfo obrec = new ObserverNotificationInfo();
        obrec.observerType = ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER;
        obrec.contentsStatusInfo = new ObserverNotificationInfo.ContentsStatusInfo();
        obrec.contentsStatusInfo.contentsId = contentsId;
        obrec.contentsStatusInfo.status = status;
        // Called from the status listener, so observers run on whichever thread changed the item's
        // status.
        this.setChanged();
        this.notifyObservers(obrec);
    }

    protected final void notifyBookShelfUpdate(UpdateBookShelfNotificationType type,
            MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result) {
        ObserverNotificationInfo.BookShelfUpdateInfo info =
            new ObserverNotificationInfo.BookShelfUpdateInfo(type, result);
        ObserverNotificationInfo obrec = new ObserverNotificationInfo();
        obrec.observerType = ObserverNotificationInfo.ObserverType.BOOKSHELF_UPDATE_OBSERVER;
        obrec.bookShelfUpdateInfo = info;
        this.setChanged();
        notifyObservers(obrec);
    }

    protected final void notifySubscriptionUpdate(List<String> updatedContents) {
        ObserverNotificationInfo obrec = new ObserverNotificationInfo();
        obrec.observerType = ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER;
        obrec.updateSubscriptionInfo =  new ObserverNotificationInfo.UpdateSubscriptionInfo();
        obrec.updateSubscriptionInfo.contentsIds = updatedContents;
        this.setChanged();
        notifyObservers(obrec);
    }

    protected final void notifyMoveToNewDb() {
        ObserverNotificationInfo obrec = new ObserverNotificationInfo();
        obrec.observerType = ObserverNotificationInfo.ObserverType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB_OBSERVER;

        this.setChanged();
        notifyObservers(obrec);
    }

    /**
     * 作品の購入日時を設定し、キャッシュとDBに反映する.
     *
     * @param contentId 作品ID
     * @param purchasedDate 購入日時. nullの場合は未購入とする
     */
    public final void setContentPurchasedDate2(final String contentId, final Date purchasedDate) {
        // The first map is the list being shown and the second is the saved list of an update in
        // progress. During an update the item is looked up in the saved list and then the detail,
        // recent and page caches, and the shown list's copy is used when present. Without an
        // update, one object is used for both.
        contentsWriteLock.lock();
        try {
            onlineItemCache.applyOperator(new OnlineContentsItemCache.CacheOperator() {
                @Override
                public final void operate(Map<String, MGOnlineContentsListItem> listItem,
                        Map<String, MGOnlineContentsListItem> diffItem
                        ) {
                    boolean isSubscribed = purchasedDate != null;
                    MGOnlineContentsListItem itemInTotalList = null;
                    MGOnlineContentsListItem itemInDb = null;

                    if (MGContentsManager.onlineItemCache.hasSavedItems()) {
                        itemInTotalList = diffItem.get(contentId);
                        if (itemInTotalList == null)
                            itemInTotalList = MGContentsManager.onlineItemCache.getDetailItem(contentId);
                        if (itemInTotalList == null)
                            itemInTotalList = MGContentsManager.onlineItemCache.getRecentItem(contentId);
                        if (itemInTotalList == null)
                            itemInTotalList = MGContentsManager.onlineItemCache.getPageItem(contentId);
                        if (itemInTotalList == null) {
                            Log.e("PUBLIS", "MGContentsManager:setContentPurchasedDate() error end. There is no read-target-item in mSavedOnlineContentsItemList, mItempItemCache and mDownloadingItemCache. cid = " + contentId);
                            return;
                        }
                        itemInDb = listItem.get(contentId);
                        if (itemInDb == null)
                            itemInDb = itemInTotalList;

                        // Only a purchase moves the item into the list maps and out of the recent
                        // and page caches. An unsubscribe just updates the fields below.
                        if (isSubscribed) {
                            diffItem.put(contentId, itemInTotalList);
                            listItem.put(contentId, itemInDb);
                            MGContentsManager.onlineItemCache.removeRecentItem(contentId);
                            MGContentsManager.onlineItemCache.removePageItem(contentId);
                        }
                    } else {
                        itemInDb = listItem.get(contentId);
                        if (itemInDb == null)
                            itemInDb = MGContentsManager.onlineItemCache.getDetailItem(contentId);
                        if (itemInDb == null)
                            itemInDb = MGContentsManager.onlineItemCache.getRecentItem(contentId);
                        if (itemInDb == null)
                            itemInDb = MGContentsManager.onlineItemCache.getPageItem(contentId);
                        if (itemInDb == null) {
                            Log.e("PUBLIS", "MGContentsManager:setContentPurchasedDate error end. There is no read-target-item in mTotalOnlineContentsItemList, mItempItemCache and mDownloadingItemCache. cid=" + contentId);
                            return;
                        }
                        itemInTotalList = itemInDb;
                        if (isSubscribed) {
                            listItem.put(contentId, itemInTotalList);
                            MGContentsManager.onlineItemCache.removeRecentItem(contentId);
                            MGContentsManager.onlineItemCache.removePageItem(contentId);
                        }
                    }

                    // A coin purchase is stored as kind 2; otherwise each copy keeps its own
                    // getKind().
                    int contentKindBefore = itemInTotalList.isCoinPurchase() ? 2 : itemInTotalList.getKind();
                    int newContentKind = !itemInDb.isCoinPurchase() ? itemInDb.getKind() : 2;
                    itemInTotalList.subscribed = isSubscribed;
                    itemInTotalList.lastUpdated = purchasedDate;
                    itemInTotalList.kind = contentKindBefore;
                    itemInDb.subscribed = isSubscribed;
                    itemInDb.lastUpdated = purchasedDate;
                    itemInDb.kind = newContentKind;
                    // Dropping the snapshot makes the next list read see the new purchase state.
                    MGContentsManager.contentsListSnapshot = null;

                    final MGOnlineContentsListItemForDBStore dbItem =
                            new MGOnlineContentsListItemForDBStore()
                            .copyFrom(itemInTotalList);
                    final MGOnlineContentsListItemForDBStore dbDiffItem =
                            new MGOnlineContentsListItemForDBStore()
                            .copyFrom(itemInDb);

                    try {
                        MGContentListDatabaseManager listManager = databaseManager.contentListManager;
                        // Each table is written when it already has the row or when the item was
                        // just purchased. An unsubscribed item that is absent from a table is not
                        // inserted into it. A SQLException is logged, and the cache changes above
                        // stay in place.
                        if (listManager.hasContent(contentId, listManager.getPrimaryTableName()) || isSubscribed) {
                            databaseManager.contentListManager.saveItemToCurrentTable(dbDiffItem);
                        }
                        MGContentListDatabaseManager updatingListManager = databaseManager.contentListManager;
                        if (updatingListManager.hasContent(contentId, updatingListManager.getSecondaryTableName())
                                || isSubscribed) {
                            databaseManager.contentListManager.saveItemToUpdatingTable(dbItem);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Log.e("PUBLIS", "MGContentsManager:setContentPurchasedDate error end. catch exception");
                    }
                }
            });
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * 作品の価格表示文字列を更新する.
     *
     * @param contentId 更新対象の作品ID
     * @param paymentText 価格表示文字列
     */
    public final void updateContentField(final String contentId,
            final String paymentText) {
        contentsWriteLock.lock();
        try {
            onlineItemCache.applyOperator(new OnlineContentsItemCache.CacheOperator() {
                @Override
                public final void operate(Map<String, MGOnlineContentsListItem> totalItems,
                        Map<String, MGOnlineContentsListItem> dbItems
                        ) {
                    // The price text is set in the two list maps and in the detail, recent and
                    // page caches, so every copy of the item agrees.
                    if(totalItems != null) {
                        MGOnlineContentsListItem i = totalItems.get(contentId);
                        if (i != null) {
                            i.setPriceText(paymentText);
                        }
                    }
                    if(dbItems != null) {
                        MGOnlineContentsListItem i = dbItems.get(contentId);
                        if (i != null) {
                            i.setPriceText(paymentText);
                        }
                    }
                    MGOnlineContentsListItem i = onlineItemCache.getDetailItem(contentId);
                    if (i != null) {
                        i.setPriceText(paymentText);
                    }
                    i = onlineItemCache.getRecentItem(contentId);
                    if (i != null) {
                        i.setPriceText(paymentText);
                    }
                    i = onlineItemCache.getPageItem(contentId);
                    if (i != null) {
                        i.setPriceText(paymentText);
                    }
                    contentsListSnapshot = null;

                    MGDatabaseManager m = databaseManager;
                    String contentId_ = contentId;
                    String paymentText_ = paymentText;
                    final MGContentListDatabaseManager d = m.contentListManager;
                    d.lockDatabase();
                    try {
                        final SQLiteDatabase db = d.getDatabase();
                        db.beginTransaction();
                        try {
                            // |= evaluates both updates, unlike ||. The transaction commits when
                            // either table reports success, for example when the row exists only
                            // in the primary table; otherwise endTransaction rolls both back.
                            boolean success = false;
                            success |= MGContentListDatabaseManager.updatePriceText(db,
                                    d.getSecondaryTableName(),
                                    contentId_,
                                    paymentText_);
                            success |= MGContentListDatabaseManager.updatePriceText(db,
                                    d.getPrimaryTableName(),
                                    contentId_,
                                    paymentText_);
                            if (success) {
                                db.setTransactionSuccessful();
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            db.endTransaction();
                        }
                    } finally {
                        d.unlockDatabase();
                    }
                }
            });
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * 作品のプログレスを更新する.
     *
     * @param contentId 更新対象の作品ID
     * @param value プログレスの現在値
     */
    public static void updateContentProgress(final String contentId, final int value) {
        // Values only ever go up: with progress 40, a report of 30 leaves it at 40, while 55
        // raises both the download count and the progress.
        MGOnlineContentsListItem item = findOnlineItem(contentId, false);
        if (item == null)
            return;
        if (item.getDownloadCount() < value)
            item.setDownloadCount(value);
        if (item.getProgress() < value)
            item.setProgress(value);
    }

    /**
     * 作品がオンラインで取得したライセンスを持つかを返す.
     *
     * @param contentId 作品ID
     * @return 作品が見つかり, getFreeFlagText()がnullでなく, bundledであればtrue
     */
    public static boolean isLicensedOnline(final String contentId) {
        MGOnlineContentsListItem item = findOnlineItem(contentId, false);
        // True only when the item is found, its free-flag text is non-null and it is bundled.
        return (item == null) ? false :
            (item.getFreeFlagText() == null)? false:
            item.bundled ? true : false;
    }

    /**
     * 更新中に保存していた作品リストを全体の作品リストに反映する.
     */
    static void restoreCachedItems() {
        // Undoes an update: a non-empty saved list replaces the whole list. savedItems is set to
        // null in finally in every case, ending update mode even when nothing was restored.
        contentsWriteLock.lock();
        try {
            OnlineContentsItemCache cache = MGContentsManager.onlineItemCache;
            try {
                if(cache.savedItems == null || cache.savedItems.isEmpty())
                    return;
                cache.totalItems.clear();
                cache.totalItems.putAll(cache.savedItems);
            } finally {
                cache.savedItems = null;
            }
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * Ends a list update that succeeded: the list it built becomes the list; items put into the
     * saved list meanwhile (downloads started during the update) stay in it.
     */
    static void applyUpdatedItems() {
        contentsWriteLock.lock();
        try {
            OnlineContentsItemCache cache = onlineItemCache;
            if (cache.savedItems != null) {
                // Keys that the new list already holds keep the new version, and only ids missing
                // from it are copied over from the saved list.
                for (Map.Entry<String, MGOnlineContentsListItem> e : cache.savedItems.entrySet()) {
                    if (!cache.totalItems.containsKey(e.getKey()))
                        cache.totalItems.put(e.getKey(), e.getValue());
                }
            }
            cache.savedItems = null;
            contentsListSnapshot = null;
        } finally {
            contentsWriteLock.unlock();
        }
    }

    public static void clearContentsCache() {
        contentsWriteLock.lock();
        try {
            // The snapshot is cleared in the same write-lock hold, so no reader can see the old
            // snapshot after saveTotalItems.
            onlineItemCache.saveTotalItems();
            contentsListSnapshot = null;
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * 不足していないファイルのうち、コンテンツフォーマットに応じた対象ファイルの数を数える.
     *
     * @param contentsFormat コンテンツフォーマット
     */
    private static void countKeptFiles(MGLicense license, int contentsFormat) {

        // isPrepared is true when the file was recorded as missing, matched by name. Among the
        // other files, only those that isFileForType accepts are counted. For format 1 with
        // p_001_large.jpg, p_001_medium.jpg and p_002_large.jpg, and p_002_large.jpg missing, the
        // count is 1.
        license.keptCount = 0;
        for (MGDLFileItem allItem : license.files) {
            boolean isPrepared = false;
            for (MGDLFileItem removedItem : license.removedFiles) {
                if (allItem.fileName.equals(removedItem.fileName)) {
                    isPrepared = true;
                    break;
                }
            }
            if (!isPrepared) {
                boolean isRemovedFile = !isFileForType(contentsFormat, allItem.fileName);
                if (!isRemovedFile) {
                    license.keptCount++;
                }
            }
        }
    }

    public static boolean isFileForType(int contentsFormat, String filePath) {
        // Format 1 counts names containing "_large". The image formats count by extension, and 11
        // counts XHTML files. Every other code, such as 0, 2 to 5, 7 and 10, counts nothing.
        switch (contentsFormat) {
            case 1:
                return filePath.indexOf("_large") != -1;
            case 6:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
                return isImageFile(filePath);
            case 11:
                return isXhtmlFile(filePath);
            default:
                return false;
        }
    }

    /**
     * image フォーマットのファイルかどうかをチェックする.
     *
     * @param filePath チェックするファイルのフルパス
     * @return image フォーマットの場合は true, それ以外の場合は false を返す
     */
    private static boolean isImageFile(String filePath) {
        // Lower-cased substring tests, so "PAGE.JPG" and "a.jpg.enc" both count as images.
        String path = filePath.toLowerCase();
        return path.indexOf(".jpeg") != -1
            || path.indexOf(".jpg") != -1
            || path.indexOf(".png") != -1
            || path.indexOf(".gif") != -1;
    }

    /**
     * xhtml フォーマットのファイルかどうかをチェックする.
     *
     * @param filePath チェックするファイルのフルパス
     * @return xhtml フォーマットの場合は true, それ以外の場合は false を返す
     */
    private static boolean isXhtmlFile(String filePath) {
        String path = filePath.toLowerCase();
        return path.contains(".xhtml");
    }

    /**
     * countKeptFilesで数えたファイル数を取得する.
     *
     * @return ファイル数
     */
    public static int getKeptCount(MGLicense license) {
        // Synchronized on the license, so the value is not read while a caller holding the license
        // monitor is in the middle of a count.
        synchronized (license) {
            return license.keptCount;
        }
    }

    private static boolean checkLicenseFileItem(MGLicense contentsLicense,
            MGDLFileItem item,
            ContentsInfo info,
            boolean hasIndexImageFile,
            MGFileManager fm) {
        final String contentsPath = new StringBuilder(contentsLicense.directory).append(File.separatorChar)
                .append(item.fileName).toString();
        // An existing file is kept only when verifyOrRepair succeeds. An IOException leaves
        // deleteNecessary true, so the file is deleted. Unlike checkLicenseItem, existing info
        // files are verified like any other file.
        if (MGFileManager.existsFile(contentsPath)) {
            boolean deleteNecessary = true;
            try {
                deleteNecessary = !fm.verifyOrRepair(contentsPath, item.fileSize, false);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (deleteNecessary) {
                MGFileManager.deleteRecursively(contentsPath);
                contentsLicense.removedFiles.add(item);
                return false;
            }
        } else  {
            return checkFileForLicense(contentsLicense, item, contentsPath, info,hasIndexImageFile);
        }
        return true;
    }

    static boolean validateLicenseItems(MGLicense contentsLicense, MGFileManager fm) {

        synchronized (contentsLicense) {
            // No cached info is passed, so the loop reads info from the work's folder when it
            // reaches the info file.
            return checkLicenseFilesLoop(contentsLicense, null,fm, false);
        }
    }

    static boolean checkLicenseItemsStrict(MGLicense contentsLicense, ContentsInfo info, MGFileManager fm) {

        boolean checkResult = contentsLicense != null;
        if (!checkResult)
            return checkResult;

        synchronized (contentsLicense) {
            if (!checkLicenseFiles(contentsLicense, info, fm, false))
                return false;
            // With cached info supplied, a missing info file alone does not count as incomplete.
            // Kept files are then counted with the license's own format, not the info's.
            if (info != null
                    && contentsLicense.removedFiles.size() == 1 &&
                    isInfoJsonFile(contentsLicense.removedFiles.get(0).fileName))
                contentsLicense.removedFiles.clear();

            checkResult = contentsLicense.removedFiles.size() > 0;
            if (checkResult) {
                countKeptFiles(contentsLicense, contentsLicense.contentFormat);
            }
        }

        return !checkResult;
    }

    public static void deleteLicenseFile(String contentsPath) {
        // Removes only "<folder>/license" and leaves the other files.
        StringBuilder licensePath = new StringBuilder(contentsPath);
        licensePath.append(File.separatorChar);
        licensePath.append("license");
        MGFileManager.deleteRecursively(licensePath.toString());
    }

    /**
     * 試し読み作品が上限を超えている場合、最も古い作品を削除する
     */
    final void removeOldestContents(boolean immediate){

        // Only look-inside works count toward the limit of three.
        ArrayList<ContentsInfo> infoList = new ArrayList<ContentsInfo>();
        ArrayList<ContentsInfo> filteredInfoList = new ArrayList<ContentsInfo>();
        databaseManager.loadContentsInfos(infoList, null);
        Iterator<ContentsInfo> infoIterator = infoList.iterator();
        while (infoIterator.hasNext()){
            ContentsInfo info = infoIterator.next();
            if(info.isLookInside)
                filteredInfoList.add(info);
        }

        final int maxDownloadedContentCount = 3;
        // && binds tighter than ||. A normal call acts only above three, from the fourth work,
        // while immediate acts at three or more. With three look-inside works, a normal call
        // returns and an immediate call deletes one.
        if (!immediate && filteredInfoList.size() <= maxDownloadedContentCount
                || immediate && filteredInfoList.size() < maxDownloadedContentCount)
            return;


        // 最後に開いた作品
        final ContentsInfo currentContent = Collections.max(filteredInfoList, new Comparator<ContentsInfo>(){
            @Override
            public int compare(ContentsInfo l, ContentsInfo r) {
                Date lhsDate = databaseManager.getLastOpenDate(l.contentId);
                Date rhsDate = databaseManager.getLastOpenDate(r.contentId);
                return lhsDate.compareTo(rhsDate);
            }
        });

        String currentContentId = databaseManager.getLastOpenDate(currentContent.contentId).compareTo(new Date(0))
                != 0 ? currentContent.contentId : null;

        final String keepId = currentContentId;

        // 最後に開いた作品を除いて最も古い作品
        ContentsInfo oldContent = Collections.min(filteredInfoList, new Comparator<ContentsInfo>(){
            @Override
            public int compare(ContentsInfo l, ContentsInfo r) {
                // The protected item ranks after any other item, on whichever side it is passed.
                boolean lk = keepId != null && keepId.equals(l.contentId);
                boolean rk = keepId != null && keepId.equals(r.contentId);
                if (lk != rk) return lk ? 1 : -1;
                return l.createdDate.compareTo(r.createdDate);
            }
        });

        // The oldest work by createdDate, skipping the protected one, is deleted at once on this
        // thread, and its list item is reset to NOPURCHASED_NODOWNLOADED.
        String deleteContentId = oldContent.contentId;

        deleteContents(deleteContentId, DeletionTarget.DELETE_ALL);
        final MGOnlineContentsListItem onlineContentListItem = findOnlineItem(deleteContentId, false);
        if (onlineContentListItem != null)
            onlineContentListItem.setStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);

    }

    /**
     * 作品のライセンスから試し読みの権限情報を読み取りContentsInfoに保存し、作品の状態をリセットする。
     * @param contentId
     */
    public final void refreshContentsPermission(String contentId){
        // A work that is not downloaded, downloading or waiting as look-inside loses its
        // look-inside flag and range in the database. Otherwise the range is read again from the
        // license. Here permission types other than page and epub_last_page store -1 and -1,
        // unlike loadLookInsideInfo.
        MGOnlineContentsListItem onlineItem = findOnlineItem(contentId, false);
        if (onlineItem != null) {
            ContentsInfo info = this.databaseManager.getContentsInfo(contentId);
            if (info != null) {
                if(!onlineItem.isLookinsideDownloaded()
                        && !onlineItem.isLookinsideDownloading()
                        && !onlineItem.isLookinsideNotifyWaiting() ){
                    info.isLookInside = false;
                    info.lookInsideFirstPage = -1;
                    info.lookInsideLastPage = -1;
                    this.databaseManager.saveContentsInfo(info);
                } else {
                    MGLicense license = this.loadLicenseForId(contentId, LoadLicenseSortMode.NONE);
                    int[] lookinsideData = {-1, -1};

                    MGLicensePermissionType permissionType = ContentPermissionUtil.getPermissionType(license);
                    switch (permissionType) {
                        case page:
                            lookinsideData = ContentPermissionUtil.getPageRange(license);
                            break;
                        case epub_last_page:
                            lookinsideData = ContentPermissionUtil.getEpubLastPageRange(license);
                            break;
                        default:
                            break;
                    }
                    info.isLookInside = true;
                    info.lookInsideFirstPage = lookinsideData[0];
                    info.lookInsideLastPage = lookinsideData[1];
                    this.databaseManager.saveContentsInfo(info);
                    // Saving a new look-inside work may push the count above three, so the oldest
                    // unprotected look-inside work may be deleted here.
                    removeOldestContents(false);
                }
            }
            // プログレスのリセット
            onlineItem.setProgress(0);
            onlineItem.setDownloadCount(0);
            onlineItem.setSortCode(0);
            // 選択状態を解除
            if(onlineItem.isSelected()){
                onlineItem.setSelected(false);
            }
        }
        // The downloaded map is reloaded from the database before the event is applied, so the
        // item's next status check sees the current downloads.
        reloadDownloadedItems();
        if(onlineItem != null){
            onlineItem.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOADED);
        }
    }

    /**
     * ファイル名が情報ファイルか否かを判断する
     *
     * @param filePath ファイル名
     * @return 情報ファイルだった場合はtrue, そうでない場合はfalse
     */
    protected static boolean isInfoJsonFile(String filePath) {
        // Exact names only, without folder. isInfoFile, by contrast, matches any path containing
        // "info_1_0_0.json".
        if (filePath.equals("info_1_0_0.json")) {
            return true;
        }
        else if (filePath.equals("aozora_info_1_0_0.json")) {
            return true;

        }else if (filePath.equals("wallpaper_info_1_0_0.json")) {
            return true;
        } else {
            return false;
        }
    }

    protected final void setLastUpdate(String s) {
        // Writes the in-memory field under stringLock. getLastUpdateTime reads the "LIST_LASTUP"
        // preference from the database, not this field.
        synchronized (stringLock) {
            lastUpdate = s;
        }
    }

    /**
     * 最後にコンテンツリストを更新した時刻を表す文字列をDBから取得する。
     *
     * @return 最終更新時刻
     */
    public final String getLastUpdateTime() {
        synchronized (stringLock) {
            return databaseManager.getStringPreference("LIST_LASTUP");
        }
    }

    public final void removeDownloadedItem(String contentId){
        // Only the in-memory entry goes away; the database row and the files stay.
        downloadedItems.remove(contentId);
    }

    public static boolean isPagedContents(String contentId) {
        MGOnlineContentsListItem i = findOnlineItem(contentId, false);
        if (i == null)
            return false;
        // volumeNumber 8 and 11 always count as paged, and 12 counts unless the type is novel. Any
        // other value counts only for comic and magazine types. An unknown id gives false.
        if (i.volumeNumber == 8)
            return true;
        if (i.volumeNumber == 11)
            return true;
        MGOnlineContentsListItem.ContentsType kind = i.getContentsType();
        if (i.volumeNumber == 12)
            return kind != MGOnlineContentsListItem.ContentsType.novel;

        return kind == MGOnlineContentsListItem.ContentsType.comic
                || kind == MGOnlineContentsListItem.ContentsType.magazine;
    }

    /**
     * コンテンツフォーマットを示す文字列から、それに対応する整数値を返す.
     *
     * @param contentFormat コンテンツフォーマットを示す文字列
     * @return 対応する整数値
     */
    public static int getContentFormatCode(String contentFormat) {
        // Null or empty gives 1. An unknown name makes valueOf throw, falls back to jpg and also
        // gives 1. aozora and ibunko both map to 0, so getContentFormatName(0) returns "aozora"
        // even for an "ibunko" input.
        if (contentFormat == null || contentFormat.length() == 0)
            return 1;

        SLIM.ContentFormat format;
        try {
            format = SLIM.ContentFormat.valueOf(contentFormat);
        } catch (Exception e) {
            e.printStackTrace();
            format = SLIM.ContentFormat.jpg;
        }
        int contentFormatCode = 1;
        switch (format) {
        case wallpaper:
            contentFormatCode = 2;
            break;
        case sound:
            contentFormatCode = 3;
            break;
        case video:
            contentFormatCode = 4;
            break;
        case aozora:
            contentFormatCode = 0;
            break;
        case ibunko:
            contentFormatCode = 0;
            break;
        case epub:
            contentFormatCode = 5;
            break;
        case epub_fixedlayout:
            contentFormatCode = 6;
            break;
        case epub_secured:
            contentFormatCode = 8;
            break;
        case epub_omf:
            contentFormatCode = 9;
            break;
        case epub_text_fixedlayout:
            contentFormatCode = 11;
            break;
        case epub3:
            contentFormatCode = 12;
            break;
        case epub_jpeg_omf:
            contentFormatCode = 13;
            break;
        case epub_jpeg_fixedlayout:
            contentFormatCode = 14;
            break;
        default:
            contentFormatCode = 1;
            break;
        }
        return contentFormatCode;
    }

    /**
     * コンテンツフォーマットを示す整数値から、それに対応する文字列を返す.
     *
     * @param contentFormatCode コンテンツフォーマットを示す整数値
     * @return 対応する文字列
     */
    public static String getContentFormatName(int contentFormatCode) {
        SLIM.ContentFormat format;
        // Codes 1, 7, 10 and anything unmapped all return the jpg name.
        switch (contentFormatCode) {
        case 0:
            format = SLIM.ContentFormat.aozora;
            break;
        case 2:
            format = SLIM.ContentFormat.wallpaper;
            break;
        case 3:
            format = SLIM.ContentFormat.sound;
            break;
        case 4:
            format = SLIM.ContentFormat.video;
            break;
        case 5:
            format = SLIM.ContentFormat.epub;
            break;
        case 6:
            format = SLIM.ContentFormat.epub_fixedlayout;
            break;
        case 8:
            format = SLIM.ContentFormat.epub_secured;
            break;
        case 9:
            format = SLIM.ContentFormat.epub_omf;
            break;
        case 11:
            format = SLIM.ContentFormat.epub_text_fixedlayout;
            break;
        case 12:
            format = SLIM.ContentFormat.epub3;
            break;
        case 13:
            format = SLIM.ContentFormat.epub_jpeg_omf;
            break;
        case 14:
            format = SLIM.ContentFormat.epub_jpeg_fixedlayout;
            break;
        default:
            format = SLIM.ContentFormat.jpg;
            break;
        }
        return format.toString();
    }

    /**
     * バージョン番号を整形するためのパターンを生成する.
     *
     * @return パターン
     */
    static Pattern createVersionPattern() {
        // 例: "100" --> 1, 0, 0
        final Pattern p = Pattern.compile("^(\\d+)(\\d)(\\d)$");
        // The first group is greedy, so it takes every digit except the last two: "1203" splits
        // into 12, 0 and 3.
        return p;
    }

    /**
     * バージョン番号の文字列表現を取得する.
     *
     * @param p 指定フォーマット. nullの場合は既定のパターン
     * @return バージョン番号の文字列表現. 変換できない場合はnull
     */
    public static String formatVersion(final int version_, Pattern p) {
        String verStr = "";
        // %03dは3ケタ以下の場合に0埋めするため
        verStr = String.format("%03d", version_);
        // Without a pattern, a new one is compiled on every call.
        if (p == null) {
            p = createVersionPattern();
        }
        // 変換正否チェック
        final Matcher m = p.matcher(verStr);
        if (!m.matches() || m.groupCount() < 3) {
            return null;
        }
        // "."をつけて整形
        StringBuilder newVer = new StringBuilder(m.group(1));
        for (int i = 2; i < 4; i++) {
            newVer.append('.');
            newVer.append(m.group(i));
        }
        return newVer.toString();
    }

    /**
     * バージョン番号を表す文字列を数値に変換する.
     *
     * @param str バージョン番号を表す文字列
     * @return バージョン番号を表す数値
     */
    public static int parseVersionNumber(String str) {
        // "."を取り除く
        str = str.replaceAll("\\.", "");
        // Removing the dots gives "1.0.2" as 102 and "12.0.3" as 1203, the inverse of
        // formatVersion for one-digit minor and patch. "1.10.0" becomes 1100, which formats back
        // as "11.0.0". Text left over that is not a number throws NumberFormatException.
        int version = Integer.parseInt(str);
        return version;
    }
    
    public static int getOnlineItemCount() {
        // Counts only the recent cache, without taking the contents lock.
        return(onlineItemCache.recentCache.size()); 
    }

    public static MGOnlineContentsListItem getSavedItemLocked(final String contentId) {
        contentsReadLock.lock();
        try {
            return onlineItemCache.getRecentItem(contentId);
        } finally {
            contentsReadLock.unlock();
        }
    }

    static MGOnlineContentsListItem getSavedItem(final String contentId) {
        // Same lookup as getSavedItemLocked without taking contentsReadLock.
        return onlineItemCache.getRecentItem(contentId);
    }

    public static MGOnlineContentsListItem getDownloadingItemLocked(final String contentId) {
        contentsReadLock.lock();
        try {
            return onlineItemCache.getPageItem(contentId);
        } finally {
            contentsReadLock.unlock();
        }
    }

    static MGOnlineContentsListItem getDownloadingItem(final String contentId) {
        return onlineItemCache.getPageItem(contentId);
    }

    public static MGOnlineContentsListItem putPendingItem(String contentId, MGOnlineContentsListItem item) {
        contentsWriteLock.lock();
        try {
            // Goes into the detail cache, under the write lock; the previous item for the id is
            // returned, or null.
            return onlineItemCache.detailItems.put(contentId, item);
        } finally {
            contentsWriteLock.unlock();
        }
    }


    static MGOnlineContentsListItem promotePendingItem(String contentId) {
        contentsWriteLock.lock();
        try {
            // Despite the name, this removes the id from the page cache and returns the removed
            // item. It is reached from the status listener's background thread.
            return onlineItemCache.removePageItem(contentId);
        } finally {
            contentsWriteLock.unlock();
        }
    }

    public static MGOnlineContentsListItem getCachedItemLocked(final String contentId) {
        contentsReadLock.lock();
        try {
            return onlineItemCache.getDetailItem(contentId);
        } finally {
            contentsReadLock.unlock();
        }
    }

    static MGOnlineContentsListItem getCachedItem(final String contentId) {
        return onlineItemCache.getDetailItem(contentId);
    }

    static MGOnlineContentsListItem putDownloadingItem(String cid, MGOnlineContentsListItem item) {
        contentsWriteLock.lock();
        try {
            // Goes into the page cache and returns the item it replaces, if any.
            return onlineItemCache.pageItems.put(cid, item);
        } finally {
            contentsWriteLock.unlock();
        }
    }

    static void promoteDownloadingItemNoLock(String cid) {
        OnlineContentsItemCache cache= onlineItemCache;
        MGOnlineContentsListItem item = cache.pageItems.get(cid);
        // Moves an item from the page cache into the saved list, under the same precedence and
        // 10000 cap as promoteDownloadingItem. No lock is taken here.
        if (item == null
                || cache.savedItems == null
                || cache.savedItems.size() >= 10000
                && !cache.savedItems.containsKey(cid))
            return;
        cache.savedItems.put(cid, item);
        cache.pageItems.remove(cid);
    }

    /**
     * 保持対象の作品IDと現在のキャッシュを合わせて200件を超える場合、キャッシュを保持対象の作品だけに削減する。
     *
     * @param remainContentIdList 保持対象とする作品IDリスト
     */
    protected static void reduceAdvanceItemCache(List<String> remainContentIdList) {
        if (remainContentIdList == null) {
            Log.e("PUBLIS", "MGContentsManager:reduceAdvanceGetItemCacheIfNecessary " +
                    "remainContentIdList is null");
            return;
        }

        contentsWriteLock.lock();
        try {
            // Counts distinct ids across the page cache and the keep list, and trims only above
            // 200. For example, 150 cached and 80 kept with 30 shared give 200, so nothing is
            // trimmed; 151 cached give 201, so the cache is trimmed. The trim takes the write lock
            // again, which reentrancy allows.
            Set<String> cidSet = new HashSet<String>();
            cidSet.addAll(onlineItemCache.pageItems.keySet());
            cidSet.addAll(remainContentIdList);
            if (cidSet.size() <= 200) {
                return;
            }
            trimAdvanceItemCache(remainContentIdList);
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * キャッシュのうち、引数に含まれないもののデータを除去します。
     *
     * @param remainContentIdList 保持対象とする作品IDリスト
     */
    private static void trimAdvanceItemCache(List<String> remainContentIdList) {
        if (remainContentIdList == null) {
            Log.e("PUBLIS", "MGContentsManager:reduceAdvanceGetItemCache remainContentIdList is null");
            return;
        }

        contentsWriteLock.lock();
        try {
            Map<String, MGOnlineContentsListItem> ncache = new HashMap<String, MGOnlineContentsListItem>();
            // Ids in the keep list that are not cached are skipped, so the page cache ends up
            // holding only kept ids that were already there.
            for (String contentId : remainContentIdList) {
                MGOnlineContentsListItem item = onlineItemCache.getPageItem(contentId);
                if (item != null) {
                    ncache.put(contentId, item);
                }
            }

            onlineItemCache.pageItems.clear();
            onlineItemCache.pageItems.putAll(ncache);
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * コンテンツのリストをシリアライズする.
     *
     * @param list 作品リスト
     * @return シリアライズしたバイト列
     */
    public static byte[] serializeLightContents(List<MGLightContentsListItem> list) {
        // The item count is not written into the bytes, so the caller must keep it and pass it to
        // deserializeLightContents. flush pushes ObjectOutputStream's buffered block data into the
        // byte array before it is read; without it the last items could be missing.
        if (list == null || list.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream byteArrayOS = null;
        ObjectOutputStream ObjectOS = null;
        try {
            byteArrayOS = new ByteArrayOutputStream();
            ObjectOS = new ObjectOutputStream(byteArrayOS);
            // シリアライズ開始
            for (MGLightContentsListItem content : list) {
                MGLightContentsListItem.writeTo(ObjectOS, content);
            }
            ObjectOS.flush();
            return byteArrayOS.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // シリアライズ終了
            if (ObjectOS != null) {
                try {
                    ObjectOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteArrayOS != null) {
                try {
                    byteArrayOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * コンテンツのリストをデシリアライズする.
     *
     * @param bytes コンテンツのリストをシリアライズしたもの
     * @param itemCount 作品数
     * @return 作品リスト
     */
    public final List<MGLightContentsListItem> deserializeLightContents(byte[] bytes, int itemCount) {
        ByteArrayInputStream byteIS = null;
        ObjectInputStream objIS = null;
        // itemCount must equal the number of items written. Reading past the end throws an
        // IOException for each extra read, which readLightContentsItems catches, so the list just
        // comes back shorter.
        if (bytes == null || itemCount <= 0) {
            return null;
        }
        try {
            byteIS = new ByteArrayInputStream(bytes);
            objIS = new ObjectInputStream(byteIS);
            // デシリアライズ開始
            return readLightContentsItems(objIS, itemCount);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objIS != null) {
                try {
                    objIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteIS != null) {
                try {
                    byteIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private List<MGLightContentsListItem> readLightContentsItems(final ObjectInputStream objIS,
            int objectCount) {
        List<MGLightContentsListItem> list = new ArrayList<MGLightContentsListItem>();
        // A failing item is logged and skipped, and the loop goes on reading from the stream's
        // current position, so later items may still load.
        for (int i = 0; i < objectCount; ++i) {
            try {
                MGLightContentsListItem item = MGLightContentsListItem.readFrom(objIS,
                        coverRenderer, databaseManager, contentsReadLock, contentsWriteLock);
                list.add(item);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static void evictAllCachedItems() {
        contentsWriteLock.lock();
        try {
            // Empties the recent cache only; the other cache layers are untouched.
            MGContentsManager.onlineItemCache.recentCache.evictAll();
        } finally {
            contentsWriteLock.unlock();
        }
    }

    /**
     * 作品をキャッシュから取り除く
     * @param contentId
     */
    public static void removeOnlineItem(String contentId){
        if (contentId == null) {
            Log.e("PUBLIS", "MGContentsManager:removeOnlineContentsListItem() contentId is null.");
            return;
        }

        // No contents lock is taken here. The detail item stays cached but loses its purchase
        // state, and the item is removed from the recent, page and current caches when present.
        MGOnlineContentsListItem detailItem = onlineItemCache.getDetailItem(contentId);
        if (detailItem != null) {
            detailItem.writeLock.lock();
            try {
                detailItem.subscribed = false;
            } finally {
                detailItem.writeLock.unlock();
            }
            detailItem.lastUpdated = null;
        }
        if (onlineItemCache.getRecentItem(contentId) != null) {
            onlineItemCache.removeRecentItem(contentId);
        }
        if (onlineItemCache.getPageItem(contentId) != null) {
            onlineItemCache.removePageItem(contentId);
        }

        Object currentId = contentId;
        if (onlineItemCache.getCurrentItem(currentId) != null) {
            onlineItemCache.removeCurrentItem(currentId);
        }

    }

    /**
     * ページ番号を1始まりの番号に変換する。範囲外の場合は端の値に丸める。
     */
    public static int clampPageNumber(final int pageNum, final int pageTotal) {
        // Turns a 0-based index into a 1-based number. With pageTotal 10, 0 gives 1, 9 gives 10,
        // 10 and 11 give 10, and -1 gives 1.
        return pageNum >= 0 ? (pageNum >= pageTotal ? pageTotal : 1 + pageNum)
                : 1;
    }

    /**
     * Codes 6 and above count as EPUB, so 5, plain epub, does not, while 8 to 14 do.
     */
    public static boolean isEpubType(int contentFormat){
        return contentFormat >= 6;
    }

    /* native functions */
    private static native byte[] nativeDecryptLicense(byte[] licFile, byte[] decKey);

    public static class LightContentsList {
        int resultCode;
        public int totalEntries;
        public final List<MGLightContentsListItem> items = new ArrayList<MGLightContentsListItem>();

        LightContentsList() {
            items.clear();
        }
    }

    public enum UpdateBookShelfNotificationType {
        UPDATE_START,
        UPDATE_END
    }

    protected enum ContentsItemType {
        TYPE_UNSPECIFIED,
        TYPE_USER_DEPENDED,
        TYPE_KEEP_METADATA,
        TYPE_UNNECESSARY
    }

    /**
     * 作品リスト取得の結果
     */
    enum GetContentsResult {
        /** 正常終了 */
        RESULT_OK,
        /** 作品が空 */
        RESULT_CONTENT_EMPTY,
        /** 失敗 */
        RESULT_NG,
        /** キャンセル */
        RESULT_CANCEL;
    }

    /**
     * DB更新の結果.
     */
    enum UpdateDbResult {
        /** 正常終了 */
        RESULT_OK,
        /** 正常終了 (受信した作品が空) */
        RESULT_OK_RECEIVE_CONTENT_EMPTY,
        /** 失敗 */
        RESULT_NG,
        /** キャンセル */
        RESULT_CANCEL;

        /**
         * intからの変換
         */
        static UpdateDbResult fromInt(int x) {
            // Maps by ordinal, with out-of-range values becoming RESULT_NG. toInt below returns
            // the same ordinal and gives -1 only for null.
            UpdateDbResult[] xs = values();
            if (x < 0 || x >= xs.length) {
                Log.e("PUBLIS", "MGContentsManager:UpdateDbResult valueOf failed input=" + x);
                return RESULT_NG;
            }
            return xs[x];
        }

        /**
         * intへの変換
         */
        static int toInt(UpdateDbResult res) {
            UpdateDbResult[] xs = values();
            for (int i = 0; i < xs.length; i++) {
                if (xs[i] == res) {
                    return i;
                }
            }
            Log.e("PUBLIS", "MGContentsManager:UpdateDbResult getIntegerValue failed input="
                    + res);
            return -1;
        }
    }
}
