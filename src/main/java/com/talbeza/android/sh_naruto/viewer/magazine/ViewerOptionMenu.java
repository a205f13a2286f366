/*
 * Handles items chosen from the viewer's options menu. handleOptionItem first closes the popup
 * menu and the main panels of the current ViewMenu, then dispatches on the item id. Bookmark, page
 * list, settings and tweet each reset the view manager's menu state before acting, while rotation
 * only applies the orientation controller. Every path returns true, unknown ids included.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.viewer.common.ActivityOrientationController;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_naruto.widget.PopupOptionMenu;

public class ViewerOptionMenu {

    MGViewerActivity activity;
    Menu menu;
    PopupOptionMenu popupMenu;
    ActivityOrientationController orientationController;

    /**
     * The orientation controller is built once for each instance and bound to this activity.
     */
    public ViewerOptionMenu(MGViewerActivity activity) {
        this.activity = activity;
        orientationController = new ActivityOrientationController(activity);
    }

    /**
     * オプションメニューから、選択された項目を処理します。
     * @param item
     */
    public final boolean handleOptionItem(MenuItem item) {
        // ポップアップメニューとパネルを閉じる
        activity.viewManager.getViewMenu().switchPopupMenuView();
        activity.viewManager.getViewMenu().hideMainMenu();

        // Closing the popup before hiding the panels matters, because hideMainMenu does nothing
        // while the popup is open.
        switch (item.getItemId()) {
            case R.id.reader_bookmark:
                return openBookmark();
            case R.id.reader_pages:
                return showPageList();
            case R.id.reader_rot_ctrl:
                orientationController.applyOrientation();
                return true;
            case R.id.reader_setting:
                return openSettings();
            case R.id.reader_tweet:
                return shareTweet();
            default:
                return true;
        }
    }

    /**
     * ツイートを開きます。
     */
    private boolean shareTweet() {
        activity.viewManager.resetMenuState();

        activity.glSurfaceView.glHandler.tweet(null);
        return true;
    }

    /**
     * 設定を開きます。
     */
    private boolean openSettings() {
        activity.viewManager.resetMenuState();

        // Preferences
        activity.glSurfaceView.glHandler.navigate(38, 0);
        return true;
    }

    /**
     * ページ一覧を開きます。
     */
    private boolean showPageList() {
        activity.viewManager.resetMenuState();

        activity.viewManager.getViewMenu().showPageSwitcher();
        return true;
    }

    /**
     * しおりを開きます。
     */
    private boolean openBookmark() {
        activity.viewManager.resetMenuState();

        Intent intent = new Intent();
        intent.setPackage(activity.getPackageName());
        intent.setClass(activity, BookMarkDialog.class);

        // Bookmark data is prepared and shouldRestoreState is cleared before the launch; the
        // result comes back under request code 5.
        activity.prepareBookmark();

        activity.shouldRestoreState = false;
        activity.startActivityForResult(intent, 5);
        return true;
    }

}
