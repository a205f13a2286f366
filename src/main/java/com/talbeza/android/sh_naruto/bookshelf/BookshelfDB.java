/*
 * Keeps the list of bookshelves and each shelf's content IDs in the database reached through
 * databaseManager, and caches per-content display data in memory. Nearly all state is static: the
 * public constructor fills the collaborators and resources, loadPresetShelfResources reads the
 * preset arrays, and getInstance then creates the single instance, building preset shelves when
 * the database holds none. Database access runs under the read or write half of one
 * ReentrantReadWriteLock, whose write lock ShelfContentsUpdater also takes. saveShelves,
 * setShelfContents, deleteShelf and removeShelf notify dataSetObservable after releasing the lock.
 * Content metadata comes from MGContentsManager's online items and is memoized in ShelfBookInfo
 * objects.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.Bookshelf.ShelfType;
import com.talbeza.android.sh_naruto.bookshelf.Bookshelf.SortType;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem.ContentsType;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Access to bookshelves and their contents(books).
 * Singleton Pattern
 */
public class BookshelfDB {
    /** コンテンツ情報をキャッシュするHashMap キーはID。*/
    private final static Map<String,ShelfBookInfo> shelfBookInfoCache = new ConcurrentHashMap<String, ShelfBookInfo>();
    /* 終読のリスト */
    static private volatile List<String> finishReadingList;
    /** ブックマークを持っているコンテンツIDリスト */
    static private volatile List<String> hasBookmarkCidList;
    /** キーはコンテンツID、値は最終オープン日時 */
    static private volatile Map< String, Date > lastOpenDates;
    /**
     * Parallel arrays filled by loadPresetShelfResources. buildPresetShelves loops over the
     * titles' length and indexes the other two arrays with the same index, so they must be at
     * least as long as the titles.
     */
    static private int[] presetShelfTypes;
    private static String[] presetShelfTitles;
    private static String[] presetShelfDescriptions;
    /**
     * Set by the public constructor and set to null by getInstance after it builds preset shelves.
     * loadPresetShelfResources dereferences it, so it has to run before that point.
     */
    private static Resources resources;
    /**
     * Created only by getInstance. buildPresetShelves calls saveShelves on it and passes it to
     * each new Bookshelf, so getInstance must have assigned it first.
     */
    private static BookshelfDB instance;
    private static PresetShelfBuilder presetShelfBuilder;
    private static volatile NetworkConnection networkConnection;
    /**
     * Package-visible so ShelfContentsUpdater can reach databaseManager directly.
     */
    static volatile MGPurchaseContentsManager purchaseContentsManager;
    static volatile MGDatabaseManager databaseManager;
    /** ReadWriteLockを使って操作する。 */
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    /**
     * Package-visible for ShelfContentsUpdater. A thread holding the write lock may also take the
     * read lock, which saveShelves relies on when it calls getShelves. A thread holding only the
     * read lock blocks if it then asks for the write lock.
     */
    static final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    /**
     * Used only by getInstance. It assigns nothing, so the public constructor must already have
     * filled the static collaborators.
     */
    private BookshelfDB(){
        /* do nothing. cannot instantiate this singleton from outside. */
    }

    /**
     * Writes only static fields, so each call replaces the collaborators for every caller. The
     * object built here is separate from the one getInstance returns and has its own
     * dataSetObservable.
     */
    public BookshelfDB(Context context, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, NetworkConnection networkConnection, PresetShelfBuilder presetShelfBuilder){
        resources = context.getResources();
        BookshelfDB.databaseManager = databaseManager;
        BookshelfDB.purchaseContentsManager = purchaseContentsManager;
        BookshelfDB.networkConnection = networkConnection;
        BookshelfDB.presetShelfBuilder = presetShelfBuilder;
    }

    /**
     * Nothing calls methods on this type. checkPresetShelves only tests the stored reference for
     * null.
     */
    public interface PresetShelfBuilder{
    }

    /**
     * Must run after the public constructor has set resources. It must also run before getInstance
     * or clearAllData build preset shelves, because both read these arrays.
     */
    public static void loadPresetShelfResources(){
        presetShelfTitles = resources.getStringArray(R.array.preset_shelf_title);
        presetShelfDescriptions = resources.getStringArray(R.array.preset_shelf_desc);
        presetShelfTypes = resources.getIntArray(R.array.preset_shelf_type);
    }

	/**
	 * Try to create an instance of {@link BookshelfDB}, when it have not been created.
	 * And return the one.
	 * Thread-safe.
	 * 本棚が一つも無ければプリセット本棚を作成する。
	 */
	public synchronized static BookshelfDB getInstance() {
	    // The whole method is synchronized on the class, so concurrent first calls create only one
	    // instance.
	    if(instance == null){
	        instance = new BookshelfDB();

	        // readShelves may return null, which counts the same as an empty list.
	        ArrayList<Bookshelf> bookshelves = readShelves();
	        if(bookshelves == null || bookshelves.isEmpty()){
	            buildPresetShelves();
	            // Cleared only on the path that built presets. The preset arrays are already
	            // loaded, so clearAllData can still rebuild presets later.
	            resources = null;
	        }
	    }
	    return instance;
	}

