/*
 * Reacts to a finished rental-right lookup by refreshing the viewer's PPV state and then its
 * rental state, whatever the result code or list it receives.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRentalRight;

import java.util.List;

final class PpvRentalRightRefreshListener implements PpvManager.GetPpvRentalRightListener {

    @Override
    public final void onRentalRightsReceived(int resultCode, List<PpvRentalRight> list) {
        ViewerUtil.refreshPpvState();
        ViewerUtil.refreshRentalState();
    }
}
