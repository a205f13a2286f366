package com.talbeza.android.sh_naruto.viewer.common;

import android.util.Log;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRights;

class EndFunction$21 implements Runnable {
    final String val$contentId;
    final String val$contentName;
    final EndFunction this$0;

    /**
     * Argument order is name first, then id.
     */
    EndFunction$21(EndFunction this$02, String str, String str2) {
        this.this$0 = this$02;
        this.val$contentName = str;
        this.val$contentId = str2;
    }

    @Override
    public void run() {
        // With the server available the rental rights are fetched and no warning dialog is shown.
        if (MGConnectionManager.isServerAvailable()) {
            EndFunction.fetchRentalRights(this.this$0);
            return;
        }
        // The dialog is cancelable. Cancel is treated exactly like choosing no.
        MGDialogManager.showCancelableTwinBtnAlert(this.this$0.activity, String.format(this.this$0.activity.getApplicationContext().getString(R.string.unread_ppv_content_warning), new Object[]{this.val$contentName}), this.this$0.activity.getApplicationContext().getString(R.string.unread_ppv_content_warning_dialog_yes), this.this$0.activity.getApplicationContext().getString(R.string.unread_ppv_content_warning_dialog_no), false, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
            @Override
            public final void onCancel() {
                onResult(false);
            }

            @Override
            public final void onResult(boolean confirmed) {
                if (confirmed) {
                    // load the content data off the UI thread
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Null means the content data could not be loaded: progress ends, the
                            // error is logged, and the viewer is not opened.
                            final MGOnlineContentsListItem item = EndFunction$21.this.this$0.contentsManager.fetchContentsItem(EndFunction$21.this.val$contentId);
                            if (item == null) {
                                EndFunction$21.this.this$0.progressHandler.finishProgress();
                                Log.e("PUBLIS", "showUnreadPpvContentDialogIfNecessary() can't get content data.");
                            } else if (EndFunction$21.this.this$0.contentsManager.loadLicenseForId(EndFunction$21.this.val$contentId, MGContentsManager.LoadLicenseSortMode.NONE) == null) {
                                EndFunction$21.this.this$0.ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                                    @Override
                                    public final void onPpvRightsReceived(MGConnectionManager.MGResponse mgResponse, PpvRights[] ppvRights) {
                                        if (ppvRights != null) {
                                            EndFunction$21.this.this$0.contentsItem = item;
                                            EndFunction.proceedToViewer(EndFunction$21.this.this$0, item, EndFunction$21.this.this$0.shouldShowDialog);
                                        }
                                    }
                                });
                            } else {
                                // A local license is enough to open the viewer straight away.
                                EndFunction$21.this.this$0.contentsItem = item;
                                EndFunction.proceedToViewer(EndFunction$21.this.this$0, item, EndFunction$21.this.this$0.shouldShowDialog);
                            }
                        }
                    });
                    // Priority 1 is Thread.MIN_PRIORITY, so this load yields to the UI thread.
                    thread.setPriority(1);
                    thread.start();
                    return;
                }
                // Declining shows the advertisement. Any current rights are then handled with
                // retry turned off.
                ViewerUtil.showAdvertisement(EndFunction$21.this.this$0.databaseManager);
                if (EndFunction$21.this.this$0.ppvManager.getCurrentRights() != null) {
                    EndFunction.handleCurrentRights(EndFunction$21.this.this$0, EndFunction$21.this.this$0.ppvManager.getCurrentRights(), false);
                }
            }
        });
    }
}