    /**
     * ブックマーク、レジューム、本棚コンテンツ情報のテーブルからレコードを削除し、
     * プリセット本棚を再構築する。
     */
    public static void clearAllData(){
        // The write lock covers all three table clears and the preset rebuild. Readers therefore
        // see either the old data or the rebuilt presets, never the tables half-emptied.
        writeLock.lock();
        try {
            //以下のテーブルからレコードを削除する
            MGDatabaseManager bookmarkManager = databaseManager;
            bookmarkManager.openDatabase();
            try{
                SQLiteDatabase db = bookmarkManager.databaseHelper.getWritableDatabase();
                // Both bookmark tables are cleared in one transaction. If a delete throws,
                // endTransaction runs without setTransactionSuccessful, and neither table is
                // cleared.
                db.beginTransaction();
                try{
                    db.delete("BOOKMARK_PAGE", null, null);
                    db.delete("BOOKMARK_NUMBER", null, null);
                    db.setTransactionSuccessful();
                }finally{
                    db.endTransaction();
                }
            }finally{
                bookmarkManager.releaseDatabase();
            }
            // This is the same manager as before. Each block pairs its own openDatabase with
            // releaseDatabase in a finally.
            MGDatabaseManager resumeManager = databaseManager;
            resumeManager.openDatabase();
            try{
                SQLiteDatabase db = resumeManager.databaseHelper.getWritableDatabase();
                db.delete("RESUME_PAGE", null, null);//コンテンツID-現在のページ対応テーブル削除
            }finally{
                resumeManager.releaseDatabase();
            }
            MGDatabaseManager shelfContentManager = databaseManager;
            shelfContentManager.openDatabase();
            try{
                SQLiteDatabase db = shelfContentManager.databaseHelper.getWritableDatabase();
                db.delete("SHELF_CONTENT_INFO", null, null);
            }finally{
                shelfContentManager.releaseDatabase();
            }
            // Runs while the write lock is still held. saveShelves and deleteShelves take the lock
            // again reentrantly.
            buildPresetShelves();
        } finally {
            writeLock.unlock();
        }
    }

	/**
	 * プリセット本棚を作成する。
	 */
	private static void buildPresetShelves(){
		// Builds one shelf per preset title and saves them. It then calls markBookshelfInfoChanged
		// for each new shelf through deleteShelves.
		ArrayList<Bookshelf> bookshelves = new ArrayList<Bookshelf>();
		for(int index = 0; index < presetShelfTitles.length; index++){
            //デフォルトのソートタイプ(ソート順)を割り当てる
            SortType defaultSortType = ShelfConfig.sortType;
			// For example, a preset whose type index maps to SERIES_SHELF gets
			// SERIES_SHELF_TITLE_HURIGANA. Every other preset keeps ShelfConfig.sortType.
			if(ShelfType.fromIndex(presetShelfTypes[index]) == ShelfType.SERIES_SHELF){//プリセットシリーズ本棚のときのみ、ソート順をシリーズ本棚用に切り替える
			    defaultSortType = SortType.SERIES_SHELF_TITLE_HURIGANA;
			}
			bookshelves.add( new Bookshelf( null, presetShelfTitles[index], presetShelfDescriptions[index], defaultSortType, ShelfType.fromIndex(presetShelfTypes[index]), instance ) );
		}
		// saveShelves reorders the list and clears the contents of every stored shelf whose id is
		// not in it.
		instance.saveShelves(bookshelves);
		deleteShelves(bookshelves);

        checkPresetShelves(bookshelves);
	}

	/**
	 * 自動生成される本棚以外をupdateShelfListで指定された一覧に置き換える。
     * 戻り値はsaveShelves()の戻り値を返す。
	 */
	final boolean replaceEditableShelves(ArrayList<Bookshelf> updateShelfList){
	    // The saved list is the current shelves minus every EACH_SERIES_SHELF, followed by
	    // updateShelfList. For example, current [ALL, MY a, EACH s1] with update [EACH s2] saves
	    // [ALL, MY a, EACH s2], and saveShelves clears the contents of s1.
	    writeLock.lock();
	    try {
	        //現在の本棚リストを取得する。
	        ArrayList<Bookshelf> currentShelfList = getShelves();
	    
	        //現在のリストから自動生成本棚以外を取り出し、入れ替えリストと結合する
	        ArrayList<Bookshelf> replacedList = new ArrayList<Bookshelf>();
	        for(Bookshelf shelf : currentShelfList){
	            if(shelf.shelfType != ShelfType.EACH_SERIES_SHELF){//自動生成本棚以外
	                replacedList.add(shelf);
	            }
	        }
	        //編集可能本棚リストを追加する
	        replacedList.addAll(updateShelfList);
	    
	        //リストを保存する
	        return saveShelves(replacedList);
        } finally {
            writeLock.unlock();
        }
	}

