/*
 * Shows a cancelable two-button warning naming the PPV content found by ContentLookupRunnable, and
 * UnreadPpvWarningListener handles the answer. It is posted to the UI thread and does nothing once
 * the activity is finishing.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class UnreadPpvWarningRunnable implements Runnable {
    final ContentLookupRunnable lookup;
    final MGOnlineContentsListItem item;

    UnreadPpvWarningRunnable(ContentLookupRunnable lookup, MGOnlineContentsListItem item) {
        this.lookup = lookup;
        this.item = item;
    }

    @Override
    public void run() {
        if (!this.lookup.outer.activity.isFinishing()) {
            // The rights' content name, when given, replaces the item's own name in the message.
            String rentalTargetTitle = (this.lookup.titleOverride == null) ? this.item.getName() : this.lookup.titleOverride;
            String message = String.format(this.lookup.outer.activity.getString(R.string.unread_ppv_content_warning), rentalTargetTitle);
            String rental = this.lookup.outer.activity.getString(R.string.unread_ppv_content_warning_dialog_yes);
            String cancel = this.lookup.outer.activity.getString(R.string.unread_ppv_content_warning_dialog_no);
            MGDialogManager.showCancelableTwinBtnAlert(this.lookup.outer.activity, message, rental, cancel, false,
                    new UnreadPpvWarningListener(this));
        }
    }
}
