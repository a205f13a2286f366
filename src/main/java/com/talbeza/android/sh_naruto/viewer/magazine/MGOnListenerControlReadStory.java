/*
 * Callbacks reporting that a story was opened, switched to another, or closed, by id.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

public interface MGOnListenerControlReadStory {
    void onStoryOpened(String newStoryId);
    void onStoryChanged(String currentStoryId, String nextStoryId);
    void onStoryClosed(String closedStoryId);
}
