package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.util.EulaTools;

import java.util.Observable;
import java.util.Observer;

// EULAの表示結果を受け取り、初回アラートの表示処理を再実行するリスナ
final class ShelfConfig$1 implements Observer
{
    final EulaTools eulaTools;
    final Context context;
    final MGDatabaseManager databaseManager;
    final MGAccountManager accountManager;
    final String key;

    ShelfConfig$1(EulaTools tools, Context context, MGDatabaseManager manager, MGAccountManager manager1, String s) {
        eulaTools = tools;
        this.context = context;
        databaseManager = manager;
        accountManager = manager1;
        key = s;
    }

    @Override
    public final void update(Observable observable, Object obj)
    {
        // Unregisters first, so each observer handles only one result.
        eulaTools.deleteObserver(this);

        // 以降のShelfConfig.showFirstRunDialogのEULA表示のための処理ではeulaObserverは必要ないため、参照を除去する
        ShelfConfig.eulaObserver.get();
        ShelfConfig.eulaObserver = null;

        // obj is expected to be a Boolean. On true, the dialog flow runs again with eulaObserver
        // null, so a new observer can be registered if the EULA is still required.
        if ((Boolean) obj)
        {
            // EULAの表示に成功したので初回アラートの表示を行う。
            ShelfConfig.showFirstRunDialog(context, databaseManager, accountManager, key);
        }
    }
}
