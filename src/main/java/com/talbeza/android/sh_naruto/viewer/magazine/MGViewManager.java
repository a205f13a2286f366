package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.View;

import com.talbeza.android.sh_naruto.R;

/**
 * Holds the image viewer's menu (ViewMenu) and its two text panels (left and right MGWebView).
 */
class MGViewManager {
    private final ViewMenu viewMenu;
    private final MGWebView leftWebView;
    private final MGWebView rightWebView;

    MGViewManager(MGViewerActivity activity, View rootView) {
        // The text panels read activity.viewManager while they are built.
        activity.viewManager = this;
        viewMenu = new ViewMenu(activity, rootView);
        leftWebView = new MGWebView(activity, rootView.findViewById(R.id.mg_text_left), 1);
        rightWebView = new MGWebView(activity, rootView.findViewById(R.id.mg_text_right), 2);
    }

    final ViewMenu getViewMenu() {
        return viewMenu;
    }

    final MGWebView getLeftWebView() {
        return leftWebView;
    }

    final MGWebView getRightWebView() {
        return rightWebView;
    }

    /** Closes the popup menu and the bars before a menu action runs. */
    final void resetMenuState() {
        viewMenu.switchPopupMenuView();
        viewMenu.hideMainMenu();
    }
}
