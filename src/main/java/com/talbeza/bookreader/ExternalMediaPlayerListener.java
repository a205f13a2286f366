/*
 * Receives play, pause and seek requests for media named by a play id.
 */
package com.talbeza.bookreader;

import android.net.Uri;

public interface ExternalMediaPlayerListener {
    void onMediaPlay(String playId, Uri uri);

    void onMediaPause(String playId, Uri uri);

    void onMediaSetCurrentTime(String playId, float time);
}