	/**
	 * 本棚のコンテンツを指定したリストと同じになるよう、差分だけを削除・追加する。
	 * Thread-safe.
	 */
	static void updateShelfContents(Bookshelf bookshelf, ArrayList<String> contentIds){
	    // Only the difference is written. For example, current [a, b] and target [b, c] remove [a]
	    // and add [c]. Both contains checks are linear scans, and nothing is sent to
	    // dataSetObservable here.
	    writeLock.lock();
	    try {
	        ArrayList<String> currentIds = readShelfContents(bookshelf);
	        //指定リストに無いものは削除対象
	        ArrayList<String> removedIds = new ArrayList<String>();
	        for(String id : currentIds){
	            if(!contentIds.contains(id)){
	                removedIds.add(id);
	            }
	        }
	        //現在の本棚に無いものは追加対象
	        ArrayList<String> addedIds = new ArrayList<String>();
	        for(String id : contentIds){
	            if(!currentIds.contains(id)){
	                addedIds.add(id);
	            }
	        }
	        // Removals run before additions, both inside the write lock.
	        databaseManager.removeBookshelfContents(bookshelf.id.toString(), removedIds);
	        databaseManager.replaceBookshelfContents(bookshelf.id.toString(), (List<String>) addedIds);
	    } finally {
	        writeLock.unlock();
	    }
	}

