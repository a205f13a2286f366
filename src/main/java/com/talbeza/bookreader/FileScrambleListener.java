package com.talbeza.bookreader;

/**
 * Asked for each file of a reflowable book that is read: true when that file is scrambled.
 */
public interface FileScrambleListener {
    boolean onFileRead(String path);
}
