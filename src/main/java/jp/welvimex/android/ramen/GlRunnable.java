package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * Work run on the GL thread with its GL10.
 */
public interface GlRunnable {
    void run(@NonNull GL10 gl);
}
