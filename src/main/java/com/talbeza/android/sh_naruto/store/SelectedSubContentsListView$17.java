package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

/**
 * Shows the message in a one-button dialog. OK and cancel run the same cleanup: hide the progress
 * bar, set the button from the selection, mark loading done, pad the list and clear processing.
 */
class SelectedSubContentsListView$17 implements Runnable {

    final SelectedSubContentsListView view;
    final String message;

    SelectedSubContentsListView$17(SelectedSubContentsListView subContentsListView, String str) {
        view = subContentsListView;
        message = str;
    }

    @Override
    public void run() {
        MGDialogManager.showSingleBtnAlertSimple(view.context, message, view.context.getString(R.string.MGV_DLG_LABEL_OK), (MGDialogManager.SingleBtnAlertDlgListener) new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
            @Override
            public final void onConfirm() {
                view.progressBar.setVisibility(4);
                if (SelectedSubContentsListView.adapter2.isSelectionEmpty()) {
                    view.bulkBuyingButton.setEnabled(false);
                } else {
                    view.bulkBuyingButton.setEnabled(true);
                }
                SelectedSubContentsListView.adapter2.loadCompleted = true;
                view.listView.setPadding(view.listView.getPaddingLeft(), view.listView.getPaddingTop(), view.listView.getPaddingRight(), view.bulkBuyingButton.getMeasuredHeight());
                view.processing = false;
            }

            @Override
            public final void onCancel4() {
                onConfirm();
            }
        });
    }
}
