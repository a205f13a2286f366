package com.talbeza.android.sh_naruto.viewer.ibunko;

import com.talbeza.android.sh_naruto.viewer.magazine.MGOnListenerControlReadStory;

class ReaderActivity$35 implements MGOnListenerControlReadStory {
    final ReaderActivity this$0;

    ReaderActivity$35(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * Opening a story moves forward when the page direction is right and backward otherwise.
     * Closing a story does the reverse.
     */
    @Override
    public final void onStoryOpened(String contentId) {
        this.this$0.hidePopupMenu();
        if (this.this$0.isPageDirectionRight()) {
            ReaderActivity.moveForward(this.this$0, contentId);
        } else {
            ReaderActivity.moveBackward(this.this$0, contentId);
        }
    }

    @Override
    public final void onStoryClosed(String contentId) {
        this.this$0.hidePopupMenu();
        if (this.this$0.isPageDirectionRight()) {
            ReaderActivity.moveBackward(this.this$0, contentId);
        } else {
            ReaderActivity.moveForward(this.this$0, contentId);
        }
    }

    @Override
    public final void onStoryChanged(String newContentId, String oldContentId) {
        this.this$0.hidePopupMenu();
        // Re-selecting the same story only hides the menu. newContentId must not be null, or the
        // equals call throws.
        if (!newContentId.equals(oldContentId)) {
            ReaderActivity.handleStoryChanged(this.this$0, newContentId, oldContentId);
        }
    }
}
