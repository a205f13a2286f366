package com.talbeza.android.util;

import android.os.FileObserver;

class SharpScreenShotObserver extends ScreenShotUtil.ScreenShotProtectFileObserver {

    public SharpScreenShotObserver(final String directoryPath) {
        super(directoryPath);
    }

    @Override
    public void onEvent(final int event, final String fileName) {
        // Deletes on CLOSE_WRITE, once the writer has closed the file and it is complete.
        if (event == FileObserver.CLOSE_WRITE) {
            deleteCapturedFile(fileName);
        } 
    }
}
