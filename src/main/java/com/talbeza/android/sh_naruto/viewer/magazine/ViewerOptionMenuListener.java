/*
 * Adapts the popup options menu to ViewerOptionMenu, forwarding each selected item to
 * handleOptionItem and always reporting it as handled, whatever that method returns.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.MenuItem;

import com.talbeza.android.sh_naruto.widget.PopupOptionMenu;

class ViewerOptionMenuListener implements PopupOptionMenu.MenuActionListener {
    final ViewerOptionMenu menu;
    ViewerOptionMenuListener(ViewerOptionMenu parent) {
        menu = parent;
    }

    @Override
    public final boolean onItemSelected(MenuItem item) {
         // オプションメニューから選択された項目を処理
         menu.handleOptionItem(item);
         return true;
    }
}
