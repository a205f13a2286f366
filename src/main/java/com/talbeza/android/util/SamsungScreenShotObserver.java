package com.talbeza.android.util;

import android.os.FileObserver;

class SamsungScreenShotObserver extends ScreenShotUtil.ScreenShotProtectFileObserver {

    public SamsungScreenShotObserver(final String directoryPath) {
        super(directoryPath);
    }

    @Override
    public void onEvent(final int event, final String fileName) {
        // Deletes on CLOSE_NOWRITE, when a file opened without write access is closed.
        if (event == FileObserver.CLOSE_NOWRITE) {
            deleteCapturedFile(fileName);
        } 
    }
}