	/**
     * 本棚のコンテンツリスト(IDリスト)を取得する。
     * 表示対象外のコンテンツは除く。
	 */
	public final ArrayList<String> getShelfContents(final Bookshelf bookshelf){
        // The HashSet drops duplicate IDs, and the returned list follows hash order rather than
        // the stored order. The list handed to the runner is not read. The value 0 that the runner
        // returns is ignored.
        final Set<String> ids = new HashSet<String>();      // 自動的に重複削除
		MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public final int run(List<MGOnlineContentsListItem> list) {
                // コンテンツデータベースからコンテンツIDリストを取得する
                readLock.lock();
                try {
                    // The read lock covers both the database read and the visibility checks.
                    ids.addAll(databaseManager.getBookshelfContentIds(bookshelf.id.toString()));

                    // 表示対象外のコンテンツを除く
                    Iterator<String> cidIter = ids.iterator();
                    while (cidIter.hasNext()) {
                        if (isHiddenItem(BookshelfDB.getContentsItem(cidIter.next()))) {
                            cidIter.remove();
                        }
                    }
                } finally {
                    readLock.unlock();
                }

                return 0;
            }
        });
        return new ArrayList<String>(ids);
	}

    /**
     * 本棚のコンテンツIDリストをDBから取得する。
     */
    static ArrayList<String> readShelfContents(Bookshelf bookshelf) {
        // Unlike getShelfContents, this returns the stored IDs without removing hidden items.
        readLock.lock();
        try {
                return databaseManager.getBookshelfContentIds(bookshelf.id.toString());
        } finally {
            readLock.unlock();
        }
    }

	/**
	 * 本棚内のコンテントを直接セットする。
	 * Thread-safe.
	 */
	public final void setShelfContents(Bookshelf bookshelf,ArrayList<String> arrayList ) {
	    writeLock.lock();
	    try {
	        // Marks the shelf changed before adding the IDs. Observers are notified only after the
	        // write lock is released.
	        databaseManager.markBookshelfInfoChanged( bookshelf.id.toString() );
	        databaseManager.addBookshelfContents(bookshelf.id.toString(), arrayList);
        } finally {
            writeLock.unlock();
        }
	    dataSetObservable.notifyChanged();
	}

    /**
     * 表示対象外であれば true。
     */
    static boolean isHiddenItem(MGOnlineContentsListItem item) {
        // For example, a bundled item that is not free stays visible. Because && binds tighter
        // than ||, the last condition is bundled and free together.
        return (item == null || !item.isPurchased()
                || item.getContentsType() == ContentsType.bulk_buying
                || item.isAutoRenewable()
                || item.bundled && item.isFree());
    }

    /**
     * 表示対象外のコンテンツを取り除いたリストを返す。
     * 取り除いたものがあれば本棚のコンテンツも更新する。
     * @param bookshelf 該当する本棚を渡す
     * @param cids 本棚のコンテンツIDリスト
     * @return 表示対象外を取り除いたコンテンツIDリスト
     */
    ArrayList<String> filterShelfContents(final Bookshelf bookshelf, List<String> cids) {
        // Duplicates are dropped here even on the early return. The result therefore follows hash
        // order and can be shorter than cids.
        final Set<String> ids = new HashSet<String>(cids);
        // While contents are updating, the device is offline, or the contents list has not
        // arrived, the IDs are returned without any visibility check.
        if (purchaseContentsManager.isUpdatingContents() || networkConnection.isOffline || !purchaseContentsManager.isContentsListReceived()) {
            return new ArrayList<String>(ids);
        }
        // The runner returns 1 if at least one hidden ID was removed, otherwise 0.
        int result = MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public final int run(List<MGOnlineContentsListItem> list) {
                // 削除対象の有無を調べる
                boolean needUpdate = false;
                Iterator<String> cidIter = ids.iterator();
                while (cidIter.hasNext()) {
                    if (isHiddenItem(BookshelfDB.getContentsItem(cidIter.next()))) {
                        cidIter.remove();
                        needUpdate = true;
                    }
                }
                return needUpdate ? 1 : 0;
            }
        });
        // The shelf is rewritten only when something was removed. In that case setShelfContents
        // also notifies observers.
        if (result == 0) {
            return new ArrayList<String>(ids);
        } else {
            final ArrayList<String> newContentIdList = new ArrayList<String>(ids);
            setShelfContents(bookshelf, newContentIdList);
            return newContentIdList;
        }
    }

    //------------------------------------------------------------------------//
    /**
	 * 本棚リスト(全て)を取得する。
	 * Thread-safe.
	 */
	public static ArrayList<Bookshelf> getShelves(){
        ArrayList<Bookshelf> shelves = readShelves();
        // A null database result becomes an empty list, so callers of getShelves always receive a
        // list.
        return ShelfUtils.sortShelves(shelves == null ? new ArrayList<Bookshelf>() : shelves);
    }

    /**
     * メイン本棚を取得する
     * 
     * @return {@link Bookshelf}(メイン本棚）
     * @throws {@link IllegalStateException} メイン本棚が存在しない場合
     */
    public static Bookshelf getMainShelf() {
        // Reads the unsorted database order and returns the first ALL_SHELF found.
        List<Bookshelf> shelves = readShelves();
        for (Bookshelf bookshelf : shelves) {
            if (bookshelf.shelfType == Bookshelf.ShelfType.ALL_SHELF) {
                return bookshelf;
            }
        }
        throw new IllegalStateException(
                "BookshelfDB: Main shelf dose not exist!!");
    }

    /**
     * メイン本棚が何番目に来るかの順番を取得する
     * 
     * @return メイン本棚の位置
     * @throws {@link IllegalStateException} メイン本棚が存在しない場合
     */
    public static int getMainShelfIndex() {
        // Uses the sorted list from getShelves, so the index matches what getShelfAt(index)
        // returns.
        ArrayList<Bookshelf> shelves = getShelves();
        for (int i = 0; i < shelves.size(); i++) {
            Bookshelf bookshelf = shelves.get(i);
            if (bookshelf.shelfType == Bookshelf.ShelfType.ALL_SHELF) {
                return i;
            }
        }
        throw new IllegalStateException(
                "BookshelfDB: Main shelf dose not exist!!");
    }

    /**
     * シリーズ本棚を取得する
     *
     * @return {@link Bookshelf}(シリーズ本棚）
     * @throws {@link IllegalStateException} シリーズ本棚が存在しない場合
     */
    public static Bookshelf getSeriesShelf() {
        List<Bookshelf> shelves = readShelves();
        for (Bookshelf bookshelf : shelves) {
            if (bookshelf.shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                return bookshelf;
            }
        }
        throw new IllegalStateException(
                "BookshelfDB: Series shelf dose not exist!!");
    }

    /**
	 *本棚リストをDBから取得する。nullが返ることがある。
	 */
	private static ArrayList<Bookshelf> readShelves(){
		readLock.lock();
		try {
		    // The read lock is held only for the database call. The returned list may be null.
		    return databaseManager.getBookshelves();
	    } finally {
            readLock.unlock();
        }
	}

    /**
     * 最初の各シリーズ本棚の位置を返す。無ければ本棚の数を返す。
     */
    public static int getFirstEachSeriesShelfIndex() {
        // For example, [ALL, SERIES, MY, EACH] gives 3. With no EACH_SERIES_SHELF the counter
        // reaches the list size.
        List<Bookshelf> shelvesList = getShelves();

        int firstEachSeriesShelfIndex = 0;
        Iterator<Bookshelf> it = shelvesList.iterator();
        while(it.hasNext()) {
            Bookshelf shelf = it.next();
            if (shelf.shelfType == ShelfType.EACH_SERIES_SHELF) {
                break;
            }
            firstEachSeriesShelfIndex++;
        }

        return firstEachSeriesShelfIndex;
    }

    public static int getEachSeriesShelfCount() {
        List<Bookshelf> shelvesList = getShelves();

        int eachSeriesShelfCount = 0;
        for (Bookshelf shelf : shelvesList) {
            if (shelf.shelfType == ShelfType.EACH_SERIES_SHELF) {
                eachSeriesShelfCount++;
            }
        }

        return eachSeriesShelfCount;
    }

    /**
     * Save shelf informations.
     *
     * @return : True if operation successed, false otherwise.
     */
    public final boolean saveShelves(ArrayList<Bookshelf> list) {
        // The result is false only when saveBookshelves reports failure. The clearing of orphaned
        // shelves has already happened by then.
        boolean saved = true;

        writeLock.lock();
        try {
            // 本棚を表示順でソートする
            list = orderShelves(list);

            // DBに存在するが、saveの引数にない本棚はclearBookshelfContentsで消す
            ArrayList<Bookshelf> shelvesInDB = getShelves();
            for (Bookshelf inDB : shelvesInDB) {
                boolean isShelfExist = false;
                for (Bookshelf given : list) {
                    // Shelves are matched by the string form of their ids. This is a nested scan
                    // over both lists.
                    if (given.id.toString().equals(inDB.id.toString())) {
                        isShelfExist = true;
                        break;
                    }
                }

                if (!isShelfExist) {
                    databaseManager.clearBookshelfContents(inDB.id.toString());
                }
            }

            if (!databaseManager.saveBookshelves(list)) {
                saved = false;
            }
        } finally {
            writeLock.unlock();
        }
        // Observers are notified after the lock is released, whether or not the save succeeded.
        dataSetObservable.notifyChanged();
        return saved;
    }

    /**
     * 本棚を表示順にソートする。<br>
     * ソート順は<br>
     * 1. すべて本棚<br>
     * 2. シリーズ本棚<br>(存在すれば）
     * 3. ユーザ作成本棚（追加順）<br>
     * 4. 自動生成本棚<br>
     *     
     * @param list 本棚リスト
     * @return 表示したい順番にソートした本棚リスト
     */
    private static ArrayList<Bookshelf> orderShelves(ArrayList<Bookshelf> list) {
        // For example, [MY a, EACH s, ALL, MY b] becomes [ALL, MY a, MY b, EACH s]. The MY and
        // EACH groups keep their input order.
        ArrayList<Bookshelf> myShelves = new ArrayList<Bookshelf>();
        ArrayList<Bookshelf> eachSeriesShelves = new ArrayList<Bookshelf>();
        Bookshelf mainShelf = null;
        Bookshelf seriesShelf = null;

        for (Bookshelf shelf : list) {
            switch (shelf.shelfType) {
            case ALL_SHELF:
                mainShelf = shelf;
                break;
            case MY_SHELF:
                myShelves.add(shelf);
                break;
            case SERIES_SHELF:
                seriesShelf = shelf;
                break;
            case EACH_SERIES_SHELF:
                eachSeriesShelves.add(shelf);
                break;
            // Shelf types not listed here are left out of the returned list.
            default:
                break;
            }
        }

        ArrayList<Bookshelf> sortedShelves = new ArrayList<Bookshelf>();
        if (mainShelf != null) {
            sortedShelves.add(mainShelf);
        }
        if (seriesShelf != null) {
            sortedShelves.add(seriesShelf);
        }
        sortedShelves.addAll(myShelves);
        sortedShelves.addAll(eachSeriesShelves);

        return sortedShelves;
    }
	/**
	 * 指定した本棚それぞれについてmarkBookshelfInfoChangedを呼ぶ。
	 * Thread-safe.
	 */
	public static void deleteShelves(ArrayList<Bookshelf> list){
		// Only calls markBookshelfInfoChanged for each shelf. It removes nothing from the saved
		// shelf list and does not notify observers.
		writeLock.lock();
		try {
		    Iterator<Bookshelf> iterator = list.iterator();
		    while(iterator.hasNext()){
		        Bookshelf shelf = iterator.next();
		        databaseManager.markBookshelfInfoChanged(shelf.id.toString());
		    }
        } finally {
            writeLock.unlock();
        }
	}
	
	/**
	 * 指定位置の本棚のオブジェクトを返す。範囲外ならnullを返す。
	 * Thread-safe.
	 */
	public static Bookshelf getShelfAt(int index){
	    readLock.lock();
	    try {
	        ArrayList<Bookshelf> shelves = getShelves();
	        // For example, with 3 shelves, index 3 or -1 gives null. The read lock taken here
	        // nests with the one inside readShelves.
	        if( shelves.size() <= index || index < 0 ){
	            return null;
	        }else{
	            return shelves.get(index);
	        }
        } finally {
            readLock.unlock();
        }
	}

	/**
	 * 本棚を削除する。
	 * 
	 * @return : True if bookshelf deletion success, false otherwise.
	 */
	public final boolean deleteShelf(Bookshelf bookshelf) {
		// After a successful saveBookshelf, the remaining shelves are sorted and saved again.
		// Observers are therefore notified twice: once inside saveShelves and once here.
		boolean success = true;
		writeLock.lock();
		try {
		    databaseManager.markBookshelfInfoChanged(bookshelf.id.toString());

		    // DBから削除
		    if( !databaseManager.saveBookshelf(bookshelf)){
		        success = false;
		    } else {
		        // 残っている本棚を表示順に並べ直して保存する
		        saveShelves(orderShelves(getShelves()));
		    }
        } finally {
            writeLock.unlock();
        }
		dataSetObservable.notifyChanged();
		return success;
	}
	
	/**
	 * 本棚のリストから本棚を取り除き、残ったリストを保存する。
	 * Thread-safe.
	 * 
	 * @param shelves 本棚のリスト
	 * @param shelf 取り除く本棚
	 * @return : True if bookshelf removing success, false otherwise.
	 */	
	public final boolean removeShelf(ArrayList<Bookshelf> shelves, Bookshelf shelf) {
		boolean success;
		writeLock.lock();
		try {
		    // 引数の本棚リストから削除
		    shelves.remove(shelf);
		    databaseManager.markBookshelfInfoChanged(shelf.id.toString());

		    // Because the removed shelf is no longer in the list, saveShelves clears its stored
		    // contents.
		    success = saveShelves(shelves);

        } finally {
            writeLock.unlock();
        }
		dataSetObservable.notifyChanged();
		return success;
	}

    /**
     * キャッシュの再構築
     */
    public static void reloadCaches() {
        // Until this runs, the three cache fields are null. getLastOpenDate, isFinishReading and
        // hasBookmark then query the database on every call and log a warning.
        writeLock.lock();
        try {
                finishReadingList = databaseManager.getFinishedContentIds();
                hasBookmarkCidList = databaseManager.getBookmarkContentIds();
                lastOpenDates = databaseManager.getLastOpenDates();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 指定IDが含まれているか
     */
    public static boolean containsBook(String contentsId) {
        readLock.lock();
        try {
                // Returns whatever isBookshelfInfoChanged reports for the given ID.
                return databaseManager.isBookshelfInfoChanged(contentsId);
            } finally {
                readLock.unlock();
            }
    }

    /**
     * Collects the ids of SERIES_SHELF and EACH_SERIES_SHELF shelves. It then removes them from
     * the ids returned by getChangedBookshelfUuids.
     */
    public static ArrayList<String> getNonSeriesBookIds(){
        readLock.lock();
        try {
                // シリーズ本棚、各シリーズ本棚、以外からIDリストを取得
                ArrayList<Bookshelf> shelves = getShelves();
                ArrayList<String> seriesShelfIdList = new ArrayList<String>();
                for( Bookshelf shelf:shelves ){
                    if( shelf.shelfType == ShelfType.SERIES_SHELF || shelf.shelfType == ShelfType.EACH_SERIES_SHELF ){
                        seriesShelfIdList.add( shelf.id.toString() );
                    }
                }
                ArrayList<String> returnList = databaseManager.getChangedBookshelfUuids();
                for( Iterator<String> it = returnList.iterator();it.hasNext(); ){
                    String seriesShelfId = it.next();
                    if( seriesShelfIdList.contains(seriesShelfId) ){
                        it.remove();    //シリーズ本棚系に属しているIDであれば除外
                    }
                }
                return returnList;
            } finally {
                readLock.unlock();
            }
    }

    public static MGOnlineContentsListItem getContentsItem(String contentId) {
        // The result is null for an ID the contents manager does not know. Every caller here
        // treats null as hidden or as not yet cacheable.
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        return item;
    }


    /**
     * 指定IDのキャッシュ済みコンテンツ情報を返す。無ければ空の情報を作成して登録する。
     * @param contentsId
     * @return
     */
    public static ShelfBookInfo getShelfBookInfo(String contentsId){
        // A new entry has every lazily filled field set to null and the numeric fields set to -1.
        // The getters below fill one field on each first successful lookup. No method here removes
        // entries, and clearAllData does not touch this cache either.
        if (shelfBookInfoCache.containsKey(contentsId)) {
            return shelfBookInfoCache.get(contentsId);
        } else {
            ShelfBookInfo bookInfo = new ShelfBookInfo();
            // The content ID is stored in the publisher field.
            bookInfo.publisher = contentsId;
            /* invalid object */
            bookInfo.sortKey = null;
            bookInfo.filePath = null;
            bookInfo.category = null;
            bookInfo.lastOpenDate = null;
            bookInfo.purchaseDate = null;
            bookInfo.updateDate = null;
            bookInfo.fileName = null;
            bookInfo.pageCount = -1;
            bookInfo.readPosition = -1;
            bookInfo.seriesName = null;
            bookInfo.progress = -1;
            bookInfo.author = null;
            bookInfo.title = null;

            shelfBookInfoCache.put(contentsId, bookInfo);
            return bookInfo;
        }
    }

    /**
     * The item name is cached in the sortKey field. When the item is unknown, nothing is cached,
     * so the next call looks it up again.
     */
    public static String getBookTitle(String contentId) {
        ShelfBookInfo bookInfo = getShelfBookInfo(contentId);
        String title = bookInfo.sortKey;
        if (title == null) {
            MGOnlineContentsListItem item = getContentsItem(contentId);
            if (item != null) {
                bookInfo.sortKey = title = item.getName();
            }
        }
        return title;
    }

    /**
     * comic, magazine and none map to COMMIC. novel, bunko and every other type map to NOVEL.
     * wallpaper maps to WALLPAPER. An unknown item gives null and is not cached.
     */
    public static BookInfoUtils.Category getBookCategory(String contentId) {
        ShelfBookInfo bookInfo = getShelfBookInfo(contentId);
        BookInfoUtils.Category category = bookInfo.category;
        if (category == null) {
            MGOnlineContentsListItem item = getContentsItem(contentId);
            if (item != null) {
                switch (item.getContentsType()) {
                case comic:
                case magazine:
                case none:
                    category = BookInfoUtils.Category.COMMIC;
                    break;
                case novel:
                case bunko:
                    category = BookInfoUtils.Category.NOVEL;
                    break;
                case wallpaper:
                    category = BookInfoUtils.Category.WALLPAPER;
                    break;
                default:
                    category = BookInfoUtils.Category.NOVEL;
                    break;
                }
                bookInfo.category = category;
            }
        }
        return category;
    }

    public static Date getLastOpenDate(String contentId) {
        readLock.lock();
        try {
                Date lastOpen = null;
                // Once reloadCaches has run, an ID missing from the map gives null without
                // querying the database.
                if( lastOpenDates != null ){
                    lastOpen = lastOpenDates.get(contentId);
                }else{
                    Log.w("PUBLIS", "BookshelfDB: getLastOpenDate: last open date cache is null." );
                    lastOpen = databaseManager.getLastOpenDate(contentId);
                }
                return lastOpen;
            } finally {
                readLock.unlock();
            }
    }

    /**
     * Returns the item's getLastUpdated value, cached in the purchaseDate field.
     */
    public static Date getPublishDate(String contentId) {
        ShelfBookInfo bookInfo = getShelfBookInfo(contentId);
        Date publishDate = bookInfo.purchaseDate;
        if (publishDate == null) {
            MGOnlineContentsListItem item = getContentsItem(contentId);
            if (item != null) {
                bookInfo.purchaseDate = publishDate = item.getLastUpdated();
            }
        }
        return publishDate;
    }

    /**
     * Reads the DOWNLOAD_DATE value from the database and caches it in the updateDate field. A
     * null result is not remembered, so the query repeats on later calls.
     */
    public static Date getDownloadDate(String contentId) {
        ShelfBookInfo bookInfo = getShelfBookInfo(contentId);
        Date downloadDate = bookInfo.updateDate;
        if (downloadDate == null) {
            readLock.lock();
            try {
                    downloadDate = databaseManager.getShelfDate(contentId, "DOWNLOAD_DATE");
                } finally {
                    readLock.unlock();
            }
            bookInfo.updateDate = downloadDate;
        }
        return downloadDate;
    }

    /**
     * Uses ShelfUtils.getContentsTitle, cached in the title field.
     */
    public static String getSortKey(String contentId) {
        ShelfBookInfo bookInfo = getShelfBookInfo(contentId);
        String sortKey = bookInfo.title;
        if (sortKey == null) {
            sortKey = ShelfUtils.getContentsTitle(contentId);
            bookInfo.title = sortKey;
        }
        return sortKey;
    }
    
    /**
     * Caches the series ID in the author field. A content without a series gives null, so the
     * lookup repeats on every call.
     */
    public static String getSortKeyAlt(String contentId) {
        ShelfBookInfo bookInfo = getShelfBookInfo(contentId);
        String sortKeyAlt = bookInfo.author;
        if (sortKeyAlt == null) {
            sortKeyAlt = ShelfUtils.getSeriesIdOrNull(contentId);
            bookInfo.author = sortKeyAlt;
        }
        return sortKeyAlt;
    }

    /**
     * 「コンテンツID」で通読か部分読みかチェック
     * @param contentId コンテンツID
     * @return 通読 -> TRUE / 部分読み -> FALSE
     */
    public static boolean isFinishReading(String contentId){
        readLock.lock();
        try {
                boolean finish = false;
                // Once reloadCaches has run, this checks list membership, which is a linear scan.
                // Before that, it asks the database on each call.
                if( finishReadingList != null ){
                    finish = finishReadingList.contains(contentId);
                }else{
                    Log.w("PUBLIS", "BookshelfDB: isFinishReading: mIsFinishReadingList is null." );
                    finish = databaseManager.isFinishedReading(contentId);
                }
                return finish;
            } finally {
                readLock.unlock();
            }
    }

    /**
     * 指定のコンテンツIDにおいてブックマークを所持しているか確認する
     *
     * @param cid コンテンツID
     * @return 所持 -> true / 未所持 -> false
     */
    public static boolean hasBookmark(String cid){
        readLock.lock();
        try {
            ArrayList<BookMarkListItem> list;
            boolean hasBookmark = false;
            // The fallback loads every bookmark of the content just to test whether the list is
            // empty.
            if( hasBookmarkCidList != null ){
                hasBookmark = hasBookmarkCidList.contains(cid);
            }else{
                Log.w("PUBLIS", "BookshelfDB: hasBookmark: mHasBookmarkCidList is null." );
                list = new ArrayList<BookMarkListItem>();
                databaseManager.loadBookmarks( (List<BookMarkListItem>)list, cid);
                hasBookmark = (list.isEmpty() == false);
            }
            return hasBookmark;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the item's genre, cached in the coverUrl field.
     */
    public static String getBookSubtitle(String contentId) {
        ShelfBookInfo bookInfo = getShelfBookInfo(contentId);
        String coverUrl = bookInfo.coverUrl;
        if (coverUrl == null) {
            MGOnlineContentsListItem item = getContentsItem(contentId);
            if (item != null) {
                bookInfo.coverUrl = coverUrl = item.getGenre();
            }
        }
        return coverUrl;
    }

    /**
     * {@link MGOnlineContentsListItem#getPackedTitle()} を返す。
     * @param contentId
     * @return
     */
    public static String getBookCoverUrl(String contentId) {
        // The value is cached in the seriesName field. An unknown item gives null and is not
        // cached.
        ShelfBookInfo bookInfo = getShelfBookInfo(contentId);
        String seriesName = bookInfo.seriesName;
        if (seriesName == null) {
            MGOnlineContentsListItem item = getContentsItem(contentId);
            if (item != null) {
                bookInfo.seriesName = seriesName = item.getPackedTitle();
            }
        }
        return seriesName;
    }

    /**
     * An inner class, so each object needs an enclosing BookshelfDB. bookIds starts empty for the
     * caller to fill.
     */
    class EachSeriesShelfInfo
    {
        Bookshelf bookshelf = null;
        final ArrayList<String> bookIds = new ArrayList<String>();
        
        public EachSeriesShelfInfo( String seriesTitle, Bookshelf bookshelf ){
            this.bookshelf = bookshelf;
            if( this.bookshelf == null ){
                // When no shelf is passed, it creates an EACH_SERIES_SHELF sorted by SERIAL_VOLUME
                // with description "Series". It uses getInstance, which may build the preset
                // shelves if this is the first call.
                this.bookshelf = new Bookshelf( null, seriesTitle, "Series", SortType.SERIAL_VOLUME, ShelfType.EACH_SERIES_SHELF, BookshelfDB.getInstance());
            }
        }
    }//BookshelfDB#EachSeriesShelfInfo

    /**
     * Orders series ids by their series names from seriesNames, then by id; an id without a name
     * sorts by the id alone.
     */
    final Comparator<String> createSeriesComparator(final HashMap<String, String> seriesNames) {
        return new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // For example, names {s1: "B", s2: "A"} put s2 first. Equal names fall back to
                // comparing the ids, so the order stays stable across sorts.
                String lhsName = seriesNames.get(lhs);
                String rhsName = seriesNames.get(rhs);
                int result = (lhsName == null ? lhs : lhsName).compareTo(rhsName == null ? rhs : rhsName);
                return result != 0 ? result : lhs.compareTo(rhs);
            }
        };
    }

    /**
     * Comparator on the items' sort order. Unknown items go last.
     */
    final Comparator< String > itemComparator = new Comparator< String >() {
        @Override
        public int compare(String lhs, String rhs) {
            // Each comparison looks up both items again, so a sort makes two lookups per
            // comparison.
            MGOnlineContentsListItem itemL = BookshelfDB.getContentsItem( lhs );
            MGOnlineContentsListItem itemR = BookshelfDB.getContentsItem( rhs );
            if( itemL == null && itemR == null ){
                return 0;
            }
            if( itemL == null ){
                return 1;
            } else if( itemR == null ){
                return -1;
            }
            // Higher order sorts first: L=3, R=5 gives 2, placing lhs after rhs. The
            // subtraction orders correctly only while the two values differ by less than 2^31.
            return itemR.order - itemL.order;
        }
    };

	private static void checkPresetShelves(ArrayList<Bookshelf> shelves){
	    if(shelves.isEmpty())return;
        if(presetShelfBuilder == null)return;
	}

    /**
     * Observers registered on the getInstance object hear only saveShelves, setShelfContents,
     * deleteShelf and removeShelf called on that same object.
     */
    final DataSetObservable dataSetObservable = new DataSetObservable();
}
