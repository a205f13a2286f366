package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.os.Message;

import com.talbeza.android.sh_naruto.viewer.common.EndFunction;
import com.talbeza.android.sh_naruto.viewer.common.EndFunctionUtils;

class ReaderActivity$55 implements EndFunctionUtils.OnPrepareFinishedListener {
    final ReaderActivity this$0;

    ReaderActivity$55(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onFinished(final boolean success, final String str) {
        // The work is posted to messageHandler so that the view changes run on that handler's
        // thread. success and str are captured as finals.
        this.this$0.messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ReaderActivity$55.this.this$0.isPpvContent) {
                    // hasAdCampaign is set first and acts as a once-only guard. It is cleared
                    // again if either neighbour is already purchased, which lets this block run on
                    // a later call.
                    if (!ReaderActivity$55.this.this$0.hasAdCampaign && ReaderActivity$55.this.this$0.endFunctionUtils.prepared) {
                        ReaderActivity$55.this.this$0.hasAdCampaign = true;
                        // A null next ID counts as empty and hides the next button (4 is
                        // INVISIBLE).
                        String nextId = ReaderActivity$55.this.this$0.endFunctionUtils.nextContentId != null ? ReaderActivity$55.this.this$0.endFunctionUtils.nextContentId : "";
                        if (nextId.equals("")) {
                            ReaderActivity$55.this.this$0.nextButton.setVisibility(4);
                        } else {
                            // A purchased next item cancels the campaign. An unpurchased one marks
                            // next content as available.
                            boolean isPurchased = ReaderActivity$55.this.this$0.purchaseContentsManager.loadInfoBytes(nextId);
                            if (isPurchased) {
                                ReaderActivity$55.this.this$0.hasAdCampaign = false;
                            } else {
                                ReaderActivity$55.this.this$0.hasNextContent = true;
                                if (ReaderActivity$55.this.this$0.stubMenuFragment != null) {
                                    ReaderActivity$55.this.this$0.stubMenuFragment.setHasNextContent(ReaderActivity$55.this.this$0.hasNextContent);
                                }
                            }
                        }
                        String[] authorNames = ReaderActivity$55.this.this$0.contentsItem.getAuthorNames();
                        // Only the first author name is looked up. An empty array or an empty
                        // first name hides the before button.
                        if (authorNames.length > 0 && !authorNames[0].equals("")) {
                            boolean isPurchased2 = ReaderActivity$55.this.this$0.purchaseContentsManager.loadInfoBytes(authorNames[0]);
                            if (isPurchased2) {
                                ReaderActivity$55.this.this$0.hasAdCampaign = false;
                            } else {
                                ReaderActivity$55.this.this$0.hasBeforeContent = true;
                                if (ReaderActivity$55.this.this$0.stubMenuFragment != null) {
                                    ReaderActivity$55.this.this$0.stubMenuFragment.setHasBeforeContent(ReaderActivity$55.this.this$0.hasBeforeContent);
                                }
                            }
                        } else {
                            ReaderActivity$55.this.this$0.beforeButton.setVisibility(4);
                        }
                        // pendingCheck is cleared only when neither lookup found a purchase.
                        if (ReaderActivity$55.this.this$0.hasAdCampaign) {
                            ReaderActivity$55.this.this$0.purchaseContentsManager.pendingCheck = null;
                        }
                        // The listeners are installed whichever buttons ended up visible.
                        ReaderActivity$55.this.this$0.nextButton.setOnClickListener(new ReaderActivity$60(ReaderActivity$55.this.this$0));
                        ReaderActivity$55.this.this$0.beforeButton.setOnClickListener(new ReaderActivity$61(ReaderActivity$55.this.this$0));
                    }
                    // On success, the returned string replaces the next content's ID.
                    if (ReaderActivity$55.this.this$0.endFunction != null && success && str != null) {
                        EndFunction function = ReaderActivity$55.this.this$0.endFunction;
                        if (function.nextContent != null) {
                            function.nextContent.contentId = str;
                        }
                    }
                }
                // This runs for all content. A deferred end dialog is released, and message 5 is
                // sent only if the reader is still on the last page.
                if (!ReaderActivity$55.this.this$0.isPendingEndDialog) {
                    return;
                }
                ReaderActivity$55.this.this$0.isPendingEndDialog = false;
                if (ReaderActivity$55.this.this$0.isLastPage) {
                    Message m = new Message();
                    m.what = 5;
                    ReaderActivity$55.this.this$0.messageHandler.sendMessage(m);
                }
            }
        });
    }
}
