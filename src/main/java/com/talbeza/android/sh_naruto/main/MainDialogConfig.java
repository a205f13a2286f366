/*
 * Declares the dialog types and the fixed registry of DialogItem entries that MainDialogManager
 * scans. Priority comes from the order of the list, not from the enum: RSS_GET_COIN_NOTIFICATION
 * is added before RSS_NOTIFICATION although the enum declares it after. getDialogItems hands out
 * the shared static list, so status changes the manager makes on its items last for the whole
 * process.
 */
package com.talbeza.android.sh_naruto.main;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity で表示するダイアログを管理する MainDialogManager で使うクラス\n
 * 新たにダイアログを実装する場合は ここにそのタイプのダイアログを追加する
 *
 */
public class MainDialogConfig {

    // ここに表示したいダイアログの種類を追加する
    public static enum MainDialogType {
        EULA,  // 利用規約
        TUTORIAL,  // チュートリアル
        MOVE_CONTENT_LIST_DATA_TO_NEW_DB, // コンテンツリスト情報を新しいDBに移行するダイアログ
        FORCE_SIGNIN, // サインイン強制
        SELECT_SERIES,
        COIN_FOR_FIRST_INSTALL,
        COIN_FOR_SEQUENCE_SIGNIN,
        RSS_NOTIFICATION,
        RSS_GET_COIN_NOTIFICATION,
        LATEST_VIEWED_CONTENT,
        FCM_TOKEN,
    }

    /**
     * Holds one item per type, and each item's status and listener are mutable state shared by
     * every caller.
     */
    private static final List<MainDialogManager.DialogItem> dialogItems = new ArrayList<MainDialogManager.DialogItem>();

    static {
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.EULA));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.TUTORIAL));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.FORCE_SIGNIN));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.SELECT_SERIES));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.COIN_FOR_FIRST_INSTALL));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.COIN_FOR_SEQUENCE_SIGNIN));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.RSS_GET_COIN_NOTIFICATION));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.RSS_NOTIFICATION));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.LATEST_VIEWED_CONTENT));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.FCM_TOKEN));
    }

    static List<MainDialogManager.DialogItem> getDialogItems() {
        return dialogItems;
    }

    /**
     * A linear search by identity. A type that is not registered, or a null type, gives null.
     */
    static MainDialogManager.DialogItem findDialogItem(MainDialogType type) {
        for (MainDialogManager.DialogItem dialogItem : dialogItems) {
            if (dialogItem.type == type)
                return dialogItem;
        }
        return null;
    }
}
