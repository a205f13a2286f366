/*
 * Each listener gets one ViewerError for every error code the native core reports.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public interface ViewerErrorListener {
    void onError(@NonNull ViewerError viewerError);
}
