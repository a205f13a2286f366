/*
 * Plain holder for one sound's file name, volume, start/end positions and pause flag.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class MGSoundItem {
    String fileName;
    int volume = 1;
    int startPosition = 0;
    int endPosition = 0;
    boolean isPaused = false;

    MGSoundItem() {
    }
}
