/*
 * Handles a tap in the page switcher: the row is mapped to a page index for the current display
 * mode, the viewer jumps there and the dialog closes.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.View;
import android.widget.AdapterView;

class PageSwitcherItemClickListener implements AdapterView.OnItemClickListener
{
    final PageSwitcherDialog dialog;
    
    PageSwitcherItemClickListener(PageSwitcherDialog dlg) {
        this.dialog = dlg;
    }
    
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // While clickLocked is set, taps do nothing and the dialog stays open.
        if (dialog.clickLocked) {
            return;
        }
        int m = dialog.host.glSurfaceView.nativeGetDisplayMode();
        // The mapping depends on the mode, so one position can give different pages.
        int i = dialog.adapter.getPageIndex(position, m);
        dialog.host.glSurfaceView.glHandler.jumpToPage(i, true);
        dialog.dismiss();
    }
}
