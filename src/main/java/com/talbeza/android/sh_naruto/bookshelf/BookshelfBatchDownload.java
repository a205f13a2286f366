/*
 * Holds the purchase, database, file and sync managers plus the Android Context given at
 * construction, and decides per book whether it qualifies for bulk download. ConditionType names
 * the results a bulk download condition check can report: OK, short of disk space, or far short.
 * isDownloadable is static and needs no instance or manager.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.sync.SyncManager;

/**
 * 本棚の一括ダウンロードを制御するクラス
 *
 */
public class BookshelfBatchDownload {
    /**
     * 一括ダウンロード実施の条件を満たしているかを表すステータス値<br>
     * CONDITION_OK：条件OK<br>
     * CONDITION_NG_DISK_SPACE_SHORTAGE：条件NG（ダウンロード容量不足）<br>
     * CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE：条件NG（ダウンロード容量が大きく不足）
     */
    enum ConditionType {
        /**
         * The enum has package-private access, so only code in this package can name these values.
         */
        CONDITION_OK,                               //条件OK
        CONDITION_NG_DISK_SPACE_SHORTAGE,           //条件NG（ダウンロード容量不足）
        CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE  //条件NG（ダウンロード容量が大きく不足）
    }

    /* ===== メンバ変数 ===== */
    public final MGPurchaseContentsManager purchaseContentsManager;
    /**
     * All five fields are final and set once in the constructor, and null arguments are not
     * rejected.
     */
    public final MGDatabaseManager databaseManager;
    public final MGFileManager fileManager;
    public final SyncManager syncManager;
    public final Context context;

    /* ===== メソッド ===== */
    /**
     * コンストラクタ
     *
     * @param purchaseContentsManager 購入したコンテンツを管理しているMGPurchaseContentsManagerインスタンス
     * @param databaseManager         MGDatabaseManagerインスタンス
     * @param fileManager             MGFileManagerインスタンス
     * @param syncManager             SyncManagerインスタンス
     * @param context                 コンテキスト
     */
    public BookshelfBatchDownload(
            MGPurchaseContentsManager purchaseContentsManager,
            MGDatabaseManager databaseManager,
            MGFileManager fileManager,
            SyncManager syncManager,
            Context context) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.syncManager = syncManager;
        this.context = context;
    }

    /**
     * 一括ダウンロードの対象となる本かどうかを返す
     * ステータス223に該当せず、購読コンテンツまたは無料コンテンツである場合に対象とする
     *
     * @param bookInfo            本の情報
     */
    public static boolean isDownloadable(MGOnlineContentsListItem bookInfo) {
        // A book matching status mask 223 is excluded first, even if it is purchased or free. A
        // null bookInfo throws NullPointerException here.
        if (bookInfo.matchesStatusMask(223)) {
            //一括ダウンロードの対象外
            return false;
        }

        // Otherwise a book qualifies when it is purchased or free. For example, an unpurchased
        // paid title returns false.
        if (!bookInfo.isPurchased() && !bookInfo.isFree()) {
            return false;
        }
        return true;
    }
}
